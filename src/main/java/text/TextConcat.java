package text;

/**
 * Joins two texts, the second after the first.
 */
public final class TextConcat
{
    private TextConcat() {}

    public static String concat(String first, String second)
    {
        return first.concat(second);
    }
}
