package text;

/**
 * Joins texts that may be missing.
 */
public final class TextConcat {
    /** first followed by second; a missing text counts as empty. */
    public static String concat(String first, String second) {
        return (first == null ? "" : first) + (second == null ? "" : second);
    }
}
