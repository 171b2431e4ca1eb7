/*
 * Shows a short, self-closing message dialog built from the dialog_toast layout. The constructor
 * works out a colour value in targetId and then calls show. show builds a LevAlertDialog, fills in
 * the title, content texts and image, sets up the optional positive and negative buttons, and
 * posts dismissTask to close the dialog 2.5 seconds later. show also assigns the view fields that
 * the click listeners and close read later, so clicks and the timed close depend on show having
 * run. Tapping the message body or the title row closes the dialog at once through close, and
 * failures while building, showing or closing are logged through the application object instead of
 * being thrown.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.StyleHelper;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

import com.torrenia.mobility.trustedelderlycare.R;

public class ConfirmDialog2 {
    public Context context;
    public Lev_ThisApplication app;
    public LocaleActivity host;
    public LevAlertDialog dialog;
    public DateUtils settings;
    /**
     * Colour value passed to StyleHelper.applyStyle in show; it stays null when the constructor
     * returns early for a missing host.
     */
    public Long targetId;
    public ProgressBar progressBar;
    /**
     * The llToast layout; positive actions and dismissTask are posted on it, so show must assign
     * it before any button is clicked.
     */
    public View rootView;
    public TextView contentText1;
    public TextView contentText2;

    public LinearLayout toastLayout;

    public LinearLayout titleRow;
    public TextView titleLeftIcon;
    public TextView titleLeft;
    public TextView titleCenter;
    public ImageView titleIcon;
    public ImageView contentImage;

    public TextView positiveButton;
    public TextView negativeButton;

    public TextView positiveTextButton;

    public TextView negativeTextButton;

    /**
     * One final instance that show posts 2500 ms after the dialog appears; it goes through close
     * so a failed dismiss is only logged.
     */
    public final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            String logTag = "Dialog_Toast".concat(".RunnableClose.run: ");
            try {
                close();
            } catch (Exception ex) {
                app.logError(logTag, ex,null);
            }
        }
    };

    /**
     * Runs from the timer and from taps on the body or title row, so it can run after a button has
     * already dismissed the dialog; any exception, such as a null dialog when show never ran, is
     * logged.
     */
    public void close(){
        String logTag = String.format("%s.CloseClick: ", "Dialog_Toast");
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            app.logError(logTag, ex,null);
        }
    }

    /**
     * The dialog appears as soon as the object is built; show receives only the title, title icon,
     * padding, both content strings and cancelIcon, with every button text, icon and action null,
     * so all four custom buttons stay hidden.
     */
    public ConfirmDialog2(String title, Drawable titleIconDrawable, Integer titlePadding,
                          String content1, String content2,
                          Drawable noIcon, Drawable yesIcon, Drawable cancelIcon,
                          Runnable positiveXAction, Runnable negativeAction, Runnable cancelAction,
                          LocaleActivity parentActivity, Long activityColour) {
        String logTag = "Dialog_Toast".concat(".NEW: ");
        context = LocaleHelper.appContext;
        context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        settings = app.dateUtils;
        host = parentActivity;
        // Without a host there is nothing to attach the dialog to, so the constructor stops here
        // with targetId null and show never called.
        if(host==null)return;
        // Null and 0 both select the window background colour; any other value, for example 42, is
        // used as given.
        targetId= activityColour==null ? (long)app.colorHelper.windowBackgroundColor : activityColour==0 ? (long)app.colorHelper.windowBackgroundColor : activityColour;
        // The tab page's theme colour replaces targetId only when the host is the main activity,
        // the caller passed null (not 0), and both currentGroup and tabPage exist.
        if (app.mainActivity != null) {
            app.mainActivity.updateState();
            if(app.mainActivity==host && activityColour == null){
                if(app.mainActivity.currentGroup!=null)
                    if(app.mainActivity.currentGroup.tabPage!=null)
                        targetId = app.mainActivity.currentGroup.tabPage.themeColour;
            }
        }
        try {
            show(title,titleIconDrawable, titlePadding,null,content1,content2,null,null,null,null,null, cancelIcon,null,null,null);
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Builds and displays a new dialog, then looks up each view in the inflated layout; a null
     * string, image or icon hides the matching view. The listeners created before dialog.show()
     * read the view fields only when clicked, and by then the lookups below have set them.
     */
    public void show(String title, Drawable titleIconDrawable,Integer titlePadding, Drawable thisContentImage,
                                String content1, String content2,
                                String positiveText, String negativeText,String negativeAsPositiveText,
                                Drawable positiveIcon, Drawable negativeIcon,Drawable cancelIcon,
                                Runnable positiveXAction, Runnable negativeAction, Runnable cancelAction) {
        String logTag = "Dialog_Toast".concat(".showDialog: ").concat(title).concat(" ");
        context = LocaleHelper.appContext;
        context.getResources();

        dialog = new LevAlertDialog(host, R.layout.dialog_toast);
        View dialogView = dialog.contentView;
        // The builder's title is cleared because the layout's own title row shows the title text.
        dialog.builder.P.mTitle = null;
        dialog.builder.P.mIcon = titleIconDrawable;

        dialog.builder.P.mView = dialogView;
        dialog.builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(positiveXAction!=null){
                    app.log(logTag, "action onPositive "+(positiveText==null?"":positiveText), AppLogger.infoLevel);
                    // Disable the button
                    ConfirmDialog2.this.dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    rootView.invalidate();
                    // The action is posted with a 500 ms delay instead of being run here, so the
                    // dismiss on the next step happens first and the action runs outside this
                    // click handler.
                    rootView.postDelayed(positiveXAction, 500L);
                }
                dialog.dismiss();
            }
        });
        dialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(negativeAction!=null){
                    app.log(logTag, "action onNegative "+(negativeText==null?"":negativeText), AppLogger.infoLevel);
                    negativeAction.run();
                }
                dialog.dismiss();
            }
        });
        dialog.builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(cancelAction!=null) {
                    app.log(logTag, "action onNeutral "+(negativeAsPositiveText==null?"":negativeAsPositiveText), AppLogger.infoLevel);
                    cancelAction.run();
                }
                dialog.dismiss();
            }
        });
        // Every builder setting must be in place before create; the built dialog is stored on the
        // wrapper, whose show is called next.
        dialog.dialog = dialog.builder.create();
        dialog.show();

        // rootView and toastLayout are the same llToast view: rootView carries the delayed posts
        // and toastLayout carries the tap-to-close listener.
        rootView = (LinearLayout) dialogView.findViewById(R.id.llToast);

        // Set Colours
        toastLayout = (LinearLayout) dialogView.findViewById(R.id.llToast);
        StyleHelper.applyStyle(targetId, dialog);



        toastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });


        contentText1 = (TextView) dialogView.findViewById(R.id.txtContent1);
        // Only null hides a content line; an empty string still leaves a visible, blank line.
        if (content1 == null) {
            contentText1.setVisibility(View.GONE);

        } else {
            contentText1.setText(content1);
            contentText1.setVisibility(View.VISIBLE);
        }
        contentText2 = (TextView) dialogView.findViewById(R.id.txtContent2);
        if (content2!=null) {
            contentText2.setText(content2);
            contentText2.setVisibility(View.VISIBLE);
        } else {
            contentText2.setVisibility(View.GONE);
        }

        ((TextView)dialogView.findViewById(R.id.txtError)).setVisibility(View.GONE);


        progressBar=dialogView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);


        contentImage = dialogView.findViewById(R.id.ivContent);
        if(thisContentImage==null)
            contentImage.setVisibility(View.GONE);
        else {
            contentImage.setImageDrawable(thisContentImage);
            contentImage.setVisibility(View.VISIBLE);
        }

        titleLeft = (TextView) dialogView.findViewById(R.id.tvTitleTextLeft);
        titleCenter = (TextView) dialogView.findViewById(R.id.tvTitleTextCenter);
        titleRow = (LinearLayout) dialogView.findViewById(R.id.llTitleRow);
        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        titleRow.setVisibility(View.VISIBLE);
        titleLeftIcon = (TextView) dialogView.findViewById(R.id.tvTitleTextLeftIcon);
        titleIcon = (ImageView) dialogView.findViewById(R.id.ivTitleIcon);
        // With no title icon, the title is centred and cancelIcon is drawn on it. With an icon,
        // the left-aligned title is used, and cancelIcon goes on the separate left text view only
        // when it is non-null.
        if(titleIconDrawable==null){
            titleIcon.setVisibility(View.GONE);
            titleLeftIcon.setVisibility(View.GONE);
            titleLeft.setVisibility(View.GONE);
            titleCenter.setVisibility(View.VISIBLE);
            titleCenter.setText(title);
            app.setTextDrawable(titleCenter,cancelIcon);
        }
        else{
            // titlePadding is in dp and defaults to 1; for example, 8 at density 2.0 gives 16 px
            // on each side, and the cast truncates, so 1 at density 1.5 gives 1 px.
            int padding = (int)((titlePadding!=null?titlePadding:1)*app.displayMetrics.density);
            titleIcon.setPadding(padding,padding,padding,padding);
            titleIcon.setImageDrawable(titleIconDrawable);
            titleIcon.setVisibility(View.VISIBLE);
            titleLeftIcon.setVisibility(View.VISIBLE);
            if(cancelIcon==null);else app.setTextDrawable(titleLeftIcon,cancelIcon);
            titleCenter.setVisibility(View.GONE);
            titleLeft.setVisibility(View.VISIBLE);
            titleLeft.setText(title);
        }



        LinearLayout buttonBar = (LinearLayout) dialogView.findViewById(R.id.llButtonBar);
        // Configure buttons
        buttonBar.setVisibility(View.GONE);

        negativeButton = (TextView) dialogView.findViewById(R.id.tvDialogNegative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each custom button hides itself before acting, so a second tap cannot run the
                // action again; the dialog is then dismissed.
                negativeButton.setVisibility(View.GONE);
                if(negativeAction!=null){
                    app.log(logTag,"action onNegative "+(negativeText==null?"":negativeText),AppLogger.infoLevel);
                    negativeAction.run();
                }
                dialog.dismiss();
            }
        });
        app.setTopDrawable(negativeButton,negativeIcon);
        // The icon-only button shows only when there is an icon and no text; for example, an icon
        // plus the text "No" shows the text button below instead, with the icon drawn beside its
        // text.
        negativeButton.setVisibility(negativeIcon==null||negativeText!=null ? View.GONE : View.VISIBLE);

        negativeTextButton = (TextView) dialogView.findViewById(R.id.tvDialogNegativeText);
        negativeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                negativeTextButton.setVisibility(View.GONE);
                if(negativeAction!=null){
                    app.log(logTag,"action onNegativeText "+(negativeText==null?"":negativeText),AppLogger.infoLevel);
                    negativeAction.run();
                }
                dialog.dismiss();
            }
        });
        app.setTextDrawable(negativeTextButton,negativeIcon);
        negativeTextButton.setText(negativeText==null?"":negativeText);
        negativeTextButton.setVisibility(negativeText==null ? View.GONE : View.VISIBLE);


        positiveButton = (TextView) dialogView.findViewById(R.id.tvDialogPositive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positiveButton.setVisibility(View.GONE);
                if(positiveXAction!=null){
                    app.log(logTag,"action onPositive "+(positiveText==null?"":positiveText),AppLogger.infoLevel);
                    // Disable the button
                    dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    rootView.invalidate();
                    // Same steps as the builder's positive listener: disable the builder's
                    // positive button, show progress, and post the action 500 ms later so the
                    // dismiss below runs first.
                    rootView.postDelayed(positiveXAction, 500L);
                }
                dialog.dismiss();
            }
        });
        app.setTopDrawable(positiveButton,positiveIcon);
        // Positive buttons follow the same rule: text wins when both text and icon are given, and
        // with neither, both stay hidden.
        positiveButton.setVisibility(positiveIcon==null || positiveText!=null ? View.GONE : View.VISIBLE);

        positiveTextButton = (TextView) dialogView.findViewById(R.id.tvDialogPositiveText);
        positiveTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positiveTextButton.setVisibility(View.GONE);
                if(positiveXAction!=null){
                    app.log(logTag,"action onPositiveText "+(positiveText==null?"":positiveText),AppLogger.infoLevel);
                    // Disable the button
                    dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    rootView.invalidate();
                    rootView.postDelayed(positiveXAction, 500L);
                }
                dialog.dismiss();
            }
        });
        app.setTextDrawable(positiveTextButton,positiveIcon);
        positiveTextButton.setText(positiveText==null?"":positiveText);
        positiveTextButton.setVisibility(positiveText==null ? View.GONE : View.VISIBLE);


        String logTag2 = String.format("%s.delayedClose: ","Dialog_Toast");
        // Every dialog closes itself 2500 ms after it is shown, whether or not a button was
        // pressed; a failure to post is only logged.
        try { rootView.postDelayed(dismissTask,2500L); } catch (Exception ex) { app.logError(logTag2, ex, null); }

    }
}
