// Stands in for Material's com.google.android.material.snackbar.Snackbar: a bar at the bottom of
// the nearest CoordinatorLayout or content frame above the given view, showing its text (view id
// R.id.snackbar_text) for its duration and then removed. An action shows only with a listener. One
// snackbar shows at a time; a new one replaces the one showing.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.torrenia.mobility.trustedelderlycare.R;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Snackbar sShowing;

    public static class SnackbarLayout extends LinearLayout {
        final TextView mMessageView;
        final Button mActionView;

        SnackbarLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(0xFF323232);
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            setPadding(padding, padding, padding, padding);

            mMessageView = new TextView(context);
            mMessageView.setId(R.id.snackbar_text);
            mMessageView.setTextColor(Color.WHITE);
            mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(mMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            mActionView = new Button(context);
            mActionView.setVisibility(GONE);
            addView(mActionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private final ViewGroup mTargetParent;
    private final SnackbarLayout mView;
    private int mDuration;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mTargetParent = parent;
        mView = new SnackbarLayout(parent.getContext());
        mView.mMessageView.setText(text);
        mDuration = duration;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        final ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    /** The nearest CoordinatorLayout, else the window's content frame, else the outermost frame. */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            final ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        final Button action = mView.mActionView;
        if (text == null || text.length() == 0 || listener == null) {
            action.setVisibility(View.GONE);
            action.setOnClickListener(null);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setText(text);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dismiss();
                }
            });
        }
        return this;
    }

    /** LENGTH_SHORT, LENGTH_LONG, LENGTH_INDEFINITE, or a time in milliseconds. */
    public Snackbar setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public View getView() {
        return mView;
    }

    public void show() {
        if (sShowing != null && sShowing != this) {
            sShowing.dismiss();
        }
        sShowing = this;
        if (mView.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            mTargetParent.addView(mView, lp);
        }
        sHandler.removeCallbacks(mHideRunnable);
        if (mDuration != LENGTH_INDEFINITE) {
            final int ms = mDuration == LENGTH_SHORT ? SHORT_DURATION_MS
                    : mDuration == LENGTH_LONG ? LONG_DURATION_MS : mDuration;
            sHandler.postDelayed(mHideRunnable, ms);
        }
    }

    private void dismiss() {
        sHandler.removeCallbacks(mHideRunnable);
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        if (sShowing == this) sShowing = null;
    }
}
