package util;

/**
 * Null checks used by the device pickers.
 */
public class ObjectChecks {
    /**
     * True for any non-null reference; empty strings or collections still count as not null.
     */
    public static boolean isNotNull(Object object) {
        return object != null;
    }
}
