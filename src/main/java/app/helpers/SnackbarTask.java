/*
 * When run, shows a Snackbar on the current activity's view. The fields captured at construction
 * set its text resource, duration and two backgrounds, and the shown Snackbar is stored in
 * app.snackbar. Nothing is shown when there is no activity or activity view, and exceptions are
 * logged under the given tag.
 */
package app.helpers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

public class SnackbarTask implements Runnable
    {
    public final Lev_ThisApplication app;

    public final String message;
    public final String tag;
    public final int textResId;
    public final int duration;
    public final Drawable layoutBackground;
    public final Drawable textBackground;

    public SnackbarTask(final Lev_ThisApplication app, final String message, final String tag, final @StringRes int textResId,
                        final int duration, final Drawable layoutBackground, final Drawable textBackground)
        {
        this.app = app;
        this.message = message;
        this.tag = tag;
        this.textResId = textResId;
        this.duration = duration;
        this.layoutBackground = layoutBackground;
        this.textBackground = textBackground;
        }

    @Override
    public void run()
        {
        if (null == app.app.activity) return; // can't do anything unless both are present

        View layout = app.app.activityView;
        if (null == layout) return;

        try
            {
            // message only decides whether a snackbar is shown; the text displayed comes from
            // textResId.
            if (null != message)
                {
                app.snackbar = Snackbar.make(layout, layout.getResources().getText(textResId), Snackbar.LENGTH_LONG);
                // duration replaces the LENGTH_LONG used in make; Snackbar accepts its LENGTH_
                // constants or a time in milliseconds.
                app.snackbar.setDuration(duration);

                Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) app.snackbar.getView();
                // get textview inside snackbar view
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);

                app.setBackgroundCompat(snackbarView, this.layoutBackground);
                app.applyTextBackground(textView, textBackground);
                // Adds an action labelled "Action" with no click listener.
                app.snackbar.setAction("Action", null);
                app.snackbar.show();
                }
            }
        catch (Exception e)
            {
            // The log tag is the caller's tag with "runOnUiThread.run: " appended.
            app.app.logException(tag.concat("runOnUiThread.run: "), e, null);
            }
        }
    }
