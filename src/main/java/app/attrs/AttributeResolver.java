package app.attrs;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Theme attribute look-ups.
 */
public final class AttributeResolver
{
    private AttributeResolver() {}

    /** The boolean a theme attribute of the context holds, or defaultValue when it holds none. */
    public static boolean resolveBoolean(Context context, int attrId, boolean defaultValue)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
        try
        {
            return values.getBoolean(0, defaultValue);
        }
        finally
        {
            values.recycle();
        }
    }
}
