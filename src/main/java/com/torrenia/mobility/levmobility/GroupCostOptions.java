/*
 * Builds and runs a dialog where the user adjusts a group's paid options and sees the resulting
 * daily token cost and new expiry date. The constructor captures the group and a style colour.
 * show(activity) inflates the layout, looks up each view, takes the current time, works out the
 * credit left from the current period and wires the listeners. Each listener edits the group's
 * settings in place and calls renderCosts, which recomputes the costs, writes the rate and expiry
 * back into the settings and refreshes the views. Saving is handed to the group's tab page through
 * a yes/no confirmation, and renderCosts depends on show having set the views, now and
 * unusedCredit first.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

import java.sql.Timestamp;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.AppEventLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

public class GroupCostOptions {
    /**
     * Tokens left over from the current period, set once in show from the time remaining and the
     * old daily rate; a value of zero or below gives no credit in renderCosts.
     */
    public int unusedCredit;
    /**
     * Extra days the unused credit buys at the newly computed daily rate, recomputed on every
     * render; stays 0 when there is no credit.
     */
    public float creditRatio;
    /**
     * Proposed expiry from the last render, also written into the group's settings;
     * newExpiryMillis holds the same instant as a long.
     */
    public Timestamp newExpiry;
    public long newExpiryMillis;
    /**
     * Time in millis taken once in show; every render measures the new expiry from it, so the
     * result does not drift while the user changes options.
     */
    public long now;

    public final Lev_ThisApplication app;
    public final DateUtils dateUtils;
    /**
     * Set in the constructor from the tab page's themeColour or the default hue, and used in show
     * only to pick the dialog style.
     */
    public Long groupId;
    /**
     * Group being edited: its settings are changed in place by the listeners and read back by
     * renderCosts, while its timeWindow supplies the current period's expiry and rate.
     */
    public LevActivity_Main.MobilityGroup dialogState;

    public Resources resources;
    public Context context;


    public LevAlertDialog dialog;
    public LinearLayout buttonBar;
    public TextView positiveButton;
    public TextView titleText;
    public TextView oldExpiryText;
    public TextView costOptionsLabel;
    public RadioButton zeroDaysRadio;
    public RadioButton thirtyDaysRadio;
    public RadioButton threeSixtyFiveDaysRadio;
    public RadioGroup updateMinsGroup;
    public RadioButton oneMinRadio;
    public RadioButton fiveMinRadio;
    public RadioButton fifteenMinRadio;
    public RadioButton sixtyMinRadio;
    public TextView newExpiryText;
    public TextView currentOptionsText;
    public TableLayout costOptionsTable;
    public TableRow option1Row;
    public TableRow option2Row;
    public TableRow option3Row;
    public TextView maxMembersText;
    public TextView maxMembersLabel;
    public TextView maxPlacesText;
    public TextView maxPlacesLabel;
    public CheckBox option1CheckBox;
    public CheckBox option2CheckBox;
    public CheckBox option3CheckBox;
    public TextView memberPlacesTokens;
    public TextView option1Tokens;
    public TextView option2Tokens;
    public TextView option3Tokens;
    public TextView totalTokens;
    public TextView gbp30DaysText;
    public TextView itemisedTokens;

    /**
     * Activity passed to show; it becomes the parent of the save confirmation, so saveCostOptions
     * needs show to have run first.
     */
    public LocaleActivity owner;



    /**
     * Captures the group and the application objects; groupId is assigned only when the main
     * activity exists, and only after refreshStatus has run on it.
     */
    public GroupCostOptions(LevActivity_Main.MobilityGroup fragmentState) {
        unusedCredit = 0;
        creditRatio = 0;
        String logTag = "Dialog_GroupCostOptions".concat(".NEW: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        dateUtils = app.dateUtils;
        dialogState = fragmentState;

        LevActivity_Main mainActivity = app.mainActivity;
        if (mainActivity != null) {
            mainActivity.refreshStatus();

            TabPageGroupFragment tabPageIn = dialogState.tabPage;

            if (tabPageIn != null)
                groupId = tabPageIn.themeColour;
            else
                groupId = Long.valueOf(app.colorHelper.hslDefaultHue);
        }
    }


    /**
     * Recomputes the cost from the group's settings and the chosen period and pushes it into the
     * views. Daily tokens are endHour plus the three option terms plus dbTokens, and the period
     * cost is days times that daily figure; the credit adds days to the expiry rather than
     * lowering the cost.
     */
    public void renderCosts() {
        String logTag = String.format("%s.renderCosts: ",
                "Dialog_GroupCostOptions");
        //period in days
        int days = (zeroDaysRadio.isChecked()) ? 0 :
                ((thirtyDaysRadio.isChecked()) ? 30 :
                        ((threeSixtyFiveDaysRadio.isChecked()) ? 365 :
                                30));
        int updateMins = dialogState.settings.alarmHour;
        // Cleared first so that a stored value other than 1, 5, 15 or 60 leaves no update-interval
        // radio checked instead of keeping a stale one.
        updateMinsGroup.clearCheck();
        if (1 == updateMins) updateMinsGroup.check(oneMinRadio.getId());
        if (5 == updateMins) updateMinsGroup.check(fiveMinRadio.getId());
        if (15 == updateMins) updateMinsGroup.check(fifteenMinRadio.getId());
        if (60 == updateMins) updateMinsGroup.check(sixtyMinRadio.getId());
        // The checkbox listeners store only 0 or 1 in colorIndex, flagsB and flagsC, so each
        // option term is either 0 or the other factor in full.
        int option1Tokens = dialogState.settings.colorIndex * dialogState.settings.dayMask;
        int option2Tokens = dialogState.settings.flagsB * dialogState.settings.pageWidth;
        int option3Tokens = dialogState.settings.flagsC * dialogState.settings.scale;
        int tokens = dialogState.settings.endHour + option1Tokens + option2Tokens + option3Tokens;
        int minUpdateTokens = dialogState.settings.offsetMinutes;
        int membersTokens = dialogState.settings.maxEvents;
        int watchersTokens = dialogState.settings.level;
        int placesTokens = dialogState.settings.maxStories;
        // Example: flags 1, maxEvents 10 and maxStories 5 give 1 * 10 * 5 / 5 = 10; each /5F term
        // is truncated to an int on its own.
        int memberPlacesTokens = (int) (dialogState.settings.flags * membersTokens * placesTokens / 5F);
        // On the same numbers with offsetMinutes 2 and level 1: (int)(2 * 10 / 5) = 4, (int)(1 * 5
        // / 5) = 1, plus 10 gives dbTokens 15.
        int dbTokens = (int) (minUpdateTokens * membersTokens / 5F) + (int) (watchersTokens * placesTokens / 5F) + memberPlacesTokens;
        tokens += dbTokens;//daily
        int periodTokens = days * tokens;

        // Example: 45 unused tokens at 15 tokens a day gives creditRatio 3.0, so a 30-day choice
        // becomes a 33-day period.
        creditRatio = (unusedCredit > 0) ? (unusedCredit / (float) tokens) : 0;//extra days from unused credit
        float period = days + creditRatio;

        // A 33-day period adds 33 * 86400000 = 2851200000 ms to now; a fractional period is cut to
        // whole milliseconds by the long cast.
        newExpiryMillis = now + (long) (period * 86400000L);//formula for new expiry incorporates the part-used current expiry
        newExpiry = new Timestamp(newExpiryMillis);

        // The proposed rate and expiry are stored on every render, so the settings always hold the
        // figures last shown, and these are what a later save works from.
        dialogState.settings.ratePerDay = tokens;
        dialogState.settings.createdMillis = newExpiryMillis;
        dialogState.settings.createdAt = newExpiry;


        // Based on periodTokens, which leaves out the credit days, so unused credit moves the
        // expiry but not this figure; shown to two decimals.
        float gbp30Days = (float) periodTokens / dialogState.settings.groupId;

        String message = String.format("%s\n%s",
                resources.getString(R.string.iabopt_cost_options_for_group),
                dialogState.description
        );
        dialog.setTitle(message);
        titleText.setText(message);
        message = String.format(app.locale, "%s = %d + %d = %d",
                resources.getString(R.string.iabopt_daily_tokens),
                dbTokens,
                dialogState.settings.endHour,
                tokens
        );
        itemisedTokens.setText(message);
        message = String.format(app.locale, "%d", memberPlacesTokens);
        this.memberPlacesTokens.setText(message);
        message = String.format(app.locale, "%d", option1Tokens);
        this.option1Tokens.setText(message);
        message = String.format(app.locale, "%d", option2Tokens);
        this.option2Tokens.setText(message);
        message = String.format(app.locale, "%d", option3Tokens);
        this.option3Tokens.setText(message);
        message = String.format(app.locale, "%d", tokens);
        totalTokens.setText(message);
        message = String.format(app.locale, "%.2f", gbp30Days);
        gbp30DaysText.setText(message);
        // The summary is left empty when the group has no tab page.
        message = (dialogState.tabPage != null) ? dialogState.tabPage.formatGroupSummary(dialogState.settings) : "";
        currentOptionsText.setText(message);

        //update control panel
        message = String.format(app.locale, "%d", dialogState.settings.maxEvents);
        maxMembersText.setText(message);
        message = String.format(app.locale, "%d", dialogState.settings.maxStories);
        maxPlacesText.setText(message);
        // The members label wording depends on app.isWaiting; both labels report the counts in
        // use, taken from gridColumns and gridRows.
        message = String.format(resources.getString((app.isWaiting) ? R.string.iabopt_max_users_in_use : R.string.iabopt_max_members_in_use),
                dialogState.settings.gridColumns
        );
        maxMembersLabel.setText(message);
        message = String.format(resources.getString(R.string.iabopt_max_places_in_use),
                dialogState.settings.gridRows
        );
        maxPlacesLabel.setText(message);
        // Checkbox states are rebuilt from the settings on each render, so they match the stored 0
        // or 1 values rather than only the last tap.
        option1CheckBox.setChecked((0 != dialogState.settings.colorIndex));
        option2CheckBox.setChecked((0 != dialogState.settings.flagsB));
        option3CheckBox.setChecked((0 != dialogState.settings.flagsC));
        message = String.format("%s %s",
                resources.getString(R.string.iab_old_expiry),
                dateUtils.formatTsPattern(dialogState.timeWindow.createdAt, "yyyy MMM dd"));
        oldExpiryText.setText(message);
        // The credit line is appended only when unusedCredit is positive; otherwise the text ends
        // in an empty second line.
        message = String.format("%s %s\n%s",
                resources.getString(R.string.iab_new_expiry),
                dateUtils.formatTsPattern(newExpiry, "yyyy MMM dd"),
                (unusedCredit > 0) ? " "
                        .concat(resources.getString(R.string.iabopt_includes_unused_credit)) : "");
        newExpiryText.setText(message);
    }


    /**
     * Logs the save and raises a yes/no confirmation whose texts and icons come from the group's
     * tab page; the save or cancel itself runs in the tab page's runnables. Any exception, for
     * example from a missing tab page, is logged under the tab page's tag and not rethrown.
     */
    public void saveCostOptions() {
        String logTag = String.format("%s.SaveClick: ",
                "Dialog_GroupCostOptions");
        AppEventLogger.logEvent(app, logTag, logTag,
                "action SaveClick", AppLogger.actionSaveClick);

        //ask the tab page to confirm and save the group parameters
        TabPageGroupFragment tabPageIn = dialogState.tabPage;
        LocaleActivity activity = owner;
        String tabLogTag = String.format("%s.SetGroupParameters: ", "TabPageGroup");
        try {
            String question = String.format("%s\n%s.",
                    tabPageIn.context.getString(R.string.yesno_save_cost_options),
                    tabPageIn.groupInfo.description);
            String summary = String.format("%s", tabPageIn.formatExpiryText(tabPageIn.groupInfo.settings));
            String details = String.format("%s", tabPageIn.formatGroupSummary(tabPageIn.groupInfo.settings));
            Drawable titleIcon = tabPageIn.app.colorHelper.coinsDrawable;
            Drawable saveIcon = tabPageIn.app.colorHelper.tickDrawable;
            // The confirmation is styled with the tab page's theme colour and parented to owner,
            // which show sets.
            new YesNoDialog(question, null, summary, details, titleIcon, null, saveIcon,
                    tabPageIn.saveCostOptionsRunnable, tabPageIn.cancelCostOptionsRunnable, null,
                    activity, tabPageIn.themeColour);
        } catch (Exception e) {
            app.logError(tabLogTag, e, null);
        }
    }


    /**
     * Builds the dialog, looks up each view, computes the credit and wires the listeners before
     * the first render; an exception at any step is logged and stops the rest of the setup.
     */
    public void show(LocaleActivity activity) {
        String logTag = "Dialog_GroupCostOptions".concat(".showDialog: ");
        try {
            context = LocaleHelper.appContext;
            resources = context.getResources();
            owner = activity;
            String message = resources.getString(R.string.iabopt_title);
            dialog = new LevAlertDialog(owner,
                    R.layout.dialog_group_cost_options);

            final View vGroupCO = dialog.contentView;
            //on click listener for dialog buttons
            dialog.builder.P.mTitle = null;
            dialog.builder.P.mView = vGroupCO;
            // The builder buttons have no text; the positive one saves and then dismisses, the
            // other two only dismiss.
            dialog.builder.setPositiveButton(null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            //logged in save options method
                            saveCostOptions();
                            dialog.dismiss();
                        }
                    });
            dialog.builder.setNegativeButton(null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.builder.setNeutralButton(null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            // The builder must be turned into a dialog before show, and views are looked up
            // afterwards through contentView.
            dialog.dialog = dialog.builder.create();
            dialog.show();

            LinearLayout llOuterLL = vGroupCO.findViewById(R.id.llGroupCostOptions);
            //styling only
            Long groupId = this.groupId;
            dialog.applyStyle(groupId.intValue());

            TextView txtError = vGroupCO.findViewById(R.id.txtError);
            txtError.setVisibility(View.GONE);

            //Title
            titleText = vGroupCO.findViewById(R.id.tvTitleText);
            titleText.setText(message);
            LinearLayout llTitleRow = vGroupCO.findViewById(R.id.llTitleRow);
            // Tapping the title row closes the dialog without saving.
            llTitleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            //Button Bar
            buttonBar = vGroupCO.findViewById(R.id.llButtonBar);
            buttonBar.setVisibility(View.VISIBLE);
            positiveButton = vGroupCO.findViewById(R.id.tvDialogPositive);
            // Hides itself and the button bar, then runs the same save-then-dismiss path as the
            // builder's positive button.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positiveButton.setVisibility(View.GONE);
                    buttonBar.setVisibility(View.GONE);
                    saveCostOptions();
                    dialog.dismiss();
                }
            });
            positiveButton.setVisibility(View.VISIBLE);

            oldExpiryText = vGroupCO.findViewById(R.id.txtOldExpiry);
            message = String.format("%s %s",
                    resources.getString(R.string.iab_old_expiry),
                    dateUtils.formatTsPattern(dialogState.timeWindow.createdAt, "yyyy MMM dd"));
            oldExpiryText.setText(message);
            // Filled here but hidden; renderCosts still refreshes its text on every render.
            oldExpiryText.setVisibility(View.GONE);//hidden

            now = dateUtils.nowMillis();
            long remaining = dialogState.timeWindow.createdMillis - now;
            //tokens left over from the current period
            unusedCredit = (int) ((float) remaining / 86400000L * dialogState.timeWindow.ratePerDay);

            newExpiryText = vGroupCO.findViewById(R.id.txtNewExpiry);
            newExpiryText.setVisibility(View.GONE);

            costOptionsLabel = vGroupCO.findViewById(R.id.txtCostOptionsLabel);
            message = String.format("%s %s",
                    resources.getString(R.string.iabopt_cost_options_for_group),
                    dialogState.description);
            costOptionsLabel.setText(message);
            costOptionsLabel.setVisibility(View.GONE);

            zeroDaysRadio = vGroupCO.findViewById(R.id.rb0Days);
            // The period radios only trigger a re-render, because renderCosts reads which one is
            // checked.
            zeroDaysRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            renderCosts();
                        }
                    }
            );
            // The 0-day choice starts hidden and becomes visible only through a tap on the
            // current-options text.
            zeroDaysRadio.setVisibility(View.GONE);
            thirtyDaysRadio = vGroupCO.findViewById(R.id.rb30Days);
            thirtyDaysRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            renderCosts();
                        }
                    }
            );
            threeSixtyFiveDaysRadio = vGroupCO.findViewById(R.id.rb365Days);
            threeSixtyFiveDaysRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            renderCosts();
                        }
                    }
            );
            costOptionsTable = vGroupCO.findViewById(R.id.tlCostOptions);
            costOptionsTable.setVisibility(View.GONE);
            currentOptionsText = vGroupCO.findViewById(R.id.txtCurrentOptions);
            currentOptionsText.setVisibility(View.VISIBLE);
            // Tapping the summary swaps it for the full table and reveals the 0-day choice before
            // re-rendering.
            currentOptionsText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentOptionsText.setVisibility(View.GONE);
                            costOptionsTable.setVisibility(View.VISIBLE);
                            zeroDaysRadio.setVisibility(View.VISIBLE);
                            renderCosts();
                        }
                    }
            );
            updateMinsGroup = vGroupCO.findViewById(R.id.rgUpdateMins);
            oneMinRadio = vGroupCO.findViewById(R.id.rb1min);
            oneMinRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The chosen interval is stored in alarmHour, which renderCosts reads
                            // back to re-check the matching radio.
                            dialogState.settings.alarmHour = 1;
                            renderCosts();
                        }
                    }
            );
            fiveMinRadio = vGroupCO.findViewById(R.id.rb5min);
            fiveMinRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogState.settings.alarmHour = 5;
                            renderCosts();
                        }
                    }
            );
            fifteenMinRadio = vGroupCO.findViewById(R.id.rb15min);
            fifteenMinRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogState.settings.alarmHour = 15;
                            renderCosts();
                        }
                    }
            );
            sixtyMinRadio = vGroupCO.findViewById(R.id.rb60min);
            sixtyMinRadio.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogState.settings.alarmHour = 60;
                            renderCosts();
                        }
                    }
            );
            option1Row = vGroupCO.findViewById(R.id.trOption1);
            option2Row = vGroupCO.findViewById(R.id.trOption2);
            option3Row = vGroupCO.findViewById(R.id.trOption3);
            // The option rows start hidden, although their checkboxes are still wired further
            // down.
            option1Row.setVisibility(View.GONE);
            option2Row.setVisibility(View.GONE);
            option3Row.setVisibility(View.GONE);

            maxMembersText = vGroupCO.findViewById(R.id.txtMaxMembers);
            maxMembersLabel = vGroupCO.findViewById(R.id.txtMaxMembersLabel);
            TextView txtEZ1Minus = vGroupCO.findViewById(R.id.txtMaxMembersMinus5);
            txtEZ1Minus.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A decrease of 5 needs more than 5 and at least 5 above gridColumns:
                            // maxEvents 10 with gridColumns 4 becomes 5, while 10 with gridColumns
                            // 6 stays 10, as does any value of 5 or less.
                            if ((dialogState.settings.maxEvents > 5) &&
                                    (dialogState.settings.maxEvents >= dialogState.settings.gridColumns + 5)) {
                                dialogState.settings.maxEvents -= 5;
                            }
                            renderCosts();
                        }
                    }
            );
            TextView txtEZ1Plus = vGroupCO.findViewById(R.id.txtMaxMembersPlus5);
            txtEZ1Plus.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Increases have no upper limit; the cost grows through the members
                            // terms in renderCosts.
                            dialogState.settings.maxEvents += 5;
                            renderCosts();
                        }
                    }
            );
            maxPlacesText = vGroupCO.findViewById(R.id.txtMaxPlaces);
            maxPlacesLabel = vGroupCO.findViewById(R.id.txtMaxPlacesLabel);
            TextView txtEZ2Minus = vGroupCO.findViewById(R.id.txtMaxPlacesMinus5);
            txtEZ2Minus.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The same rule applies against gridRows, the places in use, which are never
                            // cut off.
                            if ((dialogState.settings.maxStories > 5) &&
                                    (dialogState.settings.maxStories >= dialogState.settings.gridRows + 5)) {
                                dialogState.settings.maxStories -= 5;
                            }
                            renderCosts();

                        }
                    }
            );
            TextView txtEZ2Plus = vGroupCO.findViewById(R.id.txtMaxPlacesPlus5);
            txtEZ2Plus.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogState.settings.maxStories += 5;
                            renderCosts();
                        }
                    }
            );
            option1CheckBox = vGroupCO.findViewById(R.id.cbOption1);
            option1CheckBox.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The box has already toggled when the click arrives, so isChecked
                            // gives the new state, stored as 1 or 0.
                            dialogState.settings.colorIndex = (option1CheckBox.isChecked()) ? 1 : 0;
                            renderCosts();
                        }
                    }
            );
            option2CheckBox = vGroupCO.findViewById(R.id.cbOption2);
            option2CheckBox.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same 1-or-0 rule as option 1, stored in flagsB.
                            dialogState.settings.flagsB = (option2CheckBox.isChecked()) ? 1 : 0;
                            renderCosts();
                        }
                    }
            );
            option3CheckBox = vGroupCO.findViewById(R.id.cbOption3);
            option3CheckBox.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same 1-or-0 rule, stored in flagsC.
                            dialogState.settings.flagsC = (option3CheckBox.isChecked()) ? 1 : 0;
                            renderCosts();
                        }
                    }
            );
            memberPlacesTokens = vGroupCO.findViewById(R.id.txtTokensMemberPlaces);
            TextView txtTokensDaily = vGroupCO.findViewById(R.id.txtTokensBasic);
            option1Tokens = vGroupCO.findViewById(R.id.txtTokensOption1);
            option2Tokens = vGroupCO.findViewById(R.id.txtTokensOption2);
            option3Tokens = vGroupCO.findViewById(R.id.txtTokensOption3);
            totalTokens = vGroupCO.findViewById(R.id.txtTotalTokens);
            gbp30DaysText = vGroupCO.findViewById(R.id.txtGBP30days);

            itemisedTokens = vGroupCO.findViewById(R.id.txtItemisedTokens);
            itemisedTokens.setVisibility(View.GONE);

            // Final starting layout: summary hidden, table shown and the 0-day choice hidden, so
            // the first render uses whichever period radio the layout checks, or 30 days if none.
            currentOptionsText.setVisibility(View.GONE);
            costOptionsTable.setVisibility(View.VISIBLE);
            zeroDaysRadio.setVisibility(View.GONE);

            //draw on the view
            renderCosts();
            dialog.show();

        } catch (Exception e) {
            app.logError(logTag, e, null);
        }
    }
}
