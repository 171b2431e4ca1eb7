/*
 * Drives the dialog for setting, editing or clearing a group's destination, together with an
 * optional ETA, a late-arrival alert and SMS settings for the start, near-place and end messages.
 * showDialog copies group.memberRow into the public fields, decides between editing and a new
 * goto, and then finds and wires every view. Click handlers change those fields and call renderEta
 * and refreshFields to redraw. The ETA itself is held as the tag of arriveEtaToggle and etaText.
 * saveClick and clearClick copy the fields back onto memberRow, update the local goto table, may
 * send an SMS, and start GotoPlaceSaveTask, whose success path ends in closeClick. The render
 * methods touch views that showDialog looks up, so they only work once showDialog has got past
 * that point.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.ButtonTagHelper;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;
import androidx.core.content.ContextCompat;

/**
 * Dialog that sets or edits where a group is going. It holds the place, ETA, late-arrival alert
 * and SMS settings, stores them on group.memberRow and pushes them through dataService.
 */
public class GotoPlaceDialog {
    public final Lev_ThisApplication app;
    public final LocaleActivity host;
    public final LevActivity_Main.MobilityGroup group;

    /**
     * Set only when app.mainActivity is non-null at construction. The save task dereferences it to
     * redraw the group page and to record the goto.
     */
    public TabPageGroupFragment groupFragment;

    public Context context;
    public Resources resources;
    public LevAlertDialog dialog;
    public DatabaseHelper.PlaceTable.PlaceRow place;
    public View selectGotoPlaceLayout;
    public LinearLayout placeLayout, configSmsLayout, showSatNavLayout, enterEtaLayout, datetimeAdjustLayout;
    public LinearLayout lateArriveAlertLayout, lateArriveDetailLayout, nearPlaceSmsLayout, nearPlaceSmsDetailLayout, enabledSmsLayout, endSmsLayout, searchLayout;
    public LinearLayout buttonBarLayout, startSmsLayout;
    public TextView selectGotoPlaceText, etaText, dateAdjustText, titleView;
    public TextView nameForSmsText, errorText, promptText, negativeText, positiveText, googleSmsRestrictionsText, googleMapsDirectionsText, toPlaceText, fromPlaceText;
    public EditText lateArriveAlertEdit, phoneNumberForSmsEdit, startSmsEdit, nearPlaceSmsEdit, endSmsEdit;
    public RadioButton lateRadio1, lateRadio2, lateRadio3, lateRadio4;
    public ToggleButton arriveEtaToggle, editEtaToggle, sendLateArriveAlertToggle, editModeToggle, enableSmsToggle, sendStartSmsToggle, sendNearPlaceSmsToggle, sendEndSmsToggle, showSatNavToggle, placeToggle;
    public ToggleButton distanceToggle1, distanceToggle2, distanceToggle3, distanceToggle4;
    public Button clearDatetimeButton, minusButton, plusButton, plusMinuteButton, minusMinuteButton, plusHourButton, minusHourButton, plusDateButton, minusDateButton, plusMonthButton, minusMonthButton, plusYearButton, minusYearButton;
    public ProgressBar progressBar;
    public SeekBar dateAdjustSeekBar;
    /**
     * Theme passed to StyleHelper and ConfirmDialog2. It falls back to app.settings.defaultStyleId
     * when the group has no tab page. It stays null when no main activity existed at construction.
     */
    public Long styleId;
    /**
     * Gives the save tasks their connection checks and remote calls. Both tasks release the
     * connection in a finally block.
     */
    public LevDbSync dataService = null;
    /**
     * Set in GotoPlaceSaveTask.onPostExecute from showSatNavToggle after a successful save.
     * closeClick then reads it to decide whether to launch navigation to the place.
     */
    public boolean satNavChecked = false;
    public final DateUtils timeHelper;

    public String dialogTitle, freeTextStatus;
    public String updateLog;
    /**
     * 0 means no goto is set. placeId 1 selects the free-text start and end templates. Only ids
     * above 1 are recorded through recordGoto, and the SMS panel needs an id above 0.
     */
    public Long placeId = 0L;
    /**
     * Null means no ETA. The value shown on screen lives in the tags of arriveEtaToggle and
     * etaText, and renderEta and saveClick copy it back into this field.
     */
    public Long etaMillis;
    /**
     * Captured once in showDialog. The seek bar, the "now + span" label and updateSeekBar all
     * measure from this instant rather than from the live clock, so their offsets stay fixed while
     * the dialog is open.
     */
    public long nowMillis;

    public boolean lateArriveAlertEnabled = true;
    public String lateArriveTemplate = "", lateArriveMessage = "";
    /**
     * Matches one of the late radio tags (30, 60, 120 or 300). renderEta checks the matching
     * radio, and a value outside that set leaves every radio unchanged.
     */
    public long lateArriveMinutes = 60L;

    public boolean smsEnabled = false;
    public String smsRecipientName = "", smsRecipientNumber = "";

    /**
     * These flags are flipped by their toggles, stored on memberRow as 1L or 0L, and read back in
     * showDialog with != 0.
     */
    public boolean startSmsEnabled = true, nearPlaceSmsEnabled = true, endSmsEnabled = false;
    public String startFreetextTemplate = "", startTemplate = "", startSmsMessage = "";
    public String nearPlaceTemplate = "", nearPlaceMessage = "";
    /**
     * The near-place distance in metres. formatSms renders it as km, and refreshFields checks
     * whichever distance toggle has the equal tag (500, 1000, 2000 or 5000).
     */
    public long nearPlaceDistance = 1000;
    public String endFreetextTemplate = "", endTemplate = "", endSmsMessage = "";

    /**
     * Placeholders are expanded by formatSms. showDialog replaces these literals with string
     * resources before any template is used.
     */
    public String defaultLateArriveTemplate = "$G : $m : late arriving $P";
    public String defaultStartFreetextTemplate = "$G : $m : $F until $E", defaultStartTemplate = "$G : $m : will arrive $P at $E";
    public String defaultNearPlaceTemplate = "$G : $m : Less than $D from $P";
    public String defaultEndFreetextTemplate = "$G : $m : $F finished at $A", defaultEndTemplate = "$G : $m : arrived $P at $A";

    /**
     * Each flag guards against a second save of the same kind running at once. doInBackground sets
     * it before the remote call and clears it before returning.
     */
    public boolean gotoPlaceSaving = false, placeSmsSaving = false;

    /**
     * placeAddress fills $P and placeName fills $p. fromPlaceName and fromPlaceNumber hold the
     * place's contact, which the "from place" link copies into the SMS recipient.
     */
    public String placeName, placeAddress, fromPlaceName, fromPlaceNumber;

    /**
     * Builds the helper state and shows the dialog at once. Any exception, including those thrown
     * from inside showDialog, is logged rather than thrown to the caller.
     */
    public GotoPlaceDialog(DatabaseHelper.PlaceTable.PlaceRow placeRow, final LevActivity_Main.MobilityGroup groupToSend, LocaleActivity activity) {
        String m_PopupFunctionName = "Dialog_GotoPlace".concat(".NEW: ");
        // The application context is used for resources, and the application object is obtained
        // from it. The host activity passed in is kept separately because the dialog is built on
        // it.
        this.context = LocaleHelper.appContext;
        this.resources = context.getResources();
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.timeHelper = app.dateUtils;
        host = activity;
        place = placeRow;
        group = groupToSend;
        // refreshStatus runs before the group's tab page is read. Without a main activity, both
        // groupFragment and styleId stay null.
        if (app.mainActivity != null) {
            app.mainActivity.refreshStatus();
            groupFragment = group.tabPage;
            styleId = groupFragment != null ? groupFragment.themeColour : Long.valueOf(app.settings.defaultStyleId);
        }
        try {
            // Uses the application's current connection flags. The same instance serves every save
            // task started from this dialog.
            dataService = new LevDbSync(app.connectionFlags, app);
            if (app.isLocationEnabled) {
                defaultNearPlaceTemplate = resources.getString(R.string.goto_default_sms_near_transport_only);
            }
            // Everything from loading the row to wiring the views happens here, so a constructed
            // object always has a shown dialog unless showDialog returned early or threw.
            showDialog();
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
    }

    /**
     * Re-reads the selected place into the fields and redraws the whole dialog through
     * renderSelectGotoPlaceFields. Exceptions are logged so that the save and clear paths can
     * carry on.
     */
    public final void applyFieldChanges() {
        String m_PopupFunctionName = String.format("%s.ApplyFieldChanges: ", "Dialog_GotoPlace");
        try {
            renderSelectGotoPlaceFields();
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
    }

    /**
     * Ends the current goto. It may send the end SMS, resets the place to "none", writes every
     * field back to memberRow and the local goto table, and then starts the remote save task. If
     * any step throws, the later steps are skipped and the error is logged.
     */
    public void clearClick() {
        String m_PopupFunctionName = String.format("%s.ClearClick: ", "Dialog_GotoPlace");
        try {
            app.logAction(m_PopupFunctionName, "action ClearClick", AppLogger.actionCode, m_PopupFunctionName.hashCode());
            applyFieldChanges();
            // The ETA is cleared before rendering so the toggle and text tags become null. Later
            // renders that read the tags then see no ETA.
            etaMillis = null;
            renderEta(etaMillis);
            Long clearedAt = null;
            // The end SMS goes out only from the driver app, with a current place, a recipient
            // number, a non-empty end message, and both SMS and end SMS enabled.
            if (app.isDriverApp && (placeId > 0) && (smsRecipientNumber.length() > 0) && (endSmsMessage.length() > 0) && smsEnabled && endSmsEnabled) {
                // The message is rebuilt from the template at send time so that $A holds the
                // current time. placeId 1 uses the free-text template, for example "$F finished at
                // $A".
                endSmsMessage = (placeId == 1) ? formatSms(endFreetextTemplate) : formatSms(endTemplate);
                Lev_ThisApplication.SendSmsTask sendTask = app.new SendSmsTask(smsRecipientNumber, endSmsMessage);
                app.runInBackground(sendTask);
                // Set only when an SMS was queued. Otherwise clearedAt is stored as null.
                clearedAt = timeHelper.nowMillis();
            }
            // place is set to null before rendering. Otherwise renderSelectGotoPlaceFields would
            // copy the old place's id and name back into the fields.
            placeId = 0L;
            placeName = resources.getString(R.string.goto_none);
            place = null;
            renderSelectGotoPlaceFields();
            // Copies the same fields saveClick copies. placeAddress and the from-place contact
            // keep their values from before the clear.
            group.memberRow.placeId = placeId;
            group.memberRow.placeName = placeName;
            group.memberRow.placeAddress = placeAddress;
            group.memberRow.fromPlaceName = fromPlaceName;
            group.memberRow.fromPlaceNumber = fromPlaceNumber;
            group.memberRow.freeTextStatus = freeTextStatus;
            group.memberRow.etaMillis = etaMillis;
            // Booleans are stored as 1L or 0L. showDialog turns them back into booleans with != 0.
            group.memberRow.lateArriveAlert = lateArriveAlertEnabled ? 1L : 0L;
            group.memberRow.startPlaceId = null;
            group.memberRow.lateArriveTemplate = lateArriveTemplate;
            group.memberRow.lateArriveMessage = lateArriveMessage;
            group.memberRow.lateArriveMinutes = lateArriveMinutes;
            group.memberRow.smsEnabled = smsEnabled ? 1L : 0L;
            group.memberRow.smsRecipientName = smsRecipientName;
            group.memberRow.smsRecipientNumber = smsRecipientNumber;
            group.memberRow.startSmsEnabled = startSmsEnabled ? 1L : 0L;
            group.memberRow.savedAt = null;
            group.memberRow.startTemplate = startTemplate;
            group.memberRow.startFreetextTemplate = startFreetextTemplate;
            group.memberRow.startSmsMessage = startSmsMessage;
            group.memberRow.nearPlaceSmsEnabled = nearPlaceSmsEnabled ? 1L : 0L;
            group.memberRow.endPlaceId = null;
            group.memberRow.nearPlaceTemplate = nearPlaceTemplate;
            group.memberRow.nearPlaceMessage = nearPlaceMessage;
            group.memberRow.nearPlaceDistance = nearPlaceDistance;
            group.memberRow.endSmsEnabled = endSmsEnabled ? 1L : 0L;
            group.memberRow.clearedAt = clearedAt;
            group.memberRow.endTemplate = endTemplate;
            group.memberRow.endFreetextTemplate = endFreetextTemplate;
            group.memberRow.endSmsMessage = endSmsMessage;
            // The local row is written before the remote save starts, so local data shows the
            // cleared state even if the network call fails.
            app.database.gotoTable.update(group.memberRow);
            // An AsyncTask runs its callbacks on the UI thread. The single empty-string argument
            // is not read by doInBackground.
            GotoPlaceSaveTask gotoTask = new GotoPlaceSaveTask();
            gotoTask.execute("");
            // Redraws the places menu at once, without waiting for the asynchronous save.
            group.tabPage.groupHeader.placesSection.renderMenuButtons();
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
    }

    /**
     * Dismisses the dialog and may hand off to navigation. It then always resets the places
     * section to no selection and redraws its menu buttons.
     */
    public void closeClick() {
        String m_PopupFunctionName = String.format("%s.CloseClick: ", "Dialog_GotoPlace");
        try {
            app.logAction(m_PopupFunctionName, "action CloseClick", AppLogger.actionCode, m_PopupFunctionName.hashCode());
            dialog.dismiss();
            // satNavChecked is only set after a successful save with placeId above 1. In that case
            // the place is selected so navigateToPlace targets it before the selection is reset.
            if (satNavChecked) {
                group.tabPage.groupHeader.placesSection.selectPlace(placeId, false);
                group.tabPage.groupHeader.placesSection.navigateToPlace();
            }
            // The reset runs whether or not navigation started, so the menu never stays on the
            // place chosen for this dialog.
            group.tabPage.groupHeader.placesSection.selectPlace(0L, false);
            group.tabPage.groupHeader.placesSection.selectedItem = null;
            group.tabPage.groupHeader.placesSection.renderMenuButtons();
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
    }

    // Expands the $-placeholders of an SMS template; an unknown placeholder is kept as written
    public final String formatSms(String text) {
        // Stays empty if the loop throws, so a failed expansion returns "" instead of partial
        // text.
        String formattedText = "";
        String m_PopupFunctionName = String.format("%s.FormatSMS: ", "Dialog_GotoPlace");
        try {
            StringBuilder out = new StringBuilder();
            char c;
            // Placeholders: $G description, $g group name, $m and $M member names, $P address, $p
            // place name, $F free-text status, $A now, $E ETA, $D distance. For example, "$G : $m"
            // with description "Blue" and member "Ann" gives "Blue : Ann".
            for (int i = 0, len = text.length(); i < len; i++) {

                c = text.charAt(i);
                if (c == '$') {
                    // The index is advanced past the letter. A '$' at the end of the text makes
                    // charAt throw, so the whole call returns "" after logging.
                    c = text.charAt(++i);
                    switch (c) {
                        case 'G':
                            out.append(group.description);
                            continue;
                        case 'g':
                            out.append(group.groupName);
                            continue;
                        case 'm':
                            out.append(group.tabPage.groupHeader.appState.memberName);
                            continue;
                        case 'M':
                            out.append(group.tabPage.groupHeader.appState.memberShortName);
                            continue;
                        case 'P':
                            out.append(placeAddress);
                            continue;
                        case 'p':
                            out.append(placeName);
                            continue;
                        case 'F':
                            out.append(freeTextStatus);
                            continue;
                        case 'A':
                            out.append(timeHelper.formatDateTimeShort(timeHelper.nowMillis(), ""));
                            continue;
                        case 'E':
                            // Formats the ETA, passing the unknown-time string as the second
                            // argument.
                            out.append(timeHelper.formatDateTimeShort(etaMillis, resources.getString(R.string.goto_unknown_time)));
                            continue;
                        // Whole kilometres are shown from 1000 m up: 2500 becomes "2km" because of
                        // integer division. Below that, one decimal place is shown: 500 becomes
                        // "0.5km".
                        case 'D':
                            if (nearPlaceDistance >= 1000) {
                                out.append(String.format(app.locale, "%dkm", (nearPlaceDistance / 1000)));
                            } else {
                                out.append(String.format(app.locale, "%.1fkm", (nearPlaceDistance / 1000f)));
                            }
                            continue;
                        // "$$" falls through to the append below and yields one literal '$'.
                        case '$':
                            break;
                        // An unknown letter keeps its '$', and the letter is appended after the
                        // switch, so "$x" stays "$x".
                        default:
                            out.append('$');
                            break;
                    }
                }
                out.append(c);
            }
            formattedText = out.toString();
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
        return formattedText;
    }

    /**
     * Saves the current goto. It rebuilds the fields from the view, copies them onto memberRow,
     * may send the start SMS, updates the local goto table, and then starts the remote save.
     * clearedAt is reset to null here because the goto is active again.
     */
    public void saveClick() {
        String m_PopupFunctionName = String.format("%s.SaveClick: ", "Dialog_GotoPlace");
        try {
            app.logAction(m_PopupFunctionName, "action SaveClick", AppLogger.actionCode, m_PopupFunctionName.hashCode());
            applyFieldChanges();
            // The ETA is taken from the toggle's tag, which renderEta keeps in step with the
            // adjust buttons and the seek bar. The etaMillis field may lag behind it.
            etaMillis = (Long) arriveEtaToggle.getTag();
            group.memberRow.placeId = placeId;
            group.memberRow.placeName = placeName;
            group.memberRow.placeAddress = placeAddress;
            group.memberRow.fromPlaceName = fromPlaceName;
            group.memberRow.fromPlaceNumber = fromPlaceNumber;
            group.memberRow.freeTextStatus = freeTextStatus;
            group.memberRow.etaMillis = etaMillis;
            group.memberRow.lateArriveAlert = lateArriveAlertEnabled ? 1L : 0L;
            group.memberRow.startPlaceId = null;
            group.memberRow.lateArriveTemplate = lateArriveTemplate;
            group.memberRow.lateArriveMessage = lateArriveMessage;
            group.memberRow.lateArriveMinutes = lateArriveMinutes;
            group.memberRow.smsEnabled = smsEnabled ? 1L : 0L;
            group.memberRow.smsRecipientName = smsRecipientName;
            group.memberRow.smsRecipientNumber = smsRecipientNumber;
            group.memberRow.startSmsEnabled = startSmsEnabled ? 1L : 0L;
            group.memberRow.savedAt = null;
            group.memberRow.startTemplate = startTemplate;
            group.memberRow.startFreetextTemplate = startFreetextTemplate;
            group.memberRow.startSmsMessage = startSmsMessage;
            group.memberRow.nearPlaceSmsEnabled = nearPlaceSmsEnabled ? 1L : 0L;
            group.memberRow.endPlaceId = null;
            group.memberRow.nearPlaceTemplate = nearPlaceTemplate;
            group.memberRow.nearPlaceMessage = nearPlaceMessage;
            group.memberRow.nearPlaceDistance = nearPlaceDistance;
            group.memberRow.endSmsEnabled = endSmsEnabled ? 1L : 0L;
            group.memberRow.clearedAt = null;
            group.memberRow.endTemplate = endTemplate;
            group.memberRow.endFreetextTemplate = endFreetextTemplate;
            group.memberRow.endSmsMessage = endSmsMessage;
            // The start SMS needs the driver app, a place, a recipient number, a non-empty start
            // message, and both SMS and start SMS enabled. It mirrors the end-SMS rule in
            // clearClick.
            if (app.isDriverApp && (placeId > 0) && (smsRecipientNumber.length() > 0) && (startSmsMessage.length() > 0) && smsEnabled && startSmsEnabled) {
                // placeId 1 takes the free-text template, for example "$F until $E". Other places
                // take the standard template, which names the address and ETA.
                startSmsMessage = (placeId == 1) ? formatSms(startFreetextTemplate) : formatSms(startTemplate);
                Lev_ThisApplication.SendSmsTask sendTask = app.new SendSmsTask(smsRecipientNumber, startSmsMessage);
                app.runInBackground(sendTask);
                // savedAt records when the start SMS was queued. It stays null when none was sent,
                // because it was nulled a few lines above.
                group.memberRow.savedAt = timeHelper.nowMillis();
            }
            // The start message is recomputed just above, but the memberRow copy was already made
            // earlier in this method, so the row keeps the message as it was before the send.
            app.database.gotoTable.update(group.memberRow);
            GotoPlaceSaveTask gotoTask = new GotoPlaceSaveTask();
            gotoTask.execute("");
            group.tabPage.groupHeader.placesSection.renderMenuButtons();
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
    }

    /**
     * Loads the goto state from group.memberRow and decides between editing the current goto and
     * starting a new one. It then builds, shows and renders the dialog. The templates always come
     * from the string resources; templates saved on the row are not read back.
     */
    public final void showDialog() {
        String m_PopupFunctionName = "Dialog_GotoPlace".concat(".showDialog: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        // Loads the group's registrations before the row is read, for example for the member names
        // that formatSms uses.
        group.loadRegistrations();
        // Fixed reference point for the seek bar and the "now + span" label for as long as the
        // dialog is open.
        nowMillis = timeHelper.nowMillis();
        satNavChecked = false;

        defaultLateArriveTemplate = resources.getString(R.string.goto_default_sms_late_arrival);
        defaultStartFreetextTemplate = resources.getString(R.string.goto_default_sms_start_freetext);
        resources.getString(R.string.goto_default_sms_start_freetext_no_eta);
        defaultStartTemplate = resources.getString(R.string.goto_default_sms_start);
        resources.getString(R.string.goto_default_sms_start_no_eta);
        defaultNearPlaceTemplate = resources.getString(R.string.goto_default_sms_near);
        defaultEndFreetextTemplate = resources.getString(R.string.goto_default_sms_end_freetext);
        defaultEndTemplate = resources.getString(R.string.goto_default_sms_end);

        // The null checks keep the field defaults (placeId 0, 60 late minutes, 1000 m, empty
        // number and message) when the row has no value. The flag fields are unboxed directly, so
        // they must not be null on the row.
        placeId = group.memberRow.placeId == null ? placeId : group.memberRow.placeId;
        placeName = group.memberRow.placeName;
        placeAddress = group.memberRow.placeAddress;
        fromPlaceName = group.memberRow.fromPlaceName;
        fromPlaceNumber = group.memberRow.fromPlaceNumber;
        freeTextStatus = group.memberRow.freeTextStatus;
        etaMillis = group.memberRow.etaMillis;
        lateArriveAlertEnabled = (group.memberRow.lateArriveAlert != 0);
        // Templates always come from the defaults just loaded. Only the rendered messages, such as
        // lateArriveMessage, are taken from the row.
        lateArriveTemplate = defaultLateArriveTemplate;
        lateArriveMessage = group.memberRow.lateArriveMessage;
        lateArriveMinutes = group.memberRow.lateArriveMinutes == null ? lateArriveMinutes : group.memberRow.lateArriveMinutes;
        smsEnabled = (group.memberRow.smsEnabled != 0);
        smsRecipientName = group.memberRow.smsRecipientName;
        smsRecipientNumber = group.memberRow.smsRecipientNumber == null ? smsRecipientNumber : group.memberRow.smsRecipientNumber;
        startSmsEnabled = (group.memberRow.startSmsEnabled != 0);
        startFreetextTemplate = defaultStartFreetextTemplate;
        startTemplate = defaultStartTemplate;
        startSmsMessage = group.memberRow.startSmsMessage == null ? startSmsMessage : group.memberRow.startSmsMessage;
        nearPlaceSmsEnabled = (group.memberRow.nearPlaceSmsEnabled != 0);
        nearPlaceTemplate = defaultNearPlaceTemplate;
        nearPlaceMessage = group.memberRow.nearPlaceMessage;
        nearPlaceDistance = group.memberRow.nearPlaceDistance == null ? nearPlaceDistance : group.memberRow.nearPlaceDistance;
        endSmsEnabled = (group.memberRow.endSmsEnabled != 0);
        endFreetextTemplate = defaultEndFreetextTemplate;
        endTemplate = defaultEndTemplate;
        endSmsMessage = group.memberRow.endSmsMessage;

        // True when an existing goto is being edited. It controls whether the clear (negative)
        // buttons are shown at the end.
        boolean isAddressChange = false;
        // Four cases. There may be a current goto with or without a place passed in, or no current
        // goto with or without a place. Only the last case returns without building a dialog.
        if (placeId != 0) {
            if (place == null) {
                dialogTitle = String.format("%s : %s", resources.getString(R.string.places_menu_edit_goto), placeName);
                isAddressChange = true;
            } else if (placeId.longValue() == place.id.longValue()) {
                dialogTitle = String.format("%s : %s", resources.getString(R.string.places_menu_edit_goto), placeName);
                isAddressChange = true;
            } else {
                // A different place replaces the current goto. Its fields come from the new place,
                // and the ETA is cleared so the old ETA does not carry over.
                placeId = place.id;
                placeName = place.name;
                placeAddress = place.address;
                etaMillis = null;
                dialogTitle = String.format("%s : %s", resources.getString(R.string.places_menu_new_goto), placeName);
            }
        } else {
            // With no current goto and no place to go to there is nothing to show, so the method
            // returns before any view is created.
            if (place == null) return;
            placeId = place.id;
            placeName = place.name;
            placeAddress = place.address;
            etaMillis = null;
            dialogTitle = String.format("%s : %s", resources.getString(R.string.places_menu_goto), placeName);
        }

        // The listeners and buttons are set up on the builder before create(). The later
        // findViewById calls need dialog.mainView from this layout.
        dialog = new LevAlertDialog(host, R.layout.dialog_goto_place);
        dialog.mainDialogBuilder.P.mTitle = null;
        dialog.mainDialogBuilder.P.mView = dialog.mainView;
        dialog.mainDialogBuilder.setPositiveButton(null, null);
        // The builder buttons route clear and close through the same handlers as the in-layout
        // texts below.
        dialog.mainDialogBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearClick();
            }
        });
        dialog.mainDialogBuilder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closeClick();
            }
        });
        dialog.dialog = dialog.mainDialogBuilder.create();
        dialog.show();
        selectGotoPlaceLayout = dialog.mainView.findViewById(R.id.llSelectGotoPlace);
        StyleHelper.applyStyle(styleId, dialog);

        // The save click is attached to the button object directly instead of through the
        // builder's positive listener, which was set to null above.
        dialog.mainPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClick();
            }
        });
        selectGotoPlaceText = dialog.mainView.findViewById(R.id.txtSelectGotoPlace);
        selectGotoPlaceText.setVisibility(View.GONE);
        errorText = (TextView) dialog.mainView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        promptText = (TextView) dialog.mainView.findViewById(R.id.txtPrompt);
        promptText.setVisibility(View.GONE);
        progressBar = (ProgressBar) dialog.mainView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        titleView = (TextView) dialog.mainView.findViewById(R.id.tvTitleText);
        titleView.setText(dialogTitle);
        LinearLayout m_titleRow = dialog.mainView.findViewById(R.id.llTitleRow);
        // Tapping the title dismisses the dialog without going through closeClick, so the places
        // section selection is not reset on this path.
        m_titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonBarLayout = dialog.mainView.findViewById(R.id.llButtonBar);
        buttonBarLayout.setVisibility(View.VISIBLE);
        negativeText = dialog.mainView.findViewById(R.id.tvDialogNegative);
        // The button bar is hidden before clearing so it cannot be tapped twice while the save
        // task runs.
        negativeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonBarLayout.setVisibility(View.GONE);
                positiveText.setVisibility(View.GONE);
                negativeText.setVisibility(View.GONE);
                clearClick();
            }
        });
        negativeText.setVisibility(View.GONE);
        positiveText = dialog.mainView.findViewById(R.id.tvDialogPositive);
        positiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonBarLayout.setVisibility(View.GONE);
                positiveText.setVisibility(View.GONE);
                negativeText.setVisibility(View.GONE);
                saveClick();
            }
        });
        positiveText.setVisibility(View.VISIBLE);

        placeLayout = dialog.mainView.findViewById(R.id.llPlace);
        placeLayout.setVisibility(View.GONE);
        placeToggle = dialog.mainView.findViewById(R.id.tbPlace);
        configSmsLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llConfigSMS);
        configSmsLayout.setVisibility(View.GONE);
        showSatNavLayout = dialog.mainView.findViewById(R.id.llShowSatNav);
        showSatNavLayout.setVisibility(View.VISIBLE);
        enterEtaLayout = dialog.mainView.findViewById(R.id.llEnterETA);
        enterEtaLayout.setVisibility(View.GONE);
        datetimeAdjustLayout = dialog.mainView.findViewById(R.id.llDatetimeAdjust);
        datetimeAdjustLayout.setVisibility(View.GONE);

        // Only when a place was passed in. The local lookup is posted to the layout's queue, so it
        // runs after showDialog finishes.
        if (place != null) {
            GetMyGroupPlace_FromLocal();
        }
        googleMapsDirectionsText = (TextView) dialog.mainView.findViewById(R.id.txtGoogleMapsShoutsDirections);
        showSatNavToggle = dialog.mainView.findViewById(R.id.tbShowSatNav);
        showSatNavToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                googleMapsDirectionsText.setVisibility(showSatNavToggle.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        // Satellite navigation starts unchecked on every opening. Its state is only read after a
        // successful save.
        showSatNavToggle.setChecked(false);
        app.setToggleIcon(showSatNavToggle);
        googleMapsDirectionsText.setVisibility(showSatNavToggle.isChecked() ? View.VISIBLE : View.GONE);

        arriveEtaToggle = dialog.mainView.findViewById(R.id.tbArriveETA);
        // Checking opens the adjuster and takes the tagged ETA, or now plus 3,600,000 ms (one
        // hour) when none is set. Unchecking renders null, which clears the ETA.
        arriveEtaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                if (tb.isChecked()) {
                    datetimeAdjustLayout.setVisibility(View.VISIBLE);
                    etaMillis = (Long) arriveEtaToggle.getTag();
                    if (etaMillis == null) {
                        etaMillis = timeHelper.nowMillis() + 3600000L;
                    }
                    renderEta(etaMillis);
                } else {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                    renderEta(null);
                }
            }
        });
        arriveEtaToggle.setChecked(false);
        app.setToggleIcon(arriveEtaToggle);

        // The text toggles the adjuster's visibility. It only sets a default ETA when opening, and
        // never clears the ETA when closing.
        TextView tvAdjETA = dialog.mainView.findViewById(R.id.txtAdjETA);
        tvAdjETA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datetimeAdjustLayout.getVisibility() != View.VISIBLE) {
                    datetimeAdjustLayout.setVisibility(View.VISIBLE);
                    etaMillis = (Long) etaText.getTag();
                    if (etaMillis == null) {
                        etaMillis = timeHelper.nowMillis() + 3600000L;
                    }
                    renderEta(etaMillis);
                } else {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                }
                refreshFields();
            }
        });

        // Hidden at start. Its tag and texts are still kept up to date by renderEta. When clicked
        // it tracks whether the adjuster is open.
        editEtaToggle = dialog.mainView.findViewById(R.id.tbEditETA);
        editEtaToggle.setVisibility(View.GONE);
        editEtaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datetimeAdjustLayout.getVisibility() != View.VISIBLE) {
                    datetimeAdjustLayout.setVisibility(View.VISIBLE);
                    editEtaToggle.setChecked(true);
                    etaMillis = (Long) etaText.getTag();
                    if (etaMillis == null) {
                        etaMillis = timeHelper.nowMillis() + 3600000L;
                    }
                    renderEta(etaMillis);
                } else {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                    editEtaToggle.setChecked(false);
                }
                refreshFields();
            }
        });
        TextView tvEditETA = dialog.mainView.findViewById(R.id.txtEditETA);
        tvEditETA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datetimeAdjustLayout.getVisibility() != View.VISIBLE) {
                    datetimeAdjustLayout.setVisibility(View.VISIBLE);
                    etaMillis = (Long) etaText.getTag();
                    if (etaMillis == null) {
                        etaMillis = timeHelper.nowMillis() + 3600000L;
                    }
                    renderEta(etaMillis);
                } else {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                }
                refreshFields();
            }
        });

        etaText = (TextView) dialog.mainView.findViewById(R.id.txtETA);
        lateArriveAlertLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llLateArriveAlert);
        lateArriveAlertLayout.setVisibility(View.GONE);
        sendLateArriveAlertToggle = (ToggleButton) dialog.mainView.findViewById(R.id.tbSendLateArriveAlert);
        // Flips the field rather than reading the toggle. renderEta then sets the toggle from the
        // field, so the two cannot drift apart.
        sendLateArriveAlertToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                lateArriveAlertEnabled = !lateArriveAlertEnabled;
                renderEta(etaMillis);
            }
        });
        app.setToggleIcon(sendLateArriveAlertToggle);
        lateArriveDetailLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llLateArriveAlertdetail);
        lateArriveDetailLayout.setVisibility(sendLateArriveAlertToggle.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveAlertEdit = (EditText) dialog.mainView.findViewById(R.id.editLateArriveAlert);
        lateRadio1 = (RadioButton) dialog.mainView.findViewById(R.id.rbLate1);
        lateRadio2 = (RadioButton) dialog.mainView.findViewById(R.id.rbLate2);
        lateRadio3 = (RadioButton) dialog.mainView.findViewById(R.id.rbLate3);
        lateRadio4 = (RadioButton) dialog.mainView.findViewById(R.id.rbLate4);
        // Tags are boxed Integers in minutes. The click handlers and renderEta cast them back with
        // (int).
        lateRadio1.setTag(30);
        lateRadio2.setTag(60);
        lateRadio3.setTag(120);
        lateRadio4.setTag(300);
        // Each radio stores its minutes and re-renders. renderEta also recomputes
        // lateArriveMessage from the template.
        lateRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateArriveMinutes = (int) lateRadio1.getTag();
                renderEta(etaMillis);
            }
        });
        lateRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateArriveMinutes = (int) lateRadio2.getTag();
                renderEta(etaMillis);
            }
        });
        lateRadio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateArriveMinutes = (int) lateRadio3.getTag();
                renderEta(etaMillis);
            }
        });
        lateRadio4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateArriveMinutes = (int) lateRadio4.getTag();
                renderEta(etaMillis);
            }
        });

        dateAdjustText = (TextView) dialog.mainView.findViewById(R.id.txtDateAdjust);
        dateAdjustText.setVisibility(View.GONE);
        minusButton = dialog.mainView.findViewById(R.id.btnMinus);
        plusButton = dialog.mainView.findViewById(R.id.btnPlus);
        // Each adjust button carries its step in milliseconds as its tag (here ±300,000 ms, five
        // minutes). adjustClickListener expects the tag to be a Long or null.
        ButtonTagHelper.setButtonTag(timeHelper,-300000L, minusButton);
        ButtonTagHelper.setButtonTag(timeHelper,300000L, plusButton);
        minusButton.setOnClickListener(adjustClickListener);
        plusButton.setOnClickListener(adjustClickListener);
        minusButton.setOnLongClickListener(adjustLongClickListener);
        plusButton.setOnLongClickListener(adjustLongClickListener);
        dateAdjustSeekBar = (SeekBar) dialog.mainView.findViewById(R.id.sbDateAdjust);
        dateAdjustSeekBar.setOnSeekBarChangeListener(dateAdjustListener);
        updateSeekBar(etaMillis);
        renderEta(etaMillis);

        minusMinuteButton = dialog.mainView.findViewById(R.id.btnMinusMinute);
        plusMinuteButton = dialog.mainView.findViewById(R.id.btnPlusMinute);
        minusHourButton = dialog.mainView.findViewById(R.id.btnMinusHour);
        plusHourButton = dialog.mainView.findViewById(R.id.btnPlusHour);
        minusDateButton = dialog.mainView.findViewById(R.id.btnMinusDate);
        plusDateButton = dialog.mainView.findViewById(R.id.btnPlusDate);
        minusMonthButton = dialog.mainView.findViewById(R.id.btnMinusMonth);
        plusMonthButton = dialog.mainView.findViewById(R.id.btnPlusMonth);
        minusYearButton = dialog.mainView.findViewById(R.id.btnMinusYear);
        plusYearButton = dialog.mainView.findViewById(R.id.btnPlusYear);
        clearDatetimeButton = dialog.mainView.findViewById(R.id.btnClearDatetime);
        // The month and year rows are hidden, although their buttons are still tagged and wired.
        TableRow trMonth = (TableRow) dialog.mainView.findViewById(R.id.trMonth);
        TableRow trYear = (TableRow) dialog.mainView.findViewById(R.id.trYear);
        trMonth.setVisibility(View.GONE);
        trYear.setVisibility(View.GONE);
        // Steps: 300,000 ms is 5 minutes, 3,600,000 ms is 1 hour, and 86,400,000 ms is 1 day.
        ButtonTagHelper.setButtonTag(timeHelper,-300000L, minusMinuteButton);
        ButtonTagHelper.setButtonTag(timeHelper,300000L, plusMinuteButton);
        ButtonTagHelper.setButtonTag(timeHelper,-3600000L, minusHourButton);
        ButtonTagHelper.setButtonTag(timeHelper,3600000L, plusHourButton);
        ButtonTagHelper.setButtonTag(timeHelper,-86400000L, minusDateButton);
        ButtonTagHelper.setButtonTag(timeHelper,86400000L, plusDateButton);
        // The month step is a fixed 30 days (2,592,000,000 ms) and the year step is a fixed 365
        // days (31,536,000,000 ms), not calendar units.
        ButtonTagHelper.setButtonTag(timeHelper,-2592000000L, minusMonthButton);
        ButtonTagHelper.setButtonTag(timeHelper,2592000000L, plusMonthButton);
        ButtonTagHelper.setButtonTag(timeHelper,-31536000000L, minusYearButton);
        ButtonTagHelper.setButtonTag(timeHelper,31536000000L, plusYearButton);
        // A null tag makes adjustEta clear the ETA and close the adjuster.
        clearDatetimeButton.setTag(null);
        minusMinuteButton.setOnClickListener(adjustClickListener);
        plusMinuteButton.setOnClickListener(adjustClickListener);
        minusHourButton.setOnClickListener(adjustClickListener);
        plusHourButton.setOnClickListener(adjustClickListener);
        minusDateButton.setOnClickListener(adjustClickListener);
        plusDateButton.setOnClickListener(adjustClickListener);
        minusMonthButton.setOnClickListener(adjustClickListener);
        plusMonthButton.setOnClickListener(adjustClickListener);
        minusYearButton.setOnClickListener(adjustClickListener);
        plusYearButton.setOnClickListener(adjustClickListener);
        clearDatetimeButton.setOnClickListener(adjustClickListener);

        // Edit mode only changes whether the three SMS edit fields are visible, which
        // refreshFields decides.
        editModeToggle = (ToggleButton) dialog.mainView.findViewById(R.id.tbEditMode);
        editModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFields();
            }
        });
        googleSmsRestrictionsText = (TextView) dialog.mainView.findViewById(R.id.txtGoogleSmsRestrictions);
        googleSmsRestrictionsText.setVisibility(View.GONE);
        // Tapping never turns SMS on. The toggle is reset to unchecked and a notice is shown, and
        // smsEnabled is not touched.
        enableSmsToggle = (ToggleButton) dialog.mainView.findViewById(R.id.tbEnableSMS);
        enableSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                googleSmsRestrictionsText.setVisibility(View.VISIBLE);
                tb.setChecked(false);
                app.setToggleIcon(tb);
            }
        });
        app.setToggleIcon(enableSmsToggle);
        enabledSmsLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llEnabledSMS);
        nameForSmsText = (TextView) dialog.mainView.findViewById(R.id.txtNameForSMS);
        phoneNumberForSmsEdit = (EditText) dialog.mainView.findViewById(R.id.editPhoneNumberForSMS);
        // The number is committed on an editor action such as Done. Clearing it also clears the
        // name. Returning false leaves the default IME handling in place.
        phoneNumberForSmsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                smsRecipientNumber = phoneNumberForSmsEdit.getText().toString();
                if (smsRecipientNumber.length() <= 0) {
                    smsRecipientName = "";
                }
                refreshFields();
                return false;
            }
        });
        TextView searchPhoneText = (TextView) dialog.mainView.findViewById(R.id.txtSearchPhone);
        searchPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel that offers the place's contact or a contacts search.
                searchLayout.setVisibility(searchLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                phoneNumberForSmsEdit.setEnabled(true);
            }
        });
        toPlaceText = (TextView) dialog.mainView.findViewById(R.id.txtToPlace);
        toPlaceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current recipient as the place's contact in the background.
                PlaceSmsSaveTask placeSmsSaveTask = new PlaceSmsSaveTask();
                placeSmsSaveTask.execute("");
            }
        });
        fromPlaceText = (TextView) dialog.mainView.findViewById(R.id.txtFromPlace);
        fromPlaceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the place's stored contact as the SMS recipient. A null number becomes ""
                // because length() is called on the number later.
                smsRecipientName = fromPlaceName;
                smsRecipientNumber = fromPlaceNumber == null ? "" : fromPlaceNumber;
                refreshFields();
                searchLayout.setVisibility(View.GONE);
                phoneNumberForSmsEdit.setEnabled(true);
            }
        });
        TextView fromContactsText = (TextView) dialog.mainView.findViewById(R.id.txtFromContacts);
        fromContactsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPermissionRequested = false;
                // From API 23, READ_CONTACTS must be granted at runtime. A result other than 0
                // (PERMISSION_GRANTED) shows a yes/no dialog whose grant button runs
                // contactsPermissionRequest, and the search does not open.
                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+ : Need to ask for permission
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != 0) {
                        isPermissionRequested = true;
                        String text = resources.getString(R.string.yesno_permission_required_for_contacts);
                        YesNoDialog yesNoCancelDialog = new YesNoDialog(resources.getString(R.string.yesno_permissions), null, text, null, resources.getString(R.string.btn_grant), null, resources.getString(R.string.btn_cancel), contactsPermissionRequest, null, null, app.mainActivity, null);
                    }
                }
                if (!isPermissionRequested) {
                    if (app.groupManager == null) {
                        new SearchContactsDialog(group);
                    }
                    app.groupManager.showDialog(applySelectedContact, 0, null);
                    searchLayout.setVisibility(View.GONE);
                    phoneNumberForSmsEdit.setEnabled(true);
                }
            }
        });
        searchLayout =  (LinearLayout) dialog.mainView.findViewById(R.id.llSearch);
        sendStartSmsToggle = (ToggleButton) dialog.mainView.findViewById(R.id.tbSendStartSMS);
        sendStartSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                startSmsEnabled = !startSmsEnabled;
                refreshFields();
            }
        });
        app.setToggleIcon(sendStartSmsToggle);
        startSmsEdit = (EditText) dialog.mainView.findViewById(R.id.editStartSMS);
        startSmsLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llStartSMS);
        nearPlaceSmsLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llNearPlaceSMS);
        endSmsLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llEndSMS);
        sendNearPlaceSmsToggle = (ToggleButton) dialog.mainView.findViewById(R.id.tbSendNearPlaceSMS);
        sendNearPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                nearPlaceSmsEnabled = !nearPlaceSmsEnabled;
                refreshFields();
            }
        });
        app.setToggleIcon(sendNearPlaceSmsToggle);
        nearPlaceSmsDetailLayout = (LinearLayout) dialog.mainView.findViewById(R.id.llNearPlaceSMSdetail);
        nearPlaceSmsDetailLayout.setVisibility(sendNearPlaceSmsToggle.isChecked() ? View.VISIBLE : View.GONE);
        nearPlaceSmsEdit = (EditText) dialog.mainView.findViewById(R.id.editNearPlaceSMS);
        distanceToggle1 = (ToggleButton) dialog.mainView.findViewById(R.id.tb1);
        distanceToggle2 = (ToggleButton) dialog.mainView.findViewById(R.id.tb2);
        distanceToggle3 = (ToggleButton) dialog.mainView.findViewById(R.id.tb3);
        distanceToggle4 = (ToggleButton) dialog.mainView.findViewById(R.id.tb4);
        // Distances in metres. Each toggle's click stores its tag, and refreshFields checks only
        // the toggle whose tag matches.
        distanceToggle1.setTag(500);
        distanceToggle2.setTag(1000);
        distanceToggle3.setTag(2000);
        distanceToggle4.setTag(5000);
        distanceToggle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearPlaceDistance = (int) distanceToggle1.getTag();
                refreshFields();
            }
        });
        distanceToggle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearPlaceDistance = (int) distanceToggle2.getTag();
                refreshFields();
            }
        });
        distanceToggle3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearPlaceDistance = (int) distanceToggle3.getTag();
                refreshFields();
            }
        });
        distanceToggle4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearPlaceDistance = (int) distanceToggle4.getTag();
                refreshFields();
            }
        });
        sendEndSmsToggle = (ToggleButton) dialog.mainView.findViewById(R.id.tbSendEndSMS);
        sendEndSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                endSmsEnabled = !endSmsEnabled;
                refreshFields();
            }
        });
        app.setToggleIcon(sendEndSmsToggle);
        endSmsEdit = (EditText) dialog.mainView.findViewById(R.id.editEndSMS);

        dialog.show();
        // Without a place, SMS is forced off. This runs after the views are built so the final
        // renders below pick it up.
        if (placeId == 0) {
            smsEnabled = false;
        }
        // The clear buttons appear only when an existing goto is being edited.
        dialog.mainNegativeButton.setVisibility(isAddressChange ? View.VISIBLE : View.GONE);
        negativeText.setVisibility(isAddressChange ? View.VISIBLE : View.GONE);
        renderSelectGotoPlaceFields();
        refreshFields();
    }

    /**
     * Moves the tagged ETA by the given step. A step that would land before the live clock is
     * undone, so the ETA never moves into the past. A null step clears the ETA and closes the
     * adjuster.
     */
    public void adjustEta(Long adjustValue) {
        String m_PopupFunctionName = "Dialog_GotoPlace".concat("AdjustETA: ");
        Long newValue = null;
        Long oldETA = (Long) arriveEtaToggle.getTag();
        // With no ETA set, newValue stays null and every step, not only clear, renders "not set".
        if ((adjustValue != null) && (oldETA != null)) {
            newValue = oldETA + adjustValue;
            // Example: an ETA 3 minutes from now minus 300,000 ms would be 2 minutes in the past,
            // so the step is undone and the ETA stays 3 minutes ahead.
            if (newValue < timeHelper.nowMillis()) {
                newValue -= adjustValue;
            }
        }
        updateSeekBar(newValue);
        renderEta(newValue);
        refreshFields();
        if (adjustValue == null) {
            datetimeAdjustLayout.setVisibility(View.GONE);
            editEtaToggle.setChecked(false);
        }
    }

    /**
     * Shared by every adjust button. The button's tag supplies the step.
     */
    public final View.OnClickListener adjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long adjustMillis = (Long) v.getTag();
            adjustEta(adjustMillis);
        }
    };

    /**
     * A long press moves the ETA by one minute (±60,000 ms) in the direction of the button's step.
     * A null tag still clears the ETA. Returning true consumes the press so no click follows.
     */
    public final View.OnLongClickListener adjustLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Long adjustMillis = (Long) v.getTag();
            if (adjustMillis != null) {
                if (adjustMillis < 0) {
                    adjustMillis = -60000L;
                } else {
                    adjustMillis = 60000L;
                }
            }
            adjustEta(adjustMillis);
            return true;
        }
    };

    /**
     * Draws the ETA and late-alert parts from one ETA value. It also stores that value in the
     * toggle and text tags, which are the dialog's source of truth for the ETA.
     */
    public final void renderEta(Long showETA) {
        String m_PopupFunctionName = String.format("%s.renderETA: ", "Dialog_GotoPlace");
        StringBuilder sb = new StringBuilder();
        // A set ETA forces the toggle on and opens the adjuster. Null forces it off, closes the
        // adjuster, and shows "now + span(now, now)".
        if (showETA != null) {
            dateAdjustText.setText(String.format("%s + %s",
                    resources.getString(R.string.goto_now),
                    timeHelper.formatSpan(nowMillis, showETA)));
            sb.append(app.getETAtext(resources, showETA, " "));
            arriveEtaToggle.setChecked(true);
            app.setToggleIcon(arriveEtaToggle);
            datetimeAdjustLayout.setVisibility(View.VISIBLE);
        } else {
            sb.append(resources.getString(R.string.goto_not_set));
            datetimeAdjustLayout.setVisibility(View.GONE);
            arriveEtaToggle.setChecked(false);
            app.setToggleIcon(arriveEtaToggle);
            dateAdjustText.setText(String.format("%s + %s",
                    resources.getString(R.string.goto_now),
                    timeHelper.formatSpan(nowMillis, nowMillis)));
        }
        String etaLabel = sb.toString();
        // Both tags receive the same value, so saveClick, adjustEta and the ETA text handlers read
        // one consistent ETA.
        etaText.setTag(showETA);
        etaText.setText(etaLabel);
        arriveEtaToggle.setTag(showETA);
        String summaryLabel = String.format("%s (%s)", resources.getString(R.string.goto_eta_long), resources.getString(R.string.goto_eta));
        String labelText = String.format("%s\n%s", summaryLabel, etaLabel);
        editEtaToggle.setTag(showETA);
        app.setToggleTexts(editEtaToggle, labelText, summaryLabel);
        app.setToggleTexts(arriveEtaToggle, labelText, summaryLabel);
        // Keeps the etaMillis field equal to what was just rendered, which formatSms reads for $E.
        etaMillis = (Long) arriveEtaToggle.getTag();
        // long is compared with the unboxed Integer tag. When no tag matches, the radios keep
        // their last state.
        if (lateArriveMinutes == (int) lateRadio1.getTag()) {
            lateRadio1.setChecked(true);
        }
        if (lateArriveMinutes == (int) lateRadio2.getTag()) {
            lateRadio2.setChecked(true);
        }
        if (lateArriveMinutes == (int) lateRadio3.getTag()) {
            lateRadio3.setChecked(true);
        }
        if (lateArriveMinutes == (int) lateRadio4.getTag()) {
            lateRadio4.setChecked(true);
        }
        // The toggle follows lateArriveAlertEnabled, and the detail layout's visibility is then
        // read from the toggle.
        sendLateArriveAlertToggle.setChecked(lateArriveAlertEnabled);
        app.setToggleIcon(sendLateArriveAlertToggle);
        lateArriveAlertEdit.setText(lateArriveMessage);
        lateArriveAlertEdit.setVisibility(lateArriveAlertEnabled ? View.VISIBLE : View.GONE);
        lateArriveDetailLayout.setVisibility(sendLateArriveAlertToggle.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveAlertLayout.setVisibility(View.GONE);
        // Expanded after the ETA and tags are updated, so $E in the template reflects showETA.
        lateArriveMessage = formatSms(lateArriveTemplate);
    }

    /**
     * Pulls the place's id, name, address and contact into the fields when a place is held, then
     * redraws the place area, the ETA and the SMS panel. With place null, the fields keep their
     * values, which clearClick relies on.
     */
    public final void renderSelectGotoPlaceFields() {
        String m_PopupFunctionName = String.format("%s.renderSelectGotoPlaceFields: ", "Dialog_GotoPlace");
        if (place != null) {
            placeId = place.id;
            placeName = place.name;
            placeAddress = place.address;
            fromPlaceName = place.contactName;
            fromPlaceNumber = place.contactNumber;
        }
        // The ETA entry only shows for a real place. The adjuster is closed here, and renderEta
        // reopens it when an ETA is set.
        enterEtaLayout.setVisibility((placeId > 0) ? View.VISIBLE : View.GONE);
        datetimeAdjustLayout.setVisibility(View.GONE);
        selectGotoPlaceText.setText(dialogTitle);
        dialog.setTitle(dialogTitle);
        dialog.mainPositiveButton.setEnabled(true);
        dialog.mainNegativeButton.setEnabled(true);
        // Renders from the tag, not the field, so an ETA chosen in the view survives the
        // re-render.
        renderEta((Long) arriveEtaToggle.getTag());
        refreshFields();
    }

    /**
     * Redraws the SMS panel and distance toggles from the fields. It does not change the ETA, and
     * on the driver app it re-expands the three SMS messages.
     */
    public final void refreshFields() {
        if (placeId == 0) {
            configSmsLayout.setVisibility(View.GONE);
        }
        boolean isMobileEnabled = false;
        // An empty recipient number hides the three message sections and the edit-mode toggle.
        // smsRecipientNumber must not be null here.
        if (smsRecipientNumber.length() > 0) {
            isMobileEnabled = true;
        }
        // The SMS panel is shown only on the driver app and only with a place, so clearClick and
        // the placeId 0 case hide it.
        if (placeId > 0) {
            if (app.isDriverApp) {
                configSmsLayout.setVisibility(View.VISIBLE);
                enabledSmsLayout.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
                if (smsEnabled && isMobileEnabled) {
                    startSmsLayout.setVisibility(View.VISIBLE);
                    nearPlaceSmsLayout.setVisibility(View.VISIBLE);
                    endSmsLayout.setVisibility(View.VISIBLE);
                } else {
                    startSmsLayout.setVisibility(View.GONE);
                    nearPlaceSmsLayout.setVisibility(View.GONE);
                    endSmsLayout.setVisibility(View.GONE);
                }
                toPlaceText.setVisibility(View.VISIBLE);
                fromPlaceText.setVisibility(View.VISIBLE);
                // Always uses the standard templates. The free-text variants are applied only when
                // the SMS is actually sent in saveClick or clearClick.
                startSmsMessage = formatSms(startTemplate);
                nearPlaceMessage = formatSms(nearPlaceTemplate);
                endSmsMessage = formatSms(endTemplate);
            } else {
                configSmsLayout.setVisibility(View.GONE);
            }
        }
        enableSmsToggle.setChecked(smsEnabled);
        app.setToggleIcon(enableSmsToggle);
        enabledSmsLayout.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
        if (smsRecipientName == null) {
            smsRecipientName = "";
        }
        // Null names are normalised to "" first. The label becomes "To: name", or just "To:" when
        // there is no name.
        String nameText = (smsRecipientName.length() > 0) ? String.format("%s: %s", resources.getString(R.string.goto_to), smsRecipientName) : String.format("%s:", resources.getString(R.string.goto_to));
        nameForSmsText.setText(nameText);
        phoneNumberForSmsEdit.setText(smsRecipientNumber);
        phoneNumberForSmsEdit.setEnabled(true);
        editModeToggle.setVisibility((smsEnabled && isMobileEnabled) ? View.VISIBLE : View.GONE);
        // All distance toggles are unchecked first, so at most the one whose tag equals
        // nearPlaceDistance ends up checked.
        distanceToggle1.setChecked(false);
        distanceToggle2.setChecked(false);
        distanceToggle3.setChecked(false);
        distanceToggle4.setChecked(false);
        if (nearPlaceDistance == (int) distanceToggle1.getTag()) {
            distanceToggle1.setChecked(true);
        }
        if (nearPlaceDistance == (int) distanceToggle2.getTag()) {
            distanceToggle2.setChecked(true);
        }
        if (nearPlaceDistance == (int) distanceToggle3.getTag()) {
            distanceToggle3.setChecked(true);
        }
        if (nearPlaceDistance == (int) distanceToggle4.getTag()) {
            distanceToggle4.setChecked(true);
        }
        app.setToggleStyle(distanceToggle1);
        app.setToggleStyle(distanceToggle2);
        app.setToggleStyle(distanceToggle3);
        app.setToggleStyle(distanceToggle4);
        sendStartSmsToggle.setChecked(startSmsEnabled);
        app.setToggleIcon(sendStartSmsToggle);
        startSmsEdit.setText(startSmsMessage);
        // Each message edit is visible only when its send toggle and edit mode are both on.
        startSmsEdit.setVisibility(startSmsEnabled && editModeToggle.isChecked() ? View.VISIBLE : View.GONE);
        sendNearPlaceSmsToggle.setChecked(nearPlaceSmsEnabled);
        app.setToggleIcon(sendNearPlaceSmsToggle);
        nearPlaceSmsEdit.setText(nearPlaceMessage);
        nearPlaceSmsEdit.setVisibility(nearPlaceSmsEnabled && editModeToggle.isChecked() ? View.VISIBLE : View.GONE);
        nearPlaceSmsDetailLayout.setVisibility(sendNearPlaceSmsToggle.isChecked() ? View.VISIBLE : View.GONE);
        sendEndSmsToggle.setChecked(endSmsEnabled);
        app.setToggleIcon(sendEndSmsToggle);
        endSmsEdit.setText(endSmsMessage);
        endSmsEdit.setVisibility(endSmsEnabled && editModeToggle.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for READ_CONTACTS through the current activity, if there is one. The YesNoDialog runs
     * this when the user chooses to grant.
     */
    public final Runnable contactsPermissionRequest = new Runnable() {
        @Override
        public void run() {
            if (app.activity != null) {
                ActivityCompat.requestPermissions(app.activity, new String[]{android.Manifest.permission.READ_CONTACTS}, 150);
            }
        }
    };

    /**
     * Same pattern for SEND_SMS. Nothing happens when app.activity is null.
     */
    public final Runnable smsPermissionRequest = new Runnable() {
        @Override
        public void run() {
            if (app.activity != null) {
                ActivityCompat.requestPermissions(app.activity, new String[]{android.Manifest.permission.SEND_SMS}, 130);
            }
        }
    };

    /**
     * Callback given to the contact search. It applies the chosen contact only when both a name
     * and a phone are present.
     */
    public final Runnable applySelectedContact = new Runnable() {
        @Override
        public void run() {
            String m_PopupFunctionName = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_GotoPlace");
            try {
                if ((app.groupManager.selectedName != null) && (app.groupManager.selectedPhone != null)) {
                    // View.post runs the update on the UI thread, because refreshFields touches
                    // views.
                    selectGotoPlaceLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            smsRecipientName = app.groupManager.selectedName;
                            smsRecipientNumber = app.groupManager.selectedPhone;
                            refreshFields();
                        }
                    });
                }
            } catch (Exception ex) {
                app.logError(m_PopupFunctionName, ex, null);
            }
        }
    };

    /**
     * Runs the remote goto update. onPreExecute shows progress on the UI thread, doInBackground
     * calls the service and returns an error text or null, and onPostExecute reports the result
     * and closes the dialog on success.
     */
    public class GotoPlaceSaveTask extends AsyncTask<String, Void, String> {
        /**
         * Resolved when the task object is built, that is on the UI thread inside saveClick or
         * clearClick.
         */
        public String savingText = resources.getString(R.string.toast_saving);
        public String saveLabel = resources.getString(R.string.btn_save);
        public DbTmmService.CallResult result;

        @Override
        public void onPreExecute() {
            String m_PopupFunctionName = "Dialog_GotoPlace" + ".DB_TMM_Update_GotoPlace_Task.onPreExecute: ";
            try {
                // Hides the editable sections while saving so the fields cannot change during the
                // save.
                showSatNavLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                configSmsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(savingText);
                // The save label is kept as the error text's hint. onPostExecute reads it back as
                // the prefix of every result message.
                errorText.setHint(saveLabel);
            } catch (Exception ex) {
                app.logError(m_PopupFunctionName, ex, null);
            }
        }

        @Override
        public String doInBackground(String... params) {
            String m_PopupFunctionName = "Dialog_GotoPlace" + ".DB_TMM_Update_GotoPlace_Task.doInBackground: ";
            String errorDescription = null;
            try {
                // Refuses to start while another goto save is marked in progress, and returns the
                // in-progress message as the error.
                if (gotoPlaceSaving) {
                    errorDescription = resources.getString(R.string.toast_save_in_progress);
                } else {
                    gotoPlaceSaving = true;
                    // With no connection, no update is sent and the no-network message is
                    // returned.
                    if (!dataService.checkConnection(m_PopupFunctionName)) {
                        errorDescription = resources.getString(R.string.toast_no_network);
                    } else {
                        long logTimestamp = timeHelper.nowMillis();
                        // Builds the log text as newline-separated lines: timestamp, placeId,
                        // placeName and freeTextStatus, then the ETA as formatted time and raw
                        // millis, or two "null" lines when no ETA is set.
                        StringBuilder sb = new StringBuilder();
                        sb.append(timeHelper.formatTimestampPattern(logTimestamp, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(placeId);
                        sb.append("\n");
                        sb.append(placeName);
                        sb.append("\n");
                        sb.append(freeTextStatus);
                        sb.append("\n");
                        if (etaMillis == null) {
                            sb.append("null");
                            sb.append("\n");
                            sb.append("null");
                        } else {
                            sb.append(timeHelper.formatTimestampPattern(etaMillis, "yyyy-MM-dd HH:mm:ss z"));
                            sb.append("\n");
                            sb.append(etaMillis);
                        }
                        sb.append("\n");
                        updateLog = sb.toString();
                        // the place goes to the server as the device's goto place
                        app.registrationState.gotoPlaceId = placeId.intValue();
                        // A null result means the call failed and yields the database-problem
                        // message. Otherwise the group page is synced and redrawn from the
                        // background thread.
                        result = dataService.updateGotoPlace(group, updateLog);
                        if (result != null) {
                            groupFragment.syncAndRedrawThisGroupPage(true, true, true);
                        }
                        if (result == null) {
                            errorDescription = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception ex) {
                errorDescription = resources.getString(R.string.toast_problem_network);
                app.logError(m_PopupFunctionName, ex, null);
            } finally {
                // The connection is released on every path, including after an exception, before
                // the flag is cleared.
                dataService.releaseConnection(m_PopupFunctionName);
            }
            gotoPlaceSaving = false;
            return errorDescription;
        }

        @Override
        public void onPostExecute(String errorDescription) {
            String m_PopupFunctionName = "Dialog_GotoPlace" + ".DB_TMM_Update_GotoPlace_Task.onPostExecute: ";
            try {
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                dialog.mainPositiveButton.setVisibility(View.GONE);
                dialog.mainNegativeButton.setVisibility(View.GONE);
                buttonBarLayout.setVisibility(View.GONE);
                positiveText.setVisibility(View.GONE);
                negativeText.setVisibility(View.GONE);
                showSatNavLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                configSmsLayout.setVisibility(View.GONE);
                // An error leaves the dialog open with the message shown. Only a non-error result
                // closes it.
                if (errorDescription != null) {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence title = errorText.getHint();
                    String titleText = title == null ? "" : title.toString();
                    errorText.setText(titleText + ": " + errorDescription);

                } else {
                    // A returned code of 0 or less is reported with the service's own text. It
                    // still leads to the confirmation and closeClick below.
                    if (result.code <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        CharSequence title = errorText.getHint();
                        String titleText = title == null ? "" : title.toString();
                        errorText.setText(titleText.concat(": ").concat(result.text));
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        CharSequence title = errorText.getHint();
                        String titleText = title == null ? "" : title.toString();
                        errorText.setText(titleText + " " + resources.getString(R.string.btn_ok));
                        // Only real places above 1 are recorded on the group page and can trigger
                        // navigation through satNavChecked in closeClick.
                        if (placeId > 1) {
                            groupFragment.recordGoto(placeId, placeName, etaMillis);
                            satNavChecked = showSatNavToggle.isChecked();
                        }
                    }
                    // Repeats the final message in a confirmation dialog with the title and its
                    // leading icon, then closes this dialog.
                    new ConfirmDialog2(titleView.getText().toString(), null, null, errorText.getText().toString(), null, null, null, titleView.getCompoundDrawables()[0], null, null, null, app.mainActivity, styleId);
                    closeClick();
                }
            } catch (Exception ex) {
                // An exception while reporting shows a results-problem prompt and leaves the
                // dialog open.
                String errorDescription2 = resources.getString(R.string.toast_problem_results);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(errorDescription2);
                app.logError(m_PopupFunctionName, ex, null);
            }
        }
    }

    /**
     * Saves the current SMS recipient as the contact of the dialog's place, both remotely and in
     * the local place table.
     */
    public class PlaceSmsSaveTask extends AsyncTask<String, Void, String> {
        public DatabaseHelper.PlaceTable.PlaceRow place = null;
        public String savingText = resources.getString(R.string.toast_saving);
        public String saveLabel = resources.getString(R.string.btn_save);

        @Override
        public void onPreExecute() {
            String m_PopupFunctionName = "Dialog_GotoPlace" + ".DB_TMM_Update_PlaceSMS_Task.onPreExecute: ";
            try {
                showSatNavLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                configSmsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(savingText);
                errorText.setHint(saveLabel);
                // Takes the dialog's place on the UI thread. A null place makes doInBackground
                // skip the update without returning an error.
                place = GotoPlaceDialog.this.place;
            } catch (Exception ex) {
                app.logError(m_PopupFunctionName, ex, null);
            }
        }

        @Override
        public String doInBackground(String... params) {
            String m_PopupFunctionName = "Dialog_GotoPlace" + ".DB_TMM_Update_PlaceSMS_Task.doInBackground: ";
            String errorDescription = null;
            try {
                // Guarded by its own flag, independent of the goto save.
                if (placeSmsSaving) {
                    errorDescription = resources.getString(R.string.toast_save_in_progress);
                } else {
                    placeSmsSaving = true;
                    if (!dataService.checkConnection(m_PopupFunctionName)) {
                        errorDescription = resources.getString(R.string.toast_no_network);
                    } else {
                        DatabaseHelper.PlaceTable placeDB = app.database.placeTable;
                        // The contact is written onto the place object and mirrored into the
                        // from-place fields before the remote call, so those changes remain even
                        // if the call fails.
                        if ((placeDB != null) && (place != null)) {
                            place.contactName = smsRecipientName;
                            place.contactNumber = smsRecipientNumber;
                            fromPlaceName = place.contactName;
                            fromPlaceNumber = place.contactNumber;
                            DbTmmService.CallResult result = dataService.insertOrUpdateGroupPlace(place.id, place.name, place);
                            // The local table is written only after the remote call returns a
                            // result. A null result gives the database-problem message.
                            if (result != null) {
                                placeDB.savePlace(place);
                            }
                            if (result == null) {
                                errorDescription = resources.getString(R.string.toast_problem_database);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                errorDescription = resources.getString(R.string.toast_problem_network);
                app.logError(m_PopupFunctionName, ex, null);
            } finally {
                dataService.releaseConnection(m_PopupFunctionName);
            }
            placeSmsSaving = false;
            return errorDescription;
        }

        @Override
        public void onPostExecute(String errorDescription) {
            String m_PopupFunctionName = "Dialog_GotoPlace" + ".DB_TMM_Update_PlaceSMS_Task.onPostExecute: ";
            try {
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                // The buttons and editable sections are hidden whatever the result. Only an error
                // adds a visible message.
                dialog.mainPositiveButton.setVisibility(View.GONE);
                dialog.mainNegativeButton.setVisibility(View.GONE);
                buttonBarLayout.setVisibility(View.GONE);
                positiveText.setVisibility(View.GONE);
                negativeText.setVisibility(View.GONE);
                showSatNavLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                configSmsLayout.setVisibility(View.GONE);
                if (errorDescription != null) {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence title = errorText.getHint();
                    String titleText = title == null ? "" : title.toString();
                    errorText.setText(titleText + ": " + errorDescription);
                }
            } catch (Exception ex) {
                String errorDescription2 = resources.getString(R.string.toast_problem_results);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(errorDescription2);
                app.logError(m_PopupFunctionName, ex, null);
            }
        }
    }

    /**
     * Turns seek bar movement into an ETA, but only while the ETA toggle is checked. Releasing the
     * thumb redraws the SMS fields once.
     */
    public final SeekBar.OnSeekBarChangeListener dateAdjustListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
            String m_PopupFunctionName = "Dialog_GotoPlace".concat("sbDateAdjust_OnSeekBarChangeListener.onProgressChanged: ");
            if (arriveEtaToggle.isChecked()) {
                // Steps of 300,000 ms starting five minutes after the dialog opened. For example,
                // progress 0 gives now + 5 min and progress 11 gives now + 60 min.
                Long showETA = (progress * 300000L) + nowMillis + 300000L;
                renderEta(showETA);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            refreshFields();
        }
    };

    /**
     * Sets the seek bar from an ETA in 5-minute steps from nowMillis. A null ETA or one at or
     * before that instant gives 0, and anything beyond the bar's maximum is clamped.
     */
    public final void updateSeekBar(Long showETA) {
        int progress = 0;
        if ((showETA != null) && (nowMillis < showETA)) {
            Long interval = showETA - nowMillis;
            // Integer division drops the remainder. For example, an ETA 47 minutes ahead gives
            // 2,820,000 / 300,000 = 9.
            progress = (int) (interval / 300000L);
            int max = (int) dateAdjustSeekBar.getMax();
            if (progress > max) {
                progress = max;
            }
        }
        dateAdjustSeekBar.setProgress(progress);
    }

    /**
     * Queues a GotoPlaceLocalRunnable on the layout, so it runs on the UI thread after the current
     * work. Nothing is queued before selectGotoPlaceLayout is found.
     */
    private void GetMyGroupPlace_FromLocal() {
        String m_PopupFunctionName = String.format("%s.GetMyGroupPlace_FromLocal: ", "Dialog_GotoPlace");
        try {
            if (selectGotoPlaceLayout != null) {
                selectGotoPlaceLayout.post(new GotoPlaceLocalRunnable(this, m_PopupFunctionName));
            }
        } catch (Exception ex) {
            app.logError(m_PopupFunctionName, ex, null);
        }
    }

}
