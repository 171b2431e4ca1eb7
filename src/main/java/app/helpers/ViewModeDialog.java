/*
 * Shows a dialog for choosing one of four layouts for a group page, and applies the choice through
 * the main activity. The constructor records the group and its theme colour, lets the main
 * activity prepare for a dialog, then calls showDialog and logs any exception. showDialog builds a
 * LevAlertDialog styled with that colour, wires each mode's toggle and its surrounding row to the
 * same mode number, and checks the toggle that matches the group's current flags. Every choice
 * closes the dialog; the group page is redrawn only when applying the mode reports true.
 */
package app.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import app.database.DateUtils;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

public class ViewModeDialog {
    /**
     * Must be non-null by the time showDialog runs, which reads its flags and passes it to
     * applyGroupViewMode.
     */
    public TabPageGroupFragment group;
    public final LocaleActivity parentContext;
    public LevAlertDialog dialogHolder;
    public Context context;
    public final Lev_ThisApplication app;
    public final DateUtils prefs;
    public RelativeLayout superWideIconRow;
    public  RelativeLayout shortIconRow;
    public  RelativeLayout normalIconRow;
    public  RelativeLayout wideIconRow;
    public ToggleButton superWideToggle;
    public ToggleButton shortToggle;
    public  ToggleButton normalToggle;
    public  ToggleButton wideToggle;
    /**
     * Colour id used to style the dialog; it is set only in the constructor, and only when a main
     * activity exists.
     */
    public Long viewModeId;

    public ViewModeDialog(final TabPageGroupFragment chosenGroup, final Runnable OnMapGroup, final Runnable OnPinGroup, final Runnable OnDeleteGroup, LocaleActivity context) {
        String tag = "Dialog_ViewMode".concat(".NEW: ");
        this.context = LocaleHelper.appContext;
        this.context.getResources();
        app = ((Lev_ThisApplication) this.context.getApplicationContext());
        prefs = app.dateUtils;
        parentContext = context;
        group = chosenGroup;
        LevActivity_Main _mainActivity = app.mainActivity;
        if (_mainActivity != null) {
            _mainActivity.prepareForDialog();
            // Uses the group's theme colour, or the default hue when no group is given.
            viewModeId = (group != null) ? group.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }
        // As in HelpDialog, construction never throws; a failure is only logged.
        try {
            showDialog();
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    public final void showDialog() {
        // The app-wide context is read again from LocaleHelper, so strings follow whatever context
        // it holds at the time.
        this.context = LocaleHelper.appContext;
        Resources res = this.context.getResources();
        String strMessage = res.getString(R.string.dialog_viewmode_title);

        LevAlertDialog _dialogHolder = dialogHolder = new LevAlertDialog(parentContext, R.layout.dialog_view_mode4);
        View dialogView = _dialogHolder.contentView;
        AlertDialog.Builder _builder = _dialogHolder.builder;
        AlertController.AlertParams _builderParams = _builder.P;

        // The built-in title is cleared because the layout's own title text view shows it.
        _builderParams.mTitle = null;
        _builderParams.mView = dialogView;

        // All three buttons get null labels and a listener that only dismisses the dialog.
        _builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialogHolder.dismiss();
            }
        });
        _builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialogHolder.dismiss();
            }
        });
        _builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialogHolder.dismiss();
            }
        });

        // create reads the params and buttons set above, so they must all be in place first.
        _dialogHolder.dialog = _builder.create();

        dialogHolder.show();

        LinearLayout llViewMode = dialogView.findViewById(R.id.llViewMode);

        // intValue needs viewModeId to have been set by the constructor; if it throws, the
        // constructor's catch logs it and none of the views below get wired.
        dialogHolder.applyStyle(viewModeId.intValue());

        ((TextView) dialogView.findViewById(R.id.tvTitleText)).setText(strMessage);

        // Tapping the title row closes the dialog without changing the mode.
        LinearLayout llTitleRow = dialogView.findViewById(R.id.llTitleRow);
        llTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.dismiss();
            }
        });

        superWideIconRow = dialogView.findViewById(R.id.rlIcoSelectShortSuperWide);
        shortIconRow = dialogView.findViewById(R.id.rlIcoSelectShort);
        normalIconRow = dialogView.findViewById(R.id.rlIcoSelectNormal);
        wideIconRow = dialogView.findViewById(R.id.rlIcoSelectWide);
        superWideToggle = dialogView.findViewById(R.id.tbIcoSelectShortSuperWide);
        shortToggle = dialogView.findViewById(R.id.tbIcoSelectShort);
        normalToggle = dialogView.findViewById(R.id.tbIcoSelectNormal);
        wideToggle = dialogView.findViewById(R.id.tbIcoSelectWide);

        // Empty on, off and current text means no label is drawn on a toggle in either state.
        superWideToggle.setTextOff("");
        shortToggle.setTextOff("");
        normalToggle.setTextOff("");
        wideToggle.setTextOff("");
        superWideToggle.setTextOn("");
        shortToggle.setTextOn("");
        normalToggle.setTextOn("");
        wideToggle.setTextOn("");
        superWideToggle.setText("");
        shortToggle.setText("");
        normalToggle.setText("");
        wideToggle.setText("");

        // view modes: 0 super wide, 1 short, 2 wide, 3 normal
        superWideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of applyGroupViewMode decides whether the page is synced and redrawn;
                // the dialog is dismissed either way.
                if (app.mainActivity.applyGroupViewMode(group, 0)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });
        shortToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group, 1)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });
        normalToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group, 3)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });
        wideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group, 2)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });

        // Each row applies the same mode as its toggle, so a tap anywhere on the row acts like the
        // toggle; a changed mode number must be changed in both places.
        superWideIconRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group, 0)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });
        shortIconRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group, 1)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });
        normalIconRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group , 3)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });
        wideIconRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.mainActivity.applyGroupViewMode(group, 2)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                dialogHolder.dismiss();
            }
        });

        // All four are cleared first, so exactly one ends up checked below.
        superWideToggle.setChecked(false);
        shortToggle.setChecked(false);
        normalToggle.setChecked(false);
        wideToggle.setChecked(false);

        ToggleButton activeToggle;
        // The flags are tested in order, and the first one that is unset picks the mode: active2
        // true, showPlaces true and headerEnabled false selects the short toggle; all three true
        // selects super wide.
        if (group.active2 == false) {
            activeToggle = normalToggle;
        } else if (!group.showPlaces) {
            activeToggle = wideToggle;
        } else if (!group.headerEnabled) {
            activeToggle = shortToggle;
        } else {
            activeToggle = superWideToggle;
        }
        // setChecked does not fire the click listeners, so marking the current mode does not apply
        // it again or close the dialog.
        activeToggle.setChecked(true);
    }
}
