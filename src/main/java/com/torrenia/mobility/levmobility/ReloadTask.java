package com.torrenia.mobility.levmobility;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

import app.helpers.LocaleHelper;

/**
 * Built once the device label of a joining member is saved: asks for the six-digit invite key on
 * the numeric keypad, sends it with LevDbSync.groupInviteJoin (which reads it from the new group
 * page's groupId) and, once the device is a member, reloads the groups from the server the same
 * way as the main screen's reload button. A refused key shows the server's text and the keypad
 * again. Nothing happens without the main screen.
 */
public class ReloadTask {
    public final Lev_ThisApplication app;
    public LinkGroupJoinDialog keyDialog;
    public DbTmmService.CallResult result;

    public ReloadTask() {
        app = (Lev_ThisApplication) LocaleHelper.appContext.getApplicationContext();
        if (app.mainActivity == null) return;
        keyDialog = new LinkGroupJoinDialog() {
            @Override
            public void joinClick() {
                String key = keypad.valueView.getText().toString();
                if (joinInProgress || key.length() == 0) return;
                joinInProgress = true;
                app.eventManager.groupId = Long.valueOf(key);
                new InviteJoinTask().execute("");
            }
        };
        ((TextView) keyDialog.joinDialog.contentView.findViewById(R.id.tvTitleText)).setText(R.string.menu_joingroup);
        keyDialog.txtJoinInstructions.setText(R.string.joingroup_instructions);
        keyDialog.joinDialog.positiveButton.setText(R.string.menu_joingroup);
    }

    public class InviteJoinTask extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
            keyDialog.keypad.keypadLayout.setVisibility(View.GONE);
            keyDialog.joinDialog.positiveButton.setVisibility(View.GONE);
            keyDialog.txtError.setVisibility(View.GONE);
            keyDialog.progressBar.setVisibility(View.VISIBLE);
        }

        /** The error text when no result came back, else null. */
        @Override
        public String doInBackground(String... params) {
            String tag = "ReloadTask.InviteJoinTask.doInBackground: ";
            try {
                if (!keyDialog.database.connect(tag)) return app.getString(R.string.toast_no_network);
                result = keyDialog.database.groupInviteJoin();
                return result == null ? app.getString(R.string.toast_problem_database) : null;
            } catch (Exception ex) {
                app.logException(tag, ex, null);
                return app.getString(R.string.toast_problem_network);
            } finally {
                keyDialog.database.disconnect(tag);
            }
        }

        @Override
        public void onPostExecute(String errorMessage) {
            keyDialog.progressBar.setVisibility(View.GONE);
            keyDialog.joinInProgress = false;
            if (errorMessage == null && result.code == 1) {
                keyDialog.txtOK.setText(result.text);
                keyDialog.txtOK.setVisibility(View.VISIBLE);
                if (app.mainActivity != null) app.mainActivity.reloadRunnable.run();
                return;
            }
            keyDialog.txtError.setText(errorMessage != null ? errorMessage : result.text);
            keyDialog.txtError.setVisibility(View.VISIBLE);
            keyDialog.keypad.keypadLayout.setVisibility(View.VISIBLE);
            keyDialog.joinDialog.positiveButton.setVisibility(View.VISIBLE);
        }
    }
}
