package contexts;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission and colour look-ups against a context.
 */
public final class ContextPermissions
{
    private ContextPermissions() {}

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int check(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int getColor(Context context, int colorId)
    {
        return ContextCompat.getColor(context, colorId);
    }
}
