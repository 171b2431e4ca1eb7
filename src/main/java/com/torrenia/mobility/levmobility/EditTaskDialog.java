/*
 * Builds the task editor dialog for one group, fills its views from a task, and writes the edited
 * values back before saving or deleting the task through LevDbSync on AsyncTask threads. The
 * constructor copies the task, loads its from and to places and calls showDialog, which looks up
 * each view, wires its handler and ends with initFields and refreshPresets, which in turn calls
 * renderTask. Most handlers follow one cycle: applyFieldChanges and collectFlags read the views
 * into the task, then renderTask or renderTimeRange shows the task again. Start time and duration
 * travel between views and task through the tags of the time text, the duration text and the two
 * seek bars. Many fields are extra names for one view, assigned together in showDialog, so a
 * change through one name shows under all of them.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.AppEventLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import permissions.PermissionRequester;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import app.helpers.ResourceAppender;
import app.helpers.ViewUtils;
import app.helpers.StyleHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import java.io.File;
import android.os.AsyncTask;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

/**
 * Builds and shows the task editor for one group. The constructor stores this instance as
 * app.mEditTaskDialog, and all edits go to the task object returned by copy().
 *
 * Editor for a single task. The widgets are public fields, and the static render methods receive
 * the dialog as a parameter. The edited values live in _m_EditTask.
 *
 * Holds the views of the task edit dialog and fills them from task plus the two places loaded for
 * it, fromPlace and endGeofence.
 *
 * Holds the views of the task edit dialog and the task they edit. The render methods write the
 * shown values back into task.
 *
 * Dialog state for editing one task: reads its toggles into task.flags and shows the task's
 * duration, images and title.
 *
 * Builds and runs the dialog that edits one task. Every view is looked up once in showDialog and
 * kept in these fields. The click handlers read the fields when a click happens, not when the
 * handler is created, so a field may be assigned further down showDialog than the handler that
 * uses it.
 *
 * A dialog to edit, save or delete a task.
 */
public class EditTaskDialog {
	public ToggleButton reminderOnToggle;
	public LinearLayout reminderRow;
	/**
	 * Same view as taskTitleText. setInfoText writes the same title string into it and into the
	 * LevAlertDialog title, so the two always show the same text.
	 */
	public TextView titleText;
	public Button pickFromButton;
	/**
	 * Same view as startPromptEdit and _editSecondEntry. renderTask shows it only while the start
	 * action toggle (flagLocked) is checked, and applyFieldChanges copies its text into
	 * secondEntry.
	 */
	public EditText priorityField;
	public ToggleButton reminderOffToggle;
	public LinearLayout placeRowLinear;
	/**
	 * Same view as startSmsFormatEdit and _editSecondEntryAlt. It shows only when the start action
	 * and its SMS toggle (flagArchived) are both checked; applyFieldChanges copies it into
	 * secondEntryAlt.
	 */
	public EditText dueDateField;
	public Button pickToButton;
	/**
	 * Same view as promptText and _imageStatusText. The three async tasks put their progress and
	 * failure texts here, and processTaskInfoImageFile hides it in its finally block whatever the
	 * outcome.
	 */
	public TextView headerText;
	/**
	 * Shown by renderTask only while the once or the daily schedule toggle is checked, together
	 * with callRow; with both unchecked both rows hide.
	 */
	public LinearLayout enableScheduleEditLayout;
	/**
	 * Same view as _editDescription. Its tag holds the text saved by rememberFields, and
	 * renderTask puts that tag back as the text, so typed text survives a render only once
	 * rememberFields has run.
	 */
	public EditText descriptionField;
	public Button recurButton;
	/**
	 * Same view as eNmTxt and _TaskName. isValid requires it to be non-empty before save or
	 * delete, and its text watcher switches the save texts and the dialog title as the user types.
	 */
	public EditText nameInput;
	public LinearLayout estCompleteEditLayout;
	public ToggleButton customConfirmToggle;
	public ToggleButton customIgnoreToggle;
	public LinearLayout photoPreviewLayout;
	public LinearLayout completeEditLayout;
	public ToggleButton customCancelToggle;
	public ToggleButton customCallToggle;
	/**
	 * Same view as eErrTxt. isValid writes its message here; the async tasks first set the hint to
	 * a label such as the save button text and later show the hint, a colon and their message.
	 */
	public TextView errorText;
	public LinearLayout addressRowLinear;
	public TextView completePromptText;
	public ToggleButton taggedToggle;
	public TextView cancelPromptText;
	public LinearLayout contactRowLinear;
	public EditText contactField;
	public ToggleButton favoriteToggle;
	/**
	 * Same view as fromPlaceColourText. renderTask sets its background from panelDrawableSet2 at
	 * the from place's drawableIndex, or the first drawable when there is no place or the index is
	 * out of range.
	 */
	public TextView durationLabelText;
	public LinearLayout scheduleEstimateEditLayout;
	public EditText locationField;
	public ToggleButton lockedToggle;
	public TextView gotoLabelText;
	public LinearLayout dayRow;
	public ToggleButton notifyToggle;
	/**
	 * Same view as eTimeTxt, _UpdateTimeText and dateAdjustInfoText. Its tag holds the start in
	 * millis written by renderTimeRange, which the plus and minus handlers and applyFieldChanges
	 * read back; renderEta writes text into it without touching the tag.
	 */
	public TextView dateText;
	/**
	 * Same view as takePhotoView and _noImageLabel, the take-photo link. It shows while no photo
	 * is set and hides once a photo tag other than null or "DELETE" exists.
	 */
	public TextView photoHintText;
	public LinearLayout durationRowLinear;
	public ToggleButton vibrateToggle;
	public Button durationButton;
	public TextView photoPromptText;
	public ToggleButton backupToggle;
	public TextView offsetBoxText;
	public Button contactPhoneButton;
	/**
	 * Local midnight of the day showDialog ran. It anchors the date seek bar, the night, morning,
	 * afternoon and evening buttons, the weekday toggles and the one-day bound used by the date
	 * plus and minus handlers.
	 */
	public long dayStartMillis;
	/**
	 * Same view as infoPhotoImage and _infoImageView. Its tag holds the base64 photo, or "DELETE"
	 * after the photo was removed; applyFieldChanges copies the tag into task.infoImage.
	 */
	public ImageView photoImage;
	public ToggleButton starredToggle;
	public EditText reminderField;
	/**
	 * Same seek bar as mDateSelSeek. Each step is five minutes after the day start; its tag holds
	 * the part of the start below one step, written by setDateProgress and subtracted once by the
	 * date click handler.
	 */
	public SeekBar dateAdjustSeekBar;
	/**
	 * Set to the same local midnight as dayStartMillis when showDialog runs.
	 */
	public long baseMillis;
	/**
	 * Same view as infoPaintImage and _detailImageView. Its tag holds the base64 paint layer,
	 * which applyFieldChanges copies into task.detailImage.
	 */
	public ImageView photoThumbnailImage;
	/**
	 * Same view as startPromptText. renderTask writes task.durationValue into it through
	 * task.formatValue while the start action rows are open.
	 */
	public TextView durationBoxText;
	public EditText reminderEdit;
	/**
	 * Same view as eDurTxt and _CompleteText. Its tag holds the duration in millis from
	 * renderTimeRange; the duration buttons, the time-of-day buttons and applyFieldChanges read it
	 * back.
	 */
	public TextView durationText;
	/**
	 * Same view as photoPromptText; renderTask shows task.countValue in it while the photo action
	 * rows are open.
	 */
	public TextView countText;
	public EditText contactEdit;
	public ToggleButton deletedToggle;
	public Button dateButton;
	public EditText callEdit;
	public EditText addressEdit;
	public ToggleButton hiddenToggle;
	public Button gotoAddressButton;
	/**
	 * Same LevAlertDialog as buttonPanel and dialogHolder. closeRunnable dismisses it, and the
	 * async tasks hide its yes and no buttons while they run.
	 */
	public LevAlertDialog dialog;
	public ImageView emojiImage;
	public ToggleButton encryptedToggle;
	public TextView photoToggleText;
	/**
	 * Duration in five-minute steps. Its tag holds the remainder below one step, written by
	 * setDurationProgress and added back by durationSeekBarListener when the position changes in
	 * code.
	 */
	public SeekBar durationSeekBar;
	public ImageView infoPaintImage;
	public ToggleButton archivedToggle;
	public EditText photoEdit;
	public LinearLayout repeatRowLinear;
	public ImageView emojiTileImage;
	public TextView dayText;
	public EditText locationEdit;
	/**
	 * Same toggle as unscheduledToggle. It stands for flag bit 32 (0x20) in renderTask and
	 * collectFlags, the bit the constructor calls CATEGORY_MOVE.
	 */
	public ToggleButton flagBit5Toggle;
	public TextView discText;
	public EditText alarmEdit;
	/**
	 * Same toggle as _CurrentSpeedToggle. renderEta stores the current ETA, or null, in its tag,
	 * and its click handler reads the ETA back from there.
	 */
	public ToggleButton etaToggle;
	public LinearLayout callRow;
	public TextView dayLabelText;
	public EditText completeSmsFormatEdit;
	/**
	 * Preset button that applies alarmClockPreset; same view as presetAlarm1BtnButton, which
	 * refreshPresets checks for presetId 1.
	 */
	public ToggleButton addAlarmToggle;
	public EditText cancelSmsFormatEdit;
	public TextView alarmLabelText;
	/**
	 * Opens the place picker for the from place when a click checks it. renderTask sets its text,
	 * icon and checked state from fromPlace and stores fromPlace in its tag.
	 */
	public ToggleButton fromPlaceTaskToggle;
	public TextView deleteText;
	public RadioButton allDayRadio;
	public ImageView contactImage;
	/**
	 * Same toggle as progress2SmsToggle, flag bit 0x400000000000; it opens the progress 2 SMS
	 * format box while the progress 2 action is shown.
	 */
	public ToggleButton callDialToggle;
	public EditText photoSmsFormatEdit;
	public RadioButton lateRadio;
	public TextView notesLabelText;
	public TextView subjectLabelText;
	public EditText gotoAddressField;
	public RadioButton dailyRadio;
	public TextView addressLabelText;
	/**
	 * Filled from task.fromPlaceName when showDialog runs; renderTask shows it while
	 * fromPlaceToggle is checked.
	 */
	public EditText fromPlacePromptEdit;
	public ToggleButton callBoxToggle;
	public RadioButton flexRadio;
	public TextView contactLabelText;
	public EditText cancelPromptEdit;
	public LinearLayout progressEditLayout;
	public ToggleButton callOffToggle;
	/**
	 * Same view as TaskInfoLabel; renderTask shows task.startDateValue in it through
	 * task.formatValue.
	 */
	public TextView startDateText;
	/**
	 * Tab toggle of the people panel (tbTaskTabPeople); selectCategory shows addressRow while it
	 * is checked.
	 */
	public ToggleButton photoOffToggle;
	/**
	 * Panel of the task tab (llTaskTabTask). selectCategory shows it while photoOnToggle is
	 * checked, and the place SMS update hides it while it runs and after it ends.
	 */
	public LinearLayout contactRow;
	/**
	 * Its click flips smsEnabled unless it first has to ask for the SMS permission;
	 * updateVisibility sets its checked state back from smsEnabled.
	 */
	public ToggleButton enableSmsToggle;
	/**
	 * Same toggle as toPlaceTaskToggle, the to-place counterpart of fromPlaceTaskToggle;
	 * renderTask fills it from endGeofence.
	 */
	public ToggleButton endGeofenceToggle;
	/**
	 * Cancel action toggle, flag bit 0x800 (2048). While checked, renderTask opens the cancel
	 * prompt row and shows task.cancelOffset in the prompt text.
	 */
	public ToggleButton cancelToggle;
	/**
	 * Cancel SMS toggle, flag bit 0x20000000000. The cancel SMS format box shows only when this
	 * and the cancel action toggle are both checked.
	 */
	public ToggleButton cancelSmsToggle;
	public ToggleButton ccEnabledToggle;
	public ToggleButton ccToggle;
	/**
	 * Same view as toPlacePromptText; renderTask shows task.allDayValue in it while the to-place
	 * action is open.
	 */
	public TextView allDayLabelText;

    // Controls
	public ToggleButton disabledToggle;
	/**
	 * A click moves the start to dayStartMillis, 00:00 of the editor's day. Its tag {0, −2 hours}
	 * is read by dateAdjustLongClickListener, so a long press moves the start two hours earlier
	 * instead.
	 */
	public ToggleButton scheduleNightToggle;
	public ToggleButton scheduleAfternoonToggle;
	/**
	 * Same view as stringPromptEdit and _editSecondNote; applyFieldChanges copies it into
	 * secondNote.
	 */
	public EditText noteField;
	public ToggleButton dailyBoxToggle;
	public ToggleButton wednesdayBoxToggle;
	/**
	 * Action toggle of the from-place prompt row. While checked, renderTask opens addressRowLinear
	 * with the prompt box and writes into fromPlacePromptText.
	 */
	public ToggleButton fromPlaceToggle;
	public EditText addressText;
	/**
	 * Once toggle, labelled today in today mode, flag bit 64 (0x40). The constructor clicks it
	 * when setDoOnce is true, and it counts towards toolRequest and flagMarker.
	 */
	public ToggleButton doOnceToggle;
	public ToggleButton boldToggle;
	/**
	 * Root view of the dialog layout. The contact callback and closeRunnable post work to it so
	 * that the work runs later from the queue of the dialog's views.
	 */
	public View mContentView;
	public ToggleButton addQuestionToggle;
	public ToggleButton addSurvey1Toggle;
	public ToggleButton callSendToggle;
	public ToggleButton addSurvey2Toggle;
	public TextView repeatLabel;
	/**
	 * Holds the show-all-actions toggle (tbActionShowAllActions), not an all-day switch. While
	 * checked, toggleVisibility returns VISIBLE for every action header row.
	 */
	public ToggleButton allDayToggle;
	/**
	 * Same toggle as progress1Toggle, flag bit 0x8000 (32768); it opens the progress 1 rows.
	 */
	public ToggleButton dayOnToggle;
	public LinearLayout attachmentRow;
	/**
	 * Same toggle as stringToggle, flag bit 0x20000000; it opens the string action rows.
	 */
	public ToggleButton durationToggle;
	public TextView reminderLabelText;
	public ToggleButton section1Toggle;
	public TextView actorInfoText;
	/**
	 * Panel of the people tab (llTaskTabPeople), shown by selectCategory with photoOffToggle.
	 */
	public LinearLayout addressRow;
	/**
	 * Same toggle as fromPlaceSmsToggle; it opens the from-place SMS format box while the
	 * from-place action is shown.
	 */
	public ToggleButton dayOffToggle;
	// Remaining fields
	public ProgressBar progressBar;
	public ToggleButton extraSectionToggle;
	public EditText noteEdit;
	/**
	 * Shows task.actorName, or the any-user or any-member text when the name is null, chosen by
	 * app.isWaiting.
	 */
	public TextView actorLabel;
	public LinearLayout locationOnRow;
	public TextView deleteInfoPhotoText;
	public ToggleButton repeatToggle;
	public EditText contactText;
	public TextView durationCaptionText;
	public TextView completeLabel;
	public LinearLayout locationOffRow;
	public ToggleButton pickPlaceToggle;
	public ToggleButton disableToggle;
	/**
	 * Daily toggle, also named callSendToggle, flag bit 128 (0x80). The constructor clicks it when
	 * setCallSend is true; with the once bit it makes up the 192 mask used for toolRequest and
	 * flagMarker.
	 */
	public ToggleButton dailyToggle;
	public EditText optionEditText;
	public String savedTaskName;
	public TextView addressLabel;
	public LinearLayout longEditLayout;
	public ToggleButton onceBoxToggle;
	public ToggleButton bccToggle;
	public LinearLayout offsetRow;
	/**
	 * PlaceSmsUpdateTask copies the SMS phone number into this field when it writes the to place.
	 */
	public String arrivePrompt;
	public TextView actorExplainText;
	public LinearLayout addressLayout;
	public TextView acteeExplainText;
	public TextView alarmTextView;
	public TextView dayLabel;
	public String arrivedPrompt;
	/**
	 * Same toggle as photoToggle, the photo action, flag bit 0x8000000; it opens the photo action
	 * rows.
	 */
	public ToggleButton allDayEditToggle;
	public LinearLayout repeatRowBox;
	public EditText callSmsFormatEdit;
	public TextView durationLabel;
	public TextView contactContext;
	public String smsTextSourceLabel;
	public ToggleButton smsBoxToggle;
	/**
	 * Image actions row (llTaskInfoImageContent), also named attachmentRow, photoPreviewLayout and
	 * _imageActionsLayout. It shows while a photo tag other than null or "DELETE" is set.
	 */
	public LinearLayout photoEditLayout;
	public EditText completeEditText;
	public LinearLayout progressLayout;
	public ToggleButton weekdayToggle;
	public String smsTemplate;
	public LinearLayout durationLayout;
	public LinearLayout bottomPanel;
	/**
	 * Same toggle as toPlaceSmsToggle; it opens the to-place SMS format box while the to-place
	 * action is shown.
	 */
	public ToggleButton repeatOffToggle;
	public LinearLayout reminderRowBox;
	/**
	 * Same view as progress3PromptEdit and _editFifthEntry; applyFieldChanges copies it into
	 * fifthEntry.
	 */
	public EditText hourField;
	public Long parentTaskId;
	public LinearLayout dayRowBox;
	public LinearLayout scheduleOnEditLayout;
	public ToggleButton enabledToggle;
	public LinearLayout repeatOnRow;
	/**
	 * Same layout as toPlaceLayout. renderTask keeps it visible and stores endGeofenceToggle in
	 * its tag.
	 */
	public LinearLayout endGeofenceRow;
	/**
	 * Same layout as panelSix, the more tab; selectCategory shows it with alarmToggle2, and the
	 * place SMS update hides it.
	 */
	public LinearLayout advancedPanel;
	public LinearLayout panelZero;
	public TextView addressContext;
	public ToggleButton enableScheduleToggle;
	public LinearLayout panelOne;
	public LinearLayout panelTwo;
	public LinearLayout panelThree;
	/**
	 * Same view as progress3SmsFormatEdit and _editFifthEntryAlt; it shows when the progress 3
	 * action and its SMS toggle (flagBackup) are both checked.
	 */
	public EditText minuteField;
	public ToggleButton distantToggle;
	public LinearLayout panelFour;
	public LinearLayout dateRowLinear;
	public LinearLayout dayRowLinear;
	public EditText alarmEditText;
	public Button photoButton;
	public ToggleButton alarmOffToggle;
	public LinearLayout durationRowBox;
	public LinearLayout locationRow;
	public ToggleButton repeatBoxToggle;
	/**
	 * Tag {+5 minutes, +1 minute}: the click handler adds five minutes to the duration, the
	 * long-press handler one.
	 */
	public Button durationPlusButton;
	public LinearLayout cancelLayout;
	public LinearLayout locationEditLayout;
	public LinearLayout estCompleteSmsLayout;
	public ToggleButton disableScheduleToggle;
	public Button keyboardToggleButton;
	public EditText ccField;
	public ToggleButton daysToggle;
	public LinearLayout completeSmsEditLayout;
	public TextView scheduleContext;
	public Button deleteButton;
	public ToggleButton addCustom1Toggle;
	public ToggleButton addCustom2Toggle;
	public LinearLayout cancelSmsEditLayout;
	public EditText bccField;
	public Button pickContactButton;
	public ToggleButton addPillToggle;
	public ToggleButton addAttachmentToggle;
	public LinearLayout fromPlaceLayout;
	public EditText phoneEdit;
	public Button callButton;
	public ToggleButton addMotivationToggle;
	public ToggleButton callAudioToggle;
	public LinearLayout sectionWrapper;
	public ToggleButton specificDaysToggle;
	public Button dayButton;
	public ToggleButton mondayEditToggle;
	public ToggleButton dailyRepeatToggle;
	public LinearLayout customConfirmLayout;
	public ToggleButton ignoreToggle;
	/**
	 * Its tag is null, so dateAdjustClickListener uses a step of 0: the only change it can make is
	 * dropping a remainder below five minutes from the start.
	 */
	public Button clearDatetimeButton;
	public ToggleButton pausedToggle;
	/**
	 * Created in the constructor with the app's connection flags. Each of the three AsyncTask
	 * classes wraps its server call in checkConnection and a releaseConnection in finally.
	 */
	public LevDbSync databaseHelper = null;
	/**
	 * Place row for task.fromPlaceId, looked up in the constructor only when the id is above 1,
	 * and replaced or cleared by the from-place picker and toggle.
	 */
	public DatabaseHelper.PlaceTable.PlaceRow fromPlace = null;
	/**
	 * The to place, loaded the same way from task.toPlaceId; it is also the place
	 * PlaceSmsUpdateTask writes the SMS contact into.
	 */
	public DatabaseHelper.PlaceTable.PlaceRow endGeofence = null;
	/**
	 * When non-null, applyFromPlaceRunnable and applyToPlaceRunnable take it as the new from or to
	 * place; unchecking either place toggle sets it back to null.
	 */
	public DatabaseHelper.PlaceTable.PlaceRow selectedPlace = null;
	/**
	 * Set by applyFieldChanges, the name watcher, the editor-action listeners and the phone box;
	 * closeClick asks to save while it is true, and a successful save or delete clears it.
	 */
	public boolean changed = false;
	/**
	 * Grant action of the storage prompts shown by the photo and gallery links. It requests
	 * WRITE_EXTERNAL_STORAGE from the main activity with request code 140.
	 */
	public final Runnable storagePermissionRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_EditTask");
			AppEventLogger.log(app, logTag, logTag, "action RunnableGrantPermissionStorage", AppLogger.ACTION);
			PermissionRequester.requestPermissions(app.mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 140);
		}
	};
	/**
	 * Grant action of the contacts prompt; requests READ_CONTACTS with request code 150, and does
	 * nothing when no activity is current.
	 */
	public final Runnable contactsPermissionRunnable = new Runnable() {
		@Override
		public void run() {
			LocaleActivity activity = app.activity;
			if (activity != null) {
				PermissionRequester.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 150);
			}
		}
	};
	/**
	 * Grant action of the SMS prompt; requests SEND_SMS with request code 130, and does nothing
	 * when no activity is current.
	 */
	public final Runnable smsPermissionRunnable = new Runnable() {
		@Override
		public void run() {
			LocaleActivity activity = app.activity;
			if (activity != null) {
				PermissionRequester.requestPermissions(activity, new String[]{"android.permission.SEND_SMS"}, 130);
			}
		}
	};
	/**
	 * Callback given to the contact search dialog. It takes the contact from
	 * app.groupManager.selectedContact and, only when both name and phone are non-null, copies
	 * them into the SMS fields and redraws the SMS rows.
	 */
	public final Runnable applySelectedContactRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_EditTask");
			try {
				SearchContactsDialog.ContactEntry selection = app.groupManager.selectedContact;
				// A null selection throws here; the catch logs it and neither SMS field changes.
				if (selection.name != null && selection.phone != null) {
					// The field writes and updateVisibility are posted to mContentView, so they
					// run from the view queue and read the selection again at that later time.
					mContentView.post(new Runnable() {
						@Override
						public void run() {
							SearchContactsDialog.ContactEntry current = app.groupManager.selectedContact;
							smsContactName = current.name;
							smsPhoneNumber = current.phone;
							updateVisibility(EditTaskDialog.this);
						}
					});
				}
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	/**
	 * Callback of the from-place picker and of the unchecked from-place toggle. A chosen place
	 * replaces fromPlace, its id and coordinates go into the task, then the views are read into
	 * the task and the task is shown again.
	 */
	public final Runnable applyFromPlaceRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.Runnable_ApplySelectedFromPlace.run: ", "Dialog_EditTask");
			try {
				if (selectedPlace != null) {
					fromPlace = selectedPlace;
				}
				// With no place, as after the toggle was unchecked, the task keeps the id of 0 set
				// by the caller and only the read-back and render run.
				DatabaseHelper.PlaceTable.PlaceRow place = fromPlace;
				if (place != null) {
					task.fromPlaceId = place.id;
					task.fromLatitude = place.latitude;
					task.fromLongitude = place.longitude;
				}
				applyFieldChanges();
				renderTask();
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	/**
	 * Callback of the to-place picker and of the unchecked to-place toggle; it does for
	 * endGeofence and the task's to fields what applyFromPlaceRunnable does for the from place.
	 */
	public final Runnable applyToPlaceRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.Runnable_ApplySelectedToPlace.run: ", "Dialog_EditTask");
			try {
				if (selectedPlace != null) {
					endGeofence = selectedPlace;
				}
				// With no place the task keeps the to-place id set by the caller, and only the
				// read-back and render run.
				DatabaseHelper.PlaceTable.PlaceRow place = endGeofence;
				if (place != null) {
					task.toPlaceId = place.id;
					task.toLatitude = place.latitude;
					task.toLongitude = place.longitude;
				}
				applyFieldChanges();
				renderTask();
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	// each seek bar step is five minutes
	public final SeekBar.OnSeekBarChangeListener dateSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// Turns a dragged position into a start: each step is five minutes after dayStartMillis,
		// so a drag always places the start on the editor's first day, even after a weekday toggle
		// moved it later.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Changes made in code are followed by their own renderTimeRange call.
			if (!fromUser) return;
			Long tag = (Long) dateAdjustSeekBar.getTag();
			long offset = 0L;
			long tagValue = tag == null ? 0L : tag.longValue();
			if (fromUser) {
				// A dragged position sits on the five-minute grid, so the remainder tag is cleared
				// and the next plus or minus click has nothing to subtract.
				dateAdjustSeekBar.setTag(Long.valueOf(0L));
			} else {
				offset = tagValue;
			}
			long steps = progress;
			// Example: progress 102 gives 102 × 300000 = 30600000 ms, 08:30 on the editor's day;
			// the duration is taken unchanged from the task.
			Long start = steps * 300000L + offset + dayStartMillis;
			renderTimeRange(start, task.durationMillis);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	// intentionally does nothing
	public final View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {}
	};
	/**
	 * Shared click handler of the plus, minus, minute, hour, date, month, year and clear buttons.
	 * It starts from the start stored on dateText, applies the button's short step, keeps the
	 * result inside the editor's day, then moves the bar and renders.
	 */
	public final View.OnClickListener dateAdjustClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDateAdjust_OnClickListener.onClick: ";
			Long tag = (Long) dateText.getTag();
			long dateMillis;
			// With no start on the text yet, 00:00 of the editor's day is the base.
			if (tag == null) {
				dateMillis = dayStartMillis;
			} else {
				dateMillis = tag;
			}
			// the button tag holds the click step and the long-click step
			long[] steps = (long[]) view.getTag();
			long step;
			// A button without a step array, such as the clear button, adds nothing.
			if (steps == null) {
				step = 0L;
			} else {
				step = steps[0];
			}
			Long seekTag = (Long) dateAdjustSeekBar.getTag();
			long seekOffset;
			if (seekTag == null) {
				seekOffset = 0L;
			} else {
				seekOffset = seekTag;
			}
			// A start with a remainder below five minutes is first snapped down to the grid; for a
			// negative step the step is added back once, so minus lands on the grid line below.
			// Example: 08:32 with minus (−5 min): 08:30, then 08:35, then 08:30. Plus from 08:32
			// gives 08:35.
			if (seekOffset > 0L) {
				dateMillis -= seekOffset;
				if (step < 0L) {
					dateMillis -= step;
				}
				// The remainder is used up; clearing the tag keeps the next click from subtracting
				// it again.
				dateAdjustSeekBar.setTag(Long.valueOf(0L));
			}
			long adjusted = dateMillis + step;
			long dayStart = dayStartMillis;
			// keep the result within the day that starts at dayStartMillis
			if (adjusted < dayStart) {
				// A result before 00:00 of the editor's day undoes the step, leaving the start
				// where it was.
				adjusted -= step;
			}
			// A result at or after the next midnight is undone too. Example: 23:58 plus five
			// minutes would reach 00:03 of the next day, so it stays 23:58. Steps of a day or
			// more, as on the date, month and year buttons, land outside the day from any start
			// inside it and are undone.
			if (adjusted >= dayStart + 86400000L) {
				adjusted -= step;
			}
			// setDateProgress moves the bar and records the new remainder; renderTimeRange then
			// writes the start into the text, its tag and the task.
			setDateProgress(adjusted);
			renderTimeRange(adjusted, task.durationMillis);
		}
	};
	/**
	 * Long press on the plus and minus buttons or the four time-of-day buttons. It adds the second
	 * step of the tag array, one minute for plus and minus and −2, −1, +1 or +2 hours for night,
	 * morning, afternoon and evening, with the same one-day bound but without the remainder snap.
	 */
	public final View.OnLongClickListener dateAdjustLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDateAdjust_OnLongClickListener.onLongClick: ";
			Long tag = (Long) dateText.getTag();
			long dateMillis = tag == null ? dayStartMillis : tag.longValue();
			long[] steps = (long[]) view.getTag();
			long step;
			if (steps == null) {
				step = 0L;
			} else {
				step = steps[1];
			}
			long adjusted = dateMillis + step;
			long dayStart = dayStartMillis;
			if (adjusted < dayStart) {
				adjusted -= step;
			}
			if (adjusted >= dayStart + 86400000L) {
				adjusted -= step;
			}
			setDateProgress(adjusted);
			renderTimeRange(adjusted, task.durationMillis);
			// Returning true consumes the long press, so the button's click handler does not also
			// run.
			return true;
		}
	};
	/**
	 * Turns the bar position into a duration of five-minute steps. A user change drops the
	 * remainder tag; a change made in code by setDurationProgress adds the tag back. Example: 92
	 * minutes is set as progress 18 with tag 120000, and 18 × 300000 + 120000 gives 5520000 ms
	 * again.
	 */
	public final SeekBar.OnSeekBarChangeListener durationSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Long tag = (Long) durationSeekBar.getTag();
			long offset = tag == null ? 0L : tag.longValue();
			if (fromUser) {
				durationSeekBar.setTag(Long.valueOf(0L));
				offset = 0L;
			}
			long steps = progress;
			Long duration = steps * 300000L + offset;
			// The start is taken unchanged from the task, so only the duration and end move.
			renderTimeRange(task.startMillis, duration);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	/**
	 * Click handler of the duration plus and minus buttons. Like the date handler it snaps away a
	 * remainder below five minutes, adds the short step and keeps the result from 0 up to, but not
	 * including, one day.
	 */
	public final View.OnClickListener durationAdjustClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDurationAdjust_OnClickListener.onClick: ";
			Long tag = (Long) durationText.getTag();
			long duration;
			if (tag == null) {
				duration = 0L;
			} else {
				duration = tag;
			}
			long[] steps = (long[]) view.getTag();
			long step;
			if (steps == null) {
				step = 0L;
			} else {
				step = steps[0];
			}
			Long seekTag = (Long) durationSeekBar.getTag();
			long seekOffset;
			if (seekTag == null) {
				seekOffset = 0L;
			} else {
				seekOffset = seekTag;
			}
			// Example: 17 minutes (tag 120000) with minus gives 15, then 20, then 15 minutes; plus
			// from 17 gives 20 minutes.
			if (seekOffset > 0L) {
				duration -= seekOffset;
				if (step < 0L) {
					duration -= step;
				}
				durationSeekBar.setTag(Long.valueOf(0L));
			}
			long adjusted = duration + step;
			// keep the duration between zero and one day
			if (adjusted < 0L) {
				adjusted -= step;
			}
			// Example: 23 h 57 min plus five minutes would reach 24 h 2 min and is undone, staying
			// 23 h 57 min; 0 minus five minutes would go below zero and stays 0.
			if (adjusted >= 86400000L) {
				adjusted -= step;
			}
			setDurationProgress(adjusted);
			renderTimeRange(task.startMillis, adjusted);
		}
	};
	/**
	 * Long press on the duration buttons adds or removes one minute, with the same bounds of zero
	 * and one day and no remainder snap.
	 */
	public final View.OnLongClickListener durationAdjustLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDurationAdjust_OnLongClickListener.onLongClick: ";
			Long tag = (Long) durationText.getTag();
			long duration;
			if (tag == null) {
				duration = 0L;
			} else {
				duration = tag;
			}
			long[] steps = (long[]) view.getTag();
			long step;
			if (steps == null) {
				step = 0L;
			} else {
				step = steps[1];
			}
			long adjusted = duration + step;
			if (adjusted < 0L) {
				adjusted -= step;
			}
			if (adjusted >= 86400000L) {
				adjusted -= step;
			}
			setDurationProgress(adjusted);
			renderTimeRange(task.startMillis, adjusted);
			return true;
		}
	};
	/**
	 * Discard path of the unsaved-changes prompt and the direct path of closeClick. The
	 * EditTaskCloser is only posted, so it runs later from the view queue, after dismiss has been
	 * called.
	 */
	public final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.CloseClick: ", "Dialog_EditTask");
			try {
				mContentView.post(new EditTaskCloser(EditTaskDialog.this));
				dialog.dismiss();
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	/**
	 * Save button action of the unsaved-changes prompt; it goes through saveClick, so the name
	 * check and the field copy still run.
	 */
	public final Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			saveClick();
		}
	};
	/**
	 * Delete button action of the delete prompt; it starts TaskDeleteTask, whose string argument
	 * is not read.
	 */
	public final Runnable deleteRunnable = new Runnable() {
		@Override
		public void run() {
			new TaskDeleteTask().execute(new String[]{""});
		}
	};
	public Bitmap photoBitmap = null;
	public Bitmap photoThumbnail = null;
	/**
	 * Removes the task photo and paint layer. Both image tags become "DELETE", which
	 * applyFieldChanges copies into infoImage and detailImage and which renderTask and initFields
	 * treat as no image.
	 */
	public final Runnable deletePhotoRunnable = new Runnable() {
		@Override
		public void run() {
			photoImage.setTag("DELETE");
			photoThumbnailImage.setTag("DELETE");
			photoImage.setImageBitmap(app.settings.placeholderPhoto);
			photoThumbnailImage.setImageBitmap(null);
			photoPreviewLayout.setVisibility(View.GONE);
			photoHintText.setVisibility(View.VISIBLE);
			fromGalleryView.setVisibility(View.VISIBLE);
			// The "DELETE" tags reach the task here; renderTask then hides the attachment row
			// because of them.
			applyFieldChanges();
			renderTask();
		}
	};
	public Long etaValue = 0L;
	public boolean isEnabled = true;
	public String smsTextSource = "";
	public String notes = "";
	public long repeatMinutes = 60L;
	/**
	 * Busy flag of TaskDeleteTask: set while its server call runs, so a second delete meanwhile
	 * returns the delete-in-progress text.
	 */
	public boolean callMade = false;
	public String contactName = "";
	public String contactPhone = "";
	public boolean ccEnabled = true;
	public String ccTemplate = "";
	public String addressLabel1 = "";
	public boolean bccEnabled = true;
	public String bccTemplate = "";
	public String bccFormatted = "";
	public long distanceMeters = 1000L;
	public boolean alarmEnabled = false;
	public String alarmTemplate = "";
	public String alarmFormatted = "";
	/**
	 * SMS format for a late arrival. formatSms replaces $G with the group description, $m with the
	 * member's contact phone and $P with the goto subtitle.
	 */
	public String lateMessageFormat = "$G : $m : late arriving $P";
	/**
	 * In this format $E becomes the ETA kept by renderEta, formatted as a date and time.
	 */
	public String willArriveFormat = "$G : $m : will arrive $P at $E";
	/**
	 * In this format $D becomes the near distance in km; the constructor swaps this format for a
	 * string resource when location is enabled.
	 */
	public String nearMessageFormat = "$G : $m : Less than $D from $P";
	/**
	 * In this format $A becomes the current date and time at the moment formatSms runs.
	 */
	public String arrivedMessageFormat = "$G : $m : arrived $P at $A";
	/**
	 * Busy flag of SaveTask: set while its server call runs, so a second save meanwhile returns
	 * the save-in-progress text.
	 */
	public boolean saveInProgress = false;
	/**
	 * Busy flag of PlaceSmsUpdateTask, used the same way as saveInProgress.
	 */
	public boolean notificationShown = false;
	public boolean dayAdjusted = false;

	// External references
	public Context context;
	public Resources resources;
	/**
	 * The application object, taken from the locale helper's app context; the dialog reaches the
	 * database, helpers, settings and activities through it.
	 */
	public final Lev_ThisApplication app;
	/**
	 * app.dateUtils; the time math, formatting and parsing of the editor go through it.
	 */
	public final DateUtils formatter;
	//the group tab page that launched this dialog
	public TabPageGroupFragment dispatcher;
	/**
	 * Group of the tab page that opened the editor. Its memberRow supplies the goto values read in
	 * showDialog, and its groupId scopes the place lookups.
	 */
	public final LevActivity_Main.MobilityGroup mobilityGroup;
	/**
	 * Chooses the dialog title and makes showDialog open on the schedule tab.
	 */
	public boolean isNewTask;
	/**
	 * The new-task or edit-task string from resources; dialogTag holds the same string and
	 * prefixes the title in setInfoText.
	 */
	public final String dialogTitle;
    /**
     * Must be set before refreshPresets or renderTimeRange is called.
     */
	public DatabaseHelper.TaskTable.TaskData task;
	//each board/group can have a default theme colour
	public Long themeColour;

	/**
	 * Sets up shared references, works on a copy of the given task, normalises its icon name and
	 * schedule bits, loads its places and shows the dialog. setDoOnce and setCallSend then click
	 * the once or daily toggle. Exceptions from the place loading onward are logged and leave the
	 * dialog as far as it got.
	 */
	public EditTaskDialog(TabPageGroupFragment organizationTabPage, DatabaseHelper.TaskTable.TaskData task_In,
				   boolean asNewTask_In, boolean setDoOnce, boolean setCallSend) {
		Long zero = 0L;
		String classTag = "Dialog_EditTask" + ".NEW: ";
		context = LocaleHelper.appContext;
		resources = context.getResources();
		app = (Lev_ThisApplication) context.getApplicationContext();
		formatter = app.dateUtils;
		// Registers this instance on the application object as fileManager; a newer editor
		// replaces it there.
		app.fileManager = this;
		dispatcher = organizationTabPage;
		mobilityGroup = organizationTabPage.groupInfo;
		isNewTask = asNewTask_In;
		dialogTitle = asNewTask_In ? resources.getString(R.string.tasks_new_task) : resources.getString(R.string.tasks_edit_task);
		dialogTag = dialogTitle;
		// task_In is not used again after this line; every edit in this class goes to the object
		// returned by copy().
		task = task_In.copy();

		// The four constants are the schedule bits renderTask shows: 2 as enabled (disabledToggle
		// unchecked), 32 as unscheduled, 64 as once and 128 as daily.
		long CATEGORY_DUE = 2L;

		long CATEGORY_MOVE = 32L;

		long CATEGORY_LOCK = 64L;

		long CATEGORY_OTHER = 128L;

		// A task carrying this icon name gets the other spelling. iconName must be non-null, as
		// this test runs outside the try block below.
		if (task.iconName.equals("emoji_task_709_list_48")) {
			task.iconName = "emoji_task_task_709_list_48";
		}

		//a due task without any other category is marked as other
		long category = task.flags;
		// Example: flags 2 become 130, adding the daily bit; flags 34 already hold bit 32 and stay
		// 34; flags 0 lack bit 2 and stay 0.
		if (Lev_ThisApplication.noFlagsSetLong(category, CATEGORY_MOVE + CATEGORY_LOCK + CATEGORY_OTHER)) {
			if (Lev_ThisApplication.hasAnyFlagLong(category, CATEGORY_DUE)) {
				task.flags = category | CATEGORY_OTHER;
			}
		}

		// With no main activity, dispatcher stays the given tab page and themeColour stays null.
		LevActivity_Main mainActivity = app.mainActivity;
		if (mainActivity != null) {
			mainActivity.refreshStatus();
			// dispatcher becomes the group's own tab page, and the theme colour comes from it, or
			// from the app default when the group has no tab page.
			dispatcher = mobilityGroup.tabPage;
			themeColour = dispatcher != null ? dispatcher.themeColour : Long.valueOf(app.settings.defaultThemeColour);
		}

		try {
			// Null place ids become 0 first, because the comparison below unboxes them.
			if (task.fromPlaceId == null) {
				task.fromPlaceId = zero;
			}
			// Only ids above 1 are looked up, so ids 0 and 1 leave fromPlace null.
			if (task.fromPlaceId > 1) {
				fromPlace = app.database.placeTable.findPlace(mobilityGroup.groupId, task.fromPlaceId);
			}
			if (task.toPlaceId == null) {
				task.toPlaceId = zero;
			}
			// Same rule for the to place: only an id above 1 loads endGeofence.
			if (task.toPlaceId > 1) {
				endGeofence = app.database.placeTable.findPlace(mobilityGroup.groupId, task.toPlaceId);
			}

			databaseHelper = new LevDbSync(app.connectionFlags, app);

			if (app.isLocationEnabled) {
				nearMessageFormat = resources.getString(R.string.goto_default_sms_near_transport_only);
			}

			// showDialog builds every view; the toggles clicked below exist only after it returns.
			showDialog();

			// performClick on a ToggleButton flips its checked state before the handler runs, so
			// an unchecked once toggle ends checked and its handler clears the other schedule
			// toggles; an already checked one is unchecked and falls back to unscheduled.
			if (setDoOnce) {
				doOnceToggle.performClick();
			}
			// The same applies to the daily toggle under its other name, callSendToggle.
			if (setCallSend) {
				callSendToggle.performClick();
			}
		} catch (Exception e) {
			app.logError(classTag, e, null);
		}
	}

    // ==================== Fields & Services (instance) =====================
    public EditText _SmsThirdEdit;
    public EditText _editFourthNote;
    public EditText _editDescription;
    public LinearLayout _imageActionsLayout;
    public TextView _UpdateTimeText;
    public TextView _noImageLabel;
    public TextView _addImageHint;
    public ToggleButton _FirstOptionToggle;
    /**
     * Set to dayStartMillis in showDialog; renderEta shows a span from it to itself when no ETA is
     * set.
     */
    public long _DateStartMS;
    public ImageView _infoImageView;
    public ImageView _detailImageView;
    public TextView _CompleteText;
    public EditText _editFirstEntry;
    /**
     * Same view as nameInput; applyFieldChanges reads the task name from it.
     */
    public EditText _TaskName;
    public EditText _editFirstEntryAlt;
    public EditText _editSixthEntry;
    /**
     * Same layout as etaLayout, the ETA entry row; renderEta hides it on every call.
     */
    public LinearLayout _RadioGroupDate;
    public ImageView _statusImage;
    public EditText _editSixthEntryAlt;
    /**
     * Same toggle as lateArriveToggle; renderEta checks it from lateAlertEnabled.
     */
    public ToggleButton _ResultToggle;
    public TextView _statusText;
    public EditText _editSecondEntry;
    /**
     * Same layout as lateArriveDetailLayout; renderEta shows it only while the late-arrival toggle
     * is checked.
     */
    public LinearLayout _RadioGroupOver;
    public EditText _editSecondEntryAlt;
    /**
     * Same view as lateArriveEdit; renderEta fills it with _ResultText and shows it while late
     * alerts are on.
     */
    public EditText _LocationEditText;
    public ToggleButton _SecondOptionToggle;
    /**
     * Same radio as lateRadio1, tag 30 minutes; the other three late radios carry 60, 120 and 300.
     */
    public RadioButton _TriggerToggle;
    public EditText _editSeventhEntry;
    public RadioButton _EnterKmToggle;
    public EditText _editSeventhEntryAlt;
    public RadioButton _LeaveKmToggle;
    public EditText _editThirdEntry;
    public RadioButton _LaterToggle;
    public EditText _editThirdEntryAlt;
    public ToggleButton _BtnDeleteTask;
    public EditText _editFourthEntry;
    public EditText _editFourthEntryAlt;
    public View _contentView;
    public TextView _imageStatusText;
    public ToggleButton _SmsSendToggle;
    public TextView _titleText;
    public ToggleButton _SmsEnableToggle;
    public ProgressBar _progressBar;
    public EditText _editFifthEntry;
    public LinearLayout _SmsOptionsPanel;
    public TextView _headerText;
    public EditText _editFifthEntryAlt;
    public TextView _SmsToText;
    public LinearLayout _contentPanel;
    public EditText _SmsNumberEdit;
    /**
     * Goto title from the group's member row, set in showDialog; formatSms uses it for $p.
     */
    public String _TaskTitle;
    public TextView _errorText;
    /**
     * Goto subtitle from the group's member row, set in showDialog; formatSms uses it for $P.
     */
    public String _TaskPlace;
    public TextView _taskInfoLabel;
    public TextView _detailInfoLabel;
    public TextView _SmsHintText;
    public ToggleButton _KeyboardToggle;
    public EditText _editFirstNote;
    public TextView _SmsNoteText;
    public ToggleButton _SetToggle1;
    public LinearLayout _SmsPanel;
    public ToggleButton _SmsFirstToggle;
    /**
     * formatSms uses this text for $F.
     */
    public String _ArrivedPrompt;
    public LinearLayout _buttonRow;
    public EditText _SmsFirstEdit;
    /**
     * ETA read back from the ETA toggle's tag by renderEta; formatSms shows it for $E.
     */
    public Long _EtaStartMS;
    public LinearLayout _SmsFirstRow;
    public LinearLayout _SmsSecondRow;
    public LinearLayout _bottomPanel;
    public EditText _editSecondNote;
    /**
     * Same toggle as etaToggle; renderEta sets its checked state, texts and tag.
     */
    public ToggleButton _CurrentSpeedToggle;
    public LinearLayout _SmsThirdRow;
    public LinearLayout _footerPanel;
    public ToggleButton _SmsSecondToggle;
    public LinearLayout _SmsSecondPanel;
    public LinearLayout _infoPanel;
    public EditText _SmsSecondEdit;
    public ToggleButton _DistanceFirstToggle;
    public EditText _editThirdNote;
    public ToggleButton _DistanceSecondToggle;
    public LinearLayout _detailPanel;
    public ToggleButton _DistanceThirdToggle;
    public ToggleButton _DistanceFourthToggle;
    public ToggleButton _SmsThirdToggle;
    public Bitmap _taskInfoImage = null;
    public Bitmap _taskDetailImage = null;
    public Long _TaskId;
    /**
     * renderEta copies lateAlertEnabled into it and drives the late-alert rows from it.
     */
    public boolean _HasResult;
    public String _ResultTemplate;
    public String _ResultText;
    /**
     * Late alert minutes copied by renderEta from lateAlertMinutes; the late radio whose tag
     * equals it is checked.
     */
    public long _Trigger;
    public boolean _SmsEnabled;
    public String _SmsToName;
    public String _SmsToNumber;
    public boolean _SmsFirstEnabled;
    public String _SmsFirstTemplate;
    public String _SmsFirstText;
    public boolean _SmsSecondEnabled;
    public String _SmsSecondTemplate;
    public String _SmsSecondText;
    /**
     * Metres compared by renderSmsPanel with the Integer tags of the four distance toggles.
     */
    public long _SmsDistance;
    public boolean _SmsThirdEnabled;
    public String _SmsThirdTemplate;
    public String _SmsThirdText;
    public Context _context;
    public Resources _Res;
    public MobilityGroup _Model;
    /**
     * Points at the same object as task from showDialog onward; applyFieldChanges and initFields
     * use this name. The preset handlers assign task again from the preset calls, and this field
     * is not reassigned with it.
     */
    public DatabaseHelper.TaskTable.TaskData _m_EditTask;

    //---------------------------------------------------------------------------------------------
    //  RenderETA
    //---------------------------------------------------------------------------------------------
    public static void renderEta(EditTaskDialog dialog, Long eta)
    {
        String.format("%s.renderETA: ", "Dialog_EditTask");

        // Shows the ETA and the late-alert settings. With an ETA the time text shows now plus the
        // span to it and the ETA toggle is checked; without one a span from the day start to
        // itself is shown and the toggle is unchecked. The ETA is then kept in the toggle's tag.
        StringBuilder s = new StringBuilder();
        String S;
        if (eta != null)
        {
            // The span runs from now to the ETA.
            S = String.format("%s + %s", dialog._Res.getString(R.string.goto_now), dialog.formatter.formatSpan(dialog.formatter.nowMillis(), eta));
            // The text goes into _UpdateTimeText, the view renderTimeRange also uses for the
            // start; only its text changes here, not its tag.
            dialog._UpdateTimeText.setText(S);

            s.append(dialog.app.getETAtext(dialog._Res, eta, "\n"));
            dialog._CurrentSpeedToggle.setChecked(true);
            dialog.app.applyToggleState(dialog._CurrentSpeedToggle);
        }
        else
        {
            s.append(dialog._Res.getString(R.string.goto_not_set));
            dialog._CurrentSpeedToggle.setChecked(false);
            dialog.app.applyToggleState(dialog._CurrentSpeedToggle);
            S = String.format("%s + %s", dialog._Res.getString(R.string.goto_now), dialog.formatter.formatSpan(dialog._DateStartMS, dialog._DateStartMS));
            dialog._UpdateTimeText.setText(S);
        }
        S = s.toString();
        // The tag is the one store of the ETA: the ETA toggle's click handler reads it back and
        // falls back to one hour from now when it is null.
        dialog._CurrentSpeedToggle.setTag(eta);

        String s1 = String.format("%s (%s)", dialog._Res.getString(R.string.goto_eta_long), dialog._Res.getString(R.string.goto_eta));
        String s2 = String.format("%s\n%s", s1, S);
        // s2 adds the ETA text below the label for the checked state; s1 is the label alone.
        dialog.app.setToggleTexts(dialog._CurrentSpeedToggle, s2, s1);
        dialog._EtaStartMS = (Long) dialog._CurrentSpeedToggle.getTag();

        dialog._Trigger = dialog.lateAlertMinutes;
        dialog._HasResult = dialog.lateAlertEnabled;
        // Check the trigger radio whose tag matches the current trigger
        if (dialog._Trigger == ((Integer) dialog._TriggerToggle.getTag())) dialog._TriggerToggle.setChecked(true);
        // The comparisons unbox the Integer tags (30, 60, 120 and 300, set in showDialog) and
        // widen them to long for the test.
        if (dialog._Trigger == ((Integer) dialog._EnterKmToggle.getTag())) dialog._EnterKmToggle.setChecked(true);
        if (dialog._Trigger == ((Integer) dialog._LeaveKmToggle.getTag())) dialog._LeaveKmToggle.setChecked(true);
        if (dialog._Trigger == ((Integer) dialog._LaterToggle.getTag())) dialog._LaterToggle.setChecked(true);

        dialog._ResultToggle.setChecked(dialog._HasResult);
        dialog.app.applyToggleState(dialog._ResultToggle);
        dialog._LocationEditText.setText(dialog._ResultText);
        dialog._LocationEditText.setVisibility(dialog._HasResult ? View.VISIBLE : View.GONE);

        // The detail row follows the toggle's state just set from _HasResult.
        dialog._RadioGroupOver.setVisibility(!dialog._ResultToggle.isChecked() ? View.GONE : View.VISIBLE);

        // The ETA entry row stays hidden whatever the ETA.
        dialog._RadioGroupDate.setVisibility(View.GONE);
        // The late message is formatted after the edit box above was filled, so the box shows the
        // text stored by the previous call.
        dialog._ResultText = dialog.formatSms(dialog._ResultTemplate);
    }

    //---------------------------------------------------------------------------------------------
    //  RenderSmsPanel
    //---------------------------------------------------------------------------------------------
    public static void renderSmsPanel(EditTaskDialog dialog)
    {
        // Sets the SMS panel from the underscore SMS fields. The panel shows only for a saved task
        // (_TaskId above 0) with the app's SMS panel on, and the three message rows only when SMS
        // is on and a number is set. _SmsToNumber and _TaskId must be non-null, as both are read
        // at once.
        boolean hasNumber = dialog._SmsToNumber.length() > 0;
        if (dialog._TaskId > 0L)
        {
            if (dialog.app.smsPanelEnabled)
            {
                dialog._SmsPanel.setVisibility(View.VISIBLE);
                dialog._SmsOptionsPanel.setVisibility(dialog._SmsEnabled ? View.VISIBLE : View.GONE);
                if (dialog._SmsEnabled && hasNumber)
                {
                    dialog._SmsFirstRow.setVisibility(View.VISIBLE);
                    dialog._SmsSecondRow.setVisibility(View.VISIBLE);
                    dialog._SmsThirdRow.setVisibility(View.VISIBLE);
                }
                else
                {
                    dialog._SmsFirstRow.setVisibility(View.GONE);
                    dialog._SmsSecondRow.setVisibility(View.GONE);
                    dialog._SmsThirdRow.setVisibility(View.GONE);
                }
                dialog._SmsHintText.setVisibility(View.VISIBLE);
                dialog._SmsNoteText.setVisibility(View.VISIBLE);
                // The three messages are formatted again from their templates each time the panel
                // is visible.
                dialog._SmsFirstText = dialog.formatSms(dialog._SmsFirstTemplate);
                dialog._SmsSecondText = dialog.formatSms(dialog._SmsSecondTemplate);
                dialog._SmsThirdText = dialog.formatSms(dialog._SmsThirdTemplate);
            }
            else
            {
                dialog._SmsPanel.setVisibility(View.GONE);
            }
        }
        dialog._SmsEnableToggle.setChecked(dialog._SmsEnabled);
        dialog.app.applyToggleState(dialog._SmsEnableToggle);
        dialog._SmsOptionsPanel.setVisibility(dialog._SmsEnabled ? View.VISIBLE : View.GONE);
        // A null name becomes empty, giving the label of the "to" string and a colon with no name.
        if (dialog._SmsToName == null)
            dialog._SmsToName = "";
        String label = dialog._SmsToName.length() > 0
                ? String.format("%s: %s", dialog._Res.getString(R.string.goto_to), dialog._SmsToName)
                : String.format("%s:", dialog._Res.getString(R.string.goto_to));
        dialog._SmsToText.setText(label);
        dialog._SmsNumberEdit.setText(dialog._SmsToNumber);
        dialog._SmsNumberEdit.setEnabled(true);
        // The send toggle shows only when SMS is on and a number is set.
        dialog._SmsSendToggle.setVisibility(dialog._SmsEnabled && hasNumber ? View.VISIBLE : View.GONE);

        // Check the distance toggle whose tag matches the current distance
        dialog._DistanceFirstToggle.setChecked(false);
        dialog._DistanceSecondToggle.setChecked(false);
        dialog._DistanceThirdToggle.setChecked(false);
        dialog._DistanceFourthToggle.setChecked(false);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceFirstToggle.getTag())) dialog._DistanceFirstToggle.setChecked(true);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceSecondToggle.getTag())) dialog._DistanceSecondToggle.setChecked(true);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceThirdToggle.getTag())) dialog._DistanceThirdToggle.setChecked(true);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceFourthToggle.getTag())) dialog._DistanceFourthToggle.setChecked(true);
        // Each distance toggle is restyled after all four checked states are final.
        dialog.app.applyRadioToggleState(dialog._DistanceFirstToggle);
        dialog.app.applyRadioToggleState(dialog._DistanceSecondToggle);
        dialog.app.applyRadioToggleState(dialog._DistanceThirdToggle);
        dialog.app.applyRadioToggleState(dialog._DistanceFourthToggle);

        dialog._SmsFirstToggle.setChecked(dialog._SmsFirstEnabled);
        dialog.app.applyToggleState(dialog._SmsFirstToggle);
        dialog._SmsFirstEdit.setText(dialog._SmsFirstText);
        // A message edit box shows only when its message is on and the send toggle is checked.
        dialog._SmsFirstEdit.setVisibility(dialog._SmsFirstEnabled && dialog._SmsSendToggle.isChecked() ? View.VISIBLE : View.GONE);

        dialog._SmsSecondToggle.setChecked(dialog._SmsSecondEnabled);
        dialog.app.applyToggleState(dialog._SmsSecondToggle);
        dialog._SmsSecondEdit.setText(dialog._SmsSecondText);
        dialog._SmsSecondEdit.setVisibility(dialog._SmsSecondEnabled && dialog._SmsSendToggle.isChecked() ? View.VISIBLE : View.GONE);
        // The second message also has a detail panel that follows its own toggle alone.
        dialog._SmsSecondPanel.setVisibility(dialog._SmsSecondToggle.isChecked() ? View.VISIBLE : View.GONE);

        dialog._SmsThirdToggle.setChecked(dialog._SmsThirdEnabled);
        dialog.app.applyToggleState(dialog._SmsThirdToggle);
        dialog._SmsThirdEdit.setText(dialog._SmsThirdText);
        // Same rule as the other two message boxes, written as a negation.
        dialog._SmsThirdEdit.setVisibility(!dialog._SmsThirdEnabled || !dialog._SmsSendToggle.isChecked() ? View.GONE : View.VISIBLE);
    }

    // ==================================================================================
    // 	ApplyFieldChanges
    //---------------------------------------------------------------------------------------------
    public final void applyFieldChanges() {
        // Copies the editor into the task: name, the two image tags, the description, the eighteen
        // prompt, format and note boxes, then the flags and the time range. Handlers call it
        // before renderTask, so a render never shows older values than the views held.
        String xtag = String.format("%s.ApplyFieldChanges: ", "Dialog_EditTask");
        try {
            // rememberFields first keeps the description text in its tag, which renderTask
            // restores.
            rememberFields();

            _m_EditTask.name = _TaskName.getText().toString();
            // The image tags hold base64 text or "DELETE" and are stored as they are.
            _m_EditTask.infoImage = (String) _infoImageView.getTag();
            _m_EditTask.detailImage = (String) _detailImageView.getTag();
            _m_EditTask.description = _editDescription.getText().toString();
            _m_EditTask.firstEntry = _editFirstEntry.getText().toString();
            _m_EditTask.firstEntryAlt = _editFirstEntryAlt.getText().toString();
            _m_EditTask.secondEntry = _editSecondEntry.getText().toString();
            _m_EditTask.secondEntryAlt = _editSecondEntryAlt.getText().toString();
            _m_EditTask.thirdEntry = _editThirdEntry.getText().toString();
            _m_EditTask.thirdEntryAlt = _editThirdEntryAlt.getText().toString();
            _m_EditTask.fourthEntry = _editFourthEntry.getText().toString();
            _m_EditTask.fourthEntryAlt = _editFourthEntryAlt.getText().toString();
            _m_EditTask.fifthEntry = _editFifthEntry.getText().toString();
            _m_EditTask.fifthEntryAlt = _editFifthEntryAlt.getText().toString();
            _m_EditTask.firstNote = _editFirstNote.getText().toString();
            _m_EditTask.secondNote = _editSecondNote.getText().toString();
            _m_EditTask.thirdNote = _editThirdNote.getText().toString();
            _m_EditTask.fourthNote = _editFourthNote.getText().toString();
            _m_EditTask.sixthEntry = _editSixthEntry.getText().toString();
            _m_EditTask.sixthEntryAlt = _editSixthEntryAlt.getText().toString();
            _m_EditTask.seventhEntry = _editSeventhEntry.getText().toString();
            _m_EditTask.seventhEntryAlt = _editSeventhEntryAlt.getText().toString();

            // collectFlags writes task.flags; the next line reads them through _m_EditTask, which
            // is the same object while no preset has replaced task.
            collectFlags();

            // 192 is 64 + 128, the once and daily bits. Example: flags with 0x40 set give
            // toolRequest 1; flags with neither bit give 0.
            _m_EditTask.toolRequest = Lev_ThisApplication.hasAnyFlagLong(_m_EditTask.flags, 192L) ? 1L : 0L;
            // Start and duration come from the tags renderTimeRange left on the time and duration
            // texts. Null tags make the unboxing throw; the catch logs it and changed stays as it
            // was.
            _m_EditTask.startMillis = (Long) _UpdateTimeText.getTag();

            _m_EditTask.durationMillis = (Long) _CompleteText.getTag();

            // Example: a start of 08:30 with a duration of 5400000 ms gives an end of 10:00.
            _m_EditTask.endMillis = _m_EditTask.startMillis + _m_EditTask.durationMillis;

            // finally remember to mark this true
            changed = true;
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    //---------------------------------------------------------------------------------------------
    //      CloseClick
    //          asks "Do you want to save your changes?" when there are unsaved changes
    //---------------------------------------------------------------------------------------------
    public void closeClick() {
        // Closes the editor, first asking to save when changed is set. The prompt's three buttons
        // map to saveRunnable, closeRunnable and no action, so Cancel leaves the dialog open.
        String xtag = String.format("%s.CloseClickAsk: ", "Dialog_EditTask");
        try {
            app.logInfo(xtag, "action CloseClickAsk", AppLogger.action, xtag.hashCode());
            // changed is true after any read-back through applyFieldChanges, even when the values
            // end up equal to the stored ones.
            if (changed) {
                String p1 = _Res.getString(R.string.yesno_unsaved_changes);
                // Creating the YesNoDialog is the only thing done with it here; the local is not
                // read again.
                YesNoDialog dlg = new YesNoDialog(_Res.getString(R.string.yesno_save_changes), null, p1, null,
                        _Res.getString(R.string.btn_save),
                        _Res.getString(R.string.btn_discard),
                        _Res.getString(R.string.btn_cancel),
                        saveRunnable, closeRunnable, null, app.mainActivity, null);
            } else
                closeRunnable.run();
        }
        catch (Exception e) { app.logError(xtag, e, null); }
    }

    /**
     * Asks to delete the task after checking that deleting is allowed and a name is present. The
     * prompt names the task and the group, and its delete button runs deleteRunnable.
     */
    public void deleteClick() {
        String xtag = String.format("%s.DeleteClick: ", "Dialog_EditTask");
        try {
            // _BtnDeleteTask is deleteToggle (tbTaskNoDelete); while it is checked a delete click
            // does nothing.
            if (_BtnDeleteTask.isChecked())
                return;

            app.logInfo(xtag, "action DeleteClick", AppLogger.action, xtag.hashCode());
            hideSoftKeyboard();
            // An empty name shows the error text and stops the delete before anything is copied.
            if (!isValid())
                return;

            // Copies the fields first so the prompt shows the name currently typed. This also sets
            // changed.
            applyFieldChanges();

            String prompt = String.format("%s %s %s %s.", _Res.getString(R.string.yesno_delete_task), _m_EditTask.name, _Res.getString(R.string.yesno_from_group), mobilityGroup.description);
            YesNoDialog dlg = new YesNoDialog(_Res.getString(R.string.yesno_confirm_delete), null, prompt, null, _Res.getString(R.string.btn_delete), null, _Res.getString(R.string.btn_cancel), deleteRunnable, null, null, app.mainActivity, null);
        }
        catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    // Replaces the $-placeholders of an SMS template; "$$" gives a literal '$'
    public final String formatSms(String template) {
        // Walks the template once, copying plain characters and replacing a '$' and the letter
        // after it with a value from the group, the goto record or the clock. On any exception,
        // such as a null template or a '$' as the last character, the error is logged and an empty
        // string is returned.
        String ret = "";
        String xtag = String.format("%s.FormatSMS: ", "Dialog_EditTask");
        try {
            StringBuilder s = new StringBuilder();
            int templateSize = template.length();
            for (int i = 0; i < templateSize; i++) {
                char c = template.charAt(i);
                if (c == '$') {
                    // The placeholder letter is the character right after '$'; i now points at it,
                    // so the loop continues after it.
                    i++;
                    c = template.charAt(i);
                    if (c != '$') {
                        String value;
                        switch (c) {
                            case 'A':
                                value = formatter.formatDateTime(formatter.now(), "");
                                break;
                            case 'M':
                                // $M is the member's contact name and $m, below, the member's
                                // contact phone.
                                value = mobilityGroup.memberRow.contactName;
                                break;
                            case 'P':
                                // $P and $p are the goto subtitle and title that showDialog copied
                                // into _TaskPlace and _TaskTitle.
                                value = _TaskPlace;
                                break;
                            case 'g':
                                value = mobilityGroup.label;
                                break;
                            case 'm':
                                value = mobilityGroup.memberRow.contactPhone;
                                break;
                            case 'p':
                                value = _TaskTitle;
                                break;
                            // Example: 1500 m gives "1km" by integer division; 500 m gives
                            // "0.5km", written with the app locale's decimal separator.
                            case 'D': {
                                long distance = nearSmsDistance;
                                value = distance >= 1000L
                                        ? String.format(app.locale, "%dkm", distance / 1000L)
                                        : String.format(app.locale, "%.1fkm", distance / 1000.0F);
                                break;
                            }
                            case 'E':
                                // The ETA kept by renderEta, passed with the unknown-time string
                                // as the second argument.
                                value = formatter.formatDateTime(_EtaStartMS, _Res.getString(R.string.goto_unknown_time));
                                break;
                            case 'F':
                                value = _ArrivedPrompt;
                                break;
                            case 'G':
                                value = mobilityGroup.description;
                                break;
                            default:
                                // unknown placeholder is kept as written
                                s.append('$');
                                s.append(c);
                                continue;
                        }
                        s.append(value);
                        // continue skips the plain append at the loop end, so the placeholder
                        // letter is not written as well.
                        continue;
                    }
                }
                s.append(c);
            }
            ret = s.toString();
        }
        catch (Exception e) { app.logError(xtag, e, null); }
        return ret;
    }

    /**
     * Fills the description and the two image views from _m_EditTask when showDialog finishes. The
     * image tags keep the base64 text, fromPhoto and taskImageAlt keep the decoded bitmaps for
     * rotation and editing, and the image actions show only for a real photo.
     */
    public final void initFields()
    {
        String xtag = String.format("%s.InitFields: ", "Dialog_EditTask");
        try
        {
            String description = _m_EditTask.description;
            _editDescription.setText(description == null ? "" : description);

            // image
            String infoTag = _m_EditTask.infoImage;
            _infoImageView.setTag(infoTag);
            ImageHelper helper = app.colorHelper;
            // Decoding falls back to the helper's default task image for the photo and to null for
            // the paint layer.
            Bitmap bitmap = _taskInfoImage = helper.decodeBitmapFromBase64(infoTag, helper.defaultTaskImage);
            _infoImageView.setImageBitmap(bitmap);
            String detailTag = _m_EditTask.detailImage;
            _detailImageView.setTag(detailTag);
            Bitmap detailBitmap = _taskDetailImage = app.colorHelper.decodeBitmapFromBase64(detailTag, null);
            _detailImageView.setImageBitmap(detailBitmap);
            fromPhoto = _taskInfoImage;
            taskImageAlt = _taskDetailImage;

            // A null or "DELETE" photo tag counts as no photo: the actions row hides, and the
            // take-photo and gallery links show.
            if (infoTag != null && !infoTag.equals("DELETE")) {
                _imageActionsLayout.setVisibility(View.VISIBLE);
                _noImageLabel.setVisibility(View.GONE);
                _addImageHint.setVisibility(View.GONE);
            } else {
                _imageActionsLayout.setVisibility(View.GONE);
                _noImageLabel.setVisibility(View.VISIBLE);
                _addImageHint.setVisibility(View.VISIBLE);
            }
            // Stores the description just set as its tag, so the first renderTask shows it.
            rememberFields();
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    /**
     * Picks up a photo taken with the camera intent of the take-photo link. Below API 29 the
     * camera wrote to task.photoPath, so the file is handed to the media scanner and decoded from
     * the path; from API 29 on it wrote to task.photoUri, which is decoded instead.
     */
    public void processCapturedTaskInfoImageFile() {
        String xtag = String.format("%s.ProcessCapturedTaskInfoImageFile: ", "Dialog_EditTask");
        String path = _m_EditTask.photoPath;
        Uri uri = _m_EditTask.photoUri;
        try {
            if (Build.VERSION.SDK_INT < 29) {
                // The scan completion callback does nothing, and decoding does not wait for the
                // scan.
                MediaScannerConnection.scanFile(_context, new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri scannedUri) {}
                });
                processTaskInfoImageFile(path, null);
            } else {
                processTaskInfoImageFile(null, uri);
            }
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    /**
     * Decodes a photo from a path or a Uri, stores it as base64 in the photo view's tag and shows
     * it. With neither source, or when decoding yields nothing, the default task image shows with
     * a null tag, which hides the image actions. It ends by copying the tag into the task.
     */
    public void processTaskInfoImageFile(String path, Uri uri) {
        String xtag = String.format("%s.ProcessTaskInfoImageFile: ", "Dialog_EditTask");
        try {
            _taskInfoImage = null;
            Bitmap image;
            String imageTag = null;
            if (uri == null && path == null) {
                image = app.colorHelper.defaultTaskImage;
                _taskInfoImage = image;
            } else {
                try {
                    int width;
                    int height;
                    // The target size is 1352 by 1352 when app.largeImages is set, otherwise 372
                    // by 372; the decoder samples the image towards it.
                    if (app.largeImages) {
                        width = 1352;
                        height = 1352;
                    } else {
                        width = 372;
                        height = 372;
                    }
                    Bitmap bitmap = app.colorHelper.decodeSampledBitmapFromFile(path, uri, width, height, true);
                    _taskInfoImage = bitmap;
                    // Only a decoded bitmap gets a base64 tag; a null result leaves the tag null.
                    if (bitmap != null) {
                        imageTag = app.colorHelper.bitmapToBase64Jpg(bitmap);
                        image = _taskInfoImage;
                    } else {
                        image = null;
                    }
                } catch (Exception e) {
                    app.logError(xtag, e, null);
                    image = app.colorHelper.defaultTaskImage;
                    _taskInfoImage = image;
                }
            }
            if (image == null) {
                image = app.colorHelper.defaultTaskImage;
            }
            if (imageTag != null) {
                if (imageTag.equals("DELETE")) {
                    _imageActionsLayout.setVisibility(View.GONE);
                    _noImageLabel.setVisibility(View.VISIBLE);
                } else {
                    _imageActionsLayout.setVisibility(View.VISIBLE);
                    _noImageLabel.setVisibility(View.GONE);
                }
            } else {
                _imageActionsLayout.setVisibility(View.GONE);
                _noImageLabel.setVisibility(View.VISIBLE);
            }
            // The gallery link takes the same visibility as the no-image label.
            _addImageHint.setVisibility(_noImageLabel.getVisibility());
            _infoImageView.setTag(imageTag);
            _infoImageView.setImageBitmap(image);
            fromPhoto = _taskInfoImage;
            _infoImageView.invalidate();
            // The new tag reaches _m_EditTask.infoImage here, and changed is set.
            applyFieldChanges();
        } catch (Exception e) {
            app.logError(xtag, e, null);
        } finally {
            // In finally, the status text is hidden even when an exception was logged.
            _imageStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the description box's current text as its own tag. renderTask sets the box back from
     * this tag, so typed text survives a render only once this has run; applyFieldChanges and
     * initFields call it for that.
     */
    public final void rememberFields() {
        String xtag = String.format("%s.RememberFields: ", "Dialog_EditTask");
        try {
            EditText text = _editDescription;
            text.setTag(text.getText().toString());
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    // ==================================================================================
    //	Event Functions
    //		save
    //---------------------------------------------------------------------------------------------
    public void saveClick()
    {
        // Saves after hiding the keyboard and checking the name. The views are copied into the
        // task before SaveTask starts, and both keyboard toggles are hidden.
        String xtag = String.format("%s.SaveClick: ", "Dialog_EditTask");
        try
        {
            app.logInfo(xtag, "action SaveClick", AppLogger.action, xtag.hashCode());
            hideSoftKeyboard();
            if (!isValid())
                return;
            applyFieldChanges();
            _KeyboardToggle.setVisibility(View.GONE);
            _SetToggle1.setVisibility(View.GONE);

            // The empty string passed to execute is not read by doInBackground.
            SaveTask t = new SaveTask();
            t.execute("");
        }
        catch (Exception e) { app.logError(xtag, e, null); }
    }

    /**
     * Rotates a bitmap by the given degrees and stores it through setTaskImage as the photo
     * (rotated false) or the paint layer (rotated true). A null or recycled bitmap is passed on
     * unrotated.
     */
    public void rotateTaskInfoImage(Bitmap img, int degrees, boolean rotated) {
        String xtag = String.format("%s.TaskInfoImageRotate: ", "Dialog_EditTask");
        try {
            if (img != null && !img.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // createBitmap with the matrix returns the rotated bitmap; the last argument asks
                // for filtering while transforming.
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            }
            setTaskImage(img, rotated);
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }


    public LinearLayout section2Area2;
    public TextView doublePromptText;
    public EditText doublePromptEdit;
    public EditText colorEdit;
    public ToggleButton doubleSmsToggle;
    public TextView fromPlacePromptText;
    public EditText fromPlaceSmsFormatEdit;
    public ToggleButton section11Toggle;
    public TextView deleteHint;
    public ImageView infoPhotoImage;
    public ToggleButton estCompleteToggle;
    public LevAlertDialog buttonPanel;
    public ToggleButton flagLocked;
    public ImageView tileIconImage;
    public ToggleButton estCompleteSmsToggle;
    public ToggleButton flagArchived;
    public ImageView assigneeIcon;
    public TextView offsetRowBox_text;
    public TextView durationLabelView;
    public ToggleButton completeSmsToggle;
    public TextView debugOLabel;
    public ToggleButton flagVibrate;
    public ToggleButton flagNotify;
    public ToggleButton deleteToggle;
    public TextView photoPreviewText;
    public TextView endGeofenceIcon;
    public ToggleButton flagBackup;
    public TextView deleteTaskText;
    public LinearLayout section2Area;
    public TextView debugFLabel;
    public EditText notesText;
    public TextView debugPLabel;
    public LinearLayout progress2EditLayout;
    public LinearLayout dailyRowLayout;
    public ToggleButton flagStarred;
    public LinearLayout allDayRowLayout;
    public LinearLayout containerLayout;
    public TextView reminderTextView;
    public LinearLayout sectionLayout;
    public LinearLayout flagHiddenLayout;
    public LinearLayout groupLayout;
    public LinearLayout favoriteRowLayout;
    public LinearLayout panelLayout;
    public LinearLayout hiddenRowA;
    public ToggleButton flagTagged;
    public LinearLayout hiddenRowB;
    public ToggleButton flagHidden;
    public LinearLayout hiddenRowC;
    public LinearLayout baseRowLayout;
    public EditText fromText;
    public LinearLayout addressRowBox;
    public TextView section8Extra;
    public LinearLayout footerPanel;
    public ToggleButton flagEncrypted;
    public ToggleButton optionToggle;
    public LinearLayout locationRowBox;
    public ToggleButton flagFavorite;

    /**
     * Shows the whole task: name and title, emoji and member icons, actor texts, the two place
     * toggles, each flag toggle with the action rows it opens, the time range, the description and
     * the images. It reads task, fromPlace and endGeofence, so handlers run applyFieldChanges
     * first to keep edits made in the views.
     */
    public void renderTask() {

        String.format("%s.renderTask: ", "Dialog_EditTask");

        // Details
        nameInput.setText(task.name);
        nameInput.setEnabled(true);
        // A task without an id is titled as new; otherwise the edit string, " : " and the id, for
        // example ending in " : 42".
        subjectLabelText.setText(task.id == null
                ? String.format(app.locale, "%s", resources.getString(R.string.tasks_new_task))
                : String.format(app.locale, "%s : %d", resources.getString(R.string.tasks_edit_task), task.id));

        // emoji, tile icon and assignee icon
        emojiTileImage.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(task.emoji));
        emojiImage.setImageDrawable(app.colorHelper.getDrawableEmojiBlank(task.emoji));
        tileIconImage.setImageDrawable(app.colorHelper.getRoundedGroupIconFromEntity2(task));
        tileIconImage.setVisibility(View.VISIBLE);
        // Padding is 6 dp without a photo path and 1 dp with one, converted by the display
        // density. Example: density 2.0 gives 12 or 2 pixels.
        int tileIconPadding = (int) ((task.photoPath == null ? (6) : 1) * app.displayMetrics.density);
        tileIconImage.setPadding(tileIconPadding, tileIconPadding, tileIconPadding, tileIconPadding);

        if(task.actorName == null) {
            // set default actor name if not already set
            actorLabel.setText(resources.getString(app.isWaiting
                    ? R.string.task_actor_any_user : R.string.task_actor_any_member));
        } else {
            // Show assigned actor name
            actorLabel.setText(task.actorName);
        }
        assigneeIcon.setImageDrawable(app.colorHelper.getRoundedGroupIconFromEntity(task));
        assigneeIcon.setVisibility(View.VISIBLE);
        // Here the padding is 1 dp when an assignee is set and 6 dp otherwise.
        int assigneeIconPadding = (int) ((task.assigneeRef != null ? 1 : 6) * app.displayMetrics.density);
        assigneeIcon.setPadding(assigneeIconPadding, assigneeIconPadding, assigneeIconPadding, assigneeIconPadding);

        if(task.actorInfo == null) {
            // set default actor name if not already set
            durationLabelView.setText(resources.getString(app.isWaiting
                    ? R.string.task_actor_any_user : R.string.task_actor_any_member));
        } else {
            // Show assigned actor name
            durationLabelView.setText(task.actorInfo);
        }
        // Each text lists two placeholders with the value they stand for, with empty text in place
        // of nulls.
        actorInfoText.setText(String.format(app.locale, "$m = %s\n$M = %s",
                task.actorName == null ? "" : task.actorName,
                task.actorSubject == null ? "" : task.actorSubject));
        debugOLabel.setText(String.format(app.locale, "$o = %s\n$O = %s",
                task.actorInfo == null ? "" : task.actorInfo,
                task.actorNotes == null ? "" : task.actorNotes));
        fromPlaceLayout.setVisibility(View.VISIBLE);
        // Each place row keeps its toggle in its tag.
        fromPlaceLayout.setTag(fromPlaceTaskToggle);
        endGeofenceRow.setVisibility(View.VISIBLE);
        endGeofenceRow.setTag(endGeofenceToggle);

        String buttonText = resources.getString(R.string.btn_select);

        // if fromPlaceId == null, initialize to 0
        if(task.fromPlaceId == null) task.fromPlaceId = 0L;

        // Initialize toggle button properties
        int fromPlaceIconIndex = 0;
        // A loaded place puts its icon and name on the toggle and checks it, whatever the last
        // click did; with no place the toggle shows the select text unchecked.
        if(fromPlace != null) {
            app.setPlaceLeftDrawable(fromPlaceTaskToggle, fromPlace.iconName);
            fromPlaceTaskToggle.setText(fromPlace.name);
            fromPlaceTaskToggle.setTextOn(fromPlace.name);
            fromPlaceTaskToggle.setTextOff(fromPlace.name);
            fromPlaceTaskToggle.setChecked(true);
            if(fromPlace.drawableIndex != null) {
                fromPlaceIconIndex = fromPlace.drawableIndex.intValue();
            }
        } else {
            app.setPlaceLeftDrawable(fromPlaceTaskToggle, "map_geofence_32");
            fromPlaceTaskToggle.setText(buttonText);
            fromPlaceTaskToggle.setTextOn(buttonText);
            fromPlaceTaskToggle.setTextOff(buttonText);
            fromPlaceTaskToggle.setChecked(false);
            if(task.fromPlaceId != 0L) {
                // the task has a fromPlaceId, but no place was loaded for it
            }
        }
        // The toggle's tag holds the place, or null.
        fromPlaceTaskToggle.setTag(fromPlace);

        // Set icon based on drawable ID
        if (fromPlaceIconIndex < 0) fromPlaceIconIndex = 0;
        Drawable[] fromPlaceDrawables = app.colorHelper.panelDrawableSet2;

        // An index at or past the end of the drawable array falls back to the first drawable.
        // Example: index 7 with five drawables uses drawable 0.
        if(fromPlaceIconIndex >= fromPlaceDrawables.length) fromPlaceIconIndex = 0;
        app.setBackgroundCompat(durationLabelText, fromPlaceDrawables[fromPlaceIconIndex]);

        // if endGeofenceId == null, initialize to 0
        if(task.endGeofenceId == null) task.endGeofenceId = 0L;

        // Initialize toggle button properties
        int endGeofenceIconIndex = 0;
        if(endGeofence != null) {
            app.setPlaceLeftDrawable(endGeofenceToggle, endGeofence.iconName);
            endGeofenceToggle.setText(endGeofence.name);
            endGeofenceToggle.setTextOn(endGeofence.name);
            endGeofenceToggle.setTextOff(endGeofence.name);
            endGeofenceToggle.setChecked(true);
            if(endGeofence.drawableIndex != null) {
                endGeofenceIconIndex = endGeofence.drawableIndex.intValue();
            }
        } else {
            app.setPlaceLeftDrawable(endGeofenceToggle, "map_geofence_32");
            endGeofenceToggle.setText(buttonText);
            endGeofenceToggle.setTextOn(buttonText);
            endGeofenceToggle.setTextOff(buttonText);
            endGeofenceToggle.setChecked(false);
            if(task.endGeofenceId != 0L) {
                // the task has an endGeofenceId, but no place was loaded for it
            }
        }
        endGeofenceToggle.setTag(endGeofence);

        // Set icon based on drawable ID
        if (endGeofenceIconIndex < 0) endGeofenceIconIndex = 0;
        Drawable[] endGeofenceDrawables = app.colorHelper.panelDrawableSet2;
        if(endGeofenceIconIndex >= endGeofenceDrawables.length) endGeofenceIconIndex = 0;
        app.setBackgroundCompat(endGeofenceIcon, endGeofenceDrawables[endGeofenceIconIndex]);

        debugFLabel.setText(String.format(app.locale, "$f = %s\n$F = %s", task.addressOne == null ? "" : task.addressOne, task.addressTwo == null ? "" : task.addressTwo));
        debugPLabel.setText(String.format(app.locale, "$p = %s\n$P = %s", task.contactOne == null ? "" : task.contactOne, task.contactTwo == null ? "" : task.contactTwo));

        // task flags
        long flagsValue = task.flags;
        disabledToggle.setChecked(Lev_ThisApplication.noFlagsSetLong(flagsValue, 2L));
        app.setToggleIcon(disabledToggle);
        flagBit5Toggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 32L));
        app.setToggleIcon(flagBit5Toggle);
        doOnceToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 64L));
        app.setToggleIcon(doOnceToggle);
        callSendToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 128L));
        app.setToggleIcon(callSendToggle);
        cancelToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2048L));
        app.setToggleIcon(cancelToggle);
        flagLocked.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 4096L));
        app.setToggleIcon(flagLocked);
        dayOnToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 32768L));
        app.setToggleIcon(dayOnToggle);
        flagNotify.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 65536L));
        app.setToggleIcon(flagNotify);
        progress3Toggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 131072L));
        app.setToggleIcon(progress3Toggle);
        allDayEditToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 134217728L));
        app.setToggleIcon(allDayEditToggle);
        durationToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 536870912L));
        app.setToggleIcon(durationToggle);
        // 2147483648 is 0x80000000, bit 31; the larger numbers below are single bits up to
        // 0x4000000000000000, bit 62.
        flagHidden.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2147483648L));
        app.setToggleIcon(flagHidden);
        flagFavorite.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 1073741824L));
        app.setToggleIcon(flagFavorite);
        estCompleteToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 524288L));
        app.setToggleIcon(estCompleteToggle);
        callOffToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 262144L));
        app.setToggleIcon(callOffToggle);
        cancelSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2199023255552L));
        app.setToggleIcon(cancelSmsToggle);
        flagArchived.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 4398046511104L));
        app.setToggleIcon(flagArchived);
        flagVibrate.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 35184372088832L));
        app.setToggleIcon(flagVibrate);
        callDialToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 70368744177664L));
        app.setToggleIcon(callDialToggle);
        flagBackup.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 140737488355328L));
        app.setToggleIcon(flagBackup);
        flagStarred.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 144115188075855872L));
        app.setToggleIcon(flagStarred);
        flagTagged.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 576460752303423488L));
        app.setToggleIcon(flagTagged);
        flagEncrypted.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2305843009213693952L));
        app.setToggleIcon(flagEncrypted);
        doubleSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 1152921504606846976L));
        app.setToggleIcon(doubleSmsToggle);
        estCompleteSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 562949953421312L));
        app.setToggleIcon(estCompleteSmsToggle);
        completeSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 281474976710656L));
        app.setToggleIcon(completeSmsToggle);
        deleteToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 4611686018427387904L));
        app.setToggleIcon(deleteToggle);

        // show the rows of the checked flags
        cancelLayout.setVisibility(toggleVisibility(cancelToggle));
        section2Area.setVisibility(toggleVisibility(flagLocked));
        dayRowLinear.setVisibility(toggleVisibility(dayOnToggle));
        progress2EditLayout.setVisibility(toggleVisibility(flagNotify));
        dailyRowLayout.setVisibility(toggleVisibility(progress3Toggle));
        allDayRowLayout.setVisibility(toggleVisibility(allDayEditToggle));
        reminderRowBox.setVisibility(toggleVisibility(durationToggle));
        flagHiddenLayout.setVisibility(toggleVisibility(flagHidden));
        favoriteRowLayout.setVisibility(toggleVisibility(flagFavorite));
        // The from-place, to-place and estimate-to-complete header rows stay hidden, and the
        // complete header row is always shown.
        hiddenRowA.setVisibility(View.GONE);
        hiddenRowB.setVisibility(View.GONE);
        hiddenRowC.setVisibility(View.GONE);
        baseRowLayout.setVisibility(View.VISIBLE);

        // if Do Once and CallSend are not checked, hide the schedule edit row and callRow
        if((!doOnceToggle.isChecked()) && (!callSendToggle.isChecked())) {
            enableScheduleEditLayout.setVisibility(View.GONE);
            callRow.setVisibility(View.GONE);
        } else {
            enableScheduleEditLayout.setVisibility(View.VISIBLE);
            callRow.setVisibility(View.VISIBLE);
        }
        // default start time is one hour from now
        if(task.startMillis == null) task.startMillis = formatter.nowMillis() + 60L * 60L * 1000L;
        // and no duration, as renderTimeRange takes it
        if(task.durationMillis == null) task.durationMillis = 0L;
        // setDurationProgress can trigger the duration bar's listener, which renders with
        // task.startMillis; renderTimeRange then writes the final values into the views and the
        // task.
        setDateProgress(task.startMillis);
        setDurationProgress(task.durationMillis);
        renderTimeRange(task.startMillis, task.durationMillis);

        // Each action block below follows one pattern: while the action toggle is checked its edit
        // row, prompt box and value text show, and its SMS format box shows only if its SMS toggle
        // is checked too; otherwise all three hide.
        if(cancelToggle.isChecked()) {
            addressRowBox.setVisibility(View.VISIBLE);
            cancelPromptEdit.setVisibility(View.VISIBLE);
            cancelPromptText.setText(task.formatValue(task.cancelOffset));
            if(cancelSmsToggle.isChecked()) {
                cancelSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                cancelSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            addressRowBox.setVisibility(View.GONE);
            cancelPromptEdit.setVisibility(View.GONE);
            cancelSmsFormatEdit.setVisibility(View.GONE);
        }
        // The start action shows task.durationValue in durationBoxText.
        if (flagLocked.isChecked()){
            footerPanel.setVisibility(View.VISIBLE);
            priorityField.setVisibility(View.VISIBLE);
            durationBoxText.setText(task.formatValue(task.durationValue));
            if (flagArchived.isChecked()) {
                dueDateField.setVisibility(View.VISIBLE);
            } else {
                dueDateField.setVisibility(View.GONE);
            }
        } else {
            footerPanel.setVisibility(View.GONE);
            priorityField.setVisibility(View.GONE);
            dueDateField.setVisibility(View.GONE);
        }
        if(dayOnToggle.isChecked()) {
            locationRowBox.setVisibility(View.VISIBLE);
            contactField.setVisibility(View.VISIBLE);
            offsetRowBox_text.setText(task.formatValue(task.offsetValue));
            if(flagVibrate.isChecked()) {
                locationField.setVisibility(View.VISIBLE);
            } else {
                locationField.setVisibility(View.GONE);
            }
        } else {
            locationRowBox.setVisibility(View.GONE);
            contactField.setVisibility(View.GONE);
            locationField.setVisibility(View.GONE);
        }
        if(flagNotify.isChecked()) {
            section2Area2.setVisibility(View.VISIBLE);
            photoEdit.setVisibility(View.VISIBLE);
            photoToggleText.setText(task.formatValue(task.notifyValue));
            if(callDialToggle.isChecked()) {
                locationEdit.setVisibility(View.VISIBLE);
            } else {
                locationEdit.setVisibility(View.GONE);
            }
        } else {
            section2Area2.setVisibility(View.GONE);
            photoEdit.setVisibility(View.GONE);
            locationEdit.setVisibility(View.GONE);
        }
        if(progress3Toggle.isChecked()) {
            durationRowLinear.setVisibility(View.VISIBLE);
            hourField.setVisibility(View.VISIBLE);
            photoPreviewText.setText(task.formatValue(task.dailyValue));
            if(flagBackup.isChecked()) {
                minuteField.setVisibility(View.VISIBLE);
            } else {
                minuteField.setVisibility(View.GONE);
            }
        } else {
            durationRowLinear.setVisibility(View.GONE);
            hourField.setVisibility(View.GONE);
            minuteField.setVisibility(View.GONE);
        }
        if(allDayEditToggle.isChecked()) {
            photoEditLayout2.setVisibility(View.VISIBLE);
            notesText.setVisibility(View.VISIBLE);
            countText.setText(task.formatValue(task.countValue));
            if(flagStarred.isChecked()) {
                photoSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                photoSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            photoEditLayout2.setVisibility(View.GONE);
            notesText.setVisibility(View.GONE);
            photoSmsFormatEdit.setVisibility(View.GONE);
        }
        if(durationToggle.isChecked()) {
            repeatRowLinear.setVisibility(View.VISIBLE);
            noteField.setVisibility(View.VISIBLE);
            reminderTextView.setText(task.formatValue(task.reminderValue));
            if(flagTagged.isChecked()) {
                callEdit.setVisibility(View.VISIBLE);
            } else {
                callEdit.setVisibility(View.GONE);
            }
        } else {
            repeatRowLinear.setVisibility(View.GONE);
            noteField.setVisibility(View.GONE);
            callEdit.setVisibility(View.GONE);
        }
        if(flagHidden.isChecked()) {
            longEditLayout.setVisibility(View.VISIBLE);
            fromText.setVisibility(View.VISIBLE);
            alarmTextView.setText(task.formatValue(task.hiddenValue));
            if(flagEncrypted.isChecked()) {
                section8Extra.setVisibility(View.VISIBLE);
            } else {
                section8Extra.setVisibility(View.GONE);
            }
        } else {
            longEditLayout.setVisibility(View.GONE);
            fromText.setVisibility(View.GONE);
            section8Extra.setVisibility(View.GONE);
        }
        if(flagFavorite.isChecked()) {
            contactRowLinear.setVisibility(View.VISIBLE);
            doublePromptEdit.setVisibility(View.VISIBLE);
            doublePromptText.setText(task.formatValue(task.favoriteValue));
            if(doubleSmsToggle.isChecked()) {
                colorEdit.setVisibility(View.VISIBLE);
            } else {
                colorEdit.setVisibility(View.GONE);
            }
        } else {
            contactRowLinear.setVisibility(View.GONE);
            doublePromptEdit.setVisibility(View.GONE);
            colorEdit.setVisibility(View.GONE);
        }
        if(fromPlaceToggle.isChecked()) {
            addressRowLinear.setVisibility(View.VISIBLE);
            fromPlacePromptEdit.setVisibility(View.VISIBLE);
            fromPlacePromptText.setText(task.formatValue(task.durationValue));
            if(dayOffToggle.isChecked()) {
                fromPlaceSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                fromPlaceSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            addressRowLinear.setVisibility(View.GONE);
            fromPlacePromptEdit.setVisibility(View.GONE);
            fromPlaceSmsFormatEdit.setVisibility(View.GONE);
        }
        if(section11Toggle.isChecked()) {
            placeRowLinear.setVisibility(View.VISIBLE);
            contactText.setVisibility(View.VISIBLE);
            allDayLabelText.setText(task.formatValue(task.allDayValue));
            if(repeatOffToggle.isChecked()) {
                addressText.setVisibility(View.VISIBLE);
            } else {
                addressText.setVisibility(View.GONE);
            }
        } else {
            placeRowLinear.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
        }
        if(estCompleteToggle.isChecked()) {
            estCompleteEditLayout.setVisibility(View.VISIBLE);
            addressEdit.setVisibility(View.VISIBLE);
            alarmLabelText.setText(task.formatValue(task.alarmValue));
            if(estCompleteSmsToggle.isChecked()) {
                noteEdit.setVisibility(View.VISIBLE);
            } else {
                noteEdit.setVisibility(View.GONE);
            }
        } else {
            estCompleteEditLayout.setVisibility(View.GONE);
            addressEdit.setVisibility(View.GONE);
            noteEdit.setVisibility(View.GONE);
        }
        if(callOffToggle.isChecked()) {
            completeEditLayout.setVisibility(View.VISIBLE);
            alarmEdit.setVisibility(View.VISIBLE);
            completePromptText.setText(task.formatValue(task.completeValue));
            if(completeSmsToggle.isChecked()) {
                completeSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                completeSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            completeEditLayout.setVisibility(View.GONE);
            alarmEdit.setVisibility(View.GONE);
            completeSmsFormatEdit.setVisibility(View.GONE);
        }

        descriptionField.setText((String) descriptionField.getTag()); // Restore saved text

        // The image tags hold base64 text; both images are drawn at 186 by 186, with a blank
        // bitmap as fallback for the photo and none for the paint layer.
        String infoDrawable = (String) infoPhotoImage.getTag();
        String infoDrawable2 = (String) infoPaintImage.getTag();

        infoPhotoImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(
                infoDrawable,
                186,
                186,
                app.colorHelper.blankBitmap));

        infoPaintImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(
                infoDrawable2,
                186,
                186,
                null));

        // The image actions row shows for any photo tag other than null and "DELETE".
        if((infoDrawable != null) && (!infoDrawable.equals("DELETE"))) {
            attachmentRow.setVisibility(View.VISIBLE);
        } else {
            attachmentRow.setVisibility(View.GONE);
        }

        deleteText.setVisibility(View.VISIBLE);
        deleteHint.setVisibility(View.VISIBLE);

        // Enable descriptionField
        descriptionField.setEnabled(true);
        startDateText.setText(task.formatValue(task.startDateValue));

        // primary affirmative button visibility
        int primaryButtonVisibility = (deleteToggle.isChecked()
                || task.id == null) ? View.GONE : View.VISIBLE;

        // set button visibility based on delete status
        buttonPanel.positiveButton.setVisibility(primaryButtonVisibility);
        // The save button and the delete link both hide for a task without an id and while the
        // no-delete toggle is checked.
        deleteTaskText.setVisibility(primaryButtonVisibility);
    }


    public ToggleButton sixthTabButton;
    public ToggleButton extendedTabButton;
    public ToggleButton extraToggle9;
    public ToggleButton extraToggle10;
    public TextView eTimeTxt;
    public long datePtnMillis;
    public SeekBar mDateSelSeek;
    public TextView eDurTxt;
    public ToggleButton extraToggle11;
    public EditText eNmTxt;
    public ToggleButton extraToggle1;
    public TextView eActer1Txt;
    public ToggleButton extraToggle12;
    public ToggleButton extraToggle2;
    public TextView eActee2Txt;
    public ToggleButton extraToggle13;
    public TextView eSummaryTxt;
    public ToggleButton extraToggle3;
    public ToggleButton presetCustom1BtnButton;
    public ToggleButton presetCustom2BtnButton;
    public ToggleButton presetPill1BtnButton;
    public ToggleButton presetAlarm1BtnButton;
    public ToggleButton presetQuestionBtn;
    public ToggleButton extraToggle4;
    public ToggleButton timeButton;
    public TextView eErrTxt;
    public ToggleButton presetPatientDocBtnButton;
    public ToggleButton presetPatientRxBtnButton;
    public ToggleButton presetSurvey1BtnButton;
    public ToggleButton presetSurvey2BtnButton;
    public ToggleButton presetSurvey3BtnButton;
    public ToggleButton extraToggle5;
    public TextView labelText;
    public ToggleButton mainToggle;
    public LinearLayout extendedTabPanel;
    public ToggleButton extraToggle6;
    public LinearLayout firstTabPanel;
    public LinearLayout secondTabPanel;
    public LinearLayout thirdTabPanel;
    public LinearLayout fourthTabPanel;
    public LinearLayout fifthTabPanel;
    public ToggleButton extraToggle7;
    public LinearLayout sixthTabPanel;
    public ToggleButton firstTabButton;
    public ToggleButton secondTabButton;
    public ToggleButton thirdTabButton;
    public ToggleButton fourthTabButton;
    public ToggleButton extraToggle8;
    public ToggleButton fifthTabButton;
    public Resources res;

    // Shows the given tab; the extra toggles and the extended tab exist only in extended mode
    public void selectTab(ToggleButton button) {
        // In extended mode the extended tab and the thirteen extra toggles show. Otherwise each is
        // hidden, unchecked and restyled, so no hidden extra stays selected.
        if (app.extendedPresets) {
            extendedTabButton.setVisibility(View.VISIBLE);
            extraToggle1.setVisibility(View.VISIBLE);
            extraToggle2.setVisibility(View.VISIBLE);
            extraToggle3.setVisibility(View.VISIBLE);
            extraToggle4.setVisibility(View.VISIBLE);
            extraToggle5.setVisibility(View.VISIBLE);
            extraToggle6.setVisibility(View.VISIBLE);
            extraToggle7.setVisibility(View.VISIBLE);
            extraToggle8.setVisibility(View.VISIBLE);
            extraToggle9.setVisibility(View.VISIBLE);
            extraToggle10.setVisibility(View.VISIBLE);
            extraToggle11.setVisibility(View.VISIBLE);
            extraToggle12.setVisibility(View.VISIBLE);
            extraToggle13.setVisibility(View.VISIBLE);
        } else {
            extendedTabButton.setVisibility(View.GONE);
            extraToggle1.setVisibility(View.GONE);
            extraToggle1.setChecked(false);
            app.updateToggle(extraToggle1);
            extraToggle2.setVisibility(View.GONE);
            extraToggle2.setChecked(false);
            app.updateToggle(extraToggle2);
            extraToggle3.setVisibility(View.GONE);
            extraToggle3.setChecked(false);
            app.updateToggle(extraToggle3);
            extraToggle4.setVisibility(View.GONE);
            extraToggle4.setChecked(false);
            app.updateToggle(extraToggle4);
            extraToggle5.setVisibility(View.GONE);
            extraToggle5.setChecked(false);
            app.updateToggle(extraToggle5);
            extraToggle6.setVisibility(View.GONE);
            extraToggle6.setChecked(false);
            app.updateToggle(extraToggle6);
            extraToggle7.setVisibility(View.GONE);
            extraToggle7.setChecked(false);
            app.updateToggle(extraToggle7);
            extraToggle8.setVisibility(View.GONE);
            extraToggle8.setChecked(false);
            app.updateToggle(extraToggle8);
            extraToggle9.setVisibility(View.GONE);
            extraToggle9.setChecked(false);
            app.updateToggle(extraToggle9);
            extraToggle10.setVisibility(View.GONE);
            extraToggle10.setChecked(false);
            app.updateToggle(extraToggle10);
            extraToggle11.setVisibility(View.GONE);
            extraToggle11.setChecked(false);
            app.updateToggle(extraToggle11);
            extraToggle12.setVisibility(View.GONE);
            extraToggle12.setChecked(false);
            app.updateToggle(extraToggle12);
            extraToggle13.setVisibility(View.GONE);
            extraToggle13.setChecked(false);
            app.updateToggle(extraToggle13);
        }
        // Unchecks all seven tab buttons and checks the given one; each panel then follows its
        // button, and a button outside the seven leaves every panel hidden.
        firstTabButton.setChecked(false);
        secondTabButton.setChecked(false);
        thirdTabButton.setChecked(false);
        fourthTabButton.setChecked(false);
        fifthTabButton.setChecked(false);
        sixthTabButton.setChecked(false);
        extendedTabButton.setChecked(false);
        button.setChecked(true);
        firstTabPanel.setVisibility(firstTabButton.isChecked() ? View.VISIBLE : View.GONE);
        secondTabPanel.setVisibility(secondTabButton.isChecked() ? View.VISIBLE : View.GONE);
        thirdTabPanel.setVisibility(thirdTabButton.isChecked() ? View.VISIBLE : View.GONE);
        fourthTabPanel.setVisibility(fourthTabButton.isChecked() ? View.VISIBLE : View.GONE);
        fifthTabPanel.setVisibility(fifthTabButton.isChecked() ? View.VISIBLE : View.GONE);
        sixthTabPanel.setVisibility(sixthTabButton.isChecked() ? View.VISIBLE : View.GONE);
        extendedTabPanel.setVisibility(extendedTabButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    // Checks that a name was entered and shows the error text otherwise
    public final boolean isValid() {
        // Only the name is checked. Example: an empty name puts the please-enter-name text in the
        // error view and returns false; any name hides the error view and returns true.
        StringBuilder builder = new StringBuilder();
        int nameLength = ViewUtils.textLength(eNmTxt);
        int visibility = View.VISIBLE;
        boolean valid;
        if (nameLength == 0) {
            ResourceAppender.appendLine(res, R.string.editmember_please_enter_name, builder, "\n");
            valid = false;
        } else {
            valid = true;
        }
        if (!valid) {
            eErrTxt.setText(builder.toString());
        } else {
            visibility = View.GONE;
        }
        eErrTxt.setVisibility(visibility);
        return valid;
    }

    /**
     * Toggles the soft keyboard when an input method is active, with flags 1 (SHOW_IMPLICIT) and 2
     * (HIDE_NOT_ALWAYS), and hides the error text.
     */
    public void toggleKeyboard() {
        InputMethodManager systemService = (InputMethodManager) app.getSystemService("input_method");
        if (systemService.isActive()) {
            systemService.toggleSoftInput(1, 2);
        }
        eErrTxt.setVisibility(View.GONE);
    }

    public void hideSoftKeyboard() {
        String.format("%s.ToggleKeyboardOff: ", "Dialog_EditTask");
        // Hides the keyboard through the window token of the name box, when an input method is
        // active.
        InputMethodManager systemService = (InputMethodManager) app.getSystemService("input_method");
        if (systemService.isActive()) {
            systemService.hideSoftInputFromWindow(eNmTxt.getWindowToken(), 0);
        }
    }

    // Marks the preset of the task and shows its name in the summary
    public void refreshPresets() {
        // Marks the preset button of task.presetId, shows the preset's name in the summary and
        // renders the task. Several ids have a name but no button; 224 and unknown ids check the
        // custom-all button. Example: presetId 2 checks the pill button; 210 checks none and shows
        // the pet name.
        presetCustom1BtnButton.setChecked(false);
        presetPill1BtnButton.setChecked(false);
        presetAlarm1BtnButton.setChecked(false);
        presetQuestionBtn.setChecked(false);
        presetCustom2BtnButton.setChecked(false);
        presetPatientDocBtnButton.setChecked(false);
        presetPatientRxBtnButton.setChecked(false);
        presetSurvey1BtnButton.setChecked(false);
        presetSurvey2BtnButton.setChecked(false);
        presetSurvey3BtnButton.setChecked(false);
        eActer1Txt.setText(String.format("%s", res.getString(R.string.tasks_actor_explain)));
        eActee2Txt.setText(String.format("%s", res.getString(R.string.tasks_actee_explain)));
        // task.presetId must be non-null, since it is unboxed here outside any try.
        int presetId = task.presetId.intValue();
        int presetName;
        switch (presetId) {
            case 0:
                presetCustom1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_custom1;
                break;
            case 1:
                presetAlarm1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_alarm;
                break;
            case 2:
                presetPill1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_pill;
                break;
            case 3:
                presetQuestionBtn.setChecked(true);
                presetName = R.string.edittask_preset_question;
                break;
            case 101:
                presetPatientDocBtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_document;
                break;
            case 102:
                presetPatientRxBtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_prescribe;
                break;
            case 301:
                presetName = R.string.edittask_preset_24_iot;
                break;
            case 111:
                presetSurvey1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_survey1;
                break;
            case 112:
                presetSurvey2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_survey2;
                break;
            case 113:
                presetSurvey3BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_survey3;
                break;
            case 201:
                presetCustom2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_medicine;
                break;
            case 202:
                presetName = R.string.edittask_preset_24_food;
                break;
            case 203:
                presetName = R.string.edittask_preset_24_drink;
                break;
            case 204:
                presetName = R.string.edittask_preset_24_shop;
                break;
            case 205:
                presetName = R.string.edittask_preset_24_morning;
                break;
            case 206:
                presetName = R.string.edittask_preset_24_toilet;
                break;
            case 207:
                presetName = R.string.edittask_preset_24_hair;
                break;
            case 208:
                presetName = R.string.edittask_preset_24_night;
                break;
            case 209:
                presetName = R.string.edittask_preset_24_walk;
                break;
            case 210:
                presetName = R.string.edittask_preset_24_pet;
                break;
            case 211:
                presetName = R.string.edittask_preset_24_exercise;
                break;
            case 212:
                presetName = R.string.edittask_preset_24_care;
                break;
            case 213:
                presetName = R.string.edittask_preset_24_nurse;
                break;
            case 214:
                presetName = R.string.edittask_preset_24_school;
                break;
            case 215:
                presetName = R.string.edittask_preset_24_phone;
                break;
            case 216:
                presetName = R.string.edittask_preset_24_visit;
                break;
            case 217:
                presetName = R.string.edittask_preset_24_question;
                break;
            case 218:
                presetName = R.string.edittask_preset_24_deliver;
                break;
            case 219:
                presetName = R.string.edittask_preset_24_goto;
                break;
            case 220:
                presetName = R.string.edittask_preset_24_journey;
                break;
            case 221:
                presetName = R.string.edittask_preset_24_alert;
                break;
            case 222:
                presetName = R.string.edittask_preset_24_appointment;
                break;
            case 223:
                presetName = R.string.edittask_preset_24_work;
                break;
            case 224:
                presetCustom2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_task;
                break;
            default:
                presetCustom2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_custom;
                break;
        }
        eSummaryTxt.setText(String.format("%s - %s",
                res.getString(R.string.edittask_preset_selected),
                res.getString(presetName)));
        // Every preset click ends here, so the preset's values reach all views.
        renderTask();
    }

    // Shows start time, duration and end time, and stores them in the task
    public final void renderTimeRange(Long startMillis, Long durationMillis) {
        // Shows start and end as HH:mm with the duration, stores start and duration in the tags of
        // the time and duration texts and copies them with the end into task. Null start means
        // 00:00 of the editor's day, null duration 0. Example: 08:30 and 5400000 ms show "08:30"
        // and the formatted duration over "10:00".
        String.format("%s.renderSchedule: ", "Dialog_EditTask");
        if (startMillis == null) {
            startMillis = datePtnMillis;
        }
        if (durationMillis == null) {
            durationMillis = 0L;
        }
        String startText = String.format("%s", formatter.formatMillis(startMillis.longValue(), "HH:mm"));
        eTimeTxt.setText(startText);
        Object[] args = new Object[2];
        args[0] = formatter.formatDuration(durationMillis);
        long start = startMillis;
        args[1] = formatter.formatMillis(durationMillis + start, "HH:mm");
        String durationText = String.format("%s\n%s", args);
        eDurTxt.setText(durationText);
        // The start is stored on the time text so that later
        // handlers can read it back from the views.
        eTimeTxt.setTag(startMillis);
        eDurTxt.setTag(durationMillis);
        // The task takes its values back from the tags, so task and views hold the same values.
        task.startMillis = (Long) eTimeTxt.getTag();
        task.durationMillis = (Long) eDurTxt.getTag();
        TaskTable.TaskData data = task;
        long taskStart = data.startMillis;
        data.endMillis = task.durationMillis + taskStart;
    }

    // Maps a time within one day from datePtnMillis onto the seek bar in 5-minute steps
    public final void setDateProgress(Long millis) {
        "Dialog_EditTask".concat(".setDateAdjustProgress: ");
        // Puts a start on the date bar: the value is brought into the editor's day by whole days,
        // divided into five-minute steps and wrapped to the bar's range, and the part below five
        // minutes goes into the tag. Example: 08:32 gives progress 102 and tag 120000 when the day
        // start lies on the five-minute grid.
        int max = mDateSelSeek.getMax();
        int steps = max + 1;
        long value;
        if (millis == null) {
            value = datePtnMillis;
        } else {
            value = millis;
        }
        long dayStart = datePtnMillis;
        // one day in milliseconds
        long dayEnd = dayStart + 86400000L;
        // A value before the day start moves forward a day at a time, one after the day end moves
        // back; a value exactly at the day end stays. Example: yesterday 23:00 becomes today
        // 23:00.
        for (; value < datePtnMillis; value += 86400000L) {}
        for (; value > dayEnd; value -= 86400000L) {}
        int progress;
        // 300000 ms = 5 minutes per step
        for (progress = (int) ((value - datePtnMillis) / 300000L); progress > max; progress -= steps) {}
        // The remainder is taken from the absolute time; it equals the offset within a step while
        // the day start itself lies on the five-minute grid.
        long remainder = value % 300000L;
        mDateSelSeek.setTag(Long.valueOf(remainder));
        // setProgress can run dateSeekBarListener, which ignores changes not made by the user.
        mDateSelSeek.setProgress(progress);
    }
    public final String dialogTag;


    /**
     * Puts a duration on the duration bar in five-minute steps, wrapping past the maximum, and
     * keeps the remainder in the tag for durationSeekBarListener to add back. duration must be
     * non-null. Example: 92 minutes gives progress 18 and tag 120000.
     */
    public final void setDurationProgress(Long duration) {
        String dbgPreamble = "Dialog_EditTask".concat(".setDurationAdjustProgress: ");
        int offsetAdjustValue = durationSeekBar.getMax()+1;

        int progressValue = (int) (duration / 300000L);
        // Fit duration unit count into allowed seekBar steps
        while (progressValue > durationSeekBar.getMax()) {
            // Example: with max 287, a duration of exactly one day (288 steps) wraps to 0.
            progressValue -= offsetAdjustValue;
        }
        long remainder = duration % 300000L;
        durationSeekBar.setTag(remainder);
        durationSeekBar.setProgress(progressValue);
    }

    /**
     * Builds task.flags from zero out of the toggles, each toggle adding one bit, the reverse of
     * the reads in renderTask. Bits that no toggle stands for are not kept, because flags starts
     * at 0.
     */
    public void collectFlags() {
        long flags = 0;
        // Bit 0x2 is set while disabledToggle is unchecked, the reverse of the other toggles.
        if (!disabledToggle.isChecked()) flags |= 0x2L;
        if (flagBit5Toggle.isChecked()) flags |= 0x20L;
        if (doOnceToggle.isChecked()) flags |= 0x40L;
        if (callSendToggle.isChecked()) flags |= 0x80L;
        if (cancelToggle.isChecked()) flags |= 0x800L;
        if (flagLocked.isChecked()) flags |= 0x1000L;
        if (dayOnToggle.isChecked()) flags |= 0x8000L;
        if (flagNotify.isChecked()) flags |= 0x10000L;
        if (progress3Toggle.isChecked()) flags |= 0x20000L;
        if (allDayEditToggle.isChecked()) flags |= 0x8000000L;
        if (durationToggle.isChecked()) flags |= 0x20000000L;
        if (flagHidden.isChecked()) flags |= 0x80000000L;
        if (flagFavorite.isChecked()) flags |= 0x40000000L;
        if (estCompleteToggle.isChecked()) flags |= 0x80000L;
        if (callOffToggle.isChecked()) flags |= 0x40000L;
        if (cancelSmsToggle.isChecked()) flags |= 0x20000000000L;
        if (flagArchived.isChecked()) flags |= 0x40000000000L;
        if (flagVibrate.isChecked()) flags |= 0x200000000000L;
        if (callDialToggle.isChecked()) flags |= 0x400000000000L;
        if (flagBackup.isChecked()) flags |= 0x800000000000L;
        if (flagStarred.isChecked()) flags |= 0x200000000000000L;
        if (flagTagged.isChecked()) flags |= 0x800000000000000L;
        if (flagEncrypted.isChecked()) flags |= 0x2000000000000000L;
        if (doubleSmsToggle.isChecked()) flags |= 0x1000000000000000L;
        if (estCompleteSmsToggle.isChecked()) flags |= 0x2000000000000L;
        if (completeSmsToggle.isChecked()) flags |= 0x1000000000000L;
        if (deleteToggle.isChecked()) flags |= 0x4000000000000000L;
        // Example: disabled unchecked with only once and cancel checked gives 0x2 | 0x40 | 0x800 =
        // 0x842 (2114).
        task.flags = flags;
        // flagMarker is 1 when the once (0x40) or daily (0x80) bit is set, the same test
        // applyFieldChanges uses for toolRequest.
        task.flagMarker = Lev_ThisApplication.hasAnyFlagLong(task.flags.longValue(), 192L) ? 1L : 0L;
    }

    public Bitmap fromPhoto = null;
    public Bitmap taskImageAlt = null;

    /**
     * Stores a bitmap as the photo (useAltImage false) or the paint layer (true): it keeps the
     * bitmap for rotation and editing, writes its base64 form into the image view's tag, which
     * applyFieldChanges saves, and shows it.
     */
    public void setTaskImage(Bitmap b, boolean useAltImage) {
        String.format("%s.setTaskInfoImage: ", "Dialog_EditTask");
        if (useAltImage) {
            taskImageAlt = b;
            infoPaintImage.setTag(app.colorHelper.bitmapToBase64Jpg(b));
            infoPaintImage.setImageBitmap(b);
            infoPaintImage.invalidate();
        } else {
            fromPhoto = b;
            infoPhotoImage.setTag(app.colorHelper.bitmapToBase64Jpg(b));
            infoPhotoImage.setImageBitmap(b);
            infoPhotoImage.invalidate();
        }
    }

    /**
     * Sets the dialog title from dialogTag and an optional second line. Example: dialogTag T with
     * "Walk" gives "T:" and "Walk" on the next line; null gives "T:" alone.
     */
    public void setInfoText(String infoText) {
        String titleText = infoText == null ? String.format("%s:", dialogTag) : String.format("%s:\n%s", dialogTag, infoText);
        buttonPanel.setTitle(titleText);
        this.titleText.setText(titleText);
    }
    public ToggleButton flagDeleted;

    public ToggleButton alarmToggle2;
    public LinearLayout actionProgress2EditRow;
    public Button minusYearButton;
    public EditText endSmsEdit;
    public ToggleButton bccEnabledToggleHolder;
    public LinearLayout actionProgress3EditRow;
    public Button plusYearButton;
    public TextView TaskInfoLabel;
    public LinearLayout photoEditLayout2;
    public EditText doubleSmsFormatEdit;
    public LinearLayout actionStringEditRow;
    public LinearLayout actionLongEditRow;
    public ToggleButton morningToggle;
    public LinearLayout actionDoubleEditRow;
    public ToggleButton afternoonToggle;
    public TextView rotateButton;
    public LinearLayout actionFromPlaceEditRow;
    public ToggleButton eveningToggle;
    public TextView cropButtonView;
    public LinearLayout actionToPlaceEditRow;
    public ToggleButton nowToggle;
    public TextView paintButtonView;
    public LinearLayout estCompleteEditLayout2;
    public ToggleButton fromPlaceSmsToggle;
    public TextView dateAdjustInfoText;
    public TextView takePhotoView;
    public LinearLayout completeEditLayout2;
    public ToggleButton toPlaceToggle;
    public Button minusButton;
    public TextView fromGalleryView;
    public TextView toPlacePromptText;
    public Button plusButton;
    public EditText toPlacePromptEdit;
    public EditText toPlaceSmsFormatEdit;
    public ToggleButton toPlaceSmsToggle;
    public Button durationMinusButton;
    public LevAlertDialog dialogHolder;
    public TextView estCompletePromptText;
    public ToggleButton startToggle;
    public EditText estCompletePromptEdit;
    public LinearLayout lateArriveLayout;
    public ImageView taskActorMemberImage;
    public TextView startPromptText;
    public EditText estCompleteSmsFormatEdit;
    public ToggleButton lateArriveToggle;
    public EditText startPromptEdit;
    public LinearLayout lateArriveDetailLayout;
    public EditText startSmsFormatEdit;
    public ToggleButton completeToggle;
    public EditText lateArriveEdit;
    public ToggleButton startSmsToggle;
    public RadioButton lateRadio1;
    public ToggleButton progress1Toggle;
    public EditText completePromptEdit;
    public RadioButton lateRadio2;
    public TextView progress1PromptText;
    public RadioButton lateRadio3;
    public EditText progress1PromptEdit;
    public RadioButton lateRadio4;
    public EditText progress1SmsFormatEdit;
    public ToggleButton weekdayToggle0;
    public ToggleButton progress1SmsToggle;
    public LinearLayout estimateToCompleteLayout;
    public ToggleButton weekdayToggle1;
    public ToggleButton progress2Toggle;
    public ToggleButton weekdayToggle2;
    public ToggleButton addCustomAllToggle;
    public TextView progress2PromptText;
    public ToggleButton weekdayToggle3;
    public EditText progress2PromptEdit;
    public ToggleButton unscheduledToggle;
    public ToggleButton weekdayToggle4;
    public EditText progress2SmsFormatEdit;
    public ToggleButton weekdayToggle5;
    public View editTaskTemplateView;
    public ToggleButton progress2SmsToggle;
    public ToggleButton weekdayToggle6;
    public ToggleButton addPatientDocumentToggle;
    public ToggleButton progress3Toggle;
    public ToggleButton editModeToggle;
    public TextView promptText;
    public ToggleButton addPatientPrescribeToggle;
    public TextView progress3PromptText;
    public LinearLayout toPlaceLayout;
    public EditText progress3PromptEdit;
    public TextView fromPlaceColourText;
    public LinearLayout enabledSmsLayout;
    public TextView taskTitleText;
    public EditText progress3SmsFormatEdit;
    public TextView toPlaceColourText;
    public TextView txtNameForSms;
    public LinearLayout buttonRow;
    public ToggleButton addSurvey3Toggle;
    public ToggleButton progress3SmsToggle;
    public EditText phoneEditText;
    public String gotoTitle;
    public LinearLayout actionCancelRow;
    public ToggleButton photoToggle;
    public ToggleButton toPlaceTaskToggle;
    public LinearLayout searchLayout;
    public String gotoSubtitle;
    public TextView detailText;
    public LinearLayout actionStartRow;
    public TextView fromPlaceInfoText;
    public TextView toPlaceSearchText;
    public String placeContactName;
    public ToggleButton keyboard2Toggle;
    public LinearLayout actionProgress1Row;
    public EditText photoPromptEdit;
    public TextView toPlaceInfoText;
    public TextView fromPlaceSearchText;
    public String placePhoneNumber;
    public ToggleButton keyboardToggle;
    public LinearLayout actionProgress2Row;
    public EditText photoSmsFormatEdit2;
    public LinearLayout smsConfigLayout;
    public ToggleButton sendStartSmsToggle;
    public String gotoNote;
    public LinearLayout editPanel;
    public LinearLayout actionProgress3Row;
    public ToggleButton photoSmsToggle;
    public LinearLayout satNavLayout;
    public EditText startSmsEdit;
    public Long etaMillis;
    public LinearLayout actionPhotoRow;
    public ToggleButton stringToggle;
    public LinearLayout etaLayout;
    public LinearLayout startSmsLayout;
    public LinearLayout actionStringRow;

    /**
     * Builds the dialog once: loads the goto values from the group's member row, creates and shows
     * the LevAlertDialog, then looks up each view, gives it its extra names and handler and sets
     * its first state. It ends by choosing the first tab and filling the fields through initFields
     * and refreshPresets.
     */
    public final void showDialog() {
        String methodTag = "Dialog_EditTask".concat(".showDialog: ");
        // Resources are taken again from the locale helper's context; _Res and res become further
        // names for them.
        resources = (context = LocaleHelper.appContext).getResources();
        _context = context;
        _Res = res = resources;
        // _m_EditTask is the same object as task from here, until a handler assigns task again.
        _m_EditTask = task;
        // The group's goto row is loaded before it is read below.
        mobilityGroup.loadRegistrations();
        app.database.DateUtils dateUtils = this.formatter;
        // start of today, as local midnight
        baseMillis = dayStartMillis = dateUtils.parseDate(
                dateUtils.formatDate(dateUtils.nowMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
        // The date bar, renderEta and renderTimeRange count from this midnight under the names
        // datePtnMillis and _DateStartMS.
        datePtnMillis = _DateStartMS = dayStartMillis;
        int deleteVisibility = 0;
        // A fresh dialog starts with no unsaved changes; the render at the end of this method sets
        // the name, and the name watcher sets changed again.
        changed = false;
        defaultLateArrivalSms = resources.getString(R.string.goto_default_sms_late_arrival);
        resources.getString(R.string.goto_default_sms_start_freetext);
        resources.getString(R.string.goto_default_sms_start_freetext_no_eta);
        defaultStartSms = resources.getString(R.string.goto_default_sms_start);
        resources.getString(R.string.goto_default_sms_start_no_eta);
        defaultNearSms = resources.getString(R.string.goto_default_sms_near);
        resources.getString(R.string.goto_default_sms_end_freetext);
        defaultEndSms = resources.getString(R.string.goto_default_sms_end);

        // The goto row's id decides whether SMS settings are offered: updateVisibility hides them
        // while smsRecordId is 0.
        smsRecordId = ((Long) app.valueOrDefault(mobilityGroup.memberRow.id, smsRecordId)).longValue();
        DatabaseHelper.GotoTable.GroupRow record = mobilityGroup.memberRow;
        gotoTitle = record.title;
        gotoSubtitle = record.subtitle;
        _TaskTitle = gotoTitle;
        _TaskPlace = gotoSubtitle;
        placeContactName = record.placeContactName;
        placePhoneNumber = record.placePhoneNumber;
        gotoNote = record.note;
        etaMillis = record.etaMillis;
        // Flag columns are stored as numbers, and any non-zero value counts as on.
        lateAlertEnabled = record.lateAlertFlag.longValue() != 0L;
        lateAlertDefaultText = defaultLateArrivalSms;
        record = mobilityGroup.memberRow;
        lateAlertText = record.lateAlertText;
        lateAlertMinutes = (Long) app.valueOrDefault(record.lateAlertMinutes, lateAlertMinutes);
        smsEnabled = mobilityGroup.memberRow.smsEnabledFlag.longValue() != 0L;
        record = mobilityGroup.memberRow;
        smsContactName = record.smsContactName;
        smsPhoneNumber = (String) app.valueOrDefault(record.smsPhoneNumber, smsPhoneNumber);
        sendStartSms = mobilityGroup.memberRow.startSmsFlag.longValue() != 0L;
        startSmsDefaultText = defaultStartSms;
        startSmsText = (String) app.valueOrDefault(mobilityGroup.memberRow.startSmsText, startSmsText);
        sendNearSms = mobilityGroup.memberRow.nearSmsFlag.longValue() != 0L;
        nearSmsDefaultText = defaultNearSms;
        record = mobilityGroup.memberRow;
        nearSmsText = record.nearSmsText;
        nearSmsDistance = (Long) app.valueOrDefault(record.nearSmsDistance, nearSmsDistance);
        sendEndSms = mobilityGroup.memberRow.endSmsFlag.longValue() != 0L;
        endSmsDefaultText = defaultEndSms;
        endSmsText = mobilityGroup.memberRow.endSmsText;

        // The dialog uses R.layout.dialog_edit_task_template; the builder gets no title and no
        // buttons, so the layout's own title, save, delete and close views do that work.
        LevAlertDialog holder = new LevAlertDialog(app.activity, R.layout.dialog_edit_task_template);
        dialogHolder = holder;
        dialog = buttonPanel = holder;
        View objView = holder.contentView;
        mContentView = objView;
        AlertDialog.Builder objBuilder = holder.builder;
        objBuilder.setTitle(null);
        objBuilder.setView(objView);
        objBuilder.setPositiveButton(null, null);
        objBuilder.setNegativeButton(null, null);
        objBuilder.setNeutralButton(null, null);
        holder.dialog = objBuilder.create();
        // The dialog is shown before its views are wired, and shown again at the end of this
        // method.
        dialogHolder.show();
        editTaskTemplateView = (LinearLayout) objView.findViewById(R.id.llEditTaskTemplate);
        StyleHelper.applyStyle(themeColour, dialogHolder);
        dialogHolder.titleText.setSingleLine(false);
        dialogHolder.titleText.setTextSize(16.0F);
        // Save, delete and close are reached both from the LevAlertDialog texts here and from the
        // layout's txtSave, txtDeleteTask and title row further down.
        dialogHolder.saveText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveClick();
            }
        });
        dialogHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteClick();
            }
        });
        dialogHolder.closeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeClick();
            }
        });
        Lev_ThisApplication application = app;
        application.setTextDrawable(dialogHolder.closeText, application.colorHelper.crossDrawable);
        // The close text shows only the cross drawable, with no words.
        dialogHolder.closeText.setText("");
        ((TextView) objView.findViewById(R.id.txtSelectGotoPlace)).setVisibility(View.GONE);
        errorText = (TextView) objView.findViewById(R.id.txtError);
        eErrTxt = errorText;
        errorText.setVisibility(View.GONE);
        promptText = (TextView) objView.findViewById(R.id.txtPrompt);
        headerText = _imageStatusText = promptText;
        promptText.setVisibility(View.GONE);
        progressBar = (ProgressBar) objView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        taskTitleText = (TextView) objView.findViewById(R.id.tvTitleText);
        titleText = taskTitleText;
        // The title starts as the dialog tag with no name; the name watcher updates it as the user
        // types.
        setInfoText(null);

        ((LinearLayout) objView.findViewById(R.id.llTitleRow)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeClick();
            }
        });
        buttonRow = (LinearLayout) objView.findViewById(R.id.llTopRow);
        deleteTaskText = (TextView) objView.findViewById(R.id.txtDeleteTask);
        deleteTaskText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                errorText.setVisibility(View.GONE);
                deleteClick();
            }
        });
        deleteTaskText.setVisibility(View.GONE);
        detailText = (TextView) objView.findViewById(R.id.txtSave);
        detailText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                errorText.setVisibility(View.GONE);
                saveClick();
            }
        });
        detailText.setVisibility(View.VISIBLE);
        keyboard2Toggle = (ToggleButton) objView.findViewById(R.id.tbKeyboard2);
        _SetToggle1 = keyboard2Toggle;
        // Both keyboard toggles act as buttons: a click unchecks the toggle again, hides the
        // keyboard and clears the error text. They start hidden, and saveClick hides them again.
        keyboard2Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyboard2Toggle.setChecked(false);
                hideSoftKeyboard();
                errorText.setVisibility(View.GONE);
            }
        });
        keyboard2Toggle.setVisibility(View.GONE);
        keyboard2Toggle.setChecked(false);
        keyboardToggle = (ToggleButton) objView.findViewById(R.id.tbKeyboard);
        _KeyboardToggle = keyboardToggle;
        keyboardToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyboardToggle.setChecked(false);
                hideSoftKeyboard();
                errorText.setVisibility(View.GONE);
            }
        });
        keyboardToggle.setVisibility(View.GONE);
        keyboardToggle.setChecked(false);

        editPanel = (LinearLayout) objView.findViewById(R.id.llTaskTemplateEdit);
        editPanel.setVisibility(View.VISIBLE);
        ((LinearLayout) objView.findViewById(R.id.llTaskTabs)).setVisibility(View.VISIBLE);
        contactRow = (LinearLayout) objView.findViewById(R.id.llTaskTabTask);
        contactRow.setVisibility(View.GONE);
        // Clicking the task panel background reads the views into the task and renders it again;
        // the actions panel does the same.
        contactRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                renderTask();
            }
        });
        addressRow = (LinearLayout) objView.findViewById(R.id.llTaskTabPeople);
        addressRow.setVisibility(View.GONE);
        repeatOnRow = (LinearLayout) objView.findViewById(R.id.llTaskTabActions);
        repeatOnRow.setVisibility(View.GONE);
        repeatOnRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                renderTask();
            }
        });
        contentPanel = (LinearLayout) objView.findViewById(R.id.llTaskTabSchedule);
        contentPanel.setVisibility(View.GONE);
        durationLayout = (LinearLayout) objView.findViewById(R.id.llTaskTabPlaces);
        durationBoxRow = durationLayout;
        durationLayout.setVisibility(View.GONE);
        panelSix = (LinearLayout) objView.findViewById(R.id.llTaskTabMore);
        advancedPanel = panelSix;
        panelSix.setVisibility(View.GONE);

        // The seven tab toggles all go through selectCategory, which shows the panel of the
        // clicked tab.
        photoOnToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabTask);
        photoOnToggle.setChecked(false);
        photoOnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        notifyOnToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabSchedule);
        notifyOnToggle.setChecked(false);
        notifyOnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        photoOffToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabPeople);
        photoOffToggle.setChecked(false);
        photoOffToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        flagDeleted = (ToggleButton) objView.findViewById(R.id.tbTaskTabActions);
        flagDeleted.setChecked(false);
        flagDeleted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        notifyOffToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabPlaces);
        notifyOffToggle.setChecked(false);
        notifyOffToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        alarmToggle2 = (ToggleButton) objView.findViewById(R.id.tbTaskTabMore);
        alarmToggle2.setChecked(false);
        alarmToggle2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        bccEnabledToggleHolder = (ToggleButton) objView.findViewById(R.id.tbTaskTabSMS);
        bccEnabledToggleHolder.setChecked(false);
        bccEnabledToggleHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });

        nameInput = (EditText) objView.findViewById(R.id.editTaskName);
        eNmTxt = _TaskName = nameInput;
        // Save texts show while the name has text and hide without it, and the title follows the
        // text. TextWatcher also fires on setText calls made in code, such as the one in
        // renderTask, so rendering the name sets changed too.
        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int visibility;
                if (s.length() > 0) {
                    visibility = View.VISIBLE;
                    dialogHolder.saveText.setVisibility(View.VISIBLE);
                } else {
                    visibility = View.GONE;
                    dialogHolder.saveText.setVisibility(View.GONE);
                }
                detailText.setVisibility(visibility);
                setInfoText(s.toString());
                changed = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        subjectLabelText = (TextView) objView.findViewById(R.id.tvTaskTemplateInfo);
        ((LinearLayout) objView.findViewById(R.id.llTaskInfo)).setVisibility(app.simpleMode ? View.GONE : View.VISIBLE);
        TaskInfoLabel = (TextView) objView.findViewById(R.id.tvTaskInfoText);
        startDateText = TaskInfoLabel;
        descriptionField = (EditText) objView.findViewById(R.id.editTaskInfoText);
        _editDescription = descriptionField;
        // The description box's click listener does nothing.
        descriptionField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        ((LinearLayout) objView.findViewById(R.id.llTaskInfoImage)).setVisibility(app.simpleMode ? View.GONE : View.VISIBLE);
        photoEditLayout = (LinearLayout) objView.findViewById(R.id.llTaskInfoImageContent);
        attachmentRow = photoPreviewLayout = _imageActionsLayout = photoEditLayout;
        photoEditLayout.setVisibility(View.GONE);
        deleteInfoPhotoText = (TextView) objView.findViewById(R.id.txtDeleteTaskInfoPhoto);
        deleteText = deleteInfoPhotoText;
        deleteInfoPhotoText.setVisibility(View.VISIBLE);
        // The delete-photo link runs deletePhotoRunnable at once, without a prompt.
        deleteInfoPhotoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deletePhotoRunnable.run();
            }
        });
        rotateButton = (TextView) objView.findViewById(R.id.txtTaskInfoRotate);
        deleteHint = rotateButton;
        rotateButton.setVisibility(View.VISIBLE);
        // The rotate link turns both the photo and the paint layer by 90 degrees.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rotateTaskInfoImage(fromPhoto, 90, false);
                rotateTaskInfoImage(taskImageAlt, 90, true);
            }
        });
        cropButtonView = (TextView) objView.findViewById(R.id.txtTaskInfoImageCrop);
        cropButtonView.setVisibility(View.VISIBLE);
        cropButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String.format("%s.txtEditImageCrop.onClick: ", "Dialog_EditTask");
                Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                // The base64 photo and paint layer are passed through app.colorHelper, not as
                // Intent extras, which keeps them clear of the Binder transaction size limit. Both
                // must be set before startActivity, so they match the images shown now.
                app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(fromPhoto);
                app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(taskImageAlt);
                intent.putExtra("EditMode", "crop");
                intent.putExtra("EditTaskInfoImage", "true");
                intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                app.activity.startActivity(intent);
            }
        });
        paintButtonView = (TextView) objView.findViewById(R.id.txtTaskInfoImagePaint);
        paintButtonView.setVisibility(View.VISIBLE);
        // The paint link hands over the images the same way as the crop link; only the EditMode
        // extra differs.
        paintButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String.format("%s.txtEditImagePaint.onClick: ", "Dialog_EditTask");
                Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(fromPhoto);
                app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(taskImageAlt);
                intent.putExtra("EditMode", "paint");
                intent.putExtra("EditTaskInfoImage", "true");
                intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                app.activity.startActivity(intent);
            }
        });
        takePhotoView = (TextView) objView.findViewById(R.id.txtTakeTaskInfoPhoto);
        photoHintText = _noImageLabel = takePhotoView;
        takePhotoView.setVisibility(View.VISIBLE);
        // Asks for the storage permission on API 23 to 28 when it is missing; otherwise starts the
        // camera with request code 106, giving it a file path below API 29 and a content Uri from
        // API 29 on. The path or Uri is kept in the task for processCapturedTaskInfoImageFile.
        takePhotoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Object[] formatArgs = new Object[1];
                boolean granted = false;
                formatArgs[0] = "Dialog_EditTask";
                String logTag = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", formatArgs);
                // The views are read into the task first, so typed values are in the task before
                // the camera activity comes to the front.
                applyFieldChanges();
                try {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is
                    // held; any other value shows the prompt and no camera is started.
                    if (sdkInt >= 23 && sdkInt < 29 && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        String message = resources.getString(R.string.yesno_permission_required_for_photo);
                        new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                null, message, null,
                                resources.getString(R.string.btn_grant), null,
                                resources.getString(R.string.btn_cancel),
                                storagePermissionRunnable, null, null, app.activity, null);
                    } else {
                        granted = true;
                    }
                    if (granted) {
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        Lev_ThisApplication launcher;
                        if (sdkInt < 29) {
                            task.photoPath = app.colorHelper.makeImageFileName(task.taskId, "TaskInfo");
                            // If no file name could be made, no camera is started.
                            if (task.photoPath == null) {
                                return;
                            }
                            intent.putExtra("output", Uri.fromFile(new File(task.photoPath)));
                            intent.putExtra("android.intent.extra.screenOrientation", 1);
                            launcher = app;
                        } else {
                            task.photoUri = app.colorHelper.makeImageContentUri(task.taskId, "TaskInfo");
                            Uri uri = task.photoUri;
                            if (uri == null) {
                                return;
                            }
                            intent.putExtra("output", uri);
                            launcher = app;
                        }
                        launcher.activity.startActivityForResult(intent, 106);
                    }
                } catch (Exception e) {
                    app.logException(logTag, e, null);
                }
            }
        });
        fromGalleryView = (TextView) objView.findViewById(R.id.txtTaskInfoFromGallery);
        _addImageHint = fromGalleryView;
        fromGalleryView.setVisibility(View.VISIBLE);
        // Uses the same permission check as the camera link and starts an image PICK with request
        // code 156, but only when some activity resolves the intent.
        fromGalleryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                try {
                    boolean granted;
                    if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
                            && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        granted = false;
                        String message = resources.getString(R.string.yesno_permission_required_for_gallery);
                        new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                null, message, null,
                                resources.getString(R.string.btn_grant), null,
                                resources.getString(R.string.btn_cancel),
                                storagePermissionRunnable, null, null, app.activity, null);
                    } else {
                        granted = true;
                    }
                    if (granted) {
                        Intent intent = new Intent("android.intent.action.PICK",
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        if (intent.resolveActivity(app.activity.getPackageManager()) != null) {
                            app.activity.startActivityForResult(intent, 156);
                        }
                    }
                } catch (Exception e) {
                    app.logException(methodTag, e, null);
                }
            }
        });
        infoPaintImage = (ImageView) objView.findViewById(R.id.imgTaskInfoPaint);
        photoThumbnailImage = _detailImageView = infoPaintImage;
        infoPaintImage.setVisibility(View.VISIBLE);
        infoPhotoImage = (ImageView) objView.findViewById(R.id.imgTaskInfoPhoto);
        photoImage = _infoImageView = infoPhotoImage;
        infoPhotoImage.setVisibility(View.VISIBLE);
        // Tapping the photo does the same as the rotate link.
        infoPhotoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rotateButton.performClick();
            }
        });

        ((RelativeLayout) objView.findViewById(R.id.rlTaskIcon)).setOnClickListener(new View.OnClickListener() {
            // Reads the views into the task, opens InviteSection for the task and renders the task
            // again straight away.
            public void onClick(View v) {
                applyFieldChanges();
                new InviteSection(null, mobilityGroup, task);
                renderTask();
            }
        });
        emojiTileImage = (ImageView) objView.findViewById(R.id.imgEmojiTile);
        emojiImage = (ImageView) objView.findViewById(R.id.imgEmoji);

        taskActorMemberImage = (ImageView) objView.findViewById(R.id.imgTaskActorMember);
        tileIconImage = taskActorMemberImage;
        taskActorMemberImage.setVisibility(View.VISIBLE);
        actorLabel = (TextView) objView.findViewById(R.id.txtTaskActorLabel);
        actorInfoText = (TextView) objView.findViewById(R.id.txtTaskActorMember);
        ((RelativeLayout) objView.findViewById(R.id.rlTaskActorMember)).setOnClickListener(new View.OnClickListener() {
            // The actor and object rows both open SelectMemberDialog for the group; only the
            // boolean arguments differ between them.
            public void onClick(View v) {
                applyFieldChanges();
                new SelectMemberDialog(mobilityGroup, app.activity, false, true, false, false);
            }
        });
        actorExplainText = (TextView) objView.findViewById(R.id.tvTaskActorInfo);
        eActer1Txt = actorExplainText;
        actorExplainText.setVisibility(View.VISIBLE);

        assigneeIcon = (ImageView) objView.findViewById(R.id.imgTaskObjectMember);
        assigneeIcon.setVisibility(View.VISIBLE);
        acteeExplainText = (TextView) objView.findViewById(R.id.txtTaskObjectLabel);
        eActee2Txt = acteeExplainText;
        addressLabel = (TextView) objView.findViewById(R.id.txtTaskObjectMember);
        debugOLabel = addressLabel;
        ((RelativeLayout) objView.findViewById(R.id.rlTaskObjectMember)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                new SelectMemberDialog(mobilityGroup, app.activity, false, false, true, false);
            }
        });
        durationLabelView = (TextView) objView.findViewById(R.id.tvTaskObjectInfo);
        durationLabelView.setVisibility(View.VISIBLE);
        dayLabelText = (TextView) objView.findViewById(R.id.txtTaskPresetSelected);
        eSummaryTxt = dayLabelText;

        ((LinearLayout) objView.findViewById(R.id.llTaskPresetsGeneral)).setVisibility(View.GONE);
        ((TextView) objView.findViewById(R.id.txtTaskPresetLabel)).setVisibility(View.VISIBLE);

        addCustom1Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskCustom1);
        presetCustom1BtnButton = addCustom1Toggle;
        // Each preset button reads the views into the task, lets the network helper apply its
        // preset to the task, keeps the returned object as task and calls refreshPresets.
        addCustom1Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                // The returned object replaces task; _m_EditTask is not reassigned here.
                task = app.networkHelper.customPreset1(mobilityGroup, task);
                refreshPresets();
            }
        });
        addCustomAllToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskCustomAll);
        presetCustom2BtnButton = addCustomAllToggle;
        addCustomAllToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.customAllPreset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addPillToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPill);
        presetPill1BtnButton = addPillToggle;
        addPillToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.pillPreset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addAlarmToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskAlarmClock);
        presetAlarm1BtnButton = addAlarmToggle;
        addAlarmToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.alarmClockPreset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addQuestionToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskQuestion);
        presetQuestionBtn = addQuestionToggle;
        addQuestionToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.questionPreset(mobilityGroup, task);
                refreshPresets();
            }
        });

        ((LinearLayout) objView.findViewById(R.id.llTaskPresetsPatient)).setVisibility(View.GONE);
        TextView presetLabelPatient = (TextView) objView.findViewById(R.id.txtTaskPresetLabelPatient);
        addPatientDocumentToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientDocument);
        presetPatientDocBtnButton = addPatientDocumentToggle;
        addPatientDocumentToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.patientDocumentPreset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addPatientPrescribeToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
        presetPatientRxBtnButton = addPatientPrescribeToggle;
        addPatientPrescribeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.prescribePreset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addSurvey1Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
        presetSurvey1BtnButton = addSurvey1Toggle;
        addSurvey1Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.survey1Preset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addSurvey2Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
        presetSurvey2BtnButton = addSurvey2Toggle;
        addSurvey2Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.survey2Preset(mobilityGroup, task);
                refreshPresets();
            }
        });
        addSurvey3Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
        presetSurvey3BtnButton = addSurvey3Toggle;
        addSurvey3Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                task = app.networkHelper.survey3Preset(mobilityGroup, task);
                refreshPresets();
            }
        });

        ((ToggleButton) objView.findViewById(R.id.tbActionRefreshActions)).setOnClickListener(new View.OnClickListener() {
            // The refresh button acts as a plain button: it unchecks itself, reads the views into
            // the task and renders.
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                applyFieldChanges();
                renderTask();
            }
        });
        allDayToggle = (ToggleButton) objView.findViewById(R.id.tbActionShowAllActions);
        // The show-all toggle opens every action header row through toggleVisibility.
        allDayToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(allDayToggle, false);

        // Each action has a header row and an edit row. Both start hidden, and renderTask opens
        // them from the action toggles.
        actionCancelRow = (LinearLayout) objView.findViewById(R.id.llActionCancel);
        cancelLayout = actionCancelRow;
        actionCancelRow.setVisibility(View.GONE);
        actionCancelEditRow = (LinearLayout) objView.findViewById(R.id.llActionCancelEdit);
        addressRowBox = actionCancelEditRow;
        actionCancelEditRow.setVisibility(View.GONE);
        actionStartRow = (LinearLayout) objView.findViewById(R.id.llActionStart);
        section2Area = actionStartRow;
        actionStartRow.setVisibility(View.GONE);
        actionStartEditRow = (LinearLayout) objView.findViewById(R.id.llActionStartEdit);
        footerPanel = actionStartEditRow;
        actionStartEditRow.setVisibility(View.GONE);
        actionProgress1Row = (LinearLayout) objView.findViewById(R.id.llActionProgress1);
        dayRowLinear = actionProgress1Row;
        actionProgress1Row.setVisibility(View.GONE);
        actionProgress1EditRow = (LinearLayout) objView.findViewById(R.id.llActionProgress1Edit);
        locationRowBox = actionProgress1EditRow;
        actionProgress1EditRow.setVisibility(View.GONE);
        actionProgress2Row = (LinearLayout) objView.findViewById(R.id.llActionProgress2);
        progress2EditLayout = actionProgress2Row;
        actionProgress2Row.setVisibility(View.GONE);
        actionProgress2EditRow = (LinearLayout) objView.findViewById(R.id.llActionProgress2Edit);
        section2Area2 = actionProgress2EditRow;
        actionProgress2EditRow.setVisibility(View.GONE);
        actionProgress3Row = (LinearLayout) objView.findViewById(R.id.llActionProgress3);
        dailyRowLayout = actionProgress3Row;
        actionProgress3Row.setVisibility(View.GONE);
        actionProgress3EditRow = (LinearLayout) objView.findViewById(R.id.llActionProgress3Edit);
        durationRowLinear = actionProgress3EditRow;
        actionProgress3EditRow.setVisibility(View.GONE);
        actionPhotoRow = (LinearLayout) objView.findViewById(R.id.llActionPhoto);
        allDayRowLayout = actionPhotoRow;
        actionPhotoRow.setVisibility(View.GONE);
        photoEditLayout2 = (LinearLayout) objView.findViewById(R.id.llActionPhotoEdit);
        photoEditLayout2.setVisibility(View.GONE);
        actionStringRow = (LinearLayout) objView.findViewById(R.id.llActionString);
        reminderRowBox = actionStringRow;
        actionStringRow.setVisibility(View.GONE);
        actionStringEditRow = (LinearLayout) objView.findViewById(R.id.llActionStringEdit);
        repeatRowLinear = actionStringEditRow;
        actionStringEditRow.setVisibility(View.GONE);
        actionLongRow = (LinearLayout) objView.findViewById(R.id.llActionLong);
        flagHiddenLayout = actionLongRow;
        actionLongRow.setVisibility(View.GONE);
        actionLongEditRow = (LinearLayout) objView.findViewById(R.id.llActionLongEdit);
        longEditLayout = actionLongEditRow;
        actionLongEditRow.setVisibility(View.GONE);
        actionDoubleRow = (LinearLayout) objView.findViewById(R.id.llActionDouble);
        favoriteRowLayout = actionDoubleRow;
        actionDoubleRow.setVisibility(View.GONE);
        actionDoubleEditRow = (LinearLayout) objView.findViewById(R.id.llActionDoubleEdit);
        contactRowLinear = actionDoubleEditRow;
        actionDoubleEditRow.setVisibility(View.GONE);
        actionFromPlaceRow = (LinearLayout) objView.findViewById(R.id.llActionFromPlace);
        hiddenRowA = actionFromPlaceRow;
        actionFromPlaceRow.setVisibility(View.GONE);
        actionFromPlaceEditRow = (LinearLayout) objView.findViewById(R.id.llActionFromPlaceEdit);
        addressRowLinear = actionFromPlaceEditRow;
        actionFromPlaceEditRow.setVisibility(View.GONE);
        ((LinearLayout) objView.findViewById(R.id.llActionFromPlaceButton)).setVisibility(View.GONE);
        actionToPlaceRow = (LinearLayout) objView.findViewById(R.id.llActionToPlace);
        hiddenRowB = actionToPlaceRow;
        actionToPlaceRow.setVisibility(View.GONE);
        actionToPlaceEditRow = (LinearLayout) objView.findViewById(R.id.llActionToPlaceEdit);
        placeRowLinear = actionToPlaceEditRow;
        actionToPlaceEditRow.setVisibility(View.GONE);
        ((LinearLayout) objView.findViewById(R.id.llActionToPlaceButton)).setVisibility(View.GONE);
        actionEstCompleteRow = (LinearLayout) objView.findViewById(R.id.llActionEstComplete);
        hiddenRowC = actionEstCompleteRow;
        actionEstCompleteRow.setVisibility(View.GONE);
        estCompleteEditLayout2 = (LinearLayout) objView.findViewById(R.id.llActionEstCompleteEdit);
        estCompleteEditLayout = estCompleteEditLayout2;
        estCompleteEditLayout2.setVisibility(View.GONE);
        actionCompleteRow = (LinearLayout) objView.findViewById(R.id.llActionComplete);
        baseRowLayout = actionCompleteRow;
        actionCompleteRow.setVisibility(View.GONE);
        completeEditLayout2 = (LinearLayout) objView.findViewById(R.id.llActionCompleteEdit);
        completeEditLayout = completeEditLayout2;
        completeEditLayout2.setVisibility(View.GONE);

        // any toggle in the actions tab restyles itself and re-renders the task
        View.OnClickListener actionToggleClick = null;

        cancelToggle = (ToggleButton) objView.findViewById(R.id.tbActionCancel);
        // The action and SMS toggles below share this handler shape: restyle with updateToggle,
        // read the views into the task, then render so the rows follow the new flags.
        cancelToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        cancelPromptText = (TextView) objView.findViewById(R.id.tvActionCancelPrompt);
        cancelPromptEdit = (EditText) objView.findViewById(R.id.editActionCancelPrompt);
        _editFirstEntry = cancelPromptEdit;
        cancelPromptEdit.setText(task.cancelPrompt);
        // The prompt and format boxes set changed only on an editor action such as Done, not on
        // each key; returning false lets the keyboard's default action go on.
        cancelPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        cancelSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionCancelSMSformat);
        _editFirstEntryAlt = cancelSmsFormatEdit;
        cancelSmsFormatEdit.setText(task.cancelSmsFormat);
        cancelSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        cancelSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionCancelSMS);
        cancelSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(cancelSmsToggle, false);

        startToggle = (ToggleButton) objView.findViewById(R.id.tbActionStart);
        flagLocked = startToggle;
        startToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        startPromptText = (TextView) objView.findViewById(R.id.tvActionStartPrompt);
        durationBoxText = startPromptText;
        startPromptEdit = (EditText) objView.findViewById(R.id.editActionStartPrompt);
        priorityField = _editSecondEntry = startPromptEdit;
        startPromptEdit.setText(task.startPrompt);
        startPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        startSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionStartSMSformat);
        dueDateField = _editSecondEntryAlt = startSmsFormatEdit;
        startSmsFormatEdit.setText(task.startSmsFormat);
        startSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        startSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionStartSMS);
        flagArchived = startSmsToggle;
        startSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(startSmsToggle, false);

        progress1Toggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress1);
        dayOnToggle = progress1Toggle;
        progress1Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        progress1PromptText = (TextView) objView.findViewById(R.id.tvActionProgress1Prompt);
        offsetRowBox_text = progress1PromptText;
        progress1PromptEdit = (EditText) objView.findViewById(R.id.editActionProgress1Prompt);
        contactField = _editThirdEntry = progress1PromptEdit;
        progress1PromptEdit.setText(task.progress1Prompt);
        progress1PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress1SmsFormatEdit = (EditText) objView.findViewById(R.id.editActionProgress1SMSformat);
        locationField = _editThirdEntryAlt = progress1SmsFormatEdit;
        progress1SmsFormatEdit.setText(task.progress1SmsFormat);
        progress1SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress1SmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress1SMS);
        flagVibrate = progress1SmsToggle;
        progress1SmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(progress1SmsToggle, false);

        progress2Toggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress2);
        flagNotify = progress2Toggle;
        progress2Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        progress2PromptText = (TextView) objView.findViewById(R.id.tvActionProgress2Prompt);
        photoToggleText = progress2PromptText;
        progress2PromptEdit = (EditText) objView.findViewById(R.id.editActionProgress2Prompt);
        photoEdit = _editFourthEntry = progress2PromptEdit;
        progress2PromptEdit.setText(task.progress2Prompt);
        progress2PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress2SmsFormatEdit = (EditText) objView.findViewById(R.id.editActionProgress2SMSformat);
        locationEdit = _editFourthEntryAlt = progress2SmsFormatEdit;
        progress2SmsFormatEdit.setText(task.progress2SmsFormat);
        progress2SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress2SmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress2SMS);
        callDialToggle = progress2SmsToggle;
        progress2SmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(progress2SmsToggle, false);

        progress3Toggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress3);
        progress3Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        progress3PromptText = (TextView) objView.findViewById(R.id.tvActionProgress3Prompt);
        photoPreviewText = progress3PromptText;
        progress3PromptEdit = (EditText) objView.findViewById(R.id.editActionProgress3Prompt);
        hourField = _editFifthEntry = progress3PromptEdit;
        progress3PromptEdit.setText(task.progress3Prompt);
        progress3PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress3SmsFormatEdit = (EditText) objView.findViewById(R.id.editActionProgress3SMSformat);
        minuteField = _editFifthEntryAlt = progress3SmsFormatEdit;
        progress3SmsFormatEdit.setText(task.progress3SmsFormat);
        progress3SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress3SmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress3SMS);
        flagBackup = progress3SmsToggle;
        progress3SmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(progress3SmsToggle, false);

        photoToggle = (ToggleButton) objView.findViewById(R.id.tbActionPhoto);
        allDayEditToggle = photoToggle;
        photoToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        photoPromptText = (TextView) objView.findViewById(R.id.tvActionPhotoPrompt);
        countText = photoPromptText;
        photoPromptEdit = (EditText) objView.findViewById(R.id.editActionPhotoPrompt);
        notesText = _editFirstNote = photoPromptEdit;
        photoPromptEdit.setText(task.photoPrompt);
        photoPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        photoSmsFormatEdit2 = (EditText) objView.findViewById(R.id.editActionPhotoSMSformat);
        photoSmsFormatEdit = photoSmsFormatEdit2;
        // This format box starts empty, as do the string, long and double format boxes below.
        photoSmsFormatEdit2.setText("");
        photoSmsFormatEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        photoSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionPhotoSMS);
        flagStarred = photoSmsToggle;
        photoSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(photoSmsToggle, false);

        stringToggle = (ToggleButton) objView.findViewById(R.id.tbActionString);
        durationToggle = stringToggle;
        stringToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        stringPromptText = (TextView) objView.findViewById(R.id.tvActionStringPrompt);
        reminderTextView = stringPromptText;
        stringPromptEdit = (EditText) objView.findViewById(R.id.editActionStringPrompt);
        noteField = _editSecondNote = stringPromptEdit;
        stringPromptEdit.setText(task.stringPrompt);
        stringPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        stringSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionStringSMSformat);
        callEdit = stringSmsFormatEdit;
        stringSmsFormatEdit.setText("");
        stringSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        stringSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionStringSMS);
        flagTagged = stringSmsToggle;
        stringSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(stringSmsToggle, false);

        longToggle = (ToggleButton) objView.findViewById(R.id.tbActionLong);
        flagHidden = longToggle;
        longToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        longPromptText = (TextView) objView.findViewById(R.id.tvActionLongPrompt);
        alarmTextView = longPromptText;
        longPromptEdit = (EditText) objView.findViewById(R.id.editActionLongPrompt);
        fromText = _editThirdNote = longPromptEdit;
        longPromptEdit.setText(task.longPrompt);
        longPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        longSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionLongSMSformat);
        section8Extra = longSmsFormatEdit;
        longSmsFormatEdit.setText("");
        longSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        longSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionLongSMS);
        flagEncrypted = longSmsToggle;
        longSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(longSmsToggle, false);

        doubleToggle = (ToggleButton) objView.findViewById(R.id.tbActionDouble);
        flagFavorite = doubleToggle;
        doubleToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        doublePromptText = (TextView) objView.findViewById(R.id.tvActionDoublePrompt);
        doublePromptEdit = (EditText) objView.findViewById(R.id.editActionDoublePrompt);
        _editFourthNote = doublePromptEdit;
        doublePromptEdit.setText(task.doublePrompt);
        doublePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        doubleSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionDoubleSMSformat);
        colorEdit = doubleSmsFormatEdit;
        doubleSmsFormatEdit.setText("");
        doubleSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        doubleSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionDoubleSMS);
        doubleSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(doubleSmsToggle, false);

        fromPlaceToggle = (ToggleButton) objView.findViewById(R.id.tbActionFromPlace);
        fromPlaceToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        fromPlacePromptText = (TextView) objView.findViewById(R.id.tvActionFromPlacePrompt);
        fromPlacePromptEdit = (EditText) objView.findViewById(R.id.editActionFromPlacePrompt);
        fromPlacePromptEdit.setText(task.fromPlaceName);
        fromPlacePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        fromPlaceSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionFromPlaceSMSformat);
        fromPlaceSmsFormatEdit.setText(task.placeSmsFormat);
        fromPlaceSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        fromPlaceSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionFromPlaceSMS);
        dayOffToggle = fromPlaceSmsToggle;
        fromPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(fromPlaceSmsToggle, false);

        toPlaceToggle = (ToggleButton) objView.findViewById(R.id.tbActionToPlace);
        section11Toggle = toPlaceToggle;
        toPlaceToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        toPlacePromptText = (TextView) objView.findViewById(R.id.tvActionToPlacePrompt);
        allDayLabelText = toPlacePromptText;
        toPlacePromptEdit = (EditText) objView.findViewById(R.id.editActionToPlacePrompt);
        contactText = toPlacePromptEdit;
        toPlacePromptEdit.setText(task.toPlaceName);
        toPlacePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        toPlaceSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionToPlaceSMSformat);
        addressText = toPlaceSmsFormatEdit;
        toPlaceSmsFormatEdit.setText(task.placeSmsFormat);
        toPlaceSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        toPlaceSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionToPlaceSMS);
        repeatOffToggle = toPlaceSmsToggle;
        toPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(toPlaceSmsToggle, false);

        estCompleteToggle = (ToggleButton) objView.findViewById(R.id.tbActionEstComplete);
        estCompleteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        estCompletePromptText = (TextView) objView.findViewById(R.id.tvActionEstCompletePrompt);
        alarmLabelText = estCompletePromptText;
        estCompletePromptEdit = (EditText) objView.findViewById(R.id.editActionEstCompletePrompt);
        addressEdit = _editSixthEntry = estCompletePromptEdit;
        estCompletePromptEdit.setText(task.estCompletePrompt);
        estCompletePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        estCompleteSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionEstCompleteSMSformat);
        noteEdit = _editSixthEntryAlt = estCompleteSmsFormatEdit;
        estCompleteSmsFormatEdit.setText(task.estCompleteSmsFormat);
        estCompleteSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        estCompleteSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionEstCompleteSMS);
        estCompleteSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(estCompleteSmsToggle, false);

        completeToggle = (ToggleButton) objView.findViewById(R.id.tbActionComplete);
        callOffToggle = completeToggle;
        completeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        completePromptText = (TextView) objView.findViewById(R.id.tvActionCompletePrompt);
        completePromptEdit = (EditText) objView.findViewById(R.id.editActionCompletePrompt);
        alarmEdit = _editSeventhEntry = completePromptEdit;
        completePromptEdit.setText(task.completePrompt);
        completePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        completeSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionCompleteSMSformat);
        _editSeventhEntryAlt = completeSmsFormatEdit;
        completeSmsFormatEdit.setText(task.completeSmsFormat);
        completeSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        completeSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionCompleteSMS);
        completeSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(completeSmsToggle, false);

        deleteToggle = (ToggleButton) objView.findViewById(R.id.tbTaskNoDelete);
        _BtnDeleteTask = deleteToggle;
        deleteToggle.setChecked(false);
        deleteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        enableScheduleEditLayout = (LinearLayout) objView.findViewById(R.id.llEnableScheduleEdit);
        enableScheduleEditLayout.setVisibility(View.GONE);
        estimateToCompleteLayout = (LinearLayout) objView.findViewById(R.id.llEstimateToComplete);
        callRow = estimateToCompleteLayout;
        estimateToCompleteLayout.setVisibility(View.GONE);

        // the four schedule toggles act as one group; unchecking one falls back to "unscheduled"
        disabledToggle = (ToggleButton) objView.findViewById(R.id.tbTaskDisabled);
        // A ToggleButton flips its checked state before onClick runs, so these handlers read the
        // new state. Unchecking disabled falls back to unscheduled; checking it clears unscheduled
        // and once, and daily is cleared in both cases.
        disabledToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!disabledToggle.isChecked()) {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(true);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                } else {
                    disabledToggle.setChecked(true);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(false);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                }
                dailyToggle.setChecked(false);
                app.updateToggle(dailyToggle);
                applyFieldChanges();
                renderTask();
            }
        });
        unscheduledToggle = (ToggleButton) objView.findViewById(R.id.tbTaskUnscheduled);
        flagBit5Toggle = unscheduledToggle;
        // Clicking unscheduled always leaves it checked and the other three unchecked, even when
        // the click had just unchecked it.
        unscheduledToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disabledToggle.setChecked(false);
                app.updateToggle(disabledToggle);
                unscheduledToggle.setChecked(true);
                app.updateToggle(unscheduledToggle);
                doOnceToggle.setChecked(false);
                app.updateToggle(doOnceToggle);
                dailyToggle.setChecked(false);
                app.updateToggle(dailyToggle);
                applyFieldChanges();
                renderTask();
            }
        });
        int unscheduledTextId;
        // In today mode the unscheduled and once toggles use the not-today and today strings.
        if (app.todayMode) {
            unscheduledTextId = R.string.tasks_not_today;
        } else {
            unscheduledTextId = R.string.task_unscheduled;
        }
        String unscheduledText = resources.getString(unscheduledTextId);
        unscheduledToggle.setTextOn(unscheduledText);
        unscheduledToggle.setTextOff(unscheduledText);
        unscheduledToggle.setText(unscheduledText);
        doOnceToggle = (ToggleButton) objView.findViewById(R.id.tbTaskDoOnce);
        // Checking once clears disabled, unscheduled and daily; unchecking it falls back to
        // unscheduled.
        doOnceToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!doOnceToggle.isChecked()) {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(true);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                } else {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(false);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(true);
                    app.updateToggle(doOnceToggle);
                }
                dailyToggle.setChecked(false);
                app.updateToggle(dailyToggle);
                applyFieldChanges();
                renderTask();
            }
        });
        int onceTextId;
        if (app.todayMode) {
            onceTextId = R.string.story_today;
        } else {
            onceTextId = R.string.task_once;
        }
        String onceText = resources.getString(onceTextId);
        doOnceToggle.setTextOn(onceText);
        doOnceToggle.setTextOff(onceText);
        doOnceToggle.setText(onceText);
        dailyToggle = (ToggleButton) objView.findViewById(R.id.tbTaskDaily);
        callSendToggle = dailyToggle;
        // Checking daily clears the other three; unchecking it falls back to unscheduled.
        dailyToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!dailyToggle.isChecked()) {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(true);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                    dailyToggle.setChecked(false);
                    app.updateToggle(dailyToggle);
                } else {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(false);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                    dailyToggle.setChecked(true);
                    app.updateToggle(dailyToggle);
                }
                applyFieldChanges();
                renderTask();
            }
        });

        fromPlaceLayout = (LinearLayout) objView.findViewById(R.id.llTaskFromPlace);
        fromPlaceLayout.setVisibility(View.VISIBLE);
        fromPlaceColourText = (TextView) objView.findViewById(R.id.txtTaskFromPlaceColour);
        durationLabelText = fromPlaceColourText;
        fromPlaceColourText.setVisibility(View.VISIBLE);
        fromPlaceTaskToggle = (ToggleButton) objView.findViewById(R.id.tbTaskFromPlace);
        fromPlaceTaskToggle.setVisibility(View.VISIBLE);
        fromPlaceInfoText = (TextView) objView.findViewById(R.id.tvTaskFromPlaceInfo);
        debugFLabel = fromPlaceInfoText;
        fromPlaceInfoText.setVisibility(View.VISIBLE);
        toPlaceLayout = (LinearLayout) objView.findViewById(R.id.llTaskToPlace);
        endGeofenceRow = toPlaceLayout;
        toPlaceLayout.setVisibility(View.VISIBLE);
        toPlaceColourText = (TextView) objView.findViewById(R.id.txtTaskToPlaceColour);
        endGeofenceIcon = toPlaceColourText;
        toPlaceColourText.setVisibility(View.VISIBLE);
        toPlaceTaskToggle = (ToggleButton) objView.findViewById(R.id.tbTaskToPlace);
        endGeofenceToggle = toPlaceTaskToggle;
        toPlaceTaskToggle.setVisibility(View.VISIBLE);
        toPlaceInfoText = (TextView) objView.findViewById(R.id.tvTaskToPlaceInfo);
        debugPLabel = toPlaceInfoText;
        toPlaceInfoText.setVisibility(View.VISIBLE);
        // A click that checks the toggle opens SelectPlaceDialog with the current from place and
        // applyFromPlaceRunnable; a click that unchecks it clears the from place and runs the
        // callback at once. renderTask later sets the checked state from fromPlace, not from the
        // click.
        fromPlaceTaskToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                app.logEvent(methodTag, "pressed tbTaskFromPlace", AppLogger.CATEGORY_UI,
                        R.id.tbTaskFromPlace);
                if (((ToggleButton) view).isChecked()) {
                    new SelectPlaceDialog(fromPlace, mobilityGroup, applyFromPlaceRunnable, app.activity);
                } else {
                    selectedPlace = null;
                    fromPlace = null;
                    // A place id of 0 is used here for no place. Name, detail and selectedPlace
                    // are cleared with it, then applyFromPlaceRunnable runs.
                    task.fromPlaceId = 0L;
                    task.fromPlaceName = null;
                    task.fromPlaceDetail = null;
                    applyFromPlaceRunnable.run();
                }
            }
        });
        // Same as the from-place toggle, for endGeofence, the task's to fields and
        // applyToPlaceRunnable.
        toPlaceTaskToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                app.logEvent(methodTag, "pressed tbTaskToPlace", AppLogger.CATEGORY_UI,
                        R.id.tbTaskToPlace);
                if (((ToggleButton) view).isChecked()) {
                    new SelectPlaceDialog(endGeofence, mobilityGroup, applyToPlaceRunnable, app.activity);
                } else {
                    selectedPlace = null;
                    endGeofence = null;
                    task.toPlaceId = 0L;
                    task.toPlaceName = null;
                    task.toPlaceDetail = null;
                    applyToPlaceRunnable.run();
                }
            }
        });

        smsConfigLayout = (LinearLayout) objView.findViewById(R.id.llConfigSMS);
        smsConfigLayout.setVisibility(View.GONE);
        satNavLayout = (LinearLayout) objView.findViewById(R.id.llShowSatNav);
        satNavLayout.setVisibility(View.GONE);
        etaLayout = (LinearLayout) objView.findViewById(R.id.llEnterETA);
        _RadioGroupDate = etaLayout;
        etaLayout.setVisibility(View.GONE);
        ((LinearLayout) objView.findViewById(R.id.llDatetimeAdjust)).setVisibility(View.VISIBLE);
        showSatNavToggle = (ToggleButton) objView.findViewById(R.id.tbShowSatNav);
        showSatNavToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
            }
        });
        app.setToggle(showSatNavToggle, true);
        etaToggle = (ToggleButton) objView.findViewById(R.id.tbArriveETA);
        _CurrentSpeedToggle = etaToggle;
        // Checking takes the ETA from the toggle's tag or, with none, one hour from now, and
        // renders it; unchecking renders with no ETA, which also sets the tag to null.
        etaToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                app.updateToggle(button);
                Long eta;
                if (button.isChecked()) {
                    etaMillis = (Long) etaToggle.getTag();
                    if (etaMillis == null) {
                        // default ETA is one hour from now
                        long now = formatter.nowMillis();
                        etaMillis = now + 3600000L;
                    }
                    eta = etaMillis;
                } else {
                    eta = null;
                }
                EditTaskDialog.renderEta(EditTaskDialog.this, eta);
            }
        });
        app.setToggle(etaToggle, false);
        lateArriveLayout = (LinearLayout) objView.findViewById(R.id.llLateArriveAlert);
        lateArriveLayout.setVisibility(View.GONE);
        lateArriveToggle = (ToggleButton) objView.findViewById(R.id.tbSendLateArriveAlert);
        _ResultToggle = lateArriveToggle;
        lateArriveToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                // The flag is read from the toggle. smsEnabled and the three send-SMS flags below
                // are flipped instead, so each agrees with its toggle only while both start in
                // step.
                lateAlertEnabled = ((ToggleButton) v).isChecked();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        app.setToggle(lateArriveToggle, false);
        lateArriveDetailLayout = (LinearLayout) objView.findViewById(R.id.llLateArriveAlertdetail);
        _RadioGroupOver = lateArriveDetailLayout;
        lateArriveDetailLayout.setVisibility(lateArriveToggle.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveEdit = (EditText) objView.findViewById(R.id.editLateArriveAlert);
        _LocationEditText = lateArriveEdit;
        lateRadio1 = (RadioButton) objView.findViewById(R.id.rbLate1);
        _TriggerToggle = lateRadio1;
        lateRadio2 = (RadioButton) objView.findViewById(R.id.rbLate2);
        _EnterKmToggle = lateRadio2;
        lateRadio3 = (RadioButton) objView.findViewById(R.id.rbLate3);
        _LeaveKmToggle = lateRadio3;
        lateRadio4 = (RadioButton) objView.findViewById(R.id.rbLate4);
        _LaterToggle = lateRadio4;
        // The late radios carry their minutes as Integer tags; renderEta compares lateAlertMinutes
        // with them to pick the checked radio.
        lateRadio1.setTag(Integer.valueOf(30));
        lateRadio2.setTag(Integer.valueOf(60));
        lateRadio3.setTag(Integer.valueOf(120));
        lateRadio4.setTag(Integer.valueOf(300));
        lateRadio1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio1.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        lateRadio2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio2.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        lateRadio3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio3.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        lateRadio4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio4.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });

        scheduleNightToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleNight);
        // The four time-of-day buttons keep {0, hours} tags: the click step is unused by their own
        // click handlers, and the long press shifts the start by −2, −1, +1 or +2 hours through
        // dateAdjustLongClickListener.
        scheduleNightToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(-2L)});
        scheduleNightToggle.setOnLongClickListener(dateAdjustLongClickListener);
        // Sets the start to 00:00 of the editor's day, keeps the duration shown on the duration
        // text, then moves both bars and renders.
        scheduleNightToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                task.startMillis = dayStartMillis;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        morningToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleMorning);
        morningToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(-1L)});
        morningToggle.setOnLongClickListener(dateAdjustLongClickListener);
        morningToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 21600000 ms is six hours, so the start becomes 06:00.
                task.startMillis = dayStartMillis + 21600000L;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        afternoonToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleAfternoon);
        afternoonToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(1L)});
        afternoonToggle.setOnLongClickListener(dateAdjustLongClickListener);
        afternoonToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 43200000 ms is twelve hours, so the start becomes 12:00.
                task.startMillis = dayStartMillis + 43200000L;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        eveningToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleEvening);
        eveningToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(2L)});
        eveningToggle.setOnLongClickListener(dateAdjustLongClickListener);
        eveningToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 64800000 ms is eighteen hours, so the start becomes 18:00.
                task.startMillis = dayStartMillis + 64800000L;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        nowToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleNow);
        // The now button starts hidden; its handler sets the start to the current time and, unlike
        // the others, leaves the duration bar as it is.
        nowToggle.setVisibility(View.GONE);
        nowToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                task.startMillis = formatter.nowMillis();
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        dateAdjustInfoText = (TextView) objView.findViewById(R.id.txtScheduleAdjust);
        eTimeTxt = dateText = _UpdateTimeText = dateAdjustInfoText;
        dateAdjustInfoText.setVisibility(View.VISIBLE);
        minusButton = (Button) objView.findViewById(R.id.btnMinus);
        plusButton = (Button) objView.findViewById(R.id.btnPlus);
        // Tag arrays hold {click step, long-press step}: five minutes on a click and one minute on
        // a long press.
        minusButton.setTag(new long[]{this.formatter.minutesToMillis(-5L), this.formatter.minutesToMillis(-1L)});
        plusButton.setTag(new long[]{this.formatter.minutesToMillis(5L), this.formatter.minutesToMillis(1L)});
        minusButton.setOnClickListener(dateAdjustClickListener);
        plusButton.setOnClickListener(dateAdjustClickListener);
        minusButton.setOnLongClickListener(dateAdjustLongClickListener);
        plusButton.setOnLongClickListener(dateAdjustLongClickListener);
        dateAdjustSeekBar = (SeekBar) objView.findViewById(R.id.sbDateAdjust);
        mDateSelSeek = dateAdjustSeekBar;
        dateAdjustSeekBar.setOnSeekBarChangeListener(dateSeekBarListener);
        ((TextView) objView.findViewById(R.id.txtEstCompleteAdjustLabel)).setText(String.format("%s\n%s",
                resources.getString(R.string.edittask_label_duration),
                resources.getString(R.string.edittask_label_action_est_complete)));
        durationText = (TextView) objView.findViewById(R.id.txtEstCompleteAdjust);
        eDurTxt = _CompleteText = durationText;
        durationText.setVisibility(View.VISIBLE);
        ((ToggleButton) objView.findViewById(R.id.tbDuration0)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // Fixed durations: 0 here, then 3600000 (1 h), 10800000 (3 h), 21600000 (6 h) and
                // 43200000 (12 h), each applied with the start left as it is.
                task.durationMillis = 0L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                task.durationMillis = 3600000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration3)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                task.durationMillis = 10800000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration6)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                task.durationMillis = 21600000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration12)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                task.durationMillis = 43200000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        durationMinusButton = (Button) objView.findViewById(R.id.btnDurationAdjustMinus);
        durationPlusButton = (Button) objView.findViewById(R.id.btnDurationAdjustPlus);
        durationMinusButton.setTag(new long[]{this.formatter.minutesToMillis(-5L), this.formatter.minutesToMillis(-1L)});
        durationPlusButton.setTag(new long[]{this.formatter.minutesToMillis(5L), this.formatter.minutesToMillis(1L)});
        durationMinusButton.setOnClickListener(durationAdjustClickListener);
        durationPlusButton.setOnClickListener(durationAdjustClickListener);
        durationMinusButton.setOnLongClickListener(durationAdjustLongListener);
        durationPlusButton.setOnLongClickListener(durationAdjustLongListener);
        durationSeekBar = (SeekBar) objView.findViewById(R.id.sbDurationAdjust);
        durationSeekBar.setOnSeekBarChangeListener(durationSeekBarListener);
        minusMinuteButton = (Button) objView.findViewById(R.id.btnMinusMinute);
        plusMinuteButton = (Button) objView.findViewById(R.id.btnPlusMinute);
        minusHourButton = (Button) objView.findViewById(R.id.btnMinusHour);
        plusHourButton = (Button) objView.findViewById(R.id.btnPlusHour);
        minusDateButton = (Button) objView.findViewById(R.id.btnMinusDate);
        plusDateButton = (Button) objView.findViewById(R.id.btnPlusDate);
        minusMonthButton = (Button) objView.findViewById(R.id.btnMinusMonth);
        plusMonthButton = (Button) objView.findViewById(R.id.btnPlusMonth);
        minusYearButton = (Button) objView.findViewById(R.id.btnMinusYear);
        plusYearButton = (Button) objView.findViewById(R.id.btnPlusYear);
        clearDatetimeButton = (Button) objView.findViewById(R.id.btnClearDatetime);
        ((TableRow) objView.findViewById(R.id.trMonth)).setVisibility(View.GONE);
        ((TableRow) objView.findViewById(R.id.trYear)).setVisibility(View.GONE);
        minusMinuteButton.setTag(new long[]{this.formatter.minutesToMillis(-5L), this.formatter.minutesToMillis(-1L)});
        plusMinuteButton.setTag(new long[]{this.formatter.minutesToMillis(5L), this.formatter.minutesToMillis(1L)});
        // Hour and date buttons use the same step for a click and for a long press.
        minusHourButton.setTag(new long[]{this.formatter.hoursToMillis(-1L), this.formatter.hoursToMillis(-1L)});
        plusHourButton.setTag(new long[]{this.formatter.hoursToMillis(1L), this.formatter.hoursToMillis(1L)});
        minusDateButton.setTag(new long[]{this.formatter.daysToMillis(-1L), this.formatter.daysToMillis(-1L)});
        plusDateButton.setTag(new long[]{this.formatter.daysToMillis(1L), this.formatter.daysToMillis(1L)});
        // A month is taken as 30 days and a year as 365; their table rows are hidden.
        minusMonthButton.setTag(new long[]{this.formatter.daysToMillis(-30L), this.formatter.daysToMillis(-30L)});
        plusMonthButton.setTag(new long[]{this.formatter.daysToMillis(30L), this.formatter.daysToMillis(30L)});
        minusYearButton.setTag(new long[]{this.formatter.daysToMillis(-365L), this.formatter.daysToMillis(-365L)});
        plusYearButton.setTag(new long[]{this.formatter.daysToMillis(365L), this.formatter.daysToMillis(365L)});
        clearDatetimeButton.setTag(null);
        minusMinuteButton.setOnClickListener(dateAdjustClickListener);
        plusMinuteButton.setOnClickListener(dateAdjustClickListener);
        minusHourButton.setOnClickListener(dateAdjustClickListener);
        plusHourButton.setOnClickListener(dateAdjustClickListener);
        minusDateButton.setOnClickListener(dateAdjustClickListener);
        plusDateButton.setOnClickListener(dateAdjustClickListener);
        minusMonthButton.setOnClickListener(dateAdjustClickListener);
        plusMonthButton.setOnClickListener(dateAdjustClickListener);
        minusYearButton.setOnClickListener(dateAdjustClickListener);
        plusYearButton.setOnClickListener(dateAdjustClickListener);
        clearDatetimeButton.setOnClickListener(dateAdjustClickListener);
        weekdayToggle0 = (ToggleButton) objView.findViewById(R.id.tbWeekday0);
        weekdayToggle1 = (ToggleButton) objView.findViewById(R.id.tbWeekday1);
        weekdayToggle2 = (ToggleButton) objView.findViewById(R.id.tbWeekday2);
        weekdayToggle3 = (ToggleButton) objView.findViewById(R.id.tbWeekday3);
        weekdayToggle4 = (ToggleButton) objView.findViewById(R.id.tbWeekday4);
        weekdayToggle5 = (ToggleButton) objView.findViewById(R.id.tbWeekday5);
        weekdayToggle6 = (ToggleButton) objView.findViewById(R.id.tbWeekday6);
        // All seven weekday toggles share weekdayClickListener, which finds the clicked one by
        // identity.
        weekdayToggle0.setOnClickListener(weekdayClickListener);
        weekdayToggle1.setOnClickListener(weekdayClickListener);
        weekdayToggle2.setOnClickListener(weekdayClickListener);
        weekdayToggle3.setOnClickListener(weekdayClickListener);
        weekdayToggle4.setOnClickListener(weekdayClickListener);
        weekdayToggle5.setOnClickListener(weekdayClickListener);
        weekdayToggle6.setOnClickListener(weekdayClickListener);
        // weekday labels start from today
        String dayName = this.formatter.format(dayStartMillis, "EEE");
        weekdayToggle0.setTextOff(dayName);
        weekdayToggle0.setTextOn(dayName);
        weekdayToggle0.setText(dayName);
        // Toggle n is labelled with the short day name (pattern EEE) of dayStartMillis plus n
        // days.
        dayName = this.formatter.format(this.formatter.daysToMillis(1L) + dayStartMillis, "EEE");
        weekdayToggle1.setTextOff(dayName);
        weekdayToggle1.setTextOn(dayName);
        weekdayToggle1.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(2L) + dayStartMillis, "EEE");
        weekdayToggle2.setTextOff(dayName);
        weekdayToggle2.setTextOn(dayName);
        weekdayToggle2.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(3L) + dayStartMillis, "EEE");
        weekdayToggle3.setTextOff(dayName);
        weekdayToggle3.setTextOn(dayName);
        weekdayToggle3.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(4L) + dayStartMillis, "EEE");
        weekdayToggle4.setTextOff(dayName);
        weekdayToggle4.setTextOn(dayName);
        weekdayToggle4.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(5L) + dayStartMillis, "EEE");
        weekdayToggle5.setTextOff(dayName);
        weekdayToggle5.setTextOn(dayName);
        weekdayToggle5.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(6L) + dayStartMillis, "EEE");
        weekdayToggle6.setTextOff(dayName);
        weekdayToggle6.setTextOn(dayName);
        weekdayToggle6.setText(dayName);

        editModeToggle = (ToggleButton) objView.findViewById(R.id.tbEditMode);
        // Edit mode only changes which SMS edit boxes updateVisibility shows.
        editModeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        enableSmsToggle = (ToggleButton) objView.findViewById(R.id.tbEnableSMS);
        enableSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                boolean checked = enableSmsToggle.isChecked();
                boolean permissionRequested = false;
                // With the permission missing on API 23 or later, the prompt opens, the toggle is
                // set back off and smsEnabled is left unchanged.
                if (checked && Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context, "android.permission.SEND_SMS") != 0) {
                    String message = resources.getString(R.string.yesno_permission_required_for_sms);
                    new YesNoDialog(resources.getString(R.string.yesno_permissions),
                            null, message, null,
                            resources.getString(R.string.btn_grant), null,
                            resources.getString(R.string.btn_cancel),
                            smsPermissionRunnable, null, null, app.activity, null);
                    enableSmsToggle.setChecked(false);
                    app.updateToggle(enableSmsToggle);
                    permissionRequested = true;
                }
                if (!permissionRequested) {
                    // smsEnabled is flipped, not read from the toggle; updateVisibility then sets
                    // the toggle from it.
                    smsEnabled = !smsEnabled;
                    EditTaskDialog.updateVisibility(EditTaskDialog.this);
                }
            }
        });
        app.setToggle(enableSmsToggle, false);
        enabledSmsLayout = (LinearLayout) objView.findViewById(R.id.llEnabledSMS);
        txtNameForSms = (TextView) objView.findViewById(R.id.txtNameForSMS);
        phoneEditText = (EditText) objView.findViewById(R.id.editPhoneNumberForSMS);
        // On an editor action the typed number becomes smsPhoneNumber; an empty number also clears
        // the contact name.
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                smsPhoneNumber = phoneEditText.getText().toString();
                if (smsPhoneNumber.length() <= 0) {
                    smsContactName = "";
                }
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
                changed = true;
                return false;
            }
        });
        ((TextView) objView.findViewById(R.id.txtSearchPhone)).setOnClickListener(new View.OnClickListener() {
            // Opens or closes the row with the three search sources for the SMS contact.
            public void onClick(View v) {
                LinearLayout layout = searchLayout;
                layout.setVisibility(layout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                phoneEditText.setEnabled(true);
            }
        });
        searchLayout = (LinearLayout) objView.findViewById(R.id.llSearch);
        toPlaceSearchText = (TextView) objView.findViewById(R.id.txtToPlace);
        // Sends the current SMS contact name and number to the server as the to place's contact
        // through PlaceSmsUpdateTask.
        toPlaceSearchText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new PlaceSmsUpdateTask().execute(new String[]{""});
            }
        });
        fromPlaceSearchText = (TextView) objView.findViewById(R.id.txtFromPlace);
        // Copies the goto row's place contact into the SMS fields and closes the search row.
        fromPlaceSearchText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                smsContactName = placeContactName;
                smsPhoneNumber = placePhoneNumber;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
                searchLayout.setVisibility(View.GONE);
                phoneEditText.setEnabled(true);
            }
        });
        ((TextView) objView.findViewById(R.id.txtFromContacts)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean permissionRequested;
                // On API 23 or later without READ_CONTACTS, the grant prompt opens and the picker
                // does not.
                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != 0) {
                    String message = resources.getString(R.string.yesno_permission_required_for_contacts);
                    new YesNoDialog(resources.getString(R.string.yesno_permissions),
                            null, message, null,
                            resources.getString(R.string.btn_grant), null,
                            resources.getString(R.string.btn_cancel),
                            contactsPermissionRunnable, null, null, app.activity, null);
                    permissionRequested = true;
                } else {
                    permissionRequested = false;
                }
                if (!permissionRequested) {
                    // The picker is created only on first use. The next line reads
                    // app.groupManager, so it must be non-null once this constructor has run.
                    if (app.groupManager == null) {
                        new SearchContactsDialog(mobilityGroup);
                    }
                    app.groupManager.showDialog(applySelectedContactRunnable, 0, null);
                    searchLayout.setVisibility(View.GONE);
                    phoneEditText.setEnabled(true);
                }
            }
        });

        sendStartSmsToggle = (ToggleButton) objView.findViewById(R.id.tbSendStartSMS);
        sendStartSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                // x ^= true flips the flag; updateVisibility then sets the toggle from it.
                sendStartSms ^= true;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        app.setToggle(sendStartSmsToggle, false);
        startSmsEdit = (EditText) objView.findViewById(R.id.editStartSMS);
        startSmsLayout = (LinearLayout) objView.findViewById(R.id.llStartSMS);
        nearPlaceSmsLayout = (LinearLayout) objView.findViewById(R.id.llNearPlaceSMS);
        endSmsLayout = (LinearLayout) objView.findViewById(R.id.llEndSMS);
        sendNearPlaceSmsToggle = (ToggleButton) objView.findViewById(R.id.tbSendNearPlaceSMS);
        sendNearPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                sendNearSms ^= true;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        app.setToggle(sendNearPlaceSmsToggle, false);
        nearPlaceSmsDetailLayout = (LinearLayout) objView.findViewById(R.id.llNearPlaceSMSdetail);
        nearPlaceSmsDetailLayout.setVisibility(sendNearPlaceSmsToggle.isChecked() ? View.VISIBLE : View.GONE);
        nearPlaceSmsEdit = (EditText) objView.findViewById(R.id.editNearPlaceSMS);
        distanceToggle500 = (ToggleButton) objView.findViewById(R.id.tb1);
        distanceToggle1000 = (ToggleButton) objView.findViewById(R.id.tb2);
        distanceToggle2000 = (ToggleButton) objView.findViewById(R.id.tb3);
        distanceToggle5000 = (ToggleButton) objView.findViewById(R.id.tb4);
        // The distance toggles carry metres as Integer tags: 500, 1000, 2000 and 5000.
        distanceToggle500.setTag(Integer.valueOf(500));
        distanceToggle1000.setTag(Integer.valueOf(1000));
        distanceToggle2000.setTag(Integer.valueOf(2000));
        distanceToggle5000.setTag(Integer.valueOf(5000));
        distanceToggle500.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle500.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        distanceToggle1000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle1000.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        distanceToggle2000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle2000.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        distanceToggle5000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle5000.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        sendEndSmsToggle = (ToggleButton) objView.findViewById(R.id.tbSendEndSMS);
        sendEndSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                sendEndSms ^= true;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        app.setToggle(sendEndSmsToggle, false);
        endSmsEdit = (EditText) objView.findViewById(R.id.editEndSMS);

        // The dialog is shown a second time now that all views are wired.
        dialogHolder.show();
        // Without a goto row id, SMS starts off whatever the member row said.
        if (smsRecordId.longValue() == 0L) {
            smsEnabled = false;
        }
        updateVisibility(this);
        // deleteVisibility is 0, the value of View.VISIBLE, so the dialog's delete text shows only
        // for a task with a savedId.
        dialogHolder.deleteText.setVisibility(task.savedId == null ? View.GONE : deleteVisibility);
        ToggleButton button;
        // A new task opens on the schedule tab; an existing one opens on the places tab when its
        // typeCode is 219 or 220, and on the task tab otherwise.
        if (!isNewTask) {
            int typeCode = task.typeCode.intValue();
            button = typeCode != 219 && typeCode != 220 ? photoOnToggle : notifyOffToggle;
        } else {
            button = notifyOnToggle;
        }
        selectCategory(button);
        // initFields runs before refreshPresets, so the description and image tags are set when
        // renderTask reads them.
        initFields();
        refreshPresets();
    }
	// User field refs
	public LinearLayout titleRow, detailRow, durationBoxRow;
	/**
	 * Tab toggle of the places panel (tbTaskTabPlaces); selectCategory shows durationLayout while
	 * it is checked.
	 */
	public ToggleButton notifyOffToggle;
	// Layouts and buttons
	public LinearLayout
			contentPanel;
	public ImageView secondaryImage;
	/**
	 * PlaceSmsUpdateTask stores the SMS contact name here when it writes the to place.
	 */
	public String lastEditValue;				// State variables
	public View contentView;

	/**
	 * Visibility of a detail field: shown when the all-day toggle or the given toggle is checked
	 */
	public final int toggleVisibility( ToggleButton detailToggle )
	{
		// allDayToggle holds the show-all-actions toggle, so while it is checked every header row
		// opens whatever its own toggle says.
		if (allDayToggle.isChecked())
			return View.VISIBLE;
		if (detailToggle.isChecked())
			return View.VISIBLE;
		return View.GONE;
	}

	/**
	 * Save contact name and phone to the place and update it at the server
	 *  Sequence: onPreExecute, doInBackground, onPostExecute
	 */

	public class PlaceSmsUpdateTask extends AsyncTask
	{
		// Field references
		public DatabaseHelper.PlaceTable.PlaceRow task = null;
		/**
		 * Status text and error prefix, read from resources when the AsyncTask object is created.
		 */
		public String savingMessage = resources.getString(R.string.toast_saving),
				saveLabel = resources.getString(R.string.btn_save);

		@Override
		public void onPreExecute()
		{
			// Runs on the UI thread before the background work: hides the task, more and places
			// panels, shows the progress bar and saving text, sets the error prefix and takes the
			// place to write from endGeofence.
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Update_PlaceSMS_Task" + ".onPreExecute: ";
			try
			{
				contactRow.setVisibility(View.GONE);
				advancedPanel.setVisibility( View.GONE );
				durationBoxRow.setVisibility( View.GONE );
				String statusText = savingMessage;
				progressBar.setVisibility(View.VISIBLE);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusText);
				errorText.setHint(saveLabel);
				// With no to place, task stays null and doInBackground writes nothing.
				task = endGeofence;
			}
			catch (Exception e)
			{
				app.logError(logHandle, e, null);
			}
		}

		@Override
		public Object doInBackground(Object[] identifiers)
		{
			// Writes the SMS contact name and number into the place and sends it with
			// insertOrUpdateGroupPlace. Returns null on success or when there was nothing to
			// write, and an error text otherwise.
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Update_PlaceSMS_Task" + ".doInBackground: ";
			DbTmmService.CallResult action;
			String errorResponse = null;
			try
			{
				// While one update runs, another reports the save-in-progress text instead of
				// writing.
				if (notificationShown)
					errorResponse = resources.getString(R.string.toast_save_in_progress);
				else
				{
					notificationShown = true;
					if (!databaseHelper.checkConnection(logHandle))
						errorResponse = resources.getString(R.string.toast_no_network);
					else
					{
						DatabaseHelper.PlaceTable localPlaces = app.database.placeTable;
						if (localPlaces != null && task != null)
						{
							// The name and number are also kept in lastEditValue and arrivePrompt.
							task.contactName = lastEditValue = smsContactName;
							task.contactPhone = arrivePrompt = smsPhoneNumber;
							//  Update
							action = databaseHelper.insertOrUpdateGroupPlace(task.id, task.name, task);
							// After a non-null result the place is removed from the local place
							// table.
							if (action != null)
								localPlaces.remove(task);
							if (action == null)
								errorResponse = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			}
			catch (Exception cause)
			{
				errorResponse = resources.getString(R.string.toast_problem_network);
				app.logError(logHandle, cause, null);
			}
			finally
			{
				databaseHelper.releaseConnection(logHandle);
			}
			notificationShown = false;
			return errorResponse;
		}

		@Override
		public void onPostExecute(Object message)
		{
			// Back on the UI thread: hides the progress and most panels. Only an error is shown,
			// as the hint, a colon and the message; success leaves no message.
			String caller = (String) message;
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Update_PlaceSMS_Task" + ".onPostExecute: ";
			String statusMessage;
			try
			{
				progressBar.setVisibility(View.GONE);
				headerText.setVisibility(View.GONE);
				buttonPanel.yesButton.setVisibility(View.GONE);
				buttonPanel.noButton.setVisibility(View.GONE);
				buttonRow.setVisibility(View.GONE);
				contactRow.setVisibility(View.GONE);
				durationBoxRow.setVisibility( View.GONE );
				advancedPanel.setVisibility( View.GONE );
				// Status message
				if (caller != null)
				{
					statusMessage = caller;
					errorText.setVisibility(View.VISIBLE);
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(": ").concat(statusMessage);
					errorText.setText(statusMessage);
				}
			}
			catch (Exception e)
			{
				statusMessage = resources.getString(R.string.toast_problem_results);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusMessage);
				app.logError(logHandle, e, null);
			}
		}

	}

	/**
	 * Delete current task at server.
	 */
	public class TaskDeleteTask extends AsyncTask
	{
		/**
		 * Keeps the server call's result for onPostExecute.
		 */
		public DbTmmService.CallResult result;
		public String deletingMessage = resources.getString(R.string.toast_deleting),
				deleteLabel = resources.getString(R.string.btn_delete);

		@Override
		public void onPreExecute()
		{
			// Hides the dialog buttons, the top row and the edit panel, shows the deleting text
			// and sets the delete label as the message prefix.
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Delete_Task" + ".onPreExecute: ";
			try
			{
				buttonPanel.yesButton.setVisibility(View.GONE);
				buttonPanel.noButton.setVisibility(View.GONE);
				buttonRow.setVisibility(View.GONE);
				editPanel.setVisibility(View.GONE);
				String statusText = deletingMessage;
				progressBar.setVisibility(View.VISIBLE);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusText);
				errorText.setHint(deleteLabel);
			}
			catch (Exception e)
			{
				app.logError(logHandle, e, null);
			}
		}

		@Override
		public Object doInBackground(Object[] identifiers)
		{
			// Sends the task with insertOrUpdateTaskTemplate and a null template key. On a
			// positive code the returned record id goes into the task, action 203 is recorded on
			// the tab page and the task templates are synced. Returns null or an error text.
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Delete_Task" + ".doInBackground: ";
			String errorResponse = null;
			try
			{
				// A second delete while one runs reports the delete-in-progress text.
				if (callMade)
					errorResponse = resources.getString(R.string.toast_delete_in_progress);
				else
				{
					callMade = true;
					if (!databaseHelper.checkConnection(logHandle))
						errorResponse = resources.getString(R.string.toast_no_network);
					else
					{
						// The same call as SaveTask makes, with null where SaveTask passes
						// task.templateKey.
						result = databaseHelper.insertOrUpdateTaskTemplate(task.recordId, null, task);
						if (result != null && result.code > 0)
						{
							task.recordId = result.recordId;
							dispatcher.recordTaskAction(203, task, null);
							databaseHelper.syncTaskTemplates();
						}
						if (result == null)
							errorResponse = resources.getString(R.string.toast_problem_database);
					}
				}
			}
			catch (Exception cause)
			{
				errorResponse = resources.getString(R.string.toast_problem_network);
				app.logError(logHandle, cause, null);
			}
			finally
			{
				databaseHelper.releaseConnection(logHandle);
			}
			callMade = false;
			return errorResponse;
		}

		@Override
		public void onPostExecute(Object message)
		{
			// A null message means the server call returned a result, since every other path sets
			// a message, so result can be read in the branches below.
			String caller = (String) message;
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Delete_Task" + ".onPostExecute: ";
			String statusMessage;
			try
			{
				progressBar.setVisibility(View.GONE);
				headerText.setVisibility(View.GONE);
				buttonPanel.yesButton.setVisibility(View.GONE);
				buttonPanel.noButton.setVisibility(View.GONE);
				buttonRow.setVisibility(View.GONE);
				editPanel.setVisibility(View.GONE);
				// Status message
				if (caller != null)		// Error from background work
				{
					statusMessage = caller;
					errorText.setVisibility(View.VISIBLE);
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(": ").concat(statusMessage);
					errorText.setText(statusMessage);
				}
				else if (result.code > 0)
				{
					errorText.setVisibility(View.VISIBLE);						// Acknowledge success
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					// Example: with the delete label as hint, the text is that label, a space and
					// the OK button text.
					statusMessage = statusDescription.concat(" ").concat(resources.getString(R.string.btn_ok));
					errorText.setText(statusMessage);
					changed = false;														// Ignore edit warnings
					buttonPanel.closeButton.performClick();									// Acknowledge success
				}
				else
				{
					// A result with a code of 0 or less shows its own text after the hint.
					errorText.setVisibility(View.VISIBLE);
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(": ").concat(result.text);
					errorText.setText(statusMessage);
				}
			}
			catch (Exception e)
			{
				statusMessage = resources.getString(R.string.toast_problem_results);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusMessage);
				app.logError(logHandle, e, null);
			}
		}
	}

	/**
	 * Save current task at server.
	 */
	public class SaveTask extends AsyncTask
	{
		/**
		 * Keeps the server call's result for onPostExecute.
		 */
		public DbTmmService.CallResult result;
		public String savingMessage = resources.getString(R.string.toast_saving),
				saveLabel = resources.getString(R.string.btn_save);

		@Override
		public void onPreExecute()
		{
			// Hides the dialog buttons, the top row and the edit panel, shows the saving text and
			// sets the save label as the message prefix.
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Save_Task" + ".onPreExecute: ";
			try
			{
				buttonPanel.yesButton.setVisibility(View.GONE);
				buttonPanel.noButton.setVisibility(View.GONE);
				buttonRow.setVisibility(View.GONE);
				editPanel.setVisibility(View.GONE);
				String statusText = savingMessage;
				progressBar.setVisibility(View.VISIBLE);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusText);
				errorText.setHint(saveLabel);
			}
			catch (Exception e)
			{
				app.logError(logHandle, e, null);
			}
		}

		@Override
		public Object doInBackground(Object[] identifiers)
		{
			// Saves the task with insertOrUpdateTaskTemplate under its record id and template key.
			// On a positive code the returned record id goes into the task, the action is recorded
			// when the app is not logged in and the task has no record id, and the templates are
			// synced. Returns null or an error text.
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Save_Task" + ".doInBackground: ";
			String errorResponse = null;
			DbTmmService.CallResult saveResult;
			int taskAction;
			try
			{
				if (saveInProgress)
					errorResponse = resources.getString(R.string.toast_save_in_progress);
				else
				{
					saveInProgress = true;
					if (!databaseHelper.checkConnection(logHandle))
						errorResponse = resources.getString(R.string.toast_no_network);
					else
					{
						// The action code is 201 with no record id, 203 with a record id but no
						// placeId, and 202 with both. Example: a task never saved gives 201.
						taskAction = task.recordId == null
								? 201 : task.placeId == null
								? 203 : 202;
						result = saveResult = databaseHelper.insertOrUpdateTaskTemplate(task.recordId, task.templateKey, task);
						if (saveResult != null && saveResult.code > 0)
						{
							task.recordId = saveResult.recordId;
							// This check runs after recordId was just written from the result.
							if (!app.isLoggedIn && !task.hasRecordId())
								dispatcher.recordTaskAction(taskAction, task, null);
							databaseHelper.syncTaskTemplates();
						}
						if (result == null)
							errorResponse = resources.getString(R.string.toast_problem_database);
					}
				}
			}
			catch (Exception cause)
			{
				errorResponse = resources.getString(R.string.toast_problem_network);
				app.logError(logHandle, cause, null);
			}
			finally
			{
				databaseHelper.releaseConnection(logHandle);
			}
			saveInProgress = false;
			return errorResponse;
		}

		@Override
		public void onPostExecute(Object message)
		{
			// Same three outcomes as the delete task; on success changed is cleared and the
			// panel's close button is clicked, with the save and delete texts hidden.
			String caller = (String) message;
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Save_Task" + ".onPostExecute: ";
			String statusMessage;
			try
			{
				progressBar.setVisibility(View.GONE);
				headerText.setVisibility(View.GONE);
				buttonPanel.yesButton.setVisibility(View.GONE);
				buttonPanel.noButton.setVisibility(View.GONE);
				detailText.setVisibility(View.GONE);
				deleteTaskText.setVisibility(View.GONE);
				editPanel.setVisibility(View.GONE);
				// Status message
				if (caller != null)		// Error from background work
				{
					statusMessage = caller;
					errorText.setVisibility(View.VISIBLE);
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(": ").concat(statusMessage);
					errorText.setText(statusMessage);
				}
				else if (result.code > 0)
				{
					errorText.setVisibility(View.VISIBLE);						// Acknowledge success
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(" ").concat(resources.getString(R.string.btn_ok));
					errorText.setText(statusMessage);
					changed = false;														// Ignore edit warnings
					buttonPanel.closeButton.performClick();									// Acknowledge success
				}
				else																				// Error
				{
					errorText.setVisibility(View.VISIBLE);
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(": ").concat(result.text);
					errorText.setText(statusMessage);
				}
			}
			catch (Exception e)
			{
				statusMessage = resources.getString(R.string.toast_problem_results);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusMessage);
				app.logError(logHandle, e, null);
			}
		}

	}

	// Goto record values shown in the SMS and late-alert rows; showDialog loads them from the
	// group's goto row, and the defaults come from the string resources.
	public String defaultLateArrivalSms = "", defaultStartSms = "", defaultNearSms = "", defaultEndSms = "";
	/** Id of the goto row; 0 forces SMS off. */
	public Long smsRecordId = 0L;
	/**
	 * Read from the goto row's late-alert flag in showDialog and set by the late-arrival toggle;
	 * renderEta copies it into _HasResult.
	 */
	public boolean lateAlertEnabled = true;
	/**
	 * The default text comes from resources and the stored text from the goto row, both in
	 * showDialog.
	 */
	public String lateAlertDefaultText = "", lateAlertText = "";
	/** Minutes after the ETA before the late alert goes out. */
	public long lateAlertMinutes = 60L;
	/**
	 * Read from the goto row, forced off when smsRecordId is 0 and flipped by the SMS toggle;
	 * updateVisibility shows the SMS rows from it.
	 */
	public boolean smsEnabled = false;
	/**
	 * SMS recipient, set from the goto row, the place contact, the contact picker or the phone
	 * box.
	 */
	public String smsContactName = "", smsPhoneNumber = "";
	/**
	 * Start, near and end SMS switches, read from the goto row and flipped by their toggles.
	 */
	public boolean sendStartSms = true, sendNearSms = true, sendEndSms = false;
	/**
	 * updateVisibility rebuilds startSmsText, nearSmsText and endSmsText from these default texts
	 * with formatSms.
	 */
	public String startSmsDefaultText = "", startSmsText = "";
	public String nearSmsDefaultText = "", nearSmsText = "";
	/** Metres from the place at which the near SMS goes out. */
	public long nearSmsDistance = 1000L;
	public String endSmsDefaultText = "", endSmsText = "";

	// Tab panels and tab toggles of the task template layout
	public LinearLayout panelSix;
	/**
	 * photoOnToggle is the task tab toggle and notifyOnToggle the schedule tab toggle.
	 */
	public ToggleButton photoOnToggle, notifyOnToggle;
	// Action rows and their prompt, SMS format and toggle views
	public LinearLayout actionCancelEditRow, actionStartEditRow, actionProgress1EditRow, actionLongRow, actionDoubleRow;
	/**
	 * Header rows of the from-place, to-place, estimate-to-complete and complete actions;
	 * renderTask keeps the first three hidden and shows the last.
	 */
	public LinearLayout actionFromPlaceRow, actionToPlaceRow, actionEstCompleteRow, actionCompleteRow;
	public TextView stringPromptText, longPromptText;
	public EditText stringPromptEdit, stringSmsFormatEdit, longPromptEdit, longSmsFormatEdit;
	public ToggleButton stringSmsToggle, longToggle, longSmsToggle, doubleToggle;
	public ToggleButton showSatNavToggle;
	/**
	 * Date buttons with {click, long-press} steps: minutes ±5 and ±1, hours ±1, days ±1, months
	 * ±30 days.
	 */
	public Button minusMinuteButton, plusMinuteButton, minusHourButton, plusHourButton, minusDateButton, plusDateButton, minusMonthButton, plusMonthButton;
	// SMS rows
	public LinearLayout nearPlaceSmsLayout, endSmsLayout, nearPlaceSmsDetailLayout;
	/**
	 * The near and end SMS toggles flip sendNearSms and sendEndSms, then call updateVisibility.
	 */
	public ToggleButton sendNearPlaceSmsToggle, sendEndSmsToggle;
	public EditText nearPlaceSmsEdit;
	/**
	 * Distance toggles whose Integer tags hold metres; only the one equal to nearSmsDistance ends
	 * checked.
	 */
	public ToggleButton distanceToggle500, distanceToggle1000, distanceToggle2000, distanceToggle5000;

	/**
	 * Weekday toggle n is labelled with the day n days after today. A click moves the start to
	 * that day at the same time of day and checks only the clicked toggle.
	 */
	public final View.OnClickListener weekdayClickListener = new View.OnClickListener() {
		// Example: a start at 14:30 today and a click on weekdayToggle2 give dayStart + 2 days +
		// 52200000 ms, 14:30 two days later.
		public void onClick(View v) {
			ToggleButton[] days = {weekdayToggle0, weekdayToggle1, weekdayToggle2, weekdayToggle3, weekdayToggle4, weekdayToggle5, weekdayToggle6};
			// The time of day is the start's offset from the day start modulo one day; a negative
			// offset, from a start before today, is moved into range. Example: yesterday 23:00
			// gives −3600000, plus one day 82800000, which is 23:00.
			long timeOfDay = task.startMillis == null ? 0L : (task.startMillis - dayStartMillis) % 86400000L;
			if (timeOfDay < 0) timeOfDay += 86400000L;
			for (int n = 0; n < days.length; n++) {
				// Only the clicked toggle ends checked.
				days[n].setChecked(days[n] == v);
				if (days[n] == v) task.startMillis = dayStartMillis + formatter.daysToMillis((long) n) + timeOfDay;
			}
			// setDateProgress wraps the later day back into the bar's one-day range, while the
			// task keeps the chosen day.
			setDateProgress(task.startMillis);
			renderTimeRange(task.startMillis, task.durationMillis);
		}
	};

	/**
	 * Shows the panel of the given tab toggle and unchecks the other tabs. The SMS tab has no
	 * panel of its own, so it hides them all.
	 */
	public void selectCategory(ToggleButton button) {
		// Example: selectCategory(notifyOnToggle) checks only the schedule tab and shows
		// contentPanel alone.
		ToggleButton[] tabs = {photoOnToggle, notifyOnToggle, photoOffToggle, flagDeleted, notifyOffToggle, alarmToggle2, bccEnabledToggleHolder};
		for (ToggleButton tab : tabs) tab.setChecked(tab == button);
		contactRow.setVisibility(photoOnToggle.isChecked() ? View.VISIBLE : View.GONE);
		contentPanel.setVisibility(notifyOnToggle.isChecked() ? View.VISIBLE : View.GONE);
		addressRow.setVisibility(photoOffToggle.isChecked() ? View.VISIBLE : View.GONE);
		repeatOnRow.setVisibility(flagDeleted.isChecked() ? View.VISIBLE : View.GONE);
		durationLayout.setVisibility(notifyOffToggle.isChecked() ? View.VISIBLE : View.GONE);
		panelSix.setVisibility(alarmToggle2.isChecked() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Recomputes the SMS rows from the fields, as the goto dialog does: the SMS settings appear only
	 * in the driver app and with a goto row, the messages are formatted again from their templates,
	 * and a message edit box shows only when its message is on and edit mode is checked. The fields
	 * are the source of truth, so the click handlers flip fields and then call this.
	 */
	public static void updateVisibility(EditTaskDialog dialog) {
		// A null number counts as no number.
		boolean hasNumber = dialog.smsPhoneNumber != null && dialog.smsPhoneNumber.length() > 0;
		// Both a goto row and the driver app are needed for the SMS settings block.
		if (dialog.smsRecordId == 0L || !dialog.app.isDriverApp) {
			dialog.smsConfigLayout.setVisibility(View.GONE);
		} else {
			dialog.smsConfigLayout.setVisibility(View.VISIBLE);
			int rows = dialog.smsEnabled && hasNumber ? View.VISIBLE : View.GONE;
			dialog.startSmsLayout.setVisibility(rows);
			dialog.nearPlaceSmsLayout.setVisibility(rows);
			dialog.endSmsLayout.setVisibility(rows);
			dialog.toPlaceSearchText.setVisibility(View.VISIBLE);
			dialog.fromPlaceSearchText.setVisibility(View.VISIBLE);
			// The message texts are rebuilt from the default texts each time the block is visible,
			// replacing the values showDialog read from the goto row.
			dialog.startSmsText = dialog.formatSms(dialog.startSmsDefaultText);
			dialog.nearSmsText = dialog.formatSms(dialog.nearSmsDefaultText);
			dialog.endSmsText = dialog.formatSms(dialog.endSmsDefaultText);
		}
		dialog.app.setToggle(dialog.enableSmsToggle, dialog.smsEnabled);
		dialog.enabledSmsLayout.setVisibility(dialog.smsEnabled ? View.VISIBLE : View.GONE);
		if (dialog.smsContactName == null) dialog.smsContactName = "";
		String to = dialog.resources.getString(R.string.goto_to);
		dialog.txtNameForSms.setText(dialog.smsContactName.length() > 0 ? String.format("%s: %s", to, dialog.smsContactName) : String.format("%s:", to));
		dialog.phoneEditText.setText(dialog.smsPhoneNumber);
		dialog.phoneEditText.setEnabled(true);
		// Edit mode is offered only when SMS is on and a number is set.
		dialog.editModeToggle.setVisibility(dialog.smsEnabled && hasNumber ? View.VISIBLE : View.GONE);
		// Only the distance toggle whose tag (500, 1000, 2000 or 5000 metres) equals the distance
		// is checked.
		ToggleButton[] distances = {dialog.distanceToggle500, dialog.distanceToggle1000, dialog.distanceToggle2000, dialog.distanceToggle5000};
		for (ToggleButton distance : distances) {
			distance.setChecked(dialog.nearSmsDistance == ((Integer) distance.getTag()).intValue());
			dialog.app.applyRadioToggleState(distance);
		}
		boolean editMode = dialog.editModeToggle.isChecked();
		dialog.app.setToggle(dialog.sendStartSmsToggle, dialog.sendStartSms);
		dialog.startSmsEdit.setText(dialog.startSmsText);
		dialog.startSmsEdit.setVisibility(dialog.sendStartSms && editMode ? View.VISIBLE : View.GONE);
		dialog.app.setToggle(dialog.sendNearPlaceSmsToggle, dialog.sendNearSms);
		dialog.nearPlaceSmsEdit.setText(dialog.nearSmsText);
		dialog.nearPlaceSmsEdit.setVisibility(dialog.sendNearSms && editMode ? View.VISIBLE : View.GONE);
		// The distance choices show with the near message, whatever edit mode is.
		dialog.nearPlaceSmsDetailLayout.setVisibility(dialog.sendNearSms ? View.VISIBLE : View.GONE);
		dialog.app.setToggle(dialog.sendEndSmsToggle, dialog.sendEndSms);
		dialog.endSmsEdit.setText(dialog.endSmsText);
		dialog.endSmsEdit.setVisibility(dialog.sendEndSms && editMode ? View.VISIBLE : View.GONE);
	}
}
