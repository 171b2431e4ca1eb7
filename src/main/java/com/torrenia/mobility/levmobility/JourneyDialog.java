/*
 * Shows and saves a journey setting for one group: the destination (none, free text, or a stored
 * place), an ETA with a late-arrival alert, and the start, near-place and end SMS texts. The
 * constructor registers the dialog on the application and calls initViews. initViews loads the
 * group and goto rows from the local database into plain fields, builds the alert dialog, wires
 * every control and does the first render. After that, each click changes a field and calls
 * renderJourneyFields, renderEta or renderSelectGotoSmsFields, which push the fields back into the
 * views. The ETA lives both in the eta field and in etaText's tag. updateGotoPlaceRunnable saves
 * the result through LevDbSync and writes the outcome back to whichever dialog app.photoManager
 * holds at that time.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import text.TextConcat;
import app.helpers.ButtonTagHelper;
import app.helpers.StyleHelper;
import app.helpers.HelpDialogClickListener;
import app.helpers.JourneyDialogClickListener;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.ViewUtils;

/**
 * Form state is held twice: once in plain fields (gotoMode, placeName, eta, the SMS flags and
 * texts) and once in the views. The render methods copy fields into views, and the click listeners
 * copy view input back into fields. Render methods read views found in initViews, so none of them
 * may run before initViews has finished.
 */
public class JourneyDialog {

    //-----------------------------------------------------------------------------------
    // FIELDS
    //-----------------------------------------------------------------------------------

    public Context context;
    /**
     * Taken from LocaleHelper.appContext, not from the context passed to the constructor, and read
     * again at the start of initViews.
     */
    public Resources resources;

    //=============================================================================================
    // Views
    //=============================================================================================
    public View journeyView;

    /**
     * Holds the journey mode radios; it stays visible until a save result is shown, when the
     * posted status update hides it.
     */
    public LinearLayout journeySelectLayout;
    /**
     * Holds one radio per stored place. renderJourneyFields unchecks every RadioButton child
     * before rechecking the selection, and the layout is visible only while Goto Place is chosen.
     */
    public LinearLayout journeyListLayout;
    /**
     * Stands for gotoMode 0. initViews restores it by calling performClick, which runs the
     * JourneyDialogClickListener attached to it.
     */
    public RadioButton noneRadio;
    /**
     * Stands for gotoMode 1. Its own listener reads placeName from freeTextPlaceEdit and clears
     * selectedPlace.
     */
    public RadioButton freeTextRadio;
    /**
     * Stands for a stored place. Its text is rewritten to "Goto <place>" once a place radio is
     * selected, or to "Goto Place (select)" when none is.
     */
    public RadioButton gotoPlaceRadio;
    /**
     * Used only to show a grey message when the group has no enabled places.
     */
    public RadioButton placeRadio;

    /**
     * Shown only in the driver app, and only while free text or goto place is chosen.
     * renderSelectGotoSmsFields decides this.
     */
    public LinearLayout configSmsLayout;
    public LinearLayout enterEtaLayout;
    /**
     * Its tag holds the ETA as a Long in epoch milliseconds, or null for no ETA.
     * adjustClickListener and renderJourneyFields read the tag, and renderEta writes it.
     */
    public TextView etaText;
    public TextView adjustEtaText;
    /**
     * renderEta checks it exactly when the ETA is non-null. Clicking it forwards to adjustEtaText,
     * so it opens or closes the adjust panel instead of toggling anything itself.
     */
    public CheckBox enableEtaCheck;

    /**
     * Shows lateArriveText while lateArriveEnabled is true. renderEta refreshes it.
     */
    public EditText lateArriveEdit;
    public LinearLayout lateArriveAlertLayout;
    public CheckBox sendLateArriveCheck;
    public LinearLayout lateArriveDetailLayout;
    /**
     * The four late radios carry Integer tags of 30, 60, 120 and 300 minutes. renderEta checks the
     * one whose tag equals lateMinutes.
     */
    public RadioButton lateRadio1;
    public RadioButton lateRadio2;
    public RadioButton lateRadio3;
    public RadioButton lateRadio4;

    /**
     * The panel of step buttons. Opening it through the ETA texts seeds a default ETA when none is
     * set.
     */
    public LinearLayout datetimeAdjustLayout;
    public Button minusMinuteButton;
    public Button plusMinuteButton;
    public Button minusHourButton;
    public Button plusHourButton;
    public Button minusDateButton;
    public Button plusDateButton;
    public Button minusMonthButton;
    public Button plusMonthButton;
    public Button minusYearButton;
    public Button plusYearButton;
    /**
     * Its tag is set to null, which adjustClickListener treats as a request to clear the ETA and
     * close the panel.
     */
    public Button clearDatetimeButton;

    /**
     * Kept GONE but still given the free text and the focus listener, so it always mirrors
     * freeText.
     */
    public EditText hiddenPlaceEdit;
    public EditText freeTextPlaceEdit;

    /**
     * renderSelectGotoSmsFields sets this from smsEnabled, and its click listener flips
     * smsEnabled.
     */
    public CheckBox enableSmsCheck;
    public LinearLayout smsEnabledLayout;
    public TextView smsNameText;
    /**
     * Editable only while searchLayout is visible.
     */
    public EditText smsPhoneEdit;
    /**
     * Holds the contact-source options. Choosing the place contact or a phone contact hides it
     * again.
     */
    public LinearLayout searchLayout;
    public TextView toPlaceText;
    public TextView fromPlaceText;

    public CheckBox sendStartSmsCheck;
    public EditText startSmsEdit;

    public LinearLayout nearPlaceSmsLayout;
    public CheckBox sendNearPlaceSmsCheck;
    public LinearLayout nearPlaceSmsDetailLayout;
    public EditText nearPlaceSmsEdit;
    /**
     * The distance radios carry Integer tags of 500, 1000, 2000 and 5000 metres.
     * renderSelectGotoSmsFields checks the one equal to radiusMeters.
     */
    public RadioButton distanceRadio1;
    public RadioButton distanceRadio2;
    public RadioButton distanceRadio3;
    public RadioButton distanceRadio4;

    public CheckBox sendEndSmsCheck;
    public EditText endSmsEdit;

    /**
     * Built in initViews. Its okButton and cancelButton get JourneyDialogClickListener handlers
     * after the dialog is shown, and the posted save result hides both.
     */
    public LevAlertDialog joinDialog;
    /**
     * Set to "Journey" on every renderJourneyFields call.
     */
    public TextView journeyText;
    public TextView promptText;
    /**
     * Hidden at first. It shows validation messages, the save result and statusMessage.
     */
    public TextView errorText;
    public ProgressBar progressBar;

    //=============================================================================================
    // Members
    //=============================================================================================
    public final LevActivity_Main.MobilityGroup journeyData;
    /**
     * Set only when app.mainActivity is non-null. It is either the tab page's theme colour or the
     * default hue, and it is passed to StyleHelper, so it may be null.
     */
    public Long groupId;

    public String saveLabel = null;
    public String clearLabel = null;
    public String closeLabel = null;

    /**
     * Created in the constructor. If creating it throws, initViews is never called and every view
     * field stays null.
     */
    public LevDbSync helper = null;

    public final Lev_ThisApplication app;
    public final DateUtils clock;

    /**
     * Shared by all step buttons and the clear button; the button's tag is the step in
     * milliseconds. Example: with the ETA at 10:00 and the time now 09:58, the -5 minute button
     * gives 09:55, which is before now, so the step is undone and 10:00 stays. With no ETA, or on
     * the clear button, the ETA becomes null.
     */
    public final View.OnClickListener adjustClickListener = new View.OnClickListener() {

        /**
         * Adjust date time and update ETA
         */
        @Override
        public void onClick(View v) {
            String method = TAG + "btnDateAdjust_OnClickListener.txtEditETA.onClick: ";

            Long eta = null;
            // The current ETA comes from etaText's tag rather than the eta field, because the tag
            // is what renderEta last showed.
            Long dateTime = (Long) etaText.getTag();
            Long adjust = (Long) v.getTag();
            if ((adjust != null) && (dateTime != null))  {
                eta = dateTime + adjust;
                if (eta < clock.now()) {
                    eta = eta - adjust;
                }
            }

            // renderEta must run before the SMS render, because the SMS texts may embed $E and
            // formatSms reads the eta field that renderEta has just set.
            renderEta(eta);
            renderSelectGotoSmsFields();

            // The clear button carries no adjustment tag
            if (adjust == null) {
                datetimeAdjustLayout.setVisibility(View.GONE);
            }
        }
    };  //adjustClickListener


    /**
     * Losing focus on either place edit commits the typed text through applyFieldChanges. Gaining
     * focus does nothing.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            String method = String.format("%s.%s.onFocusChange: ", TAG, context.getResources().getResourceEntryName(v.getId()));
            if(!hasFocus) {
                applyFieldChanges();
            }
        }
    };

    /**
     * Copies freeTextPlaceEdit into freeText and re-renders all journey fields. Any exception, for
     * example from views that were never found, is logged and ignored.
     */
    public final void applyFieldChanges() {
        String method = String.format("%s.ApplyFieldChanges: ", TAG);
        try {
            freeText = freeTextPlaceEdit.getText().toString();

            renderJourneyFields();
        }
        catch (Exception e) { app.logError(method, e, null); }
    }

    //-----------------------------------------------------------------------------------
    // FIELDS
    //-----------------------------------------------------------------------------------

    public  static final String TAG = "Dialog_JourneyZZZ";

    // Form contents
    public RadioButton selectedRadio = null;
    /**
     * The checked place radio. Its tag must be a DatabaseHelper.PlaceTable.PlaceRow, because
     * renderJourneyFields casts it and copies the place fields from it.
     */
    public RadioButton selectedPlace = null;

    /**
     * 0 means no journey and 1 means free text. Any other value is the placeId copied from the
     * selected place row, and initViews treats values above 1 as goto place.
     */
    public Long gotoMode = 0L;

    public String placeName;
    public String placeAddress;
    public String contactName;
    public String contactPhone;
    public String freeText;
    /**
     * Built by updateGotoPlaceRunnable just before it is handed to helper.updateGotoPlace.
     */
    public String journeySummary;
    /**
     * renderEta sets it from etaText's tag. It is null when no ETA is set, and formatSms reads it
     * for $E.
     */
    public Long eta;

    /**
     * Copied from journeyData.memberCount after a save. A value of 0 or below makes the posted
     * update show statusMessage as an error.
     */
    public int statusCode;
    /**
     * When non-empty, renderJourneyFields shows it in errorText.
     */
    public String statusMessage = "";

    public boolean lateArriveEnabled = true;
    public String lateArriveFormat = "";
    public String lateArriveText = "";
    /**
     * Only 30, 60, 120 and 300 match a late radio tag. Any other stored value leaves every late
     * radio unchanged.
     */
    public long lateMinutes = 60L;

    public boolean smsEnabled = false;
    public String smsRecipientName = "";
    public String smsRecipientPhone = "";

    public boolean startSmsEnabled = true;
    /**
     * untilFormat, arriveFormat, nearPlaceFormat, endFormat and arrivedFormat are fixed templates
     * set in initViews. renderSelectGotoSmsFields turns them into the editable SMS texts through
     * formatSms.
     */
    public String untilFormat = "";
    public String arriveFormat = "";
    public String startSmsText = "";

    public boolean nearPlaceSmsEnabled = true;
    public String nearPlaceFormat = "";
    public String nearPlaceSmsText = "";
    /**
     * Compared with the distance radio tags of 500, 1000, 2000 and 5000 metres. formatSms prints
     * it in km for $D.
     */
    public long radiusMeters = 1000L;

    public boolean endSmsEnabled = false;
    public String endFormat = "";
    public String arrivedFormat = "";
    public String endSmsText = "";

    /**
     * Set by the run of updateGotoPlaceRunnable that claims it, and cleared only by that same run
     * after helper.finishTask. A second run that starts meanwhile skips its work.
     */
    public boolean updateRunning = false;

    /**
     * Builds a newline-separated journey summary and saves it with helper.updateGotoPlace. The summary
     * holds, in order: the current time, gotoMode, placeName, freeText, then the ETA both
     * formatted and as raw milliseconds, or the word null twice when there is no ETA. The save
     * result is then shown on the UI thread, and the dialog is reduced to that message. If
     * updateRunning is already set when a run starts, the run skips its work.
     */
    public final Runnable updateGotoPlaceRunnable = new Runnable() {
        @Override
        public void run() {
            String method = String.format("%s.Runnable_DB_TMM_Update_GotoPlace.run: ", TAG);
            boolean started = false;
            try {
                // Claims the run. started records that this run set the flag, so only this run
                // clears it at the end.
                if (!updateRunning) {
                    updateRunning = true;
                    started = true;
                    // Without a network nothing is built or saved, but helper.finishTask still
                    // runs in the finally block.
                    if (helper.isNetworkAvailable(method)) {
                        long now = clock.now();
                        StringBuilder builder = new StringBuilder();
                        builder.append(clock.formatTime(now, "yyyy-MM-dd HH:mm:ss z"));
                        builder.append("\n");
                        builder.append(gotoMode);
                        builder.append("\n");
                        builder.append(placeName);
                        builder.append("\n");
                        builder.append(freeText);
                        builder.append("\n");
                        // The ETA is read into a local once, so the null check and the formatting
                        // use the same value even if another thread changes eta meanwhile.
                        Long etaValue = eta;
                        if (etaValue == null) {
                            builder.append("null");
                            builder.append("\n");
                            builder.append("null");
                        } else {
                            builder.append(clock.formatTime(etaValue.longValue(), "yyyy-MM-dd HH:mm:ss z"));
                            builder.append("\n");
                            builder.append(etaValue);
                        }
                        builder.append("\n");
                        journeySummary = builder.toString();
                        // the place goes to the server as the device's goto place
                        app.registrationState.gotoPlaceId = gotoMode.intValue();
                        helper.updateGotoPlace(journeyData, journeySummary);

                        // The status goes to the dialog currently registered on the application.
                        // That is this one unless another JourneyDialog has been constructed
                        // since, because the constructor replaces app.photoManager.
                        JourneyDialog dialog = app.photoManager;
                        // The outcome goes to the registered dialog rather than to this object.
                        // journeyData is this dialog's object, so the values are read from it
                        // after updateGotoPlace returns.
                        dialog.statusCode = journeyData.memberCount;
                        dialog.statusMessage = journeyData.noteText;
                        // Posting through errorText moves the view changes onto the UI thread,
                        // since this runnable may run on a worker thread.
                        dialog.errorText.post(new Runnable() {
                            @Override
                            public void run() {
                                JourneyDialog current = app.photoManager;
                                // A status code of 0 or below shows the message from the server as
                                // is. Any positive code shows the fixed text "Save OK".
                                if (current.statusCode <= 0) {
                                    current.errorText.setVisibility(View.VISIBLE);
                                    JourneyDialog shown = app.photoManager;
                                    shown.errorText.setText(shown.statusMessage);
                                } else {
                                    current.errorText.setVisibility(View.VISIBLE);
                                    JourneyDialog shown = app.photoManager;
                                    // The copy of the code and the message is written into this
                                    // dialog, while the text shown is read from the registered
                                    // one. These differ only when a newer dialog has been
                                    // registered.
                                    JourneyDialog.this.statusCode = shown.statusCode;
                                    JourneyDialog.this.statusMessage = "Save OK";
                                    shown.errorText.setText(shown.statusMessage);
                                }
                                // After a save attempt the dialog is reduced to the status text,
                                // with the save and clear buttons and all journey sections hidden.
                                // Only the neutral close button is left.
                                app.photoManager.joinDialog.okButton.setVisibility(View.GONE);
                                app.photoManager.joinDialog.cancelButton.setVisibility(View.GONE);
                                app.photoManager.journeyListLayout.setVisibility(View.GONE);
                                app.photoManager.journeySelectLayout.setVisibility(View.GONE);
                                app.photoManager.enterEtaLayout.setVisibility(View.GONE);
                                app.photoManager.configSmsLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                app.logError(method, e, null);
            } finally {
                // finishTask runs on every path, including a skipped run and an exception.
                helper.finishTask(method);
            }
            // Only the run that set updateRunning clears it, so a skipped run cannot release a
            // save that is still running.
            if (started) {
                updateRunning = false;
            }
        }
    };  //updateGotoPlaceRunnable

    /**
     * Guards UpdatePlaceSmsTask the way updateRunning guards the save.
     */
    public boolean updateInProgress = false;

    //-----------------------------------------------------------------------------------
    // CONSTRUCTOR
    //-----------------------------------------------------------------------------------

    public JourneyDialog(LevActivity_Main.MobilityGroup journeyData, Context context) {

        // Resources come from LocaleHelper.appContext, not from the context argument. Registering
        // on app.photoManager replaces any earlier dialog, and save results are sent to the
        // registered one.
        String method = TAG + ".NEW: ";

        // The application object and its dateUtils clock are both taken from this context, so the
        // constructor needs LocaleHelper.appContext to be set beforehand.
        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.clock = this.app.dateUtils;

        // The dialog is registered before initViews runs, so anything that reads app.photoManager
        // during setup or a save sees this dialog.
        this.app.photoManager = this;
        this.journeyData = journeyData;

        LevActivity_Main main = this.app.mainActivity;
        if (main != null) {
            main.refreshStatus();

            // A tab page's theme colour wins. Without a tab page the default hue is boxed to Long.
            this.groupId = (this.journeyData.tabPage != null)
                    ? this.journeyData.tabPage.themeColour
                    : Long.valueOf(this.app.colorHelper.hslDefaultHue)
            ;
        }

        try {
            // initViews runs only after helper exists, because the save runnable and
            // UpdatePlaceSmsTask both call helper.
            this.helper = new LevDbSync(this.app.connectionFlags, this.app);

            // Display the dialog
            this.initViews();

        } catch (Exception e) { this.app.logError(method, e, null); }
    } //JourneyDialog

    //-------------------------------------------------------------------------------------------//
    public final void renderJourneyFields() {
        // Copies the journey mode, place and free text fields into the views, sets which sections
        // are visible, then re-renders the ETA and the SMS fields. It is the common path for every
        // mode click and for focus loss in the place edits.
        String method = String.format("%s.renderJourneyFields: ", TAG);

        int i = 0;
        int n = journeyListLayout.getChildCount();

        // Every place radio is unchecked first, so only the remembered selections are checked
        // afterwards.
        for (i = 0; i < n; i++) {
            View o = journeyListLayout.getChildAt(i);
            if (o instanceof RadioButton) {
                ((RadioButton) o).setChecked(false);
            }
        }
        if (selectedRadio != null) {
            selectedRadio.setChecked(true);
        }
        // A selected place sets gotoMode to its placeId and copies its name, address and contact
        // into the fields that formatSms ($p, $P) and the From Place option use.
        if (selectedPlace != null) {
            selectedPlace.setChecked(true);
            gotoPlaceRadio.setText(String.format("Goto %s", selectedPlace.getText().toString()));

            DatabaseHelper.PlaceTable.PlaceRow geofenceInfo = (DatabaseHelper.PlaceTable.PlaceRow) selectedPlace.getTag();
            gotoMode = geofenceInfo.placeId;
            placeName = geofenceInfo.placeName;
            placeAddress = geofenceInfo.placeAddress;
            contactName = geofenceInfo.contactName;
            contactPhone = geofenceInfo.contactPhone;
        }
        else {
            // With no place chosen, gotoMode and the place fields keep their earlier values.
            gotoPlaceRadio.setText("Goto Place (select)");
        }
        journeyListLayout.invalidate();

        // Both edits are refreshed from freeText, so text typed in one edit and committed on focus
        // loss also appears in the other.
        hiddenPlaceEdit.setText(freeText);
        hiddenPlaceEdit.setEnabled(true);

        freeTextPlaceEdit.setText(freeText);
        // The free text edit is visible only while the free text radio is checked.
        freeTextPlaceEdit.setVisibility((freeTextRadio.isChecked()) ? View.VISIBLE : View.GONE);
        freeTextPlaceEdit.setEnabled(true);

        // These checks run one after another, not as else-if. With none checked the ETA section is
        // hidden, and with free text or goto place it is shown. In every branch the adjust panel
        // is closed.
        if (noneRadio.isChecked()) {
            enterEtaLayout.setVisibility(View.GONE);
            datetimeAdjustLayout.setVisibility(View.GONE);
        }

        journeyText.setText("Journey");
        joinDialog.setTitle("Journey");

        if (freeTextRadio.isChecked()) {
            enterEtaLayout.setVisibility(View.VISIBLE);
            datetimeAdjustLayout.setVisibility(View.GONE);
        }
        if (gotoPlaceRadio.isChecked()) {
            enterEtaLayout.setVisibility(View.VISIBLE);
            datetimeAdjustLayout.setVisibility(View.GONE);
        }

        // An empty statusMessage leaves errorText's current text in place.
        if (statusMessage.length() > 0) {
            errorText.setText(statusMessage);
        }
        joinDialog.okButton.setEnabled(true);
        joinDialog.cancelButton.setEnabled(true);

        // The ETA is rendered again from the tag, which refreshes the relative "+" or "LATE"
        // interval against the current time.
        renderEta((Long) etaText.getTag());

        renderSelectGotoSmsFields();
    }

    public final void renderSelectGotoSmsFields() {
        // Sets the SMS section for the chosen mode and regenerates the SMS texts from their
        // templates, then copies every SMS flag, text and the recipient into the views.
        // Regenerating replaces any edits in the SMS edits that were not read back. With none
        // checked, the texts keep their last values.
        String method = String.format("%s.renderSelectGotoSmsFields: ", TAG);

        if (noneRadio.isChecked()) {
            configSmsLayout.setVisibility(View.GONE);
        }
        if (freeTextRadio.isChecked()) {
            // Outside the driver app the SMS section is hidden for every mode.
            if (app.isDriverApp) {
                configSmsLayout.setVisibility(View.VISIBLE);
                smsEnabledLayout.setVisibility((smsEnabled) ? View.VISIBLE : View.GONE);
                nearPlaceSmsLayout.setVisibility(View.GONE);

                toPlaceText.setVisibility(View.GONE);
                fromPlaceText.setVisibility(View.GONE);

                // Free text uses the "until" and "finished" templates. It has no near-place
                // message, so that text is emptied and its section hidden.
                startSmsText = formatSms(untilFormat);
                nearPlaceSmsText = "";
                endSmsText = formatSms(endFormat);
            }
            else {
                configSmsLayout.setVisibility(View.GONE);
            }
        }
        if (gotoPlaceRadio.isChecked()) {
            if (app.isDriverApp) {
                configSmsLayout.setVisibility(View.VISIBLE);
                smsEnabledLayout.setVisibility((smsEnabled) ? View.VISIBLE : View.GONE);
                nearPlaceSmsLayout.setVisibility(View.VISIBLE);

                toPlaceText.setVisibility(View.VISIBLE);
                fromPlaceText.setVisibility(View.VISIBLE);

                // Goto place uses the "will arrive", near-place and "arrived" templates. For
                // example, the near-place text becomes "<group> : vehicle <device> : Less than 1km
                // from <address>" with a radius of 1000.
                startSmsText = formatSms(arriveFormat);
                nearPlaceSmsText = formatSms(nearPlaceFormat);
                endSmsText = formatSms(arrivedFormat);
            }
            else {
                configSmsLayout.setVisibility(View.GONE);
            }
        }

        enableSmsCheck.setChecked(smsEnabled);
        // Set again here, so the recipient section follows smsEnabled even when no mode branch
        // ran.
        smsEnabledLayout.setVisibility((smsEnabled) ? View.VISIBLE : View.GONE);
        String recipientName = String.format("Send SMS to %s", smsRecipientName);

        smsNameText.setText(recipientName);
        smsPhoneEdit.setText(smsRecipientPhone);
        // The phone number can be typed only while the contact-source panel is open.
        smsPhoneEdit.setEnabled(searchLayout.getVisibility() == View.VISIBLE);
        // Radius values other than 500, 1000, 2000 and 5000 leave the distance radios unchanged.
        if (radiusMeters == (int) distanceRadio1.getTag()) { distanceRadio1.setChecked(true); }
        if (radiusMeters == (int) distanceRadio2.getTag()) { distanceRadio2.setChecked(true); }
        if (radiusMeters == (int) distanceRadio3.getTag()) { distanceRadio3.setChecked(true); }
        if (radiusMeters == (int) distanceRadio4.getTag()) { distanceRadio4.setChecked(true); }

        sendStartSmsCheck.setChecked(startSmsEnabled);
        startSmsEdit.setText(startSmsText);
        startSmsEdit.setVisibility((startSmsEnabled) ? View.VISIBLE : View.GONE);

        sendNearPlaceSmsCheck.setChecked(nearPlaceSmsEnabled);
        nearPlaceSmsEdit.setText(nearPlaceSmsText);
        nearPlaceSmsEdit.setVisibility((nearPlaceSmsEnabled) ? View.VISIBLE : View.GONE);
        // The near-place detail follows the checkbox that was just set from nearPlaceSmsEnabled.
        nearPlaceSmsDetailLayout.setVisibility((sendNearPlaceSmsCheck.isChecked()) ? View.VISIBLE : View.GONE);

        sendEndSmsCheck.setChecked(endSmsEnabled);
        endSmsEdit.setText(endSmsText);
        endSmsEdit.setVisibility((endSmsEnabled) ? View.VISIBLE : View.GONE);
    }

    //----------------------------------------------------------------------------------------

    public void closeClick() {
        // Logs the close action with its code, then dismisses the dialog. A failure is logged and
        // otherwise ignored.
        String method = String.format("%s.CloseClick: ", TAG);

        try {
            app.logAction(method, "action CloseClick", AppLogger.closeCode, method.hashCode());

            joinDialog.dismiss();

        } catch (Exception e) { this.app.logError(method, e, null); }
    }

    //----------------------------------------------------------------------------------------
    public final String formatSms(String format) {
        // Expands $ codes in an SMS template from the current fields. Example: "$G : $m : $F until
        // $E" with group "Team", member "Ann" and free text "shops" gives "Team : Ann : shops
        // until " followed by the ETA text. "$$" yields a single "$", and an unknown code such as
        // "$x" is kept as "$x". A null format, a lone "$" at the end, or a null tabPage for $M or
        // $m throws; the exception is logged and an empty string is returned.
        String method = String.format("%s.FormatSMS: ", TAG);

        String str = "";

        try {
            StringBuilder buffer = new StringBuilder();
            final int len = format.length();

            for (int i = 0; i < len; i++) {
                char ch = format.charAt(i);

                boolean converted = false;
                if (ch == '$') {
                    // The character after '$' is consumed here, so the loop index skips it.
                    ch = format.charAt(++i);
                    switch (ch) {
                        case '$':
                            // Escape character
                            break;
                        case 'A':   // Datetime as of now
                            buffer.append(clock.formatDateTime(clock.now(), ""));
                            converted = true;
                            break;
                        case 'D':   // Last specified distance
                            long radius = radiusMeters;
                            String distance;
                            // 1000 metres or more are printed as whole km using integer division,
                            // so 1500 gives "1km". Smaller radii keep one decimal, so 500 gives
                            // "0.5km".
                            if (radius >= 1000) {
                                distance = String.format(app.locale, "%dkm", radius / 1000);
                            }
                            else {
                                distance = String.format(app.locale, "%.1fkm", radius / 1000f);
                            }
                            buffer.append(distance);
                            converted = true;
                            break;
                        case 'E':   // Current ETA
                            // eta may be null. clock.formatDateTime is given "unknown time" as its
                            // second argument.
                            buffer.append(clock.formatDateTime(eta, "unknown time"));
                            converted = true;
                            break;
                        case 'F':   // Free text entered by user (for directions)
                            buffer.append(freeText);
                            converted = true;
                            break;
                        case 'G':   // Group name
                            buffer.append(journeyData.groupName);
                            converted = true;
                            break;
                        case 'M':   // Vehicle
                            buffer.append(journeyData.tabPage.groupHeader.appState.deviceName);
                            converted = true;
                            break;
                        case 'P':   // Place arriving
                            buffer.append(placeAddress);
                            converted = true;
                            break;
                        case 'g':
                            buffer.append(journeyData.groupName);
                            converted = true;
                            break;
                        case 'm':   // Member name
                            buffer.append(journeyData.tabPage.groupHeader.appState.memberName);
                            converted = true;
                            break;
                        case 'p':   // Place name
                            buffer.append(placeName);
                            converted = true;
                            break;
                        default:
                            // Unknown code: keep the '$' and the character after it
                            buffer.append('$');
                            // converted stays false, so the unknown character itself is appended
                            // after this '$'.
                            break;
                    }
                }
                // Plain characters, the escaped '$' and unknown codes all reach the buffer here.
                // Converted codes have already been appended.
                if (!converted) {
                    buffer.append(ch);
                }
            }
            str = buffer.toString();
        } catch (Exception e) { this.app.logError(method, e, null); }

        return str;
    }
    //----------------------------------------------------------------------------------------
    public final void initViews() {

        // Loads the group and goto rows, copies the stored journey settings into fields, builds
        // and shows the dialog, finds and wires every view, does the first ETA render, then
        // restores the radio selection. The order matters: renderEta is called only after every
        // view it touches has been found.
        String method = TAG + ".showDialog: ";

        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        // Button labels are read from the locale-aware resources before the dialog is built,
        // because the builder needs them.
        this.saveLabel = this.resources.getString(R.string.btn_save);
        this.clearLabel = this.resources.getString(R.string.btn_clear);
        this.closeLabel = this.resources.getString(R.string.btn_close);

        DatabaseHelper database = this.app.database;
        DatabaseHelper.GroupTable groupTable = database.groupTable;
        // If either table is missing, the method returns before any dialog or view exists.
        if (groupTable == null) return;
        DatabaseHelper.GotoTable gotoTable = database.gotoTable;
        if (gotoTable == null) return;

        // Both queries filter on the regGroupId of the groupRow that journeyData already holds.
        String selection = String.format(
                this.app.locale,
                "RegGroupID = %d",
                this.journeyData.groupRow.regGroupId
        );

        // The query is limited to one row. When no row matches, journeyData.groupRow keeps its
        // previous value.
        Cursor c = groupTable.query(selection, "RegGroupID ASC", "1");
        // A row is read only when the count is positive, so moving to the first row of an empty
        // cursor does no harm.
        c.moveToFirst();
        if (c.getCount() > 0) {
            this.journeyData.groupRow = groupTable.readRow(c);
        }
        c.close();

        // The same selection string is reused on the goto table, which is keyed by the same
        // RegGroupID.
        c = gotoTable.query(selection, "RegGroupID ASC", "1");
        c.moveToFirst();
        // A missing goto record is created from the group settings and read again. From here on
        // memberRow must be non-null.
        if (c.getCount() <= 0) {
            DatabaseHelper.GroupTable.GroupRecord group = this.journeyData.groupRow;
            this.app.database.gotoTable.create(group.regGroupId);
            c.close();

            c = gotoTable.query(selection, "RegGroupID ASC", "1");
            c.moveToFirst();
            if (c.getCount() > 0) {
                this.journeyData.memberRow = gotoTable.readRow(c);
            }
        }
        else {
            this.journeyData.memberRow = gotoTable.readRow(c);
        }
        c.close();

        // From here on memberRow is the source of truth. Every form field starts as the stored
        // value, and a stored gotoMode decides which radio is restored at the end.
        this.gotoMode = this.journeyData.memberRow.gotoMode;
        this.placeName = this.journeyData.memberRow.placeName;
        this.placeAddress = this.journeyData.memberRow.placeAddress;
        this.contactName = this.journeyData.memberRow.contactName;
        this.contactPhone = this.journeyData.memberRow.contactPhone;
        this.freeText = this.journeyData.memberRow.freeText;
        this.eta = this.journeyData.memberRow.etaMillis;

        //=========================================================================================
        // Stored journey settings
        //=========================================================================================

        this.lateArriveEnabled = false;
        // Flags are stored as longs. Any non-zero value means enabled.
        if (this.journeyData.memberRow.lateArriveEnabled != 0L) {
            this.lateArriveEnabled = true;
        }

        // The late-arrival template is fixed here. renderEta expands it on every render, so the
        // stored late text is overwritten by the first render.
        lateArriveFormat = "$G : $m : late arriving $P";

        this.lateArriveText = this.journeyData.memberRow.lateArriveText;
        this.lateMinutes = this.journeyData.memberRow.lateMinutes;

        this.smsEnabled = false;

        if (this.journeyData.memberRow.smsEnabled != 0L) {
            this.smsEnabled = true;
        }

        this.smsRecipientName = this.journeyData.memberRow.smsRecipientName;

        this.smsRecipientPhone = this.journeyData.memberRow.smsRecipientPhone;

        this.startSmsEnabled = false;

        if (this.journeyData.memberRow.startSmsEnabled != 0L) {
            this.startSmsEnabled = true;
        }

        // The free text templates use $G group, $m member, $F free text, $E ETA and $A the current
        // time.
        untilFormat = "$G : $m : $F until $E";

        // The goto place templates use $P for the place address. The near-place template also uses
        // $M for the device and $D for the radius.
        arriveFormat = "$G : $m : will arrive $P at $E";

        startSmsText = this.journeyData.memberRow.startSmsText;

        this.nearPlaceSmsEnabled = false;

        if (this.journeyData.memberRow.nearPlaceSmsEnabled != 0L) {
            this.nearPlaceSmsEnabled = true;
        }

        nearPlaceFormat = "$G : vehicle $M : Less than $D from $P";

        nearPlaceSmsText = this.journeyData.memberRow.nearPlaceSmsText;

        // A stored radius is kept even if it matches no distance radio.
        radiusMeters = this.journeyData.memberRow.radiusMeters;

        this.endSmsEnabled = false;

        if (this.journeyData.memberRow.endSmsEnabled != 0L) {
            this.endSmsEnabled = true;
        }

        endFormat = "$G : $m : $F finished at $A";

        arrivedFormat = "$G : $m : arrived $P at $A";

        endSmsText = this.journeyData.memberRow.endSmsText;

        //-----------------------------------------------------------------------------------
        // BEGIN screen specific code
        //-----------------------------------------------------------------------------------

        String title = this.resources.getString(R.string.group_menu_journey);

        // The dialog uses the numpad layout and attaches to mainActivity, which must be set for
        // this to work.
        this.joinDialog = new LevAlertDialog(this.app.mainActivity, R.layout.dialog_join_group_numpad);
        View contentView = this.joinDialog.contentView;

        androidx.appcompat.app.AlertDialog.Builder builder = this.joinDialog.builder;

        // Layout
        AlertController.AlertParams params = builder.P;
        // Title and content view are set straight on the builder's AlertParams rather than through
        // builder methods.
        params.mTitle = title;
        params.mView = contentView;

        // Save and clear get null listeners here. Their real handlers are attached to joinDialog's
        // buttons after the dialog has been shown.
        builder.setPositiveButton(this.saveLabel, null);
        builder.setNegativeButton(this.clearLabel, null);
        // Close is handled by HelpDialogClickListener, which receives this dialog.
        builder.setNeutralButton(this.closeLabel, new HelpDialogClickListener(this));

        this.joinDialog.dialog = builder.create();
        this.joinDialog.show();

        //-----------------------------------------------------------------------------------
        // Views
        //-----------------------------------------------------------------------------------
        this.journeyView = (LinearLayout) contentView.findViewById(R.id.llJourney);

        // Styling uses groupId, which stays null when there was no main activity at construction.
        StyleHelper.applyStyle(this.groupId, this.joinDialog);

        // Each JourneyDialogClickListener receives this dialog and a distinct integer: 0 and 1 for
        // the two buttons, 2 for the title row and 3 for the none radio.
        this.joinDialog.okButton.setOnClickListener(new JourneyDialogClickListener(this, 0));
        this.joinDialog.cancelButton.setOnClickListener(new JourneyDialogClickListener(this, 1));

        this.journeyText = (TextView) contentView.findViewById(R.id.txtJourney);
        this.errorText = (TextView) contentView.findViewById(R.id.txtError);
        // Error, prompt and progress start hidden. Validation, the save result and
        // UpdatePlaceSmsTask show them.
        this.errorText.setVisibility(View.GONE);
        this.promptText = (TextView) contentView.findViewById(R.id.txtPrompt);
        this.promptText.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.GONE);

        TextView titleText = (TextView) contentView.findViewById(R.id.tvTitleText);
        titleText.setText(title);
        LinearLayout llTitle = (LinearLayout) contentView.findViewById(R.id.llTitleRow);
        llTitle.setOnClickListener(new JourneyDialogClickListener(this, 2));

        this.hiddenPlaceEdit = (EditText) contentView.findViewById(R.id.editFreeTextNextPlaceZZ);
        this.hiddenPlaceEdit.setVisibility(View.GONE);
        // Both place edits start from the stored free text and share the focus listener that
        // commits the text.
        this.hiddenPlaceEdit.setText(this.journeyData.memberRow.freeText);
        this.hiddenPlaceEdit.setOnFocusChangeListener(this.focusListener);

        this.freeTextPlaceEdit = (EditText) contentView.findViewById(R.id.editFreeTextNextPlace);
        this.freeTextPlaceEdit.setText(this.journeyData.memberRow.freeText);
        this.freeTextPlaceEdit.setOnFocusChangeListener(this.focusListener);

        // Only the mode selector starts visible. The list, ETA, adjust and SMS sections are opened
        // by renders and clicks.
        this.journeySelectLayout = (LinearLayout) contentView.findViewById(R.id.llJourneySelect);
        this.journeySelectLayout.setVisibility(View.VISIBLE);
        this.journeyListLayout = (LinearLayout) contentView.findViewById(R.id.llJourneyList);
        this.journeyListLayout.setVisibility(View.GONE);
        this.configSmsLayout = (LinearLayout) contentView.findViewById(R.id.llConfigSMS);
        this.configSmsLayout.setVisibility(View.GONE);
        this.enterEtaLayout = (LinearLayout) contentView.findViewById(R.id.llEnterETA);
        this.enterEtaLayout.setVisibility(View.GONE);
        this.datetimeAdjustLayout = (LinearLayout) contentView.findViewById(R.id.llDatetimeAdjust);
        this.datetimeAdjustLayout.setVisibility(View.GONE);

        this.noneRadio = (RadioButton) contentView.findViewById(R.id.rbNone);
        this.noneRadio.setOnClickListener(new JourneyDialogClickListener(this, 3));

        this.freeTextRadio = (RadioButton) contentView.findViewById(R.id.rbFreeText);
        // Choosing free text sets gotoMode to 1 and takes placeName from the edit. It also clears
        // selectedPlace, so renderJourneyFields does not overwrite the mode with a placeId.
        this.freeTextRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RadioButton radio = (RadioButton) v;

                journeyListLayout.setVisibility(View.GONE);
                gotoMode = 1L;

                freeTextPlaceEdit.setVisibility(View.VISIBLE);

                placeName = freeTextPlaceEdit.getText().toString();

                selectedRadio = radio;
                selectedPlace = null;

                renderJourneyFields();
            }
        });
        this.gotoPlaceRadio = (RadioButton) contentView.findViewById(R.id.rbGotoPlace);
        // Choosing goto place only opens the list. gotoMode stays unchanged until
        // renderJourneyFields finds a selectedPlace and copies its placeId.
        this.gotoPlaceRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RadioButton radio = (RadioButton) v;

                journeyListLayout.setVisibility(View.VISIBLE);
                freeTextPlaceEdit.setVisibility(View.GONE);

                selectedRadio = radio;

                renderJourneyFields();
            }
        });
        this.placeRadio = (RadioButton) contentView.findViewById(R.id.rbPlace);

        // Loads the group's enabled places in label order and turns them into radios. Any failure
        // is logged under its own method name.
        String placesMethod = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", TAG);
        try {
            if (this.journeyView != null) {
                // The place query uses journeyData.groupId, not the groupRow's regGroupId used
                // above.
                String where = String.format(
                        app.locale,
                        "RegGroupID=%d AND NOT PlaceDisabled",
                        journeyData.groupId.intValue()
                );
                String order = "PlaceLabel ASC";
                String limit = null;

                Cursor placeCursor = app.database.placeTable.query(where, order, limit);

                DatabaseHelper.PlaceTable placeList = app.database.placeTable;
                if (placeList != null) {
                    placeCursor.moveToFirst();

                    final int numRows = placeCursor.getCount();
                    // With no rows the cursor is closed here and a grey "no places" message is
                    // posted to the UI thread.
                    if (numRows <= 0) {
                        placeCursor.close();
                        this.journeyView.post(new Runnable() {
                            public void run() {
                                placeRadio.setText("No places added to 'My Group'");
                                placeRadio.setTextColor(Color.GRAY);
                            }
                        });
                    } else if (placeCursor.moveToFirst()) {
                        // With rows, the open cursor is passed to RadioOptionsLoader. The loader
                        // runs later on the UI thread, so the cursor is not closed here.
                        this.journeyView.post(new RadioOptionsLoader(this, numRows, placeCursor, placeList, placesMethod));
                    }
                }
            }
        } catch (Exception e) { this.app.logError(placesMethod, e, null); }
        //-----------------------------------------------------------------------------------
        // END screen specific code
        //-----------------------------------------------------------------------------------

        this.enableEtaCheck = (CheckBox) contentView.findViewById(R.id.cbEnableETA);
        // The checkbox defers to the text's click handler so both controls toggle the same panel.
        this.enableEtaCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adjustEtaText.performClick();
            }
        });

        // Click on the same checkbox as text "Enter ETA"
        this.adjustEtaText = (TextView) contentView.findViewById(R.id.txtAdjETA);
        this.adjustEtaText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opening the panel with no ETA gives a default of now plus one hour, for example
                // 15:10 when it is 14:10. Closing it leaves the ETA as it is.
                if (datetimeAdjustLayout.getVisibility() != View.VISIBLE) {

                    datetimeAdjustLayout.setVisibility(View.VISIBLE);

                    // The tag is read again when the click happens, so it reflects the last
                    // render.
                    eta = (Long) etaText.getTag();

                    // If eta NOT set then default is now + 1 hour
                    if (eta == null) {
                        eta = JourneyDialog.this.clock.now() + 3600000L;
                    }

                    renderEta(eta);
                }
                else {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                }

                renderSelectGotoSmsFields();
            }
        });

        // Click on the same text as checkbox near "Enter ETA"
        TextView txtEditEta = (TextView) contentView.findViewById(R.id.txtEditETA);
        txtEditEta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same toggle as adjustEtaText, attached to the second ETA text.
                if (datetimeAdjustLayout.getVisibility() != View.VISIBLE) {

                    datetimeAdjustLayout.setVisibility(View.VISIBLE);

                    eta = (Long) etaText.getTag();

                    // If eta NOT set then default is now + 1 hour
                    if (eta == null) {
                        eta = JourneyDialog.this.clock.now() + 3600000L;
                    }

                    renderEta(eta);
                }
                else {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                }

                renderSelectGotoSmsFields();
            }
        });

        // etaText is found after the listeners that read it are attached. That works because they
        // run only on click, after initViews has finished.
        this.etaText = (TextView) contentView.findViewById(R.id.txtETA);

        // Late arrival alert controls
        this.lateArriveAlertLayout = (LinearLayout) contentView.findViewById(R.id.llLateArriveAlert);
        // The late-arrival section is hidden here and on every renderEta call.
        this.lateArriveAlertLayout.setVisibility(View.GONE);
        this.sendLateArriveCheck = (CheckBox) contentView.findViewById(R.id.cbSendLateArriveAlert);
        this.sendLateArriveCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is flipped rather than read from the checkbox, and renderEta then sets
                // the checkbox from the flag.
                lateArriveEnabled = !lateArriveEnabled;
                renderEta(eta);
            }
        });
        lateArriveDetailLayout = (LinearLayout) contentView.findViewById(R.id.llLateArriveAlertdetail);
        lateArriveDetailLayout.setVisibility((sendLateArriveCheck.isChecked()) ? View.VISIBLE : View.GONE);

        lateArriveEdit = (EditText) contentView.findViewById(R.id.editLateArriveAlert);
        this.lateRadio1 = (RadioButton) contentView.findViewById(R.id.rbLate1);
        this.lateRadio2 = (RadioButton) contentView.findViewById(R.id.rbLate2);
        this.lateRadio3 = (RadioButton) contentView.findViewById(R.id.rbLate3);
        this.lateRadio4 = (RadioButton) contentView.findViewById(R.id.rbLate4);

        // Tags are Integer minutes. The click handlers and renderEta unbox them with (int) casts.
        this.lateRadio1.setTag(30);
        this.lateRadio2.setTag(60);
        this.lateRadio3.setTag(120);
        this.lateRadio4.setTag(300);

        this.lateRadio1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateMinutes = (int) lateRadio1.getTag();
                renderEta(eta);
            }
        });
        this.lateRadio2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateMinutes = (int) lateRadio2.getTag();
                renderEta(eta);
            }
        });
        this.lateRadio3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateMinutes = (int) lateRadio3.getTag();
                renderEta(eta);
            }
        });
        this.lateRadio4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateMinutes = (int) lateRadio4.getTag();
                renderEta(eta);
            }
        });

        // The first ETA render happens here. Every view it touches, from etaText and the ETA
        // checkbox to the late-arrival views, has been found by this point.
        renderEta(this.eta);

        // Scheduled Time adjustment buttons
        this.minusMinuteButton = (Button) contentView.findViewById(R.id.btnMinusMinute);
        this.plusMinuteButton = (Button) contentView.findViewById(R.id.btnPlusMinute);
        this.minusHourButton = (Button) contentView.findViewById(R.id.btnMinusHour);
        this.plusHourButton = (Button) contentView.findViewById(R.id.btnPlusHour);
        this.minusDateButton = (Button) contentView.findViewById(R.id.btnMinusDate);
        this.plusDateButton = (Button) contentView.findViewById(R.id.btnPlusDate);
        this.minusMonthButton = (Button) contentView.findViewById(R.id.btnMinusMonth);
        this.plusMonthButton = (Button) contentView.findViewById(R.id.btnPlusMonth);
        this.minusYearButton = (Button) contentView.findViewById(R.id.btnMinusYear);
        this.plusYearButton = (Button) contentView.findViewById(R.id.btnPlusYear);
        this.clearDatetimeButton = (Button) contentView.findViewById(R.id.btnClearDatetime);
        // The month and year rows are hidden, so only the minute, hour and day steps can be used.
        TableRow rowYear = (TableRow) contentView.findViewById(R.id.trMonth);
        rowYear.setVisibility(View.GONE);
        rowYear = (TableRow) contentView.findViewById(R.id.trYear);
        rowYear.setVisibility(View.GONE);
        // Steps are in milliseconds: 300000 is 5 minutes, 3600000 is 1 hour, 86400000 is 1 day,
        // 2592000000 is 30 days and 31536000000 is 365 days.
        ButtonTagHelper.setButtonTag(this.clock, -300000L, this.minusMinuteButton);
        ButtonTagHelper.setButtonTag(this.clock, 300000L, this.plusMinuteButton);
        ButtonTagHelper.setButtonTag(this.clock, -3600000L, this.minusHourButton);
        ButtonTagHelper.setButtonTag(this.clock, 3600000L, this.plusHourButton);
        ButtonTagHelper.setButtonTag(this.clock, -86400000L, this.minusDateButton);
        ButtonTagHelper.setButtonTag(this.clock, 86400000L, this.plusDateButton);
        ButtonTagHelper.setButtonTag(this.clock, -2592000000L, this.minusMonthButton);
        ButtonTagHelper.setButtonTag(this.clock, 2592000000L, this.plusMonthButton);
        ButtonTagHelper.setButtonTag(this.clock, -31536000000L, this.minusYearButton);
        ButtonTagHelper.setButtonTag(this.clock, 31536000000L, this.plusYearButton);
        // A null tag makes adjustClickListener clear the ETA.
        this.clearDatetimeButton.setTag(null);

        this.minusMinuteButton.setOnClickListener(this.adjustClickListener);
        this.plusMinuteButton.setOnClickListener(this.adjustClickListener);
        this.minusHourButton.setOnClickListener(this.adjustClickListener);
        this.plusHourButton.setOnClickListener(this.adjustClickListener);
        this.minusDateButton.setOnClickListener(this.adjustClickListener);
        this.plusDateButton.setOnClickListener(this.adjustClickListener);
        this.minusMonthButton.setOnClickListener(this.adjustClickListener);
        this.plusMonthButton.setOnClickListener(this.adjustClickListener);
        this.minusYearButton.setOnClickListener(this.adjustClickListener);
        this.plusYearButton.setOnClickListener(this.adjustClickListener);
        this.clearDatetimeButton.setOnClickListener(this.adjustClickListener);

        this.enableSmsCheck = (CheckBox) contentView.findViewById(R.id.cbEnableSMS);
        // Starts unchecked, but the final renderSelectGotoSmsFields sets it from smsEnabled.
        this.enableSmsCheck.setChecked(false);
        this.enableSmsCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flipping the field and re-rendering keeps the checkbox and the recipient section
                // in step.
                smsEnabled = !smsEnabled;
                renderSelectGotoSmsFields();
            }
        });

        this.smsEnabledLayout = (LinearLayout) contentView.findViewById(R.id.llEnabledSMS);
        this.smsNameText = (TextView) contentView.findViewById(R.id.txtNameForSMS);
        this.smsPhoneEdit = (EditText) contentView.findViewById(R.id.editPhoneNumberForSMS);
        TextView searchPhoneText = (TextView) contentView.findViewById(R.id.txtSearchPhone);
        searchPhoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the contact-source panel. The phone edit is enabled exactly while the
                // panel is open.
                searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE
                        ? View.GONE
                        : View.VISIBLE
                );
                smsPhoneEdit.setEnabled(searchLayout.getVisibility() == View.VISIBLE);
            }
        });
        this.searchLayout = (LinearLayout) contentView.findViewById(R.id.llSearch);
        this.toPlaceText = (TextView) contentView.findViewById(R.id.txtToPlace);
        this.toPlaceText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click starts a new UpdatePlaceSmsTask. updateInProgress decides whether its
                // background work runs.
                UpdatePlaceSmsTask task = new UpdatePlaceSmsTask();
                task.execute("");
            }
        });
        this.fromPlaceText = (TextView) contentView.findViewById(R.id.txtFromPlace);
        this.fromPlaceText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the contact copied from the selected place, locks the phone edit and closes
                // the panel.
                smsRecipientName = contactName;
                smsRecipientPhone = contactPhone;
                renderSelectGotoSmsFields();
                searchLayout.setVisibility(View.GONE);
                smsPhoneEdit.setEnabled(false);
            }
        });
        TextView fromContactsPhoneText = (TextView) contentView.findViewById(R.id.txtFromContacts);
        fromContactsPhoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A SearchContactsDialog is created only when none is held by app.groupManager.
                if (JourneyDialog.this.app.groupManager == null) {
                    new SearchContactsDialog(journeyData);
                }

                // showDialog is called on app.groupManager, which must be non-null by this point.
                JourneyDialog.this.app.groupManager.showDialog(applyContactRunnable, 0, null);

                searchLayout.setVisibility(View.GONE);
                smsPhoneEdit.setEnabled(false);
            }
        });

        this.sendStartSmsCheck = (CheckBox) contentView.findViewById(R.id.cbSendStartSMS);
        this.sendStartSmsCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This toggle and the ones for the near-place and end texts each flip their flag
                // and re-render, so the checkbox state always comes from the field.
                startSmsEnabled = !startSmsEnabled;
                renderSelectGotoSmsFields();
            }
        });
        this.startSmsEdit = (EditText) contentView.findViewById(R.id.editStartSMS);

        this.nearPlaceSmsLayout = (LinearLayout) contentView.findViewById(R.id.llNearPlaceSMS);

        this.sendNearPlaceSmsCheck = (CheckBox) contentView.findViewById(R.id.cbSendNearPlaceSMS);
        this.sendNearPlaceSmsCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearPlaceSmsEnabled = !nearPlaceSmsEnabled;
                renderSelectGotoSmsFields();
            }
        });
        this.nearPlaceSmsDetailLayout = (LinearLayout) contentView.findViewById(R.id.llNearPlaceSMSdetail);
        // Set from the checkbox's state at this point. renderSelectGotoSmsFields keeps it in step
        // afterwards.
        this.nearPlaceSmsDetailLayout.setVisibility((sendNearPlaceSmsCheck.isChecked()) ? View.VISIBLE : View.GONE);
        this.nearPlaceSmsEdit = (EditText) contentView.findViewById(R.id.editNearPlaceSMS);
        this.distanceRadio1 = (RadioButton) contentView.findViewById(R.id.rb1);
        this.distanceRadio2 = (RadioButton) contentView.findViewById(R.id.rb2);
        this.distanceRadio3 = (RadioButton) contentView.findViewById(R.id.rb3);
        this.distanceRadio4 = (RadioButton) contentView.findViewById(R.id.rb4);

        // Tags are Integer metres, unboxed with (int) by the click handlers and by
        // renderSelectGotoSmsFields.
        this.distanceRadio1.setTag(500);
        this.distanceRadio2.setTag(1000);
        this.distanceRadio3.setTag(2000);
        this.distanceRadio4.setTag(5000);

        this.distanceRadio1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each distance radio sets radiusMeters and re-renders, so a $D in the near-place
                // text changes at once.
                radiusMeters = (int) distanceRadio1.getTag();
                renderSelectGotoSmsFields();
            }
        });
        this.distanceRadio2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radiusMeters = (int) distanceRadio2.getTag();
                renderSelectGotoSmsFields();
            }
        });
        this.distanceRadio3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radiusMeters = (int) distanceRadio3.getTag();
                renderSelectGotoSmsFields();
            }
        });
        this.distanceRadio4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radiusMeters = (int) distanceRadio4.getTag();
                renderSelectGotoSmsFields();
            }
        });

        this.sendEndSmsCheck = (CheckBox) contentView.findViewById(R.id.cbSendEndSMS);
        this.sendEndSmsCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endSmsEnabled = !endSmsEnabled;
                renderSelectGotoSmsFields();
            }
        });
        this.endSmsEdit = (EditText) contentView.findViewById(R.id.editEndSMS);

        // show is called again after all wiring, so the dialog is displayed with the listeners in
        // place.
        joinDialog.show();

        // Restore the radio selection from the stored goto mode
        if (this.gotoMode == 0L) {
            // Mode 0 also turns SMS off before the none radio's listener runs.
            this.smsEnabled = false;
            this.selectedRadio = this.noneRadio;
            this.selectedPlace = null;
            this.selectedRadio.performClick();

        } else if (this.gotoMode == 1L) {
            this.selectedRadio = this.freeTextRadio;
            this.selectedPlace = null;
            this.selectedRadio.performClick();

        } else if (this.gotoMode > 1L) {
            this.selectedRadio = this.gotoPlaceRadio;
        }

        // The final SMS render brings every SMS control in line with the stored settings.
        renderSelectGotoSmsFields();

    }

    /**
     * Returns false when free text is chosen but empty, or when goto place is chosen without a
     * place. Both messages are joined when both apply. On failure it shows the messages, closes
     * the list and the adjust panel, turns SMS off and re-renders the SMS fields.
     */
    public final boolean validateInput() {
        boolean result;
        String statusText;

        if (this.freeTextRadio.isChecked() && ViewUtils.textLength(this.freeTextPlaceEdit) == 0) {
            statusText = "Please enter goto text\n";
            result = false;
        }
        else {
            statusText = "";
            result = true;
        }

        if (this.gotoPlaceRadio.isChecked() && this.selectedPlace == null) {
            statusText = TextConcat.concat(statusText, "Please select a place\n");
            result = false;
        }

        if (!result) {
            this.errorText.setText(statusText);
            this.errorText.setVisibility(View.VISIBLE);
            this.journeyListLayout.setVisibility(View.GONE);
            this.datetimeAdjustLayout.setVisibility(View.GONE);
            this.smsEnabled = false;
            renderSelectGotoSmsFields();
        }

        return result;
    }
    //-----------------------------------------------------------------------------------
    // renderEta
    //-----------------------------------------------------------------------------------

    public final void renderEta(Long dateTime) {

        // Shows the ETA as a date line and an interval line, and stores it as the tag and the eta
        // field. Example: at Mon 12:00 an ETA of Mon 13:30 gives "Mon 13:30" and "+ " plus the
        // interval. An ETA more than 7 days away uses the "EEE dd MMM" date instead. An ETA at or
        // before now gives "DUE ..." and "LATE ...". A null ETA gives empty text and an unchecked
        // ETA box.
        String method = String.format("%s.renderETA: ", TAG);

        StringBuilder buf = new StringBuilder();

        if (dateTime != null) {

            long msNow = this.clock.now();
            if (dateTime > msNow) {
                // 604800000 ms is 7 days. Nearer dates show weekday and time, and further ones
                // show weekday, day and month.
                String date = (dateTime - msNow > 604800000L)
                        ? String.format("%s", this.clock.formatDate(dateTime, "EEE dd MMM"))
                        : String.format("%s", this.clock.formatDate(dateTime, "EEE HH:mm"))
                ;

                buf.append(date).append("\n");

                buf.append(String.format("+ %s", this.clock.formatInterval(msNow, dateTime)));
            }
            else {
                // Past ETAs use the same 7-day split, measured backwards from now.
                String date = (msNow - dateTime > 604800000L)
                        ? String.format("DUE %s", this.clock.formatDate(dateTime, "EEE dd MMM"))
                        : String.format("DUE %s", this.clock.formatDate(dateTime, "EEE HH:mm"))
                ;

                buf.append(date).append("\n");

                buf.append(String.format("LATE %s", this.clock.formatInterval(dateTime, msNow)));
            }

            this.enableEtaCheck.setChecked(true);
        }
        else {
            this.enableEtaCheck.setChecked(false);
        }

        // The tag is written first and the field is read back from it, so etaText and eta never
        // differ after a render.
        this.etaText.setTag(dateTime);
        this.etaText.setText(buf.toString());
        this.eta = (Long) this.etaText.getTag();

        // The late radios and the late-arrival controls are refreshed here because every change to
        // them calls renderEta.
        if (this.lateMinutes == (int) this.lateRadio1.getTag()) { this.lateRadio1.setChecked(true); }
        if (this.lateMinutes == (int) this.lateRadio2.getTag()) { this.lateRadio2.setChecked(true); }
        if (this.lateMinutes == (int) this.lateRadio3.getTag()) { this.lateRadio3.setChecked(true); }
        if (this.lateMinutes == (int) this.lateRadio4.getTag()) { this.lateRadio4.setChecked(true); }

        this.sendLateArriveCheck.setChecked(lateArriveEnabled);
        this.lateArriveEdit.setText(lateArriveText);
        this.lateArriveEdit.setVisibility((lateArriveEnabled) ? View.VISIBLE : View.GONE);
        this.lateArriveDetailLayout.setVisibility((this.sendLateArriveCheck.isChecked()) ? View.VISIBLE : View.GONE);
        this.lateArriveAlertLayout.setVisibility(View.GONE);

        // lateArriveText is regenerated from lateArriveFormat on every render, replacing the text
        // loaded from memberRow.
        lateArriveText = formatSms(lateArriveFormat);
    }

    //-----------------------------------------------------------------------------------
    public class UpdatePlaceSmsTask extends AsyncTask<String, Integer, String>  {

        /**
         * Runs the To Place action: onPreExecute shows a progress prompt, doInBackground checks
         * the guard and the network, and onPostExecute hides the progress again.
         */
        public String progressMessage = "Updating...";
        public String hintPrefix = "Update ";

        @Override
        protected String doInBackground(String... params) {
            // Returns a message to show, or null when the network was available and no exception
            // was thrown.
            String method = TAG + ".UpdatePlaceSMS_Task.doInBackground: ";
            String result;
            try {
                result = null;

                // A run that finds updateInProgress set reports that an update is already in
                // progress.
                if (updateInProgress) {
                    result = "Update already in progress.";
                }
                else {

                    updateInProgress = true;

                    if ( !helper.isNetworkAvailable(method) ) {
                        result = "No network connection.";
                    } else {
                        DatabaseHelper.PlaceTable placeList = app.database.placeTable;
                    }
                }

            } catch (Exception e) {
                app.logError(method, e, null);
                result = "Problem with network connection.";
            } finally {
                // finishTask runs whatever happened in the try block.
                helper.finishTask(method);
            }

            // updateInProgress is cleared after each run, once finishTask has been called.
            updateInProgress = false;

            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            String method = TAG + ".UpdatePlaceSMS_Task.onPostExecute: ";
            // Nothing is updated when the main activity is gone.
            if (app.mainActivity != null) {
                try {
                    progressBar.setVisibility(View.GONE);
                    promptText.setVisibility(View.GONE);

                    NewGroupFragment state = app.eventManager;
                    throw null;
                } catch (Exception e) {
                    // On an exception the prompt shows a fixed problem text and the exception is
                    // logged.
                    promptText.setVisibility(View.VISIBLE);
                    promptText.setText("Problem with results.");
                    app.logError(method, e, null);
                }
            }
        }

        // Called before doInBackground() is started - runs on the UI thread
        @Override
        protected void onPreExecute() {
            String method = TAG + ".UpdatePlaceSMS_Task.onPreExecute: ";
            // Nothing is shown when the main activity is gone.
            if (app.mainActivity == null) {
                return;
            }
            try {
                String prompt = this.progressMessage;

                // The error text is hidden while the task runs, and the prompt shows
                // progressMessage.
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                promptText.setVisibility(View.VISIBLE);
                promptText.setText(prompt);
                String hint = this.hintPrefix;
                errorText.setHint(hint);

                // selectedPlace may be null when no place is chosen. The resulting exception is
                // caught and logged, after the progress views have already been shown.
                DatabaseHelper.PlaceTable.PlaceRow geofenceInfo = (DatabaseHelper.PlaceTable.PlaceRow) selectedPlace.getTag();
            } catch (Exception e) { app.logError(method, e, null); }
        }

    }  // End class UpdatePlaceSmsTask

    /**
     * Callback given to showDialog. The contact is applied only when both name and phone are
     * non-null. Posting to journeyView makes the update run on the UI thread whichever thread
     * calls back, and the values are read again when it runs.
     */
    public final Runnable applyContactRunnable = new Runnable() {
        public void run() {
            String method = String.format("%s.Runnable_ApplySelectedContact.run: ", TAG);
            try {
                // Apply the contact only when both name and phone were selected
                SearchContactsDialog picker = app.groupManager;
                if (picker.selectedName != null && picker.selectedPhone != null) {

                    Runnable applyContact = new Runnable() {
                        public void run() {
                            // The picker is looked up again when the posted runnable runs, so the
                            // values come from the picker held at that moment.
                            SearchContactsDialog picker = app.groupManager;
                            smsRecipientName = picker.selectedName;
                            smsRecipientPhone = picker.selectedPhone;

                            renderSelectGotoSmsFields();
                        }
                    };

                    JourneyDialog.this.journeyView.post(applyContact);
                }
            } catch (Exception e) { app.logError(method, e, null); }
        }
    };  //applyContactRunnable
}
