/*
 * Null-tolerant emptiness tests for strings and lists.
 */
package unnamed;

import java.util.List;

public final class EmptyChecks {
    /**
     * True for null and for a string that is blank after trimming.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * A null list counts as empty, the same as a list with no elements.
     */
    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }
}
