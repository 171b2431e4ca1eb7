package compat;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.core.content.ContextCompat;

/**
 * Colour and permission look-ups against a context.
 */
public final class ColorResolver
{
    private ColorResolver() {}

    /** The colour of a colour resource. */
    public static int resolve(Context context, int colorId)
    {
        return ContextCompat.getColor(context, colorId);
    }

    /** The colour a theme attribute of the context holds, or defaultValue when it holds none. */
    public static int getColor(Context context, int attrId, int defaultValue)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
        try
        {
            return values.getColor(0, defaultValue);
        }
        finally
        {
            values.recycle();
        }
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
