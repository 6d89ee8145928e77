/*
 * Holds the four settings of one sort key that the repository's list methods take: a property
 * path, a direction, whether case matters and where nulls go. Every field is final and is set once
 * in the constructor, so an instance can be reused across queries.
 */
package net.sf.r4h;

/**
 * An ordering of query results by a property path, which may be dotted to sort on an association.
 */
public class Order {

    public enum SortingDirection {
        ASCENDING, DESCENDING
    }

    public enum CaseSensitivity {
        SENSITIVE, INSENSITIVE
    }

    public enum NullsPosition {
        FIRST, LAST, NOT_SPECIFIED
    }

    private final String           sortedFieldPath;
    private final SortingDirection sortingDirection;
    private final CaseSensitivity  caseSensitivity;
    private final NullsPosition    nullsPosition;

    /**
     * No argument is checked, so a null passed here is stored and later returned by its getter.
     */
    public Order(final String sortedFieldPath, final SortingDirection sortingDirection, final CaseSensitivity caseSensitivity,
            final NullsPosition nullsPosition) {
        this.sortedFieldPath = sortedFieldPath;
        this.sortingDirection = sortingDirection;
        this.caseSensitivity = caseSensitivity;
        this.nullsPosition = nullsPosition;
    }

    public String getSortedFieldPath() {
        return sortedFieldPath;
    }

    public SortingDirection getSortingDirection() {
        return sortingDirection;
    }

    public CaseSensitivity getCaseSensitivity() {
        return caseSensitivity;
    }

    public NullsPosition getNullsPosition() {
        return nullsPosition;
    }
}
