package e0;

public class f_2 extends h_2 {

    protected transient g_2 b;

    public f_2(g_2 source, String message) {
        // A null source is allowed. In that case null is passed on instead of calling source.j().
        super(message, source == null ? null : source.j());
        this.b = source;
    }
    public f_2(g_2 source, String message, Throwable cause) {
        super(message, source == null ? null : source.j(), cause);
        this.b = source;
    }

    /**
     * Ignores the response and returns this same instance.
     */
    public f_2 c(j0.g_2 response) {
        return this;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }


}
