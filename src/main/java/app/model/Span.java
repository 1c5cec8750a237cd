package app.model;

public class Span {
    public int start;
    public int end;
    public boolean active;

    /**
     * Any start and end are accepted; nothing here checks that start <= end.
     */
    public Span(int start, int end, boolean active) {
        this.start = start;
        this.end = end;
        this.active = active;
    }
}
