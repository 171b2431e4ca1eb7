package app.helpers;

import android.widget.Button;

import app.database.DateUtils;

public final class ButtonTagHelper {
    /**
     * sets the tag of the button to the given value
     * @param ds DateUtils
     * @param tag the value to propagate into the tag of the button
     * @param button the button
     */
    public static void setButtonTag(DateUtils ds,long tag, Button button) {
         // The long is boxed, so readers of the tag must cast to Long, not Integer.
         button.setTag(tag);
    }
}
