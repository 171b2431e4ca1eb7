/*
 * Builds and shows a dialog for editing the device label. The constructor reads the title, OK
 * text, current label and style id from the application, then calls showDialog. showDialog builds
 * the layout, wires the listeners and fills the fields through updateFields. On OK, validateInput
 * requires non-empty text, applyChanges copies the edit text into label, and the label store saves
 * it. The optional callback is then posted 200 ms later and the dialog is dismissed. Exceptions in
 * each step are logged through the application rather than thrown.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.ui.StatusBarColors;

public class EditDeviceLabelDialog{
	/**
	 * Holds the default hue from the color helper and is passed to applyStyle in showDialog, so it
	 * must be non-null before showDialog runs.
	 */
	public Long deviceId;
	public final Lev_ThisApplication app;
	public final DateUtils settings;
	public Context context;
	public Resources resources;
    public LevAlertDialog dialog;
    public LinearLayout editLayout;
    /**
     * label is the working copy: applyChanges fills it from the EditText and updateFields writes
     * it back.
     */
    public String label, titleText; // model data
    public String okLabel;
    public View rootView;
    public EditText labelEdit;
    public TextView errorText, saveText;
    public ToggleButton keyboardToggle;

    public EditDeviceLabelDialog(final Runnable saveCallback) {
		String where = "Dialog_EditMyDeviceLabel.NEW: ";
		// The shared locale context supplies resources, and the application object is taken from
		// it.
		this.context = LocaleHelper.appContext;
    	resources = context.getResources();

		app = (Lev_ThisApplication) context.getApplicationContext();
		this.settings = app.dateUtils;

		// Populate model data
        if (app.mainActivity != null) {
        	app.mainActivity.refreshStatus();
            this.titleText = resources.getString(R.string.editmydevicelabel_title_edit_name);
            okLabel = resources.getString(R.string.btn_ok);
        	this.label = app.labelStore.currentLabel;
            this.deviceId = (long) app.colorHelper.hslDefaultHue;
        }
        try {
            // Constructing an instance both builds and displays the dialog; a failure here is
            // logged and the instance is still returned.
            showDialog(saveCallback);
    	} catch (Exception ex) {
    		app.logError(where,ex,null);
    	}
	}

	/**
	 * Applies changes to the model.
	 */
	public final void applyChanges() {
		String where = String.format("%s.ApplyFieldChanges: ", "Dialog_EditMyDeviceLabel");
		try {
			// Copies the typed text into label; updateFields(false) then rewrites the field from
			// label and re-enables the controls without touching the title.
			this.label = labelEdit.getText().toString();
            updateFields(false);
    	} catch (Exception ex) {
    		app.logError(where,ex,null);
    	}
	}
    
	/**
	 * Closes the dialog.
	 */
    public void closeDialog() {
    	String where = String.format("%s.CloseClick: ", "Dialog_EditMyDeviceLabel");
    	try {
            // The numeric id passed to logEvent is the hash code of the where string.
            app.logEvent(where, "action CloseClick", AppLogger.CATEGORY_ACTION, where.hashCode());
            dialog.dismiss();
    	} catch (Exception ex) {
    		app.logError(where,ex,null);
    	}
    }

    /**
     * Shows the "Edit My Device Label" dialog.
     * On save (OK), if the input is valid:
     * - store the label
     * - post the specified callback
     * - close the dialog
     *
     * @param saveCallback Runnable to post after a successful save, may be null
     */
    public final void showDialog(final Runnable saveCallback) {
        String where = "Dialog_EditMyDeviceLabel.".concat("showDialog: ");
        try {
            context = LocaleHelper.appContext;
            resources = context.getResources();
            StatusBarColors.setStatusBarColor(this.context, R.color.green1);

            dialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_edit_mydevicelabel);
            View view = dialog.contentView;
            // The builder's params are edited directly: the title is cleared and the inflated
            // content view becomes the dialog's view.
            AlertController.AlertParams params = dialog.builder.P;
            params.mTitle = null;
            params.mView = view;
            // Buttons get null labels; the neutral button closes the dialog, the negative one does
            // nothing, and the positive behaviour is attached below on dialog.positiveButton.
            dialog.builder.setPositiveButton(null, null);
            dialog.builder.setNegativeButton(null, (di, which) -> {});
            dialog.builder.setNeutralButton(null, (di, which) -> closeDialog());
            // The dialog is created and shown before the view lookups, styling and button wiring
            // that follow.
            dialog.dialog = dialog.builder.create();
            dialog.show();

            rootView = (LinearLayout) view.findViewById(R.id.llEditMyDeviceLabel);

            dialog.applyStyle(deviceId.intValue());

            // Save runs validate, apply, store, post callback, dismiss in that order, so the
            // stored label is the text in the field at the moment of the click.
            dialog.positiveButton.setOnClickListener((View v) -> {
                app.logInfo(where,"action onPositive ".concat(okLabel == null ? "" : okLabel), AppLogger.CATEGORY_ACTION);
                String where3 = String.format("%s.SaveClick: ", "Dialog_EditMyDeviceLabel");
                try {
                    app.logEvent(where3, "action SaveClick", AppLogger.CATEGORY_ACTION, where3.hashCode());
                    // check validation
                    if (validateInput()) {
                        applyChanges();
                        app.labelStore.saveLabel(this.label);
                        // invoke the supplied callback method.
                        if (saveCallback != null) {
                            // Posting with a 200 ms delay on rootView makes the callback run after
                            // this handler returns and after the dismiss below.
                            int delay = 200; // milliseconds
                            rootView.postDelayed(saveCallback, delay);
                        }
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    app.logError(where3, ex, null);
                }
            });

            errorText = view.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);

            TextView promptText = view.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);

            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            TextView title = view.findViewById(R.id.tvTitleText);
            title.setText(titleText);

            LinearLayout titleRow = view.findViewById(R.id.llTitleRow);
            titleRow.setOnClickListener((View v) -> closeDialog());

            saveText = view.findViewById(R.id.txtSave);
            // Tapping the Save text hides the error and fires the positive button, so both paths
            // share one validation and save.
            saveText.setOnClickListener((View v) -> {
                this.errorText.setVisibility(View.GONE);
                dialog.positiveButton.performClick();
            });
            saveText.setVisibility(View.VISIBLE);

            //subscribe to OnClickListener
            keyboardToggle = view.findViewById(R.id.tbKeyboard);
            // The toggle is reset to unchecked on each click and toggles the soft keyboard only
            // when the input method reports itself active.
            keyboardToggle.setOnClickListener((View v) -> {
                keyboardToggle.setChecked(false);
                InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                this.errorText.setVisibility(View.GONE);
                this.errorText.setVisibility(View.GONE);
            });
            this.keyboardToggle.setChecked(false);
            this.keyboardToggle.setVisibility(View.GONE);

            editLayout = view.findViewById(R.id.tlEdit);

            labelEdit = view.findViewById(R.id.editMyDeviceLabel);
            // Any focus loss on the label field copies its text into label through applyChanges.
            labelEdit.setOnFocusChangeListener(focusListener);

            // Passing true also sets the dialog title; the field is filled with the label read in
            // the constructor.
            updateFields(true);
        } catch (Exception ex) {
            app.logError(where, ex, null);
        }
    }

    /**
     * Applies the field changes when a field loses focus.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // Only focus loss acts; the resource entry name lookup needs the view to have an id
        // defined in resources, or getResourceEntryName throws.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String functionName = context.getResources().getResourceEntryName(v.getId());
            String where = String.format("%s.%s.onFocusChange: ", "Dialog_EditMyDeviceLabel", functionName);
            if (!hasFocus) {
                applyChanges();
            }
        }
    };

    /**
     * Returns false when the field's text length is 0, appending the please-enter-name string plus
     * a newline to the message and showing it as a short toast at the top (x 105, y 50).
     */
    public final boolean validateInput() {
    	boolean valid;
    	StringBuilder sb = new StringBuilder();
    	valid = true;
    	if ((valid) && (ViewUtils.textLength(labelEdit) == 0)) {
    		valid = false;
            ResourceAppender.appendResource(resources, R.string.editmydevicelabel_please_enter_name, sb, "\n");
    	}
    	if (!valid) {
   	 	    Toast toast = Toast.makeText(this.context, sb.toString(), Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.TOP, 105, 50);
		    toast.show();
    	}
    	return valid;
    }
    
    /**
     * With bTitle true the title is also set. Every call overwrites the field with label, enables
     * the edit area, field and positive button, and disables the negative button.
     */
    public final void updateFields(boolean bTitle) {
    	if (bTitle) {
    		dialog.setTitle(titleText);
    	}
		labelEdit.setText(label);

        editLayout.setEnabled(true);

        labelEdit.setEnabled(true);

        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }
}
