/*
 * Asks for a six-digit subscription key on an on-screen keypad and subscribes the current group
 * with it over a LevDbSync connection. The default constructor calls buildDialog, which shows the
 * dialog and then attaches a NumericKeypad whose digits enable the positive button once six are
 * entered. The positive button, the join text and the keypad's enter button all lead to joinClick,
 * which stores the key on the current group and starts a LinkGroupSubscribeTask. That task hides
 * the keypad, calls the server on a worker thread, then shows an error, a retry or success;
 * joinInProgress and saveInProgress block overlapping joins.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.base.ActivityHost;

import com.torrenia.mobility.trustedelderlycare.R;

public class LinkGroupJoinDialog {
    public final DateUtils log;
    public final Lev_ThisApplication app;
    public Context context;
	public Resources resources;

    public LevAlertDialog joinDialog;
    public TextView txtPrompt;
    public TextView txtOK;
    public TextView txtError;
    public TextView txtJoinInstructions;
    public ProgressBar progressBar;
    public com.torrenia.mobility.levmobility.LinkGroupJoinDialog.NumericKeypad keypad;

    public LinkGroupJoinDialog()
    {
        final String methodPath = "Dialog_LinkGroup_NumPad".concat(".NEW: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        log = app.dateUtils;
        // prepareForDialog runs, and the database link is created, only when a main activity
        // exists; with none, database stays null.
        LevActivity_Main mainState = app.mainActivity;
        if (mainState != null) {
            mainState.prepareForDialog();
            database = new LevDbSync(app.connectionFlags, app);
        }
        // A failure inside buildDialog is logged rather than thrown, so the dialog's view fields
        // may be left null.
        try {
            buildDialog();
        } catch (Exception ex) {
            app.logException(methodPath, ex, null);
        }
    }

    /**
     * Builds no dialog: for a caller that shows the keypad of dialog_join_group_numpad in a dialog
     * of its own (the start screen's PIN). It sets joinDialog, txtOK and txtError before it makes
     * the NumericKeypad.
     */
    public LinkGroupJoinDialog(Lev_ThisApplication application) {
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = application;
        log = app.dateUtils;
    }

    public final void buildDialog() {
        context = LocaleHelper.appContext;
        resources = context.getResources();
        subscribeLabel = resources.getString(R.string.btn_subscribe);
        closeLabel = resources.getString(R.string.btn_close);

        String title = resources.getString(R.string.linkgroup_subscribe);
        joinDialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_join_group_numpad);
        View contentView = joinDialog.contentView;
        AlertDialog.Builder dialogBuilder = joinDialog.builder;

        // Title and content view go straight into the builder's AlertParams, the same fields that
        // setTitle and setView fill.
        AlertController.AlertParams dialogParams = dialogBuilder.P;
        dialogParams.mTitle = title;
        dialogParams.mView = contentView;
        // The button is registered with no listener; its real click handler is attached to
        // joinDialog.positiveButton after the dialog is shown.
        dialogBuilder.setPositiveButton(subscribeLabel, null);
        dialogBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        joinDialog.dialog = dialogBuilder.create();

        joinDialog.show();

        LinearLayout llJoin = (LinearLayout) contentView.findViewById(R.id.llJoin);
        joinDialog.applyStyle(null);
        // joinClick doesn't dismiss the dialog, so it stays open to show progress and the result
        // of the join.
        joinDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinClick();
            }
        });
        TextView txtJoin = (TextView) contentView.findViewById(R.id.txtJoin);
        // Tapping the join text starts the same join as the positive button.
        txtJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinClick();
            }
        });

        txtPrompt = (TextView) contentView.findViewById(R.id.txtPrompt);
        txtPrompt.setVisibility(View.GONE);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Set the title text.
        String benchmarks = title;
        TextView pageBenchmarks = (TextView) contentView.findViewById(R.id.tvTitleText);
        pageBenchmarks.setText(benchmarks);
        LinearLayout llTitleRow = (LinearLayout) contentView.findViewById(R.id.llTitleRow);
        llTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinDialog.dismiss();
            }
        });

        // The success and error texts start hidden; LinkGroupSubscribeTask.onPostExecute shows one
        // of them.
        txtOK = (TextView) contentView.findViewById(R.id.txtOK);
        txtOK.setVisibility(View.GONE);
        txtError = (TextView) contentView.findViewById(R.id.txtError);
        txtError.setVisibility(View.GONE);
        txtJoinInstructions = (TextView) contentView.findViewById(R.id.txtJoinInstructions);
        txtJoinInstructions.setVisibility(View.VISIBLE);
        txtJoinInstructions.setText(resources.getString(R.string.linkgroup_joininstructions));

        LinearLayout llEnterJoinCode = (LinearLayout) contentView.findViewById(R.id.llEnterJoinCode);
        // The keypad is made only after txtOK and txtError are found, because its constructor
        // clicks its clear button, which hides both texts and disables joinDialog.positiveButton;
        // creating it earlier would hit null fields. Passing false makes it wire the keypad views
        // already inside llEnterJoinCode instead of inflating new ones.
        keypad = new com.torrenia.mobility.levmobility.LinkGroupJoinDialog.NumericKeypad(app.mainActivity, llEnterJoinCode, false);

        // The button stays disabled until the keypad holds six digits.
        joinDialog.positiveButton.setEnabled(false);
        return;
    }

    //region Join Network Group

    public LevDbSync database = null;
    public String subscribeLabel = null;
    public String closeLabel = null;

    public void joinClick() {
        final String methodPath = String.format("%s.JoinClick: ", "Dialog_LinkGroup_NumPad");

		// Clicks are ignored while a join is running; the flag is cleared at the end of
		// onPostExecute.
		if (joinInProgress) {
			return;
		}
        try {
            app.logEvent(methodPath, "action JoinClick", AppLogger.ACTION_LEVEL, methodPath.hashCode());
            String key = keypad.valueView.getText().toString();
            // An empty key starts nothing. The key is stored on the current group as an int and
            // read from there by doInBackground, so leading zeros drop: "004711" becomes 4711.
            if (key.length() > 0) {
                joinInProgress = true;
                app.mainActivity.currentGroup.colour6 = Integer.parseInt(key);
                LinkGroupSubscribeTask databaseTask = new LinkGroupSubscribeTask();
                // These replace the texts set by the task's constructor, so the progress line
                // reads linkgroup_checking_key here.
                databaseTask.hintText = resources.getString(R.string.linkgroup_subscription_key);
                databaseTask.inProgressText = resources.getString(R.string.linkgroup_checking_key);
                // doInBackground does not read this argument.
                databaseTask.execute("");
            }
        } catch (Exception ex) {
            app.logException(methodPath, ex, null);
        }
    }
    public boolean joinInProgress = false;
	/**
	 * Set by doInBackground while it talks to the server and cleared before it returns.
	 */
	public boolean saveInProgress = false;

    //endregion

	public class LinkGroupSubscribeTask extends AsyncTask<String, Void, String> {
        // Constructor
        public LinkGroupSubscribeTask()
        {
            inProgressText = resources.getString(R.string.toast_grouplink_subscribe_in_progress);
            hintText = resources.getString(R.string.linkgroup_subscription_key);
        }

        /**
         * Lets MemberIconClickRunnable reach the dialog's app from the task.
         */
        public final LinkGroupJoinDialog outer = LinkGroupJoinDialog.this;
        public String hintText;
        public String inProgressText;
        /**
         * Null until doInBackground gets a reply; onPostExecute reads it only when no error
         * message came back, and every path that leaves it null also sets an error message.
         */
        public DbTmmService.CallResult result;

        /**
         * Turns result.code into a user message: the codes from -7 to -1, and 1, map to strings,
         * and any other code is shown raw, so code 0 with text "x" gives "ReturnCode=0 x".
         */
        public String describeResult() {
            int code = result.code;
            String described;
            switch (code) {
                case -6: // already subscribed
                    described = resources.getString(R.string.linkgrouperror_already_subscribed);
                    break;
                case -5: // cannot subscribe to self
                    described = resources.getString(R.string.linkgrouperror_self_subscription);
                    break;
                case -4: // expired subscription key
                    described = resources.getString(R.string.linkgrouperror_expired_key);
                    break;
                case -3: // invalid subscription key
                    described = resources.getString(R.string.linkgrouperror_invalid_key);
                    break;
                case -2: // registration not found
                    described = resources.getString(R.string.dberror_registration_not_found);
                    break;
                case -1: // invalid registration
                    described = resources.getString(R.string.dberror_invalid_registration);
                    break;
                case 1: // ok
                    described = resources.getString(R.string.linkgrouperror_ok);
                    break;
                case -7: // update failed
                    described = resources.getString(R.string.linkgrouperror_update_failed);
                    break;
                default:
                    described = String.format(app.formatLocale, "ReturnCode=%d %s", Integer.valueOf(code), result.text);
            }
            return described;
        }

        /**
         * Replaces any earlier OK or error text with a spinner and the given status line.
         */
        public void showStatus(String status) {
            // Show progress
            txtOK.setVisibility(View.GONE);
            txtError.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            txtPrompt.setVisibility(View.VISIBLE);
            txtPrompt.setText(status);
        }

        @Override
        public void onPreExecute() {
            final String methodPath = "Dialog_LinkGroup_NumPad".concat(".DB_TMM_GroupLinkSubscribe_Task.onPreExecute: ");
            // Without a main activity, no views are touched.
            if (app.mainActivity == null) {
                return;
            }
            try {
                keypad.keypadLayout.setVisibility(View.GONE);
                joinDialog.positiveButton.setVisibility(View.GONE);
                txtJoinInstructions.setVisibility(View.GONE);

                showStatus(inProgressText);
                // The hint is kept on txtError so that onPostExecute can prefix error messages
                // with it.
                txtError.setHint(hintText);
            } catch (Exception ex) {
                app.logException(methodPath, ex, null);
            }
        }

        @Override
        public void onPostExecute(String errorMessage) {
            final String methodPath = "Dialog_LinkGroup_NumPad".concat(".DB_TMM_GroupLinkSubscribe_Task.onPostExecute: ");
            // As in onPreExecute, nothing is shown when the main activity is gone.
            if (app.mainActivity == null) {
                return;
            }
            try {
                progressBar.setVisibility(View.GONE);
                txtPrompt.setVisibility(View.GONE);
                // A local failure (busy, no network, no reply or an exception) is shown with the
                // hint as prefix, so hint "H" and message "M" give "H: M"; the keypad stays
                // hidden.
                if (errorMessage != null) {
                    txtOK.setVisibility(View.GONE);
                    txtError.setVisibility(View.VISIBLE);
                    CharSequence labelHintText = txtError.getHint();
                    String labelText = labelHintText == null ? "" : labelHintText.toString();
                    labelText = labelText.concat(": ").concat(errorMessage);
                    txtError.setText(labelText);
                } else {
                    // Codes of 0 or below are shown as an error, and the keypad, positive button
                    // and instructions come back so another key can be tried.
                    if (result.code <= 0) {
                        txtOK.setVisibility(View.GONE);
                        txtError.setVisibility(View.VISIBLE);
                        txtError.setText(describeResult());
                        keypad.keypadLayout.setVisibility(View.VISIBLE);
                        joinDialog.positiveButton.setVisibility(View.VISIBLE);
                        txtJoinInstructions.setVisibility(View.VISIBLE);
                    } else {
                        // A positive code stores result.recordId in app.startTimeMs and hides the
                        // positive button of this dialog.
                        app.startTimeMs = result.recordId;
                        joinDialog.positiveButton.setVisibility(View.GONE);
                        txtError.setVisibility(View.GONE);
                        txtOK.setVisibility(View.VISIBLE);
                        txtOK.setText(describeResult());
						LevActivity_Main mainState = app.mainActivity;
						if (mainState != null) {
                            GroupSectionRenderer groupHeader = mainState.currentGroup.tabPage.groupHeader;
                            // The link list is refreshed only when its section is expanded, and
                            // the click is posted, so it happens on a later turn of the main
                            // thread.
                            if (groupHeader.groupLinksSection.expanded) {
                                groupHeader.rootView.post(new MemberIconClickRunnable(LinkGroupSubscribeTask.this, methodPath));
                            }
						}
                    }
                }
            } catch (Exception ex) {
                String resultMessage = resources.getString(R.string.toast_problem_results);
                txtPrompt.setVisibility(View.VISIBLE);
                txtPrompt.setText(resultMessage);
                app.logException(methodPath, ex, null);
            }
            // This sits outside the try, so the join flag is cleared even when showing the result
            // threw.
            joinInProgress = false;
        }

        @Override
        public String doInBackground(String... params) {
            String errorMessage = null;
            final String methodPath = "Dialog_LinkGroup_NumPad".concat(".DB_TMM_GroupLinkSubscribe_Task.doInBackground: ");

            try {
                // A save that is already running yields a busy message instead of a second server
                // call.
                if (saveInProgress) {
                    errorMessage = resources.getString(R.string.toast_save_in_progress);
                } else {
                    saveInProgress = true;
                    if (!database.connect(methodPath)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        // The key that joinClick stored in currentGroup.colour6 is sent with the
                        // group.
                        result = database.groupLinkSubscribe(app.mainActivity.currentGroup, app.mainActivity.currentGroup.colour6);
                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception ex) {
                errorMessage = resources.getString(R.string.toast_problem_network);
				app.logException(methodPath, ex, null);
            } finally {
                // Disconnect runs on every path, including a failed connect.
                database.disconnect(methodPath);
            }

            saveInProgress = false;
            return errorMessage;
        }
    }

    /**
     * Binds the digit, clear and enter buttons of a keypad layout to valueView and to the dialog's
     * positive button.
     */
    public class NumericKeypad {

        public final Lev_ThisApplication app;
        public final DateUtils log;

        public ViewGroup container;
        public LinearLayout keypadLayout;
        public TextView promptView;
        public TextView valueView;
        public ToggleButton digit0;
        public ToggleButton digit1;
        public ToggleButton digit2;
        public ToggleButton digit3;
        public ToggleButton digit4;
        public ToggleButton digit5;
        public ToggleButton digit6;
        public ToggleButton digit7;
        public ToggleButton digit8;
        public ToggleButton digit9;
        public ToggleButton clearButton;
        public ToggleButton enterButton;


        /**
         * With create set to true, it inflates numeric_keypad and adds it to layout once wired;
         * with false, it uses the keypad views already inside layout. Its listeners use the
         * enclosing dialog's txtOK, txtError and joinDialog, which must be set first.
         */
        public NumericKeypad(ActivityHost host, ViewGroup layout, boolean create) {

            final String methodPath = "NumericKeypad".concat(".NEW: ");

            Context afContext = LocaleHelper.appContext;
            // NumericKeypad has no resources field, so this sets the enclosing dialog's resources.
            resources = afContext.getResources();
            app = (Lev_ThisApplication) afContext.getApplicationContext();
            log = app.dateUtils;

            //////////////////////////////////////////////
            // Build the View.
            //////////////////////////////////////////////
            ViewGroup linearLayout;
            LayoutInflater inflater = LayoutInflater.from(afContext);
            container = layout;
            if (create) {
                linearLayout = (LinearLayout) inflater.inflate(R.layout.numeric_keypad, null);

            } else {
                linearLayout = layout;
            }
            keypadLayout = (LinearLayout) linearLayout.findViewById(R.id.llNumericKeypad);
            keypadLayout.setVisibility(View.VISIBLE);

            promptView = (TextView) linearLayout.findViewById(R.id.txtKeypadPrompt);

            valueView = (TextView) linearLayout.findViewById(R.id.txtKeypadValue);
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            digit0 = (ToggleButton) linearLayout.findViewById(R.id.btn0);
            digit1 = (ToggleButton) linearLayout.findViewById(R.id.btn1);
            digit2 = (ToggleButton) linearLayout.findViewById(R.id.btn2);
            digit3 = (ToggleButton) linearLayout.findViewById(R.id.btn3);
            digit4 = (ToggleButton) linearLayout.findViewById(R.id.btn4);
            digit5 = (ToggleButton) linearLayout.findViewById(R.id.btn5);
            digit6 = (ToggleButton) linearLayout.findViewById(R.id.btn6);
            digit7 = (ToggleButton) linearLayout.findViewById(R.id.btn7);
            digit8 = (ToggleButton) linearLayout.findViewById(R.id.btn8);
            digit9 = (ToggleButton) linearLayout.findViewById(R.id.btn9);
            clearButton = (ToggleButton) linearLayout.findViewById(R.id.btnClear);
            enterButton = (ToggleButton) linearLayout.findViewById(R.id.btnEnter);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton button = (ToggleButton) v;
                    // Unchecking at once makes the toggle act as a plain push button.
                    button.setChecked(false);

                    String value = valueView.getText().toString().trim();
                    // Digits past the sixth are ignored: "12345" plus 6 gives "123456" and enables
                    // enter and the positive button, while a seventh press leaves the value
                    // unchanged.
                    if (value.length() < 6) {
                        value = value.concat(button.getText().toString());
                        valueView.setText(value);
                    }
                    boolean enable = value.length() >= 6;
                    enterButton.setEnabled(enable);
                    joinDialog.positiveButton.setEnabled(enable);
                }
            };

            digit0.setOnClickListener(listener);
            digit1.setOnClickListener(listener);
            digit2.setOnClickListener(listener);
            digit3.setOnClickListener(listener);
            digit4.setOnClickListener(listener);
            digit5.setOnClickListener(listener);
            digit6.setOnClickListener(listener);
            digit7.setOnClickListener(listener);
            digit8.setOnClickListener(listener);
            digit9.setOnClickListener(listener);

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearButton.setChecked(false);
                    promptView.setText(outerDialog().resources.getString(R.string.keypad_6_digit_key_required));
                    valueView.setText("");
                    txtOK.setVisibility(View.GONE);
                    txtError.setVisibility(View.GONE);
                    enterButton.setEnabled(false);
                    joinDialog.positiveButton.setEnabled(false);
                }
            });
            // This synthetic click sets the prompt, empties the value and disables both enter
            // buttons before any digit is typed.
            clearButton.performClick();

            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterButton.setChecked(false);
                    final int controlId = R.id.btnEnter;
                    app.logEvent(methodPath, "pressed btnEnter", AppLogger.BUTTON_LEVEL, controlId);
                    // Hands over to the positive button's listener, which is joinClick when the
                    // keypad sits in the dialog built by buildDialog.
                    joinDialog.positiveButton.performClick();
                }
            });
            // The keypad is added only after all listeners are in place, and only when it was
            // freshly inflated.
            if (create) {
                container.addView(linearLayout);
            }
        }

        /**
         * Gives the listeners access to the enclosing dialog, here for its resources.
         */
        final LinkGroupJoinDialog outerDialog() {
            return LinkGroupJoinDialog.this;
        }
    }
}
