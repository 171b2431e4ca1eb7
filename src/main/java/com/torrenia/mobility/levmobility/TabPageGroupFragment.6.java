package com.torrenia.mobility.levmobility;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Fragment for one group's tab page. Each inner task wraps one group call on adapter and refuses
 * to start while its own busy flag is set. The pattern is: spinner on, a background call, spinner
 * off, then a status or count update.
 */
public class TabPageGroupFragment extends androidx.fragment.app.o_2 {
    public static final int CLASS_ID = 0;

    public TabPageGroupHeader groupHeader;
    public LevActivity_Main.MobilityGroup groupInfo;
    public Long groupId;
    /**
     * Every task calls checkConnection and release on this, so it must be set before any task
     * runs. release sits in a finally block and runs on every path, even when the call was refused
     * as already in progress.
     */
    public LevDbSync adapter = null;
    public int endIndex = 0;
    /**
     * Only the copy on groupInfo.tabPage is read here, by the invite-create task. Null and
     * non-zero values refresh the group section; exactly 0 refreshes the cards section.
     */
    public Long lastEventTime = null;

    public ProgressBar groupProgress;

    /**
     * Passed as the link to remove by the link-delete task.
     */
    public BillingModule.GroupLinkTable.GroupLinkInfo currentEvent;

    // "request in progress" flags, one per background task
    public boolean hasStories;
    public boolean isDiary;
    public boolean isDragging;
    public boolean hasTasks;
    public boolean hasLinks;
    public boolean hasPlaces;
    public boolean isEditing;
    public boolean isSyncingGroup;

    /**
     * Read from background threads to fetch the toast strings that become error messages.
     */
    public Resources resources;
    public Lev_ThisApplication app;
    /**
     * Its hint is the prefix of every error shown after a task fails.
     */
    public TextView statusText;

    /**
     * Deletes the group link in currentEvent. It is guarded by isDiary, and on success it may
     * queue MemberIconGridClickTask.
     */
    public class DB_TMM_GroupLinkDelete_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupLinkDelete_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            // Without a main activity the spinner is not shown. onPostExecute makes the same check
            // and skips the whole UI update.
            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // execute must be given an actual String[]. A plain Object[], such as raw varargs of
            // strings, throws ClassCastException here, before the try.
            String[] args = (String[]) params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupLinkDelete_Task.doInBackground: ";
            String errorMessage = null;

            try {
                // The flag is tested and set on the worker thread. It is set before the connection
                // check, so a second delete started during the call gets the in-progress message
                // instead.
                if (isDiary) {
                    errorMessage = resources.getString(R.string.toast_grouplink_delete_in_progress);
                } else {
                    isDiary = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupLinkDelete(groupInfo, currentEvent);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            // Cleared after release, so the next delete can start.
            isDiary = false;

            // Null means the call ran and result is set. Any other value is a message to show, and
            // result may then be null or left from an earlier run.
            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupLinkDelete_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                // The text becomes "<hint>: <message>". A hint of "Group" and a message of "No
                // network" give "Group: No network". With no hint the text starts with ": ".
                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    // A code of 0 or below counts as not done. Both branches show noteText, and
                    // only a positive code goes on to the follow-up.
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);

                        // The grid task is queued only when the device arrangement is enabled.
                        if (app.mainActivity != null
                                && groupHeader.deviceArrangement.enabled) {
                            // post queues the task on the UI thread's message queue, so it runs
                            // after this callback returns.
                            groupHeader.rootView.post(new MemberIconGridClickTask(DB_TMM_GroupLinkDelete_Task.this, logTag));
                        }
                    }
                }
            } catch (Exception e) {
                // UI failures are logged and swallowed, so the spinner has already been hidden
                // when this is reached.
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Creates a member invite for groupInfo, guarded by isDragging. On success it rebuilds the
     * visible section and the group list.
     */
    public class DB_TMM_GroupInviteCreate_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteCreate_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteCreate_Task.doInBackground: ";
            String errorMessage = null;

            try {
                // Same test-and-set pattern as the link delete, using isDragging.
                if (isDragging) {
                    errorMessage = resources.getString(R.string.toast_invite_create_in_progress);
                } else {
                    isDragging = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupMemberInviteCreate(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            isDragging = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteCreate_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    // The success and failure branches differ only in the refresh that follows.
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);

                        // All sections are hidden first, so only the one refreshed below is shown.
                        groupInfo.tabPage.groupHeader.hideAllSections();
                        // With lastEventTime null or non-zero, the group section is refreshed.
                        // With exactly 0, the cards section is refreshed instead.
                        Long tabPageLastEventTime = groupInfo.tabPage.lastEventTime;
                        if (tabPageLastEventTime == null) {
                            groupInfo.tabPage.groupHeader.groupSection.refresh();
                        } else if (tabPageLastEventTime.longValue() == 0L) {
                            groupInfo.tabPage.groupHeader.cardsSection.refresh();
                        } else {
                            groupInfo.tabPage.groupHeader.groupSection.refresh();
                        }
                        // The invite-create and invite-accept tasks pass true here. The deny,
                        // member-delete and invite-delete tasks pass false.
                        refreshGroupList(true);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Accepts a pending invite for groupInfo, guarded by hasLinks. A positive code refreshes the
     * group list.
     */
    public class DB_TMM_GroupInviteAccept_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteAccept_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteAccept_Task.doInBackground: ";
            String errorMessage = null;

            try {
                // Same test-and-set pattern, using hasLinks.
                if (hasLinks) {
                    errorMessage = resources.getString(R.string.toast_invite_accept_in_progress);
                } else {
                    hasLinks = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupInviteAccept(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            hasLinks = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteAccept_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                        refreshGroupList(true);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Denies a pending invite for groupInfo, guarded by hasTasks. A positive code refreshes the
     * group list with false.
     */
    public class DB_TMM_GroupInviteDeny_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDeny_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDeny_Task.doInBackground: ";
            String errorMessage = null;

            try {
                // Same test-and-set pattern, using hasTasks.
                if (hasTasks) {
                    errorMessage = resources.getString(R.string.toast_invite_deny_in_progress);
                } else {
                    hasTasks = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupInviteDeny(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            hasTasks = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDeny_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                        refreshGroupList(false);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Deletes a member id from groupInfo, guarded by isEditing. Unlike the other tasks, it shows
     * the server's result.text instead of noteText.
     */
    public class DB_TMM_GroupMemberDelete_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupMemberDelete_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupMemberDelete_Task.doInBackground: ";
            String errorMessage = null;

            try {
                // app.isWaiting picks the "user" wording over the "member" wording. The same
                // switch picks the dialog title below.
                if (isEditing) {
                    errorMessage = app.isWaiting ? resources.getString(R.string.toast_user_delete_in_progress) : resources.getString(R.string.toast_member_delete_in_progress);
                } else {
                    // Same test-and-set pattern, using isEditing.
                    isEditing = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupMemberIdDelete(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            isEditing = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupMemberDelete_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    // On a code of 0 or below, result.text is shown both in countView and in a
                    // dialog whose only button label is Close.
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(result.text);

                        // The dialog is constructed with app.mainActivity and not kept in a field.
                        new YesNoDialog(
                                app.isWaiting ? resources.getString(R.string.yesno_delete_user) : resources.getString(R.string.yesno_delete_member),
                                null,
                                result.text,
                                null, null, null,
                                resources.getString(R.string.btn_close), null, null, null,
                                app.mainActivity, null
                        );
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(result.text);
                        // The list is refreshed only after a positive code.
                        refreshGroupList(false);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Clears the invite id on groupInfo, guarded by hasPlaces. A positive code refreshes the group
     * list with false.
     */
    public class DB_TMM_GroupInviteDelete_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDelete_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDelete_Task.doInBackground: ";
            String errorMessage = null;

            try {
                // Same test-and-set pattern, using hasPlaces.
                if (hasPlaces) {
                    errorMessage = resources.getString(R.string.toast_invite_delete_in_progress);
                } else {
                    hasPlaces = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupInviteIdClear(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            hasPlaces = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDelete_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                        refreshGroupList(false);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }
}
