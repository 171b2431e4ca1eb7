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

/**
 * Builds and shows the task editor for one group. The constructor stores this instance as
 * app.mEditTaskDialog, and all edits go to the task object returned by copy().
 */
public class EditTaskDialog {
	public ToggleButton reminderOnToggle;
	public LinearLayout reminderRow;
	public TextView titleText;
	public Button pickFromButton;
	public EditText priorityField;
	public ToggleButton reminderOffToggle;
	public LinearLayout placeRowLinear;
	public EditText dueDateField;
	public Button pickToButton;
	public TextView headerText;
	public LinearLayout enableScheduleEditLayout;
	public EditText descriptionField;
	public Button recurButton;
	public EditText nameInput;
	public LinearLayout estCompleteEditLayout;
	public ToggleButton customConfirmToggle;
	public ToggleButton customIgnoreToggle;
	public LinearLayout photoPreviewLayout;
	public LinearLayout completeEditLayout;
	public ToggleButton customCancelToggle;
	public ToggleButton customCallToggle;
	public TextView errorText;
	public LinearLayout addressRowLinear;
	public TextView completePromptText;
	public ToggleButton taggedToggle;
	public TextView cancelPromptText;
	public LinearLayout contactRowLinear;
	public EditText contactField;
	public ToggleButton favoriteToggle;
	public TextView durationLabelText;
	public LinearLayout scheduleEstimateEditLayout;
	public EditText locationField;
	public ToggleButton lockedToggle;
	public TextView gotoLabelText;
	public LinearLayout dayRow;
	public ToggleButton notifyToggle;
	public TextView dateText;
	public TextView photoHintText;
	public LinearLayout durationRowLinear;
	public ToggleButton vibrateToggle;
	public Button durationButton;
	public TextView photoPromptText;
	public ToggleButton backupToggle;
	public TextView offsetBoxText;
	public Button contactPhoneButton;
	public long dayStartMillis;
	public ImageView photoImage;
	public ToggleButton starredToggle;
	public EditText reminderField;
	public SeekBar dateAdjustSeekBar;
	public long baseMillis;
	public ImageView photoThumbnailImage;
	public TextView durationBoxText;
	public EditText reminderEdit;
	public TextView durationText;
	public TextView countText;
	public EditText contactEdit;
	public ToggleButton deletedToggle;
	public Button dateButton;
	public EditText callEdit;
	public EditText addressEdit;
	public ToggleButton hiddenToggle;
	public Button gotoAddressButton;
	public LevAlertDialog dialog;
	public ImageView emojiImage;
	public ToggleButton encryptedToggle;
	public TextView photoToggleText;
	public SeekBar durationSeekBar;
	public ImageView infoPaintImage;
	public ToggleButton archivedToggle;
	public EditText photoEdit;
	public LinearLayout repeatRowLinear;
	public ImageView emojiTileImage;
	public TextView dayText;
	public EditText locationEdit;
	public ToggleButton flagBit5Toggle;
	public TextView discText;
	public EditText alarmEdit;
	public ToggleButton etaToggle;
	public LinearLayout callRow;
	public TextView dayLabelText;
	public EditText completeSmsFormatEdit;
	public ToggleButton addAlarmToggle;
	public EditText cancelSmsFormatEdit;
	public TextView alarmLabelText;
	public ToggleButton fromPlaceTaskToggle;
	public TextView deleteText;
	public RadioButton allDayRadio;
	public ImageView contactImage;
	public ToggleButton callDialToggle;
	public EditText photoSmsFormatEdit;
	public RadioButton lateRadio;
	public TextView notesLabelText;
	public TextView subjectLabelText;
	public EditText gotoAddressField;
	public RadioButton dailyRadio;
	public TextView addressLabelText;
	public EditText fromPlacePromptEdit;
	public ToggleButton callBoxToggle;
	public RadioButton flexRadio;
	public TextView contactLabelText;
	public EditText cancelPromptEdit;
	public LinearLayout progressEditLayout;
	public ToggleButton callOffToggle;
	public TextView startDateText;
	public ToggleButton photoOffToggle;
	public LinearLayout contactRow;
	public ToggleButton enableSmsToggle;
	public ToggleButton endGeofenceToggle;
	public ToggleButton cancelToggle;
	public ToggleButton cancelSmsToggle;
	public ToggleButton ccEnabledToggle;
	public ToggleButton ccToggle;
	public TextView allDayLabelText;
	public ToggleButton disabledToggle;
	public ToggleButton scheduleNightToggle;
	public ToggleButton scheduleAfternoonToggle;
	public EditText noteField;
	public ToggleButton dailyBoxToggle;
	public ToggleButton wednesdayBoxToggle;
	public ToggleButton fromPlaceToggle;
	public EditText addressText;
	public ToggleButton doOnceToggle;
	public ToggleButton boldToggle;
	public View mContentView;
	public ToggleButton addQuestionToggle;
	public ToggleButton addSurvey1Toggle;
	public ToggleButton callSendToggle;
	public ToggleButton addSurvey2Toggle;
	public TextView repeatLabel;
	public ToggleButton allDayToggle;
	public ToggleButton dayOnToggle;
	public LinearLayout attachmentRow;
	public ToggleButton durationToggle;
	public TextView reminderLabelText;
	public ToggleButton section1Toggle;
	public TextView actorInfoText;
	public LinearLayout addressRow;
	public ToggleButton dayOffToggle;
	public ProgressBar progressBar;
	public ToggleButton extraSectionToggle;
	public EditText noteEdit;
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
	public ToggleButton dailyToggle;
	public EditText optionEditText;
	public String savedTaskName;
	public TextView addressLabel;
	public LinearLayout longEditLayout;
	public ToggleButton onceBoxToggle;
	public ToggleButton bccToggle;
	public LinearLayout offsetRow;
	public String arrivePrompt;
	public TextView actorExplainText;
	public LinearLayout addressLayout;
	public TextView acteeExplainText;
	public TextView alarmTextView;
	public TextView dayLabel;
	public String arrivedPrompt;
	public ToggleButton allDayEditToggle;
	public LinearLayout repeatRowBox;
	public EditText callSmsFormatEdit;
	public TextView durationLabel;
	public TextView contactContext;
	public String smsTextSourceLabel;
	public ToggleButton smsBoxToggle;
	public LinearLayout photoEditLayout;
	public EditText completeEditText;
	public LinearLayout progressLayout;
	public ToggleButton weekdayToggle;
	public String smsTemplate;
	public LinearLayout durationLayout;
	public LinearLayout bottomPanel;
	public ToggleButton repeatOffToggle;
	public LinearLayout reminderRowBox;
	public EditText hourField;
	public Long parentTaskId;
	public LinearLayout dayRowBox;
	public LinearLayout scheduleOnEditLayout;
	public ToggleButton enabledToggle;
	public LinearLayout repeatOnRow;
	public LinearLayout endGeofenceRow;
	public LinearLayout advancedPanel;
	public LinearLayout panelZero;
	public TextView addressContext;
	public ToggleButton enableScheduleToggle;
	public LinearLayout panelOne;
	public LinearLayout panelTwo;
	public LinearLayout panelThree;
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
	public Button clearDatetimeButton;
	public ToggleButton pausedToggle;
	public LevDbSync databaseHelper = null;
	public BillingModule.PlaceTable.PlaceRow fromPlace = null;
	public BillingModule.PlaceTable.PlaceRow endGeofence = null;
	public BillingModule.PlaceTable.PlaceRow selectedPlace = null;
	public boolean changed = false;
	public final Runnable storagePermissionRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_EditTask");
			AppEventLogger.log(app, logTag, logTag, "action RunnableGrantPermissionStorage", AppLogger.ACTION);
			PermissionRequester.requestPermissions(app.mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 140);
		}
	};
	public final Runnable contactsPermissionRunnable = new Runnable() {
		@Override
		public void run() {
			// The contacts and SMS requests are skipped when there is no current activity. The
			// storage request always uses the main activity.
			LocaleActivity activity = app.currentActivity;
			if (activity != null) {
				PermissionRequester.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 150);
			}
		}
	};
	public final Runnable smsPermissionRunnable = new Runnable() {
		@Override
		public void run() {
			LocaleActivity activity = app.currentActivity;
			if (activity != null) {
				PermissionRequester.requestPermissions(activity, new String[]{"android.permission.SEND_SMS"}, 130);
			}
		}
	};
	public final Runnable applySelectedContactRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_EditTask");
			try {
				ContactSelection selection = app.contactSelection;
				if (selection.name != null && selection.phone != null) {
					// The selection is read again inside the posted runnable, so the UI gets
					// whatever contact is current when it runs. Nothing is applied unless both
					// name and phone are non-null.
					mContentView.post(new Runnable() {
						@Override
						public void run() {
							ContactSelection current = app.contactSelection;
							contactName = current.name;
							contactPhone = current.phone;
							updateVisibility(EditTaskDialog.this);
						}
					});
				}
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	public final Runnable applyFromPlaceRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.Runnable_ApplySelectedFromPlace.run: ", "Dialog_EditTask");
			try {
				// A newly selected place wins. With none selected, the place already held is
				// applied again, so the task keeps its current start place.
				if (selectedPlace != null) {
					fromPlace = selectedPlace;
				}
				BillingModule.PlaceTable.PlaceRow place = fromPlace;
				if (place != null) {
					// The task coordinates change only when a place is known. renderTask still
					// runs either way.
					task.fromPlaceId = place.id;
					task.fromLatitude = place.latitude;
					task.fromLongitude = place.longitude;
				}
				renderTask();
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	public final Runnable applyToPlaceRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.Runnable_ApplySelectedToPlace.run: ", "Dialog_EditTask");
			try {
				if (selectedPlace != null) {
					endGeofence = selectedPlace;
				}
				BillingModule.PlaceTable.PlaceRow place = endGeofence;
				if (place != null) {
					task.toPlaceId = place.id;
					task.toLatitude = place.latitude;
					task.toLongitude = place.longitude;
				}
				renderTask();
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	// each seek bar step is five minutes
	public final SeekBar.OnSeekBarChangeListener dateSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The seek bar tag must be a Long or null, since any other type fails the cast here.
			Long tag = (Long) dateAdjustSeekBar.getTag();
			long offset = 0L;
			long tagValue = tag == null ? 0L : tag.longValue();
			if (fromUser) {
				dateAdjustSeekBar.setTag(Long.valueOf(0L));
			} else {
				offset = tagValue;
			}
			long steps = progress;
			// Only a change made in code keeps the offset stored in the seek bar tag. A user drag
			// clears the tag, so the start lands on a whole number of steps. Example: progress 30
			// gives 30 × 300,000 = 9,000,000 ms, which is 2.5 hours after dayStartMillis.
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
	public final View.OnClickListener dateAdjustClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDateAdjust_OnClickListener.onClick: ";
			// dateText's tag holds the current start time. With no tag, the day start is used.
			Long tag = (Long) dateText.getTag();
			long dateMillis;
			if (tag == null) {
				dateMillis = dayStartMillis;
			} else {
				dateMillis = tag;
			}
			// the button tag holds the click step and the long-click step
			long[] steps = (long[]) view.getTag();
			long step;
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
			// A positive seek offset means the time is off the five-minute grid. It is taken off
			// first and the tag is cleared. A backward step then stops at the grid point below
			// instead of moving a full step. Example: at 10:07 with a 2-minute offset and 5-minute
			// steps, back gives 10:05 and forward gives 10:10.
			if (seekOffset > 0L) {
				dateMillis -= seekOffset;
				if (step < 0L) {
					dateMillis -= step;
				}
				dateAdjustSeekBar.setTag(Long.valueOf(0L));
			}
			long adjusted = dateMillis + step;
			long dayStart = dayStartMillis;
			// keep the result within the day that starts at dayStartMillis
			if (adjusted < dayStart) {
				// A step that would leave the day is taken back rather than clamped to the edge.
				// It is taken back only once, so a value that was already outside the day before
				// the step stays outside.
				adjusted -= step;
			}
			// The upper bound is exclusive. A start at exactly dayStartMillis + 86,400,000 belongs
			// to the next day.
			if (adjusted >= dayStart + 86400000L) {
				adjusted -= step;
			}
			setDateProgress(adjusted);
			renderTimeRange(adjusted, task.durationMillis);
		}
	};
	public final View.OnLongClickListener dateAdjustLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDateAdjust_OnLongClickListener.onLongClick: ";
			Long tag = (Long) dateText.getTag();
			long dateMillis = tag == null ? dayStartMillis : tag.longValue();
			// A long click uses the second step in the tag and skips the grid snapping done on a
			// normal click. Any seek offset is therefore kept.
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
			return true;
		}
	};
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
			// Example: progress 12 gives 12 × 300,000 = 3,600,000 ms, one hour. A user drag drops
			// the stored offset, just as the start seek bar does.
			Long duration = steps * 300000L + offset;
			renderTimeRange(task.startMillis, duration);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	public final View.OnClickListener durationAdjustClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String logTag = "Dialog_EditTask" + ".btnDurationAdjust_OnClickListener.onClick: ";
			// durationText's tag holds the current duration. With no tag, the duration counts from
			// zero.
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
			// This applies the same grid snapping as the date button. With a 40-minute duration, a
			// 3-minute offset and 5-minute steps, minus gives 35 minutes and plus gives 40
			// minutes.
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
			// The maximum duration is just under 86,400,000 ms, which is 24 hours. A step reaching
			// exactly one day is taken back.
			if (adjusted >= 86400000L) {
				adjusted -= step;
			}
			setDurationProgress(adjusted);
			renderTimeRange(task.startMillis, adjusted);
		}
	};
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
	public final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			String logTag = String.format("%s.CloseClick: ", "Dialog_EditTask");
			try {
				// The closer is posted first, so it runs on a later pass of the view's message
				// queue, after dismiss() has returned.
				mContentView.post(new EditTaskCloser(EditTaskDialog.this));
				dialog.dismiss();
			} catch (Exception e) {
				app.logError(logTag, e, null);
			}
		}
	};
	public final Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			saveClick();
		}
	};
	public final Runnable deleteRunnable = new Runnable() {
		@Override
		public void run() {
			new TaskDeleteTask(null).execute(new String[]{""});
		}
	};
	public Bitmap photoBitmap = null;
	public Bitmap photoThumbnail = null;
	public final Runnable deletePhotoRunnable = new Runnable() {
		@Override
		public void run() {
			// Both image views are tagged "DELETE" to mark the photo for removal. The placeholder
			// and the cleared thumbnail only change what is shown.
			photoImage.setTag("DELETE");
			photoThumbnailImage.setTag("DELETE");
			photoImage.setImageBitmap(app.settings.placeholderPhoto);
			photoThumbnailImage.setImageBitmap(null);
			photoPreviewLayout.setVisibility(View.GONE);
			photoHintText.setVisibility(View.VISIBLE);
			photoPromptText.setVisibility(View.VISIBLE);
			renderTask();
		}
	};
	public Long etaValue = 0L;
	public boolean isEnabled = true;
	public String smsTextSource = "";
	public String notes = "";
	public long repeatMinutes = 60L;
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
	public String lateMessageFormat = "$G : $m : late arriving $P";
	public String willArriveFormat = "$G : $m : will arrive $P at $E";
	public String nearMessageFormat = "$G : $m : Less than $D from $P";
	public String arrivedMessageFormat = "$G : $m : arrived $P at $A";
	public boolean saveInProgress = false;
	public boolean notificationShown = false;
	public boolean dayAdjusted = false;
	public Context context;
	public Resources resources;
	public final Lev_ThisApplication app;
	public final DateUtils formatter;
	//the group tab page that launched this dialog
	public TabPageGroupFragment dispatcher;
	public final LevActivity_Main.MobilityGroup mobilityGroup;
	public boolean isNewTask;
	public final String dialogTitle;
	public BillingModule.TaskTable.TaskData task;
	//each board/group can have a default theme colour
	public Long themeColour;

	public EditTaskDialog(TabPageGroupFragment organizationTabPage, BillingModule.TaskTable.TaskData task_In,
				   boolean asNewTask_In, boolean setDoOnce, boolean setCallSend) {
		Long zero = 0L;
		String classTag = "Dialog_EditTask" + ".NEW: ";
		context = LocaleHelper.context;
		resources = context.getResources();
		app = (Lev_ThisApplication) context.getApplicationContext();
		formatter = app.dateUtils;
		app.mEditTaskDialog = this;
		dispatcher = organizationTabPage;
		mobilityGroup = organizationTabPage.groupInfo;
		isNewTask = asNewTask_In;
		dialogTitle = asNewTask_In ? resources.getString(R.string.tasks_new_task) : resources.getString(R.string.tasks_edit_task);
		task = task_In.copy();

		long CATEGORY_DUE = 2L;

		long CATEGORY_MOVE = 32L;

		long CATEGORY_LOCK = 64L;

		long CATEGORY_OTHER = 128L;

		// This one emoji key is replaced by its longer form. Every other key is left as it is.
		if (task.emojiKey.equals("emoji_task_709_list_48")) {
			task.emojiKey = "emoji_task_task_709_list_48";
		}

		//a due task without any other category is marked as other
		long category = task.flags;
		if (Lev_ThisApplication.noFlagsSetLong(category, CATEGORY_MOVE + CATEGORY_LOCK + CATEGORY_OTHER)) {
			if (Lev_ThisApplication.hasAnyFlagLong(category, CATEGORY_DUE)) {
				// Example with CATEGORY_DUE 2, CATEGORY_MOVE 32, CATEGORY_LOCK 64 and
				// CATEGORY_OTHER 128: flags 2 become 130. Flags 34 stay 34 because the move bit is
				// already set.
				task.flags = category | CATEGORY_OTHER;
			}
		}

		LevActivity_Main mainActivity = app.mainActivity;
		if (mainActivity != null) {
			mainActivity.refreshStatus();
			// When the main activity exists, dispatcher is replaced by the group's own tab page,
			// and the theme colour falls back to the app default if that page is null. With no
			// main activity, themeColour stays null and dispatcher stays the page passed in.
			dispatcher = mobilityGroup.tabPage;
			themeColour = dispatcher != null ? dispatcher.themeColour : Long.valueOf(app.settings.defaultThemeColour);
		}

		try {
			// Null place ids become 0. A lookup is made only for ids greater than 1, so ids 0 and
			// 1 never load a place and the place stays null.
			if (task.fromPlaceId == null) {
				task.fromPlaceId = zero;
			}
			if (task.fromPlaceId > 1) {
				fromPlace = app.database.placeTable.findPlace(mobilityGroup.groupId, task.fromPlaceId);
			}
			if (task.toPlaceId == null) {
				task.toPlaceId = zero;
			}
			if (task.toPlaceId > 1) {
				endGeofence = app.database.placeTable.findPlace(mobilityGroup.groupId, task.toPlaceId);
			}

			databaseHelper = new LevDbSync(app.syncContext, app);

			// With location enabled, the near-message format is loaded from resources and the
			// default above is not used.
			if (app.isLocationEnabled) {
				nearMessageFormat = resources.getString(R.string.goto_default_sms_near_transport_only);
			}

			// The toggles are clicked only after showDialog. performClick runs their click
			// handlers as if the user had tapped them.
			showDialog();

			if (setDoOnce) {
				doOnceToggle.performClick();
			}
			if (setCallSend) {
				callSendToggle.performClick();
			}
		} catch (Exception e) {
			app.logError(classTag, e, null);
		}
	}
}
