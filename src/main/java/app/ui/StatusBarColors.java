package app.ui;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The status bar colour of a dialog. The dialogs pass the application context, which has no
 * window of its own, so the colour is looked up and returned.
 */
public final class StatusBarColors
{
    private StatusBarColors() {}

    public static int setStatusBarColor(Context context, int colorId)
    {
        return ContextCompat.getColor(context, colorId);
    }
}
