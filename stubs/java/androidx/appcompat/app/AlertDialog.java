// Stands in for AppCompat's androidx.appcompat.app.AlertDialog and its Builder: the dialog is an
// android.app.AlertDialog. Once the framework has built the dialog's views, its custom panel and
// title view also get the ids that AppCompat's dialog layout gives them (R.id.customPanel,
// R.id.alertTitle), so code looking them up by those ids finds them.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        giveId("customPanel", R.id.customPanel);
        giveId("alertTitle", R.id.alertTitle);
    }

    private void giveId(String frameworkName, int id) {
        Resources res = getContext().getResources();
        int frameworkId = res.getIdentifier(frameworkName, "id", "android");
        if (frameworkId == 0) return;
        View view = findViewById(frameworkId);
        if (view != null) view.setId(id);
    }

    public static class Builder {
        public final AlertController.AlertParams P;
        private final int mTheme;

        public Builder(Context context, int themeResId) {
            P = new AlertController.AlertParams(context);
            mTheme = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            P.mTitle = title;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            P.mIcon = icon;
            return this;
        }

        public Builder setView(View view) {
            P.mView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mPositiveButtonText = text;
            P.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mNegativeButtonText = text;
            P.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mNeutralButtonText = text;
            P.mNeutralButtonListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(P.mContext, mTheme);
            P.apply(dialog);
            return dialog;
        }
    }
}
