package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The tint of a dialog window. The dialogs pass the application context, which has no window of
 * its own, so the colour is looked up and returned.
 */
public final class WindowTint
{
    private WindowTint() {}

    public static int tintWindow(Context context, int colorId)
    {
        return ContextCompat.getColor(context, colorId);
    }
}
