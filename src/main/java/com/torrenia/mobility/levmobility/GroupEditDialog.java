/*
 * Builds and runs the dialog that creates a new group or edits an existing one, keeping a working
 * copy of the group record apart from the stored one until the server accepts the save. Field
 * state moves between three places: the views, view tags holding remembered text and Base64
 * images, and editedGroup. applyFieldChanges copies views into the record, while initFields and
 * renderFields push the record and the tags back out. Photo capture, gallery picks, crop and paint
 * leave through activity intents and come back through the public process and set methods, and
 * SaveTask sends the record off the UI thread before updating local copies and closing.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedelderlycare.R;

import java.io.File;

import colors.ColorMath;
import contexts.ContextPermissions;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.AppLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.ResourceAppender;
import app.helpers.ViewUtils;
import hue.HueMath;
import permissions.PermissionRequester;

/**
 * Constructing an instance shows the dialog at once; there is no separate show call, and the
 * instance is also stored on the application object.
 */
public class GroupEditDialog {

    /**
     * Taken from the locale helper's context in the constructor; every colour, database,
     * preference and activity call in this dialog goes through it.
     */
    public final Lev_ThisApplication app;
    /**
     * Null means create mode. Many branches test this field rather than groupId: default labels,
     * the record id, which rows show, and insert versus update in SaveTask.
     */
    public LevActivity_Main.MobilityGroup groupItem = null;
    /**
     * Stays null when creating; renderFields uses it to show or hide the id line and to enable the
     * delete button.
     */
    public Long groupId = null;
    /**
     * Tab page of the edited group; when present, its colour name and theme colour replace the
     * hue-stepping default worked out in the constructor.
     */
    public TabPageGroupFragment linkedGroupRecord = null;
    /**
     * Working icon bitmap that rotate and crop operate on; it is the decoded form of
     * groupIconImage's tag, and the two are set together.
     */
    public Bitmap iconBitmap = null;
    /**
     * Overlay drawn over the profile photo; it may be null, because initFields decodes it with a
     * null fallback, and rotate and crop pass that null along.
     */
    public Bitmap paintBitmap = null;
    public Context context;
    public Resources resources;
    public LevAlertDialog dialog;
    public View dialogLayout;
    public ProgressBar progressBar;
    public TextView promptText;
    public TextView errorText;
    public TextView titleText;
    public LinearLayout topRowLayout;
    public ToggleButton keyboardToggle;
    public LinearLayout okLayout;
    public TextView okText;
    public TextView saveText;
    public LinearLayout editTable;
    public LinearLayout groupProfileLayout;
    public TextView deleteProfilePhotoText;
    public TextView rotateProfileText;
    public TextView cropProfileText;
    public TextView paintProfileText;
    public TextView takeProfilePhotoText;
    public TextView profileFromGalleryText;
    public ImageView groupProfileImage;
    public ImageView groupProfilePaintImage;
    public LinearLayout groupProfilePhotoLayout;
    public ImageView groupIconView;
    public ImageView groupIconImage;
    public TextView deleteIconText;
    public TextView takeIconPhotoText;
    public TextView iconFromGalleryText;
    public TextView rotateIconText;
    public TextView cropIconText;
    public LinearLayout phoneRow;
    public LinearLayout emailRow;
    public LinearLayout webRow;
    public EditText phoneEdit;
    public EditText emailEdit;
    public EditText webEdit;
    public TextView searchPhoneText;
    public TextView searchEmailText;
    public TextView searchWebText;
    public ToggleButton addExamplesToggle;
    public ToggleButton addTutorToggle;
    public TextView groupIdLabel;
    public TextView groupIdText;
    /**
     * Flipped by the More and Less texts; renderFields reads it to show or hide the optional rows
     * and the name row.
     */
    public boolean moreExpanded = false;
    public TextView moreText;
    public TextView lessText;
    public LinearLayout nameRow;
    public LinearLayout heartbeatRow;
    public EditText labelEdit;
    public EditText nameEdit;
    public EditText heartbeatEdit;
    public EditText myLabelEdit;
    public LinearLayout myLabelRow;
    public LinearLayout publicModeLayout;
    public ToggleButton privateToggle;
    public ToggleButton restrictedToggle;
    public ToggleButton publicToggle;
    public EditText groupProfileText;
    /**
     * Used to tint the dialog in initDialog and passed to the confirm dialog after a successful
     * edit, so both rely on it being set by the constructor.
     */
    public Long defaultColorId;
    /**
     * Three states: null means no choice yet, which lets the save click ask the user; TRUE or
     * FALSE is what insertNewGroup receives.
     */
    public Boolean tutorChoice = null;
    public final DateUtils syncLock;
    /**
     * Created in the constructor before initDialog; SaveTask uses it for the connection check, the
     * insert or update, and endOperation.
     */
    public LevDbSync dataAccess = null;
    /**
     * Null when creating; when editing it is the shared row object that SaveTask updates after a
     * successful save.
     */
    public DatabaseHelper.GroupTable.GroupRecord originalGroup;
    /**
     * Working copy the views write into. It is never the same object as originalGroup, so a
     * cancelled edit leaves the stored record as it was.
     */
    public DatabaseHelper.GroupTable.GroupRecord editedGroup;
    public String title;
    /**
     * Colour name copied into editedGroup.colorKey on every applyFieldChanges, for example hsl_330
     * for a new group.
     */
    public String colorKeyValue;
    /**
     * Device label for a new group only; the save click stores it in the user profile once
     * validation passes.
     */
    public String myLabel;
    /**
     * Overwritten in initDialog and by its toggle; only insertNewGroup receives it, so editing an
     * existing group ignores it.
     */
    public boolean addExamples = true;
    /**
     * Handed to the thumbnail picker as its callback, so the chosen thumbnail name, kept in
     * groupIconView's tag, is read back into the record.
     */
    public final Runnable applyChanges = new Runnable() {
        public void run() {
            applyFieldChanges();

        }
    };
    /**
     * The grant result arrives in the main activity's permission callback under request code 150;
     * the contact search is not reopened from here.
     */
    public final Runnable grantContactsRunnable = new Runnable() {
        public void run() {
            PermissionRequester.request(app.mainActivity, new String[]{android.Manifest.permission.READ_CONTACTS}, 150);
        }
    };
    /**
     * Shared by all four photo and gallery buttons; after a grant the user taps the button again,
     * as nothing here retries the action. The result comes back under request code 140.
     */
    public final Runnable grantStorageRunnable = new Runnable() {
        public void run() {
            final String errorTag = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_EditGroup");

            AppLogger.logAction(app, errorTag, errorTag, "action RunnableGrantPermissionStorage", AppLogger.actionLogLevel);

            PermissionRequester.request(app.mainActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 140);

        }
    };
    public Bitmap profileBitmap = null;
    /**
     * Attached to the label, name, heartbeat, device label and profile text edits, so leaving any
     * one of them commits all fields, not only the one that lost focus.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final String errorTag = String.format("%s.%s.onFocusChange: ", "Dialog_EditGroup", context.getResources().getResourceEntryName(v.getId()));

            if (!hasFocus) {
                applyFieldChanges();
            }

        }
    };

    /**
     * The DELETE tag is the removal marker: applyFieldChanges copies it into iconPhoto and
     * initFields treats it like no photo. This runnable swaps the buttons itself and does not call
     * renderFields, unlike the profile delete.
     */
    public final Runnable deleteIconRunnable = new Runnable() {
        public void run() {
            groupIconImage.setTag("DELETE");
            groupIconImage.setImageDrawable(app.colorHelper.roundBitmapDefault(app.colorHelper.crossBitmap));
            groupIconImage.setVisibility(View.GONE);
            rotateIconText.setVisibility(View.GONE);
            cropIconText.setVisibility(View.GONE);
            deleteIconText.setVisibility(View.GONE);
            takeIconPhotoText.setVisibility(View.VISIBLE);
            iconFromGalleryText.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Marks both photo and paint overlay with DELETE so the next commit clears both; renderFields
     * then rewrites the texts from the record and the remembered tags.
     */
    public final Runnable deleteProfileRunnable = new Runnable() {
        public void run() {
            groupProfileImage.setTag("DELETE");
            groupProfilePaintImage.setTag("DELETE");
            groupProfileImage.setImageBitmap(app.colorHelper.blankBitmap);
            groupProfilePaintImage.setImageBitmap(null);
            groupProfileImage.setVisibility(View.GONE);
            groupProfilePaintImage.setVisibility(View.GONE);
            rotateProfileText.setVisibility(View.GONE);
            cropProfileText.setVisibility(View.GONE);
            paintProfileText.setVisibility(View.GONE);
            deleteProfilePhotoText.setVisibility(View.GONE);
            takeProfilePhotoText.setVisibility(View.VISIBLE);
            profileFromGalleryText.setVisibility(View.VISIBLE);
            renderFields(false);
        }
    };
    /**
     * Yes branch of the tutor question asked by the save click; tutorChoice is set before the task
     * starts so insertNewGroup receives the answer.
     */
    public final Runnable saveWithTutorRunnable = new Runnable() {
        public void run() {
            final String errorTag = "Dialog_EditGroup" + ".Runnable_DB_SaveTask_with_tutor.run: ";
            tutorChoice = Boolean.TRUE;
            new SaveTask().execute("");
        }
    };
    /**
     * No branch of the same question; the task runs with tutorChoice FALSE.
     */
    public final Runnable saveWithoutTutorRunnable = new Runnable() {
        public void run() {
            final String errorTag = "Dialog_EditGroup" + ".Runnable_DB_SaveTask_without_tutor.run: ";
            tutorChoice = Boolean.FALSE;
            new SaveTask().execute("");

        }
    };
    /**
     * Set and cleared inside SaveTask.doInBackground; a task that starts while it is true returns
     * the save-in-progress message instead of saving.
     */
    public boolean isSaving = false;

    /**
     * Callback given to the contact search. It posts its work to the dialog's view so the record
     * writes and initFields run from the UI thread's queue. Only the field matching searchMode is
     * taken (0 phone, 1 email, 2 web), and the label is filled from the contact name only while
     * the label edit is empty.
     */
    public final Runnable applySelectedContactRunnable = new Runnable() {
        public void run() {
            final String errorTag = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_EditGroup");

            try {
                dialogLayout.post(new Runnable() {
                    public void run() {
                        if (labelEdit.getText().length() <= 0) {
                            //Override the label with the name of the selected contact
                            if (app.groupManager.selectedName != null && app.groupManager.selectedName.length() > 0) {
                                editedGroup.label = app.groupManager.selectedName;
                            }
                        }
                        // Empty or null selections are ignored, so a search that found nothing
                        // leaves the existing phone, email or web value in place.
                        if (app.groupManager.searchMode == 0) {
                            if (app.groupManager.selectedPhone != null && app.groupManager.selectedPhone.length() > 0) {
                                editedGroup.phone = app.groupManager.selectedPhone;
                            }
                        }

                        if (app.groupManager.searchMode == 1) {
                            if (app.groupManager.selectedEmail != null && app.groupManager.selectedEmail.length() > 0) {
                                editedGroup.email = app.groupManager.selectedEmail;
                            }
                        }

                        if (app.groupManager.searchMode == 2) {
                            if (app.groupManager.selectedUrl != null && app.groupManager.selectedUrl.length() > 0) {
                                editedGroup.web = app.groupManager.selectedUrl;
                            }
                        }

                        // Pushes the record into the views and then into the remembered tags;
                        // without that step a later renderFields would restore the old tag text
                        // over the contact value.
                        initFields();

                    }
                });
            } catch (Exception ex) {
                app.logError(errorTag, ex, null);
            }
        }
    };

    /**
     * Order matters: context, resources and app first, then the create-or-copy of the record and
     * the colour, then dataAccess, then initDialog, which reads title, editedGroup and
     * defaultColorId. When mainActivity is null, none of the record, title or colour fields are
     * set before initDialog runs.
     */
    public GroupEditDialog(LevActivity_Main.MobilityGroup grpItem) {
        final String errorTag = "Dialog_EditGroup" + ".NEW: ";

        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.syncLock = this.app.dateUtils;

        // Makes this dialog instance reachable from the application object for as long as no other
        // instance replaces it.
        this.app.cacheManager = this;

        if (this.app.mainActivity != null) {
            app.mainActivity.prepareForDialog();

            // Create mode: a blank record gets a numbered default label, a name built from it and
            // a fixed default thumbnail name.
            if (grpItem == null) {
                this.groupItem = null;
                this.groupId = null;
                this.originalGroup = null;
                this.editedGroup = this.app.database.groupTable.new GroupRecord();
                this.linkedGroupRecord = null;

                this.title = resources.getString(R.string.editgroup_title_create_group);
                String confirm = resources.getString(R.string.btn_confirm);

                // The device label wins when non-empty; otherwise the device name is used as the
                // starting text for the device label edit.
                this.myLabel = app.userProfile.deviceLabel.length() > 0 ? app.userProfile.deviceLabel : app.userProfile.deviceName;

                // Numbering continues from the persisted create count; with newGroupCount at 2 the
                // label is the my-group string followed by 3, and the name is the group string
                // followed by that whole label.
                int groupNumber = app.newGroupCount + 1;
                this.editedGroup.label = String.format(app.displayLocale, "%s %d", resources.getString(R.string.group_menu_my_group), groupNumber);
                this.editedGroup.name = String.format("%s %s", resources.getString(R.string.group), this.editedGroup.label);
                DatabaseHelper.GroupTable.GroupRecord gRecord = this.editedGroup;
                gRecord.thumbnailName = "group_rbgw_48";
            } else {

                this.groupItem = grpItem;
                this.groupId = grpItem.groupId;
                // originalGroup is the same record as grpItem.groupRow. It is only written back
                // after a successful save, in SaveTask.onPostExecute.
                this.originalGroup = grpItem.groupRow;

                // Field-by-field copy into a fresh record, so editing never writes through to
                // grpItem.groupRow. A field added to GroupRecord must also be copied here or an
                // update will send it empty.
                DatabaseHelper.GroupTable.GroupRecord source = this.groupItem.groupRow;
                DatabaseHelper.GroupTable.GroupRecord target = this.app.database.groupTable.new GroupRecord();
                target.id = source.id;
                target.groupId = source.groupId;
                target.groupKey = source.groupKey;
                target.name = source.name;
                target.ownerId = source.ownerId;
                target.ownerName = source.ownerName;
                target.label = source.label;
                target.thumbnailName = source.thumbnailName;
                target.iconPhoto = source.iconPhoto;
                target.profilePhoto = source.profilePhoto;
                target.profilePaint = source.profilePaint;
                target.profileText = source.profileText;
                target.privacyMode = source.privacyMode;
                target.phone = source.phone;
                target.email = source.email;
                target.web = source.web;
                target.efficacy = source.efficacy;
                target.colorKey = source.colorKey;
                target.createdTime = source.createdTime;
                target.updatedTime = source.updatedTime;
                target.status = source.status;
                target.memberCount = source.memberCount;
                target.sortOrder = source.sortOrder;
                target.inviteCode = source.inviteCode;
                target.shareUrl = source.shareUrl;
                target.alertMode = source.alertMode;
                target.trackingMode = source.trackingMode;
                target.reportInterval = source.reportInterval;
                target.lastActivity = source.lastActivity;
                target.syncState = source.syncState;
                target.deletedFlag = source.deletedFlag;
                this.editedGroup = target;

                // Edit mode takes its colour from this tab page in the block below, instead of
                // stepping the hue.
                this.linkedGroupRecord = grpItem.tabPage;

                this.title = resources.getString(R.string.editgroup_title_edit_group);
                String confirm = resources.getString(R.string.btn_confirm);

            }

            // Picks the dialog colour: the tab page's colour when editing, otherwise a hue a fixed
            // step round the circle from the last group in the list.
            Long defaultColorIdValue;
            if (this.linkedGroupRecord != null) {
                this.colorKeyValue = linkedGroupRecord.groupColorName;
                defaultColorIdValue = linkedGroupRecord.themeColour;
            } else {

                // With no existing groups, or a last colour that has no id, groupIndex stays 14,
                // which gives hsl_210.
                int count = app.mainActivity.groups.size();
                int groupIndex = 14;

                if (count > 0) {
                    // Takes the colour name of the last group in the list, looks up its id and
                    // then treats that id as a packed RGB int for the conversion below.
                    String mostRecentColorKey = app.mainActivity.groups.get(count - 1).groupRow.colorKey;
                    Long mostRecentColorId = app.colorHelper.getColorIdFromName(mostRecentColorKey);
                    if (mostRecentColorId != null) {
                        //Convert the color of the last group to HSL
                        float[] hsl = new float[3];
                        int color = mostRecentColorId.intValue();
                        int red = Color.red(color);
                        int green = Color.green(color);
                        int blue = Color.blue(color);
                        // Scales each 0 to 255 channel into 0 to 1 so the HSL formulas below work
                        // on fractions.
                        float redFraction = red / 255.0F;
                        float greenFraction = green / 255.0F;
                        float blueFraction = blue / 255.0F;
                        float max = Math.max(redFraction, Math.max(greenFraction, blueFraction));
                        float min = Math.min(redFraction, Math.min(greenFraction, blueFraction));
                        float delta = max - min;
                        // Lightness is the midpoint of the largest and smallest channel, so pure
                        // white gives 1 and black gives 0.
                        float lightness = (max + min) / 2.0F;
                        float hue;
                        float saturation;
                        // Equal channels are a grey with no hue and no saturation, which also
                        // keeps delta from being zero in the divisions of the other branch.
                        if (max == min) {
                            hue = 0.0F;
                            saturation = 0.0F;
                        } else {
                            // Hue in sixths of the circle, chosen by the largest channel. Example:
                            // r 1, g 0.5, b 0 gives delta 1 and hue 0.5, which becomes 30 degrees
                            // in the step below, with lightness 0.5 and saturation 1.
                            hue = max == redFraction ? (greenFraction - blueFraction) / delta % 6.0F
                                    : max == greenFraction ? HueMath.hueSegment(blueFraction, redFraction, delta, 2.0F)
                                    : HueMath.hueSegment(redFraction, greenFraction, delta, 4.0F);
                            saturation = delta / (1.0F - Math.abs(2.0F * lightness - 1.0F));
                        }
                        // When blue is above green in the red branch the hue is negative, and the
                        // next line wraps it by adding 360 before clamping to 0 to 360.
                        float degrees = hue * 60.0F % 360.0F;
                        hsl[0] = ColorMath.clamp(degrees < 0.0F ? degrees + 360.0F : degrees, 0.0F, 360.0F);
                        hsl[1] = ColorMath.clamp(saturation, 0.0F, 1.0F);
                        hsl[2] = ColorMath.clamp(lightness, 0.0F, 1.0F);
                        //Move the hue on by 135 degrees, in steps of 15 degrees
                        groupIndex = (int) (hsl[0] + 135.5F) % 360 / 15;
                    }
                }
                // Example: a last hue of 200 degrees gives (int) 335.5 = 335, 335 / 15 = 22, so
                // hsl_330; a hue of 300 gives 435, wraps to 75, index 5, so hsl_75. The extra half
                // degree makes the int cast round to the nearest degree before the integer
                // division floors to a 15-degree step.
                this.colorKeyValue = String.format(app.formatLocale, "hsl_%d", groupIndex * 15);
                // Looks up the id of that stepped colour name; this id tints the dialog and is
                // passed on to the confirm dialog later.
                defaultColorIdValue = app.colorHelper.getColorIdFromName(this.colorKeyValue);
            }
            this.defaultColorId = defaultColorIdValue;
        }


        try {


            // Must exist before initDialog, because the save button created there starts SaveTask,
            // which uses it without a null check.
            this.dataAccess = new LevDbSync(this.app.connectionFlags, this.app);
            initDialog();

        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Static, taking the dialog explicitly. Below Android M permissions are granted at install, so
     * the check is skipped. When READ_CONTACTS is missing, only the grant prompt shows and the
     * search does not open; otherwise the search opens with this dialog's contact callback, the
     * mode and the label text as the query.
     */
    public static void searchContacts(GroupEditDialog self, int searchMode, String searchText) {
        boolean permissionRequested = false;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permissionCheck = ContextPermissions.check(self.context, android.Manifest.permission.READ_CONTACTS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionRequested = true;
            }
        }

        if (permissionRequested) {
            String message = self.resources.getString(R.string.yesno_permission_required_for_contacts);
            YesNoDialog dialog = new YesNoDialog(self.resources.getString(R.string.yesno_permissions), null,
                    message, null, self.resources.getString(R.string.btn_grant), null,
                    self.resources.getString(R.string.btn_cancel), self.grantContactsRunnable, null, null, self.app.mainActivity, null);

        }
        if (!permissionRequested) {


            // Builds the search dialog when none exists yet; the next line then calls showDialog
            // on app.groupManager.
            if (self.app.groupManager == null) {
                SearchContactsDialog pr = new SearchContactsDialog(self.groupItem);
            }

            self.app.groupManager.showDialog(self.applySelectedContactRunnable, searchMode, searchText);

        }
    }

    /**
     * Logs the action, using the tag's hash as its id, and dismisses; the neutral button, the
     * title row and a successful save all end here.
     */
    public void closeDialog() {
        final String errorTag = String.format("%s.CloseClick: ", "Dialog_EditGroup");

        try {
            app.recordAction(errorTag, "action CloseClick", AppLogger.actionLogLevel, errorTag.hashCode());


            dialog.dismiss();

        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Copies every view into editedGroup, then re-renders. rememberFields runs first so
     * renderFields puts back the texts just typed. A new group gets a null id and a 300 heartbeat;
     * an edit takes the group id and parses heartbeatEdit, and text that is not an integer throws,
     * so the catch logs it and the rest of the copy is skipped.
     */
    public final void applyFieldChanges() {
        final String errorTag = String.format("%s.ApplyFieldChanges: ", "Dialog_EditGroup");

        try {


            rememberFields();
            if (this.groupItem == null) {
                editedGroup.id = null;
                editedGroup.heartbeatInterval = Long.valueOf(300);
                this.myLabel = myLabelEdit.getText().toString();
            } else {
                editedGroup.id = (long) this.groupItem.groupId.intValue();
                editedGroup.heartbeatInterval = (long) Integer.parseInt(heartbeatEdit.getText().toString()) ;
            }
            DatabaseHelper.GroupTable.GroupRecord gRecord = this.editedGroup;
            gRecord.colorKey = this.colorKeyValue;

            this.editedGroup.label = labelEdit.getText().toString();

            this.editedGroup.name = nameEdit.getText().toString();


            // Images are taken from view tags as Base64 text or the DELETE marker, not from the
            // bitmaps, so these copies are what a save sends.
            this.editedGroup.thumbnailName = (String) groupIconView.getTag();
            this.editedGroup.iconPhoto = (String) groupIconImage.getTag();
            this.editedGroup.profilePhoto = (String) groupProfileImage.getTag();
            this.editedGroup.profilePaint = (String) groupProfilePaintImage.getTag();
            this.editedGroup.profileText = groupProfileText.getText().toString();

            this.editedGroup.phone = phoneEdit.getText().toString();
            this.editedGroup.email = emailEdit.getText().toString();
            this.editedGroup.web = webEdit.getText().toString();


            // An empty name is rebuilt from the group string and the label, the same rule
            // validateFields applies to the name edit.
            if (nameEdit.getText().toString().length() == 0) {
                this.editedGroup.name = String.format("%s %s", resources.getString(R.string.group), this.editedGroup.label);
            }

            String profileText = groupProfileText.getText().toString();
            String profilePhoto = (String) groupProfileImage.getTag();
            String profilePaint = (String) groupProfilePaintImage.getTag();
            String phone = phoneEdit.getText().toString();
            String email = emailEdit.getText().toString();
            String url = webEdit.getText().toString();

            // Efficacy is reset to zero on every commit, whatever value the copied record held.
            this.editedGroup.efficacy = 0L;

            // The click handlers keep the toggles exclusive; checked private maps to 0, restricted
            // to 1 and public to 2. If none is checked, privacyMode keeps its previous value.
            if (privateToggle.isChecked()) {
                this.editedGroup.privacyMode = 0L;

            }
            if (restrictedToggle.isChecked()) {
                this.editedGroup.privacyMode = 1L;

            }
            if (publicToggle.isChecked()) {
                this.editedGroup.privacyMode = 2L;

            }
            // Redraws the thumbnail from the tag's name, with an alphanumeric fallback built from
            // the label, so a label change shows in the icon at once.
            String alphanumName = app.colorHelper.getAlphanumIconName(editedGroup.label);
            groupIconView.setImageDrawable(
                    app.colorHelper.getCircleImage(app.colorHelper.getRoundedThumbnail(this.editedGroup.thumbnailName, alphanumName).getBitmap()));

            renderFields(false);
        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Rotates clockwise by rotateCW degrees with filtering; createBitmap sizes the result to the
     * turned bounds, so 90 degrees makes a 200 by 100 bitmap 100 by 200. A null or recycled source
     * reaches setGroupIconImage unchanged.
     */
    public void rotateIconImage(Bitmap sourceBitmap, int rotateCW, boolean isPaint) {
        final String errorTag = String.format("%s.GroupIconImageRotate: ", "Dialog_EditGroup");

        try {

            //Create a new bitmap from the original using the matrix to transform it
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                Matrix m = new Matrix();
                m.postRotate(rotateCW);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
            }

            setGroupIconImage(sourceBitmap, isPaint);


        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Same rotation as the icon version; isPaint decides whether the photo or the paint overlay is
     * replaced, and a null or recycled source is passed through unchanged.
     */
    public void rotateProfileImage(Bitmap sourceBitmap, int rotateCW, boolean isPaint) {
        final String errorTag = String.format("%s.GroupProfileImageRotate: ", "Dialog_EditGroup");

        try {
            //Create a new bitmap from the original using the matrix to transform it
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                Matrix m = new Matrix();
                m.postRotate(rotateCW);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
            }

            setGroupProfileImage(sourceBitmap, isPaint);


        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }


    }

    /**
     * Record to views: texts, icon and profile images, photo button visibility and privacy
     * toggles, then rememberFields so the tags match. The save controls are shown only when the
     * label is non-empty at the moment this runs.
     */
    public final void initFields() {
        final String errorTag = String.format("%s.InitFields: ", "Dialog_EditGroup");

        try {
            labelEdit.setText(this.editedGroup.label);
            nameEdit.setText(this.editedGroup.name);

            String profileText = this.editedGroup.profileText;
            // A null profile text is shown as empty, so the later tag and commit hold an empty
            // string rather than null.
            groupProfileText.setText(profileText == null ? "" : profileText);

            phoneEdit.setText(this.editedGroup.phone);
            emailEdit.setText(this.editedGroup.email);
            webEdit.setText(this.editedGroup.web);

            if (labelEdit.getText().length() > 0) {
                saveText.setVisibility(View.VISIBLE);
                dialog.saveButton.setVisibility(View.VISIBLE);
            } else {
                saveText.setVisibility(View.GONE);
                dialog.saveButton.setVisibility(View.GONE);
            }
            // The thumbnail name lives in the icon view's tag; applyFieldChanges reads it back
            // into thumbnailName.
            groupIconView.setTag(this.editedGroup.thumbnailName);
            String alphanumName = app.colorHelper.getAlphanumIconName(editedGroup.label);
            groupIconView.setImageDrawable(
                    app.colorHelper.getCircleImage(app.colorHelper.getRoundedThumbnail(this.editedGroup.thumbnailName, alphanumName).getBitmap()));

            String memPhoto = this.editedGroup.iconPhoto;
            groupIconImage.setTag(memPhoto);

            // The decode is given the blank bitmap as its fallback for a missing photo, and the
            // tag keeps the raw stored value, including a DELETE marker.
            this.iconBitmap = app.colorHelper.decodeBitmapFromBase64(memPhoto, app.colorHelper.blankBitmap);
            groupIconImage.setImageDrawable(app.colorHelper.getCircleImage(this.iconBitmap));


            // A null photo and the DELETE marker both show the take and gallery choices; only a
            // real photo shows rotate, crop and delete.
            if (memPhoto != null) {
                if (memPhoto.equals("DELETE")) {
                    groupIconImage.setVisibility(View.GONE);
                    rotateIconText.setVisibility(View.GONE);
                    cropIconText.setVisibility(View.GONE);
                    deleteIconText.setVisibility(View.GONE);
                    takeIconPhotoText.setVisibility(View.VISIBLE);
                    iconFromGalleryText.setVisibility(View.VISIBLE);
                } else {
                    groupIconImage.setVisibility(View.VISIBLE);
                    rotateIconText.setVisibility(View.VISIBLE);
                    cropIconText.setVisibility(View.VISIBLE);
                    deleteIconText.setVisibility(View.VISIBLE);
                    takeIconPhotoText.setVisibility(View.GONE);
                    iconFromGalleryText.setVisibility(View.GONE);
                }
            } else {
                groupIconImage.setVisibility(View.GONE);
                rotateIconText.setVisibility(View.GONE);
                cropIconText.setVisibility(View.GONE);
                deleteIconText.setVisibility(View.GONE);
                takeIconPhotoText.setVisibility(View.VISIBLE);
                iconFromGalleryText.setVisibility(View.VISIBLE);
            }

            memPhoto = this.editedGroup.profilePhoto;
            groupProfileImage.setTag(memPhoto);

            this.profileBitmap = app.colorHelper.decodeBitmapFromBase64(memPhoto, app.colorHelper.blankBitmap);
            groupProfileImage.setImageBitmap(this.profileBitmap);

            String paintPhoto = this.editedGroup.profilePaint;
            groupProfilePaintImage.setTag(paintPhoto);

            // The paint overlay uses a null fallback, so a group with no overlay draws nothing
            // over its photo.
            this.paintBitmap = app.colorHelper.decodeBitmapFromBase64(paintPhoto, null);
            groupProfilePaintImage.setImageBitmap(this.paintBitmap);


            if (memPhoto != null) {
                if (memPhoto.equals("DELETE")) {
                    groupProfileImage.setVisibility(View.GONE);
                    groupProfilePaintImage.setVisibility(View.GONE);
                    rotateProfileText.setVisibility(View.GONE);
                    cropProfileText.setVisibility(View.GONE);
                    deleteProfilePhotoText.setVisibility(View.GONE);
                    takeProfilePhotoText.setVisibility(View.VISIBLE);
                    profileFromGalleryText.setVisibility(View.VISIBLE);
                } else {
                    groupProfileImage.setVisibility(View.VISIBLE);
                    groupProfilePaintImage.setVisibility(View.VISIBLE);
                    rotateProfileText.setVisibility(View.VISIBLE);
                    cropProfileText.setVisibility(View.VISIBLE);
                    deleteProfilePhotoText.setVisibility(View.VISIBLE);
                    takeProfilePhotoText.setVisibility(View.GONE);
                    profileFromGalleryText.setVisibility(View.GONE);
                }
            } else {
                groupProfileImage.setVisibility(View.GONE);
                groupProfilePaintImage.setVisibility(View.GONE);
                rotateProfileText.setVisibility(View.GONE);
                cropProfileText.setVisibility(View.GONE);
                deleteProfilePhotoText.setVisibility(View.GONE);
                takeProfilePhotoText.setVisibility(View.VISIBLE);
                profileFromGalleryText.setVisibility(View.VISIBLE);
            }


            // privacyMode below 1 counts as private, exactly 1 as restricted and above 1 as
            // public, so any value selects exactly one toggle; it must be non-null here.
            privateToggle.setChecked(this.editedGroup.privacyMode < 1L);
            app.setToggleIcon(privateToggle);
            restrictedToggle.setChecked(this.editedGroup.privacyMode.longValue() == 1L);
            app.setToggleIcon(restrictedToggle);
            publicToggle.setChecked(this.editedGroup.privacyMode.longValue() > 1L);
            app.setToggleIcon(publicToggle);


            // Runs last so the remembered tags match the texts just set; renderFields restores
            // phone, email, web and profile text from them.
            rememberFields();
        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Reads back the camera output that the take-icon-photo button pointed at
     * editedGroup.captureFile or captureUri. Before Android Q the file path goes to the media
     * scanner and is then read straight away by path, without waiting for the scan callback; from
     * Q on the content URI is read instead.
     */
    public void processCapturedIconFile() {
        final String errorTag = String.format("%s.ProcessCapturedIconImageFile: ", "Dialog_EditGroup");

        String myCaptureFile = this.editedGroup.captureFile;
        Uri myCaptureURI = this.editedGroup.captureUri;
        try {

            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                MediaScannerConnection.scanFile(context, new String[]{myCaptureFile}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });


                processIconFile(myCaptureFile, null);
            } else {

                processIconFile(null, myCaptureURI);

            }
        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Same split as the icon version, for the file or URI set up by the take-profile-photo button;
     * the result goes to processProfileFile.
     */
    public void processCapturedProfileFile() {
        final String errorTag = String.format("%s.ProcessCapturedProfileImageFile: ", "Dialog_EditGroup");

        String myCaptureFile = this.editedGroup.captureFile;
        Uri myCaptureURI = this.editedGroup.captureUri;
        try {
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                final String message = String.format(app.formatLocale, "%s Exc expecting EditGroupRC.ImageCaptureFileName == %s", errorTag, myCaptureFile);
                synchronized (syncLock) {
                }


                MediaScannerConnection.scanFile(context, new String[]{myCaptureFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });


                processProfileFile(myCaptureFile, null);
            } else {

                processProfileFile(null, myCaptureURI);

            }
        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Turns a file path or content URI into the icon: decoded with sampling to at most 136 by 136,
     * encoded as Base64 JPEG into the view tag, then committed. Passing both null shows the cross
     * bitmap with a null tag, which clears the icon photo on the next save.
     */
    public void processIconFile(String businessFile, Uri businessURI) {
        final String errorTag = String.format("%s.ProcessIconImageFile: ", "Dialog_EditGroup");

        // Means open the crop screen at the end. Both-null input or a square decode clears it; a
        // 136 by 102 result leaves it set, so the user is sent straight to crop.
        boolean saveAsKey = true;
        try {

            this.iconBitmap = null;
            Bitmap displayBitmap;
            String newFile = null;
            if (businessURI == null && businessFile == null) {
                displayBitmap = app.colorHelper.crossBitmap;
                this.iconBitmap = displayBitmap;
                saveAsKey = false;
            } else {
                try {
                    this.iconBitmap = app.colorHelper.decodeSampledBitmapFromFile(businessFile, businessURI,
                            136, 136, true);
                    displayBitmap = this.iconBitmap;
                    if (this.iconBitmap != null) {
                        saveAsKey = this.iconBitmap.getWidth() != this.iconBitmap.getHeight();
                        newFile = app.colorHelper.bitmapToBase64Jpg(this.iconBitmap);
                    }
                } catch (Exception ex) {
                    //No crop after a failed decode
                    if (this.iconBitmap == null) saveAsKey = false;
                    // When the exception comes after a successful decode, for example from the
                    // encoding, iconBitmap is still set and the crop flag keeps its value; either
                    // way the cross is shown and the tag ends up null.
                    app.logError(errorTag, ex, null);
                    newFile = null;
                    displayBitmap = app.colorHelper.crossBitmap;
                    this.iconBitmap = displayBitmap;
                }
            }

            // A decode that returned null without throwing also falls back to the cross bitmap for
            // display.
            if (displayBitmap == null) displayBitmap = app.colorHelper.crossBitmap;

            // An encoded photo shows the rotate, crop and delete choices; no photo shows the take
            // and gallery choices instead.
            if (newFile != null) {
                if (newFile.equals("DELETE")) {
                    groupIconImage.setVisibility(View.GONE);
                    rotateIconText.setVisibility(View.GONE);
                    cropIconText.setVisibility(View.GONE);
                    deleteIconText.setVisibility(View.GONE);
                    takeIconPhotoText.setVisibility(View.VISIBLE);
                    iconFromGalleryText.setVisibility(View.VISIBLE);
                } else {
                    groupIconImage.setVisibility(View.VISIBLE);
                    rotateIconText.setVisibility(View.VISIBLE);
                    cropIconText.setVisibility(View.VISIBLE);
                    deleteIconText.setVisibility(View.VISIBLE);
                    takeIconPhotoText.setVisibility(View.GONE);
                    iconFromGalleryText.setVisibility(View.GONE);
                }
            } else {
                groupIconImage.setVisibility(View.GONE);
                rotateIconText.setVisibility(View.GONE);
                cropIconText.setVisibility(View.GONE);
                deleteIconText.setVisibility(View.GONE);
                takeIconPhotoText.setVisibility(View.VISIBLE);
                iconFromGalleryText.setVisibility(View.VISIBLE);
            }


            // The tag is set before applyFieldChanges so the new image, or null, is what lands in
            // iconPhoto.
            groupIconImage.setTag(newFile);
            groupIconImage.setImageDrawable(app.colorHelper.getCircleImage(app.colorHelper.roundBitmapPlace(displayBitmap).getBitmap()));
            groupIconImage.invalidate();
            applyFieldChanges();

            // Runs after the commit, so the crop handler encodes the current iconBitmap into the
            // shared image string.
            if (saveAsKey) {
                this.cropIconText.performClick();
            }

        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Same flow for the profile photo, without an automatic crop. The decode bound depends on
     * app.isLoggedIn: 1352 by 1352 when set, 372 by 372 otherwise. It re-renders but does not
     * commit, so the new tag reaches profilePhoto on the next applyFieldChanges; the paint overlay
     * is left as it was.
     */
    public void processProfileFile(String businessFile, Uri businessURI) {
        final String errorTag = String.format("%s.ProcessProfileImageFile: ", "Dialog_EditGroup");

        try {

            this.profileBitmap = null;
            Bitmap displayBitmap;
            String profileFile;
            if (businessURI == null && businessFile == null) {
                profileFile = null;
                displayBitmap = app.colorHelper.blankBitmap;
                this.profileBitmap = displayBitmap;
            } else {

                try {
                    if (app.isLoggedIn) {
                        this.profileBitmap = app.colorHelper.decodeSampledBitmapFromFile(businessFile, businessURI,
                                1352, 1352, true);
                    } else {
                        this.profileBitmap = app.colorHelper.decodeSampledBitmapFromFile(businessFile, businessURI,
                                372, 372, true);
                    }


                    if (this.profileBitmap != null) {
                        profileFile = app.colorHelper.bitmapToBase64Jpg(this.profileBitmap);
                        displayBitmap = this.profileBitmap;
                    } else {
                        profileFile = null;
                        displayBitmap = null;
                    }
                } catch (Exception ex) {
                    app.logError(errorTag, ex, null);
                    profileFile = null;
                    displayBitmap = app.colorHelper.blankBitmap;
                    this.profileBitmap = displayBitmap;
                }
            }

            if (displayBitmap == null) displayBitmap = app.colorHelper.blankBitmap;

            if (profileFile != null) {
                if (profileFile.equals("DELETE")) {
                    groupProfileImage.setVisibility(View.GONE);
                    groupProfilePaintImage.setVisibility(View.GONE);
                    rotateProfileText.setVisibility(View.GONE);
                    cropProfileText.setVisibility(View.GONE);
                    paintProfileText.setVisibility(View.GONE);
                    deleteProfilePhotoText.setVisibility(View.GONE);
                    takeProfilePhotoText.setVisibility(View.VISIBLE);
                    profileFromGalleryText.setVisibility(View.VISIBLE);
                } else {
                    groupProfileImage.setVisibility(View.VISIBLE);
                    groupProfilePaintImage.setVisibility(View.VISIBLE);
                    rotateProfileText.setVisibility(View.VISIBLE);
                    cropProfileText.setVisibility(View.VISIBLE);
                    paintProfileText.setVisibility(View.VISIBLE);
                    deleteProfilePhotoText.setVisibility(View.VISIBLE);
                    takeProfilePhotoText.setVisibility(View.VISIBLE);
                    profileFromGalleryText.setVisibility(View.VISIBLE);
                }
            } else {
                groupProfileImage.setVisibility(View.GONE);
                groupProfilePaintImage.setVisibility(View.GONE);
                rotateProfileText.setVisibility(View.GONE);
                cropProfileText.setVisibility(View.GONE);
                paintProfileText.setVisibility(View.GONE);
                deleteProfilePhotoText.setVisibility(View.GONE);
                takeProfilePhotoText.setVisibility(View.VISIBLE);
                profileFromGalleryText.setVisibility(View.VISIBLE);
            }


            // The encoded photo, or null after a failure, goes into the tag that renderFields and
            // applyFieldChanges read.
            groupProfileImage.setTag(profileFile);
            groupProfileImage.setImageBitmap(displayBitmap);
            groupProfileImage.invalidate();

            renderFields(false);

        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        } finally {
            // Hides the error line whether the decode worked or not, so a message left from an
            // earlier attempt does not stay on screen.
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Snapshots the editable texts into their own tags. renderFields writes these snapshots back,
     * so this must run before any renderFields that should keep typed text; label and name tags
     * are stored too, but renderFields takes those two from editedGroup.
     */
    public final void rememberFields() {
        final String errorTag = String.format("%s.RememberFields: ", "Dialog_EditGroup");

        try {
            labelEdit.setTag(labelEdit.getText().toString());
            nameEdit.setTag(nameEdit.getText().toString());

            groupProfileText.setTag(groupProfileText.getText().toString());

            phoneEdit.setTag(phoneEdit.getText().toString());
            emailEdit.setTag(emailEdit.getText().toString());
            webEdit.setTag(webEdit.getText().toString());
        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }
    }

    /**
     * Layout pass from state: row visibility by mode and moreExpanded, texts from editedGroup and
     * the remembered tags, and profile images decoded again at 186 by 186 from the tags. loud also
     * sets the title and the id line; initDialog passes true and the other callers pass false.
     */
    public final void renderFields(boolean loud) {
        String errorTag = String.format("%s.renderEditGroupFields: ", "Dialog_EditGroup");

        if (loud) {
            // Example of the id line when editing: group 42 named Group Family shows 42 : Group
            // Family; create mode hides the label and clears the text.
            if (groupId == null) {

                dialog.setTitle(title);
                groupIdText.setText("");
                groupIdLabel.setVisibility(View.GONE);
            } else {

                dialog.setTitle(title);
                groupIdText.setText(String.format(app.formatLocale, "%d : %s", groupId.intValue(), editedGroup.name));
                groupIdLabel.setVisibility(View.VISIBLE);
            }
        }

        // Create mode shows the device label row and hides the name; edit mode shows the name only
        // while expanded and never shows the device label row.
        if (this.groupItem == null) {
            nameRow.setVisibility(View.GONE);
            myLabelRow.setVisibility(View.VISIBLE);
        } else {

            nameRow.setVisibility(this.moreExpanded ? View.VISIBLE : View.GONE);
            myLabelRow.setVisibility(View.GONE);

        }
        if (this.moreExpanded) {
            moreText.setVisibility(View.GONE);
            lessText.setVisibility(View.VISIBLE);
            // The heartbeat row stays hidden in both states, so its edit is only ever filled from
            // the record, never shown.
            heartbeatRow.setVisibility(View.GONE);
            groupProfileLayout.setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);
            phoneRow.setVisibility(View.VISIBLE);
            emailRow.setVisibility(View.VISIBLE);
            webRow.setVisibility(View.VISIBLE);
            publicModeLayout.setVisibility(app.isEnabled ? View.VISIBLE : View.GONE);

        } else {
            moreText.setVisibility(View.VISIBLE);
            lessText.setVisibility(View.GONE);
            heartbeatRow.setVisibility(View.GONE);
            groupProfileLayout.setVisibility(View.GONE);
            phoneRow.setVisibility(View.GONE);
            emailRow.setVisibility(View.GONE);
            webRow.setVisibility(View.GONE);
            publicModeLayout.setVisibility(View.GONE);
        }

        // Texts are rewritten on every pass; for label and name the record is the source, not the
        // edit, so callers commit with applyFieldChanges first or typed text is replaced.
        labelEdit.setText(this.editedGroup.label);
        nameEdit.setText(this.editedGroup.name);
        // heartbeatInterval must be non-null here, since intValue is called on it directly.
        heartbeatEdit.setText(String.format(app.formatLocale, "%d", this.editedGroup.heartbeatInterval.intValue()));
        myLabelEdit.setText(myLabel);


        String alphanumName = app.colorHelper.getAlphanumIconName(editedGroup.label);
        groupIconView.setImageDrawable(
                app.colorHelper.getCircleImage(app.colorHelper.getRoundedThumbnail(this.editedGroup.thumbnailName, alphanumName).getBitmap()));

        // Restores the four texts from the tags set by rememberFields, not from the record.
        groupProfileText.setText((String) groupProfileText.getTag());
        phoneEdit.setText((String) phoneEdit.getTag());
        emailEdit.setText((String) emailEdit.getTag());
        webEdit.setText((String) webEdit.getTag());

        String profilePhoto = (String) groupProfileImage.getTag();
        String paintPhoto = (String) groupProfilePaintImage.getTag();

        groupProfileImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(profilePhoto,
                186,
                186, app.colorHelper.blankBitmap));

        groupProfilePaintImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(paintPhoto,
                186,
                186, null));


        // The DELETE marker counts as no photo. Take and gallery stay visible in both cases,
        // unlike initFields, where a photo hides them.
        if (profilePhoto != null && !profilePhoto.equals("DELETE")) {
            groupProfileImage.setVisibility(View.VISIBLE);
            groupProfilePaintImage.setVisibility(View.VISIBLE);
            rotateProfileText.setVisibility(View.VISIBLE);
            cropProfileText.setVisibility(View.VISIBLE);
            paintProfileText.setVisibility(View.VISIBLE);
            deleteProfilePhotoText.setVisibility(View.VISIBLE);
        } else {
            groupProfileImage.setVisibility(View.GONE);
            groupProfilePaintImage.setVisibility(View.GONE);
            rotateProfileText.setVisibility(View.GONE);
            cropProfileText.setVisibility(View.GONE);
            paintProfileText.setVisibility(View.GONE);
            deleteProfilePhotoText.setVisibility(View.GONE);
        }
        takeProfilePhotoText.setVisibility(View.VISIBLE);
        profileFromGalleryText.setVisibility(View.VISIBLE);

        // Every field is editable in both modes; only the delete button depends on mode, enabled
        // when groupId is set.
        boolean isEditable = true;
        editTable.setEnabled(true);
        groupIdText.setEnabled(true);

        labelEdit.setEnabled(isEditable);
        nameEdit.setEnabled(isEditable);
        heartbeatEdit.setEnabled(isEditable);
        myLabelEdit.setEnabled(true);
        groupProfileText.setEnabled(isEditable);
        phoneEdit.setEnabled(isEditable);
        emailEdit.setEnabled(isEditable);
        webEdit.setEnabled(isEditable);

        dialog.saveButton.setEnabled(isEditable);
        dialog.deleteButton.setEnabled(this.groupId != null);

    }

    /**
     * Stores the bitmap, its Base64 JPEG in the tag and a rounded circle drawable; only the
     * isPaint false case does anything, as the icon has no paint layer.
     */
    public void setGroupIconImage(Bitmap sourceBitmap, boolean isPaint) {
        final String errorTag = String.format("%s.setGroupIconImage: ", "Dialog_EditGroup");
        Bitmap bitmap = sourceBitmap;

        if (!isPaint) {
            this.iconBitmap = bitmap;
            groupIconImage.setTag(app.colorHelper.bitmapToBase64Jpg(this.iconBitmap));
            groupIconImage.setImageDrawable(app.colorHelper.getCircleImage(app.colorHelper.roundBitmapPanel(this.iconBitmap).getBitmap()));
            groupIconImage.invalidate();

        }
    }

    /**
     * Creates and shows the alert dialog, binds every view, wires the listeners, then fills them
     * through initFields and renderFields(true). Those two calls come last because they touch
     * almost every view field; a view bound after them would still be null inside them.
     */
    public final void initDialog() {
        final String errorTag = "Dialog_EditGroup" + ".showDialog: ";

        try {
            this.context = LocaleHelper.appContext;
            this.resources = this.context.getResources();

            ContextPermissions.getColor(this.context, R.color.green1);

            this.dialog = new LevAlertDialog(this.app.mainActivity, R.layout.dialog_edit_group);

            View editGroupDialog = dialog.contentView;
            androidx.appcompat.app.AlertDialog.Builder builder = this.dialog.builder;

            // Title and all three builder buttons get null text, and the builder's view is set
            // through its P params directly. Only the neutral button has an action, closing the
            // dialog.
            builder.setTitle(null);
            builder.P.mView = editGroupDialog;
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog();
                }
            });
            // The created dialog is stored before show, since show and the later view lookups work
            // on it.
            dialog.dialog = builder.create();

            dialog.show();

            dialogLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llEditGroup);

            // Tints the dialog with the colour chosen in the constructor.
            this.dialog.setColor(this.defaultColorId.intValue());

            // Save path: validate, commit views to the record, store the device label for a new
            // group, hide the photo, save and keyboard controls, then either ask about the tutor
            // or start SaveTask at once.
            this.dialog.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final String errorTag = String.format("%s.SaveClick: ", "Dialog_EditGroup");

                    try {

                        app.recordAction(errorTag, "action SaveClick", AppLogger.actionLogLevel, errorTag.hashCode());


                        if (validateFields()) {
                            applyFieldChanges();
                            String groupLabel = editedGroup.label;

                            //Save as default device name for a new group
                            if (groupItem == null)
                                app.userProfile.saveDeviceLabel(myLabel);


                            groupProfilePhotoLayout.setVisibility(View.GONE);
                            groupProfileImage.setVisibility(View.GONE);
                            groupProfilePaintImage.setVisibility(View.GONE);
                            saveText.setVisibility(View.GONE);
                            keyboardToggle.setVisibility(View.GONE);
                            topRowLayout.setVisibility(View.GONE);
                            // The question is asked only when the account has zero groups, the
                            // first flag in the condition is clear and no choice was made yet.
                            // initDialog sets tutorChoice to FALSE whenever the tutor toggle is
                            // hidden, so in that case the question never appears.
                            boolean askUser = !app.isLaPosteDemoHubTools && app.hasZeroGroups && tutorChoice == null;

                            if (askUser) {
                                String message1 = resources.getString(R.string.toast_prompt_tutor_1);
                                String message2 = resources.getString(R.string.toast_prompt_tutor_2);
                                YesNoDialog dialog = new YesNoDialog(resources.getString(R.string.editgroup_add_tutor), null,
                                        message1, message2, resources.getString(R.string.btn_yes),
                                        resources.getString(R.string.btn_no), resources.getString(R.string.btn_cancel),
                                        saveWithTutorRunnable, saveWithoutTutorRunnable, null, app.activity, null);
                            } else {
                                // Null becomes false so insertNewGroup always receives an answer.
                                tutorChoice = tutorChoice == null ? false : tutorChoice;
                                new SaveTask().execute("");
                            }
                        }
                    } catch (Exception ex) {
                        app.logError(errorTag, ex, null);
                    }
                }
            });


            errorText = (TextView) editGroupDialog.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);

            promptText = (TextView) editGroupDialog.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);

            progressBar = (ProgressBar) editGroupDialog.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            titleText = (TextView) editGroupDialog.findViewById(R.id.tvTitleText);
            titleText.setText(this.title);

            LinearLayout titleRow = (LinearLayout) editGroupDialog.findViewById(R.id.llTitleRow);
            // Tapping anywhere on the title row closes the dialog without saving.
            titleRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeDialog();
                }
            });

            editTable = (LinearLayout) editGroupDialog.findViewById(R.id.tlEdit);


            okLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llOK);
            okLayout.setVisibility(View.GONE);

            okText = (TextView) editGroupDialog.findViewById(R.id.txtOK);
            okText.setVisibility(View.GONE);

            TextView ok0Text = (TextView) editGroupDialog.findViewById(R.id.txtOK0);
            TextView ok1Text = (TextView) editGroupDialog.findViewById(R.id.txtOK1);
            TextView ok2Text = (TextView) editGroupDialog.findViewById(R.id.txtOK2);

            topRowLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llTopRow);
            topRowLayout.setVisibility(View.VISIBLE);

            keyboardToggle = (ToggleButton) editGroupDialog.findViewById(R.id.tbKeyboard);
            // Acts as a button rather than a toggle: it unchecks itself, flips the soft keyboard
            // when the input method is active and hides the messages.
            keyboardToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    keyboardToggle.setChecked(false);

                    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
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

            saveText = (TextView) editGroupDialog.findViewById(R.id.txtSave);
            // Clears the messages and goes through the dialog's save button, so both save controls
            // take the same path.
            saveText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    dialog.saveButton.performClick();
                }
            });
            saveText.setVisibility(View.VISIBLE);

            LinearLayout groupThumbnailList = (LinearLayout) editGroupDialog.findViewById(R.id.llGroupThumbnail);
            // The thumbnail row is hidden when app.isDriverApp is set and shown otherwise.
            groupThumbnailList.setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);

            LinearLayout iconPhotoLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llGroupIconPhoto);
            iconPhotoLayout.setVisibility(View.VISIBLE);

            deleteIconText = (TextView) editGroupDialog.findViewById(R.id.txtDeleteGroupIconPhoto);
            deleteIconText.setVisibility(View.GONE);
            // Asks for confirmation, showing the current icon drawable; only the confirm choice
            // runs deleteIconRunnable.
            deleteIconText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String message = resources.getString(R.string.yesno_delete_iconphoto_group);
                    YesNoDialog dialog = new YesNoDialog(resources.getString(R.string.yesno_confirm_delete),
                            null, groupIconImage.getDrawable(), message,
                            null, app.colorHelper.trashDrawable, null, app.colorHelper.trashDrawable, deleteIconRunnable, null, null, app.mainActivity, null);

                }

            });
            rotateIconText = (TextView) editGroupDialog.findViewById(R.id.txtGroupIconRotate);
            rotateIconText.setVisibility(View.GONE);
            rotateIconText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Each tap turns the working icon a further quarter turn clockwise and stores
                    // the result in the tag.
                    rotateIconImage(iconBitmap, 90, false);

                }
            });

            cropIconText = (TextView) editGroupDialog.findViewById(R.id.txtGroupIconImageCrop);
            cropIconText.setVisibility(View.GONE);
            // Started with startActivity rather than for a result, so nothing here waits for the
            // crop screen to finish.
            cropIconText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final String errorTag = String.format("%s.txtGroupIconImageCrop.onClick: ", "Dialog_EditGroup");

                    Intent cropIntent = new Intent(context, LevActivityFrag_EditImage.class);

                    // The image to crop travels in app.colorHelper.imageString64. The
                    // "ImageString64" extra carries only fixed text.
                    app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(iconBitmap);

                    cropIntent.putExtra("EditMode", "crop");
                    cropIntent.putExtra("EditGroupIconImage", "true");
                    cropIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    app.mainActivity.startActivity(cropIntent);
                }

            });

            takeIconPhotoText = (TextView) editGroupDialog.findViewById(R.id.txtTakeGroupIconPhoto);
            // Commits fields first so typed text is kept while the camera runs. From Android M up
            // to P the storage permission is checked, and without it only the grant prompt shows.
            // Before Q the camera writes to a file path, from Q on to a content URI; a null from
            // either helper ends the click with nothing shown. The result arrives in the main
            // activity under request code 102.
            takeIconPhotoText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();

                    final String errorTag = String.format("%s.txtTakeGroupIconPhoto.setOnClickListener.onClick: ", "Dialog_EditGroup");

                    try {

                        boolean readyForPhoto = true;
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            int writePermission = ContextPermissions.check(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                                readyForPhoto = false;

                                String message = resources.getString(R.string.yesno_permission_required_for_photo);
                                YesNoDialog dialog = new YesNoDialog(resources.getString(R.string.yesno_permissions), null,
                                        message, null, resources.getString(R.string.btn_grant), null,
                                        resources.getString(R.string.btn_cancel), grantStorageRunnable, null, null, app.mainActivity, null);


                            }
                        }

                        if (readyForPhoto) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                                editedGroup.captureFile = app.colorHelper.makeImageFileName(editedGroup.id, "GroupIcon");

                                if (editedGroup.captureFile == null) return;

                                // The output goes to the prepared file; the orientation extra asks
                                // the camera app for portrait.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(editedGroup.captureFile)));
                                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            } else {
                                editedGroup.captureUri = app.colorHelper.makeImageContentUri(editedGroup.id, "GroupIcon");
                                Uri captureContentURI = editedGroup.captureUri;

                                if (captureContentURI == null) return;

                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureContentURI);
                            }
                            app.mainActivity.startActivityForResult(takePictureIntent, 102);


                        }
                    } catch (Exception ex) {
                        app.logError(errorTag, ex, null);
                    }
                }

            });
            iconFromGalleryText = (TextView) editGroupDialog.findViewById(R.id.txtGroupIconFromGallery);
            // Commits fields, applies the same storage check as the camera button, then opens the
            // image picker; the pick comes back to the main activity under request code 152.
            iconFromGalleryText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();

                    final String errorTag = String.format("%s.txtGroupIconFromGallery.setOnClickListener.onClick: ", "Dialog_EditGroup");

                    try {
                        boolean readyForPhoto = true;
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            int storagePermission = ContextPermissions.check(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                                readyForPhoto = false;

                                String message = resources.getString(R.string.yesno_permission_required_for_gallery);
                                YesNoDialog dialog = new YesNoDialog(resources.getString(R.string.yesno_permissions), null,
                                    message, null, resources.getString(R.string.btn_grant), null,
                                    resources.getString(R.string.btn_cancel), grantStorageRunnable, null, null, app.mainActivity, null);


                            }

                        }
                        if (readyForPhoto) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            app.mainActivity.startActivityForResult(pickPhoto, 152);
                        }

                    } catch (Exception ex) {
                        app.logError(errorTag, ex, null);
                    }
                }

            });

            groupIconImage = (ImageView) editGroupDialog.findViewById(R.id.imgGroupIconPhoto);
            // Placeholder drawable until initFields sets the group's own icon photo or blank
            // image.
            groupIconImage.setImageDrawable(app.colorHelper.decodeRoundedResourceDefault(R.drawable.jubjub));
            // Tapping the icon image rotates it, the same as the rotate text.
            groupIconImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rotateIconText.performClick();
                }
            });

            TextView selectDeviceIcon = (TextView) editGroupDialog.findViewById(R.id.txtGroupIconSelect);
            // groupIconView is bound a few lines below, but the handler reads the field at click
            // time, so this order works.
            selectDeviceIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    groupIconView.performClick();
                }
            });

            groupIconView = (ImageView) editGroupDialog.findViewById(R.id.imgGroupIcon);
            // Commits fields before opening the thumbnail picker, whose applyChanges callback
            // commits again after the choice.
            groupIconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();

                    SelectThumbnailGridDialog dialog = new SelectThumbnailGridDialog(null, groupItem, applyChanges);

                }
            });

            TextView editTextview = (TextView) editGroupDialog.findViewById(R.id.txtEditmemberInstructions);
            editTextview.setVisibility(View.VISIBLE);


            phoneRow = (LinearLayout) editGroupDialog.findViewById(R.id.trGroupPhone);
            emailRow = (LinearLayout) editGroupDialog.findViewById(R.id.trGroupEmail);
            webRow = (LinearLayout) editGroupDialog.findViewById(R.id.trGroupWeb);

            phoneEdit = (EditText) editGroupDialog.findViewById(R.id.editGroupPhone);
            emailEdit = (EditText) editGroupDialog.findViewById(R.id.editGroupEmail);
            webEdit = (EditText) editGroupDialog.findViewById(R.id.editGroupWeb);

            searchPhoneText = (TextView) editGroupDialog.findViewById(R.id.txtSearchPhone);
            // Clears messages and commits fields before opening the search, so the label used as
            // the query and any text already typed are kept.
            searchPhoneText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);

                    applyFieldChanges();

                    //Search the contacts for a phone number, by the label text
                    searchContacts(GroupEditDialog.this, 0, labelEdit.getText().toString());
                }
            });
            searchPhoneText.setVisibility(View.VISIBLE);

            searchEmailText = (TextView) editGroupDialog.findViewById(R.id.txtSearchEmail);
            // Same as the phone search but in mode 1, so only an email address is taken from the
            // chosen contact.
            searchEmailText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);

                    applyFieldChanges();

                    searchContacts(GroupEditDialog.this, 1, labelEdit.getText().toString());
                }
            });
            searchEmailText.setVisibility(View.VISIBLE);

            searchWebText = (TextView) editGroupDialog.findViewById(R.id.txtSearchWeb);
            // Same again in mode 2, so only a web address is taken from the chosen contact.
            searchWebText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);

                    applyFieldChanges();
                    searchContacts(GroupEditDialog.this, 2, labelEdit.getText().toString());

                }
            });
            searchWebText.setVisibility(View.VISIBLE);


            groupIdLabel = (TextView) editGroupDialog.findViewById(R.id.txtGroupIDLabel);
            groupIdText = (TextView) editGroupDialog.findViewById(R.id.txtGroupID);


            moreText = (TextView) editGroupDialog.findViewById(R.id.txtMore);
            // More and Less only flip moreExpanded and re-render; no field values are committed by
            // these taps.
            moreText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    moreExpanded = true;
                    renderFields(false);
                }
            });

            lessText = (TextView) editGroupDialog.findViewById(R.id.txtLess);
            lessText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    moreExpanded = false;
                    renderFields(false);
                }
            });

            nameRow = (LinearLayout) editGroupDialog.findViewById(R.id.trGroupName);
            nameRow.setVisibility(View.GONE);

            heartbeatRow = (LinearLayout) editGroupDialog.findViewById(R.id.trHeartbeatInterval);
            heartbeatRow.setVisibility(View.GONE);

            labelEdit = (EditText) editGroupDialog.findViewById(R.id.editGroupLabel);
            nameEdit = (EditText) editGroupDialog.findViewById(R.id.editGroupName);
            heartbeatEdit  = (EditText) editGroupDialog.findViewById(R.id.editHeartbeatInterval);


            // Leaving any of these edits commits all fields through applyFieldChanges.
            labelEdit.setOnFocusChangeListener(focusListener);
            nameEdit.setOnFocusChangeListener(focusListener);
            heartbeatEdit.setOnFocusChangeListener(focusListener);

            myLabelRow = (LinearLayout) editGroupDialog.findViewById(R.id.tlEditMyLabel);
            myLabelRow.setVisibility(View.GONE);

            myLabelEdit = (EditText) editGroupDialog.findViewById(R.id.editMyDeviceLabel);
            myLabelEdit.setOnFocusChangeListener(focusListener);


            groupProfileLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llGroupProfile);
            groupProfileLayout.setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);

            groupProfileText = (EditText) editGroupDialog.findViewById(R.id.editGroupProfileText);
            groupProfileText.setOnFocusChangeListener(focusListener);
            groupProfileText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });

            groupProfilePhotoLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llGroupProfilePhoto);
            groupProfilePhotoLayout.setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);

            deleteProfilePhotoText = (TextView) editGroupDialog.findViewById(R.id.txtDeleteGroupProfilePhoto);
            deleteProfilePhotoText.setVisibility(View.GONE);
            deleteProfilePhotoText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Runs the delete at once, with no confirmation step, unlike the icon delete.
                    deleteProfileRunnable.run();
                }

            });
            rotateProfileText = (TextView) editGroupDialog.findViewById(R.id.txtGroupProfileRotate);
            rotateProfileText.setVisibility(View.GONE);
            rotateProfileText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Photo and paint overlay are turned together so the overlay stays lined up
                    // with the photo; a null overlay is passed through unchanged.
                    rotateProfileImage(profileBitmap, 90, false);
                    rotateProfileImage(paintBitmap, 90, true);

                }
            });

            cropProfileText = (TextView) editGroupDialog.findViewById(R.id.txtGroupProfileImageCrop);
            cropProfileText.setVisibility(View.GONE);
            // Both the photo and its overlay travel to the edit screen through the shared image
            // and paint string fields; the extras carry only fixed text and the mode.
            cropProfileText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final String errorTag = String.format("%s.txtEditImageCrop.onClick: ", "Dialog_EditGroup");

                    Intent cropIntent = new Intent(context, LevActivityFrag_EditImage.class);

                    app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(profileBitmap);
                    app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(paintBitmap);

                    cropIntent.putExtra("EditMode", "crop");
                    cropIntent.putExtra("EditGroupProfileImage", "true");
                    cropIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    cropIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    app.mainActivity.startActivity(cropIntent);
                }

            });
            paintProfileText = (TextView) editGroupDialog.findViewById(R.id.txtGroupProfileImagePaint);
            paintProfileText.setVisibility(View.GONE);
            // Same hand-off as the crop text, opening the edit screen in paint mode instead.
            paintProfileText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final String errorTag = String.format("%s.txtEditImagePaint.onClick: ", "Dialog_EditGroup");

                    Intent cropIntent = new Intent(context, LevActivityFrag_EditImage.class);

                    app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(profileBitmap);
                    app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(paintBitmap);

                    cropIntent.putExtra("EditMode", "paint");
                    cropIntent.putExtra("EditGroupProfileImage", "true");
                    cropIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    cropIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    app.mainActivity.startActivity(cropIntent);
                }

            });

            takeProfilePhotoText = (TextView) editGroupDialog.findViewById(R.id.txtTakeGroupProfilePhoto);
            // Same steps as the icon camera button, with a profile file name and request code 103.
            takeProfilePhotoText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String errorTag = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", "Dialog_EditGroup");
                    applyFieldChanges();


                    try {

                        boolean readyForPhoto = true;
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {

                            int permissionCheck = ContextPermissions.check(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                readyForPhoto = false;

                                String message = resources.getString(R.string.yesno_permission_required_for_photo);
                                YesNoDialog dialog = new YesNoDialog(resources.getString(R.string.yesno_permissions), null,
                                        message, null, resources.getString(R.string.btn_grant), null,
                                        resources.getString(R.string.btn_cancel), grantStorageRunnable, null, null, app.mainActivity, null);


                            }
                        }
                        if (readyForPhoto) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                                editedGroup.captureFile = app.colorHelper.makeImageFileName(editedGroup.id, "GroupProfile");

                                if (editedGroup.captureFile == null)
                                    return;
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(editedGroup.captureFile)));
                                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            } else {
                                editedGroup.captureUri = app.colorHelper.makeImageContentUri(editedGroup.id, "GroupProfile");
                                Uri captureContentURI = editedGroup.captureUri;

                                if (captureContentURI == null) return;

                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureContentURI);
                            }
                            app.mainActivity.startActivityForResult(takePictureIntent, 103);


                        }
                    } catch (Exception ex) {
                        app.logError(errorTag, ex, null);
                    }
                }

            });
            profileFromGalleryText = (TextView) editGroupDialog.findViewById(R.id.txtGroupProfileFromGallery);
            // Same storage check as the icon gallery button; the picker starts only when some app
            // can handle the pick, and the result arrives under request code 153.
            profileFromGalleryText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();

                    try {
                        boolean readyForPhoto = true;
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            int storagePermission = ContextPermissions.check(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                                readyForPhoto = false;

                                String message = resources.getString(R.string.yesno_permission_required_for_gallery);
                                YesNoDialog dialog = new YesNoDialog(resources.getString(R.string.yesno_permissions), null,
                                    message, null, resources.getString(R.string.btn_grant), null,
                                    resources.getString(R.string.btn_cancel), grantStorageRunnable, null, null, app.mainActivity, null);

                            }

                        }
                        if (readyForPhoto) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            if (intent.resolveActivity(app.mainActivity.getPackageManager()) != null) {
                                app.mainActivity.startActivityForResult(intent, 153);
                            }
                        }

                    } catch (Exception ex) {
                        app.logError(errorTag, ex, null);
                    }
                }

            });



            groupProfilePaintImage = (ImageView) editGroupDialog.findViewById(R.id.imgGroupProfilePaint);

            groupProfileImage = (ImageView) editGroupDialog.findViewById(R.id.imgGroupProfilePhoto);
            groupProfileImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rotateProfileText.performClick();
                }
            });


            publicModeLayout = (LinearLayout) editGroupDialog.findViewById(R.id.llGroupPublicMode);
            publicModeLayout.setVisibility(app.isEnabled ? View.VISIBLE : View.GONE);

            privateToggle = (ToggleButton) editGroupDialog.findViewById(R.id.tbIsGroupPrivate);

            restrictedToggle = (ToggleButton) editGroupDialog.findViewById(R.id.tbIsGroupRestricted);

            publicToggle = (ToggleButton) editGroupDialog.findViewById(R.id.tbIsGroupPublic);
            // Disabled from the start, so users cannot pick public by tapping; initFields can
            // still check it when privacyMode is above 1.
            publicToggle.setEnabled(false);


            // Each handler checks its own toggle, clears the other two, refreshes the icons and
            // commits, which keeps exactly one checked.
            privateToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    privateToggle.setChecked(true);
                    app.setToggleIcon(privateToggle);
                    restrictedToggle.setChecked(false);
                    app.setToggleIcon(restrictedToggle);
                    publicToggle.setChecked(false);
                    app.setToggleIcon(publicToggle);
                    applyFieldChanges();
                }
            });
            restrictedToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    privateToggle.setChecked(false);
                    app.setToggleIcon(privateToggle);
                    restrictedToggle.setChecked(true);
                    app.setToggleIcon(restrictedToggle);
                    publicToggle.setChecked(false);
                    app.setToggleIcon(publicToggle);
                    applyFieldChanges();
                }
            });
            publicToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    privateToggle.setChecked(false);
                    app.setToggleIcon(privateToggle);
                    restrictedToggle.setChecked(false);
                    app.setToggleIcon(restrictedToggle);
                    publicToggle.setChecked(true);
                    app.setToggleIcon(publicToggle);
                    applyFieldChanges();
                }
            });

            // Examples default on only when the account has zero groups and the first flag is
            // clear; the toggle below can change this for a new group.
            addExamples = !app.isLaPosteDemoHubTools && app.hasZeroGroups;

            addExamplesToggle = (ToggleButton) editGroupDialog.findViewById(R.id.tbAddExamples);
            addExamplesToggle.setChecked(addExamples);
            app.setToggleIcon(addExamplesToggle);
            addExamplesToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton curOne = (ToggleButton) v;
                    app.setToggleIcon(curOne);
                    addExamples = addExamplesToggle.isChecked();
                }
            });

            addTutorToggle = (ToggleButton) editGroupDialog.findViewById(R.id.tbAddTutor);
            addTutorToggle.setVisibility(View.GONE);
            // Hidden when any of the first three flags is set; otherwise shown only when one of
            // the next three is set, and hidden when none is.
            if (app.isAlertShown || app.isDialogOpen || app.isConnected)
                addTutorToggle.setVisibility(View.GONE);
            else if (app.isLoggedIn || app.isSearching || app.isRefreshing)
                addTutorToggle.setVisibility(View.VISIBLE);
            // A hidden toggle fixes tutorChoice to FALSE, so the save click will not ask the tutor
            // question.
            if (addTutorToggle.getVisibility() == View.GONE) {
                tutorChoice = Boolean.FALSE;
            }
            addTutorToggle.setChecked(tutorChoice == null ? false : tutorChoice);
            app.setToggleIcon(addTutorToggle);
            addTutorToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton curOne = (ToggleButton) v;
                    app.setToggleIcon(curOne);
                    tutorChoice = addTutorToggle.isChecked();
                }
            });

            // When this flag is set both toggles are hidden; tutorChoice was already forced to
            // FALSE above because the tutor toggle is hidden.
            if (this.app.isLaPosteDemoHubTools) {
                addExamplesToggle.setVisibility(View.GONE);
                addTutorToggle.setVisibility(View.GONE);
            }

            // Starts with the profile photo controls in their no-photo state; initFields then
            // shows the photo controls if the record holds a photo.
            groupProfileImage.setVisibility(View.GONE);
            groupProfilePaintImage.setVisibility(View.GONE);
            rotateProfileText.setVisibility(View.GONE);
            cropProfileText.setVisibility(View.GONE);
            paintProfileText.setVisibility(View.GONE);
            deleteProfilePhotoText.setVisibility(View.GONE);
            takeProfilePhotoText.setVisibility(View.VISIBLE);
            profileFromGalleryText.setVisibility(View.VISIBLE);

            // Filling runs only now that every view field is bound; loud renders the title and the
            // id line as well.
            initFields();
            renderFields(true);

        } catch (Exception ex) {
            app.logError(errorTag, ex, null);
        }


    }

    /**
     * Returns false when a required field is empty and shows every message joined by newlines: a
     * new group needs the device label and every group needs a label. An empty name is not an
     * error; it is filled with the group string and the label.
     */
    public final boolean validateFields() {
        boolean validated = true;
        StringBuilder errorMessage = new StringBuilder();

        String label = labelEdit.getText().toString();
        String name = nameEdit.getText().toString();

        if (this.groupItem == null && ViewUtils.textLength(myLabelEdit) == 0) {
            ResourceAppender.appendResource(resources, R.string.editmydevicelabel_please_enter_name, errorMessage, "\n");
            validated = false;
        }

        if (label.length() == 0) {
            ResourceAppender.appendResource(resources, R.string.editgroup_please_enter_label, errorMessage, "\n");
            validated = false;
        }

        if (name.length() == 0) {
            nameEdit.setText(String.format("%s %s", resources.getString(R.string.group), label));
        }

        if (!validated) {
            errorText.setText(errorMessage.toString());
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        // The OK line is hidden on both outcomes, so a success message from an earlier step does
        // not linger beside a new error.
        okText.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);

        return validated;
    }

    /**
     * Replaces either the paint overlay or the photo, setting the bitmap field, the Base64 JPEG
     * tag and the image view together so all three stay in step.
     */
    public void setGroupProfileImage(Bitmap sourceBitmap, boolean isPaint) {
        final String errorTag = String.format("%s.setGroupProfileImage: ", "Dialog_EditGroup");

        Bitmap bitmap = sourceBitmap;

        if (isPaint) {
            this.paintBitmap = bitmap;
            groupProfilePaintImage.setTag(app.colorHelper.bitmapToBase64Jpg(bitmap));
            groupProfilePaintImage.setImageBitmap(bitmap);
            groupProfilePaintImage.invalidate();
        } else {
            this.profileBitmap = bitmap;
            groupProfileImage.setTag(app.colorHelper.bitmapToBase64Jpg(bitmap));
            groupProfileImage.setImageBitmap(bitmap);
            groupProfileImage.invalidate();
        }
    }

    /**
     * One-shot AsyncTask per save; the save click and the two tutor runnables each create a new
     * one. doInBackground returns null for success or a message, and onPostExecute chooses the
     * outcome from that and from savedResult.code.
     */
    public class SaveTask extends AsyncTask<String, Void, String> {
        /**
         * Left null whenever doInBackground returns a message, so onPostExecute reads it only on
         * the null-message path.
         */
        public DbTmmService.CallResult savedResult;

        @Override
        public String doInBackground(String... params) {
            final String errorTag = "Dialog_EditGroup" + ".DB_SaveTask.doInBackground: ";
            String messageOut = null;

            try {

                // A second task arriving while a save runs reports save-in-progress and does not
                // touch the server.
                if (isSaving) {
                    messageOut = resources.getString(R.string.toast_save_in_progress);
                } else {

                    isSaving = true;

                    //Check there is a connection before running task
                    if (!dataAccess.checkConnection(errorTag)) {
                        // No network: the message is returned and savedResult stays null.
                        messageOut = resources.getString(R.string.toast_no_network);
                    } else {

                        // New groups are inserted with the tutor choice and the examples flag;
                        // edits send the record alone.
                        if (groupItem == null) {
                            savedResult = dataAccess.insertNewGroup(editedGroup, tutorChoice, addExamples);
                        } else {
                            savedResult = dataAccess.updateGroupInfo(editedGroup);

                        }
                        // A null call result is turned into the database-problem message, so the
                        // success path always has a result to read.
                        if (savedResult == null) {
                            messageOut = resources.getString(R.string.toast_problem_database);
                        }
                    }

                }
            } catch (Exception e) {
                messageOut = resources.getString(R.string.toast_problem_network);
                app.logError(errorTag, e, null);
            } finally {
                // endOperation runs on every path, including the in-progress case and exceptions.
                dataAccess.endOperation(errorTag);

            }
            isSaving = false;

            return messageOut;
        }

        @Override
        public void onPreExecute() {
            final String errorTag = "Dialog_EditGroup" + ".DB_SaveTask.onPreExecute: ";

            if (app.mainActivity == null) return;

            try {
                dialog.saveButton.setVisibility(View.GONE);
                saveText.setVisibility(View.GONE);

                editTable.setVisibility(View.GONE);

                String message = resources.getString(R.string.toast_saving);

                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(message);
                errorText.setHint(resources.getString(R.string.btn_save));

            } catch (Exception e) {

                app.logError(errorTag, e, null);
            }
        }

        @Override
        public void onPostExecute(String errorMessage) {
            final String errorTag = "Dialog_EditGroup" + ".DB_SaveTask.onPostExecute: ";

            if (app.mainActivity == null) return;
            try {
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);

                editTable.setVisibility(View.GONE);

                dialog.saveButton.setVisibility(View.GONE);
                dialog.deleteButton.setVisibility(View.GONE);
                saveText.setVisibility(View.GONE);
                dialog.closeButton.setText(resources.getText(R.string.btn_close));

                if (errorMessage != null) {

                    errorText.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);


                    String hint = errorText.getHint() == null ? "" : errorText.getHint().toString();
                    errorText.setText(hint + ": " + errorMessage);

                } else {
                    // Reached only with a non-null savedResult, since every path that leaves it
                    // null also returns a message.
                    if (savedResult.code <= 0) {
                        errorText.setVisibility(View.VISIBLE);

                        okText.setVisibility(View.GONE);
                        okLayout.setVisibility(View.GONE);


                        String hint = errorText.getHint() == null ? "" : errorText.getHint().toString();
                        errorText.setText(hint.concat(": ").concat(savedResult.text));
                        dialog.closeButton.setText(resources.getString(R.string.btn_close));
                    } else {
                        errorText.setVisibility(View.GONE);
                        okText.setVisibility(View.VISIBLE);
                        okLayout.setVisibility(View.GONE);

                        String hint = errorText.getHint() == null ? "" : errorText.getHint().toString();
                        okText.setText(hint + " " + resources.getString(R.string.btn_ok));
                        dialog.closeButton.setText(resources.getString(R.string.btn_close));




                        // A new group increments and persists the count that numbers the next
                        // default label, then reloads the main screen's groups.
                        if (groupItem == null) {
                            app.newGroupCount++;
                            app.prefs.edit().putInt("NewGroupCount", app.newGroupCount).apply();
                            app.mainActivity.reloadRunnable.run();
                        } else {
                            // An edit writes the local table, then copies the edited fields onto
                            // originalGroup, which is the same object as groupItem.groupRow, so
                            // holders of that row see the new values. Only the listed fields are
                            // copied back; colorKey and heartbeat reach only the table update.
                            app.database.groupTable.update(editedGroup);

                            originalGroup.label = editedGroup.label;
                            originalGroup.name = editedGroup.name;
                            originalGroup.thumbnailName = editedGroup.thumbnailName;
                            originalGroup.iconPhoto = editedGroup.iconPhoto;
                            originalGroup.profilePhoto = editedGroup.profilePhoto;
                            originalGroup.profilePaint = editedGroup.profilePaint;
                            originalGroup.profileText = editedGroup.profileText;
                            originalGroup.privacyMode = editedGroup.privacyMode;
                            originalGroup.phone = editedGroup.phone;
                            originalGroup.email = editedGroup.email;
                            originalGroup.web = editedGroup.web;
                            originalGroup.efficacy = editedGroup.efficacy;
                            groupItem.label = editedGroup.label;
                            groupItem.groupName = editedGroup.name;
                            // The tab page, cache entry and map overlay are redrawn from the
                            // updated group item so they show the new label and name.
                            groupItem.tabPage.redrawThisGroupPage(true);
                            groupItem.cacheEntry.refresh(groupItem, false);
                            groupItem.mapOverlay.refresh(groupItem, false);


                            // Runs the main activity's group prompt when app.isServiceRunning is
                            // set.
                            if (app.isServiceRunning) app.mainActivity.promptGroupOffRunnable.run();


                            // Confirms the edit in a small dialog built from the title text, the
                            // OK text and the title's left drawable, tinted with the dialog
                            // colour.
                            ConfirmDialog2 sayMemberDialog = new ConfirmDialog2(titleText.getText().toString(), null, null, okText.getText().toString(),
                                    null, null, null, titleText.getCompoundDrawables()[0],
                                    null, null, null, app.mainActivity, defaultColorId);


                        }
                        // Closes after success for both new and edited groups; failures leave the
                        // dialog open showing the error line.
                        closeDialog();

                    }
                }

            } catch (Exception e) {
                // Any exception while showing results replaces the outcome with the
                // results-problem prompt and logs it; the dialog stays open.
                String message = resources.getString(R.string.toast_problem_results);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(message);
                app.logError(errorTag, e, null);
            }
        }
    }



}
