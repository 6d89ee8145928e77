package net.sf.r4h;

/**
 * A page of query results. Page numbers are 1-based.
 */
public class Page {

    private final int number;
    private final int size;

    /**
     * Stored unchecked. With four rows sorted, Page(2, 2) holds rows 3 and 4.
     */
    public Page(final int number, final int size) {
        this.number = number;
        this.size = size;
    }

    public int getNumber() {
        return number;
    }

    public int getSize() {
        return size;
    }
}
