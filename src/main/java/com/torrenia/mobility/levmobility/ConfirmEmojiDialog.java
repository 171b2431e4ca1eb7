/*
 * Shows a styled confirmation dialog with a header, an emoji image and optional content lines, and
 * runs a supplied action when the user confirms. The constructor picks a theme colour. showDialog
 * then builds a LevAlertDialog from the dialog_confirm_emoji layout, attaches builder buttons with
 * blank labels, shows it and fills in the inflated views. Two positive controls exist, the
 * builder's button and the layout's own tvDialogPositive text. Each one disables the builder
 * button, shows the progress bar and runs onPositive before the dialog is dismissed.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import compat.ColorResolver;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import com.torrenia.mobility.trustedelderlycare.R;

public class ConfirmEmojiDialog {

    //interfaces
    public Context context;
    public final DateUtils logger;
    public final Lev_ThisApplication app;

    //callback
    public final LocaleActivity listener;
    /**
     * Assigned anew by each showDialog call. The click handlers reach the dialog through this
     * field.
     */
    public LevAlertDialog emojiDialog;

    //view elements
    public View dialogView;
    public TextView positiveButton;
    public TextView contentLine1;
    public TextView contentLine2;
    public ProgressBar progressBar;

    //view layout
    public Long color;

    public ConfirmEmojiDialog(String headerText, String emojiName, String contentText1, String contentText2,
                       String positiveButtonText, String negativeButtonText, String neutralButtonText,
                       Runnable onPositive, Runnable onNegative, Runnable onNeutral,
                       LocaleActivity inController
    ) {
        // Only the header, emoji name, positive text, neutral text and onPositive are passed on to
        // showDialog. The content texts and the other actions are passed as null. As a result both
        // content lines are hidden, and the negative and neutral buttons only dismiss.
        String cTag = "Dialog_ConfirmEmoji" + ".NEW: ";
        this.context = LocaleHelper.appContext;
        context.getResources();
        this.app = ((Lev_ThisApplication) context.getApplicationContext());

        //reference logger instance
        this.logger = app.dateUtils;
        this.listener = inController;
        // With no calling activity, the constructor stops here, before color is set and before any
        // dialog is built.
        if (this.listener == null) {return;}

        //set defaults
        this.color = (long) ColorResolver.resolve(context, R.color.window_background_light);

        //resolve correct color from possible myriad sources
        if (app.mainActivity != null) {
            app.mainActivity.refreshState();
            // The current tab's theme colour is used only when the main activity is the caller.
            // Any other caller keeps the light window background colour.
            if (app.mainActivity == inController ) {
                if ((app.mainActivity.currentGroup != null) && (app.mainActivity.currentGroup.tabPage != null)) {
                    color = app.mainActivity.currentGroup.tabPage.themeColour;
                }
            }
        }
        try {
            //set caller values for display
            showDialog(headerText, emojiName, null, null, positiveButtonText, null, neutralButtonText, onPositive,  null, null);

        } catch (Exception ex) {
            app.logError(cTag, ex, null);
        }
    }

    //region Display Dialog
    public void showDialog(String headerText, String emojiName, String contentText1, String contentText2,
                    String positiveButtonText, String negativeButtonText, String neutralButtonText,
                    Runnable onPositive, Runnable onNegative, Runnable onNeutral
    ) {
        String sTag = "Dialog_ConfirmEmoji" + ".showDialog: ";
        // The header text is added to logTag, so action logs show which dialog was used.
        String logTag = sTag.concat(headerText).concat(" ");
        this.context = LocaleHelper.appContext;
        context.getResources();

        emojiDialog = new LevAlertDialog(listener, R.layout.dialog_confirm_emoji);
        View contentView = emojiDialog.contentView;


        emojiDialog.builder.setView(contentView);
        emojiDialog.builder.setTitle(null);

        // The builder's positive button disables itself, shows the progress bar and invalidates
        // the view. It then posts onPositive to run 500 ms later and dismisses at once, so the
        // progress bar can be drawn before the action runs.
        emojiDialog.builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositive!=null) {
                    app.log(logTag, "action onPositive " + ((positiveButtonText == null) ? "" : positiveButtonText), AppLogger.actionLevel);
                    emojiDialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    dialogView.invalidate();
                    dialogView.postDelayed(onPositive, 500);
                }
                dialog.dismiss();
            }
        });
        // The negative and neutral handlers run their action right away, if one is given, and
        // always dismiss.
        emojiDialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onNegative!=null) {
                    app.log(logTag, "action onNegative " + ((negativeButtonText == null) ? "" : negativeButtonText), AppLogger.actionLevel);
                    onNegative.run();
                }
                dialog.dismiss();
            }
        });
        emojiDialog.builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onNeutral!=null) {
                    app.log(logTag, "action onNeutral " + ((neutralButtonText == null) ? "" : neutralButtonText), AppLogger.actionLevel);
                    onNeutral.run();
                }
                dialog.dismiss();
            }
        });
        emojiDialog.dialog = emojiDialog.builder.create();

        emojiDialog.show();
        dialogView = (LinearLayout) contentView.findViewById(R.id.llConfirmEmoji);

        //set icon , font and color
        emojiDialog.applyStyle(
                color.intValue()
        );

        //line 1
        contentLine1 = (TextView) contentView.findViewById(R.id.txtContent1);
        // Each content line is shown only when its text is non-null. Otherwise it is set to GONE
        // and takes no space.
        if (contentText1 != null) {
            contentLine1.setText(contentText1);
            contentLine1.setVisibility(View.VISIBLE);
        } else {
            contentLine1.setVisibility(View.GONE);
        }

        //line 2
        contentLine2 = (TextView) contentView.findViewById(R.id.txtContent2);
        if (contentText2 != null) {
            contentLine2.setText(contentText2);
            contentLine2.setVisibility(View.VISIBLE);
        } else {
            contentLine2.setVisibility(View.GONE);
        }

        ((TextView) contentView.findViewById(R.id.txtError)).setVisibility(View.GONE);
        // The progress bar starts hidden and appears only when a positive control is used.
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        //title
        TextView tvHeader = (TextView) contentView.findViewById(R.id.tvTitleText);
        tvHeader.setText(headerText);
        LinearLayout llTitleRow = ((LinearLayout) contentView.findViewById(R.id.llTitleRow));


        // Tapping the title row dismisses the dialog without running any action.
        llTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiDialog.dismiss();
            }
        });

        //positive button
        positiveButton = (TextView) contentView.findViewById(R.id.tvDialogPositive);
        // The layout's own positive control hides itself and runs onPositive immediately, unlike
        // the delayed builder button, then dismisses.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveButton.setVisibility(View.GONE);
                if (onPositive!=null) {
                    app.log(logTag, "action onPositive " + ((positiveButtonText == null) ? "" : positiveButtonText), AppLogger.actionLevel);
                    emojiDialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    onPositive.run();
                }
                emojiDialog.dismiss();
            }
        });

        positiveButton.setVisibility(View.VISIBLE);

        //set icon or default image

        ImageView imageBackground = (ImageView) contentView.findViewById(R.id.imgEmojiTile);
        ImageView imageIcon= (ImageView) contentView.findViewById(R.id.imgEmoji);
        // Both images are looked up by the emoji name. The icon lookup is also given
        // emoji_unknown_blue_pad_48 as its default.
        imageBackground.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(emojiName));
        imageIcon.setImageDrawable(app.colorHelper.getDrawableEmojiIcon(emojiName, R.drawable.emoji_unknown_blue_pad_48));

        emojiDialog.show();

    }
    //endregion
}
