package glass;

/**
 * 热点模式
 */
public enum HotspotMode {
    /**
     * 眼镜开热点模式
     */
    MODE_GLASS_HOTSPOT,

    /**
     * 手机开热点模式
     */
    MODE_MOBILE_HOTSPOT
}
