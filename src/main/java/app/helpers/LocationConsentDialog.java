/*
 * Builds a custom location-consent dialog that checks the fine-location permission, asks for it
 * when needed and, once it is held, stores the user's consent and turns location features back on.
 * The constructor stores the application and callback and calls showDialog. showDialog inflates
 * the layout through LevAlertDialog, wires its controls and a consent toggle, and sets their state
 * from the current permission. onPositiveClick is shared by the positive button and the positive
 * text, and reads the fields showDialog fills (content1Text, settingsButton, consentToggle,
 * dialogHolder), so it can only run after showDialog.
 */
package app.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import app.database.AppLogger;
import app.database.DateUtils;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationConsentDialog {
  public LevAlertDialog dialogHolder;
  public final Lev_ThisApplication app;
  public final DateUtils settings;
  public Resources resources;
  public Long backgroundColor;
  public ToggleButton consentToggle;
  public boolean showSettings;
  public boolean hasPermission;
  public String buttonLabel;
  public TextView positiveText;
  public TextView content1Text;
  public TextView content2Text;
  public Button settingsButton;
  public Context context;
  public final LocaleActivity consentCallback;
  public boolean silent;

  /**
   * Only the title, first content text and neutral label reach showDialog. The icon, second text,
   * negative label and every action are passed as null, and the positive label and action are not
   * forwarded at all.
   */
  public LocationConsentDialog(String zTitle, Drawable zIcon, String zContent1, String zContent2, final String zNegativeLabel, final String positiveLabel, final String neutralLabel, final Runnable negativeAction, final Runnable positiveAction, final Runnable neutralAction, LocaleActivity cb, boolean silent_in) {
    String tag = "Dialog_LocationConsent".concat(".NEW: ");
    this.context = LocaleHelper.appContext;
    this.resources = context.getResources();
    this.app = (Lev_ThisApplication) this.context.getApplicationContext();
    this.settings = app.dateUtils;
    this.consentCallback = cb;
    this.silent = silent_in;

    // With no callback, no dialog is built, since LevAlertDialog takes the callback as its first
    // argument.
    if (this.consentCallback == null) return;

    backgroundColor = (long) ContextCompat.getColor(this.context, R.color.window_background_light);
    if (this.app.mainActivity != null) {
      this.app.mainActivity.refreshLayout();
    }
    try {
      // Errors while building the dialog are logged, and the constructor returns normally.
      showDialog(zTitle, null, zContent1, null, null, neutralLabel, null, null);
    } catch (Exception e) {
      app.logError(tag, e, null);
    }
  }

  public void showDialog(final String zTitle, Drawable zIcon, String zContent1, String zContent2, final String zNegativeLabel, final String neutralLabel, final Runnable negativeAction, final Runnable neutralAction) {

    final String tag = "Dialog_LocationConsent".concat(".showDialog: ").concat(zTitle).concat(" ");
    this.context = LocaleHelper.appContext;
    this.resources = context.getResources();
    long now = this.app.lastEventTime;
    hasPermission = true;
    // Before API 23 permissions come with install, so hasPermission stays true and showSettings
    // keeps its current value (false on a new instance).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int hasPermission1 = ContextCompat.checkSelfPermission(this.app.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
      hasPermission = hasPermission1 == PackageManager.PERMISSION_GRANTED;
      // When the platform reports no rationale to show, showSettings becomes true, and the
      // app-settings button is offered in place of the grant flow.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this.app.activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
        showSettings = false;
      } else {
        showSettings = true;
      }
    }

    buttonLabel = (hasPermission)? resources.getString(R.string.btn_share):resources.getString(R.string.btn_grant);

    dialogHolder = new LevAlertDialog(consentCallback, R.layout.dialog_location_consent);
    View rootView = dialogHolder.view;

    // fill the builder's parameters directly
    androidx.appcompat.app.AlertDialog.Builder builder = dialogHolder.builder;
    AlertController.AlertParams params = builder.P;
    params.mTitle = null;
    params.mIcon = zIcon;
    params.mView = rootView;
    // These builder buttons get null labels. The positive action is attached after show to
    // dialogHolder.positiveButton and to the layout's positive text.
    builder.setPositiveButton(null, null);
    builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        if (negativeAction != null) {
          app.logMessage(tag, "action onNegative "+(((zNegativeLabel==null)? "" : zNegativeLabel)),  AppLogger.LEVEL_INFO);
          negativeAction.run();
        }
        dialog.dismiss();
      }
    });
    builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        if (neutralAction != null) {
          app.logMessage(tag, "action onNeutral "+(((neutralLabel==null)? "" : neutralLabel)),  AppLogger.LEVEL_INFO);
          neutralAction.run();
        }
        dialog.dismiss();
      }
    });
    // The dialog is created and shown first. The listeners and styling below then go onto the
    // views of the inflated layout and onto dialogHolder.
    dialogHolder.dialog = builder.create();
    dialogHolder.show();

    LinearLayout rl2 = (LinearLayout) rootView.findViewById(R.id.llLocationConsent);
    StyleHelper.applyStyle(backgroundColor, dialogHolder);
    dialogHolder.positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onPositiveClick();
      }
    });

    TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitleText);
    tvTitle.setText(zTitle);
    LinearLayout llTitle = (LinearLayout) rootView.findViewById(R.id.llTitleRow);
    // Tapping the title row acts like the neutral button: it runs the neutral action, if any, and
    // dismisses.
    llTitle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (neutralAction != null) {
          app.logMessage(tag, "action onNeutral "+(((neutralLabel==null)? "" : neutralLabel)),  AppLogger.LEVEL_INFO);
          neutralAction.run();
        }
        dialogHolder.dismiss();
      }
    });

    LinearLayout llButtonBar = (LinearLayout) rootView.findViewById(R.id.llButtonBar);
    llButtonBar.setVisibility(View.VISIBLE);
    positiveText = (TextView) rootView.findViewById(R.id.tvDialogPositiveText);
    positiveText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onPositiveClick();
      }
    });
    positiveText.setVisibility(View.VISIBLE);

    content1Text = (TextView) rootView.findViewById(R.id.txtContent1);
    if (zContent1 != null) {
      // The explanation stays hidden while the permission is already held.
      content1Text.setText(zContent1); content1Text.setVisibility((hasPermission) ? View.GONE /* need no msg */:View.VISIBLE);
    } else {
      content1Text.setVisibility(View.GONE);
    }
    content2Text = (TextView) rootView.findViewById(R.id.txtContent2);
    if (zContent2 != null) {
      content2Text.setText(zContent2); content2Text.setVisibility(View.VISIBLE);
    } else {
      content2Text.setVisibility(View.GONE);
    }
    TextView v2 = (TextView) rootView.findViewById(R.id.txtError); v2.setVisibility(View.GONE);
    ProgressBar p = (ProgressBar) rootView.findViewById(R.id.progressBar); p.setVisibility(View.GONE);

    consentToggle = (ToggleButton) rootView.findViewById(R.id.tbDialogLocationConsent);
    consentToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ToggleButton tb = (ToggleButton) view;
        app.setToggleIcon(tb);
        // The positive controls are enabled only if the toggle is checked and either the
        // permission is held or no settings redirect is needed.
        boolean enable = tb.isChecked() && (hasPermission || !showSettings);
        dialogHolder.positiveButton.setEnabled(enable);
        positiveText.setEnabled(enable);
      }
    });
    // Starts checked, so the positive controls are enabled unless the settings branch below
    // disables them.
    consentToggle.setChecked(true);
    app.setToggleIcon(consentToggle);
    dialogHolder.positiveButton.setEnabled(consentToggle.isChecked());
    positiveText.setEnabled(consentToggle.isChecked());

    settingsButton = (Button) rootView.findViewById(R.id.btnAppSettings2);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        app.logAction(tag, "pressed btnAppSettings2", AppLogger.LEVEL_DEBUG, R.id.btnAppSettings2);
        // open the system settings page of this app
        String settingsTag = String.format("%s.gotoAppSettings: ", "Dialog_LocationConsent");
        app.logAction(settingsTag, "action gotoAppSettings", AppLogger.LEVEL_INFO, settingsTag.hashCode());
        Intent intent = new Intent();
        // Opens the system app-details screen for this package, where the permission can be
        // changed, and dismisses the dialog.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", app.appPackageName, null));
        app.activity.startActivity(intent);
        dialogHolder.dismiss();
      }
    });
    // The settings button appears only when the permission is missing and showSettings is set, and
    // in that case both positive controls are disabled.
    if ((hasPermission) || (!showSettings)) { settingsButton.setVisibility(View.GONE); }
    else { settingsButton.setVisibility(View.VISIBLE); dialogHolder.positiveButton.setEnabled(false); positiveText.setEnabled(false); }

    // Runs the positive step at once when not silent and the permission is missing. If content1
    // was given, it is already visible, so this call goes straight to the permission request;
    // otherwise it reveals the empty explanation first.
    if (!silent && !hasPermission && !showSettings) onPositiveClick();
  }

  public void onPositiveClick() {
    String tag = String.format("%s.SaveClick: ", "Dialog_LocationConsent");
    app.logMessage(tag, "action onPositive "+(((buttonLabel==null)? "" : buttonLabel)),  AppLogger.LEVEL_INFO);

    // These locals shadow the fields of the same names. The permission is checked again because it
    // can change after showDialog.
    boolean hasPermission = true; boolean showSettings = false;
    boolean dismiss = false; boolean save = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasPermission = ContextCompat.checkSelfPermission(this.app.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }

    // Permission held: relabel to share, hide the explanation, then save consent and dismiss.
    if (hasPermission) {
      dialogHolder.positiveButton.setText(resources.getString(R.string.btn_share)); positiveText.setText(resources.getString(R.string.btn_share));
      content1Text.setVisibility(View.GONE);
      dismiss = true; save = true;
    } else {
      // the first press shows the explanation, the next one asks for the permission
      if (content1Text.getVisibility() == View.GONE) {
        dialogHolder.positiveButton.setText(resources.getString(R.string.btn_grant)); positiveText.setText(resources.getString(R.string.btn_grant));
        content1Text.setVisibility(View.VISIBLE);
      } else {
        dialogHolder.positiveButton.setText(resources.getString(R.string.btn_share)); positiveText.setText(resources.getString(R.string.btn_share));
        content1Text.setVisibility(View.GONE);// need no message

        // Asks for both fine and coarse location. The activity's permission result handler
        // receives request code 120.
        ActivityCompat.requestPermissions(app.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 120);
        // The request is asynchronous, so this reads the state before the user answers. With a
        // rationale pending the dialog closes; otherwise the settings button is shown.
        dismiss = ActivityCompat.shouldShowRequestPermissionRationale(this.app.activity, Manifest.permission.ACCESS_FINE_LOCATION);
        showSettings = !dismiss;
      }
    }

    if (showSettings) {
      settingsButton.setVisibility(View.VISIBLE);
    } else {
      settingsButton.setVisibility(View.GONE);
    }

    // write back and check
    if (save) {
      // Stores the toggle's state as the consent. The main activity then refreshes its status and
      // its GPS toggle is clicked in code, and the service monitor is set active.
      app.setLocationConsent(tag, consentToggle.isChecked());
      if (app.mainActivity != null) {
        app.mainActivity.refreshStatus();
        app.mainActivity.gpsToggle.performClick();
      }
      if (app.serviceMonitor != null) app.serviceMonitor.setActive(true);
    }

    // Dismissed after saving, or after a permission request while a rationale was pending.
    if (dismiss) { dialogHolder.dismiss(); }
  }
}
