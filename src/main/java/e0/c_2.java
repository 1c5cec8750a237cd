package e0;

public class c_2 extends h_2 {
    /**
     * Transient, so this data is left out when the exception is serialized.
     */
    protected transient d_2 b;

    public c_2(String message, d_2 data) {
        super(message, null);
        this.b = data;
    }
}
