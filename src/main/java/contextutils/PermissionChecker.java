package contextutils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission and colour look-ups against a context.
 */
public final class PermissionChecker
{
    private PermissionChecker() {}

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * The colour of the dialog window. The dialogs pass the application context, which has no
     * window of its own, so the colour is looked up and returned.
     */
    public static int setWindowColor(Context context, int colorId)
    {
        return ContextCompat.getColor(context, colorId);
    }
}
