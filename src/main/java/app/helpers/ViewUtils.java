package app.helpers;

import android.widget.EditText;

/**
 * Input checks of the edit dialogs.
 */
public final class ViewUtils
{
    private ViewUtils() {}

    /** The number of characters in the field. */
    public static int textLength(EditText editText)
    {
        return editText.getText().length();
    }

    public static int getTextLength(EditText editText)
    {
        return textLength(editText);
    }
}
