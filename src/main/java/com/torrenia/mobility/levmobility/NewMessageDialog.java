/*
 * Shows a modal dialog for composing a message that can hold text, a photo and a paint overlay,
 * then hands it to the host group fragment to be recorded. The constructor works out the sender,
 * target and link group, then calls showDialog, which inflates the views and wires every button.
 * The text and both images live in view tags: the editor's tag holds the text, and the image tags
 * hold a Base64 JPEG string or the marker "DELETE". refreshViews always redraws the views from
 * those tags, so callers store the current text with rememberFields first. A save passes through
 * validateInput, applyFieldChanges and one of the host's record methods, and the dialog is then
 * dismissed.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import permissions.PermissionRequester;
import contextutils.PermissionChecker;
import app.database.AppLogger;
import app.database.DateUtils;
import graphics.AvatarDrawable;
import app.helpers.AppEventLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.ViewUtils;

import java.io.File;

/**
 * Holds the open dialog's view references, the draft record and the full-size bitmaps; the
 * constructor registers the instance on the application object, so other code reaches it through
 * the app.
 */
public class NewMessageDialog {
    public Context context;

    // resources of the app context
    public Resources resources;

    // the global app instance
    public final Lev_ThisApplication app;
    /**
     * Date helper taken from the application instance; nothing in this class reads it.
     */
    public final DateUtils tracker;

    // Constructor
    public NewMessageDialog(TabPageGroupFragment host, Lev_ThisApplication.LocatedDevice senderItem, Lev_ThisApplication.LocatedDevice recipientItem, DatabaseHelper.GroupLinkTable.GroupLinkInfo groupLink) {
        // Resolves everything from the locale helper's application context, not from the host
        // fragment, so the dialog is built on whatever context that helper holds at the time.
        final String logTag = "Dialog_NewMessage" + ".NEW: ";
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        tracker = app.dateUtils;
        // Publishes this dialog on the app's preferenceStore field, replacing any instance stored
        // there before.
        app.preferenceStore = this;
        this.host = host;
        // The host's current group is needed below to decide which group a link message targets.
        LevActivity_Main.MobilityGroup groupInfo = host.groupInfo;

        this.sourceItem = senderItem;
        this.targetItem = recipientItem;
        // A non-null recipient switches to the alternate "info" dialog aimed at that device;
        // otherwise the sender is also the target, and isAlternate stays false.
        if (recipientItem != null) {
            isAlternate = true;
        } else {
            this.targetItem = senderItem;
        }
        this.groupLink = groupLink;
        // A group link sets the target ids; when the link points back at the group already shown,
        // its default group is used instead, so a message never targets its own page.
        if(groupLink != null) {
            this.targetId = groupLink.targetId;
            this.targetGroupId = groupLink.groupId;
            // Long.equals compares the values. For example, a link whose groupId is 5 on a page
            // whose groupId is also 5 switches targetGroupId to defaultGroupId.
            if(this.targetGroupId.equals(groupInfo.groupId))
                this.targetGroupId = this.groupLink.defaultGroupId;
        }

        LevActivity_Main ltaMain = app.mainActivity;
        // The source record, draft, recipient id and hue are filled only while the main activity
        // exists; without it, they keep their defaults of null.
        if (ltaMain != null) {
            ltaMain.updateViews();
            sourceMessage = sourceItem.location;
            draftMessage = sourceMessage.createDraft();
            // recipientId later decides whether the negative button is enabled, so a source record
            // with no timestamp leaves that button disabled.
            recipientId = sourceMessage.timestamp;

            // The host's theme colour tints the dialog; the default HSL hue is boxed to a Long
            // only when there is no host.
            dialogHue = this.host != null? this.host.themeColour: Long.valueOf(app.colorHelper.hslDefaultHue);
        }

        // A failure while building the views is logged, and the half-built dialog is not retried.
        try
        {
            showDialog();
        }
        catch(Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * showDialog sets this to null before it is used as the neutral button's label.
     */
    public String closeLabel = "Close";

    public TabPageGroupFragment host;
    public Lev_ThisApplication.LocatedDevice sourceItem, targetItem;

    /**
     * sourceMessage is the sender's location record; draftMessage is created from it and carries
     * the photo path or content Uri between launching the camera and processing the picture.
     */
    public DatabaseHelper.MemberTable.MemberRecord sourceMessage, draftMessage;
    /**
     * Non-null only when the main activity existed at construction; refreshViews enables the
     * negative button only in that case.
     */
    public Long recipientId = null;
    public DatabaseHelper.GroupLinkTable.GroupLinkInfo groupLink;
    public boolean isAlternate = false;
    /**
     * Filled from the group link, when one is given, and passed unchanged to the host's record
     * methods on save.
     */
    public Long targetId = null, targetGroupId = null;
    /**
     * Label text taken from the tapped tutor button; it is kept until the confirmation's save runs
     * and is cleared afterwards.
     */
    public String selectedLabel = null;

    /**
     * Hue used by applyStyle to colour the dialog, taken as an int there.
     */
    public Long dialogHue;

    /**
     * Wrapper around the AlertDialog; saveClick sets it to null after dismissing.
     */
    public LevAlertDialog dialog;

    public final View.OnClickListener tutorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every tutor label uses this one listener, so the tapped view's own text, trimmed,
            // becomes the label to save under.
            TextView txt = (TextView) view;
            String text = txt.getText().toString();
            selectedLabel = text.trim();

            String confirmMessage;
            // A hidden image area means no picture is attached, so the confirmation offers to
            // clear the pigeonhole rather than update it.
            if(imageLayout.getVisibility() == View.GONE)
                confirmMessage = String.format("Confirm Clear PigeonHole %s, language %s", selectedLabel, app.language);
            else
                confirmMessage = String.format("Confirm Update PigeonHole %s, language %s", selectedLabel, app.language);

            // The YesNoDialog object is not kept; its yes-button action is saveRunnable, which
            // saves with the selected label.
            YesNoDialog dlg = new YesNoDialog(
                    resources.getString(R.string.btn_save)
                    ,null
                    ,confirmMessage
                    ,null
                    ,resources.getString(R.string.btn_save)
                    ,null
                    ,resources.getString(R.string.btn_cancel)
                    ,saveRunnable
                    ,null
                    ,null
                    ,app.mainActivity
                    ,null
            );
        }
    };

    public final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            final String logTag = String.format("%s.RunnableSavePigeonHole: ", "Dialog_NewMessage");
            AppEventLogger.logAction(app, logTag, logTag, "action RunnableSavePigeonHole", AppLogger.screenId);
            // Saves under the label chosen in the tutor listener; validateInput may fill in
            // default text for that label.
            saveClick(selectedLabel);
            // Cleared after each save so that a later plain save, with a null label, is not
            // mistaken for a tutor save.
            selectedLabel = null;
        }
    };

    public final Runnable storagePermissionRunnable = new Runnable() {
        @Override
        public void run() {
            final String logTag = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_NewMessage");
            AppEventLogger.logAction(app, logTag, logTag, "action RunnableGrantPermissionStorage", AppLogger.screenId);
            // Asks for external storage write permission with request code 140. The camera or
            // gallery launch is not repeated here, so the user has to tap again after granting.
            PermissionRequester.requestPermissions(app.mainActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 140);
        }
    };

    public LinearLayout groupLinkLayout;
    public TextView postMessageButton, saveButton;
    public LinearLayout photoLayout;
    public TextView rotateButton;
    /**
     * Fifteen quick-save labels, all bound to tutorClickListener in showDialog.
     */
    public TextView tutorMessageA, tutorMessageB, tutorMessageC, tutorMessageD
            , tutorMessageE, tutorMessageF, tutorMessageG, tutorMessageH
            , tutorMessageI, tutorMessageJ, tutorMessageK, tutorMessageL
            , tutorMessageM, tutorMessageN, tutorMessageO;
    public EditText messageText;
    public String savedText;   // saved text prior to image transition

    public String savedPhotoTag;  // photo source - the default empty bitmap
    public LinearLayout imageLayout;
    public ImageView photoImage;
    /**
     * Full-resolution photo kept in memory; it can be the app's shared blank bitmap, which
     * closeClick never recycles.
     */
    public Bitmap photoBitmap = null;
    public String savedPaintTag;  // paint source
    public ImageView paintImage;
    /**
     * Full-resolution paint overlay drawn over the photo; it is rotated together with the photo.
     */
    public Bitmap paintBitmap = null;
    public ToggleButton keyboardToggle;

    public TextView errorText;
    public ImageView dialogIcon, titleIcon;
    public TextView positiveButton;
    public LinearLayout buttonBar;

    /**
     * Storing the fields when focus leaves the editor keeps the typed text from being lost the
     * next time refreshViews redraws from the tags.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            final String logTag = String.format("%s.%s.onFocusChange: ", "Dialog_NewMessage", context.getResources().getResourceEntryName(view.getId()));
            if (!b) {
                applyFieldChanges();
            }
        }
    };

    /**
     * Takes a snapshot of the text and both image tags into the saved fields, which are what
     * saveClick passes to the host, then redraws.
     */
    public final void applyFieldChanges() {
        final String logTag = String.format("%s.ApplyFieldChanges: ", "Dialog_NewMessage");
        try
        {
            // Must run before refreshViews, because refreshViews sets the editor text from its tag
            // and would otherwise put the older text back.
            rememberFields();
            savedText = messageText.getText().toString();
            savedPhotoTag = (String) photoImage.getTag();
            savedPaintTag = (String) paintImage.getTag();

            // With false, the draft's times are left alone and only the views are redrawn from the
            // tags.
            refreshViews(false);
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    };

    /**
     * Removes the attached picture by marking both image tags "DELETE", which refreshViews and the
     * save path treat like a missing photo.
     */
    public final Runnable deletePhotoRunnable = new Runnable() {
        @Override
        public void run() {
            // Stores the typed text first so the redraw at the end keeps it.
            rememberFields();
            // The marker replaces the Base64 strings; refreshViews hides the image area when it
            // sees this value or null.
            photoImage.setTag("DELETE");
            paintImage.setTag("DELETE");
            photoBitmap = null;
            paintBitmap = null;
            // The photo view falls back to the shared blank bitmap, while the paint view is
            // emptied.
            photoImage.setImageBitmap(app.colorHelper.blankBitmap);
            paintImage.setImageBitmap(null);
            imageLayout.setVisibility(View.GONE);
            refreshViews(false);
        }
    };

    /**
     * Cancels the dialog without saving and frees the bitmaps it owns before dismissing.
     */
    public void closeClick()
    {
        final String logTag = String.format("%s.CloseClick: ", "Dialog_NewMessage");
        try{
            app.logAction(logTag,"action CloseClick", AppLogger.screenId, logTag.hashCode());

            // The blank bitmap is shared through the app's colour helper, so only a photo the
            // dialog decoded itself is recycled.
            if(photoBitmap != null && photoBitmap != app.colorHelper.blankBitmap) {
                photoBitmap.recycle();
            }
            photoBitmap = null;
            if(paintBitmap != null) {
                paintBitmap.recycle();
                paintBitmap = null;
            }

            // An exception while recycling skips the dismiss, because it sits in the same try
            // block.
            dialog.dismiss();
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Loads the camera result into the photo from the draft fields set when the camera was
     * launched: the content Uri on Android 10 and later, or the file path on older versions.
     */
    public void processCapturedImageFile() {
        final String logTag = String.format("%s.ProcessCapturedImageFile: ", "Dialog_NewMessage");
        String source = draftMessage.photoPath;
        Uri sourceUri = draftMessage.photoUri;
        try
        {
            // From Android 10 the picture was written through a content Uri, so the Uri alone is
            // decoded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // pass URI for the file created in the content provider
                processImageFile(null, sourceUri);
            } else {
                // inform the MediaStore gallery that a new image was stored
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{source},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // The scan runs asynchronously, and processImageFile reads the file by
                            // path without waiting for it to finish.
                            public void onScanCompleted(String path, Uri uri) {
                                // TODO add logging for the MediaScanner
                            }
                        });
                // pass sourcePath for the file in external storage
                processImageFile(source, null);
            }
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Decodes a picture from a file path or a content Uri into photoBitmap, stores it as Base64
     * JPEG in the photo tag and redraws.
     */
    public void processImageFile(String sourcePath, Uri sourceUri)
    {
        final String logTag = String.format("%s.ProcessImageFile: ", "Dialog_NewMessage");
        photoBitmap = null;
        Bitmap bitmapForDisplay = null;
        String newImageString64 = null;
        try
        {
            // With neither source given, the shared blank bitmap is used and the tag ends up null,
            // so refreshViews keeps the image area hidden.
            if (sourceUri == null && sourcePath == null) {
                bitmapForDisplay = app.colorHelper.blankBitmap;
                photoBitmap = bitmapForDisplay;
            } else {
                try {
                    int w, h;
                    // Signed-in users get a larger requested size: 1352 by 1352 instead of 372 by
                    // 372 for the decoded bitmap.
                    if (app.isLoggedIn) {
                        w = 1352;
                        h = 1352;
                    } else {
                        w = 372;
                        h = 372;
                    }
                    photoBitmap = app.colorHelper.decodeSampledBitmapFromFile(sourcePath, sourceUri, w, h, true);
                    // A failed decode leaves photoBitmap null and the tag null, while the view
                    // still shows the blank bitmap.
                    if (photoBitmap == null) {
                        bitmapForDisplay = null;
                    } else {
                        newImageString64 = app.colorHelper.bitmapToBase64Jpg(photoBitmap);
                        bitmapForDisplay = photoBitmap;
                    }
                } catch (Exception ex) {
                    // When decoding throws, photoBitmap becomes the shared blank bitmap, which
                    // closeClick knows not to recycle.
                    app.logError(logTag, ex, null);
                    bitmapForDisplay = app.colorHelper.blankBitmap;
                    photoBitmap = bitmapForDisplay;
                }
            }

            // The view is never given a null bitmap, so the blank one stands in.
            if (bitmapForDisplay == null)
                bitmapForDisplay = app.colorHelper.blankBitmap;

            // The tag, not photoBitmap, is what applyFieldChanges saves and refreshViews draws.
            photoImage.setTag(newImageString64);
            photoImage.setImageBitmap(bitmapForDisplay);
            photoImage.invalidate();

            // refreshViews replaces the full bitmap just shown with a 186 by 186 copy decoded from
            // the tag and shows the image area.
            refreshViews(false);
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        } finally {
            // Runs even after an error, clearing any "enter a message or photo" error now that a
            // picture may be attached.
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a bitmap clockwise into a new copy and installs it as the photo (false) or the paint
     * layer (true). For example, 90 degrees turns a 400 by 300 image into 300 by 400.
     */
    public void bitmapRotate(Bitmap bitmap, int rotateDegrees, boolean areImageViews)
    {
        final String logTag = String.format("%s.bitmapRotate: ", "Dialog_NewMessage");
        try
        {
            Matrix mRotate;

            // A null or recycled bitmap is not rotated, but it is still passed on to
            // setMessageImage unchanged.
            if(bitmap != null && !bitmap.isRecycled()) {
                mRotate = new Matrix();

                mRotate.postRotate((float) rotateDegrees);
                // createBitmap returns a new, filtered copy; the old bitmap is not recycled here.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), mRotate, true);
            }

            // Updates the field, the tag and the view together, so a later save stores the rotated
            // image.
            setMessageImage(bitmap, areImageViews);
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Copies the editor's current text into its tag, the store that refreshViews and the save path
     * read from.
     */
    public final void rememberFields()
    {
        final String logTag = String.format("%s.RememberFields: ", "Dialog_NewMessage");
        try {
            messageText.setTag(messageText.getText().toString());
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    };

    /**
     * Redraws every view from the tags. With isNew, it first gives the draft's sent and updated
     * times a value of 0 when they are null.
     */
    public final void refreshViews(boolean isNew)
    {
        // Only the first draw, from showDialog, touches the draft times.
        if(isNew) {
            if(draftMessage.sentTime == null) draftMessage.sentTime = 0L;
            if(draftMessage.updatedTime == null) draftMessage.updatedTime = 0L;
        }

        // Sets the text from the tag, so text typed since the last rememberFields call is replaced
        // by the stored text.
        messageText.setText((String) messageText.getTag());
        String photoTag = (String) photoImage.getTag();
        String paintTag = (String) paintImage.getTag();
        // Both images are decoded at 186 by 186 for display; the photo falls back to the blank
        // bitmap, and the paint layer falls back to none.
        photoImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(photoTag, 186, 186, app.colorHelper.blankBitmap));
        paintImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(paintTag, 186, 186, null));
        // The image area is shown only for a real Base64 tag, not for null or the "DELETE" marker.
        if (photoTag == null || photoTag.equals("DELETE"))
        {
            imageLayout.setVisibility(View.GONE);
        }
        else
        {
            imageLayout.setVisibility(View.VISIBLE);
        }

        messageText.setEnabled(true);
        if(ViewUtils.getTextLength(messageText) == 0 && imageLayout.getVisibility() != View.GONE) {
        }
        dialog.positiveButton.setVisibility(View.VISIBLE);
        postMessageButton.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.VISIBLE);
        dialog.positiveButton.setEnabled(true);
        // The negative button can be used only when a recipient id was found at construction.
        dialog.negativeButton.setEnabled(recipientId != null);
    }

    /**
     * Installs a bitmap as the paint layer (true) or the photo (false), keeping the field, the
     * Base64 tag and the view in step.
     */
    public void setMessageImage(Bitmap img, boolean areImageViews)
    {
        final String logTag = String.format("%s.setMessageImage: ", "Dialog_NewMessage");
        // Unlike refreshViews, this shows the bitmap at full size rather than a 186-pixel copy.
        if(areImageViews) {
            paintBitmap = img;
            paintImage.setTag(app.colorHelper.bitmapToBase64Jpg(paintBitmap));
            paintImage.setImageBitmap(paintBitmap);
            paintImage.invalidate();
        } else {
            photoBitmap = img;
            photoImage.setTag(app.colorHelper.bitmapToBase64Jpg(photoBitmap));
            photoImage.setImageBitmap(photoBitmap);
            photoImage.invalidate();
        }
    }

    /**
     * Saves the message. A null label means a direct save from a button; a non-null label comes
     * from a confirmed tutor selection.
     */
    public void saveClick(String gotLabel)
    {
        final String logTag = String.format("%s.SaveClick: ", "Dialog_NewMessage");
        try
        {
            // Only direct saves are logged here, since tutor saves are logged by saveRunnable.
            if (gotLabel == null)
            {
                app.logAction(logTag, "action SaveClick", AppLogger.screenId, logTag.hashCode());
            }

            // On failure, validateInput shows the error, and the dialog stays open with nothing
            // saved.
            if (validateInput(gotLabel))
            {
                // Runs after validation because validateInput may fill the editor with default
                // tutor text, which must land in savedText.
                applyFieldChanges();

                // Hides the picture controls before the dismiss so that the picture is no longer
                // shown.
                photoLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);

                // only save when the shown group is still the group of the source message
                GroupSectionRenderer groupHeader = host.groupHeader;
                if (groupHeader != null) {
                    Lev_ThisApplication.LocatedDevice appState = groupHeader.appState;
                    if (appState != null) {
                        DatabaseHelper.MemberTable.MemberRecord location = appState.location;
                        if (location != null) {
                            Long gotGroupId = location.groupId;
                            // Both ids are unboxed with longValue, because == on two Long objects
                            // compares references and can fail for equal values.
                            if (gotGroupId != null && sourceMessage != null && sourceMessage.groupId != null
                                    && gotGroupId.longValue() == sourceMessage.groupId.longValue()) {
                                // A tutor save also records the app language and the label; a
                                // direct save passes null for both.
                                if (gotLabel != null)
                                {
                                    if(isAlternate) {
                                        host.recordObjectMemberInfoMessage(targetItem.location.recordId, targetItem.location.label, savedText, savedPhotoTag, savedPaintTag, app.language, gotLabel, targetId, targetGroupId);
                                    } else {
                                        host.recordMessage(savedText, savedPhotoTag, savedPaintTag, app.language, gotLabel, targetId, targetGroupId);
                                    }
                                }
                                else
                                {
                                    if(isAlternate) {
                                        host.recordObjectMemberInfoMessage(targetItem.location.recordId, targetItem.location.label, savedText, savedPhotoTag, savedPaintTag, null, null, targetId, targetGroupId);
                                    } else {
                                        host.recordMessage(savedText, savedPhotoTag, savedPaintTag, null, null, targetId, targetGroupId);
                                    }
                                }
                                // Refreshes the host page only after a message has actually been
                                // recorded.
                                host.syncAndRedrawThisGroupPage(true, true, true);
                            }
                        }
                    }
                }
                // The dialog is dismissed and released even when the group check fails and nothing
                // was recorded.
                dialog.dismiss();
                dialog = null;

                // Asks the runtime to collect the bitmaps released by closing the dialog; the JVM
                // may ignore the request.
                Runtime.getRuntime().gc();
            }
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Builds the AlertDialog, shows it, then looks up and wires every view. Views are looked up
     * only after show(), because the dialog's buttons exist only then.
     */
    public final void showDialog()
    {
        final String logTag = "Dialog_NewMessage" + "." + "showDialog: ";
        try
        {
            // Re-reads the context and resources so that strings follow the locale helper's
            // context at the moment the dialog is built.
            context = LocaleHelper.appContext;
            resources = context.getResources();

            PermissionChecker.setWindowColor(context, R.color.green1);

            // label for the close button on the dialog
            closeLabel = null;

            // contact picture or default icon
            AvatarDrawable icon = app.colorHelper.getRoundedIconFromEvent(targetItem);

            // set the title according to alternate versus normal dialog
            String dialogTitle;
            // The alternate dialog passes the target's label and the info title string through
            // app.appTitleFormat; the normal dialog uses the plain message title.
            if(isAlternate)
                dialogTitle = String.format(app.appTitleFormat, "%s\n%s", targetItem.location.label, resources.getString(R.string.message_title_info));
            else
                dialogTitle = resources.getString(R.string.message_title);

            // create the new dialog
            dialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_new_message);

            // The builder's title, icon and view are set directly on its parameter fields rather
            // than through its setter methods.
            final View contentView = dialog.contentView;
            androidx.appcompat.app.AlertDialog.Builder builder = dialog.builder;
            builder.P.mTitle = null;
            builder.P.mIcon = icon;
            builder.P.mView = contentView;
            // The positive button is replaced after show() with a listener that calls saveClick.
            // AlertDialog's own button handling would dismiss the dialog even when validation
            // fails.
            builder.setPositiveButton(null,null);
            builder.setNegativeButton(null, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialog.dismiss();
                }
            });
            // closeLabel is null at this point, so the neutral button gets no text; its click
            // recycles the bitmaps through closeClick.
            builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    closeClick();
                }
            });

            // show the new dialog
            dialog.dialog = builder.create();
            dialog.show();

            LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.llEditMember);

            // set the dialog's over-all color scheme
            dialog.applyStyle(dialogHue.intValue());

            // Overrides the stock positive handler, so the dialog stays open until saveClick
            // dismisses it.
            dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveClick(null);
                }
            });

            // Gravity is set three times. The last call wins: centred with no icon, left-aligned
            // beside an icon.
            dialog.titleView.setGravity((icon == null)? Gravity.CENTER: Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dialog.dialog.setIcon(icon);

            dialogIcon = dialog.iconView;
            dialog.titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            String iconUrl = targetItem.location.iconUrl;
            // A contact without an icon URL gets six times the padding of one with a URL. At a
            // density of 2.0, that is 12 pixels against 2.
            float padScale = iconUrl == null ? 6 : 1;
            int pad = (int) (app.displayMetrics.density * padScale);
            dialogIcon.setPadding(pad, pad, pad, pad);

            dialog.titleView.setGravity((icon != null)? Gravity.CENTER_VERTICAL | Gravity.LEFT: Gravity.CENTER);
            pad = (int) (padScale * dialog.application.displayMetrics.density);
            dialog.iconView.setPadding(pad, pad, pad, pad);
            dialog.dialog.setIcon(icon);

            app.setRightDrawable(dialog.positiveButton, app.colorHelper.speechBubblePostDrawable);
            app.setLeftDrawable(dialog.neutralButton, app.colorHelper.leftRoundDrawable);

            errorText = (TextView) contentView.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);

            TextView prompt = (TextView) contentView.findViewById(R.id.txtPrompt);

            prompt.setVisibility(View.GONE);
            ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.progressBar);
            pb.setVisibility(View.GONE);

            titleIcon = (ImageView) contentView.findViewById(R.id.ivTitleIcon);
            // The in-layout title icon uses the same rule: 6 times the density without an icon
            // URL, 1 times with one.
            pad = (int) ((targetItem.location.iconUrl != null? 1: 6) * app.displayMetrics.density);
            titleIcon.setPadding(pad, pad, pad, pad);
            titleIcon.setImageDrawable(icon);
            TextView titleText = (TextView) contentView.findViewById(R.id.tvTitleText);
            titleText.setText(dialogTitle);

            LinearLayout titleLayout = (LinearLayout) contentView.findViewById(R.id.llTitleRow);
            // Tapping the title row closes the dialog the same way the neutral button does.
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeClick();
                }
            });

            buttonBar = (LinearLayout) contentView.findViewById(R.id.llButtonBar);
            positiveButton = (TextView) contentView.findViewById(R.id.tvDialogPositive);
            // The layout's own positive button also saves directly, with no label.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    saveClick(null);
                }
            });
            buttonBar.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);

            // Clears any old link views before the host renders the current link into this
            // container.
            groupLinkLayout = (LinearLayout) contentView.findViewById(R.id.llGroupLinkInclude);
            groupLinkLayout.removeAllViews();
            if(groupLink != null) {
                groupLinkLayout.setVisibility(View.VISIBLE);
                host.renderGroupLink(groupLinkLayout, groupLink, false);
            } else {
                groupLinkLayout.setVisibility(View.GONE);
            }

            saveButton = (TextView) contentView.findViewById(R.id.txtSave);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both in-layout buttons route through the dialog's positive button, which
                    // leads to saveClick(null).
                    dialog.positiveButton.performClick();
                }
            });
            postMessageButton = (TextView) contentView.findViewById(R.id.txtPostMessage);
            postMessageButton.setVisibility(View.VISIBLE);
            postMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.positiveButton.performClick();
                }
            });
            // Only the post button is shown; the save button is wired but hidden.
            saveButton.setVisibility(View.GONE);
            postMessageButton.setVisibility(View.VISIBLE);

            // set up the tutor labels for quick selection
            GridLayout buttonGrid = (GridLayout) contentView.findViewById(R.id.gridTutorSaveButtons);
            // Tutor quick-save labels appear only when the tutor settings enable them.
            buttonGrid.setVisibility(app.tutorSettings.showTutorButtons? View.VISIBLE: View.GONE);

            tutorMessageA = (TextView) contentView.findViewById(R.id.txtTutorMsgA);
            tutorMessageB = (TextView) contentView.findViewById(R.id.txtTutorMsgB);
            tutorMessageC = (TextView) contentView.findViewById(R.id.txtTutorMsgC);
            tutorMessageD = (TextView) contentView.findViewById(R.id.txtTutorMsgD);
            tutorMessageE = (TextView) contentView.findViewById(R.id.txtTutorMsgE);
            tutorMessageF = (TextView) contentView.findViewById(R.id.txtTutorMsgF);
            tutorMessageG = (TextView) contentView.findViewById(R.id.txtTutorMsgG);
            tutorMessageH = (TextView) contentView.findViewById(R.id.txtTutorMsgH);
            tutorMessageI = (TextView) contentView.findViewById(R.id.txtTutorMsgI);
            tutorMessageJ = (TextView) contentView.findViewById(R.id.txtTutorMsgJ);
            tutorMessageK = (TextView) contentView.findViewById(R.id.txtTutorMsgK);
            tutorMessageL = (TextView) contentView.findViewById(R.id.txtTutorMsgL);
            tutorMessageM = (TextView) contentView.findViewById(R.id.txtTutorMsgM);
            tutorMessageN = (TextView) contentView.findViewById(R.id.txtTutorMsgN);
            tutorMessageO = (TextView) contentView.findViewById(R.id.txtTutorMsgO);

            // All fifteen labels share one listener, which reads the tapped label's text.
            tutorMessageA.setOnClickListener(tutorClickListener);
            tutorMessageB.setOnClickListener(tutorClickListener);
            tutorMessageC.setOnClickListener(tutorClickListener);
            tutorMessageD.setOnClickListener(tutorClickListener);
            tutorMessageE.setOnClickListener(tutorClickListener);
            tutorMessageF.setOnClickListener(tutorClickListener);
            tutorMessageG.setOnClickListener(tutorClickListener);
            tutorMessageH.setOnClickListener(tutorClickListener);
            tutorMessageI.setOnClickListener(tutorClickListener);
            tutorMessageJ.setOnClickListener(tutorClickListener);
            tutorMessageK.setOnClickListener(tutorClickListener);
            tutorMessageL.setOnClickListener(tutorClickListener);
            tutorMessageM.setOnClickListener(tutorClickListener);
            tutorMessageN.setOnClickListener(tutorClickListener);
            tutorMessageO.setOnClickListener(tutorClickListener);

            photoLayout = (LinearLayout) contentView.findViewById(R.id.llMessagePhoto);
            // Photo controls are hidden when photos are disabled for the app.
            photoLayout.setVisibility(app.isPhotoDisabled? View.GONE: View.VISIBLE);

            TextView deletePhotoButton = (TextView) contentView.findViewById(R.id.txtDeletePhoto);
            // Runs the same removal as deletePhotoRunnable.
            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePhotoRunnable.run();
                }
            });

            TextView photoFromCameraButton = (TextView) contentView.findViewById(R.id.txtTakePhoto);
            // Launches the camera with request code 104, writing the picture to a location stored
            // on the draft, where processCapturedImageFile later looks for it.
            photoFromCameraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String logTag = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", "Dialog_NewMessage");

                    // remember text and photo on any changes
                    applyFieldChanges();

                    try {
                        // check permission
                        boolean granted = true;
                        // Android 6.0 and later check the storage permission at run time. Without
                        // it, a prompt is shown and the camera is not launched on this tap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int check = PermissionChecker.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (check != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                String message = resources.getString(R.string.yesno_permission_required_for_photo);
                                // The grant button runs storagePermissionRunnable; the dialog
                                // object itself is not kept.
                                YesNoDialog dlg = new YesNoDialog(
                                        resources.getString(R.string.yesno_permissions)
                                        , null
                                        , message
                                        , null
                                        , resources.getString(R.string.btn_grant)
                                        , null
                                        , resources.getString(R.string.btn_cancel)
                                        , storagePermissionRunnable
                                        , null
                                        , null
                                        , app.mainActivity
                                        , null
                                );
                            }
                        }
                        if (granted) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Before Android 10, the camera writes to a file path, which the
                            // MediaScanner later registers; from 10 onward it writes to a content
                            // Uri.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                draftMessage.photoPath = app.colorHelper.makeImageFileName(draftMessage.recordId, "Message");
                                if (draftMessage.photoPath == null)
                                    return;

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(draftMessage.photoPath)));
                                intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 1);
                                app.mainActivity.startActivityForResult(intent, 104);
                            } else {
                                // The Uri is stored on the draft first, so
                                // processCapturedImageFile can read it when the picture comes
                                // back.
                                draftMessage.photoUri = app.colorHelper.makeImageContentUri(draftMessage.recordId, "Message");
                                Uri photoUri = draftMessage.photoUri;
                                if (photoUri == null)
                                    return;

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                app.mainActivity.startActivityForResult(intent, 104);
                            }
                        }
                    } catch (Exception ex) {
                        app.logError(logTag, ex, null);
                    }
                }
            });
            rotateButton = (TextView) contentView.findViewById(R.id.txtRotate);
            // Turns the photo and the paint layer by the same 90 degrees, so the overlay stays
            // lined up with the photo.
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bitmapRotate(photoBitmap, 90, false);
                    bitmapRotate(paintBitmap, 90, true);
                }
            });
            TextView editPhotoCropButton = (TextView) contentView.findViewById(R.id.txtEditImageCrop);
            // Opens the image editor in crop mode. The images travel through shared fields on the
            // colour helper, and the intent extras hold only placeholder text.
            editPhotoCropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String logTag = String.format("%s.txtEditImageCrop.onClick: ", "Dialog_NewMessage");
                    Intent editIntent = new Intent(context, LevActivityFrag_EditImage.class);

                    // The full-resolution bitmaps, not the 186-pixel display copies, are encoded
                    // for the editor.
                    app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(photoBitmap);
                    app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(paintBitmap);
                    editIntent.putExtra("EditMode", "crop");
                    editIntent.putExtra("EditMessageImage", "true");
                    editIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    editIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    // Started with startActivity, not for a result, so nothing in this listener
                    // receives the edited image.
                    app.mainActivity.startActivity(editIntent);
                }
            });
            TextView editPhotoPaintButton = (TextView) contentView.findViewById(R.id.txtEditImagePaint);
            editPhotoPaintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String logTag = String.format("%s.txtEditImagePaint.onClick: ", "Dialog_NewMessage");
                    Intent editIntent = new Intent(context, LevActivityFrag_EditImage.class);

                    app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(photoBitmap);
                    app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(paintBitmap);
                    editIntent.putExtra("EditMode", "paint");
                    editIntent.putExtra("EditMessageImage", "true");
                    editIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    editIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    app.mainActivity.startActivity(editIntent);
                }
            });

            TextView photoFromGalleryButton = (TextView) contentView.findViewById(R.id.txtFromGallery);
            // Opens the gallery picker with request code 154, behind the same storage permission
            // check as the camera.
            photoFromGalleryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // remember text and photo on any changes
                    applyFieldChanges();

                    try
                    {
                        // check permission
                        boolean granted = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int check = PermissionChecker.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (check != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                String message = resources.getString(R.string.yesno_permission_required_for_gallery);
                                YesNoDialog dlg = new YesNoDialog(
                                        resources.getString(R.string.yesno_permissions)
                                        , null
                                        , message
                                        , null
                                        , resources.getString(R.string.btn_grant)
                                        , null
                                        , resources.getString(R.string.btn_cancel)
                                        , storagePermissionRunnable
                                        , null
                                        , null
                                        , app.mainActivity
                                        , null
                                );
                            }
                        }
                        if (granted) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // The picker is launched only when some installed app can handle the
                            // request, which avoids an ActivityNotFoundException.
                            if (intent.resolveActivity(app.mainActivity.getPackageManager()) != null) {
                                app.mainActivity.startActivityForResult(intent, 154);
                            }
                        }
                    } catch (Exception ex) {
                        // This listener declares no log tag of its own, so errors are logged under
                        // showDialog's tag.
                        app.logError(logTag, ex, null);
                    }
                }
            });

            imageLayout = (LinearLayout) contentView.findViewById(R.id.llMessageImage);
            paintImage = (ImageView) contentView.findViewById(R.id.imgMessagePaint);
            photoImage = (ImageView) contentView.findViewById(R.id.imgMessagePhoto);
            // Tapping the photo rotates it, just as the rotate button does.
            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rotateButton.performClick();
                }
            });

            messageText = (EditText) contentView.findViewById(R.id.editMessageText);
            // Losing focus stores the text and redraws the views through applyFieldChanges.
            messageText.setOnFocusChangeListener(focusListener);

            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            keyboardToggle = (ToggleButton) contentView.findViewById(R.id.tbKeyboard);
            // Unchecks itself and toggles the soft keyboard while an input method is active; the
            // toggle is hidden just below.
            keyboardToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyboardToggle.setChecked(false);
                    InputMethodManager inputMgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr.isActive())
                    {
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    errorText.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                }
            });
            // Hidden and unchecked, so only code that shows it again can use the keyboard toggle.
            keyboardToggle.setVisibility(View.GONE);
            keyboardToggle.setChecked(false);

            imageLayout.setVisibility(View.GONE);

            // init the new message values to none
            final String logTag2 = String.format("%s.InitFields: ", "Dialog_NewMessage");
            try
            {
                // Starting from an empty string and storing it gives the editor's tag "" rather
                // than null before the first redraw; the photo tag is still null, so the image
                // area stays hidden.
                messageText.setText("");
                rememberFields();
            } catch (Exception ex) {
                app.logError(logTag2, ex, null);
            }

            // populate the views with their default values
            refreshViews(true);
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Allows a save when there is text or a visible image. With a tutor label and no text, it
     * writes a default line into the editor instead of failing.
     */
    public final boolean validateInput(String tutorLabel)
    {
        boolean valid = true;
        StringBuilder errors = new StringBuilder();
        // Empty text with no image is rejected for a direct save. A tutor save instead gets text
        // such as "Clear PigeonHole A, language en" for label A and language en.
        if (ViewUtils.getTextLength(messageText) == 0 && imageLayout.getVisibility() == View.GONE) {
            if (tutorLabel == null) {
                errors.append(resources.getString(R.string.message_please_enter_message_or_photo));
                valid = false;
            } else {
                messageText.setText(String.format("Clear PigeonHole %s, language %s", tutorLabel, app.language));
                valid = true;
            }
        }
        // A tutor save of a picture with no text gets an "Update PigeonHole" line. When the branch
        // above has already filled in text, the length is no longer zero, so this branch is
        // skipped.
        if (ViewUtils.getTextLength(messageText) == 0 && imageLayout.getVisibility() == View.VISIBLE && tutorLabel != null) {
            messageText.setText(String.format("Update PigeonHole %s, language %s", tutorLabel, app.language));
        }
        // The error text is shown only on failure and is otherwise hidden, which also clears an
        // earlier error.
        if (!valid)
        {
            errorText.setText(errors.toString());
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        return valid;
    }
}
