package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Fragment for one group tab. Its three AsyncTasks block, unblock and publish the group link
 * through the shared adapter and report the outcome in statusText or countView.
 */
public class TabPageGroupFragment extends androidx.fragment.app.o_2 {
	public static final int DEFAULT_TIMEOUT = 0;
	public GroupSectionRenderer groupHeader;
	public GroupLinkModel.GroupLinks.GroupLinkInfo currentEvent;
	public Resources resources;
	public TextView statusText;
	public LevActivity_Main.MobilityGroup groupInfo;
	public Long groupId;
	public Lev_ThisApplication app;
	public int endIndex = 0;
	public LevDbSync adapter = null;

	/**
	 * Each flag marks one operation as running: blocking for block, isSyncingGroup for unblock,
	 * hasStories for publish. A task that finds its flag already set returns the matching "in
	 * progress" message without calling the adapter.
	 */
	public boolean isSyncingGroup;
	public boolean blocking;
	public boolean hasStories;
	public boolean hasMember;

	public class GroupLinkBlockTask extends AsyncTask<String, String, String> {

		public LevDbBase.SaveResult result;

		/**
		 * Returns null on success or a localized message on failure. onPostExecute depends on
		 * that, because a null return means the result field was set to a non-null SaveResult.
		 */
		@Override
		public String doInBackground(String... args) {
			String returnError = null;
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkBlock_Task.doInBackground: ";
			try {
				if (blocking) {
					returnError = resources.getString(R.string.toast_grouplink_block_in_progress);
				} else {
					blocking = true;
					if (!adapter.checkConnection(caller)) {
						returnError = resources.getString(R.string.toast_no_network);
					} else {
						result = adapter.groupLinkBlock(groupInfo, currentEvent);
						if (result == null) {
							returnError = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			} catch (Exception e) {
				returnError = resources.getString(R.string.toast_problem_network);
				app.logError(caller, e, null);
			} finally {
				// Runs on every path, including when checkConnection returned false or threw.
				adapter.releaseConnection(caller);
			}
			// Cleared only after the connection has been released.
			blocking = false;
			return returnError;
		}

		@Override
		public void onPreExecute() {
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkBlock_Task.onPreExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.TRUE);
			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}

		/**
		 * The String parameter is the error message from doInBackground and hides the result
		 * field. this.result is the SaveResult.
		 */
		@Override
		public void onPostExecute(String result) {

			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkBlock_Task.onPostExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			// With no main activity the task ends here: the spinner stays up and no outcome is
			// shown.
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.FALSE);
				if (result != null) {
					statusText.setVisibility(View.VISIBLE);
					CharSequence hint = statusText.getHint();
					// The hint acts as a label, so hint "Status" and message "No network" give
					// "Status: No network". A null hint gives ": No network".
					String txt = hint == null ? "" : hint.toString();
					txt += ": ";
					txt += result;
					statusText.setText(txt);
					return;
				}
				groupInfo.countView.setVisibility(View.VISIBLE);
				groupInfo.countView.setText(groupInfo.noteText);
				// Only reached when the returned message was null, so this.result is non-null
				// here.
				if (this.result.code > 0) {
					if (app.mainActivity != null) {
						// The follow-up runs only while the device item is attached. Posting it to
						// rootView queues it on the UI thread after this callback returns.
						if (groupHeader.deviceItem.attached) {
							groupHeader.rootView.post(new MemberGridClickRunnable(this, caller));
						}
					}
				}

			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}
	}
	/**
	 * Same flow as the block task, guarded by isSyncingGroup and calling groupLinkUnblock.
	 */
	public class GroupLinkUnblockTask extends AsyncTask<String, String, String> {

		public LevDbBase.SaveResult result;

		@Override
		public String doInBackground(String... args) {
			String returnError = null;
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkUnBlock_Task.doInBackground: ";
			try {
				if (isSyncingGroup) {
					returnError = resources.getString(R.string.toast_grouplink_unblock_in_progress);
				} else {
					isSyncingGroup = true;
					if (!adapter.checkConnection(caller)) {
						returnError = resources.getString(R.string.toast_no_network);
					} else {
						result = adapter.groupLinkUnblock(groupInfo, currentEvent);
						if (result == null) {
							returnError = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			} catch (Exception e) {
				returnError = resources.getString(R.string.toast_problem_network);
				app.logError(caller, e, null);
			} finally {
				adapter.releaseConnection(caller);
			}
			isSyncingGroup = false;
			return returnError;
		}

		@Override
		public void onPreExecute() {
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkUnBlock_Task.onPreExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.TRUE);
			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}

		@Override
		public void onPostExecute(String result) {

			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkUnBlock_Task.onPostExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.FALSE);
				if (result != null) {
					statusText.setVisibility(View.VISIBLE);
					CharSequence hint = statusText.getHint();
					String txt = hint == null ? "" : hint.toString();
					txt += ": ";
					txt += result;
					statusText.setText(txt);
					return;
				}
				groupInfo.countView.setVisibility(View.VISIBLE);
				groupInfo.countView.setText(groupInfo.noteText);
				if (this.result.code > 0) {
					if (app.mainActivity != null) {
						if (groupHeader.deviceItem.attached) {
							groupHeader.rootView.post(new MemberIconGridClickTaskC(this, caller));
						}
					}
				}

			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}
	}
		/**
		 * Same flow as the block task, guarded by hasStories and calling groupLinkPublish without
		 * currentEvent.
		 */
		public class GroupLinkPublishTask extends AsyncTask<String, String, String> {

		public LevDbBase.SaveResult result;

		@Override
		public String doInBackground(String... args) {
			String returnError = null;
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkPublish_Task.doInBackground: ";
			try {
				if (hasStories) {
					returnError = resources.getString(R.string.toast_grouplink_publish_in_progress);
				} else {
					hasStories = true;
					if (!adapter.checkConnection(caller)) {
						returnError = resources.getString(R.string.toast_no_network);
					} else {
						result = adapter.groupLinkPublish(groupInfo);
						if (result == null) {
							returnError = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			} catch (Exception e) {
				returnError = resources.getString(R.string.toast_problem_network);
				app.logError(caller, e, null);
			} finally {
				adapter.releaseConnection(caller);
			}
			hasStories = false;
			return returnError;
		}

		@Override
		public void onPreExecute() {
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkPublish_Task.onPreExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.TRUE);
			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}

		@Override
		public void onPostExecute(String result) {

			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkPublish_Task.onPostExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.FALSE);
				if (result != null) {
					statusText.setVisibility(View.VISIBLE);
					CharSequence hint = statusText.getHint();
					String txt = hint == null ? "" : hint.toString();
					txt += ": ";
					txt += result;
					statusText.setText(txt);
					return;
				}
				groupInfo.countView.setVisibility(View.VISIBLE);
				groupInfo.countView.setText(groupInfo.noteText);
				if (this.result.code > 0) {
					// After a successful publish, every section of the group tab's header is
					// hidden before the follow-up is posted.
					groupInfo.tabPage.groupHeader.hideAllSections();
					groupInfo.tabPage.groupHeader.deviceItem.allHidden();
					if (app.mainActivity != null) {
						if (groupHeader.deviceItem.attached) {
							groupHeader.rootView.post(new MemberIconGridClickTaskB(this, caller));
						}
					}
				}

			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}
	}

}
