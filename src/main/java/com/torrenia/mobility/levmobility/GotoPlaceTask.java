/*
 * Builds and runs a dialog in which a group member picks a destination: nothing, a free-text
 * destination, or one of the group's stored places, with an optional ETA, a late-arrival alert and
 * SMS messages to a chosen recipient. The constructor sets defaults and calls showDialog, which
 * copies the group's member row into fields, looks up the views, wires their listeners and
 * restores the saved mode. Listeners change the fields and then call renderSelectedFields,
 * renderEta or updateVisibility, which push the fields back into the views and regenerate the
 * message texts through formatSms. saveClick and clearClick validate, copy the fields into the
 * member row, write the group and goto tables locally, may hand an SMS to a background task on the
 * driver app, and start SaveGotoPlaceTask to upload. SavePlaceSmsTask stores the SMS recipient as
 * the selected place's contact.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import com.torrenia.mobility.trustedelderlycare.R;

import app.helpers.ButtonTagHelper;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import resourcekit.NoPlacesRunnable;
import app.helpers.StyleHelper;
import app.helpers.ViewUtils;
import app.database.DateUtils;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each construction opens one dialog; every field is public and is changed from UI listeners,
 * runnables posted to rootView and the two AsyncTasks.
 */
public class GotoPlaceTask {
    /**
     * Prefix for the per-method tags passed to app.log and app.logError.
     */
    private static final String CLASS_TAG = "Dialog_SelectGotoPlaceZZZ";
    /**
     * The group whose memberRow is read in showDialog and written by save and clear; its label,
     * description and tab page also feed formatSms.
     */
    public final LevActivity_Main.MobilityGroup mobilityGroup;
    public final Lev_ThisApplication app;
    public final LocaleActivity activityHost;
    /**
     * Clock and formatting helper taken from the application; every "now" and every ETA text in
     * this class comes from it.
     */
    public final DateUtils timeUtil;
    /**
     * Created in the constructor from the app's connection flags; the save tasks use it for the
     * network check, the uploads and finishLog. If its construction throws, showDialog is never
     * reached.
     */
    public LevDbSync networkHelper = null;
    public Context context;
    public Resources resources;
    /**
     * Colour value handed to StyleHelper.applyStyle; set only when app.mainActivity exists,
     * otherwise left null.
     */
    public Long groupId;

    public GotoPlaceTask(LevActivity_Main.MobilityGroup group,
                  LocaleActivity activityHost) {
        String TAG = CLASS_TAG + ".NEW: ";
        // context and resources are set here and again at the start of showDialog, both from
        // LocaleHelper.appContext.
        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        timeUtil = app.clock;
        this.activityHost = activityHost;
        this.mobilityGroup = group;
        // With a main activity present, the menu is refreshed and groupId takes the tab page's
        // theme colour, or the colour helper's default hue when the group has no tab page.
        if (app.mainActivity != null) {
            app.mainActivity.refreshMenu();
            groupId = group.tabPage != null ? group.tabPage.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }
        try {
            networkHelper = new LevDbSync(app.connectionFlags, app);
            // Must run before showDialog, which copies defaultNearTemplate into
            // nearPlaceSmsTemplate; with location enabled the near message names the device ($M)
            // instead of the member ($m).
            if (app.isLocationEnabled) {
                defaultNearTemplate = "$G : vehicle $M : Less than $D from $P";
            }
            showDialog();
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Positive action of the prompt shown when SMS is switched on without SEND_SMS. It asks the
     * app.activity current at run time, not the host passed in, and does nothing when there is
     * none; request code 130 tells it apart from the contacts request, 150.
     */
    public final Runnable SMS_PermissionAction = new Runnable() {
        @Override
        public void run() {
            LocaleActivity current = app.activity;
            if (current != null)
                ActivityCompat.requestPermissions(current, new String[]{Manifest.permission.SEND_SMS}, 130);
        }
    };

    /**
     * Same as the SMS action but for READ_CONTACTS, used by the add-from-contacts label.
     */
    public final Runnable Contacts_PermissionAction = new Runnable() {
        @Override
        public void run() {
            LocaleActivity current = app.activity;
            if (current != null)
                ActivityCompat.requestPermissions(current, new String[]{Manifest.permission.READ_CONTACTS}, 150);
        }
    };

    /**
     * Callback handed to the contact search dialog. It applies the picked contact only when both
     * name and phone are non-null, and does so in a runnable posted to rootView so the fields and
     * views change on the UI thread's queue; the posted code reads the picker again, so it uses
     * the values current when it runs.
     */
    public final Runnable OnClick_AddFromContacts_Listener = new Runnable() {
        @Override
        public void run() {
            String TAG = String.format("%s.Runnable_ApplySelectedContact.run: ", CLASS_TAG);
            try {
                // apply contact
                SearchContactsDialog picker = app.groupManager;
                if ((picker.selectedName != null && picker.selectedPhone != null)) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            SearchContactsDialog picker = app.groupManager;
                            smsRecipientName = picker.selectedName;
                            smsRecipientNumber = picker.selectedPhone;
                            updateVisibility();
                        }
                    });
                }
            } catch (Exception ex) {
                app.logError(TAG, ex, null);
            }
        }
    };
    /**
     * Date adjust panel
     */
    public final SeekBar.OnSeekBarChangeListener btnDateAdjust_OnClickListener = new SeekBar.OnSeekBarChangeListener() {

        // Only the preview label changes; etaTime and etaText are untouched by the seek bar.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            final String TAG = CLASS_TAG + "btnDateAdjust_OnClickListener.onProgressChanged: ";
            long now = timeUtil.nowMillis();
            // The offset starts at 5 minutes and each progress step adds 5 minutes (300,000 ms):
            // progress 3 gives now + 20 minutes, progress -2 gives now - 5 minutes. Both branches
            // apply the same formula, so negative progress subtracts.
            long newProgress = (long) progress;
            long newTime = now + (5 * 60 * 1000);
            if (newProgress >= 0) {
                newTime += (newProgress * (5 * 60 * 1000));
            } else if (newProgress < 0) {
                newTime += (newProgress * (5 * 60 * 1000));
            }
            // The label is "Now + " followed by the span from now to the new time as formatted by
            // timeUtil.formatSpan.
            String displayString = timeUtil.formatSpan(now, newTime);
            final String labelIn = "Now + %s";
            String labelOut = String.format(labelIn, displayString);
            dateAdjustText.setText(labelOut);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Shared by every date step button and the clear button; each button's tag is read as a Long
     * offset in milliseconds.
     */
    public final View.OnClickListener btnDateAdjust_OnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String TAG = CLASS_TAG + "btnDateAdjust_OnClickListener.onClick: ";
            // tag is a long time.
            Long current = (Long) etaText.getTag();
            Long adjust = (Long) v.getTag();
            Long newTime = null;
            // Example: ETA 11:00, now 10:30, minus one hour gives 10:00, which is before now, so
            // the step is undone and the ETA stays 11:00. A null tag (the clear button) or no
            // current ETA leaves newTime null, which renderEta treats as no ETA.
            if (adjust != null && current != null) {
                newTime = current + adjust;
                if (newTime < timeUtil.nowMillis()) {
                    newTime = newTime - adjust;
                }
            }
            renderEta(newTime);
            updateVisibility();
            // Only a null tag closes the panel; after an ordinary step it stays open for further
            // steps.
            if (adjust == null) {
                dateAdjustPanel.setVisibility(View.GONE);
            }
        }
    };
    public View rootView;
    /**
     * Set on both free-text edits; losing focus commits their text through applyFieldChanges.
     */
    public final View.OnFocusChangeListener onfocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String TAG = CLASS_TAG + "." + context.getResources().getResourceEntryName(v.getId()) + ".onFocusChange: ";
            if (!hasFocus) {
                applyFieldChanges();
            }
        }
    };
    public LevAlertDialog dialogHolder;
    public TextView labelText;
    public TextView errorText;
    public TextView promptText;
    public ProgressBar progressBar;
    public TextView positiveLabel;
    public TextView negativeLabel;
    public LinearLayout selectPanel;
    public EditText hiddenFreeTextEdit;
    public EditText freeTextEdit;
    public LinearLayout placeListPanel;
    public LinearLayout dateAdjustPanel;
    public LinearLayout etaPanel;
    public TextView etaText;
    public TextView adjustEtaLabel;
    public Button minusMinuteButton, plusMinuteButton, minusHourButton, plusHourButton, minusDateButton, plusDateButton, minusMonthButton, plusMonthButton, minusYearButton, plusYearButton;
    public Button clearDatetimeButton;
    public TextView dateAdjustText;
    public CheckBox etaCheckBox;
    public LinearLayout lateAlertPanel;
    public CheckBox lateAlertCheck;
    public LinearLayout lateAlertDetailPanel;
    public EditText lateAlertEdit;
    public RadioButton late1Radio, late2Radio, late3Radio, late4Radio;
    public LinearLayout smsConfigPanel;
    public LinearLayout smsEnabledPanel;
    public TextView smsNameLabel;
    public EditText smsNumberEdit;
    public TextView toPlaceLabel;
    public TextView fromPlaceLabel;
    public LinearLayout nearPlacePanel;
    public LinearLayout nearPlaceDetailPanel;
    public CheckBox startSmsCheck;
    public EditText startSmsEdit;
    public CheckBox nearPlaceSmsCheck;
    public EditText nearPlaceSmsEdit;
    public CheckBox endSmsCheck;
    public EditText endSmsEdit;
    public CheckBox smsEnabledCheck;
    public RadioButton noneRadio;
    public RadioButton freeTextRadio;
    public RadioButton gotoPlaceRadio;
    public RadioButton placeRadio;
    /**
     * The mode radio (none, free text or goto place) that renderSelectedFields ticks again after
     * unticking the place radios.
     */
    public RadioButton selectedRadio = null;
    /**
     * The chosen place radio, whose tag holds the PlaceRow from which renderSelectedFields takes
     * the mode, text, label and contact fields; null when no place is chosen.
     */
    public RadioButton selectedPlaceRadio = null;
    public RadioButton distance500Radio;
    public RadioButton distance1000Radio;
    public RadioButton distance2000Radio;
    public RadioButton distance5000Radio;
    public LinearLayout searchPanel;
    public String freeText;
    public String gotoText;
    public String placeLabel;
    public String fromPlaceName;
    public String fromPlaceAddress;
    /**
     * 0 means no destination and 1 free text; values above 1 mean a place, and
     * renderSelectedFields sets it to the chosen PlaceRow's id.
     */
    public Long gotoMode = 0L;
    /**
     * Mirror of etaText's tag in epoch milliseconds; renderEta writes both, and null means no ETA.
     */
    public Long etaTime;
    /**
     * Multi-line text built by SaveGotoPlaceTask and passed with the upload.
     */
    public String etaLog;
    public boolean lateAlertEnabled = true;
    public String lateAlertTemplate = "";
    public String lateAlertText = "";
    /**
     * Lateness threshold in minutes; renderEta ticks the late radio whose tag equals it (30, 60,
     * 120 or 300).
     */
    public long lateMinutes = 60;
    public boolean smsEnabled = false;
    public String smsRecipientName = "";
    public String smsRecipientNumber = "";
    public boolean startSmsEnabled  = true;
    /**
     * The templates start empty and get fixed literals in showDialog; the matching text fields
     * hold what formatSms generated from them.
     */
    public String startSmsTemplate = "";
    public String nearSmsTemplate = "";
    public String startSmsText = "";
    public boolean nearPlaceSmsEnabled  = true;
    public String nearPlaceSmsTemplate = "";
    public String nearPlaceSmsText = "";
    /**
     * Near-place distance in metres; matched against the distance radio tags (500 to 5000) and
     * shown by $D in formatSms.
     */
    public long nearDistance = 1000;
    public boolean endSmsEnabled  = false;
    public String endSmsTemplate = "";
    public String arrivedSmsTemplate = "";
    public String endSmsText = "";
    /**
     * Default for nearPlaceSmsTemplate; the constructor may replace it before showDialog reads it.
     */
    public String defaultNearTemplate = "$G : $m : Less than $D from $P";
    /**
     * Guard flags read and set inside doInBackground; a task started while another of its kind is
     * still running returns "Save already in progress." instead of uploading.
     */
    public boolean gotoSaveRunning = false;
    public boolean smsSaveRunning = false;

    /**
     * Copies the member row into the fields before any view is looked up, since renderEta and
     * several listeners read those fields, then wires the dialog and restores the saved mode.
     */
    public final void showDialog() {
        String TAG = CLASS_TAG + ".showDialog: ";
        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        mobilityGroup.loadRegistrations();
        // A null mode keeps the current gotoMode (0 on first use); lateMinutes,
        // smsRecipientNumber, startSmsText and nearDistance follow the same rule below. Other
        // values, such as the label, name and texts, are copied as they are and may be null.
        gotoMode = mobilityGroup.memberRow.mode == null ? gotoMode : mobilityGroup.memberRow.mode;
        gotoText = mobilityGroup.memberRow.text;
        placeLabel = mobilityGroup.memberRow.placeLabel;
        fromPlaceName = mobilityGroup.memberRow.fromPlaceName;
        fromPlaceAddress = mobilityGroup.memberRow.fromPlaceAddress;
        freeText = mobilityGroup.memberRow.freeText;
        etaTime = mobilityGroup.memberRow.etaTime;
        // The enabled flags are stored as numbers; any non-zero value counts as true, and save
        // writes back 1 or 0.
        lateAlertEnabled = ((mobilityGroup.memberRow.lateAlertEnabled != 0));
        // Templates are fixed literals set on each showing, while the generated texts come from
        // the row; formatSms expands their $ placeholders.
        lateAlertTemplate = "$G : $m : late arriving $P";
        lateAlertText = mobilityGroup.memberRow.lateAlertText;
        lateMinutes = mobilityGroup.memberRow.lateMinutes == null ? lateMinutes : mobilityGroup.memberRow.lateMinutes;
        smsEnabled = ((mobilityGroup.memberRow.smsEnabled != 0));
        smsRecipientName = mobilityGroup.memberRow.smsRecipientName;
        smsRecipientNumber = mobilityGroup.memberRow.smsRecipientNumber == null ? smsRecipientNumber : mobilityGroup.memberRow.smsRecipientNumber;
        startSmsEnabled = ((mobilityGroup.memberRow.startSmsEnabled != 0));
        startSmsTemplate = "$G : $m : $F until $E";
        nearSmsTemplate = "$G : $m : will arrive $P at $E";
        startSmsText = mobilityGroup.memberRow.startSmsText == null ? startSmsText : mobilityGroup.memberRow.startSmsText;
        nearPlaceSmsEnabled = ((mobilityGroup.memberRow.nearPlaceSmsEnabled != 0));
        nearPlaceSmsTemplate = defaultNearTemplate;
        nearPlaceSmsText = mobilityGroup.memberRow.nearPlaceSmsText;
        nearDistance = mobilityGroup.memberRow.nearDistance == null ? nearDistance : mobilityGroup.memberRow.nearDistance;
        endSmsEnabled = ((mobilityGroup.memberRow.endSmsEnabled != 0));
        endSmsTemplate = "$G : $m : $F finished at $A";
        arrivedSmsTemplate = "$G : $m : arrived $P at $A";
        endSmsText = mobilityGroup.memberRow.endSmsText;
        // The title string goes into the layout's own title view below; the builder's title is
        // cleared.
        final String dialogTitle = resources.getString(R.string.group_menu_goto_place);
        dialogHolder = new LevAlertDialog(activityHost, R.layout.dialog_select_goto_place);
        View dialogView = dialogHolder.contentView;
        AlertDialog.Builder builder = dialogHolder.builder;
        AlertController.AlertParams params = builder.P;
        // The builder's positive and negative buttons get no listener here; only the neutral
        // button does, and it closes without saving.
        params.mTitle = null;
        params.mView = dialogView;
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                closeClick();
            }
        });
        dialogHolder.dialog = builder.create();
        dialogHolder.show();
        // dialog defaults
        rootView = (LinearLayout) dialogView.findViewById(R.id.llSelectGotoPlace);
        // groupId may still be null here when the constructor found no main activity.
        StyleHelper.applyStyle(groupId, dialogHolder);
        // The holder's positive and negative buttons run save and clear; the positive and negative
        // labels below do the same but hide themselves first.
        dialogHolder.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClick();
            }
        });
        dialogHolder.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearClick();
            }
        });
        labelText = (TextView) dialogView.findViewById(R.id.txtSelectGotoPlace);
        labelText.setVisibility(View.GONE);
        errorText = (TextView) dialogView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        promptText = (TextView) dialogView.findViewById(R.id.txtPrompt);
        promptText.setVisibility(View.GONE);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        TextView titleText = (TextView) dialogView.findViewById(R.id.tvTitleText);
        titleText.setText(dialogTitle);
        LinearLayout titleRow = (LinearLayout) dialogView.findViewById(R.id.llTitleRow);
        // Tapping the title row closes the dialog like the neutral button, without saving.
        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeClick();
            }
        });
        LinearLayout buttonBar = (LinearLayout) dialogView.findViewById(R.id.llButtonBar);
        buttonBar.setVisibility(View.VISIBLE);
        negativeLabel = (TextView) dialogView.findViewById(R.id.tvDialogNegative);
        negativeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeLabel.setVisibility(View.GONE);
                clearClick();
            }
        });
        // The negative label starts hidden and the positive one shown, so save is the first
        // visible action.
        negativeLabel.setVisibility(View.GONE);
        positiveLabel = (TextView) dialogView.findViewById(R.id.tvDialogPositive);
        positiveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveLabel.setVisibility(View.GONE);
                saveClick();
            }
        });
        positiveLabel.setVisibility(View.VISIBLE);

        // The hidden edit is kept in step with freeText by renderSelectedFields but is not made
        // visible anywhere in this class.
        hiddenFreeTextEdit = (EditText) dialogView.findViewById(R.id.editFreeTextNextPlaceZZ);
        hiddenFreeTextEdit.setVisibility(View.GONE);
        hiddenFreeTextEdit.setText(mobilityGroup.memberRow.freeText);
        // Both free-text edits start with the row's stored text and commit it on focus loss
        // through onfocus.
        hiddenFreeTextEdit.setOnFocusChangeListener(onfocus);
        freeTextEdit = (EditText) dialogView.findViewById(R.id.editFreeTextNextPlace);
        freeTextEdit.setText(mobilityGroup.memberRow.freeText);
        freeTextEdit.setOnFocusChangeListener(onfocus);
        // At first only the mode selection is visible; the place list, SMS config, ETA and date
        // panels open as the radios and listeners require.
        selectPanel = (LinearLayout) dialogView.findViewById(R.id.llSelectGotoPlaceSelect);
        selectPanel.setVisibility(View.VISIBLE);
        placeListPanel = (LinearLayout) dialogView.findViewById(R.id.llSelectGotoPlaceList);
        placeListPanel.setVisibility(View.GONE);
        smsConfigPanel = (LinearLayout) dialogView.findViewById(R.id.llConfigSMS);
        smsConfigPanel.setVisibility(View.GONE);
        etaPanel = (LinearLayout) dialogView.findViewById(R.id.llEnterETA);
        etaPanel.setVisibility(View.GONE);
        dateAdjustPanel = dialogView.findViewById(R.id.llDatetimeAdjust);
        dateAdjustPanel.setVisibility(View.GONE);
        // set up goto place actions
        noneRadio = (RadioButton) dialogView.findViewById(R.id.rbNone);
        // Choosing none clears the place choice and sets mode 0 with text "none";
        // renderSelectedFields then hides the ETA and date panels.
        noneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                placeListPanel.setVisibility(View.GONE);
                gotoMode = 0L;
                gotoText = "none";
                freeTextEdit.setVisibility(View.GONE);
                selectedRadio = rb;
                selectedPlaceRadio = null;
                renderSelectedFields();
            }
        });
        freeTextRadio = (RadioButton) dialogView.findViewById(R.id.rbFreeText);
        // Free text sets mode 1 and takes the edit's current text as gotoText at once.
        freeTextRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                placeListPanel.setVisibility(View.GONE);
                gotoMode = 1L;
                freeTextEdit.setVisibility(View.VISIBLE);
                gotoText = freeTextEdit.getText().toString();
                selectedRadio = rb;
                selectedPlaceRadio = null;
                renderSelectedFields();
            }
        });
        gotoPlaceRadio = (RadioButton) dialogView.findViewById(R.id.rbGotoPlace);
        // Goto place only reveals the place list; gotoMode and gotoText keep their values until a
        // place radio is chosen and renderSelectedFields reads its PlaceRow. selectedPlaceRadio is
        // not reset, so an earlier place stays chosen.
        gotoPlaceRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                placeListPanel.setVisibility(View.VISIBLE);
                freeTextEdit.setVisibility(View.GONE);
                selectedRadio = rb;
                renderSelectedFields();
            }
        });
        placeRadio = (RadioButton) dialogView.findViewById(R.id.rbPlace);
        // Tag for the place loading below and for the populate task it posts.
        String TAGcl = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", CLASS_TAG);
        try {
            // Without rootView nothing can be posted, so the places are not loaded.
            if (rootView != null) {
                // Loads the group's enabled places, sorted by label; the group id is narrowed to
                // int for the filter. No radios are built here. The cursor, on its first row, is
                // handed to work posted on rootView, which runs after this method returns. With no
                // rows, the cursor is closed here and the no-places runnable is posted instead.
                Cursor cursor = app.database.placeTable.query(String.format(app.stringFormat, "RegGroupID=%d AND NOT PlaceDisabled", mobilityGroup.groupId.intValue()), "PlaceLabel ASC", null);
                DatabaseHelper.PlaceTable placeTable = app.database.placeTable;
                if (placeTable != null) {
                    cursor.moveToFirst();
                    int rowCount = cursor.getCount();
                    if (rowCount <= 0) {
                        cursor.close();
                        rootView.post(new NoPlacesRunnable(this));
                    } else {
                        if (cursor.moveToFirst()) {
                            rootView.post(new RadioPopulateTask(this, rowCount, cursor, placeTable, TAGcl));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            app.logError(TAGcl, ex, null);
        }

        // The checkbox only forwards to the adjust label, so ticking it toggles the date panel;
        // renderEta then sets its tick from whether an ETA exists. adjustEtaLabel is assigned
        // below but read only at click time.
        etaCheckBox = (CheckBox) dialogView.findViewById(R.id.cbEnableETA);
        etaCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustEtaLabel.performClick();
            }
        });
        adjustEtaLabel = (TextView) dialogView.findViewById(R.id.txtAdjETA);
        adjustEtaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the panel without an ETA starts one hour ahead: at 14:00 the ETA becomes
                // 15:00. Closing the panel keeps the ETA.
                if (dateAdjustPanel.getVisibility() != View.VISIBLE) {
                    dateAdjustPanel.setVisibility(View.VISIBLE);
                    etaTime = (Long)etaText.getTag();
                    if (etaTime == null) {
                        etaTime = timeUtil.nowMillis() + (60 * 60 * 1000L);
                    }
                    renderEta(etaTime);
                } else {
                    dateAdjustPanel.setVisibility(View.GONE);
                }
                updateVisibility();
            }
        });
        // Same behaviour as the adjust label; 60 * 60 * 1000 is 3,600,000, which fits in an int
        // before it is added to the long.
        TextView editEta = (TextView) dialogView.findViewById(R.id.txtEditETA);
        editEta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateAdjustPanel.getVisibility() != View.VISIBLE) {
                    dateAdjustPanel.setVisibility(View.VISIBLE);
                    etaTime = (Long)etaText.getTag();
                    if (etaTime == null) {
                        etaTime = timeUtil.nowMillis() + (60 * 60 * 1000);
                    }
                    renderEta(etaTime);
                } else {
                    dateAdjustPanel.setVisibility(View.GONE);
                }
                updateVisibility();
            }
        });
        // Found after the listeners that use it, which read it only when clicked; its tag holds
        // the ETA as a Long.
        etaText = (TextView) dialogView.findViewById(R.id.txtETA);
        lateAlertPanel = dialogView.findViewById(R.id.llLateArriveAlert);
        // renderEta hides this panel again on every call, so it stays hidden in this class.
        lateAlertPanel.setVisibility(View.GONE);
        lateAlertCheck = dialogView.findViewById(R.id.cbSendLateArriveAlert);
        lateAlertCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped rather than read from the checkbox; renderEta then sets the
                // checkbox from the flag, keeping them matched.
                lateAlertEnabled = !lateAlertEnabled;
                renderEta(etaTime);
            }
        });
        lateAlertDetailPanel = dialogView.findViewById(R.id.llLateArriveAlertdetail);
        lateAlertDetailPanel.setVisibility(lateAlertCheck.isChecked() ? View.VISIBLE : View.GONE);
        lateAlertEdit = (EditText) dialogView.findViewById(R.id.editLateArriveAlert);
        late1Radio = (RadioButton)dialogView.findViewById(R.id.rbLate1);
        late2Radio = (RadioButton)dialogView.findViewById(R.id.rbLate2);
        late3Radio = (RadioButton)dialogView.findViewById(R.id.rbLate3);
        late4Radio = (RadioButton)dialogView.findViewById(R.id.rbLate4);
        // Tags hold the late threshold in minutes; the click handlers copy them into lateMinutes
        // and renderEta compares lateMinutes with them.
        late1Radio.setTag(Integer.valueOf(30));
        late2Radio.setTag(Integer.valueOf(60));
        late3Radio.setTag(Integer.valueOf(120));
        late4Radio.setTag(Integer.valueOf(300));
        // radio handlers
        late1Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateMinutes = ((Integer)late1Radio.getTag()).intValue();
                renderEta(etaTime);
            }
        });
        late2Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateMinutes = ((Integer)late2Radio.getTag()).intValue();
                renderEta(etaTime);
            }
        });
        late3Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateMinutes = ((Integer)late3Radio.getTag()).intValue();
                renderEta(etaTime);
            }
        });
        late4Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lateMinutes = ((Integer)late4Radio.getTag()).intValue();
                renderEta(etaTime);
            }
        });
        // First render, placed after every view renderEta touches has been looked up: etaCheckBox,
        // etaText, the late radios and the late alert check, edit and panels. A stored null ETA
        // leaves the ETA box unticked.
        renderEta(etaTime);
        // date adjust buttons
        minusMinuteButton = (Button)dialogView.findViewById(R.id.btnMinusMinute);
        plusMinuteButton = (Button)dialogView.findViewById(R.id.btnPlusMinute);
        minusHourButton = (Button)dialogView.findViewById(R.id.btnMinusHour);
        plusHourButton = (Button)dialogView.findViewById(R.id.btnPlusHour);
        minusDateButton = (Button)dialogView.findViewById(R.id.btnMinusDate);
        plusDateButton = (Button)dialogView.findViewById(R.id.btnPlusDate);
        minusMonthButton = (Button)dialogView.findViewById(R.id.btnMinusMonth);
        plusMonthButton = (Button)dialogView.findViewById(R.id.btnPlusMonth);
        minusYearButton = (Button)dialogView.findViewById(R.id.btnMinusYear);
        plusYearButton = (Button)dialogView.findViewById(R.id.btnPlusYear);
        clearDatetimeButton = (Button)dialogView.findViewById(R.id.btnClearDatetime);
        // The month and year rows are hidden, leaving the 5-minute, hour and day steps in use.
        TableRow monthRow = dialogView.findViewById(R.id.trMonth);
        monthRow.setVisibility(View.GONE);
        TableRow yearRow = dialogView.findViewById(R.id.trYear);
        yearRow.setVisibility(View.GONE);
        // Offsets in milliseconds: 5 minutes is 300,000, an hour 3,600,000, a day 86,400,000; a
        // month is taken as 30 days and a year as 365. The int part stays in range before the long
        // 1000L factor, e.g. 365*24*60*60 = 31,536,000.
        ButtonTagHelper.setButtonTag(timeUtil, -5 * 60 * 1000L, minusMinuteButton);
        ButtonTagHelper.setButtonTag(timeUtil, 5 * 60 * 1000L, plusMinuteButton);
        ButtonTagHelper.setButtonTag(timeUtil, -60 * 60 * 1000L, minusHourButton);
        ButtonTagHelper.setButtonTag(timeUtil, 60 * 60 * 1000L, plusHourButton);
        ButtonTagHelper.setButtonTag(timeUtil, -24 * 60 * 60 * 1000L, minusDateButton);
        ButtonTagHelper.setButtonTag(timeUtil, 24 * 60 * 60 * 1000L, plusDateButton);
        ButtonTagHelper.setButtonTag(timeUtil, -30 * 24 * 60 * 60 * 1000L, minusMonthButton);
        ButtonTagHelper.setButtonTag(timeUtil, 30 * 24 * 60 * 60 * 1000L, plusMonthButton);
        ButtonTagHelper.setButtonTag(timeUtil, -365 * 24 * 60 * 60 * 1000L, minusYearButton);
        ButtonTagHelper.setButtonTag(timeUtil, 365 * 24 * 60 * 60 * 1000L, plusYearButton);
        // The clear button's null tag makes the shared listener drop the ETA and close the panel.
        clearDatetimeButton.setTag(null);
        minusMinuteButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        plusMinuteButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        minusHourButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        plusHourButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        minusDateButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        plusDateButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        minusMonthButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        plusMonthButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        minusYearButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        plusYearButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        clearDatetimeButton.setOnClickListener(btnDateAdjust_OnOnClickListener);
        dateAdjustText = (TextView) dialogView.findViewById(R.id.txtDateAdjust);
        SeekBar dateAdjustSeekbar = (SeekBar) dialogView.findViewById(R.id.sbDateAdjust);
        // The seek bar only updates the preview text; it does not move the ETA.
        dateAdjustSeekbar.setOnSeekBarChangeListener(btnDateAdjust_OnClickListener);
        smsEnabledCheck = (CheckBox) dialogView.findViewById(R.id.cbEnableSMS);
        // Starts unticked; updateVisibility at the end of showDialog sets it from smsEnabled.
        smsEnabledCheck.setChecked(false);
        smsEnabledCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already holds the new state here. Turning SMS on at API 23 or later
                // without SEND_SMS shows a prompt whose grant action requests it, unticks the box
                // and leaves smsEnabled unchanged; otherwise smsEnabled is flipped and
                // updateVisibility re-syncs the box.
                if (smsEnabledCheck.isChecked()) {
                    boolean allow = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            allow = false;
                        }
                    }
                    if (!allow) {
                        final Runnable POS_ACTION = SMS_PermissionAction;
                        String title;
                        title = resources.getString(R.string.yesno_permissions);
                        String message;
                        message = resources.getString(R.string.yesno_permission_required_for_sms);
                        String positiveLabel;
                        positiveLabel = resources.getString(R.string.btn_grant);
                        String negativeLabel;
                        negativeLabel = resources.getString(R.string.btn_close);
                        // Nothing in this handler turns SMS on after the grant; another tap on the
                        // box is needed.
                        new YesNoDialog(title, null, message, null, positiveLabel, null, negativeLabel, POS_ACTION, null, null, app.mainActivity, null);
                        smsEnabledCheck.setChecked(false);
                    } else {
                        smsEnabled = !smsEnabled;
                        updateVisibility();
                    }
                } else {
                    smsEnabled = !smsEnabled;
                    updateVisibility();
                }
            }
        });
        smsEnabledPanel = (LinearLayout) dialogView.findViewById(R.id.llEnabledSMS);
        smsNameLabel = (TextView) dialogView.findViewById(R.id.txtNameForSMS);
        smsNumberEdit = (EditText) dialogView.findViewById(R.id.editPhoneNumberForSMS);
        TextView searchLabel = (TextView) dialogView.findViewById(R.id.txtSearchPhone);
        // Toggles the number search panel. The number typed so far is captured before the edit can
        // be disabled; the edit is editable only while the panel is open.
        searchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smsNumberEdit.isEnabled()) smsRecipientNumber = smsNumberEdit.getText().toString();
                searchPanel.setVisibility((searchPanel.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                smsNumberEdit.setEnabled(searchPanel.getVisibility() == View.VISIBLE);
            }
        });
        searchPanel = dialogView.findViewById(R.id.llSearch);
        toPlaceLabel = (TextView)dialogView.findViewById(R.id.txtToPlace);
        // Stores the current SMS recipient as the contact of the selected place through
        // SavePlaceSmsTask.
        toPlaceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SavePlaceSmsTask save = new SavePlaceSmsTask();
                String[] params = new String[]{""};
                save.execute(params);
            }
        });
        fromPlaceLabel = (TextView)dialogView.findViewById(R.id.txtFromPlace);
        // The reverse of the to-place label: the place contact taken from the chosen PlaceRow
        // becomes the recipient, a null address becomes an empty number, and manual entry is
        // closed.
        fromPlaceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsRecipientName = fromPlaceName;
                smsRecipientNumber = fromPlaceAddress == null ? "" : fromPlaceAddress;
                updateVisibility();
                searchPanel.setVisibility(View.GONE);
                smsNumberEdit.setEnabled(false);
            }
        });
        TextView addFromContactsLabel = (TextView) dialogView.findViewById(R.id.txtFromContacts);
        // Needs READ_CONTACTS at API 23 or later; without it a prompt offers to request it. With
        // it, the contact search is shown with OnClick_AddFromContacts_Listener as its callback,
        // and manual number entry is closed.
        addFromContactsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean allow = true;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                    }
                }
                if (!allow) {
                    final Runnable POS_ACTION = Contacts_PermissionAction;
                    String title;
                    title = resources.getString(R.string.yesno_permissions);
                    String message;
                    message = resources.getString(R.string.yesno_permission_required_for_contacts);
                    String positiveLabel;
                    positiveLabel = resources.getString(R.string.btn_grant);
                    String negativeLabel;
                    negativeLabel = resources.getString(R.string.btn_close);
                    new YesNoDialog(title, null, message, null, positiveLabel, null, negativeLabel, POS_ACTION, null, null, app.mainActivity, null);
                } else {
                    if (app.groupManager == null) new SearchContactsDialog(mobilityGroup);
                    app.groupManager.showDialog(OnClick_AddFromContacts_Listener, 0, null);
                    searchPanel.setVisibility(View.GONE);
                    smsNumberEdit.setEnabled(false);
                }
            }
        });
        startSmsCheck  = dialogView.findViewById(R.id.cbSendStartSMS);
        // The start, near and end checks each flip their flag and re-render; updateVisibility then
        // sets each check from its flag.
        startSmsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSmsEnabled = !startSmsEnabled;
                updateVisibility();
            }
        });
        startSmsEdit = (EditText) dialogView.findViewById(R.id.editStartSMS);
        nearPlacePanel = (LinearLayout) dialogView.findViewById(R.id.llNearPlaceSMS);
        nearPlaceSmsCheck = dialogView.findViewById(R.id.cbSendNearPlaceSMS);
        nearPlaceSmsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearPlaceSmsEnabled = !nearPlaceSmsEnabled;
                updateVisibility();
            }
        });
        nearPlaceDetailPanel = dialogView.findViewById(R.id.llNearPlaceSMSdetail);
        // Initial visibility comes from the check's state in the layout; updateVisibility later
        // syncs it from nearPlaceSmsEnabled.
        nearPlaceDetailPanel.setVisibility(nearPlaceSmsCheck.isChecked() ? View.VISIBLE : View.GONE);
        nearPlaceSmsEdit = (EditText) dialogView.findViewById(R.id.editNearPlaceSMS);
        distance500Radio = (RadioButton)dialogView.findViewById(R.id.rb1);
        distance1000Radio  = (RadioButton)dialogView.findViewById(R.id.rb2);
        distance2000Radio  = (RadioButton)dialogView.findViewById(R.id.rb3);
        distance5000Radio  = (RadioButton)dialogView.findViewById(R.id.rb4);
        // Tags are distances in metres; nearDistance takes the clicked tag and updateVisibility
        // ticks the matching radio.
        distance500Radio.setTag(Integer.valueOf(500));
        distance1000Radio.setTag(Integer.valueOf(1000));
        distance2000Radio.setTag(Integer.valueOf(2000));
        distance5000Radio.setTag(Integer.valueOf(5000));
        // radio handlers
        distance500Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearDistance = ((Integer)distance500Radio.getTag()).intValue();
                updateVisibility();
            }
        });
        distance1000Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearDistance = ((Integer)distance1000Radio.getTag()).intValue();
                updateVisibility();
            }
        });
        distance2000Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearDistance = ((Integer)distance2000Radio.getTag()).intValue();
                updateVisibility();
            }
        });
        distance5000Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearDistance = ((Integer)distance5000Radio.getTag()).intValue();
                updateVisibility();
            }
        });
        endSmsCheck = dialogView.findViewById(R.id.cbSendEndSMS);
        endSmsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endSmsEnabled = !endSmsEnabled;
                updateVisibility();
            }
        });
        endSmsEdit = (EditText) dialogView.findViewById(R.id.editEndSMS);
        dialogHolder.show();
        // Restores the saved mode: 0 forces SMS off and simulates a tap on none, 1 simulates a tap
        // on free text, and above 1 only records the place radio as selectedRadio without a
        // simulated tap.
        if (gotoMode == 0L) {
            smsEnabled = false;
            selectedRadio = noneRadio;
            selectedPlaceRadio = null;
            noneRadio.performClick();
        } else if (gotoMode == 1L) {
            selectedRadio = freeTextRadio;
            selectedPlaceRadio = null;
            freeTextRadio.performClick();
        } else if (gotoMode > 1L) {
            selectedRadio = gotoPlaceRadio;
        }
        updateVisibility();
    }

    /**
     * Gathers one line per problem: empty free text when free text is chosen, and no place when
     * goto place is chosen, so with both the error view shows two lines. On failure it also hides
     * the place list and date panel and turns SMS off; on success it leaves the error view as it
     * was.
     */
    public final boolean validateFields() {
        boolean isvalid = true;
        String err = "";
        if (freeTextRadio.isChecked() && ViewUtils.textLength(freeTextEdit) == 0) {
            err += "Please enter goto text\n";
            isvalid = false;
        }
        if (gotoPlaceRadio.isChecked() && selectedPlaceRadio == null) {
            err += "Please select a place\n";
            isvalid = false;
        }
        if (!isvalid) {
            errorText.setText(err);
            errorText.setVisibility(View.VISIBLE);
            placeListPanel.setVisibility(View.GONE);
            dateAdjustPanel.setVisibility(View.GONE);
            smsEnabled = false;
            updateVisibility();
        }
        return isvalid;
    }

    /**
     * Takes the free text from the visible edit, and the typed number while the number edit is
     * enabled, and re-renders. Save and clear call it after
     * validation, before they copy the fields.
     */
    public final void applyFieldChanges() {
        String TAG = String.format("%s.ApplyFieldChanges: ", CLASS_TAG);
        try {
            // freeText is read first because renderSelectedFields writes freeText back into both
            // edits.
            freeText = freeTextEdit.getText().toString();
            if (smsNumberEdit.isEnabled()) smsRecipientNumber = smsNumberEdit.getText().toString();
            renderSelectedFields();
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Dismisses without validating or saving.
     */
    public void closeClick() {
        String TAG = String.format("%s.CloseClick: ", CLASS_TAG);
        try {
            app.log(TAG, "action CloseClick", app.actionId, TAG.hashCode());
            dialogHolder.dismiss();
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }
    /**
     * Ends the current trip: after validation it drops the ETA, may send the end SMS, resets the
     * choice to none, writes the row and uploads it. Validation runs against the current choice,
     * so clearing a free-text trip with empty text is refused.
     */
    public void clearClick() {
        String TAG = String.format("%s.ClearClick: ", CLASS_TAG);
        try {
            app.log(TAG, "action ClearClick", app.actionId, TAG.hashCode());
            if (validateFields()) {
                applyFieldChanges();
                // The ETA is dropped first, so the end message's $E and the stored row both see no
                // ETA.
                etaTime = null;
                renderEta(etaTime);
                if (freeTextRadio.isChecked()) gotoText = freeText;
                Long endSmsSentTime = null;
                // The end SMS goes out only on the driver app, with a destination set, a recipient
                // number, SMS and end messages enabled, and a non-empty endSmsText from the last
                // render. The text is rebuilt here, before the mode and text are reset below, so
                // it still names the free text or place; $A gives the time of sending.
                if (app.isDriverApp && gotoMode > 0L && smsRecipientNumber.length() > 0 && endSmsText.length() > 0 && smsEnabled && endSmsEnabled) {
                    final String template = (gotoMode == 1L) ? endSmsTemplate : arrivedSmsTemplate;
                    endSmsText = formatSms(template);
                    Lev_ThisApplication.SendSmsTask endTask = app.new SendSmsTask(smsRecipientNumber, endSmsText);
                    app.runInBackground(endTask);
                    // Recorded when the message is handed to the background task.
                    endSmsSentTime = timeUtil.nowMillis();
                }
                // The same reset as tapping none.
                selectedPlaceRadio = null;
                placeListPanel.setVisibility(View.GONE);
                gotoMode = 0L;
                gotoText = "none";
                freeTextEdit.setVisibility(View.GONE);
                selectedRadio = noneRadio;
                renderSelectedFields();
                // The row is written in its cleared state: mode 0, no ETA, and every sent time
                // null but the end message's when it was just sent. The group and member rows are
                // then stored locally and the save task uploads them.
                mobilityGroup.memberRow.mode = gotoMode;
                mobilityGroup.memberRow.text = gotoText;
                mobilityGroup.memberRow.placeLabel = placeLabel;
                mobilityGroup.memberRow.fromPlaceName = fromPlaceName;
                mobilityGroup.memberRow.fromPlaceAddress = fromPlaceAddress;
                mobilityGroup.memberRow.freeText = freeText;
                mobilityGroup.memberRow.etaTime = etaTime;
                mobilityGroup.memberRow.lateAlertEnabled = lateAlertEnabled ? 1L : 0L;
                mobilityGroup.memberRow.etaSentTime = null;
                mobilityGroup.memberRow.lateAlertTemplate = lateAlertTemplate;
                mobilityGroup.memberRow.lateAlertText = lateAlertText;
                mobilityGroup.memberRow.lateMinutes = lateMinutes;
                mobilityGroup.memberRow.smsEnabled = smsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.smsRecipientName = smsRecipientName;
                mobilityGroup.memberRow.smsRecipientNumber = smsRecipientNumber;
                mobilityGroup.memberRow.startSmsEnabled = startSmsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.startSmsSentTime = null;
                mobilityGroup.memberRow.nearSmsTemplate = nearSmsTemplate;
                mobilityGroup.memberRow.startSmsTemplate = startSmsTemplate;
                mobilityGroup.memberRow.startSmsText = startSmsText;
                mobilityGroup.memberRow.nearPlaceSmsEnabled = nearPlaceSmsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.nearPlaceSentTime = null;
                mobilityGroup.memberRow.nearPlaceSmsTemplate = nearPlaceSmsTemplate;
                mobilityGroup.memberRow.nearPlaceSmsText = nearPlaceSmsText;
                mobilityGroup.memberRow.nearDistance = nearDistance;
                mobilityGroup.memberRow.endSmsEnabled = endSmsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.endSmsSentTime = endSmsSentTime;
                mobilityGroup.memberRow.arrivedSmsTemplate = arrivedSmsTemplate;
                mobilityGroup.memberRow.endSmsTemplate = endSmsTemplate;
                mobilityGroup.memberRow.endSmsText = endSmsText;
                app.database.groupTable.update(mobilityGroup.groupRow);
                app.database.gotoTable.update(mobilityGroup.memberRow);
                SaveGotoPlaceTask save = new SaveGotoPlaceTask();
                String[] params = new String[]{""};

                save.execute(params);
            }
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Saves the current choice: the ETA comes from etaText's tag, every field is copied into the
     * row with all sent times reset to null, and then the start SMS may be sent before the row is
     * written and uploaded.
     */
    public void saveClick() {
        final String TAG = String.format("%s.SaveClick: ", CLASS_TAG);
        try {
            app.log(TAG, "action SaveClick", app.actionId, TAG.hashCode());
            if (validateFields()) {
                applyFieldChanges();
                // The tag holds the ETA last rendered, including any date button steps.
                etaTime = (Long)etaText.getTag();
                // For free text the edit's text becomes the destination text; for a place,
                // gotoText was already set from the PlaceRow in renderSelectedFields.
                if (freeTextRadio.isChecked()) gotoText = freeText;
                mobilityGroup.memberRow.mode = gotoMode;
                mobilityGroup.memberRow.text = gotoText;
                mobilityGroup.memberRow.placeLabel = placeLabel;
                mobilityGroup.memberRow.fromPlaceName = fromPlaceName;
                mobilityGroup.memberRow.fromPlaceAddress = fromPlaceAddress;
                mobilityGroup.memberRow.freeText = freeText;
                mobilityGroup.memberRow.etaTime = etaTime;
                mobilityGroup.memberRow.lateAlertEnabled = lateAlertEnabled ? 1L : 0L;
                mobilityGroup.memberRow.etaSentTime = null;
                mobilityGroup.memberRow.lateAlertTemplate = lateAlertTemplate;
                mobilityGroup.memberRow.lateAlertText = lateAlertText;
                mobilityGroup.memberRow.lateMinutes = lateMinutes;
                mobilityGroup.memberRow.smsEnabled = smsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.smsRecipientName = smsRecipientName;
                mobilityGroup.memberRow.smsRecipientNumber = smsRecipientNumber;
                mobilityGroup.memberRow.startSmsEnabled = startSmsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.startSmsSentTime = null;
                mobilityGroup.memberRow.nearSmsTemplate = nearSmsTemplate;
                mobilityGroup.memberRow.startSmsTemplate = startSmsTemplate;
                mobilityGroup.memberRow.startSmsText = startSmsText;
                mobilityGroup.memberRow.nearPlaceSmsEnabled = nearPlaceSmsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.nearPlaceSentTime = null;
                mobilityGroup.memberRow.nearPlaceSmsTemplate = nearPlaceSmsTemplate;
                mobilityGroup.memberRow.nearPlaceSmsText = nearPlaceSmsText;
                mobilityGroup.memberRow.nearDistance = nearDistance;
                mobilityGroup.memberRow.endSmsEnabled = endSmsEnabled ? 1L : 0L;
                mobilityGroup.memberRow.endSmsSentTime = null;
                mobilityGroup.memberRow.arrivedSmsTemplate = arrivedSmsTemplate;
                mobilityGroup.memberRow.endSmsTemplate = endSmsTemplate;
                mobilityGroup.memberRow.endSmsText = endSmsText;
                // Same conditions as the end message in clearClick, using startSmsText. Free text
                // uses startSmsTemplate and a place nearSmsTemplate. The row's startSmsText was
                // copied above, before this reformat; only startSmsSentTime is set after sending.
                if (app.isDriverApp && gotoMode > 0L && smsRecipientNumber.length() > 0 && startSmsText.length() > 0 && smsEnabled && startSmsEnabled) {
                    final String template = (gotoMode == 1L) ? startSmsTemplate : nearSmsTemplate;
                    startSmsText = formatSms(template);
                    Lev_ThisApplication.SendSmsTask sendTask = app.new SendSmsTask(smsRecipientNumber, startSmsText);
                    app.runInBackground(sendTask);
                    mobilityGroup.memberRow.startSmsSentTime = timeUtil.nowMillis();
                }
                // The local writes run on the calling thread before the upload task starts.
                app.database.groupTable.update(mobilityGroup.groupRow);
                app.database.gotoTable.update(mobilityGroup.memberRow);
                SaveGotoPlaceTask save = new SaveGotoPlaceTask();
                String[] params = new String[]{""};
                save.execute(params);
            }
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Shows the ETA in etaText and keeps it as the view's tag, which saveClick and the date
     * listeners read back; it also re-syncs the late alert controls.
     */
    public final void renderEta(Long eta) {
        String TAG = String.format("%s.renderETA: ", CLASS_TAG);
        StringBuilder sb = new StringBuilder();
        if (eta != null) {
            Long now = timeUtil.nowMillis();
            // Example: an ETA three days ahead shows weekday and time, then "+ " and the span; ten
            // days ahead shows weekday, day and month instead. A past ETA shows "DUE" with the
            // same formats and "LATE" with the span from the ETA to now.
            if (eta > now) {
                Long diff = eta - now;
                if (diff > 7 * 24 * 60 * 60 * 1000L) {
                    sb.append(String.format("%s", timeUtil.formatWithPattern(eta, "EEE dd MMM")));
                } else {
                    sb.append(String.format("%s", timeUtil.formatWithPattern(eta, "EEE HH:mm")));
                }
                sb.append("\n");
                sb.append(String.format("+ %s", timeUtil.formatSpan(now, eta)));
            } else {
                Long diff = now - eta;
                if (diff > 7 * 24 * 60 * 60 * 1000L) {
                    sb.append(String.format("DUE %s", timeUtil.formatWithPattern(eta, "EEE dd MMM")));
                } else {
                    sb.append(String.format("DUE %s", timeUtil.formatWithPattern(eta, "EEE HH:mm")));
                }
                sb.append("\n");
                sb.append(String.format("LATE %s", timeUtil.formatSpan(eta, now)));
            }
            // The ETA box mirrors whether an ETA exists, whatever was just ticked.
            etaCheckBox.setChecked(true);
        } else {
            etaCheckBox.setChecked(false);
        }
        etaText.setTag(eta);
        etaText.setText(sb.toString());
        // etaTime is read back from the tag, so field and view agree after this call.
        etaTime = (Long)etaText.getTag();
        // A lateMinutes matching no tag leaves every late radio as it was.
        if (lateMinutes == ((Integer)late1Radio.getTag()).intValue()) late1Radio.setChecked(true);
        if (lateMinutes == ((Integer)late2Radio.getTag()).intValue()) late2Radio.setChecked(true);
        if (lateMinutes == ((Integer)late3Radio.getTag()).intValue()) late3Radio.setChecked(true);
        if (lateMinutes == ((Integer)late4Radio.getTag()).intValue()) late4Radio.setChecked(true);
        lateAlertCheck.setChecked(lateAlertEnabled);
        // The edit gets lateAlertText as it was before this call; the text from the template is
        // stored only at the end, so the next render shows it.
        lateAlertEdit.setText(lateAlertText);
        lateAlertEdit.setVisibility(lateAlertEnabled ? View.VISIBLE : View.GONE);
        lateAlertDetailPanel.setVisibility(lateAlertCheck.isChecked() ? View.VISIBLE : View.GONE);
        lateAlertPanel.setVisibility(View.GONE);
        lateAlertText = formatSms(lateAlertTemplate);
    }

    /**
     * Pushes the mode choice into the views: it unticks the place radios, ticks the chosen mode
     * and place, takes the destination fields from the chosen place, and shows the ETA panel for
     * free text or a place. It ends with renderEta and updateVisibility, so every caller gets a
     * full refresh.
     */
    public final void renderSelectedFields() {
        String TAG = String.format("%s.renderSelectGotoPlaceFields: ", CLASS_TAG);
        int placeCount = placeListPanel.getChildCount();
        // Only direct RadioButton children of the place list are unticked; other child views are
        // skipped.
        for (int i = 0; i < placeCount; i++) {
            View ctrl = placeListPanel.getChildAt(i);
            if (ctrl instanceof RadioButton) {
                ((RadioButton) ctrl).setChecked(false);
            }
        }
        if (selectedRadio != null) selectedRadio.setChecked(true);
        if (selectedPlaceRadio != null) {
            selectedPlaceRadio.setChecked(true);
            gotoPlaceRadio.setText(String.format("Goto %s", selectedPlaceRadio.getText().toString()));
            // The place radio's tag must be a PlaceRow; its id becomes gotoMode, and its name,
            // label and contact fill the destination and from-place fields.
            DatabaseHelper.PlaceTable.PlaceRow placeRecord = (DatabaseHelper.PlaceTable.PlaceRow) selectedPlaceRadio.getTag();
            gotoMode = placeRecord.id;
            gotoText = placeRecord.name;
            placeLabel = placeRecord.placeLabel;
            fromPlaceName = placeRecord.contactName;
            fromPlaceAddress = placeRecord.contactPhone;
        } else {
            // With no place chosen, the goto radio reads the goto place string followed by the
            // select string in brackets.
            gotoPlaceRadio.setText(String.format("%s (%s)", resources.getString(R.string.group_menu_goto_place), resources.getString(R.string.btn_select)));
        }
        placeListPanel.invalidate();
        hiddenFreeTextEdit.setText(freeText);
        hiddenFreeTextEdit.setEnabled(true);
        freeTextEdit.setText(freeText);
        freeTextEdit.setVisibility(freeTextRadio.isChecked() ? View.VISIBLE : View.GONE);
        freeTextEdit.setEnabled(true);
        // For none both ETA panels are hidden; for free text or a place the ETA panel shows and
        // the date panel closes.
        if (noneRadio.isChecked()) {
            etaPanel.setVisibility(View.GONE);
            dateAdjustPanel.setVisibility(View.GONE);
        }
        // Label and dialog title are the same fixed text for every mode.
        labelText.setText("Goto place");
        dialogHolder.setTitle("Goto place");
        if (freeTextRadio.isChecked()) {
            etaPanel.setVisibility(View.VISIBLE);
            dateAdjustPanel.setVisibility(View.GONE);
        }
        if (gotoPlaceRadio.isChecked()) {
            etaPanel.setVisibility(View.VISIBLE);
            dateAdjustPanel.setVisibility(View.GONE);
        }
        dialogHolder.positiveButton.setEnabled(true);
        dialogHolder.negativeButton.setEnabled(true);
        // The tag, not etaTime, is passed, so the ETA shown is the one last rendered.
        renderEta((Long)etaText.getTag());
        updateVisibility();
    }

    /**
     * Shows the SMS panels only on the driver app and only for free text or a place, and there
     * regenerates all three message texts from the templates on each call, replacing what the SMS
     * edits held. It then pushes the SMS fields into the checks, edits and distance radios.
     */
    public final void updateVisibility() {
        // With none checked only the SMS config is hidden; the texts keep their values.
        if (noneRadio.isChecked()) {
            smsConfigPanel.setVisibility(View.GONE);
        }
        if (freeTextRadio.isChecked()) {
            if (app.isDriverApp) {
                smsConfigPanel.setVisibility(View.VISIBLE);
                smsEnabledPanel.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
                nearPlacePanel.setVisibility(View.GONE);
                toPlaceLabel.setVisibility(View.GONE);
                fromPlaceLabel.setVisibility(View.GONE);
                // Free text has no near-place message, so its text is emptied; start and end use
                // the free-text templates.
                startSmsText = formatSms(startSmsTemplate);
                nearPlaceSmsText = "";
                endSmsText = formatSms(endSmsTemplate);
            } else {
                smsConfigPanel.setVisibility(View.GONE);
            }
        }
        if (gotoPlaceRadio.isChecked()) {
            if (app.isDriverApp) {
                smsConfigPanel.setVisibility(View.VISIBLE);
                smsEnabledPanel.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
                nearPlacePanel.setVisibility(View.VISIBLE);
                toPlaceLabel.setVisibility(View.VISIBLE);
                fromPlaceLabel.setVisibility(View.VISIBLE);
                // A place uses the near, near-place and arrived templates for the start, near and
                // end texts.
                startSmsText = formatSms(nearSmsTemplate);
                nearPlaceSmsText = formatSms(nearPlaceSmsTemplate);
                endSmsText = formatSms(arrivedSmsTemplate);
            } else {
                smsConfigPanel.setVisibility(View.GONE);
            }
        }
        smsEnabledCheck.setChecked(smsEnabled);
        // The enabled panel is set again here for every mode, after the per-mode branches.
        smsEnabledPanel.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
        // The name is formatted as it is, so a null name shows as "null".
        String toLabel = String.format("Send SMS to %s", smsRecipientName);
        smsNameLabel.setText(toLabel);
        // The number edit is overwritten from smsRecipientNumber on each call; searchLabel and
        // applyFieldChanges capture typed digits before that happens.
        smsNumberEdit.setText(smsRecipientNumber);
        smsNumberEdit.setEnabled(searchPanel.getVisibility() == View.VISIBLE);
        if (nearDistance == ((Integer)distance500Radio.getTag()).intValue()) distance500Radio.setChecked(true);
        if (nearDistance == ((Integer)distance1000Radio.getTag()).intValue()) distance1000Radio.setChecked(true);
        if (nearDistance == ((Integer)distance2000Radio.getTag()).intValue()) distance2000Radio.setChecked(true);
        if (nearDistance == ((Integer)distance5000Radio.getTag()).intValue()) distance5000Radio.setChecked(true);
        startSmsCheck.setChecked(startSmsEnabled);
        startSmsEdit.setText(startSmsText);
        startSmsEdit.setVisibility(startSmsEnabled ? View.VISIBLE : View.GONE);
        nearPlaceSmsCheck.setChecked(nearPlaceSmsEnabled);
        nearPlaceSmsEdit.setText(nearPlaceSmsText);
        nearPlaceSmsEdit.setVisibility(nearPlaceSmsEnabled ? View.VISIBLE : View.GONE);
        nearPlaceDetailPanel.setVisibility(nearPlaceSmsCheck.isChecked() ? View.VISIBLE : View.GONE);
        endSmsCheck.setChecked(endSmsEnabled);
        endSmsEdit.setText(endSmsText);
        endSmsEdit.setVisibility(endSmsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Expands $ placeholders. Each $ takes the next character: A now, g group description, G group
     * label, m member name, M device name, P place label, p goto text, F free text, E the ETA, D
     * the near distance, and $$ a single $. A null value is appended by StringBuilder as "null".
     */
    public final String formatSms(String template) {
        String retvalue = "";
        String TAG = String.format("%s.FormatSMS: ", CLASS_TAG);
        try {
            StringBuilder sb = new StringBuilder();
            char cur;
            int length = template.length();
            int pos = 0;
            String expanded;
            // Example: "$G : $m : $F until $E" with free text "shop" gives the group label, the
            // member name, "shop", and the result of formatDateTimeShort for etaTime with "unknown
            // time" as its fallback.
            while (pos < length) {
                cur = template.charAt(pos);
                if (cur == '$') {
                    pos++;
                    // A template ending in a lone $ makes charAt throw; the catch logs it and the
                    // method returns the empty string. A null template, or a group without a tab
                    // page for m and M, ends the same way.
                    cur = template.charAt(pos);
                    switch (cur) {
                        case 'A':
                            // $A is the time of formatting, with an empty fallback.
                            expanded = timeUtil.formatDateTimeShort(timeUtil.nowMillis(), "");
                            sb.append(expanded);
                            break;
                        case 'g':
                            expanded = mobilityGroup.description;
                            sb.append(expanded);
                            break;
                        case 'G':
                            expanded = mobilityGroup.label;
                            sb.append(expanded);
                            break;
                        case 'm':
                            expanded = mobilityGroup.tabPage.groupHeader.appState.memberName;
                            sb.append(expanded);
                            break;
                        case 'M':
                            expanded = mobilityGroup.tabPage.groupHeader.appState.deviceName;
                            sb.append(expanded);
                            break;
                        case 'P':
                            expanded = placeLabel;
                            sb.append(expanded);
                            break;
                        case 'p':
                            expanded = gotoText;
                            sb.append(expanded);
                            break;
                        case 'F':
                            expanded = freeText;
                            sb.append(expanded);
                            break;
                        case 'E':
                            // In clearClick etaTime was just set to null, so null is passed here
                            // with "unknown time" as the fallback.
                            expanded = timeUtil.formatDateTimeShort(etaTime, "unknown time");
                            sb.append(expanded);
                            break;
                        case 'D':
                            long distance = nearDistance;
                            // Metres to kilometres: 2000 gives 2km and 2500 also 2km through
                            // integer division; below 1000 one decimal is kept, so 500 gives 0.5
                            // of a kilometre.
                            if (distance >= 1000L) {
                                expanded = String.format(app.stringFormat, "%dkm", distance / 1000L);
                            } else {
                                expanded = String.format(app.stringFormat, "%.1fkm", (float)distance / 1000.0f);
                            }
                            sb.append(expanded);
                            break;
                        // $$ emits one $; both characters are consumed.
                        case '$':
                            sb.append(cur);
                            break;
                        default:
                            // unknown placeholders are kept as written
                            sb.append('$');
                            sb.append(cur);
                            break;
                    }
                } else {
                    sb.append(cur);
                }
                // Advances past the placeholder letter or the plain character.
                pos++;
            }
            // On any exception the partial text is dropped and the empty string is returned.
            retvalue = sb.toString();
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
        return retvalue;
    }

    /**
     * Uploads the member's goto state. Per AsyncTask, onPreExecute and onPostExecute run on the UI
     * thread and doInBackground on a worker; the result passed between them is an error string, or
     * null on success.
     */
    public class SaveGotoPlaceTask extends AsyncTask {

        /**
         * saveLabel is stored as the error view's hint and becomes the prefix of the result
         * message.
         */
        public String savingMessage = "Saving...";
        public String saveLabel = "Save ";
        /**
         * Set by doInBackground and read in onPostExecute when no error was returned.
         */
        public DbTmmService.CallResult saveResult;

        @Override
        public void onPreExecute() {
            final String TAG = CLASS_TAG + ".DB_TMM_Update_GotoPlace_Task.onPreExecute: ";
            try {
                // The editing panels are hidden while saving, and this task does not show them
                // again.
                placeListPanel.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                etaPanel.setVisibility(View.GONE);
                smsConfigPanel.setVisibility(View.GONE);
                final String message =  savingMessage;
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(message);
                errorText.setHint(saveLabel);
            } catch (Exception ex) {
                app.logError(TAG, ex, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            final String TAG = CLASS_TAG + ".DB_TMM_Update_GotoPlace_Task.doInBackground: ";
            String errorMessage = null;
            try {
                // The flag is checked and set on the worker thread; a second task started while
                // one runs reports an error instead of uploading.
                if (gotoSaveRunning) {
                    errorMessage = "Save already in progress.";
                } else {
                    gotoSaveRunning = true;
                    // Without a connection the task returns an error before any upload.
                    if (networkHelper.checkNetwork(TAG)) {
                        final long now = timeUtil.nowMillis();
                        // Lines: formatted timestamp of now, mode, goto text, free text, then the
                        // ETA formatted and in milliseconds, or "null" twice. Example for free
                        // text with no ETA: timestamp, 1, the text, the text again, null, null.
                        StringBuilder sb = new StringBuilder();
                        sb.append(timeUtil.formatTimestampPattern(now, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(gotoMode).append("\n");
                        sb.append(gotoText).append("\n");
                        sb.append(freeText).append("\n");
                        if (etaTime == null) {
                            sb.append("null").append("\n");
                            sb.append("null");
                        } else {
                            // The ETA appears twice: formatted with its zone, and as raw
                            // milliseconds.
                            sb.append(timeUtil.formatTimestampPattern(etaTime, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                            sb.append(etaTime);
                        }
                        sb.append("\n");
                        etaLog = sb.toString();
                        saveResult = networkHelper.updateGotoPlace(mobilityGroup, etaLog);
                        // A null result means the call failed; otherwise saveResult is kept for
                        // onPostExecute.
                        if (saveResult == null) {
                            errorMessage = "Problem with database connection.";
                        }
                    } else
                        errorMessage = "No network connection.";
                }
            } catch (Exception ex) {
                // Any exception from the network calls is logged and reported as a network
                // problem.
                app.logError(TAG, ex, null);
                errorMessage = "Problem with network connection.";
            } finally {
                // finishLog runs whether the upload succeeded, failed or threw.
                networkHelper.finishLog(TAG);
            }
            // Cleared after the finally block, ready for the next save.
            gotoSaveRunning = false;
            return errorMessage;
        }

        @Override
        public void onPostExecute(Object result) {
            String errorMessage = (String) result;
            final String TAG = CLASS_TAG + ".DB_TMM_Update_GotoPlace_Task.onPostExecute: ";
            try {
                // Buttons and panels are hidden for good; the dialog then only shows the outcome
                // and is closed through the title row or neutral button.
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                dialogHolder.positiveButton.setVisibility(View.GONE);
                dialogHolder.negativeButton.setVisibility(View.GONE);
                placeListPanel.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                etaPanel.setVisibility(View.GONE);
                smsConfigPanel.setVisibility(View.GONE);
                // Messages are the hint plus text: with hint "Save " a network failure shows "Save
                // : No network connection.", success with a code above 0 shows "Save OK", and
                // other codes show the service's text after ": ".
                if (errorMessage != null) {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence hint = errorText.getHint();
                    String msg = (hint != null ? hint.toString() : "");
                    errorText.setText(msg + ": " + errorMessage);
                } else {
                    if (saveResult.code > 0) {
                        errorText.setVisibility(View.VISIBLE);
                        CharSequence hint = errorText.getHint();
                        String msg = (hint != null ? hint.toString() : "");
                        errorText.setText(msg + "OK");
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        CharSequence hint = errorText.getHint();
                        String msg = (hint != null ? hint.toString() : "");
                        errorText.setText(msg + ": " + saveResult.text);
                    }
                }
            } catch (Exception ex) {
                // Any exception here is logged and the prompt shows a generic message.
                promptText.setVisibility(View.VISIBLE);
                promptText.setText("Problem with results.");
                app.logError(TAG, ex, null);
            }
        }
    }

    /**
     * Stores the SMS recipient as the selected place's contact, first through the server call and
     * then, if that returned a result, in the local place table.
     */
    public class SavePlaceSmsTask extends AsyncTask {

        /**
         * Filled in onPreExecute from the selected place radio's tag.
         */
        public DatabaseHelper.PlaceTable.PlaceRow placeRecord = null;
        public String savingMessage = "Saving...";
        public String saveLabel = "Save ";

        @Override
        public void onPreExecute() {
            final String TAG = CLASS_TAG + ".DB_TMM_Update_PlaceSMS_Task.onPreExecute: ";
            try {
                placeListPanel.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                etaPanel.setVisibility(View.GONE);
                smsConfigPanel.setVisibility(View.GONE);
                final String message =  savingMessage;
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(message);
                errorText.setHint(saveLabel);
                // The PlaceRow is captured on the UI thread before the worker runs; with no place
                // selected it stays null.
                if (selectedPlaceRadio != null) {
                    placeRecord = (DatabaseHelper.PlaceTable.PlaceRow) selectedPlaceRadio.getTag();
                }
            } catch (Exception ex) {
                app.logError(TAG, ex, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            final String TAG = CLASS_TAG + ".DB_TMM_Update_PlaceSMS_Task.doInBackground: ";
            String errorMessage = null;
            try {
                if (smsSaveRunning) {
                    errorMessage = "Save already in progress.";
                } else {
                    smsSaveRunning = true;
                    if (networkHelper.checkNetwork(TAG)) {
                        DatabaseHelper.PlaceTable placeTable = app.database.placeTable;
                        // With no place captured nothing is saved and no error is reported.
                        if (placeTable != null && placeRecord != null) {
                            placeRecord.contactName = smsRecipientName;
                            placeRecord.contactPhone = smsRecipientNumber;
                            // The from-place fields follow the new contact, so the from-place
                            // label now returns this recipient.
                            fromPlaceName = placeRecord.contactName;
                            fromPlaceAddress = placeRecord.contactPhone;
                            // The server call gets the place's id, name and the updated row.
                            DbTmmService.CallResult saveResult = networkHelper.insertOrUpdateGroupPlace(placeRecord.id, placeRecord.name, placeRecord);
                            // The local copy is written only after the server call returns a
                            // result; on null it is left unchanged and the error below is
                            // reported.
                            if (saveResult != null) {
                                // update local cache
                                placeTable.savePlace(placeRecord);
                            }
                            if (saveResult == null) errorMessage = "Problem with database connection.";
                        }
                    } else
                        errorMessage = "No network connection.";
                }
            } catch (Exception ex) {
                app.logError(TAG, ex, null);
                errorMessage = "Problem with network connection.";
            } finally {
                networkHelper.finishLog(TAG);
            }
            // Reset after the finally block, so the next tap on the to-place label can save again.
            smsSaveRunning = false;
            return errorMessage;
        }

        @Override
        public void onPostExecute(Object result) {
            String errorMessage = (String) result;
            final String TAG = CLASS_TAG + ".DB_TMM_Update_PlaceSMS_Task.onPostExecute: ";
            try {
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                dialogHolder.positiveButton.setVisibility(View.GONE);
                dialogHolder.negativeButton.setVisibility(View.GONE);
                placeListPanel.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                etaPanel.setVisibility(View.GONE);
                smsConfigPanel.setVisibility(View.GONE);
                // Only errors are shown; on success the spinner and panels are hidden and the
                // error view keeps its previous state.
                if (errorMessage != null) {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence hint = errorText.getHint();
                    String msg = (hint != null ? hint.toString() : "");
                    errorText.setText(msg + ": " + errorMessage);
                }
            } catch (Exception ex) {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText("Problem with results.");
                app.logError(TAG, ex, null);
            }
        }
    }
}
