package net.sf.r4h;

/**
 * A window of query results: the 0-based first row and the maximum number of rows.
 */
public class Partition {

    private final int first;
    private final int max;

    /**
     * Stored unchecked. Partition(1, 2) skips one row and takes the next two, and Partition(0, 0)
     * takes none.
     */
    public Partition(final int first, final int max) {
        this.first = first;
        this.max = max;
    }

    public int getFirst() {
        return first;
    }

    public int getMax() {
        return max;
    }
}
