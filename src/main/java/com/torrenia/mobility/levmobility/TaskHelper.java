/*
 * Creates, refreshes and saves task templates for a mobility group, and turns a stored template
 * into a one-off task that starts now. The helper holds the application, its date utilities and
 * localized resources. It also holds a single LevDbSync and a saveInProgress flag, which every
 * SaveTask it spawns shares. A SaveTask receives its task through withTask, shows a progress
 * dialog on the UI thread, writes and syncs the template in the background, and then reports the
 * outcome in that dialog. Each preset builder either creates a task with default action labels or
 * passes an existing one to updateTask, then ORs in fixed flag bits.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.helpers.LocaleHelper;
import app.database.DateUtils;

import java.util.Calendar;

public class TaskHelper {
	
	/**
	 * Gives access to the task table, error logging, the connection flags and the main activity
	 * that hosts the progress dialog.
	 */
	public Lev_ThisApplication app;
	/**
	 * Created lazily by the first SaveTask.withTask call and then kept, so every later save
	 * through this helper uses the same LevDbSync. doInBackground closes its connection after each
	 * save it owns but keeps the object.
	 */
	public LevDbSync dbHelper = null;
	public DateUtils config;
	/**
	 * Shared guard across all SaveTasks of this helper. Only the task that sets it to true resets
	 * it, so a save started while another is running returns the in-progress message and writes
	 * nothing.
	 */
	public boolean saveInProgress = false;
	/**
	 * Read from LocaleHelper.appContext, so strings follow that context's locale. SaveTask field
	 * initializers read it, so it must be set before any SaveTask is built.
	 */
	public Resources resources;
	/** The application context that preset wording is read from. */
	public Context context;
	
	public 	TaskHelper(Lev_ThisApplication app) {
		// If reading app.dateUtils or LocaleHelper.appContext throws, the error is logged and the
		// fields after the failing step stay unset.
		String Tag0 = TAG + ".TaskHelper NEW: ";

		try {
			this.app = app;

			this.config = app.dateUtils;
			this.resources = LocaleHelper.appContext.getResources();
			this.context = LocaleHelper.appContext;
		} catch (Exception e) {
	  		this.app.logError(Tag0, e, null);
		}
	}

	/**
	 * A non-static inner AsyncTask, so it reads the outer helper's resources, dbHelper and
	 * saveInProgress and can only be built from a TaskHelper instance. doInBackground yields null
	 * on success or a localized message, and onPostExecute turns either into the dialog text.
	 */
	public class SaveTask extends AsyncTask {
		/**
		 * Holds the reply from insertOrUpdateTaskTemplate. onPostExecute reads its code and text
		 * only when doInBackground returned null.
		 */
		public DbTmmService.CallResult result;
		/**
		 * This and saveButtonText read the same string. This one titles the progress dialog, and
		 * the other prefixes every result line.
		 */
		public String saveLabel = resources.getString(R.string.btn_save);
		public String savingMessage = resources.getString(R.string.toast_saving);
		public String saveButtonText = resources.getString(R.string.btn_save);
		public YesNoDialog progressDialog = null;
		public DatabaseHelper.TaskTable.TaskData task = null;

		/**
		 * Call this before execute(). The LevDbSync is created once and kept on the outer helper,
		 * so later saves reuse it. It returns this so it can be chained with the constructor.
		 */
		public SaveTask withTask(DatabaseHelper.TaskTable.TaskData task) {
			this.task = task;
			if (dbHelper == null)
				dbHelper = new LevDbSync(app.connectionFlags, app);
			return this;

		}

		/**
		 * Runs on the UI thread before doInBackground. It builds the dialog from the save label,
		 * the saving message, the close-button text and app.mainActivity, then shows its progress
		 * bar. If building fails, the error is logged and progressDialog stays null, which makes
		 * onPostExecute skip every dialog update.
		 */
		@Override
		public void onPreExecute() {
			String Tag1 = TAG + ".DB_TMM_Save_Task.onPreExecute: ";
			try {
				this.progressDialog = new YesNoDialog(
						saveLabel,
						null,
						savingMessage,
				null,
				null,
						null,
						resources.getString(R.string.btn_close),
						null,
				null,
				null,
						app.mainActivity,
				null);
				this.progressDialog.progressBar.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				app.logError(Tag1, e, null);
			}
		}

		/**
		 * Runs off the UI thread, so it touches only the database helper and strings, never the
		 * dialog. It returns null when the write produced a non-null result. Otherwise it returns
		 * a localized message for one of these cases: save already running, missing task or
		 * helper, no network, no database result, or an exception.
		 */
		@Override
		public Object doInBackground(Object[] params) {
			String Tag1 = TAG + ".DB_TMM_Save_Task.doInBackground: ";
			// Records whether this call claimed saveInProgress, so the finally block undoes only
			// its own claim. A call that bailed out because another save was running must neither
			// clear the flag nor close that save's connection.
			boolean ownsSave = false;

			try {
				if (saveInProgress)
					return resources.getString(R.string.toast_save_in_progress);
				else {
					saveInProgress = true;
					ownsSave = true;
				}
	
				// Checked after claiming the flag, so these early returns still pass through
				// finally, which closes the connection and frees the flag. A null dbHelper here
				// means execute() ran without withTask.
				if (task == null || dbHelper == null)
					return resources.getString(R.string.toast_internal_error);
				if (!dbHelper.checkConnection(Tag1))
					return resources.getString(R.string.toast_no_network);
				// The task's current recordId, its name and its full data go to the service in one
				// call.
				result = dbHelper.insertOrUpdateTaskTemplate(task.recordId, task.name, task);

				// A positive code counts as success. The returned record id is copied into the
				// caller's task object and the templates are synced. A zero or negative code is
				// left for onPostExecute to show with the reply's own text.
				if (result != null && result.code > 0) {
					task.recordId = result.recordId;
					dbHelper.syncTaskTemplates();
				}

				// Only a missing reply is reported here; a non-null reply with code <= 0 still
				// returns null.
				if (result == null )
					return resources.getString(R.string.toast_problem_database);	

				return null;

			} catch (Exception e) {
				// Any exception, including one from checkConnection or the sync, is logged and
				// reported as a network problem.
				app.logError(Tag1, e, null);
				return resources.getString(R.string.toast_problem_network);
			} finally {

				// Reached on every exit after the flag was claimed, including the early returns
				// and the catch.
				if (ownsSave) {
					if (dbHelper != null) dbHelper.closeConnection(Tag1);
					saveInProgress = false;
				}
			}
		}


		/**
		 * Runs on the UI thread. The parameter shadows the result field. A non-null string from
		 * doInBackground is shown as is. Otherwise the field is read, and it is non-null at that
		 * point because doInBackground returns null only past its null-reply check. Each branch
		 * writes "<save text>: <message>" into the dialog's first content line.
		 */
		@Override
		public void onPostExecute(Object result) {	
			String Tag1 = TAG + ".DB_TMM_Save_Task.onPostExecute: ";

			try {
				// The spinner is hidden whenever the dialog is still open, whatever the outcome,
				// before any text is chosen.
				if (progressDialog != null && !progressDialog.dismissed)
					progressDialog.progressBar.setVisibility(View.GONE);
	
				if ((String)result != null) {
					String textString = String.format("%s: %s", saveButtonText, (String)result);
					// The text is built first but dropped if the dialog was never created or the
					// user already closed it.
					if (progressDialog == null || progressDialog.dismissed) return;
					progressDialog.contentText1.setText(textString);
					progressDialog.contentText1.setVisibility(View.VISIBLE);
	       			return;
	       		}
				
	       		else if (this.result.code <= 0) {
					// For example, a reply with code 0 shows the save text followed by the reply's
					// own text.
					String textString = String.format("%s: %s", saveButtonText, this.result.text);
					if (progressDialog == null || progressDialog.dismissed) return;
					progressDialog.contentText1.setText(textString);
					progressDialog.contentText1.setVisibility(View.VISIBLE);
	       			return;
	       		}
	       		
	       		else {			
					// A code above zero shows the save text followed by the OK string.
					String textString = String.format("%s: %s", saveButtonText, resources.getString(R.string.btn_ok));
					if (progressDialog == null || progressDialog.dismissed) return;
					progressDialog.contentText1.setText(textString);
					progressDialog.contentText1.setVisibility(View.VISIBLE);

	       		}
			} catch (Exception e) {
				// A failure while filling the dialog falls back to a generic results message,
				// still only while the dialog is open, and is then logged.
				if (progressDialog != null && !progressDialog.dismissed) {
					progressDialog.contentText1.setText(resources.getString(R.string.toast_problem_results));
					progressDialog.contentText1.setVisibility(View.VISIBLE);
				}
				app.logError(Tag1, e, null);
			} 
		}
	}

	/**
	 * A static final constant, so it is set before any instance exists; the constructor and the
	 * tasks above can use it despite its later position.
	 */
	private static final String TAG = "TaskHelper";
	public  static final int DEFAULT_ID = 0;

	static {
		Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Returns a new task copied from the earliest-scheduled stored row with this group's id and
	 * preset id. It returns null when the task table is missing, no row matches, or any step
	 * throws.
	 */
	public DatabaseHelper.TaskTable.TaskData scheduleNowOnce(LevActivity_Main.MobilityGroup group, Integer presetId, Long activeFlag, Long nextScheduled) {
		String Tag0 = String.format("%s.setActorObjectTaskScheduleNowOnce: ", TAG);
		String queryString = null;
		// Ascending order puts the row with the smallest NextScheduled_ms first, and only that
		// first row is read.
		String sortOrder = "NextScheduled_ms ASC";
		Cursor c = null;
		DatabaseHelper.TaskTable.TaskData tasks = null;
		DatabaseHelper.TaskTable.TaskData task = null;

		try {
			if (app.database.taskTable != null) {
				// earliest scheduled task of this preset in the group
				queryString = String.format(app.locale, "RegGroupID=%d AND TaskPreset=%d", group.groupId.intValue(), presetId);
				c = app.database.taskTable.query(queryString, sortOrder, null);

				// No match leaves task null, which is then returned.
				if (c.moveToFirst()) {
					c.getCount();
					tasks = app.database.taskTable.readRow(c);

					//create Task for Task entry in Group
					task = app.database.taskTable.createTask(group, tasks.name,
							tasks.icon, tasks.presetId);
					task.label1 = tasks.label1;
					task.label2 = tasks.label2;
					task.startLabel = tasks.startLabel;
					task.cancelLabel = tasks.cancelLabel;
					task.nearPlaceLabel = tasks.nearPlaceLabel;
					task.progress1Label = tasks.progress1Label;
					task.progress2Label = tasks.progress2Label;
					task.progress3Label = tasks.progress3Label;
					task.completeLabel = tasks.completeLabel;
					task.estCompleteLabel = tasks.estCompleteLabel;
					task.photoLabel = tasks.photoLabel;
					task.signatureLabel = tasks.signatureLabel;
					task.stringLabel = tasks.stringLabel;
					task.doubleLabel = tasks.doubleLabel;
					task.longLabel = tasks.longLabel;
					task.label3 = tasks.label3;
					task.label4 = tasks.label4;
					task.label5 = tasks.label5;
					task.label6 = tasks.label6;
					task.label7 = tasks.label7;
					task.label8 = tasks.label8;
					task.label9 = tasks.label9;
					task.label10 = tasks.label10;
					task.label11 = tasks.label11;
					task.label12 = tasks.label12;
					// The timestamp comes from the shared DateUtils, not from the row.
					task.createdAt = config.nowMillis();
					// that stamp is the one-off task's start (and end), which its row in the tasks section reads
					task.startMillis = task.endMillis = task.createdAt;
					// Notes are not carried over from the template.
					task.notes = null;
					// Order matters here. Bit 2 is ORed into the template's flags before
					// clearFlags applies the mask, and 0x40 is ORed in afterwards, so 0x40 is set
					// in the result whatever the mask clears. The row object's own flags field is
					// left unchanged.
					task.flags = Lev_ThisApplication.clearFlags(tasks.flags | 2L, 4611686018427388412L) | 0x40L;
					// Derived from the new flags: 1 when hasAnyFlagLong reports a match against
					// 192, which is 0x40 plus 0x80, and 0 otherwise.
					task.activeFlag = Lev_ThisApplication.hasAnyFlagLong(task.flags, 192L) ? 1L : 0L;
					task.groupOrder = tasks.groupOrder;
					task.taskOrder = tasks.taskOrder;
					// Only nextScheduled comes from the caller; group order, task order and group
					// id are copied from the row.
					task.nextScheduled = nextScheduled;
					task.groupId = tasks.groupId;
					task.refresh(task);
				}
			}

		} catch (Exception e) {
	  		this.app.logError(Tag0, e, null);
		} finally {
			// The cursor is closed on every path, including when moveToFirst finds nothing or
			// copying throws.
			if (c != null) c.close();
		}

		return task;
	}

	/**
	 * Generic builder that takes the name, icon and id from the caller. With null taskData, a new
	 * task is created from those values and given the default action labels. With an existing
	 * task, updateTask receives the group, icon and id but not the name, so the name only matters
	 * on creation. Either way the fixed bits below are ORed in.
	 */
	public DatabaseHelper.TaskTable.TaskData buildPreset(String name, String iconName, int id, LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, name, iconName, id);
			// Only the action labels are filled here; label1 to label12 keep whatever createTask
			// gave them.
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else app.database.taskTable.updateTask(taskData, group, iconName, id);

		// preset feature flags
		taskData.flags |= 0x800L;
		// ORing only adds bits, so any bit already set stays set, and running the builder again on
		// its own output leaves flags unchanged. This set of eight bits matches the one
		// customAllPreset uses.
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x8000L;
		taskData.flags |= 0x8000000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x40000000L;
		taskData.flags |= 0x80000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 1 with a fixed icon, and its complete action is labelled with the OK string.
	 * Unlike every other preset builder here, it ORs in no flag bits, so flags stay as createTask
	 * or updateTask left them.
	 */
	public DatabaseHelper.TaskTable.TaskData alarmClockPreset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_alarmclock), "emoji_task_activity_91a_alarmclock_48", 1L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.btn_ok);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group,  "emoji_task_activity_91a_alarmclock_48", 1L);

		return taskData;
	}

	/**
	 * Preset id 0 with a tools icon. On top of the defaults it adds 0x800, 0x1000 and 0x40000.
	 * Every preset builder except the alarm clock one sets 0x40000.
	 */
	public DatabaseHelper.TaskTable.TaskData customPreset1(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_custom1), "emoji_task_activity_86_tools_48", 0L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group, "emoji_task_activity_86_tools_48", 0L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 999 with a list icon; it ORs in the same eight bits as buildPreset.
	 */
	public DatabaseHelper.TaskTable.TaskData customAllPreset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_custom_all), "emoji_task_activity_84_list_48", 999L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group, "emoji_task_activity_84_list_48", 999L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x8000L;
		taskData.flags |= 0x8000000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x40000000L;
		taskData.flags |= 0x80000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 101. Unlike most presets, it adds neither 0x800 nor 0x1000, only 0x8000000,
	 * 0x20000000 and 0x40000.
	 */
	public DatabaseHelper.TaskTable.TaskData patientDocumentPreset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_patient_document), "emoji_task_activity_84a_examine_document_48", 101L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group, "emoji_task_activity_84a_examine_document_48", 101L);

		// preset feature flags
		taskData.flags |= 0x8000000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 102. It uses the same icon as pillPreset (id 2), so only the id and name tell the
	 * two apart. It carries the largest flag set here, including 0x10000 and 0x20000, which no
	 * other builder sets.
	 */
	public DatabaseHelper.TaskTable.TaskData prescribePreset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_patient_prescribe), "emoji_task_care_181_medicine2_48", 102L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group,"emoji_task_care_181_medicine2_48", 102L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x8000L;
		taskData.flags |= 0x10000L;
		taskData.flags |= 0x20000L;
		taskData.flags |= 0x8000000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 111. The three survey builders differ only in name string, icon and id, and all
	 * three OR in the same five bits.
	 */
	public DatabaseHelper.TaskTable.TaskData survey1Preset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_patient_survey1), "emoji_task_activity_118_one_48", 111L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group,"emoji_task_activity_118_one_48", 111L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x80000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 112, with the same defaults and the same five bits as survey1Preset.
	 */
	public DatabaseHelper.TaskTable.TaskData survey2Preset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_patient_survey2), "emoji_task_activity_119_two_48", 112L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group,"emoji_task_activity_119_two_48", 112L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x80000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 113, with the same defaults and the same five bits as survey1Preset.
	 */
	public DatabaseHelper.TaskTable.TaskData survey3Preset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_patient_survey3), "emoji_task_activity_120_three_48", 113L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.edittask_label_action_complete);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group,"emoji_task_activity_120_three_48", 113L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x1000L;
		taskData.flags |= 0x20000000L;
		taskData.flags |= 0x80000000L;
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 2. Its complete action is labelled with the confirm string, and it ORs in only
	 * 0x40000.
	 */
	public DatabaseHelper.TaskTable.TaskData pillPreset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_pill), "emoji_task_care_181_medicine2_48", 2L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.btn_confirm);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group, "emoji_task_care_181_medicine2_48", 2L);

		// preset feature flags
		taskData.flags |= 0x40000L;
		return taskData;
	}

	/**
	 * Preset id 3. Cancel and complete are labelled with the no and yes strings, so the two
	 * actions read as an answer to the question. It adds 0x800 and 0x40000.
	 */
	public DatabaseHelper.TaskTable.TaskData questionPreset(LevActivity_Main.MobilityGroup group, DatabaseHelper.TaskTable.TaskData taskData) {
		Double appVersion = Lev_ThisApplication.appVersion;

		if (taskData == null) {
			taskData = app.database.taskTable.createTask(group, resources.getString(R.string.edittask_preset_question), "emoji_task_activity_93_question_48", 3L);
			taskData.startLabel = resources.getString(R.string.edittask_label_action_start);
			taskData.cancelLabel = resources.getString(R.string.btn_no);
			taskData.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
			taskData.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
			taskData.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
			taskData.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
			taskData.completeLabel = resources.getString(R.string.btn_yes);
			taskData.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
			taskData.photoLabel = resources.getString(R.string.edittask_label_action_photo);
			taskData.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
			taskData.stringLabel = resources.getString(R.string.edittask_label_action_string);
			taskData.doubleLabel = resources.getString(R.string.edittask_label_action_double);
			taskData.longLabel = resources.getString(R.string.edittask_label_action_long);
		}
		else
			app.database.taskTable.updateTask(taskData, group,"emoji_task_activity_93_question_48", 3L);

		// preset feature flags
		taskData.flags |= 0x800L;
		taskData.flags |= 0x40000L;
		return taskData;
	}
}
