package lifecycle;

/**
 * 可初始化
 */
public interface Initializable {
    /**
     * 进行初始化操作
     */
    void init();
}
