package net.sf.r4h;

import net.sf.r4h.Restrictions.Restriction;

/**
 * Varargs helpers that build the arrays the repository's query methods take.
 */
public final class HibernateRepositoryUtils {

    private HibernateRepositoryUtils() {
    }

    /**
     * Each helper returns its varargs array as is, so properties("a", "b") reads like an array
     * literal where it is called.
     */
    public static String[] properties(final String... properties) {
        return properties;
    }

    public static Object[] values(final Object... values) {
        return values;
    }

    public static Restriction[] restrictions(final Restriction... restrictions) {
        return restrictions;
    }
}
