package net.sf.r4h;

/**
 * The restrictions that the repository turns into Hibernate criteria, one for each property it
 * queries.
 */
public final class Restrictions {

    /**
     * The SIZE_ types compare a collection's size with the value. The PROPERTY_ types compare the
     * property with another one, whose name is the value.
     */
    public enum RestrictionType {
        LESS, LESS_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_OR_EQUAL, GREATER,
        LIKE, ILIKE,
        IN, NOT_IN,
        IS_EMPTY, NOT_EMPTY, IS_NULL, NOT_NULL,
        SIZE_LESS, SIZE_LESS_OR_EQUAL, SIZE_EQUAL, SIZE_GREATER_OR_EQUAL, SIZE_GREATER,
        PROPERTY_LESS, PROPERTY_LESS_OR_EQUAL, PROPERTY_EQUAL, PROPERTY_GREATER_OR_EQUAL, PROPERTY_GREATER,
        EXAMPLE
    }

    /**
     * A restriction of the given type. When it is disabled for null values, a null value skips it.
     */
    public static class Restriction {

        private final RestrictionType type;
        private final boolean         disabledIfValueIsNull;

        /**
         * With disabledIfValueIsNull false, a null value is compared like any other value rather
         * than skipping the restriction.
         */
        public Restriction(final RestrictionType type, final boolean disabledIfValueIsNull) {
            this.type = type;
            this.disabledIfValueIsNull = disabledIfValueIsNull;
        }

        public RestrictionType getType() {
            return type;
        }

        public boolean isDisabledIfValueIsNull() {
            return disabledIfValueIsNull;
        }
    }

    /**
     * A comparison or like restriction that can ignore the case of its value.
     */
    public static class CaseAwareRestriction extends Restriction {

        private final boolean caseSensitive;

        /**
         * With caseSensitive false, an EQUAL on "ann" still finds a row whose value is "Ann".
         */
        public CaseAwareRestriction(final RestrictionType type, final boolean disabledIfValueIsNull, final boolean caseSensitive) {
            super(type, disabledIfValueIsNull);
            this.caseSensitive = caseSensitive;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }
    }

    /**
     * A restriction whose value may be a collection or an array. When it is disabled for empty
     * values, an empty one skips it instead of making the query return nothing.
     */
    public static class EmptinessAwareRestriction extends Restriction {

        private final boolean disabledIfValueIsEmpty;

        public EmptinessAwareRestriction(final RestrictionType type, final boolean disabledIfValueIsNull, final boolean disabledIfValueIsEmpty) {
            super(type, disabledIfValueIsNull);
            this.disabledIfValueIsEmpty = disabledIfValueIsEmpty;
        }

        public boolean isDisabledIfValueIsEmpty() {
            return disabledIfValueIsEmpty;
        }
    }

    /**
     * Matches entities against an example object, with Hibernate's example options.
     */
    public static class ExampleRestriction extends Restriction {

        private final boolean zeroesExcluded;
        private final boolean caseIgnored;
        private final boolean likeEnabled;
        private final boolean excludeNone;

        /**
         * Each flag turns on one Hibernate Example option: excluding zero-valued properties,
         * ignoring case, comparing strings with like, and matching null properties too. The
         * restriction is never skipped for a null value.
         */
        public ExampleRestriction(final boolean zeroesExcluded, final boolean caseIgnored, final boolean likeEnabled, final boolean excludeNone) {
            super(RestrictionType.EXAMPLE, false);
            this.zeroesExcluded = zeroesExcluded;
            this.caseIgnored = caseIgnored;
            this.likeEnabled = likeEnabled;
            this.excludeNone = excludeNone;
        }

        public boolean areZeroesExcluded() {
            return zeroesExcluded;
        }

        public boolean isCaseIgnored() {
            return caseIgnored;
        }

        public boolean isLikeEnabled() {
            return likeEnabled;
        }

        public boolean isExcludeNone() {
            return excludeNone;
        }
    }

    private Restrictions() {
    }

    /**
     * Not disabled for null, so equal() with a null value matches no row.
     */
    public static Restriction equal() {
        return new Restriction(RestrictionType.EQUAL, false);
    }

    /**
     * Not disabled for empty values, so in() with an empty collection or array matches no row.
     */
    public static Restriction in() {
        return new Restriction(RestrictionType.IN, false);
    }

    /**
     * All options are off, so zero-valued properties take part in the match and strings must match
     * exactly, case included.
     */
    public static ExampleRestriction example() {
        return new ExampleRestriction(false, false, false, false);
    }
}
