/*
 * Builds and shows a styled dialog with a title, up to two lines of text, an optional image and
 * positive, negative and neutral actions. Each constructor forwards to init, which resolves the
 * application, picks the colour into slotId and calls showDialog. showDialog creates a
 * LevAlertDialog, wires the builder's buttons, shows it, and only then finds its views, fills them
 * and attaches click listeners. Positive and negative each have an icon button and a text button,
 * chosen by whether text was given. A positive action runs 500 ms after its tap, the others at
 * once.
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

import androidx.appcompat.app.AlertDialog;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

import com.torrenia.mobility.trustedelderlycare.R;

public class YesNoDialog {

    /**
     * Set by every handler just before the dialog closes and not cleared anywhere in this class.
     */
    public boolean dismissed = false;
    /**
     * Replaced by a new LevAlertDialog on each showDialog call.
     */
    public LevAlertDialog dialog;
    public Lev_ThisApplication app;
    public Context context;

    public TextView titleText;
    public TextView contentText1;
    public TextView contentText2;
    public TextView positiveButton;
    public TextView positiveTextButton;
    public TextView negativeButton;
    public TextView negativeTextButton;
    public ImageView titleIcon;
    public ImageView contentImage;
    /**
     * The llYesNoCancel container; positive actions are posted on it with a delay.
     */
    public View layout;
    /**
     * Hidden when the dialog is built and shown only while a positive action waits out its delay.
     */
    public ProgressBar progressBar;

    public LocaleActivity act;

    public DateUtils buildDialog;

    /**
     * Icon-button form: no button texts are passed, so a non-null positive or negative drawable
     * shows its icon button, and the neutral drawable sits beside the title.
     */
    public YesNoDialog(String titleText, Drawable titleIcon, String errorText1, String errorText2, Drawable positiveDrawable, Drawable negativeDrawable, Drawable neutralDrawable, Runnable onPositive, Runnable onNegative, Runnable onNeutral, LocaleActivity context, Long dialogColor) {
        init(titleText, titleIcon, null, errorText1, errorText2, null, null, null, positiveDrawable, negativeDrawable, neutralDrawable, onPositive, onNegative, onNeutral, context, dialogColor);
    }
    /**
     * Text-button form: all button drawables are null, so only text buttons can show, one for each
     * text that is not null.
     */
    public YesNoDialog(String titleText, Drawable titleIcon, String errorText1, String errorText2, String positiveText, String negativeText, String neutralText, Runnable onPositive, Runnable onNegative, Runnable onNeutral, LocaleActivity context, Long dialogColor) {
        init(titleText, titleIcon, null, errorText1, errorText2, positiveText, negativeText, neutralText, null, null, null, onPositive, onNegative, onNeutral, context, dialogColor);
    }
    /**
     * Like the icon-button form, plus an image shown in the content area when errorImage is not
     * null.
     */
    public YesNoDialog(String titleText, Drawable titleIcon, Drawable errorImage, String errorText1, String errorText2, Drawable positiveIcon, Drawable negativeIcon, Drawable neutralIcon, Runnable onPositive, Runnable onNegative, Runnable onNeutral, LocaleActivity act, Long dialogColor) {
        init(titleText, titleIcon, errorImage, errorText1, errorText2, null, null, null, positiveIcon, negativeIcon, neutralIcon, onPositive, onNegative, onNeutral, act, dialogColor);
    }

    public Long slotId;

    /**
     * Resolves context and application, stores the activity, chooses the colour, then shows the
     * dialog.
     */
    public void init(String titleText, Drawable titleIcon, Drawable errorImage, String errorText1, String errorText2, String positiveText, String negativeText, String neutralText, Drawable positiveDrawable, Drawable negativeDrawable, Drawable neutralDrawable, Runnable onPositive, Runnable onNegative, Runnable onNeutral, LocaleActivity act, Long dialogColor) {
        String tag = "Dialog_YesNoCancel" + ".NEW: ";
        // The application comes from LocaleHelper.appContext rather than from act, so it is set
        // even when act is null; the cast requires a Lev_ThisApplication.
        context = LocaleHelper.appContext;
        context.getResources();
        app = (Lev_ThisApplication)context.getApplicationContext();

        buildDialog = app.dateUtils;

        this.act = act;
        // Without an activity nothing is shown and slotId stays null, though app, context and
        // buildDialog are already set.
        if (act == null)
            return;

        // Null or 0 falls back to the window background colour; any other value is used as given.
        // Widening an int colour to long keeps its sign, so intValue in showDialog gives back the
        // same 32 bits.
        if (dialogColor == null)
            this.slotId = (long)app.colorHelper.windowBackgroundColor;
        else if (dialogColor != 0)
            this.slotId = dialogColor;
        else
            this.slotId = (long)app.colorHelper.windowBackgroundColor;

        // refreshStatus runs whenever a main activity exists. The current group tab's theme colour
        // then replaces slotId only for a dialog on the main activity with no colour given; an
        // explicit 0 keeps the background colour.
        if (app.mainActivity != null) {
            app.mainActivity.refreshStatus();

            if (app.mainActivity == this.act && dialogColor == null && app.mainActivity.currentGroup != null && app.mainActivity.currentGroup.tabPage != null) {
                this.slotId = app.mainActivity.currentGroup.tabPage.themeColour;
            }
        }

        // Any exception while building is logged rather than thrown, so the constructor still
        // returns with whatever fields were set.
        try {
            showDialog(titleText, titleIcon, errorImage, errorText1, errorText2, positiveText, negativeText, neutralText, positiveDrawable, negativeDrawable, neutralDrawable, onPositive, onNegative, onNeutral);
        } catch(Exception err) {
            app.logError(tag, err, null);
        }
    }

    public void showDialog(String titleText, Drawable titleIcon, Drawable errorImage, String errorText1, String errorText2, String positiveText, String negativeText, String neutralText, Drawable positiveDrawable, Drawable negativeDrawable, Drawable neutralDrawable, Runnable onPositive, Runnable onNegative, Runnable onNeutral) {
        // titleText must not be null: concat throws here, init logs it, and no dialog appears.
        String logPrefix = "Dialog_YesNoCancel" + ".showDialog: " + titleText.concat(" ");

        context = LocaleHelper.appContext;
        context.getResources();
        dialog = new LevAlertDialog(act, R.layout.dialog_yes_no_cancel);

        final View contentView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        // Builder buttons get null labels but the same behaviour as the custom buttons below: log,
        // run or schedule the action, set dismissed and dismiss.
        builder.setTitle(null)
                .setIcon(titleIcon)
                .setView(contentView)
                // Add action buttons
                .setPositiveButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogI, int id) {
                        // The positive action is not run here: the dialog's positive button is
                        // disabled, the progress bar shown and the action posted on layout for 500
                        // ms later, while dismiss is requested at once. layout and progressBar are
                        // read at click time and are assigned further down, after show.
                        if (onPositive != null) {
                            app.log(logPrefix, "action onPositive " + (positiveText == null ? "" : positiveText), AppLogger.CATEGORY_DIALOG);
                            dialog.positiveButton.setEnabled(false);
                            progressBar.setVisibility(View.VISIBLE);
                            layout.invalidate();
                            layout.postDelayed(onPositive, 500);

                        }
                        dismissed = true;
                        dialogI.dismiss();
                    }
                })
                .setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogI, int id) {
                        if (onNegative != null)
                        {
                            app.log(logPrefix, "action onNegative " + (negativeText == null ? "" : negativeText), AppLogger.CATEGORY_DIALOG);
                            onNegative.run();
                        }
                        dismissed = true;
                        dialogI.dismiss();
                    }
                })
                .setNeutralButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogI, int id) {
                        if (onNeutral != null)
                        {
                            app.log(logPrefix, "action onNeutral " + (neutralText == null ? "" : neutralText), AppLogger.CATEGORY_DIALOG);
                            onNeutral.run();
                        }
                        dismissed = true;
                        dialogI.dismiss();
                    }
                });

        // The dialog is created and shown before any lookup; the views below are found on
        // contentView, the same view given to setView.
        dialog.dialog = builder.create();
        dialog.show();

        layout = (LinearLayout)contentView.findViewById(R.id.llYesNoCancel);

        // Styling is applied after show, with slotId narrowed to int.
        dialog.applyStyle(slotId.intValue());

        contentText1 = (TextView)contentView.findViewById(R.id.txtContent1);
        // Each content text shows only when non-null; a null text hides its view.
        if (errorText1 != null) {
            contentText1.setText(errorText1);
            contentText1.setVisibility(View.VISIBLE);
        } else {
            contentText1.setVisibility(View.GONE);
        }
        contentText2 = (TextView)contentView.findViewById(R.id.txtContent2);
        if (errorText2 != null) {
            contentText2.setText(errorText2);
            contentText2.setVisibility(View.VISIBLE);
        } else {
            contentText2.setVisibility(View.GONE);
        }
        TextView errorView = (TextView)contentView.findViewById(R.id.txtError);
        // The error line is hidden in this dialog.
        errorView.setVisibility(View.GONE);

        progressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        contentImage = (ImageView)contentView.findViewById(R.id.ivContent);
        if (errorImage == null) {
            contentImage.setVisibility(View.GONE);
        } else {
            contentImage.setImageDrawable(errorImage);
            contentImage.setVisibility(View.VISIBLE);
        }

        this.titleText = (TextView)contentView.findViewById(R.id.tvTitleText);
        this.titleText.setText(titleText);

        // neutralDrawable is drawn on the title text, and the title row acts as the neutral
        // action: tapping it runs onNeutral and dismisses.
        app.setCompoundDrawable(this.titleText, neutralDrawable);

        LinearLayout titleRow = (LinearLayout)contentView.findViewById(R.id.llTitleRow);
        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                if (onNeutral != null)
                {
                    app.log(logPrefix, "action onNeutral " + (neutralText == null ? "" : neutralText), AppLogger.CATEGORY_DIALOG);
                    onNeutral.run();
                }
                dismissed = true;
                dialog.dismiss();
            }
        });
        this.titleIcon = (ImageView)contentView.findViewById(R.id.ivTitleIcon);
        // Tests the titleIcon parameter, not the field assigned just above.
        if (titleIcon == null) {
            this.titleIcon.setVisibility(View.GONE);
        } else {
            this.titleIcon.setImageDrawable(titleIcon);
            this.titleIcon.setVisibility(View.VISIBLE);
        }

        LinearLayout buttonBar = (LinearLayout)contentView.findViewById(R.id.llButtonBar);
        buttonBar.setVisibility(View.VISIBLE);

        negativeButton = (TextView)contentView.findViewById(R.id.tvDialogNegative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each custom button hides itself first, so it cannot be tapped again while the
                // dialog closes.
                negativeButton.setVisibility(View.GONE);
                if (onNegative != null)
                {
                    app.log(logPrefix, "action onNegative " + (negativeText == null ? "" : negativeText), AppLogger.CATEGORY_DIALOG);
                    onNegative.run();
                }
                dismissed = true;
                dialog.dismiss();
            }
        });
        app.setTopDrawable(negativeButton, negativeDrawable);
        // The icon button shows only with a drawable and no text. Example: negativeDrawable set
        // and negativeText null shows the icon; both set shows the text button with the drawable
        // attached instead.
        negativeButton.setVisibility(negativeDrawable == null || negativeText != null ? View.GONE : View.VISIBLE);

        negativeTextButton = (TextView)contentView.findViewById(R.id.tvDialogNegativeText);
        negativeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeTextButton.setVisibility(View.GONE);
                if (onNegative != null)
                {
                    // Logged as onNegativeText, which tells the text button's taps apart from the
                    // icon button's.
                    app.log(logPrefix, "action onNegativeText " + (negativeText == null ? "" : negativeText), AppLogger.CATEGORY_DIALOG);
                    onNegative.run();
                }
                dismissed = true;
                dialog.dismiss();
            }
        });
        app.setCompoundDrawable(negativeTextButton, negativeDrawable);
        // A null text leaves the label empty and hides the button.
        negativeTextButton.setText(negativeText == null ? "" : negativeText);
        negativeTextButton.setVisibility(negativeText == null ? View.GONE  : View.VISIBLE);

        positiveButton = (TextView)contentView.findViewById(R.id.tvDialogPositive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveButton.setVisibility(View.GONE);
                if (onPositive != null)
                {
                    app.log(logPrefix, "action onPositive " + (positiveText == null ? "" : positiveText), AppLogger.CATEGORY_DIALOG);
                    dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    layout.invalidate();
                    // Same delayed path as the builder's positive handler: the action is posted
                    // 500 ms out while dismiss runs at once.
                    layout.postDelayed(onPositive, 500);
                }
                dismissed = true;
                dialog.dismiss();
            }
        });
        app.setTopDrawable(positiveButton, positiveDrawable);
        // Same rule as the negative pair: the icon shows only when a drawable is given without
        // text.
        positiveButton.setVisibility(positiveDrawable == null || positiveText != null ? View.GONE : View.VISIBLE);

        positiveTextButton = (TextView)contentView.findViewById(R.id.tvDialogPositiveText);
        positiveTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveTextButton.setVisibility(View.GONE);
                if (onPositive != null)
                {
                    app.log(logPrefix, "action onPositiveText " + (positiveText == null ? "" : positiveText), AppLogger.CATEGORY_DIALOG);
                    dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    layout.invalidate();
                    layout.postDelayed(onPositive, 500);
                }
                dismissed = true;
                dialog.dismiss();
            }
        });
        app.setCompoundDrawable(positiveTextButton, positiveDrawable);
        positiveTextButton.setText(positiveText == null ? "" : positiveText);
        positiveTextButton.setVisibility(positiveText == null ? View.GONE : View.VISIBLE);
    }

}
