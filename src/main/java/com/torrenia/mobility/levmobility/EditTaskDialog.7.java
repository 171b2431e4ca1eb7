package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.trustedelderlycare.R;
import com.torrenia.mobility.levmobility.ClockSource;
import app.helpers.LevAlertDialog;

/**
 * A dialog to edit, save or delete a task.
 */
public class EditTaskDialog
{
	// External references
	public Context context;
	public Resources resources;
	public LevDbSync databaseHelper = null;
	public final Lev_ThisApplication app;
	public final ClockSource formatter;
	public TabPageGroupFragment dispatcher;
	public BillingModule.TaskTable.TaskData task;
	public BillingModule.PlaceTable.PlaceRow endGeofence = null;
	public boolean changed = false;
	public boolean dayAdjusted;
	public boolean saveInProgress, callMade, notificationShown;		// Background work in progress
	// User field refs
	public LinearLayout contactRow, titleRow, addressRow, detailRow, durationBoxRow;
	public ToggleButton allDayToggle, notifyOffToggle, cancelToggle;
	public TextView titleText,	addressText, detailText, deleteTaskText;
	public EditText doublePromptEdit;
	// Layouts and buttons
	public LinearLayout
			footerPanel, contentPanel, editPanel, buttonRow, advancedPanel;
	public ImageView secondaryImage;
	public ImageView emojiTileImage;
	public LevAlertDialog buttonPanel;		// Prompter buttons
	// Remaining fields
	public ProgressBar progressBar;
	public TextView headerText, errorText;			// Prompt messaging
	public String lastEditValue, arrivePrompt, contactName, contactPhone;				// State variables
	public View contentView;

	/**
	 * Visibility of a detail field: shown when the all-day toggle or the given toggle is checked
	 */
	public final int toggleVisibility( ToggleButton detailToggle )
	{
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
		public BillingModule.PlaceTable.PlaceRow task = null;
		/**
		 * Field initializers read the outer resources when the task object is constructed, so
		 * resources must be set before any of these tasks is created.
		 */
		public String savingMessage = resources.getString(R.string.toast_saving),
				saveLabel = resources.getString(R.string.btn_save);

		@Override
		public void onPreExecute()
		{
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
				// Captured on the UI thread before the background step starts. A null endGeofence
				// makes doInBackground skip the update and report success.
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
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Update_PlaceSMS_Task" + ".doInBackground: ";
			DbTmmService.CallResult action;
			String errorResponse = null;
			try
			{
				// notificationShown keeps a second run from updating while one is active. That run
				// gets the in-progress message instead.
				if (notificationShown)
					errorResponse = resources.getString(R.string.toast_save_in_progress);
				else
				{
					notificationShown = true;
					if (!databaseHelper.checkConnection(logHandle))
						errorResponse = resources.getString(R.string.toast_no_network);
					else
					{
						BillingModule.PlaceTable localPlaces = app.database.places;
						if (localPlaces != null && task != null)
						{
							// The chained assignments copy the contact onto the place and also
							// into lastEditValue and arrivePrompt.
							task.contactName = lastEditValue = contactName;
							task.contactPhone = arrivePrompt = contactPhone;
							//  Update
							action = databaseHelper.insertOrUpdateGroupPlace(task.groupId, task.groupName, task);
							// A non-null result removes the row from the local places table. A
							// null result leaves it there and reports a database problem.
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
				// Runs on every path, including the in-progress and no-network returns, where no
				// call was made.
				databaseHelper.releaseConnection(logHandle);
			}
			// Cleared after the connection is released, whether the call succeeded, failed or
			// threw.
			notificationShown = false;
			return errorResponse;
		}

		@Override
		public void onPostExecute(Object message)
		{
			// The background step returns either a message string or null, and null means success.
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
					// The hint set in onPreExecute labels the message, so hint H and message M
					// give "H: M". A null hint gives ": M".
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
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
		 * writes visible on the UI thread.
		 */
		public DbTmmService.CallResult result;
		public String deletingMessage = resources.getString(R.string.toast_deleting),
				deleteLabel = resources.getString(R.string.btn_delete);

		@Override
		public void onPreExecute()
		{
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
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Delete_Task" + ".doInBackground: ";
			String errorResponse = null;
			try
			{
				if (callMade)
					errorResponse = resources.getString(R.string.toast_delete_in_progress);
				else
				{
					callMade = true;
					if (!databaseHelper.checkConnection(logHandle))
						errorResponse = resources.getString(R.string.toast_no_network);
					else
					{
						// Delete passes a null place id. The save path maps a null place id to
						// action 203, the code recorded below.
						result = databaseHelper.saveTaskRecord(task.recordId, null, task);
						// A code above zero means the server accepted the call. The new record id
						// is then copied back onto the task.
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
					// The background step returns null only after a non-null result, so result is
					// set whenever this branch runs.
					errorText.setVisibility(View.VISIBLE);						// Acknowledge success
					CharSequence statusTitle = errorText.getHint();
					String statusDescription = "";
					if (statusTitle != null)
						statusDescription = statusTitle.toString();
					statusMessage = statusDescription.concat(" ").concat(resources.getString(R.string.btn_ok));
					errorText.setText(statusMessage);
					// Must be cleared before the close click below, because performClick runs the
					// close listener immediately.
					changed = false;														// Ignore edit warnings
					buttonPanel.closeButton.performClick();									// Acknowledge success
				}
				else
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

	/**
	 * Save current task at server.
	 */
	public class TaskSaveTask extends AsyncTask
	{
		public DbTmmService.CallResult result;
		public String savingMessage = resources.getString(R.string.toast_saving),
				saveLabel = resources.getString(R.string.btn_save);

		@Override
		public void onPreExecute()
		{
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
						// Computed before the save because the save overwrites recordId. With no
						// record id the action is 201. With a record id but no place id it is 203,
						// and with both it is 202.
						taskAction = task.recordId == null
								? 201 : task.placeId == null
								? 203 : 202;
						// result keeps the same object for onPostExecute, and saveResult is the
						// local copy checked here.
						result = saveResult = databaseHelper.saveTaskRecord(task.recordId, task.placeId, task);
						if (saveResult != null && saveResult.code > 0)
						{
							task.recordId = saveResult.recordId;
							// The action is recorded only when the app is not logged in and the
							// task still has no record id after the assignment above.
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
			String caller = (String) message;
			String logHandle = "Dialog_EditTask" + ".DB_TMM_Save_Task" + ".onPostExecute: ";
			String statusMessage;
			try
			{
				progressBar.setVisibility(View.GONE);
				headerText.setVisibility(View.GONE);
				buttonPanel.yesButton.setVisibility(View.GONE);
				buttonPanel.noButton.setVisibility(View.GONE);
				// Unlike delete, a save hides the detail and delete texts but leaves buttonRow as
				// it was.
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
				// A failure while updating the views is shown in headerText with the generic
				// results message.
				statusMessage = resources.getString(R.string.toast_problem_results);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(statusMessage);
				app.logError(logHandle, e, null);
			}
		}

	}

}
