/*
 * Runs one dialog that creates or edits a single member, contact, web link, patient or sensor
 * record, with the variant chosen by mode. The constructor copies the member into editedMember and
 * calls showDialog, which builds the layout, wires its controls, then runs initFields and
 * updateView(true). While the dialog is open, control changes go through applyFieldChanges: it
 * moves widget values into editedMember, stores each EditText's text in its tag, and lets
 * updateView redraw rows, toggles and titles from that state. Save validates the fields and runs
 * SaveMemberTask, which writes editedMember through LevDbSync off the UI thread, copies the saved
 * fields back into originalMember and offers email or SMS invites. The photo is held in
 * memberBitmap and in memberPhotoView's tag, which holds a Base64 JPEG, the text DELETE, or null.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrenia.mobility.trustedelderlycare.R;

import app.data.DataTable;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.AppEventLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.ResourceAppender;
import app.helpers.ViewUtils;

import java.io.File;
import java.util.Locale;

/**
 * An instance is live from construction onward: the constructor shows the dialog, and later work
 * happens in the listeners and runnables created here or through code that reaches the instance
 * via the application object.
 */
public class EditMemberDialog {
    public final Lev_ThisApplication app;
    public final DateUtils utils;
    public LevDbSync dbHelper = null;
    public final LevActivity_Main.MobilityGroup mainHost;
    /**
     * The caller's record. It is written only after a successful save, when SaveMemberTask copies
     * the edited fields into it, so until then it keeps the values that the titles and the
     * saved-web check in updateView read.
     */
    public final DatabaseHelper.MemberTable.MemberRecord originalMember;
    /**
     * Working copy that every control edits. It is what the save task sends to
     * insertOrUpdateMemberDetails, so closing without saving leaves originalMember as it was.
     */
    public DatabaseHelper.MemberTable.MemberRecord editedMember;

    public TabPageGroupFragment groupController;
    public Lev_ThisApplication.LocatedDevice memberInfo;
    /**
     * Selects the layout variant. The caller passes 1 to 4, and showDialog replaces it with 0 or 5
     * for an existing member (parent set), depending on whether sensorId is present. updateView,
     * validateFields and the end of showDialog all branch on it.
     */
    public int mode;
    /**
     * Holds the title icon padding in dp chosen by saveMember (6 or 1) and is passed on to
     * ConfirmDialog2 after a successful save. It stays null if saveMember never ran.
     */
    public Integer iconType = null;
    /**
     * Theme value passed to dialogHost.applyStyle and ConfirmDialog2. It is set only in the
     * constructor, and only when app.mainActivity exists, from the controller's themeColour or the
     * default hue.
     */
    public Long parentId;
    /**
     * Copied from originalMember in the constructor when the main activity exists. updateView
     * builds the ID text from them and picks edit versus new titles by userId; the negative button
     * is enabled only when groupId is set.
     */
    public Long groupId = null, regGroupId = null, userId = null;
    /**
     * showAdvanced switches between the short and the full set of rows. saved becomes true after a
     * successful save, so that closeClick asks the group page to sync and redraw.
     */
    public boolean showAdvanced = false, saved = false;
    public Context context;
    public Resources resources;
    public String titleString = null;
    public LevAlertDialog dialogHost;
    public View editMemberLayout;
    public ImageView memberIconView, memberPhotoView;
    public TextView titleLeftIconText,
            titleText, ok0Text, ok1Text, ok2Text,
            promptText, errorText, okText, groupIdText, idText, sensorLabelText,
            clearFlagsText, lessText, moreText, saveText, searchPhoneText, searchEmailText,
            searchWebText, deleteMemberText, rotateText, cropText,
            takePhotoText, fromGalleryText, deletePhotoText;
    public EditText labelEdit, nameEdit, info1Edit, info2Edit, info3Edit, info4Edit,
            phoneEdit, emailEdit, webEdit;
    public ToggleButton adminToggle, basicToggle, favouriteToggle,
            smsToggle, androidToggle, issueInviteToggle, inviteBySmsToggle, keyboardToggle;
    public ToggleButton fixedSensorToggle, personalSensorToggle, packageSensorToggle, vehicleSensorToggle;
    public LinearLayout topRow, phoneTypeRow, invitesRow, info1Row, info2Row, info3Row, info4Row,
            phoneRow, emailRow, webRow, tmmIdRow, editTable, editSensorLayout, okLayout, thumbnailLayout;
    public TableRow moreLessRow;
    public ProgressBar progressBar;
    public ImageView titleIcon;
    public TableLayout adminTable;
    /**
     * Bitmap currently shown as the photo. Rotate and crop start from it, and closeClick recycles
     * it unless it is one of colorHelper's shared blankBitmap or crossBitmap images.
     */
    public Bitmap memberBitmap = null;

    /**
     * Sets up state and shows the dialog at once, so a caller only has to construct it. Everything
     * after the copy of the member depends on item.location being non-null.
     */
    public EditMemberDialog(TabPageGroupFragment groupController,
                            Lev_ThisApplication.LocatedDevice item, int mode) {
        String TAG = "Dialog_EditMember" + ".NEW: ";
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        utils = app.dateUtils;
        // Publishes this dialog on the application object, where other code holding app can reach
        // the dialog currently open.
        app.dialogManager = this;
        this.groupController = groupController;
        this.memberInfo = item;
        this.mode = mode;
        // mainHost is the controller's groupInfo. The delete runnable, the thumbnail grid and the
        // admin table's visibility all read it.
        mainHost = groupController.groupInfo;

        originalMember = item.location;
        // Edits go to a copy so that a cancelled dialog leaves the caller's record unchanged. A
        // null sensorType becomes 0 because showDialog later calls intValue on it through
        // selectSensor.
        editedMember = originalMember.copy();
        if (editedMember.sensorType == null) {
            editedMember.sensorType = 0L;
        }

        // IDs and the theme value are read only when the main activity exists. Otherwise groupId,
        // regGroupId, userId and parentId stay null, and showDialog, which calls
        // parentId.intValue(), ends in its catch block.
        if (app.mainActivity != null) {
            app.mainActivity.refreshView();

            groupId = originalMember.groupId;
            regGroupId = originalMember.regGroupId;
            userId = originalMember.memberId;
            // Example: with no controller, parentId becomes the colour helper's default hue boxed
            // as a Long.
            parentId = this.groupController != null ? this.groupController.themeColour :
                    Long.valueOf(app.colorHelper.hslDefaultHue);
        }

        // LevDbSync is created before the dialog so that the save task can use dbHelper. An
        // exception thrown here by either step is logged and nothing further happens.
        try {
            dbHelper = new LevDbSync(app.connectionFlags, app);
            showDialog();
        } catch (Exception error) {
            app.logError(TAG, error, null);
        }
    }

    /**
     * Central update step that nearly every control calls. It saves the current text into the
     * EditText tags, copies toggles and text into editedMember, refreshes the icon, then calls
     * updateView(false), which rewrites the EditTexts from those tags. Calling rememberFields
     * first is what keeps typed text from being replaced by older tag values.
     */
    public final void applyFieldChanges() {
        String TAG = String.format(Locale.US, "%s.ApplyFieldChanges: ", "Dialog_EditMember");
        try {
            rememberFields();
            // A checked admin toggle stores 1 and an unchecked one stores 0. updateView treats any
            // non-zero value as admin.
            editedMember.permissions = adminToggle.isChecked() ? 1L : 0L;

            // Bit 1 of the flags is cleared for basic members; the member list is told when it changes
            boolean basic = basicToggle.isChecked();
            Long oldFlags = editedMember.flags;
            long flagsValue = oldFlags;
            // Example: flags 6 with basic checked gives ~1 & 6 = 6; with basic unchecked it gives
            // 1 | 6 = 7, which differs and notifies the member list. flags must be non-null here,
            // and the comparison below uses only the low 32 bits through intValue.
            editedMember.flags = basic ? ~1L & flagsValue : 1L | flagsValue;
            if (oldFlags.intValue() != editedMember.flags.intValue()) {
                editedMember.memberList.onMemberChanged(editedMember);
            }

            // Each setter receives the main toggle and its invite toggle. updateView reads
            // smsFlags and androidFlags back, with bit value 1 for the main toggle and bit value 2
            // for the invite toggle.
            editedMember.setFavourite(favouriteToggle.isChecked());
            editedMember.setSmsFlags(smsToggle.isChecked(), inviteBySmsToggle.isChecked());
            editedMember.setAndroidFlags(androidToggle.isChecked(), issueInviteToggle.isChecked());

            // Text is read directly from the widgets, so an empty field stores an empty string,
            // never null.
            editedMember.label = labelEdit.getText().toString();
            editedMember.memberName = nameEdit.getText().toString();

            editedMember.info1 = info1Edit.getText().toString();
            editedMember.info2 = info2Edit.getText().toString();
            editedMember.info3 = info3Edit.getText().toString();
            editedMember.info4 = info4Edit.getText().toString();
            editedMember.phone = phoneEdit.getText().toString();
            editedMember.email = emailEdit.getText().toString();
            editedMember.web = webEdit.getText().toString();

            // These flags are only ever set here, never cleared, so emptying a field later still
            // keeps its row visible in the short layout. The clear-flags control is what resets
            // them.
            if (utils.isNotEmpty(editedMember.info1)) {
                editedMember.setInfo1Flag(true);
            }
            if (utils.isNotEmpty(editedMember.email)) {
                editedMember.setEmailFlag(true);
            }
            if (utils.isNotEmpty(editedMember.phone)) {
                editedMember.setPhoneFlag(true);
            }
            if (utils.isNotEmpty(editedMember.web)) {
                editedMember.setWebFlag(true);
            }
            // The photo state lives in the view's tag and is copied to imageTag unchanged: a
            // Base64 JPEG, the text DELETE after deletePhotoRunnable, or null.
            editedMember.imageTag = (String) memberPhotoView.getTag();

            // An icon key that is null or was generated from the label (prefix alphanum_) is
            // rebuilt from the current label. A key chosen in the thumbnail grid is kept across
            // label edits.
            if (editedMember.iconKey == null || editedMember.iconKey.startsWith("alphanum_")) {
                editedMember.iconKey = app.colorHelper.getAlphanumIconName(editedMember.label);
            }

            // The icon is refreshed with a null alphanumeric name here, while the forced redraw in
            // updateView passes the label's name.
            memberIconView.setImageDrawable(app.colorHelper.getRoundedThumbnail(editedMember.iconKey, null));

            // Passing false skips the one-time defaults and mode flags that updateView applies
            // only when forced.
            updateView(false);
        } catch (Exception error) {
            app.logError(TAG, error, null);
        }
    }

    /**
     * Ends the dialog without saving anything itself. If a save succeeded earlier, the group page
     * is synced and redrawn before the dialog is dismissed.
     */
    public void closeClick() {
        String TAG = String.format(Locale.US, "%s.CloseClick: ", "Dialog_EditMember");
        try {
            app.logAction(TAG, "action CloseClick", AppLogger.logLevel, TAG.hashCode());
            // blankBitmap and crossBitmap are shared colorHelper images used as defaults
            // throughout this class, so recycling them would break their later use. Only a bitmap
            // decoded or built for this dialog is recycled.
            if (memberBitmap != null && memberBitmap != app.colorHelper.blankBitmap &&
                    memberBitmap != app.colorHelper.crossBitmap) {
                memberBitmap.recycle();
                memberBitmap = null;
            }
            if (saved) {
                groupController.syncAndRedrawThisGroupPage(true, true, false);
            }
            dialogHost.dismiss();
        } catch (Exception error) {
            app.logError(TAG, error, null);
        }
    }

    /**
     * Only asks for confirmation. The YesNoDialog receives deleteMemberRunnable or
     * removeInviteRunnable, which does the work if the user confirms. The branches cover the
     * user's own device, a member with a pending invite key, and any other member.
     */
    public void deleteClick() {
        String TAG = String.format(Locale.US, "%s.DeleteClick: ", "Dialog_EditMember");
        AppEventLogger.logEvent2(app, TAG, TAG, "action DeleteClick", AppLogger.logLevel);
        String message;
        if (memberInfo.isThisDevice) {
            message = String.format("%s %s %s %s.",
                    resources.getString(R.string.yesno_delete_your_device),
                    memberInfo.memberName,
                    resources.getString(R.string.yesno_from_group),
                    groupController.groupInfo.description);
            new YesNoDialog(resources.getString(R.string.yesno_confirm_delete),
                    null, message, null, app.colorHelper.trashDrawable, null,
                    app.colorHelper.trashDrawable,
                    deleteMemberRunnable, null, null, app.mainActivity, null);
        } else if (memberInfo.inviteKey != null) {
            // The invite key is zero-padded to six digits, so a key of 4217 reads 004217;
            // app.locale sets the digit format.
            message = String.format(app.locale, "%s %06d %s %s.",
                    resources.getString(R.string.yesno_remove_invitation),
                    memberInfo.inviteKey,
                    resources.getString(R.string.yesno_from_group),
                    groupController.groupInfo.description);
            new YesNoDialog(resources.getString(R.string.yesno_confirm_remove_invite),
                    null, message, null, app.colorHelper.broomDrawable, app.colorHelper.broomDrawable,
                    null, removeInviteRunnable, null, null, app.mainActivity, null);
        } else {
            // Without a regGroupId the generic delete text is used. With one, app.isWaiting
            // chooses between user and member wording, and the same flag picks the confirmation
            // title below.
            if (memberInfo.regGroupId == null) {
                message = String.format("%s %s %s %s.",
                        resources.getString(R.string.btn_delete),
                        memberInfo.memberName,
                        resources.getString(R.string.yesno_from_group),
                        groupController.groupInfo.description);
            } else {
                message = String.format("%s %s %s %s.",
                        resources.getString(app.isWaiting ? R.string.yesno_delete_user :
                                R.string.yesno_delete_member),
                        memberInfo.memberName,
                        resources.getString(R.string.yesno_from_group),
                        groupController.groupInfo.description);
            }
            new YesNoDialog(resources.getString(app.isWaiting ? R.string.yesno_confirm_delete_user :
                    R.string.yesno_confirm_delete_member),
                    null, message, null, app.colorHelper.trashDrawable, null,
                    app.colorHelper.trashDrawable, deleteMemberRunnable, null, null, app.mainActivity, null);
        }
    }

    /**
     * Loads editedMember into the widgets and shows the save controls only when the label has
     * text. It also rebuilds memberBitmap from the stored image. The final rememberFields makes
     * the tags match what was loaded, so the next updateView restores the same text.
     */
    public final void initFields() {
        String TAG = String.format(Locale.US, "%s.InitFields: ", "Dialog_EditMember");
        try {
            labelEdit.setText(editedMember.label);
            nameEdit.setText(editedMember.memberName);
            info1Edit.setText(editedMember.info1);
            info2Edit.setText(editedMember.info2);
            info3Edit.setText(editedMember.info3);
            info4Edit.setText(editedMember.info4);
            phoneEdit.setText(editedMember.phone);
            emailEdit.setText(editedMember.email);
            webEdit.setText(editedMember.web);

            // Same rule as the label's TextWatcher: the save controls show only for a non-empty
            // label.
            if (labelEdit.getText().length() > 0) {
                saveText.setVisibility(View.VISIBLE);
                dialogHost.positiveButton.setVisibility(View.VISIBLE);
            } else {
                saveText.setVisibility(View.GONE);
                dialogHost.positiveButton.setVisibility(View.GONE);
            }

            // The view's tag is set from the record first. Every later photo action reads and
            // writes this tag, not imageTag.
            String imageTag = editedMember.imageTag;
            memberPhotoView.setTag(imageTag);
            // The tag is decoded with blankBitmap passed as the default image, and the result
            // becomes memberBitmap.
            memberBitmap = app.colorHelper.decodeBitmapFromBase64(imageTag, app.colorHelper.blankBitmap);
            memberPhotoView.setImageDrawable(app.colorHelper.roundBitmapPlace(memberBitmap));

            // Photo edit controls appear only for a stored image. A null tag or DELETE shows the
            // take-photo and gallery choices instead.
            if (imageTag != null && !imageTag.equals("DELETE")) {
                memberPhotoView.setVisibility(View.VISIBLE);
                rotateText.setVisibility(View.VISIBLE);
                cropText.setVisibility(View.VISIBLE);
                deletePhotoText.setVisibility(View.VISIBLE);
                takePhotoText.setVisibility(View.GONE);
                fromGalleryText.setVisibility(View.GONE);
            } else {
                memberPhotoView.setVisibility(View.GONE);
                rotateText.setVisibility(View.GONE);
                cropText.setVisibility(View.GONE);
                deletePhotoText.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.VISIBLE);
                fromGalleryText.setVisibility(View.VISIBLE);
            }
            rememberFields();
        } catch (Exception error) {
            app.logError(TAG, error, null);
        }
    }

    //------------------------------------------------------------------------------------------------------
    // SaveMemberTask saves the edited member and offers to send the invite
    //------------------------------------------------------------------------------------------------------
    public class SaveMemberTask extends AsyncTask<String, Integer, String> {
        /**
         * Set by doInBackground and read by onPostExecute. It stays null when no save was
         * attempted or the call failed, and in those cases an error message is returned instead.
         */
        public DbTmmService.CallResult result = null;

        /**
         * Asks for READ_PHONE_STATE with request code 160. The answer goes to the main activity,
         * not to this task.
         */
        public final Runnable grantTelephoneRunnable = new Runnable() {
            @Override
            public void run() {
                String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                        "RunnableGrantPermissionTelephone: ";
                AppEventLogger.logEvent2(app, TAG, TAG,
                        "action RunnableGrantPermissionTelephone", AppLogger.logLevel);

                ActivityCompat.requestPermissions(app.mainActivity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 160);
            }
        };

        /**
         * Sends the email invite for originalMember, which holds the saved values and the invite
         * key by the time this runs.
         */
        public Runnable saveAction = new Runnable() {
            @Override
            public void run() {
                groupController.inviteMemberByEmail(originalMember);
            }
        };

        /**
         * Used when the telephone permission is missing and passes true to inviteMemberBySms.
         * inviteBySmsInAppRunnable passes false and is used when the permission is held.
         */
        public Runnable inviteBySmsRunnable = new Runnable() {
            @Override
            public void run() {
                String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                        "Runnable_inviteBySMS.run: ";
                groupController.inviteMemberBySms(originalMember, true);
            }
        };

        public Runnable inviteBySmsInAppRunnable = new Runnable() {
            @Override
            public void run() {
                String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                        "Runnable_inviteBySMSinApp.run: ";
                groupController.inviteMemberBySms(originalMember, false);
            }
        };

        /**
         * Runs on the UI thread before the save. It hides both tables, shows the spinner and the
         * saving prompt, and stores the Save label in errorText's hint, which onPostExecute puts
         * in front of its result text.
         */
        @Override
        public void onPreExecute() {
            String TAG = "Dialog_EditMember" + ".DB_SaveMember.onPreExecute: ";
            // Without a main activity, the UI updates are skipped entirely.
            if (app.mainActivity == null) {
                return;
            }
            try {
                // Both tables are hidden during the save so nothing can be edited while it runs,
                // and onPostExecute keeps them hidden.
                adminTable.setVisibility(View.GONE);
                editTable.setVisibility(View.GONE);
                String saving = resources.getString(R.string.toast_saving);
                progressBar.setVisibility(View.VISIBLE);
                showMessage(saving);
                errorText.setHint(resources.getString(R.string.btn_save));
            } catch (Exception error) {
                app.logError(TAG, error, null);
            }
        }

        /**
         * Shows text in the prompt line. It is used for the saving notice, for the invite key
         * title and after a failure to show results.
         */
        public void showMessage(String text) {
            promptText.setVisibility(View.VISIBLE);
            promptText.setText(text);
        }

        /**
         * Runs off the UI thread and returns null on success or a localized error text. The cases
         * are checked in order: a save already running, no connection, a null result, and any
         * exception, and each maps to its own message.
         */
        @Override
        public String doInBackground(String... params) {
            String TAG = "Dialog_EditMember" + ".DB_SaveMember.doInBackground: ";
            String errorMessage = null;
            boolean connectionOK;
            try {
                // saveInProgress stops a second save from starting while one runs. It is set
                // before the network work and reset after finishSave.
                if (saveInProgress) {
                    errorMessage = resources.getString(R.string.toast_save_in_progress);
                } else {
                    saveInProgress = true;
                    // checkConnection receives the TAG. A false result stops the save before any
                    // database call.
                    connectionOK = dbHelper.checkConnection(TAG);
                    if (!connectionOK) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        // The whole edited record is sent. A null result counts as a database
                        // problem here, while a non-null result with code 0 or below is reported
                        // later by onPostExecute.
                        result = dbHelper.insertOrUpdateMemberDetails(editedMember);
                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception during the save maps to the network problem message, and the
                // exception goes to logError.
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logError(TAG, ex, null);
            } finally {
                // finishSave runs whether the save succeeded, failed or threw.
                dbHelper.finishSave(TAG);
            }
            saveInProgress = false;
            return errorMessage;
        }

        /**
         * Chooses between three outcomes: an error message from doInBackground, a result whose
         * code is 0 or below, or success. All three first hide the editing controls and turn the
         * negative text button into Close, so the dialog cannot save again from here.
         */
        @Override
        public void onPostExecute(String errorMessage) {
            String TAG = "Dialog_EditMember" + ".DB_SaveMember.onPostExecute: ";
            if (app.mainActivity == null) {
                return;
            }
            try {
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                adminTable.setVisibility(View.GONE);
                editTable.setVisibility(View.GONE);
                dialogHost.positiveButton.setVisibility(View.GONE);
                dialogHost.negativeButton.setVisibility(View.GONE);
                saveText.setVisibility(View.GONE);
                deleteMemberText.setVisibility(View.GONE);
                dialogHost.negativeTextButton.setText(resources.getText(R.string.btn_close));
                // Example: a failed connection shows the Save hint from onPreExecute, then a
                // colon, then the no-network message.
                if (errorMessage != null) {
                    errorText.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    CharSequence hint = errorText.getHint();
                    String hintText = hint != null ? hint.toString() : "";
                    errorText.setText(hintText + ": " + errorMessage);

                } else if (result.code <= 0) {

                    // result is non-null here, because every path that leaves result null also
                    // returned an error message.
                    errorText.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    CharSequence hint = errorText.getHint();
                    String hintText = hint != null ? hint.toString() : "";
                    errorText.setText(hintText + ": " + result.text);

                } else {
                    // Success: the OK text is built, then the saved values are copied back so that
                    // the caller's record matches what was written.
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.VISIBLE);
                    okLayout.setVisibility(View.GONE);
                    CharSequence hint = errorText.getHint();
                    String hintText = hint != null ? hint.toString() : "";

                    okText.setText(hintText + " " + resources.getString(R.string.btn_ok));

                    // Only the listed fields, plus the invite details below, are copied to
                    // originalMember. Other changes remain only in editedMember.
                    originalMember.label = editedMember.label;
                    originalMember.memberName = editedMember.memberName;
                    originalMember.info1 = editedMember.info1;
                    originalMember.info2 = editedMember.info2;
                    originalMember.info3 = editedMember.info3;
                    originalMember.info4 = editedMember.info4;
                    originalMember.phone = editedMember.phone;
                    originalMember.email = editedMember.email;
                    originalMember.web = editedMember.web;
                    originalMember.imageTag = editedMember.imageTag;
                    originalMember.permissions = editedMember.permissions;

                    // resultTable is optional. Invite details are shown only when both invitekey
                    // and InviteExpiresUTCms are positive.
                    DataTable resultTable = result.resultTable;
                    if (resultTable != null) {
                        long inviteExpires = resultTable.getLong2("InviteExpiresUTCms");
                        int inviteKey = result.resultTable.getInt2("invitekey");
                        if (inviteKey > 0 && inviteExpires > 0) {
                            originalMember.inviteKey = (long) inviteKey;
                            originalMember.inviteExpires = inviteExpires;
                            // app.formatLocale pads the key to six digits, so 4217 is shown as
                            // 004217. The same title heads the invite prompts opened below.
                            String title = String.format(app.formatLocale, "%s = %06d",
                                    resources.getString(R.string.yesno_invite_key),
                                    originalMember.inviteKey);
                            showMessage(title);

                            // The three instruction lines fill okLayout, which replaces the plain
                            // OK text while an invite key is shown.
                            ok0Text.setText(String.format(resources.getString(
                                    R.string.member_join_instructions), originalMember.label));

                            ok1Text.setText(String.format(resources.getString(
                                    R.string.member_join_instructions1),
                                    resources.getString(R.string.app_name)));

                            ok2Text.setText(String.format(resources.getString(
                                    R.string.member_join_instructions2a_code),
                                    Integer.valueOf(inviteKey)));

                            // okLayout and okText are shown one at a time: the plain OK text is
                            // hidden while the instructions show.
                            okLayout.setVisibility(View.VISIBLE);
                            okText.setVisibility(View.GONE);

                            // An email invite is offered whenever the saved member has an email
                            // address. The SMS offer below is checked separately, so both prompts
                            // can open.
                            if (originalMember.email != null && originalMember.email.length() > 0) {

                                String prompt = resources.getString(R.string.yesno_send_invite_by_email);
                                new YesNoDialog(title, null, prompt, null,
                                        resources.getString(R.string.btn_send), null,
                                        resources.getString(R.string.btn_cancel), saveAction,
                                        null, null, app.mainActivity, null);
                            }

                            // Sending the invite by SMS from the app needs the telephone permission
                            if (app.currentUser.canSendSms && originalMember.phone != null && originalMember.phone.length() > 0) {

                                boolean proceed = true;
                                // Runtime permission checks exist only from API 23; below that,
                                // proceed stays true.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    int phonePermission = ContextCompat.checkSelfPermission(context,
                                            Manifest.permission.READ_PHONE_STATE);
                                    if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                                        proceed = false;

                                        String prompt = resources.getString(R.string.yesno_permission_required_for_telephone);
                                        new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                                null, prompt, null,
                                                resources.getString(R.string.btn_grant), null,
                                                resources.getString(R.string.btn_cancel),
                                                grantTelephoneRunnable,
                                                null, null, app.mainActivity, null);
                                        // Without the permission, the grant prompt opens and this
                                        // dialog is dismissed. The SMS prompt below still opens,
                                        // using inviteBySmsRunnable.
                                        dialogHost.dismiss();
                                    }
                                }
                                // proceed chooses the runnable: inviteBySmsInAppRunnable when the
                                // permission is held, inviteBySmsRunnable when it is not.
                                if (proceed) {

                                    String prompt = resources.getString(R.string.yesno_send_invite_by_sms);
                                    new YesNoDialog(title, null, prompt, null,
                                            resources.getString(R.string.btn_send), null,
                                            resources.getString(R.string.btn_cancel),
                                            inviteBySmsInAppRunnable, null, null,
                                            app.mainActivity, null);
                                } else {

                                    String prompt = resources.getString(R.string.yesno_send_invite_by_sms);
                                    new YesNoDialog(title, null, prompt, null,
                                            resources.getString(R.string.btn_send), null,
                                            resources.getString(R.string.btn_cancel),
                                            inviteBySmsRunnable, null, null, app.mainActivity,
                                            null);
                                }
                            }
                        }
                    }

                    // The main activity refreshes only when the saved member belongs to the
                    // current user's registered group and alerts are enabled.
                    if (originalMember.regGroupId != null &&
                            originalMember.regGroupId.equals(app.currentUser.regGroupId) &&
                            app.isAlertsEnabled) {

                        app.mainActivity.refreshRunnable.run();
                    }

                    // saved must be true before closeClick runs, so that it syncs and redraws the
                    // group page. ConfirmDialog2 reuses this dialog's title, title icon, iconType,
                    // OK text and left icon.
                    saved = true;
                    new ConfirmDialog2(titleText.getText().toString(), titleIcon.getDrawable(),
                            iconType, okText.getText().toString(), null, null, null,
                            titleLeftIconText.getCompoundDrawables()[0],
                            null, null, null, app.mainActivity, parentId);

                    // closeClick dismisses only this dialog. The confirm dialog and any invite
                    // prompts opened above stay up.
                    closeClick();
                }
            } catch (Exception ex) {
                // Any exception while showing the result leaves the prompt showing the
                // problem-with-results message.
                showMessage(resources.getString(R.string.toast_problem_results));
                app.logError(TAG, ex, null);
            }
        }
    }

    /**
     * Runs when the delete confirmation is accepted. It records the registered group on the tab
     * page and the member ID on the controller, then starts the controller's delete task with a
     * single empty-string argument. Without a member ID nothing is deleted: an activity log line
     * is added and the group wait spinner is turned off.
     */
    public final Runnable deleteMemberRunnable = new Runnable() {
        @Override
        public void run() {
            String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                    "RunnableMemberIdDelete.run: ";

            mainHost.tabPage.lastGroupId = originalMember.regGroupId;
            groupController.lastEventTime = memberInfo.location.memberId;
            if (groupController.lastEventTime != null) {

                groupController.new DB_TMM_GroupMemberDelete_Task().execute(new String[]{""});
                if (memberInfo.isThisDevice) {
                    // For the user's own device, the parent value is logged as the registered
                    // group ID.
                    app.activityLog.entries.add(String.format(app.locale, "RegGroupID = %d",
                            memberInfo.location.parent));
                }

            } else {

                app.activityLog.entries.add(String.format(app.locale, "RowID = %d", mainHost.groupId));
                groupController.setGroupWaitSpinner(false);
            }
        }
    };

    /**
     * Shared by every SaveMemberTask this dialog starts, because each task reads and writes this
     * outer field.
     */
    public boolean saveInProgress = false;

    /**
     * Deletes the pending invite. The invite key and member ID are placed on the controller's
     * fields before its invite delete task starts.
     */
    public final Runnable removeInviteRunnable = new Runnable() {
        @Override
        public void run() {
            String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                    "RunnableInviteIdDelete.run: ";

            groupController.lastStoryTime = memberInfo.inviteKey;
            groupController.lastEventTime = memberInfo.location.memberId;
            groupController.new DB_TMM_GroupInviteDelete_Task().execute(new String[]{""});
        }
    };

    /**
     * Shared by all nine EditTexts. Leaving a field applies all changes, so editedMember follows
     * the text without a per-keystroke listener; gaining focus does nothing.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            String TAG = String.format(Locale.US, "%s.%s.onFocusChange: ", "Dialog_EditMember",
                    context.getResources().getResourceEntryName(view.getId()));
            if (!hasFocus) {
                applyFieldChanges();
            }
        }
    };

    /**
     * Run by the contact search after a pick. The body is posted to editMemberLayout, so it runs
     * on the UI thread after work already queued. The picked name fills the label only when the
     * label is empty, and initFields then reloads every widget from editedMember.
     */
    public final Runnable applyContactRunnable = new Runnable() {
        @Override
        public void run() {
            String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                    "Runnable_ApplySelectedContact.run: ";
            try {
                editMemberLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Text typed before the search is not lost here, because the search click
                        // handlers call applyFieldChanges before opening the search.
                        if (labelEdit.getText().length() <= 0 &&
                                utils.isNotEmpty(app.groupManager.selectedName)) {
                            editedMember.label = app.groupManager.selectedName;
                        }

                        // Only the field matching searchMode is taken, and only when the picked
                        // value is not empty, so a blank pick leaves the existing value.
                        if (app.groupManager.searchMode == 0 &&
                                utils.isNotEmpty(app.groupManager.selectedPhone)) {
                            editedMember.phone = app.groupManager.selectedPhone;
                        }

                        if (app.groupManager.searchMode == 1 &&
                                utils.isNotEmpty(app.groupManager.selectedEmail)) {
                            editedMember.email = app.groupManager.selectedEmail;
                        }

                        if (app.groupManager.searchMode == 2 &&
                                utils.isNotEmpty(app.groupManager.selectedUrl)) {
                            editedMember.web = app.groupManager.selectedUrl;
                        }

                        initFields();
                    }
                });
            } catch (Exception error) {
                app.logError(TAG, error, null);
            }
        }
    };

    /**
     * Passed to SelectThumbnailGridDialog so that a chosen icon is applied through the normal
     * update path.
     */
    public final Runnable applyChangesRunnable = new Runnable() {
        @Override
        public void run() {
            applyFieldChanges();
        }
    };

    /**
     * Requests READ_CONTACTS with request code 150. The user has to start the search again after
     * granting.
     */
    public final Runnable grantContactsRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.requestPermissions(app.mainActivity,
                    new String[]{Manifest.permission.READ_CONTACTS}, 150);
        }
    };

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 140. Both the camera and the gallery paths
     * use it on API 23 to 28.
     */
    public final Runnable grantStorageRunnable = new Runnable() {
        @Override
        public void run() {
            String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                    "RunnableGrantPermissionStorage: ";
            AppEventLogger.logEvent2(app, TAG, TAG,
                    "action RunnableGrantPermissionStorage", AppLogger.logLevel);

            ActivityCompat.requestPermissions(app.mainActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 140);
        }
    };

    /**
     * Follows the camera path set up by the take-photo handler. Below API 29 the photo is a file
     * at photoPath, which is passed to the media scanner and decoded from the path. From API 29 it
     * is a content Uri in photoUri. The two branches must keep the same version split as that
     * handler.
     */
    public void processCapturedImageFile() {
        String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") + "ProcessCapturedImageFile: ";
        String photoPath = editedMember.photoPath;
        Uri photoUri = editedMember.photoUri;
        try {

            if (Build.VERSION.SDK_INT < 29) {
                MediaScannerConnection.scanFile(context, new String[]{photoPath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                processImageFile(photoPath, null);
            } else {

                processImageFile(null, photoUri);
            }
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Turns a picked or captured image into the dialog's photo. It decodes a sampled bitmap at 136
     * by 136, stores a Base64 JPEG of it in memberPhotoView's tag and updates the photo controls.
     * It then runs applyFieldChanges so editedMember.imageTag follows. A non-square image then
     * opens the crop screen; a square image, a failure or missing input does not.
     */
    public void processImageFile(String photoPath, Uri photoUri) {
        String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") + "ProcessImageFile: ";
        Bitmap bitmap = null;
        String base64String = null;
        // scaleTo256 decides whether the crop screen opens afterwards. It is cleared for square
        // images, failed decodes and missing input.
        boolean scaleTo256 = true;
        try {

            // memberBitmap is cleared first so that a failed decode never leaves the previous
            // photo in it.
            memberBitmap = null;
            if (photoUri != null || photoPath != null) {

                Exception failure = null;
                try {
                    // Decoding uses a 136 by 136 target with true as the last argument. An
                    // exception is kept in failure and logged once below.
                    bitmap = app.colorHelper.decodeSampledBitmapFromFile(photoPath, photoUri, 136, 136, true);
                    memberBitmap = bitmap;
                } catch (Exception ex) {
                    failure = ex;
                    scaleTo256 = false;
                }

                if (failure == null && bitmap != null) {
                    try {
                        // Example: a 136 by 136 result needs no crop, while a 136 by 102 result
                        // keeps scaleTo256 true and triggers cropText below.
                        if (bitmap.getWidth() == bitmap.getHeight()) {
                            scaleTo256 = false;
                        }
                        base64String = app.colorHelper.bitmapToBase64Jpg(bitmap);
                        // memberBitmap was set to the same decoded bitmap above, so bitmap and
                        // memberBitmap still point at one object.
                        bitmap = memberBitmap;
                    } catch (Exception ex) {
                        failure = ex;
                    }
                }

                // A failed decode or conversion falls back to the cross image
                if (failure != null) {
                    app.logError(TAG, failure, null);
                    bitmap = app.colorHelper.crossBitmap;
                    memberBitmap = bitmap;
                    base64String = null;
                }

            } else {

                // With neither a path nor a Uri, the cross image is shown and the tag ends up
                // null.
                bitmap = app.colorHelper.crossBitmap;
                memberBitmap = bitmap;
                scaleTo256 = false;
            }

            // A null decode result without an exception still shows the cross image, but
            // memberBitmap and base64String both stay null.
            if (bitmap == null) {
                bitmap = app.colorHelper.crossBitmap;
            }

            // Controls follow the same rule as initFields: a string other than DELETE shows the
            // edit controls, and anything else shows take-photo and gallery.
            if (base64String != null) {
                if (!base64String.equals("DELETE")) {
                    memberPhotoView.setVisibility(View.VISIBLE);
                    rotateText.setVisibility(View.VISIBLE);
                    cropText.setVisibility(View.VISIBLE);
                    deletePhotoText.setVisibility(View.VISIBLE);
                    takePhotoText.setVisibility(View.GONE);
                    fromGalleryText.setVisibility(View.GONE);
                } else {
                    memberPhotoView.setVisibility(View.GONE);
                    rotateText.setVisibility(View.GONE);
                    cropText.setVisibility(View.GONE);
                    deletePhotoText.setVisibility(View.GONE);
                    takePhotoText.setVisibility(View.VISIBLE);
                    fromGalleryText.setVisibility(View.VISIBLE);
                }
            } else {
                memberPhotoView.setVisibility(View.GONE);
                rotateText.setVisibility(View.GONE);
                cropText.setVisibility(View.GONE);
                deletePhotoText.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.VISIBLE);
                fromGalleryText.setVisibility(View.VISIBLE);
            }

            // A null tag here means no photo, so the applyFieldChanges call below writes null to
            // imageTag.
            memberPhotoView.setTag(base64String);
            memberPhotoView.setImageDrawable(app.colorHelper.roundBitmapPlace(bitmap));
            memberPhotoView.invalidate();
            applyFieldChanges();

            // The crop click runs last, after the tag and editedMember are updated, because the
            // crop handler encodes memberBitmap for the edit screen.
            if (scaleTo256) {
                cropText.performClick();
            }

        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Rotates by building a new bitmap through a Matrix, so a 136 by 102 bitmap turned 90 degrees
     * becomes 102 by 136. A null or recycled bitmap is passed on unchanged. The result always goes
     * to setMemberImage, which ignores it when reportBitmap is true.
     */
    public void bitmapRotate(Bitmap bitmap, int angle, boolean reportBitmap) {
        String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") + "bitmapRotate: ";
        try {

            if (bitmap != null && !bitmap.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }

            setMemberImage(bitmap, reportBitmap);

        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Marks the photo for deletion by storing DELETE in the tag rather than clearing it, so the
     * next applyFieldChanges sends DELETE in imageTag. The cross image is set on the view, but the
     * view is hidden.
     */
    public final Runnable deletePhotoRunnable = new Runnable() {
        @Override
        public void run() {
            memberPhotoView.setTag("DELETE");
            memberPhotoView.setImageDrawable(app.colorHelper.roundBitmapDefault(app.colorHelper.crossBitmap));
            memberPhotoView.setVisibility(View.GONE);
            rotateText.setVisibility(View.GONE);
            cropText.setVisibility(View.GONE);
            deletePhotoText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.VISIBLE);
            fromGalleryText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stores each EditText's current text in its tag. updateView copies the tags back into the
     * fields, so this must run before any updateView call, or the fields revert to older values.
     */
    public final void rememberFields() {
        String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") + "RememberFields: ";
        try {
            labelEdit.setTag(labelEdit.getText().toString());
            nameEdit.setTag(nameEdit.getText().toString());
            info1Edit.setTag(info1Edit.getText().toString());
            info2Edit.setTag(info2Edit.getText().toString());
            info3Edit.setTag(info3Edit.getText().toString());
            info4Edit.setTag(info4Edit.getText().toString());
            phoneEdit.setTag(phoneEdit.getText().toString());
            emailEdit.setTag(emailEdit.getText().toString());
            webEdit.setTag(webEdit.getText().toString());

        } catch (Exception error) {
            app.logError(TAG, error, null);
        }
    }

    /**
     * Redraws the dialog from editedMember, showAdvanced and mode. With force true it first
     * applies one-time defaults: iconId and sortOrder become 0 when null, then the icon, the ID
     * text, and the mode's title icon and default flags are set. The rest runs on every call:
     * toggles, row visibility, title, save controls and photo controls.
     */
    public final void updateView(boolean force) {
        String title;
        if (force) {

            if (editedMember.iconId == null) {
                editedMember.iconId = 0L;
            }
            // The label's alphanumeric icon name is passed alongside iconKey to
            // getRoundedThumbnail.
            String alphaNum = app.colorHelper.getAlphanumIconName(editedMember.label);
            memberIconView.setImageDrawable(app.colorHelper.getRoundedThumbnail(editedMember.iconKey, alphaNum));
            if (editedMember.sortOrder == null) {
                editedMember.sortOrder = 0L;
            }

            int groupIdNumber;
            // A null groupId leaves the group text empty and counts as 0 in the ID.
            if (groupId == null) {
                groupIdText.setText("");
                groupIdNumber = 0;
            } else {
                groupIdNumber = groupId.intValue();

                String groupIdValue = String.format(app.locale, "%d", groupIdNumber);
                groupIdText.setText(groupIdValue);
            }

            String id;
            if (regGroupId == null) {
                id = String.format(app.locale, "%d-%d", userId == null ? 0L : userId.longValue(),
                        groupIdNumber);
            } else {
                // Example: regGroupId 12345, userId 7 and groupId 42 give 12345 % 1000 = 345 and
                // 12345 / 1000 = 12, so the text is 345-12-7-42. regGroupId 5 gives 005-0-7-42.
                // Without a regGroupId the same member shows 7-42.
                id = String.format(app.locale, "%03d-%d-%d-%d",
                        regGroupId.intValue() % 1000, regGroupId.intValue() / 1000,
                        userId == null ? 0L : userId.longValue(), groupIdNumber);
            }
            idText.setText(id);

            // Mode defaults are applied only on forced redraws, so the user's later changes to
            // these toggles are not overwritten. Modes 1 to 4 use a left icon in place of the
            // title thumbnail; any other mode calls saveMember, which shows the thumbnail.
            switch (mode) {

                case 1:
                    titleIcon.setImageDrawable(null);
                    titleIcon.setVisibility(View.GONE);
                    titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    setLeftIcon(titleLeftIconText, app.colorHelper.userDrawable24);
                    // Mode 1 sets both bits of smsFlags and androidFlags, so the SMS, Android,
                    // invite-by-SMS and issue-invite toggles all start checked.
                    editedMember.setSmsFlags(true, true);
                    editedMember.setAndroidFlags(true, true);
                    break;

                case 2:
                    titleIcon.setImageDrawable(null);
                    titleIcon.setVisibility(View.GONE);
                    titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    setLeftIcon(titleLeftIconText, app.colorHelper.contactDrawable24);
                    // Mode 2 also marks email and phone, so their rows count as wanted in the
                    // short layout.
                    editedMember.setEmailFlag(true);
                    editedMember.setPhoneFlag(true);
                    editedMember.setSmsFlags(true, true);
                    editedMember.setAndroidFlags(true, true);
                    break;

                case 3:
                    titleIcon.setImageDrawable(null);
                    titleIcon.setVisibility(View.GONE);
                    titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    setLeftIcon(titleLeftIconText, app.colorHelper.wwwDrawable24);
                    // Mode 3 is a web entry, so the SMS and Android flags are cleared.
                    editedMember.setWebFlag(true);
                    editedMember.setSmsFlags(false, false);
                    editedMember.setAndroidFlags(false, false);
                    break;

                case 4:
                    titleIcon.setImageDrawable(null);
                    titleIcon.setVisibility(View.GONE);
                    titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    setLeftIcon(titleLeftIconText, app.colorHelper.patientsDrawable24);
                    // Mode 4 sets the main SMS and Android flags without their invite flags.
                    editedMember.setInfo1Flag(true);
                    editedMember.setSmsFlags(true, false);
                    editedMember.setAndroidFlags(true, false);
                    break;

                default:
                    saveMember(editedMember);
                    break;
            }
        }

        // Toggles are rebuilt from editedMember on every redraw, and each one's icon is refreshed
        // through app.setToggleIcon after it is set.
        adminToggle.setChecked(editedMember.permissions.longValue() != 0L);
        app.setToggleIcon(adminToggle);
        // Basic shows as checked when bit value 1 of flags is clear, which matches what
        // applyFieldChanges writes for a checked basic toggle.
        basicToggle.setChecked((editedMember.flags.longValue() & 1L) == 0L);
        app.setToggleIcon(basicToggle);
        favouriteToggle.setChecked(editedMember.isFavourite());
        app.setToggleIcon(favouriteToggle);

        // Bit value 1 of smsFlags and androidFlags backs the main toggles and bit value 2 the
        // invite toggles. Issue-invite is always made visible here and invite-by-SMS always
        // hidden.
        smsToggle.setChecked((editedMember.smsFlags.longValue() & 1L) != 0L);
        app.setToggleIcon(smsToggle);
        androidToggle.setChecked((editedMember.androidFlags.longValue() & 1L) != 0L);
        app.setToggleIcon(androidToggle);
        issueInviteToggle.setChecked((editedMember.androidFlags.longValue() & 2L) != 0L);
        app.setToggleIcon(issueInviteToggle);
        issueInviteToggle.setVisibility(View.VISIBLE);
        inviteBySmsToggle.setChecked((editedMember.smsFlags.longValue() & 2L) != 0L);
        app.setToggleIcon(inviteBySmsToggle);
        inviteBySmsToggle.setVisibility(View.GONE);

        // hasPhone is true only for a new member (no parent) with Android checked. It decides
        // whether the invites row can appear.
        boolean hasPhone = androidToggle.isChecked() && editedMember.parent == null;
        invitesRow.setVisibility(hasPhone ? View.VISIBLE : View.GONE);

        // Delete is offered only for an existing member, and only in the advanced layout.
        deleteMemberText.setVisibility(showAdvanced && editedMember.parent != null ?
                View.VISIBLE : View.GONE);

        // Each mode sets row visibility and the title. In advanced view, modes 1 to 4 and the
        // default case show every row, with the invites row still needing hasPhone. The short
        // layout keeps only the rows a mode needs: phone and email for modes 1 and 2, web for mode
        // 3, info1 and info2 for mode 4.
        switch (mode) {
            case 1:
                if (showAdvanced) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesRow.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.VISIBLE);
                    tmmIdRow.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.GONE);
                    tmmIdRow.setVisibility(View.GONE);
                }

                int userTitleId = !app.isWaiting ? R.string.editmember_title_new_member :
                        R.string.editmember_title_new_user;
                // A known user or an existing label puts the label on a second line under the
                // title.
                if (userId != null || originalMember.label != null) {
                    title = String.format("%s\n%s", resources.getString(userTitleId),
                            originalMember.label);
                } else {
                    title = resources.getString(userTitleId);
                }
                dialogHost.setTitle(title);
                break;

            case 2:
                if (showAdvanced) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesRow.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.VISIBLE);
                    tmmIdRow.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.GONE);
                    tmmIdRow.setVisibility(View.GONE);
                }

                if (userId != null) {
                    title = String.format("%s\n%s", resources.getString(R.string.editmember_title_edit),
                            originalMember.label);
                } else {
                    if (originalMember.label != null) {
                        title = String.format("%s\n%s", resources.getString(R.string.editmember_title_new_contact),
                                originalMember.label);
                    } else {
                        title = resources.getString(R.string.editmember_title_new_contact);
                    }
                }
                dialogHost.setTitle(title);
                break;

            case 3:
                if (showAdvanced) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesRow.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.VISIBLE);
                    tmmIdRow.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneRow.setVisibility(View.GONE);
                    emailRow.setVisibility(View.GONE);
                    webRow.setVisibility(View.VISIBLE);
                    tmmIdRow.setVisibility(View.GONE);
                }

                // Title for web entries: the edit text plus the label when userId is set,
                // otherwise the new-web text, with the label on a second line when there is one.
                title = userId != null ? String.format("%s\n%s",
                        resources.getString(R.string.editmember_title_edit_web),
                        originalMember.label) :
                        (originalMember.label != null) ? String.format("%s\n%s",
                                resources.getString(R.string.editmember_title_new_web),
                                originalMember.label) : resources.getString(R.string.editmember_title_new_web);
                dialogHost.setTitle(title);
                break;

            case 4:
                if (showAdvanced) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesRow.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.VISIBLE);
                    tmmIdRow.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneRow.setVisibility(View.GONE);
                    emailRow.setVisibility(View.GONE);
                    webRow.setVisibility(View.GONE);
                    tmmIdRow.setVisibility(View.GONE);
                }
                if (userId != null) {
                    title = String.format("%s\n%s", resources.getString(R.string.editmember_title_edit),
                            originalMember.label);
                } else {
                    title = originalMember.label != null ?
                            String.format("%s\n%s", resources.getString(R.string.editmember_title_new_patient),
                                    originalMember.label) :
                            resources.getString(R.string.editmember_title_new_patient);
                }
                dialogHost.setTitle(title);
                break;

            // Mode 5 is the sensor layout chosen in showDialog. The phone type and invite rows
            // never show and the ID row is always hidden. The title can have up to three lines:
            // heading, label and sensorLabel.
            case 5:
                if (showAdvanced) {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneRow.setVisibility(View.GONE);
                    emailRow.setVisibility(View.GONE);
                    webRow.setVisibility(View.GONE);
                }
                tmmIdRow.setVisibility(View.GONE);

                StringBuilder titleBuilder = new StringBuilder(200);
                int sensorTitleId = userId == null ? R.string.editmember_title_new_sensor :
                        R.string.editmember_title_edit_sensor;
                titleBuilder.append(resources.getString(sensorTitleId));
                if (originalMember.label != null) {
                    titleBuilder.append("\n").append(originalMember.label);
                }
                if (originalMember.sensorLabel != null) {
                    titleBuilder.append("\n").append(originalMember.sensorLabel);
                }
                dialogHost.setTitle(titleBuilder.toString());
                break;

            default:
                // Mode 0, an existing member without a sensor, lands here, as does any other
                // unlisted value.
                if (showAdvanced) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesRow.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    webRow.setVisibility(View.VISIBLE);
                    tmmIdRow.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesRow.setVisibility(View.GONE);
                    // In the short layout each row shows when its flag is set or its field has
                    // text. info2 to info4 have no flag and depend only on text.
                    info1Row.setVisibility(!editedMember.isInfo1Flag() && !utils.isNotEmpty(editedMember.info1) ?
                            View.GONE : View.VISIBLE);
                    info2Row.setVisibility(utils.isNotEmpty(editedMember.info2) ? View.VISIBLE : View.GONE);
                    info3Row.setVisibility(utils.isNotEmpty(editedMember.info3) ? View.VISIBLE : View.GONE);
                    info4Row.setVisibility(utils.isNotEmpty(editedMember.info4) ? View.VISIBLE : View.GONE);
                    phoneRow.setVisibility(!editedMember.isPhoneFlag() && !utils.isNotEmpty(editedMember.phone) ?
                            View.GONE : View.VISIBLE);
                    emailRow.setVisibility(!editedMember.isEmailFlag() && !utils.isNotEmpty(editedMember.email) ?
                            View.GONE : View.VISIBLE);
                    webRow.setVisibility(!editedMember.isWebFlag() && !utils.isNotEmpty(editedMember.web) ?
                            View.GONE : View.VISIBLE);
                    // A web address already saved on originalMember keeps the web row visible,
                    // even if the edited field was emptied.
                    String savedWeb = originalMember.web;
                    if (savedWeb != null && utils.isNotEmpty(savedWeb)) {
                        webRow.setVisibility(View.VISIBLE);
                    }
                    tmmIdRow.setVisibility(View.GONE);
                }

                // Without a userId, the title uses new-member or new-user wording, with
                // app.isWaiting choosing between them.
                if (userId == null) {
                    if (originalMember.label == null) {
                        int id = !app.isWaiting ? R.string.editmember_title_new_member :
                                R.string.editmember_title_new_user;
                        title = resources.getString(id);
                    } else {

                        int id = !app.isWaiting ? R.string.editmember_title_new_member :
                                R.string.editmember_title_new_user;
                        title = String.format("%s\n%s", resources.getString(id),
                                originalMember.label);
                    }
                } else {
                    title = String.format("%s\n%s",
                            resources.getString(R.string.editmember_title_edit),
                            originalMember.label);
                }
                dialogHost.setTitle(title);
                break;
        }

        // Only one of the two toggles is visible: admin when admin is checked or the member is not
        // basic, otherwise basic. Example: admin off and basic on shows only the basic toggle.
        if (adminToggle.isChecked() || !basicToggle.isChecked()) {
            basicToggle.setVisibility(View.GONE);
            adminToggle.setVisibility(View.VISIBLE);
        } else {
            basicToggle.setVisibility(View.VISIBLE);
            adminToggle.setVisibility(View.GONE);
        }

        if (showAdvanced) {
            moreText.setVisibility(View.GONE);
            lessText.setVisibility(View.VISIBLE);
        } else {
            moreText.setVisibility(View.VISIBLE);
            lessText.setVisibility(View.GONE);
        }

        // Restores the text from the tags saved by rememberFields. Setting labelEdit also fires
        // its TextWatcher, which sets the save controls the same way as the check below.
        labelEdit.setText((String) labelEdit.getTag());
        nameEdit.setText((String) nameEdit.getTag());
        info1Edit.setText((String) info1Edit.getTag());
        info2Edit.setText((String) info2Edit.getTag());
        info3Edit.setText((String) info3Edit.getTag());
        info4Edit.setText((String) info4Edit.getTag());
        phoneEdit.setText((String) phoneEdit.getTag());
        emailEdit.setText((String) emailEdit.getTag());
        webEdit.setText((String) webEdit.getTag());

        if (labelEdit.getText().length() > 0) {
            saveText.setVisibility(View.VISIBLE);
            dialogHost.positiveButton.setVisibility(View.VISIBLE);
        } else {
            saveText.setVisibility(View.GONE);
            dialogHost.positiveButton.setVisibility(View.GONE);
        }

        // memberBitmap is rebuilt from the tag on every redraw, so rotate and crop start from the
        // last stored JPEG.
        String base64Image = (String) memberPhotoView.getTag();
        Bitmap b = app.colorHelper.decodeBitmapFromBase64(base64Image, app.colorHelper.blankBitmap);
        memberBitmap = b;
        memberPhotoView.setImageDrawable(app.colorHelper.roundBitmapPlace(b));

        if (base64Image != null && !base64Image.equals("DELETE")) {
            memberPhotoView.setVisibility(View.VISIBLE);
            rotateText.setVisibility(View.VISIBLE);
            cropText.setVisibility(View.VISIBLE);
            deletePhotoText.setVisibility(View.VISIBLE);
            takePhotoText.setVisibility(View.GONE);
            fromGalleryText.setVisibility(View.GONE);
        } else {
            memberPhotoView.setVisibility(View.GONE);
            rotateText.setVisibility(View.GONE);
            cropText.setVisibility(View.GONE);
            deletePhotoText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.VISIBLE);
            fromGalleryText.setVisibility(View.VISIBLE);
        }
        editTable.setEnabled(true);
        groupIdText.setEnabled(true);
        idText.setEnabled(true);

        labelEdit.setEnabled(true);
        nameEdit.setEnabled(true);
        info1Edit.setEnabled(true);
        info2Edit.setEnabled(true);
        info3Edit.setEnabled(true);
        info4Edit.setEnabled(true);
        phoneEdit.setEnabled(true);
        emailEdit.setEnabled(true);
        webEdit.setEnabled(true);
        dialogHost.positiveButton.setEnabled(true);

        // The negative button leads to deleteClick and is enabled only when the member has a
        // groupId.
        dialogHost.negativeButton.setEnabled(groupId != null);
    }

    /**
     * Replaces only the left compound drawable and keeps the top, right and bottom drawables as
     * they were.
     */
    public void setLeftIcon(TextView target, Drawable icon) {
        Drawable[] drawables = target.getCompoundDrawables();
        target.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1],
                drawables[2], drawables[3]);
    }

    /**
     * Does nothing when reportBitmap is true. Otherwise the bitmap becomes memberBitmap and its
     * Base64 JPEG becomes the photo tag, so the next applyFieldChanges stores it in imageTag. The
     * view uses roundBitmapPanel here, while the other paths use roundBitmapPlace.
     */
    public void setMemberImage(Bitmap b, boolean reportBitmap) {
        String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") + "setMemberImage: ";

        if (!reportBitmap) {

            memberBitmap = b;
            String imageBase64 = app.colorHelper.bitmapToBase64Jpg(b);
            memberPhotoView.setTag(imageBase64);
            memberPhotoView.setImageDrawable(app.colorHelper.roundBitmapPanel(b));

            memberPhotoView.invalidate();
        }
    }

    /**
     * Collects every failing rule before reporting. A label is always required, mode 2 needs a
     * phone or an email, and mode 3 needs a web address. Example: mode 2 with all three empty
     * shows two messages joined by a newline. Both OK views are hidden in every case.
     */
    public final boolean validateFields() {
        StringBuilder error = new StringBuilder();
        boolean proceed = true;

        if (ViewUtils.textLength(labelEdit) == 0) {
            ResourceAppender.append(resources, R.string.editmember_please_enter_name, error, "\n");
            proceed = false;
        }
        if (mode == 2 && ViewUtils.textLength(phoneEdit) == 0 &&
                ViewUtils.textLength(emailEdit) == 0) {

            ResourceAppender.append(resources, R.string.editmember_please_enter_phone_or_email, error, "\n");
            proceed = false;
        }
        if (mode == 3 && ViewUtils.textLength(webEdit) == 0) {
            ResourceAppender.append(resources, R.string.editmember_please_enter_web, error, "\n");
            proceed = false;
        }
        if (!proceed) {
            errorText.setText(error.toString());
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        okText.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        return proceed;
    }

    /**
     * Writes nothing to the database; it picks the title thumbnail and its padding from the
     * record. Without an image tag, the icon comes from iconKey, and the label's alphanumeric name
     * replaces a null key or the alphanum_az09_32 key. With an image tag, a small bitmap is
     * decoded from it. A null memberInfo leaves the title icon empty.
     */
    public void saveMember(DatabaseHelper.MemberTable.MemberRecord item) {
        Drawable thumbnail;
        if (memberInfo != null) {
            String imageTag = item.imageTag;
            if (imageTag == null) {
                String label = app.colorHelper.getAlphanumIconName(item.label);
                if (item.iconKey == null) {
                    item.iconKey = label;
                }
                if (item.iconKey.equals("alphanum_az09_32")) {
                    item.iconKey = label;
                }

                thumbnail = app.colorHelper.getRoundedThumbnail(item.iconKey, label);
            } else {
                thumbnail = app.colorHelper.roundBitmapDefault(app.colorHelper.getSmallBitmapFromBase64(imageTag));
            }
        } else {
            thumbnail = null;
        }
        // Padding is 6 dp for an icon and 1 dp for a photo, which at density 2.0 is 12 and 2
        // pixels. The dp value is kept in iconType for ConfirmDialog2.
        int iconWidthDp = item.imageTag == null ? 6 : 1;
        int padding = (int) (iconWidthDp * app.displayMetrics.density);
        iconType = iconWidthDp;
        titleIcon.setPadding(padding, padding, padding, padding);
        titleIcon.setImageDrawable(thumbnail);
        titleIcon.setVisibility(View.VISIBLE);
        titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Makes the four sensor toggles act as one choice: only the toggle matching the value stays
     * checked, and 0 or any value above 4 leaves all of them off. The label is the sensor heading,
     * appended with ' - ' as the separator argument, followed by the chosen type's name; for
     * example, 2 adds the personal sensor text.
     */
    public void selectSensor(int sensor) {
        editedMember.sensorType = (long) sensor;
        fixedSensorToggle.setChecked(editedMember.sensorType.intValue() == 1);
        personalSensorToggle.setChecked(editedMember.sensorType.intValue() == 2);
        packageSensorToggle.setChecked(editedMember.sensorType.intValue() == 3);
        vehicleSensorToggle.setChecked(editedMember.sensorType.intValue() == 4);
        StringBuilder sensorString = new StringBuilder(99);
        ResourceAppender.append(resources, R.string.editmember_label_sensor, sensorString, " - ");
        if (fixedSensorToggle.isChecked()) {
            sensorString.append(resources.getString(R.string.sensors_fixed));
        }
        if (personalSensorToggle.isChecked()) {
            sensorString.append(resources.getString(R.string.sensors_personal));
        }
        if (packageSensorToggle.isChecked()) {
            sensorString.append(resources.getString(R.string.sensors_package));
        }
        if (vehicleSensorToggle.isChecked()) {
            sensorString.append(resources.getString(R.string.sensors_vehicle));
        }
        sensorLabelText.setText(sensorString.toString());
    }

    /**
     * Builds and wires the whole dialog. The AlertDialog is created and shown before any view is
     * looked up, and dialogHost.positiveButton and titleView are used only after show. Listeners
     * refer to fields that are assigned further down; they read them only when they fire, after
     * this method returns. The method ends with the mode-specific defaults, initFields and
     * updateView(true), in that order.
     */
    public final void showDialog() {
        String TAG = "Dialog_EditMember" + ".showDialog: ";
        try {

            context = LocaleHelper.appContext;
            resources = context.getResources();
            ContextCompat.getColor(context, R.color.green1);

            // A record without a parent is new and keeps the caller's mode. An existing record
            // uses its label as the title and switches to mode 0, or to 5 when it has a sensorId.
            if (editedMember.parent == null) {
                titleString = resources.getString(R.string.editmember_title_new);
            } else {
                titleString = editedMember.label;

                mode = editedMember.sensorId == null ? 0 : 5;
            }

            dialogHost = new LevAlertDialog(app.mainActivity, R.layout.dialog_editnew_member);
            View contentView = dialogHost.contentView;
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = dialogHost.builder;
            dialogBuilder.setTitle((CharSequence) null);
            dialogBuilder.setView(contentView);
            // The positive button is added with no listener. Its working listener is attached to
            // dialogHost.positiveButton after show.
            dialogBuilder.setPositiveButton((CharSequence) null, (DialogInterface.OnClickListener) null);
            // The negative button starts a delete: deleteClick opens the confirmation and this
            // dialog is dismissed at once, so the confirmation outlives it. The neutral button
            // closes through closeClick.
            dialogBuilder.setNegativeButton((CharSequence) null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    deleteClick();
                    dialogHost.dismiss();
                }
            });
            dialogBuilder.setNeutralButton((CharSequence) null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    closeClick();
                }
            });
            dialogHost.dialog = dialogBuilder.create();
            dialogHost.show();
            editMemberLayout = (LinearLayout) contentView.findViewById(R.id.llEditMember);
            // Needs parentId, which the constructor sets only when app.mainActivity existed.
            dialogHost.applyStyle(parentId.intValue());

            dialogHost.titleView.setSingleLine(false);

            dialogHost.titleView.setTextSize(16);

            // The save listener is set on the button itself. It hides the soft keyboard,
            // validates, applies changes, hides the thumbnail, icon, keyboard and top rows, and
            // starts SaveMemberTask. A failed validation leaves everything editable and shows the
            // errors.
            dialogHost.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                            "SaveClick: ";
                    try {
                        app.logAction(TAG, "action SaveClick", AppLogger.logLevel,
                                TAG.hashCode());
                        String keyboardTag = "Dialog_EditMember" + ".ToggleKeyboardOff: ";
                        // The keyboard is hidden using labelEdit's window token, before validation
                        // shows any errors.
                        InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager.isActive()) {
                            inputManager.hideSoftInputFromWindow(labelEdit.getWindowToken(), 0);
                        }
                        if (validateFields()) {

                            // applyFieldChanges must run before the task starts, so that
                            // editedMember holds the final text and photo.
                            applyFieldChanges();
                            thumbnailLayout.setVisibility(View.GONE);
                            memberPhotoView.setVisibility(View.GONE);
                            memberIconView.setVisibility(View.GONE);
                            saveText.setVisibility(View.GONE);
                            keyboardToggle.setVisibility(View.GONE);
                            topRow.setVisibility(View.GONE);
                            moreLessRow.setVisibility(View.GONE);

                            // A new task object is created for each save; doInBackground does not
                            // read the empty-string argument.
                            new SaveMemberTask().execute("");
                        }
                    } catch (Exception error) {
                        app.logError(TAG, error, null);
                    }
                }
            });

            errorText = (TextView) contentView.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);
            okLayout = (LinearLayout) contentView.findViewById(R.id.llOK);
            okLayout.setVisibility(View.GONE);
            okText = (TextView) contentView.findViewById(R.id.txtOK);
            okText.setVisibility(View.GONE);
            ok0Text = (TextView) contentView.findViewById(R.id.txtOK0);
            ok1Text = (TextView) contentView.findViewById(R.id.txtOK1);
            ok2Text = (TextView) contentView.findViewById(R.id.txtOK2);
            promptText = (TextView) contentView.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);
            progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            titleIcon = (ImageView) contentView.findViewById(R.id.ivTitleIcon);
            titleText = (TextView) contentView.findViewById(R.id.tvTitleText);
            titleText.setText(titleString);
            titleLeftIconText = (TextView) contentView.findViewById(R.id.tvTitleTextLeftIcon);
            app.setLeftDrawable(titleLeftIconText, app.colorHelper.editDrawable);

            LinearLayout titleRow = (LinearLayout) contentView.findViewById(R.id.llTitleRow);
            // Tapping the title row closes the dialog, the same as the neutral button.
            titleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeClick();
                }
            });

            groupIdText = (TextView) contentView.findViewById(R.id.txtGroupID);

            idText = (TextView) contentView.findViewById(R.id.txtID);

            editTable = (LinearLayout) contentView.findViewById(R.id.tlEdit);
            editTable.setVisibility(View.VISIBLE);

            editSensorLayout = (LinearLayout) contentView.findViewById(R.id.llEditSensor);
            sensorLabelText = (TextView) contentView.findViewById(R.id.txtSensorLabel);

            fixedSensorToggle =
                    (ToggleButton) contentView.findViewById(R.id.tbSensorsTabFixed);

            personalSensorToggle =
                    (ToggleButton) contentView.findViewById(R.id.tbSensorsTabPersonal);

            packageSensorToggle =
                    (ToggleButton) contentView.findViewById(R.id.tbSensorsTabPackage);

            vehicleSensorToggle =
                    (ToggleButton) contentView.findViewById(R.id.tbSensorsTabVehicle);

            // The sensor panel appears only for records with a sensorId. selectSensor then shows
            // the current sensorType, where 0 means none.
            editSensorLayout.setVisibility(editedMember.sensorId == null ? View.GONE : View.VISIBLE);
            fixedSensorToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSensor(1);
                }
            });
            personalSensorToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSensor(2);
                }
            });
            packageSensorToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSensor(3);
                }
            });
            vehicleSensorToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSensor(4);
                }
            });
            selectSensor(editedMember.sensorType.intValue());

            topRow = (LinearLayout) contentView.findViewById(R.id.llTopRow);
            topRow.setVisibility(View.VISIBLE);

            clearFlagsText = (TextView) contentView.findViewById(R.id.txtClearIsFlags);
            // Clears favourite and the four field flags, then redraws, so rows that were kept only
            // by a flag disappear in the short layout.
            clearFlagsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editedMember.setFavourite(false);
                    editedMember.setInfo1Flag(false);
                    editedMember.setEmailFlag(false);
                    editedMember.setPhoneFlag(false);
                    editedMember.setWebFlag(false);
                    applyFieldChanges();
                }
            });
            clearFlagsText.setVisibility(app.currentUser.canClearFlags ? View.VISIBLE : View.GONE);

            moreText = (TextView) contentView.findViewById(R.id.txtMore);
            // More and Less only flip showAdvanced; applyFieldChanges then redraws the rows.
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdvanced = true;
                    applyFieldChanges();
                }
            });
            lessText = (TextView) contentView.findViewById(R.id.txtLess);
            lessText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdvanced = false;
                    applyFieldChanges();
                }
            });
            adminToggle = (ToggleButton) contentView.findViewById(R.id.tbIsAdmin);
            adminToggle.setVisibility(View.VISIBLE);
            adminToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });

            basicToggle = (ToggleButton) contentView.findViewById(R.id.tbIsBasic);
            basicToggle.setVisibility(View.GONE);
            basicToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });
            // With location enabled, the basic toggle shows the driver label.
            if (app.isLocationEnabled) {
                basicToggle.setText(resources.getString(R.string.editmember_is_driver));
            }

            favouriteToggle = (ToggleButton) contentView.findViewById(R.id.tbIsFavourite);
            favouriteToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });
            smsToggle = (ToggleButton) contentView.findViewById(R.id.tbIsSMS);
            smsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });

            androidToggle = (ToggleButton) contentView.findViewById(R.id.tbIsAndroid);
            androidToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });

            phoneTypeRow = (LinearLayout) contentView.findViewById(R.id.trMemberPhoneType);
            invitesRow = (LinearLayout) contentView.findViewById(R.id.trMemberInvites);
            phoneRow = (LinearLayout) contentView.findViewById(R.id.trMemberPhone);
            emailRow = (LinearLayout) contentView.findViewById(R.id.trMemberEmail);
            webRow = (LinearLayout) contentView.findViewById(R.id.trMemberWeb);
            tmmIdRow = (LinearLayout) contentView.findViewById(R.id.trTMM_ID);
            moreLessRow = (TableRow) contentView.findViewById(R.id.trMoreLess);
            moreLessRow.setVisibility(View.VISIBLE);

            issueInviteToggle = (ToggleButton) contentView.findViewById(R.id.tbIssueInvite);
            issueInviteToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });
            inviteBySmsToggle = (ToggleButton) contentView.findViewById(R.id.tbInviteBySMS);
            inviteBySmsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                }
            });
            adminTable = (TableLayout) contentView.findViewById(R.id.tlAdmin);
            // The admin controls appear only for the group owner, and only when the member has a
            // registered group.
            adminTable.setVisibility(mainHost.isOwner && regGroupId != null ? View.VISIBLE : View.GONE);

            thumbnailLayout = (LinearLayout) contentView.findViewById(R.id.llThumbnail);
            if (app.noThumbnails) {
                thumbnailLayout.setVisibility(View.GONE);
            } else {
                thumbnailLayout.setVisibility(View.VISIBLE);
            }

            LinearLayout photoLayout = (LinearLayout) contentView.findViewById(R.id.llPhoto);
            photoLayout.setVisibility(View.VISIBLE);

            deletePhotoText = (TextView) contentView.findViewById(R.id.txtDeletePhoto);
            deletePhotoText.setVisibility(View.GONE);
            // Deleting a photo first asks for confirmation, showing the current photo.
            // deletePhotoRunnable makes the change.
            deletePhotoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String prompt = resources.getString(!app.isWaiting ? R.string.yesno_delete_photo :
                            R.string.yesno_delete_photo_user);
                    new YesNoDialog(resources.getString(R.string.yesno_confirm_delete),
                            null, memberPhotoView.getDrawable(), prompt, null,
                            app.colorHelper.trashDrawable, null,
                            app.colorHelper.trashDrawable,
                            deletePhotoRunnable, null, null, app.mainActivity, null);
                }
            });
            takePhotoText = (TextView) contentView.findViewById(R.id.txtTakePhoto);
            // Starts the camera. Fields are applied first because the camera activity takes over
            // the screen. On API 23 to 28 storage permission is required. Below API 29 the output
            // is a file path in editedMember.photoPath; from API 29 it is a content Uri in
            // photoUri. If no file name or Uri can be made, nothing starts. The result returns to
            // the main activity with request code 101.
            takePhotoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFieldChanges();
                    String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                            "txtTakePhoto.setOnClickListener.onClick: ";
                    try {
                        boolean proceed = true;
                        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
                            int storagePermission = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                                proceed = false;
                                String prompt =
                                        resources.getString(R.string.yesno_permission_required_for_photo);
                                new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                        null, prompt, null,
                                        resources.getString(R.string.btn_grant), null,
                                        resources.getString(R.string.btn_cancel), grantStorageRunnable,
                                        null, null, app.mainActivity, null);
                            }
                        }

                        if (proceed) {
                            Intent takePictureIntent =
                                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT < 29) {

                                editedMember.photoPath = app.colorHelper.makeImageFileName(
                                        editedMember.memberId, "Member");

                                if (editedMember.photoPath == null) {
                                    return;
                                }

                                Uri uri = Uri.fromFile(new File(editedMember.photoPath));
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                takePictureIntent.putExtra("android.intent.extra.screenOrientation",
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            } else {

                                editedMember.photoUri = app.colorHelper.makeImageContentUri(
                                        editedMember.memberId, "Message");
                                if (editedMember.photoUri == null) {
                                    return;
                                }

                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, editedMember.photoUri);
                            }

                            app.mainActivity.startActivityForResult(takePictureIntent, 101);
                        }
                    } catch (Exception error) {
                        app.logError(TAG, error, null);
                    }
                }
            });

            rotateText = (TextView) contentView.findViewById(R.id.txtRotate);
            rotateText.setVisibility(View.GONE);

            rotateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap turns the current bitmap 90 degrees clockwise and re-encodes it as
                    // JPEG in the tag.
                    bitmapRotate(memberBitmap, 90, false);
                }
            });
            cropText = (TextView) contentView.findViewById(R.id.txtEditImageCrop);
            cropText.setVisibility(View.GONE);

            // Opens LevActivityFrag_EditImage in crop mode with the current bitmap. It is started
            // with startActivity, not for a result.
            cropText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                            "txtEditImageCrop.onClick: ";

                    Intent intent =
                            new Intent(context, LevActivityFrag_EditImage.class);

                    // The bitmap reaches the crop screen through app.colorHelper.imageString64.
                    // The ImageString64 extra carries only fixed text, not image data.
                    app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(memberBitmap);
                    intent.putExtra("EditMode", "crop");
                    intent.putExtra("EditMemberImage", "true");
                    intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    app.mainActivity.startActivity(intent);
                }
            });

            fromGalleryText = (TextView) contentView.findViewById(R.id.txtFromGallery);
            // Opens the system image picker on external images; on API 23 to 28 storage permission
            // is required first. The pick returns to the main activity with request code 151.
            fromGalleryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFieldChanges();
                    boolean proceed = true;
                    String TAG = String.format(Locale.US, "%s.", "Dialog_EditMember") +
                            "txtFromGallery.setOnClickListener.onClick: ";
                    try {
                        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
                            int storagePermission = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                                String prompt =
                                        resources.getString(R.string.yesno_permission_required_for_gallery);
                                new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                        null, prompt, null,
                                        resources.getString(R.string.btn_grant), null,
                                        resources.getString(R.string.btn_cancel), grantStorageRunnable,
                                        null, null, app.mainActivity, null);
                                proceed = false;
                            }
                        }

                        if (proceed) {

                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            app.mainActivity.startActivityForResult(pickPhoto, 151);

                        }
                    } catch (Exception error) {
                        app.logError(TAG, error, null);
                    }
                }
            });

            memberPhotoView = (ImageView) contentView.findViewById(R.id.imgMemberPhoto);
            memberPhotoView.setImageDrawable(app.colorHelper.decodeRoundedResourceDefault(R.drawable.blank32));
            // Tapping the photo rotates it, the same as the rotate control.
            memberPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateText.performClick();
                }
            });

            TextView iconSelectText = (TextView) contentView.findViewById(R.id.txtMemberIcoSelect);
            // Forwards the tap to memberIconView, which is assigned a few lines below; the field
            // is read only at click time.
            iconSelectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    memberIconView.performClick();
                }
            });

            memberIconView = (ImageView) contentView.findViewById(R.id.imgMember);
            // Opens the thumbnail grid for editedMember. applyChangesRunnable brings a chosen icon
            // back through applyFieldChanges.
            memberIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFieldChanges();
                    new SelectThumbnailGridDialog(editedMember, mainHost, applyChangesRunnable);
                }
            });

            keyboardToggle = (ToggleButton) contentView.findViewById(R.id.tbKeyboard);
            // The toggle never stays checked. Each tap toggles the soft keyboard when the input
            // method is active, and hides the error and OK views. It starts hidden and is hidden
            // again on save.
            keyboardToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyboardToggle.setChecked(false);
                    InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager.isActive()) {
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                }
            });
            keyboardToggle.setChecked(false);
            keyboardToggle.setVisibility(View.GONE);

            searchPhoneText = (TextView) contentView.findViewById(R.id.txtSearchPhone);
            // Each search control clears messages and applies current edits before calling
            // searchContacts. It passes the label text as the name to search for and 0, 1 or 2 as
            // the source.
            searchPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    applyFieldChanges();

                    searchContacts(EditMemberDialog.this, 0, labelEdit.getText().toString());
                }
            });
            searchPhoneText.setVisibility(View.VISIBLE);

            searchEmailText = (TextView) contentView.findViewById(R.id.txtSearchEmail);
            searchEmailText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    applyFieldChanges();

                    searchContacts(EditMemberDialog.this, 1, labelEdit.getText().toString());

                }
            });
            searchEmailText.setVisibility(View.VISIBLE);

            searchWebText = (TextView) contentView.findViewById(R.id.txtSearchWeb);
            searchWebText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    applyFieldChanges();

                    searchContacts(EditMemberDialog.this, 2, labelEdit.getText().toString());

                }
            });
            searchWebText.setVisibility(View.VISIBLE);
            deleteMemberText = (TextView) contentView.findViewById(R.id.txtDeleteMember);
            // Works like the negative button: opens the delete confirmation and dismisses this
            // dialog.
            deleteMemberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    deleteClick();
                    dialogHost.dismiss();
                }
            });
            deleteMemberText.setVisibility(View.GONE);
            saveText = (TextView) contentView.findViewById(R.id.txtSave);
            // The save text routes to the positive button, so both share validation and the save
            // task.
            saveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    dialogHost.positiveButton.performClick();
                }
            });
            saveText.setVisibility(View.VISIBLE);

            LinearLayout nameRowLayout =
                    (LinearLayout) contentView.findViewById(R.id.trMemberName);
            // The name row is always hidden, but nameEdit is still loaded and saved with the other
            // fields.
            nameRowLayout.setVisibility(View.GONE);

            info1Row = (LinearLayout) contentView.findViewById(R.id.trMemberInfo1);
            info1Row.setVisibility(View.GONE);
            info2Row = (LinearLayout) contentView.findViewById(R.id.trMemberInfo2);
            info2Row.setVisibility(View.GONE);
            info3Row = (LinearLayout) contentView.findViewById(R.id.trMemberInfo3);
            info3Row.setVisibility(View.GONE);
            info4Row = (LinearLayout) contentView.findViewById(R.id.trMemberInfo4);
            info4Row.setVisibility(View.GONE);

            TextView label = (TextView) contentView.findViewById(R.id.txtMemberLabel);
            // Label caption: for sensors, the name plus the sensor word; otherwise the name plus
            // the extra text when location is enabled, or the name alone.
            String editLabel = editedMember.sensorId == null ?
                    app.isLocationEnabled ? String.format("%s - %s",
                            resources.getString(R.string.editmember_label_name),
                            resources.getString(R.string.editmember_label_name_extra)) :
                            String.format("%s", resources.getString(R.string.editmember_label_name)) :
                    String.format("%s - %s",
                            resources.getString(R.string.editmember_label_name),
                            resources.getString(R.string.editmember_sensor));
            label.setText(editLabel);

            labelEdit = (EditText) contentView.findViewById(R.id.editMemberLabel);
            nameEdit = (EditText) contentView.findViewById(R.id.editMemberName);
            info1Edit = (EditText) contentView.findViewById(R.id.editMemberInfo1);
            info2Edit = (EditText) contentView.findViewById(R.id.editMemberInfo2);
            info3Edit = (EditText) contentView.findViewById(R.id.editMemberInfo3);
            info4Edit = (EditText) contentView.findViewById(R.id.editMemberInfo4);
            phoneEdit = (EditText) contentView.findViewById(R.id.editMemberPhone);
            emailEdit = (EditText) contentView.findViewById(R.id.editMemberEmail);
            webEdit = (EditText) contentView.findViewById(R.id.editMemberWeb);

            // When logged in, info1 is presented as the patient ID field.
            if (app.isLoggedIn) {
                label = (TextView) contentView.findViewById(R.id.txtMemberInfo1);
                label.setText(resources.getString(R.string.editmember_label_patientid));
                info1Edit.setHint(resources.getString(R.string.editmember_hint_patientid));
            }

            // Keeps the save controls in step with the label while typing: any text shows them,
            // and an empty label hides them.
            labelEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0) {
                        saveText.setVisibility(View.VISIBLE);
                        dialogHost.positiveButton.setVisibility(View.VISIBLE);
                    } else {
                        saveText.setVisibility(View.GONE);
                        dialogHost.positiveButton.setVisibility(View.GONE);
                    }
                }
            });

            // Losing focus in any of the nine fields runs applyFieldChanges through focusListener.
            labelEdit.setOnFocusChangeListener(focusListener);
            nameEdit.setOnFocusChangeListener(focusListener);
            info1Edit.setOnFocusChangeListener(focusListener);
            info2Edit.setOnFocusChangeListener(focusListener);
            info3Edit.setOnFocusChangeListener(focusListener);
            info4Edit.setOnFocusChangeListener(focusListener);
            phoneEdit.setOnFocusChangeListener(focusListener);
            emailEdit.setOnFocusChangeListener(focusListener);
            webEdit.setOnFocusChangeListener(focusListener);

            // The photo starts in its no-photo state; initFields then corrects it from the
            // record's imageTag.
            memberPhotoView.setVisibility(View.GONE);
            rotateText.setVisibility(View.GONE);
            cropText.setVisibility(View.GONE);
            deletePhotoText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.VISIBLE);
            fromGalleryText.setVisibility(View.VISIBLE);
            TextView tvInstructions =
                    (TextView) contentView.findViewById(R.id.txtEditmemberInstructions);
            tvInstructions.setVisibility(View.VISIBLE);
            // Mode 3 and mode 4 defaults are written into editedMember before initFields copies it
            // into the widgets. Mode 4 labels the record with the current time in the yyyyMMdd
            // HHmmss pattern, which is 15 characters long. Both modes call saveMember to show the
            // new icon.
            switch (mode) {
                case 3:
                    editedMember.iconKey = "members_icons2_object_48_web";
                    saveMember(editedMember);
                    break;
                case 4:
                    editedMember.label = utils.formatWithPattern(
                            utils.nowMillis(), "yyyyMMdd HHmmss");
                    editedMember.iconKey = "user_silhouette";
                    saveMember(editedMember);
                    break;
                default:
                    break;
            }
            // initFields must come before updateView(true): updateView restores the EditTexts from
            // their tags, which initFields has just set.
            initFields();
            updateView(true);
        } catch (Exception error) {
            app.reportError(TAG, error);
        }
    }

    /**
     * Static entry point for the three search controls. On API 23 and above without READ_CONTACTS,
     * it only shows the grant prompt and stops; the search has to be started again after granting.
     * Otherwise it opens the group manager's search with applyContactRunnable, the source and the
     * name text.
     */
    public static void searchContacts(EditMemberDialog dialog, int source, String nameString) {
        boolean proceed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int contactsPermission = ContextCompat.checkSelfPermission(dialog.context,
                    Manifest.permission.READ_CONTACTS);
            if (contactsPermission != PackageManager.PERMISSION_GRANTED) {
                proceed = false;

                String prompt =
                        dialog.resources.getString(R.string.yesno_permission_required_for_contacts);
                new YesNoDialog(dialog.resources.getString(R.string.yesno_permissions), null,
                        prompt, null, dialog.resources.getString(R.string.btn_grant),
                        null, dialog.resources.getString(R.string.btn_cancel),
                        dialog.grantContactsRunnable, null, null, dialog.app.mainActivity, null);
            }
        }
        if (proceed) {
            // A SearchContactsDialog is built when no group manager exists; the picker then runs
            // applyContactRunnable with the chosen source, where 0 is phone, 1 is email and 2 is
            // web.
            if (dialog.app.groupManager == null) {
                new SearchContactsDialog(dialog.mainHost);
            }
            dialog.app.groupManager.showDialog(dialog.applyContactRunnable, source, nameString);
        }
    }
}
