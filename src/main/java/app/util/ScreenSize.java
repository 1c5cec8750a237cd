package app.util;

public class GridPosition {
    /**
     * Changing row or column while this object is a hash set member or map key breaks lookups for
     * it.
     */
    public int row;
    public int column;

    public GridPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GridPosition)) return false;
        GridPosition g = (GridPosition) o;
        return row == g.row && column == g.column;
    }

    @Override
    public int hashCode() {
        // Equal positions give equal hashes, as equals requires. For example, row 2, column 5
        // gives 65431.
        return row * 32713 + column;
    }
}
