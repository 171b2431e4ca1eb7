// Stands in for AppCompat's androidx.appcompat.app.AlertController: only its AlertParams, the
// values an AlertDialog.Builder gathers (the Builder's field P) before create() hands them to
// the dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public class AlertController {

    private AlertController() {
    }

    public static class AlertParams {
        public final Context mContext;
        public Drawable mIcon;
        public CharSequence mTitle;
        public View mView;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;

        public AlertParams(Context context) {
            mContext = context;
        }

        /**
         * A button given a listener but no text is set up too: the framework hides a button
         * without text, and the listener runs if the app shows and clicks it.
         */
        public void apply(android.app.AlertDialog dialog) {
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mIcon != null) dialog.setIcon(mIcon);
            if (mView != null) dialog.setView(mView);
            if (mPositiveButtonText != null || mPositiveButtonListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener);
            }
            if (mNegativeButtonText != null || mNegativeButtonListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener);
            }
            if (mNeutralButtonText != null || mNeutralButtonListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText, mNeutralButtonListener);
            }
        }
    }
}
