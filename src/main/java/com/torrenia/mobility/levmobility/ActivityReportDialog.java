/*
 * Shows a dialog that builds a text report of the last day of motion and location logs, lets the
 * user tune four motion thresholds, and posts the report to the hosting group page. The
 * constructor captures the session's record and a copy of it. showDialog then builds the
 * LevAlertDialog, wires every control, resets the live thresholds to their saved defaults and
 * clicks the report text, which starts a MotionReportTask against motionMoreText.
 * getMotionMoreString reads both log tables, classifies each motion row by comparing its per-axis
 * deviations with the thresholds, matches location rows to motion rows, and sums time and distance
 * per class. The threshold buttons change the thresholds object taken from app.memberData in
 * place; getMotionMoreString reads the same object while app.memberData is unchanged. Saving runs
 * validateMessage, then applyFieldChanges, then host.recordActivityReport when the group ids
 * match, and ends by dismissing the dialog.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import com.torrenia.mobility.trustedelderlycare.R;

import compat.ColorResolver;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.TrackingDatabase.LocationLogTable;
import app.database.TrackingDatabase.MotionLogTable;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.MotionReportTask;
import app.helpers.ViewUtils;

/**
 * Every view and state reference is a public field so the anonymous listeners built in showDialog,
 * and the focus listener, can reach them after construction. Most view fields stay null until
 * showDialog has run.
 */
public class ActivityReportDialog {

    public Context context;
    public Resources resources;
    /**
     * The application object, reached by casting the application context of
     * LocaleHelper.appContext. prefs is its date helper, used for the report window, the
     * one-minute unit and UTC timestamp formatting.
     */
    public final Lev_ThisApplication app;
    public final DateUtils prefs;

    public TextView errorText,
            titleText,
            motionReportText,
            motionMoreText,
            postMessageText,
            walkingThresholdText, standingThresholdText, sittingThresholdText, runningThresholdText;
    /**
     * Holds the text that validateMessage checks. Its tag holds the last snapshot taken by
     * rememberFields.
     */
    public EditText messageEdit;

    public Button
            saveDefaultsButton,
            minusRunningButton, plusRunningButton,
            minusWalkingButton, plusWalkingButton,
            minusStandingButton, plusStandingButton,
            minusSittingButton, plusSittingButton;
    public ToggleButton motionSettingsToggle;

    public TabPageGroupFragment host;
    /**
     * Set only when a main activity existed at construction. restoreFields enables the negative
     * button only when this is non-null.
     */
    public Long reportId = null;
    public Lev_ThisApplication.LocatedDevice session;
    /**
     * Style value for the dialog: the host's theme colour, or the colour helper's default hue when
     * host is null. showDialog passes its int value to applyStyle.
     */
    public Long activityId;

    /**
     * report is the session's live record. savedReport is the object returned by report.copy() at
     * construction, and restoreFields(true) replaces its null report and message counts with zero.
     */
    public DatabaseHelper.MemberTable.MemberRecord
          report, savedReport;

    /**
     * Live motion thresholds plus their defaults. The step buttons keep running between walking
     * and 9.9, walking between standing and running, standing between sitting and walking, and
     * sitting between 0.01 and standing. An order of running >= walking >= standing >= sitting
     * that holds before a step therefore still holds after it.
     */
    public AppLogger.ExampleMemberData.MotionThresholds thresholds;
    public TableLayout motionSettingsTable, editTable;
    public ToggleButton keyboardToggle;
    public LevAlertDialog dialog;

    /**
     * Replaced with null in showDialog before it is passed as the neutral button text.
     */
    public String
            closeLabel = "Close";
    public ProgressBar progressBar;
    public View reportLayout;

    /**
     * Constructs the dialog.
     */
    public ActivityReportDialog(
           TabPageGroupFragment host,
           Lev_ThisApplication.LocatedDevice session
    ) {
        String
                dTag = "Dialog_ActivityReport", msTag = dTag.concat(".NEW: ");
        // Context and resources come from LocaleHelper.appContext. showDialog reads both again, so
        // it picks up whatever that context is at the time it runs.
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        prefs = app.dateUtils;

        this.host = host;
        this.session = session;

        // The record fields are filled only when a main activity exists. Otherwise report,
        // savedReport, reportId and activityId keep their initial values, and showDialog is still
        // called.
        if (app.mainActivity != null) {
            // Called before any dialog work, so its preparation precedes creating the
            // LevAlertDialog on mainActivity.
            app.mainActivity.prepareForDialog();

            LevActivity_Main.MobilityGroup grp = host.groupInfo;


            report = session.location;
            // Kept as a separate reference from report so that restoreFields(true) defaults the
            // counts on this object, not on the live record.
            savedReport = report.copy(); // COPY
            reportId = report.recordId;
            activityId = (host != null) ? host.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }
        // showDialog catches its own exceptions. This catch logs anything that escapes it, under
        // the constructor's tag.
        try {
            showDialog();
        } catch (Exception e) {
            app.logException(msTag, e, null);
        }
    } // constructor

    /**
     * Apply any changes made in dialog view back to edited record.
     */
    public final void applyFieldChanges() {
        // Snapshots the text into each field's tag, then writes the tag back and resets the
        // control states. The order matters: restoring first would overwrite the edit with the
        // previous snapshot and lose what was typed. Runs when the message loses focus, after the
        // report text is copied in, and before saving.
        String
            msTag = String.format("%s.ApplyFieldChanges: ", "Dialog_ActivityReport");
        try {
            rememberFields();
            restoreFields(false);
        } catch (Exception e) {
            app.logException(msTag, e, null);
        }
    } // applyFieldChanges

    /**
     * User has closed the dialog.
     */
    public void onCloseClick() {
        // Dismisses without saving. The logged action id is the hash of the tag string. Threshold
        // steps already made stay in the shared thresholds object, because nothing here reverts
        // them.
        String
                msTag = String.format("%s.CloseClick: ", "Dialog_ActivityReport");
        try {
            app.logAction(msTag,"action CloseClick", AppLogger.ACTION_LEVEL, msTag.hashCode());
            dialog.dismiss();
        } catch (Exception e) {
            app.logException(msTag, e, null);
        }
    } // onCloseClick

    /**
     * Remember current form field values
     */
    public final void rememberFields() {
        // Stores each field's current text as its tag, and restoreFields reads the tag back as a
        // String. An empty field stores an empty string, because getText().toString() returns the
        // text itself rather than null.
        String
                msTag = String.format("%s.RememberFields: ", "Dialog_ActivityReport");
        try {
            EditText[] fields = new EditText[]{
                    messageEdit};
            for (EditText field : fields) {
                field.setTag(field.getText().toString());
            }
        } catch (Exception e) {
            app.logException(msTag, e, null);
        }
    } // rememberFields

    /**
     * Commit any changes permanently.
     */
    public void onSaveClick(final String postedHash) {
        // Runs only when validateMessage(null) passes, that is, when messageEdit is non-empty.
        // Otherwise the error text is shown and the dialog stays open. On success the report is
        // recorded only if a chain of host objects leads to a group id equal to the report's, but
        // the dialog is dismissed either way.
        String
                msTag = String.format("%s.SaveClick: ", "Dialog_ActivityReport");
        try {
            // User has pressed Save.
            app.logAction(msTag,"action SaveClick", AppLogger.ACTION_LEVEL, msTag.hashCode());
            if (validateMessage(null)) {
                applyFieldChanges();
                // Each link in the chain from host.groupHeader down to the location's groupId may
                // be null. Any null skips recording but still reaches the dismissal below.
                GroupSectionRenderer container = host.groupHeader;
                if (container != null) {
                    Lev_ThisApplication.LocatedDevice lxc = container.appState;
                    if (lxc != null) {
                        DatabaseHelper.MemberTable.MemberRecord pos = lxc.location;
                        if (pos != null) {
                            Long gid = pos.groupId;
                            if (gid != null) {
                                if (report != null) {
                                    // Compares unboxed values. == on two Long objects compares
                                    // references and can be false for equal ids outside the small
                                    // cached range, for example two separately boxed values of
                                    // 1000.
                                    if ((report.groupId != null) && (gid.longValue() == report.groupId.longValue())) {
                                        // The text recorded is motionMoreText, the generated
                                        // report, not the message field that was validated.
                                        host.recordActivityReport(
                                            "ActivityReport",
                                            motionMoreText.getText().toString()
                                        );
                                        // Called only after a report was recorded, with all three
                                        // flags set to true.
                                        host.syncAndRedrawThisGroupPage(true, true, true);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached after any validated save, whether or not a report was recorded. The
                // reference is then cleared, so the dismissed LevAlertDialog is no longer held
                // here.
                dialog.dismiss();
                dialog = null;

                // This only asks the runtime for a collection; one is not guaranteed to happen.
                Runtime.getRuntime().gc();
            }
        } catch (Exception e) {
            app.logException(msTag, e, null);
        }
    } // onSaveClick

    /**
     * Restore to original/saved form field values.
     */
    public final void restoreFields(boolean firstTime) {
        // firstTime is true only when called from showDialog, where it defaults savedReport's
        // counts. Each call then rewrites the message from its tag and resets the controls. The
        // end state is message and table enabled, positive button hidden though enabled, and post
        // text visible, so the post text is the path to saving. The negative button is enabled
        // only when reportId is known.
        if (firstTime) {
            if (savedReport.reportCount == null){
                savedReport.reportCount = 0L;
            }
            if (savedReport.messageCount == null){
                savedReport.messageCount = 0L;
            }
        }
        // Depends on rememberFields having set the tag first. showDialog clears the field and
        // remembers it before the first call, so the first restore writes an empty string here.
        messageEdit.setText((String) messageEdit.getTag());
        editTable.setEnabled(true);
        messageEdit.setEnabled(true);
        messageEdit.getText().toString().length();
        dialog.positiveButton.setVisibility(View.GONE);
        postMessageText.setVisibility(View.GONE);
        postMessageText.setVisibility(View.VISIBLE);
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(reportId != null);
    } // restoreFields

    /**
     * Construct the display and make wiring connections.
     */
    public final void showDialog() {
        // Builds the dialog in a fixed order. It configures the builder, creates and shows the
        // dialog, looks up views and attaches listeners, resets thresholds to their defaults,
        // initialises the message field and triggers the first report. An exception is logged and
        // skips every later step, so views looked up after the failure stay null.
        String
                msTag = "Dialog_ActivityReport".concat(".showDialog: ");
        try {
            // Read again on every build so resource strings come from the current LocaleHelper
            // context.
            context = LocaleHelper.appContext;
            resources = context.getResources();

            // ================================
            // FORMAT
            // ================================

            thresholds = app.memberData.motionThresholds;

            ColorResolver.resolve(context, R.color.green1);

            String
                    motionReportLabel = resources.getString(R.string.story_event_activity_report)
                    ;

            closeLabel = null;

            // ================================
            // CONSTRUCT & DISPLAY
            // ================================

            dialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_activity_report);
            // The content view comes from the LevAlertDialog built on the main activity with the
            // activity report layout. The builder's AlertParams are set directly, so the title is
            // empty and that view is the dialog body.
            View layout = dialog.contentView;
            androidx.appcompat.app.AlertDialog.Builder dialpgBuilder = dialog.builder;
            AlertController.AlertParams params = dialpgBuilder.P;
            params.mTitle = null;
            params.mView = layout;
            // Positive saves through onSaveClick. Negative dismisses directly without logging.
            // Neutral closes through onCloseClick, which logs first. Each button is given null
            // text here.
            dialpgBuilder.setPositiveButton(
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onSaveClick(null);
                        }
                    });
            dialpgBuilder.setNegativeButton(
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityReportDialog.this.dialog.dismiss();
                        }
                    });
            dialpgBuilder.setNeutralButton(
                    closeLabel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCloseClick();
                        }
                    });
            // The built AlertDialog is stored in the wrapper before show(). The styling and button
            // decoration below come after show().
            dialog.dialog = dialpgBuilder.create();
            dialog.show();
            {
                reportLayout = (LinearLayout) layout.findViewById(R.id.llActivityReport);
                // activityId must be non-null here, because its int value selects the style.
                dialog.applyStyle(activityId.intValue());

                app.setRightDrawable(dialog.positiveButton, app.colorHelper.tickDrawable);
                app.setButtonBackground(dialog.neutralButton, app.colorHelper.panelNeutral);

                // Display message sent/error result, else hide them
                errorText = (TextView) layout.findViewById(R.id.txtError);
                // Hidden until validateMessage reports a missing message.
                errorText.setVisibility(View.GONE);

                TextView promptTxt = (TextView) layout.findViewById(R.id.txtPrompt);
                promptTxt.setVisibility(View.GONE);

                progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
                // Hidden until the report text is clicked. setProgressBar then moves it from 0 up
                // to 100 while a report is built.
                progressBar.setVisibility(View.GONE);

                titleText = (TextView) layout.findViewById(R.id.tvTitleText);
                titleText.setText(motionReportLabel);

                LinearLayout titleRow = (LinearLayout) layout.findViewById(R.id.llTitleRow);
                // Tapping the title row closes the dialog the same way as the neutral button.
                titleRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onCloseClick();
                    }
                });

                // restoreFields enables this table on every call.
                editTable = layout.findViewById(R.id.tlEdit);

                // -----------------------
                motionMoreText = (TextView) layout.findViewById(R.id.txtDeviceDetailMotionMore);

                motionReportText = (TextView) layout.findViewById(R.id.txtMotionReport);
                motionReportText.setVisibility(View.VISIBLE);
                // A click shows a placeholder and the progress bar and starts MotionReportTask
                // with motionMoreText. It then copies the text motionMoreText holds at that moment
                // into messageEdit and snapshots it. When the copied text is the placeholder,
                // which ends in " ...", the message is non-empty and validateMessage passes on
                // save.
                motionReportText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        motionMoreText.setText(
                                resources.getString(R.string.story_event_activity_report)
                                        .concat(" ...")
                        );
                        progressBar.setVisibility(View.VISIBLE);
                        // The task gets both this dialog and the view to fill. The progress bar is
                        // made visible before the task starts.
                        new MotionReportTask(ActivityReportDialog.this, motionMoreText).start();
                        messageEdit.setText(motionMoreText.getText().toString());
                        applyFieldChanges();
                    }
                });
                // Hidden until the settings toggle is checked. The toggle is set to unchecked
                // below, so both start in the same state.
                motionSettingsTable = (TableLayout) layout.findViewById(R.id.tlMotionReportSettings);
                motionSettingsTable.setVisibility(View.GONE);

                motionSettingsToggle = (ToggleButton) layout.findViewById(R.id.tbMotionReportSettings);
                motionSettingsToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        motionSettingsTable.setVisibility(
                            (motionSettingsToggle.isChecked())
                                ? View.VISIBLE
                                : View.GONE
                        );
                    }
                });
                motionSettingsToggle.setChecked(false);
                motionSettingsToggle.setVisibility(View.VISIBLE);

                // -----------------------
                runningThresholdText = (TextView) layout.findViewById(R.id.txtThresholdRunning);
                // All four labels must be found before updateThresholdLabels first runs, because
                // it writes every one of them.
                walkingThresholdText = (TextView) layout.findViewById(R.id.txtThresholdWalking);
                standingThresholdText = (TextView) layout.findViewById(R.id.txtThresholdStanding);
                sittingThresholdText = (TextView) layout.findViewById(R.id.txtThresholdSitting);

                Button useAppDefaultsButton = (Button) layout.findViewById(R.id.btnMotionDefaults);
                // Restores the live thresholds from the defaults without touching preferences. The
                // save button is hidden because the live and default values now match. No order
                // check is applied here, so the order of the defaults themselves is what results.
                useAppDefaultsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thresholds.running =
                                thresholds.runningDefault;
                        thresholds.walking =
                                thresholds.walkingDefault;
                        thresholds.standing =
                                thresholds.standingDefault;
                        thresholds.sitting =
                                thresholds.sittingDefault;

                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.GONE);
                    }
                });

                saveDefaultsButton =
                        (Button) layout.findViewById(R.id.btnMotionDefaultsSave);
                // Makes the live values the new defaults, both in memory and in SharedPreferences
                // under four float keys. The live values are unchanged, so the labels stay as they
                // are.
                saveDefaultsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thresholds.runningDefault =
                                thresholds.running;
                        thresholds.walkingDefault =
                                thresholds.walking;
                        thresholds.standingDefault =
                                thresholds.standing;
                        thresholds.sittingDefault =
                                thresholds.sitting;

                        SharedPreferences.Editor  editor = app.preferences.edit();
                        // running > walking > standing > sitting
                        editor.putFloat(
                                "StdThresholdRunningDefault",
                                thresholds.runningDefault
                        );
                        editor.putFloat(
                                "StdThresholdWalkingDefault",
                                thresholds.walkingDefault
                        );
                        editor.putFloat(
                                "StdThresholdStandingDefault",
                                thresholds.standingDefault
                        );
                        editor.putFloat(
                                "StdThresholdSittingDefault",
                                thresholds.sittingDefault
                        );
                        // commit() writes synchronously before returning, so the defaults are
                        // stored before the button hides.
                        editor.commit();

                        saveDefaultsButton.setVisibility(View.GONE);
                    }
                });
                // Hidden at start. Any step click below shows it again, since the live values may
                // then differ from the defaults.
                saveDefaultsButton.setVisibility(View.GONE);

                minusRunningButton =
                        (Button) layout.findViewById(R.id.btnMinusRunning);
                // A short click lowers running by 0.01, but only if the result stays at or above
                // walking. For example, running 1.00 with walking 0.995 gives 0.99, which is
                // rejected, so running stays 1.00. The labels refresh and the save button is shown
                // even when a step is rejected.
                minusRunningButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.running - 0.01F;
                        if (value >= thresholds.walking) {
                            thresholds.running = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                // A long click steps by 0.5. Returning true marks the long press as handled, so
                // Android does not also deliver the short click and apply a second step.
                minusRunningButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.running - 0.5F;
                        if (value >= thresholds.walking) {
                            thresholds.running = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
                plusRunningButton =
                        (Button) layout.findViewById(R.id.btnPlusRunning);
                plusRunningButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.running + 0.01F;
                        // Running's only upper limit is 9.9. For example, 9.5 plus 0.5 is 10.0,
                        // which is above 9.9, so a long click leaves 9.5, while 9.85 plus 0.01 is
                        // accepted.
                        if (value <= 9.9F) {
                            thresholds.running = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                plusRunningButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.running + 0.5F;
                        if (value <= 9.9F) {
                            thresholds.running = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

                minusWalkingButton =
                        (Button) layout.findViewById(R.id.btnMinusWalking);
                // Walking steps by 0.01 on a short click and by 0.1 on a long one. It stays at or
                // above standing when lowered and at or below running when raised.
                minusWalkingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.walking - 0.01F;
                        // Float steps are not exact decimals, so a comparison at a boundary can go
                        // either way. A value shown as 0.30 may sit just above or just below 0.30,
                        // and that decides whether a step is allowed.
                        if (value >= thresholds.standing) {
                            thresholds.walking = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                minusWalkingButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.walking - 0.1F;
                        if (value >= thresholds.standing) {
                            thresholds.walking = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
                plusWalkingButton =
                        (Button) layout.findViewById(R.id.btnPlusWalking);
                plusWalkingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.walking + 0.01F;
                        if (value <= thresholds.running) {
                            thresholds.walking = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                plusWalkingButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.walking + 0.1F;
                        if (value <= thresholds.running) {
                            thresholds.walking = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

                minusStandingButton =
                        (Button) layout.findViewById(R.id.btnMinusStanding);
                // Standing is bounded below by sitting and above by walking, with the same 0.01
                // and 0.1 steps as walking.
                minusStandingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.standing - 0.01F;
                        if (value >= thresholds.sitting) {
                            thresholds.standing = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                minusStandingButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.standing - 0.1F;
                        if (value >= thresholds.sitting) {
                            thresholds.standing = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
                plusStandingButton =
                        (Button) layout.findViewById(R.id.btnPlusStanding);
                plusStandingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.standing + 0.01F;
                        if (value <= thresholds.walking) {
                            thresholds.standing = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                plusStandingButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.standing + 0.1F;
                        if (value <= thresholds.walking) {
                            thresholds.standing = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

                minusSittingButton =
                        (Button) layout.findViewById(R.id.btnMinusSitting);
                minusSittingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.sitting - 0.01F;
                        // Sitting's floor is 0.01 rather than another threshold, so stepping
                        // cannot take it to zero or below. For example, 0.05 minus 0.1 is
                        // rejected, leaving 0.05.
                        if (value >= 0.01F) {
                            thresholds.sitting = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                minusSittingButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.sitting - 0.1F;
                        if (value >= 0.01F) {
                            thresholds.sitting = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
                plusSittingButton =
                        (Button) layout.findViewById(R.id.btnPlusSitting);
                plusSittingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value = thresholds.sitting + 0.01F;
                        // Raising sitting stops at standing. For example, with sitting 0.30 and
                        // standing 0.35, a short click gives 0.31, while a long click would give
                        // 0.40 and is rejected.
                        if (value <= thresholds.standing) {
                            thresholds.sitting = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                    }
                });
                plusSittingButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        float value = thresholds.sitting + 0.1F;
                        if (value <= thresholds.standing) {
                            thresholds.sitting = value;
                        }
                        updateThresholdLabels();
                        saveDefaultsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
                // Each time the dialog is built, the live thresholds are reset to the defaults.
                // Any steps that were not saved as defaults are lost.
                thresholds.running =
                        thresholds.runningDefault;
                thresholds.walking =
                        thresholds.walkingDefault;
                thresholds.standing =
                        thresholds.standingDefault;
                thresholds.sitting =
                        thresholds.sittingDefault;

                // Shows the reset values before the dialog's first report is triggered.
                updateThresholdLabels();

                // ---------------------------------
                // ---------------------------------
                postMessageText =
                        (TextView) layout.findViewById(R.id.txtPostActivityMessage);
                postMessageText.setVisibility(View.GONE);
                // Posting asks for confirmation first. The Runnable handed to YesNoDialog runs
                // onSaveClick(null), which validates, records and dismisses.
                postMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ask before posting, then save and close
                        String details = resources.getString(R.string.yesno_post_report);
                        new YesNoDialog(
                                titleText.getText().toString(),
                                app.colorHelper.coinsDrawable,
                                null,
                                details,
                                null,
                                app.colorHelper.tickDrawable,
                                null, null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        onSaveClick(null);
                                    }
                                }, null, null,
                                app.mainActivity,
                                null
                        );
                    }
                });

                // Place for editing text and viewing facts
                messageEdit = (EditText) layout.findViewById(R.id.editMessageText);
                // The message field stays hidden, yet its text is what validateMessage checks and
                // what rememberFields snapshots.
                messageEdit.setVisibility(View.GONE);
                // focusListener is a field initialiser, which Java runs before the constructor
                // body. It is therefore already set when showDialog attaches it.
                messageEdit.setOnFocusChangeListener(focusListener);
                messageEdit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                keyboardToggle = (ToggleButton) layout.findViewById(R.id.tbKeyboard);
                // The toggle unchecks itself on every click, so it acts as a plain button. It
                // toggles the soft keyboard when the input method manager is active and hides the
                // error text.
                keyboardToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        keyboardToggle.setChecked(false);

                        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is
                        // shown. The call is skipped when isActive() returns false.
                        if (imm.isActive()) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        errorText.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                    }
                });

                keyboardToggle.setChecked(false);
                keyboardToggle.setVisibility(View.GONE);

                // Clears the message and remembers the empty text, so the tag holds an empty
                // string before restoreFields(true) copies it back. A failure here is logged under
                // its own tag, and setup continues.
                EditText[] fields = new EditText[]{
                        messageEdit};
                String msTag2 = String.format("%s.InitFields: ", "Dialog_ActivityReport");
                try {
                    for (EditText field : fields) {
                        field.setText("");
                    }
                    rememberFields();
                } catch (Exception e) {
                    app.logException(msTag2, e, null);
                }
                // The first restore zeroes savedReport's null counts and applies the control state
                // described in restoreFields.
                restoreFields(true);
                // Runs the report click listener at once, so the report starts building and the
                // message is filled without any user action.
                motionReportText.performClick();
            }

        } catch (Exception e) {
            app.logException(msTag, e, null);
        }
    } // showDialog

    /**
     * Applies field changes when a text field loses focus.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // Losing focus applies the field's text through applyFieldChanges. Gaining focus does
        // nothing.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String
                    msTag = String.format("%s.%s.onFocusChange: ", "Dialog_ActivityReport",  context.getResources().getResourceEntryName(v.getId()));

            if (! hasFocus){
                applyFieldChanges();
            }
        }
    }; // focusListener

    /**
     * Validate that a message has been entered.
     */
    public final boolean validateMessage(String postedHash) {
        // Returns true when messageEdit has text. With an empty field and a null postedHash, it
        // fails and shows the prompt. With an empty field and a non-null postedHash, it fills the
        // field with a "Clear PigeonHole" line and passes.
        boolean rc = true;
        StringBuilder validationMsg = new StringBuilder();
        if (ViewUtils.textLength(messageEdit) == 0) {
            rc = false;
            if (postedHash == null){
                validationMsg.append(resources.getString(R.string.message_please_enter_message_or_photo));
            } else {
                messageEdit.setText(
                        String.format("Clear PigeonHole %s, language %s", postedHash, app.language)
                );
                rc = true;
            }
        }
        // Runs after the first branch, which already fills an empty field when postedHash is set.
        // This branch therefore writes the "Update" line only if the field is still empty at this
        // point.
        if ((ViewUtils.textLength(messageEdit) == 0) && (postedHash != null)){
            messageEdit.setText(
                    String.format("Update PigeonHole %s, language %s", postedHash, app.language)
            );
        }
        // errorText is shown only on failure, with the prompt text, and is hidden whenever
        // validation passes.
        if (!rc) {
            errorText.setText(validationMsg.toString());
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        return rc;
    } // validateMessage

    /**
     * Inclusive at both ends: inRange(1.5, -1.5, 1.5) is true, so a value exactly on a boundary
     * counts as inside the range.
     */
    public boolean inRange(double test, double low, double high) {
        return (test >= low)
                && (test <= high);
    }

    /**
     * Builds the motion and travel report for the last 24 hours.
     */
    public final String getMotionMoreString() {
        // Builds the report in three parts. First comes a legend of level symbols and thresholds,
        // then a per-row timeline of symbols with start and end times. With two or more motion
        // rows, it ends with minutes and distance per class followed by the travel symbol trail.
        // On a caught exception the text built so far is returned, and both cursors are closed
        // before returning.
        String
                msTag = String.format("%s.getMotionMoreString: ", "Dialog_ActivityReport")
                ;
        StringBuilder txt = new StringBuilder();
        StringBuilder stateSummary = new StringBuilder(),
                stepsText = new StringBuilder();
        Cursor motionCursor = null,
                locationCursor = null;
        try {
            AppLogger.ExampleMemberData currentData = app.currentMemberData;
            int labelCtrl = currentData.labelSelection.selected;
            // The label line is added only when the selection index is 0, and the label used is
            // then labels[0].
            if (labelCtrl == 0){
                txt.append(currentData.motionLabels.labels[labelCtrl]).append("\n");
            }

            // Start of the window, found by subtracting hoursToMillis(24) and minutesToMillis(2)
            // from nowMillis. Both queries take only rows strictly after it, so the motion and
            // location rows cover the same span.
            long fromEpoch_ms = prefs.nowMillis()
                    - prefs.hoursToMillis(24L)
                    - prefs.minutesToMillis(2L);

            // Rows come in RowID order. The matching below walks both cursors forward only, so it
            // relies on RowID order also being time order in each table.
            motionCursor = app.dataHelper.motionLog.query(
                    String.format(app.locale,
                            "LogEpoch_ms > %d", fromEpoch_ms
                    ), "RowID ASC", null
            );
            // On an empty result the count is 0, so the main loop is skipped. Only the label and
            // legend lines are then returned.
            motionCursor.moveToFirst();
            motionCursor.getColumnCount();
            int log_cnt = motionCursor.getCount();

            // Location rows are read only while a motion row refers to a location time. The search
            // for each motion row stops at the first location row at or past that time.
            locationCursor = app.dataHelper.locationLog.query(
                    String.format(app.locale,
                            "LocTime_ms > %d", fromEpoch_ms
                    ), "RowID ASC", null
            );
            locationCursor.moveToFirst();
            locationCursor.getColumnCount();
            int log2_cnt = locationCursor.getCount();

            // One minute is the unit for every minutes column; each millisecond total is divided
            // by it.
            final long
                    MINIMUM_STEP_millis = prefs.minutesToMillis(1L);

            // GeoCalculator turns two positions and their times into a Travel with a duration, a
            // distance and a speed, used for each matched hop.
            GeoCalculator geo = new GeoCalculator(app);

            AppLogger.ExampleMemberData memberData = app.memberData;
            AppLogger.ExampleMemberData.MotionLabels motionLabels = memberData.motionLabels;
            // levels is read through app.memberData, the same source as the thresholds field, so
            // the report uses the values set with the step buttons.
            AppLogger.ExampleMemberData.MotionThresholds levels = memberData.motionThresholds;

            resources.getString(R.string.member_location);
            // The digit and symbol prefixes here match the characters appended for each row to the
            // timeline, so the legend explains them. 4 to 1 mark the four levels, '.' marks still,
            // and ':' marks a new position.
            String
                    motionTxt = resources.getString(R.string.motion),
                    startText = resources.getString(R.string.btn_start),
                    endText = resources.getString(R.string.btn_end),
                    activityText = resources.getString(R.string.motion_activity_estimate),
                    totalText = resources.getString(R.string.motion_total),
                    minutesText = resources.getString(R.string.notification_minutes),
                    distanceText = resources.getString(R.string.travel_travel),
                    distanceNone = resources.getString(R.string.travel_none),
                    distanceWalking = resources.getString(R.string.travel_walking),
                    distanceRunning = resources.getString(R.string.travel_running),
                    distanceMoving = resources.getString(R.string.travel_vehicle),
                    motionRunningText = String.format(app.locale, "%s  %s",
                            "4", resources.getString(R.string.motion_running)
                    ),
                    motionWalkingText = String.format(app.locale, "%s  %s",
                            "3", resources.getString(R.string.motion_walking)
                    ),
                    motionStandingText = String.format(app.locale, "%s  %s",
                            "2", resources.getString(R.string.motion_standing)
                    ),
                    motionSittingText = String.format(app.locale, "%s  %s",
                            "1", resources.getString(R.string.motion_sitting)
                    ),
                    motionStillText = String.format(app.locale, "%s   %s",
                            ".", resources.getString(R.string.motion_not_moving)
                    ),
                    motionMovedText = String.format(app.locale, "%s   %s",
                            ":", resources.getString(R.string.motion_new_position)
                    );

            /* ========================== */

            txt.append(motionMovedText).append("\n");
            txt.append(motionStillText).append("\n");
            txt.append(motionSittingText)
                    .append(String.format(app.locale,
                            " > %.2f\n",
                            levels.sitting
                    ));
            txt.append(motionStandingText)
                    .append(String.format(app.locale,
                            " > %.2f\n",
                            levels.standing
                    ));
            txt.append(motionWalkingText)
                    .append(String.format(app.locale,
                            " > %.2f\n",
                            levels.walking
                    ));
            txt.append(motionRunningText)
                    .append(String.format(app.locale,
                            " > %.2f\n",
                            levels.running
                    ));

            // ------------------------------------------------------------

            setProgressBar(0);
            // Progress is updated every 5% of motion rows. Example: 400 rows give progressStep 20,
            // so the bar moves 5 points at n = 0, 20, 40 and so on. With fewer than 20 rows
            // progressStep is 1, so the bar moves at every row.
            int progressStep = Math.max(1, log_cnt * 5 / 100);

            // Time per motion level, from motion log
            long
                    stillMillis = 0L,
                    sittingMillis = 0L,
                    standingMillis = 0L,
                    walkingMillis = 0L,
                    runningMillis = 0L,
                    totalMillis = 0L;
            // Time per travel kind, from location log
            long
                    position_d = 0L,
                    walkTravelMillis = 0L,
                    runTravelMillis = 0L,
                    vehicleMillis = 0L,
                    travelMillis = 0L;
            // Distances in km for each travel class, with distance_km as their sum. travelMillis
            // sums the three travel times, while position_d separately holds time spent on hops
            // treated as not moving.
            double
                    walkKm = 0.0D,
                    runningKm = 0.0D,
                    vehicleKm = 0.0D,
                    distance_km = 0.0D;

            // previous and nxt are the last two motion rows. row0 is the location row distances
            // are measured from, row3 is the most recently read location row, and travel is the
            // last hop computed.
            MotionLogTable.MotionLogRow
                    previous = null, nxt = null;
            LocationLogTable.LocationLogRow
                    row0 = null, row3 = null;
            GeoCalculator.Travel travel = null;

            if (progressStep > 0) {
                int step_percent = 0;
                int step2 = 0;
                int n = 0;

                while (n < log_cnt) {
                    // step_percent rises by 5 at each multiple of progressStep, starting at 0 on
                    // the first row.
                    if ((n % progressStep) == 0) {
                        setProgressBar(step_percent);
                        step_percent += 5;
                    }
                    // Reads the current motion row. The cursor is advanced at the bottom of the
                    // loop.
                    nxt = app.dataHelper.motionLog.rowFromCursor(motionCursor);
                    // Motion reading caused by a position change
                    if (nxt.trackRowId != null) {
                        // Skip all position records before causing motion reading
                        while (step2 < log2_cnt) {

                            // MotionLog field refers to Location record epoch-time
                            if ((row3 != null) && (row3.locTimeMs > nxt.trackRowId)) {
                                // A location row already read that is later than this motion row's
                                // referenced time ends the search before another is read. That row
                                // is kept for later motion rows to compare against.
                                break;
                            }
                            // Reads the location row at the cursor. The first location row read
                            // also writes the travel start line with its time.
                            row3 = app.dataHelper.locationLog.rowFromCursor(locationCursor);

                            if (step2 == 0) {
                                stepsText.append(
                                        String.format(app.locale,
                                                "\n%s %s %s UTC\n",
                                                startText,
                                                distanceText,
                                                prefs.formatTimestampDefault(row3.locTimeMs)
                                        )
                                );
                            }
                            // step2 counts location rows read. When the cursor has no next row,
                            // step2 jumps to log2_cnt, so the loop ends after handling the row
                            // just read.
                            step2++;

                            if (!locationCursor.moveToNext()) {
                                step2 = log2_cnt;
                            }
                            // A location row that does not match the referenced time is handled in
                            // one of two ways. A later row ends the search for this motion row. An
                            // earlier row becomes the anchor only if none exists yet, and the
                            // search goes on.
                            if (row3.locTimeMs.longValue() != nxt.trackRowId.longValue()) {
                                if (row3.locTimeMs > nxt.trackRowId) {
                                    break;
                                }
                                if (row0 == null) {
                                    row0 = row3;
                                }
                                continue;
                            }
                            // A matching location row with no anchor yet ends the search, and the
                            // check after the loop then makes it the anchor.
                            if (row0 == null) {
                                break;
                            }
                            // Same position mention
                            travel = geo.getTimedTravel(row0.latitude, row0.longitude,
                                    row3.latitude, row3.longitude, row0.locTimeMs, row3.locTimeMs);
                            // Without a travel result no hop is counted, and the anchor stays
                            // where it was.
                            if (travel == null) {
                                break;
                            }
                            // A location row with accuracy above 75 adds the hop's time to the
                            // not-moving time and a '.' to the trail, without using the distance.
                            if (row3.accuracy > 75.0D) {
                                // Skip distance estimate
                                position_d += travel.durationMillis;
                                stepsText.append(".");
                            } else {
                                // A hop shorter than the two rows' accuracies added together is
                                // treated as jitter. For example, accuracies of 20 and 30 make any
                                // hop under 50 m count as not moving.
                                double distanceMeters = 1000.0D * travel.distanceKm;
                                // Skip jitter range
                                if (distanceMeters < (row0.accuracy + row3.accuracy)) {
                                    position_d += travel.durationMillis;
                                    stepsText.append(".");
                                } else {
                                    // Skip hop if under 125 meters
                                    if (distanceMeters < 125.0D) {
                                        // A hop past the jitter limit but under 125 m is dropped
                                        // without moving the anchor. The next hop is measured from
                                        // the same anchor, so short moves add up until one reaches
                                        // 125 m.
                                        break;
                                    }
                                    String stateSuffix;
                                    // Speed picks the class: under 7 km/h is walking, 7 up to 21
                                    // is running, and 21 or more is vehicle. For example, a
                                    // speedKmh of 6 adds its time and distance to walking and a
                                    // 'w' to the trail.
                                    if (travel.speedKmh < 7.0D) {
                                        walkTravelMillis += travel.durationMillis;
                                        walkKm += travel.distanceKm;
                                        stateSuffix = "w";
                                    } else if (travel.speedKmh < 21.0D) {
                                        runTravelMillis += travel.durationMillis;
                                        runningKm += travel.distanceKm;
                                        stateSuffix = "r";
                                    } else {
                                        vehicleMillis += travel.durationMillis;
                                        vehicleKm += travel.distanceKm;
                                        stateSuffix = "V";
                                    }
                                    stepsText.append(stateSuffix);
                                    travelMillis += travel.durationMillis;
                                    distance_km += travel.distanceKm;
                                }
                            }
                            // Each counted or not-moving hop moves the anchor to this location row
                            // and ends the search for this motion row.
                            row0 = row3;
                            break;
                        } // while

                        // Makes the last location row read the anchor when none was set inside the
                        // loop.
                        if (row0 == null) {
                            row0 = row3;
                        }
                    }

                    // First record
                    if (n == 0) {
                        // Timeline start line, using the first motion row's time.
                        stateSummary.append(
                                String.format(app.locale,
                                        "\n%s %s %s UTC\n",
                                        startText, motionTxt, prefs.formatTimestampDefault(nxt.logEpochMs.longValue())
                                )
                        );
                    }
                    if (n > 0) {
                        // The gap since the previous row is credited to exactly one level below,
                        // so the five level totals add up to totalMillis. For example, rows at 0
                        // s, 30 s and 90 s, classed as walking and then still, give 30 s walking,
                        // 60 s still and 90 s in total.
                        long td = nxt.logEpochMs - previous.logEpochMs;
                        totalMillis += td;
                        int level;
                        String timeSlice;
                        // Levels are tested from running downward, and the first threshold that
                        // any of the four deviations exceeds wins. For example, with thresholds
                        // 2.0, 1.0, 0.3 and 0.1 and a largest deviation of 0.5, the row is
                        // standing, level 2. The comparisons are strict, so a deviation equal to a
                        // threshold falls to the level below.
                        if ((nxt.xStd > levels.running)
                                || (nxt.yStd > levels.running)
                                || (nxt.zStd > levels.running)
                                || (nxt.gStd > levels.running)) {

                            // Running and walking set motionDetected to 1, while standing and
                            // sitting set it to 0. All four set motionState to 1 and prefix their
                            // digit to motionChart. These changes are made only on the row object
                            // held in memory here.
                            nxt.motionDetected = 1L;
                            nxt.motionState = 1L;
                            timeSlice = "4";
                            String motionLevelText = levels.levelName(4);
                            nxt.motionStateStr = motionLevelText;
                            nxt.motionSummary = String.format(app.locale, "%s %s",
                                    "4", motionLevelText);
                            nxt.motionChart = String.format(app.locale, "%s%s",
                                    "4", nxt.motionChart);
                            runningMillis += td;
                            level = 4;

                        } else if ((nxt.xStd > levels.walking)
                                || (nxt.yStd > levels.walking)
                                || (nxt.zStd > levels.walking)
                                || (nxt.gStd > levels.walking)) {

                            nxt.motionDetected = 1L;
                            nxt.motionState = 1L;
                            timeSlice = "3";
                            String motionLevelText = levels.levelName(3);
                            nxt.motionStateStr = motionLevelText;
                            nxt.motionSummary = String.format(app.locale, "%s %s",
                                    "3", motionLevelText);
                            nxt.motionChart = String.format(app.locale, "%s%s",
                                    "3", nxt.motionChart);
                            walkingMillis += td;
                            level = 3;

                        } else if ((nxt.xStd > levels.standing)
                                || (nxt.yStd > levels.standing)
                                || (nxt.zStd > levels.standing)
                                || (nxt.gStd > levels.standing)) {

                            nxt.motionDetected = 0L;
                            nxt.motionState = 1L;
                            timeSlice = "2";
                            String motionLevelText = levels.levelName(2);
                            nxt.motionStateStr = motionLevelText;
                            nxt.motionSummary = String.format(app.locale, "%s %s",
                                    "2", motionLevelText);
                            nxt.motionChart = String.format(app.locale, "%s%s",
                                    "2", nxt.motionChart);
                            standingMillis += td;
                            level = 2;

                        } else if ((nxt.xStd > levels.sitting)
                                || (nxt.yStd > levels.sitting)
                                || (nxt.zStd > levels.sitting)
                                || (nxt.gStd > levels.sitting)) {

                            nxt.motionDetected = 0L;
                            nxt.motionState = 1L;
                            timeSlice = "1";
                            String motionLevelText = levels.levelName(1);
                            nxt.motionStateStr = motionLevelText;
                            nxt.motionSummary = String.format(app.locale, "%s %s",
                                    "1", motionLevelText);
                            nxt.motionChart = String.format(app.locale, "%s%s",
                                    "1", nxt.motionChart);
                            sittingMillis += td;
                            level = 1;

                        } else {
                            // No deviation exceeds the sitting threshold, so the row is still,
                            // with state 3 and symbol '.'.
                            nxt.motionDetected = 0L;
                            nxt.motionState = 3L;
                            String motionLevelText = levels.levelName(0);
                            nxt.motionStateStr = motionLevelText;
                            nxt.motionSummary = String.format(app.locale, "%s %s",
                                    ".", motionLevelText);
                            nxt.motionChart = String.format(app.locale, "%s%s",
                                    ".", nxt.motionChart);
                            stillMillis += td;
                            timeSlice = ".";
                            level = 0;

                        } // end if

                        // For levels 0 to 2, a change of more than 1.5 in any axis average since
                        // the previous row marks a new position, state 2. A still row then shows
                        // ':' in the timeline, while sitting and standing keep their digit.
                        // Without such a change the row is set to still, state 3, though its time
                        // stays credited to the level found above.
                        if (level < 3){ // Not running or walking, then do noise check
                            // For example, xAvg going from 0.2 to 2.0 changes by 1.8, which is
                            // above 1.5, so the row counts as moved.
                            if ((Math.abs(nxt.xAvg - previous.xAvg) > 1.5D)
                                    ||
                                (Math.abs(nxt.yAvg - previous.yAvg) > 1.5D)
                                    ||
                                 (Math.abs(nxt.zAvg - previous.zAvg) > 1.5D)) {
                                nxt.motionDetected = 1L;
                                nxt.motionState = 2L;
                                if (level == 0){
                                    timeSlice = ":";
                                }
                                nxt.motionStateStr = "New_Position";
                                nxt.motionSummary = "& Moved";
                                nxt.motionChart = String.format(app.locale, "%s%s",
                                        "&", nxt.motionChart);
                            } else {
                                nxt.motionDetected = 0L;
                                nxt.motionState = 3L;
                                nxt.motionStateStr = resources.getString(R.string.motion_not_moving);
                                nxt.motionSummary = "-".concat(" ").concat(
                                        "Still"
                                );
                                nxt.motionChart = String.format(app.locale, "%s%s",
                                        "-", nxt.motionChart);
                            }

                            // Device orientation from gravity on each axis
                            if (inRange(nxt.xAvg, -1.5D, 1.5D) &&
                                    (inRange(nxt.yAvg, 9.0D, 11.0D) &&
                                            (inRange(nxt.zAvg, -1.5D, 1.5D)))) {
                                // For example, averages of 0.3, 9.7 and 0.5 fall in the first
                                // ranges, giving state 4. Each match replaces motionStateStr, and
                                // a row that matches no orientation keeps the moved or still
                                // values set above.
                                nxt.motionState = 4L;
                                nxt.motionStateStr = resources.getString(R.string.motion_portrait_up);
                            } else {
                                if (inRange(nxt.xAvg, -1.5D, 1.5D) &&
                                        (inRange(nxt.yAvg, -11.0D, -9.0D) &&
                                                (inRange(nxt.zAvg, -1.5D, 1.5D)))) {
                                    nxt.motionState = 5L;
                                    nxt.motionStateStr = resources.getString(R.string.motion_portrait_down);
                                } else {
                                    if (inRange(nxt.xAvg, 9.0D, 11.0D) &&
                                            (inRange(nxt.yAvg, -1.5D, 1.5D) &&
                                                    (inRange(nxt.zAvg, -1.5D, 1.5D)))) {
                                        nxt.motionState = 6L;
                                        nxt.motionStateStr = resources.getString(R.string.motion_landscape_up);
                                    } else {
                                        if (inRange(nxt.xAvg, -11.0D, -9.0D) &&
                                                (inRange(nxt.yAvg, -1.5D, 1.5D) &&
                                                        (inRange(nxt.zAvg, -1.5D, 1.5D)))) {
                                            nxt.motionState = 7L;
                                            nxt.motionStateStr = resources.getString(R.string.motion_landscape_down);
                                        } else {
                                            if (inRange(nxt.xAvg, -1.5D, 1.5D) &&
                                                    (inRange(nxt.yAvg, -1.5D, 1.5D) &&
                                                            (inRange(nxt.zAvg, 9.0D, 11.0D)))) {
                                                nxt.motionState = 8L;
                                                nxt.motionStateStr = resources.getString(R.string.motion_face_up);
                                            } else {
                                                if (inRange(nxt.xAvg, -1.5D, 1.5D) &&
                                                        (inRange(nxt.yAvg, -1.5D, 1.5D) &&
                                                                (inRange(nxt.zAvg, -11.0D, -9.0D)))) {
                                                    nxt.motionState = 9L;
                                                    nxt.motionStateStr = resources.getString(R.string.motion_face_down);
                                                } else {
                                                    // Order decides overlaps. y 9.5 with z 1.0 already
                                                    // matched portrait up. y 9.5 with z 2.0 fails that
                                                    // test, because z is over 1.5, and lands here as
                                                    // state 10.
                                                    if (inRange(nxt.xAvg, -1.5D, 1.5D) &&
                                                            (inRange(nxt.yAvg, 7.0D, 10.0D) &&
                                                                    (inRange(nxt.zAvg, 1.5D, 7.0D)))) {
                                                        nxt.motionState = 10L;
                                                        nxt.motionStateStr = resources.getString(R.string.motion_cradle_portrait_up);
                                                    } else {
                                                        if (inRange(nxt.xAvg, -1.5D, 1.5D) &&
                                                                (inRange(nxt.yAvg, -10.0D, -7.0D) &&
                                                                        (inRange(nxt.zAvg, 1.5D, 7.0D)))) {
                                                            nxt.motionState = 11L;
                                                            nxt.motionStateStr = resources.getString(R.string.motion_cradle_portrait_down);
                                                        } else {
                                                            if (inRange(nxt.xAvg, 7.0D, 10.0D) &&
                                                                    (inRange(nxt.yAvg, -1.5D, 1.5D) &&
                                                                            (inRange(nxt.zAvg, 1.5D, 7.0D)))) {
                                                                nxt.motionState = 12L;
                                                                nxt.motionStateStr = resources.getString(R.string.motion_cradle_landscape_up);
                                                            } else {
                                                                if (inRange(nxt.xAvg, -10.0D, -7.0D) &&
                                                                        (inRange(nxt.yAvg, -1.5D, 1.5D) &&
                                                                                (inRange(nxt.zAvg, 1.5D, 7.0D)))) {
                                                                    nxt.motionState = 13L;
                                                                    nxt.motionStateStr = resources.getString(R.string.motion_cradle_landscape_down);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } // Move position

                        // Adds one symbol for each motion row after the first, building the
                        // timeline.
                        stateSummary.append(timeSlice);
                    } // movement information

                    // n and previous advance only after a successful move, so previous is the row
                    // just classified when the next gap is measured.
                    if (!motionCursor.moveToNext()) {
                        break;
                    }
                    n++;
                    previous = nxt;
                } // next motion
            }

            // When the last location row read is a different object from the anchor and a hop was
            // computed, the duration of that last hop is added to the not-moving time.
            if (row3 != row0) {
                if (travel != null) {
                    position_d += travel.durationMillis;
                }
            }
            // Completes the bar after the loop, whatever percentage the loop reached.
            setProgressBar(100);
            // The end lines use the last location row and the last motion row read. Each is left
            // out when no row of its kind was read.
            if (row3 != null) {
                stepsText.append(String.format(
                        app.locale,
                        "\n%s %s %s UTC\n",
                        endText,
                        distanceText, prefs.formatTimestampDefault(row3.locTimeMs)
                ));
            }

            if (nxt != null) {
                stateSummary.append(String.format(
                        app.locale,
                        "\n%s %s %s UTC\n",
                        endText, motionTxt,
                        prefs.formatTimestampDefault(nxt.logEpochMs.longValue())
                ));
            }
            // The timeline goes after the legend and before the totals.
            txt.append(stateSummary.toString());

            // Totals need at least two motion rows, since time comes only from gaps between rows.
            // With one row totalMillis is 0, and each percentage would divide zero by zero.
            if ((log_cnt - 1) > 0) {
                // Activity today during high monitoring
                txt.append(String.format(app.locale, "\n%s (%s):",
                        activityText,
                        motionTxt
                ));

                // Minutes are whole numbers from integer division, while percentages use float
                // division by the total. For example, with a one-minute unit of 60,000 ms, 150,000
                // ms still out of a 600,000 ms total prints as 2 minutes and 25.0%.
                float totalTime = (float) totalMillis;
                txt.append(String
                        .format(app.locale, "\n%4d %s  %8.1f%%    %s",
                                (stillMillis / MINIMUM_STEP_millis),
                                minutesText,
                                ((stillMillis * 100.0F) / totalTime),
                                motionStillText
                        )
                );
                txt.append(String.format(
                        app.locale, "\n  %4d %s   %8.1f%%    %s",
                        (sittingMillis / MINIMUM_STEP_millis),
                        minutesText,
                        ((sittingMillis * 100.0F) / totalTime),
                        motionSittingText
                ));
                txt.append(String.format(
                        app.locale, "\n   %4d %s   %8.1f%%    %s",
                        (standingMillis / MINIMUM_STEP_millis),
                        minutesText,
                        ((standingMillis * 100.0F) / totalTime),
                        motionStandingText
                ));
                txt.append(String.format(
                        app.locale, "\n   %4d %s   %8.1f%%    %s",
                        (walkingMillis / MINIMUM_STEP_millis),
                        minutesText,
                        ((walkingMillis * 100.0F) / totalTime),
                        motionWalkingText
                ));
                txt.append(String.format(
                        app.locale, "\n   %4d %s   %8.1f%%    %s",
                        (runningMillis / MINIMUM_STEP_millis),
                        minutesText,
                        ((runningMillis * 100.0F) / totalTime),
                        motionRunningText
                ));
                // Total minutes of all gaps, which equals the sum of the five level times above.
                txt.append(String.format(
                        app.locale, "\n%4d %s                 %s",
                        (totalMillis / MINIMUM_STEP_millis),
                        minutesText,
                        totalText
                ));
                txt.append("\n");


                txt.append(String.format(app.locale, "\n%s (%s):",
                        activityText,
                        distanceText
                ));

                // Travel minutes use double division, so fractions are kept. For example, 90,000
                // ms with a 60,000 ms unit prints as 1.5.
                txt.append(String.format(
                        app.locale,
                        "\n%7.1f %s                 %s  %s",
                        ((double) position_d /
                                ((double) MINIMUM_STEP_millis)),
                        minutesText,
                        ".",
                        distanceNone
                ));
                txt.append(String.format(
                        app.locale,
                        "\n   %7.1f %s  %9.3f km    %s  %s",
                        ((double) walkTravelMillis /
                                ((double) MINIMUM_STEP_millis)),
                        minutesText,
                        walkKm,
                        "w",
                        distanceWalking
                ));
                txt.append(String.format(
                        app.locale,
                        "\n   %7.1f %s  %9.3f km    %s  %s",
                        ((double) runTravelMillis /
                                ((double) MINIMUM_STEP_millis)),
                        minutesText,
                        runningKm,
                        "r",
                        distanceRunning
                ));
                txt.append(String.format(
                        app.locale,
                        "\n   %7.1f %s  %9.3f km    %s  %s",
                        ((double) vehicleMillis /
                                ((double) MINIMUM_STEP_millis)),
                        minutesText,
                        vehicleKm,
                        "V",
                        distanceMoving
                ));
                txt.append(String.format(
                        app.locale,
                        "\n   %7.1f %s  %9.3f km    %s",
                        ((double) travelMillis /
                                ((double) MINIMUM_STEP_millis)),
                        minutesText,
                        distance_km,
                        totalText
                ));
                txt.append("\n");
                // The trail of travel symbols, between its start and end lines, closes the report.
                txt.append(stepsText.toString()).append("\n");
            }

        } catch (Exception e) {
            // Any exception is logged, and the text built so far is still returned.
            app.logError(msTag.concat("MotionLog.Select: "), e);
        }

        /*
         * CLEAN UP
         */
        if (motionCursor != null) {
            // Reached after normal completion and after a caught exception, so each cursor that
            // was opened is closed.
            motionCursor.close();
        }
        if (locationCursor != null) {
            locationCursor.close();
        }

        return txt.toString();
    } // getMotionMoreString

    /**
     * Update the motion threshold controls
     */
    public final void updateThresholdLabels() {

        // Each label shows the level digit, its name and the threshold to two decimals; for
        // example, running 2.5 shows as "4 <name>  > 2.50". Rounding to two decimals can hide
        // small float drift from repeated steps.
        String
                runningText = String.format(
                        app.locale,
                        "%s %s  > %.2f",
                        "4",
                        thresholds.levelName(4),
                        thresholds.running
                ),
                walkingText = String.format(
                        app.locale,
                        "%s %s  > %.2f",
                        "3",
                        thresholds.levelName(3),
                        thresholds.walking
                ),
                standingText = String.format(
                        app.locale,
                        "%s %s  > %.2f",
                        "2",
                        thresholds.levelName(2),
                        thresholds.standing
                ),
                sittingText = String.format(
                        app.locale,
                        "%s %s  > %.2f",
                        "1",
                        thresholds.levelName(1),
                        thresholds.sitting
                );
        runningThresholdText.setText(runningText);
        walkingThresholdText.setText(walkingText);
        standingThresholdText.setText(standingText);
        sittingThresholdText.setText(sittingText);
    } // updateThresholdLabels

    /**
     * The argument is a progress value. getMotionMoreString passes 0, then multiples of 5, and
     * finally 100.
     */
    public void setProgressBar(int log_cnt){
        final int progress = log_cnt;
        // View.post queues the update on the UI thread, so this method can be called from any
        // thread. The value is copied into a final local so the anonymous Runnable can capture it.
        // Requires showDialog to have set reportLayout.
        reportLayout.post(new Runnable() {
            @Override
            public void run() {
                String
                        msTag = String.format("%s.setProgressBar.run.post: ", "Dialog_ActivityReport");
                try {
                    ActivityReportDialog.this.progressBar.setProgress(progress);
                } catch (Exception e) {
                    app.logException(msTag, e, null);
                }
            }
        }); // post

    }
} // Dialog_ActivityReport
