// Stands in for AppCompat's androidx.appcompat.app.AlertDialog and its Builder: the dialog is an
// android.app.AlertDialog. Once the framework has built the dialog's views, they are set out as
// AppCompat sets them out: the custom view's frame and the title view get the ids of AppCompat's
// dialog layout (R.id.customPanel, R.id.alertTitle), and the dialog's panel sits in a content frame
// inside a root layout (AppCompat's sub-decor) within the window's content, so it is as deep in the
// window. The framework's custom panel keeps its own id: its dialog layout sizes its panels by their
// ids, and keeps the buttons' room only for panels that it knows.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrenia.mobility.trustedelderlycare.R;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        giveId("custom", R.id.customPanel);
        giveId("alertTitle", R.id.alertTitle);
        addSubDecor();
    }

    private void addSubDecor() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (content == null || content.getChildCount() != 1) return;
        View panel = content.getChildAt(0);
        ViewGroup.LayoutParams panelParams = panel.getLayoutParams();
        content.removeView(panel);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(panel, panelParams);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
