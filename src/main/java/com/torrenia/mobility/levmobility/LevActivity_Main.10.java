package com.torrenia.mobility.levmobility;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.helpers.LocaleActivity;
import storage.DataStore;
import java.util.List;

public class LevActivity_Main extends LocaleActivity {

    public static final int CLASS_ID;
    public TextView headerText;
    public List<MobilityGroup> groups;
    public ToggleButton mainToggle;
    public ToggleButton groupToggle;
    public TextView statusText;
    public DataStore dataStore;
    public ProgressBar progressBar = null;
    public String selectedValue = "0";

    // holds references to the header views of one group page
    public class GroupHeaderFlagLabels {
        public final String key;
        public boolean checked;
        public int flags;
        public ViewGroup container;
        public MobilityGroup group;
        public LinearLayout headerLayout;
        public ToggleButton myGroupToggle;
        public ToggleButton resetToggle;
        public ToggleButton otherGroupToggle;
        public TextView flagLabel1, flagLabel2, flagLabel3, flagLabel4, flagLabel5, appText, batteryText,
                flagLabel8, displayText, appAccessPinText, flagLabel11;

        /**
         * Stores newGroup and, only when it is non-null, queues a redraw of this header on the
         * view's thread. A null group clears the field and draws nothing. fromOthers only controls
         * whether the privacy views of all groups are redrawn afterwards.
         */
        public void refreshGroup(MobilityGroup newGroup, final boolean fromOthers) {
            // This is the prefix for error log entries from the posted runnable.
            final String tag = String.format("%s.refreshMobilityGroup: ", "LevActivity_Main");
            group = newGroup;
            // refresh the header on the UI thread
            if (group!=null) {
                // The work is posted, so refreshGroup returns before any view changes. The
                // runnable reads the group field when it runs, not newGroup, so a later call that
                // lands first decides what is drawn.
                vroot.post(new Runnable() {
                    @Override
                    public void run() {
                        // nothing to do without a main activity
                        if (app(LevActivity_Main.this).mainActivity == null) return;
                        try {
                            // reset the last-seen time, then take it from the group row if known
                            group.tabPage.lastSeen = 0L;
                            // lastSeen stays 0 when there is no group row or the row has no update
                            // time, so an old value from a previous group never carries over.
                            if ((group.groupRow!=null) && (group.groupRow.lastUpdated!=null)) {
                                group.tabPage.lastSeen = group.groupRow.lastUpdated;
                            }
                            // label both group toggles
                            app(main()).setToggleText(getMyGroupToggle(GroupHeaderFlagLabels.this), group.description);
                            app(LevActivity_Main.this).setToggleText(getOtherGroupToggle(GroupHeaderFlagLabels.this), group.description);
                            // reset the toggle state
                            resetToggle.setChecked(false);
                            // dim the flag labels whose bits are missing
                            final int _permissions = group.permissions;
                            // This is read once per redraw. While consent is needed, the labels
                            // for bits 4, 8 and 16 are dimmed and get their missing background
                            // whatever the permission bits say.
                            boolean needsLocationConsent = app(main()).needsLocationConsent();
                            // Each label maps to one power-of-two bit, from 1 up to 1024, and is
                            // set to 0.6 alpha when that bit is missing. For example, permissions
                            // 5 has bits 1 and 4, so label 2 is dimmed and labels 1 and 3 are not,
                            // unless consent is needed.
                            flagLabel1.setAlpha(app(main()).missingFlags(_permissions, 1) ? 0.6f : 1.0f);
                            flagLabel2.setAlpha(app(main()).missingFlags(_permissions, 2) ? 0.6f : 1.0f);
                            flagLabel3.setAlpha(needsLocationConsent ? 0.6f : !app(main()).missingFlags(_permissions, 4) ? 1.0f : 0.6f);
                            flagLabel4.setAlpha(needsLocationConsent ? 0.6f : !app(main()).missingFlags(_permissions, 8) ? 1.0f : 0.6f);
                            flagLabel5.setAlpha(needsLocationConsent ? 0.6f : !app(main()).missingFlags(_permissions, 16) ? 1.0f : 0.6f);
                            appText.setAlpha(app(main()).missingFlags(_permissions, 32) ? 0.6f : 1.0f);
                            batteryText.setAlpha(app(main()).missingFlags(_permissions, 64) ? 0.6f : 1.0f);
                            flagLabel8.setAlpha(app(main()).missingFlags(_permissions, 128) ? 0.6f : 1.0f);
                            displayText.setAlpha(app(main()).missingFlags(_permissions, 256) ? 0.6f : 1.0f);
                            appAccessPinText.setAlpha(app(main()).missingFlags(_permissions, 512) ? 0.6f : 1.0f);
                            flagLabel11.setAlpha(app(main()).missingFlags(_permissions, 1024) ? 0.6f : 1.0f);
                            // adjust backgrounds
                            if (Build.VERSION.SDK_INT >= 16) {
                                flagLabel1.setBackground(app(main()).missingFlags(_permissions, 1) ? app(LevActivity_Main.this).colorHelper.bit1Missing : app(LevActivity_Main.this).colorHelper.bit1Present);
                                flagLabel2.setBackground(app(main()).missingFlags(_permissions, 2) ? app(LevActivity_Main.this).colorHelper.bit2Missing : app(LevActivity_Main.this).colorHelper.bit2Present);
                                flagLabel3.setBackground(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.bit4Missing : !app(main()).missingFlags(_permissions, 4) ? app(LevActivity_Main.this).colorHelper.bit4Present : app(LevActivity_Main.this).colorHelper.bit4Missing);
                                flagLabel4.setBackground(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.bit8Missing : !app(main()).missingFlags(_permissions, 8) ? app(LevActivity_Main.this).colorHelper.bit8Present : app(LevActivity_Main.this).colorHelper.bit8Missing);
                                flagLabel5.setBackground(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.bit16Missing : !app(main()).missingFlags(_permissions, 16) ? app(LevActivity_Main.this).colorHelper.bit16Present : app(LevActivity_Main.this).colorHelper.bit16Missing);
                                appText.setBackground(app(main()).missingFlags(_permissions, 32) ? app(LevActivity_Main.this).colorHelper.bit32Missing : app(LevActivity_Main.this).colorHelper.bit32Present);
                                batteryText.setBackground(app(main()).missingFlags(_permissions, 64) ? app(LevActivity_Main.this).colorHelper.bit64Missing : app(LevActivity_Main.this).colorHelper.bit64Present);
                                flagLabel8.setBackground(app(main()).missingFlags(_permissions, 128) ? app(LevActivity_Main.this).colorHelper.bit128Missing : app(LevActivity_Main.this).colorHelper.bit128Present);
                                displayText.setBackground(app(main()).missingFlags(_permissions, 256) ? app(LevActivity_Main.this).colorHelper.bit256Missing : app(LevActivity_Main.this).colorHelper.bit256Present);
                                appAccessPinText.setBackground(app(main()).missingFlags(_permissions, 512) ? app(LevActivity_Main.this).colorHelper.bit512Missing : app(LevActivity_Main.this).colorHelper.bit512Present);
                                flagLabel11.setBackground(app(main()).missingFlags(_permissions, 1024) ? app(LevActivity_Main.this).colorHelper.bit1024Missing : app(LevActivity_Main.this).colorHelper.bit1024Present);
                            } else {
                                flagLabel1.setBackgroundDrawable(app(main()).missingFlags(_permissions, 1) ? app(LevActivity_Main.this).colorHelper.bit1Missing : app(LevActivity_Main.this).colorHelper.bit1Present);
                                flagLabel2.setBackgroundDrawable(app(main()).missingFlags(_permissions, 2) ? app(LevActivity_Main.this).colorHelper.bit2Missing : app(LevActivity_Main.this).colorHelper.bit2Present);
                                flagLabel3.setBackgroundDrawable(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.bit4Missing : !app(main()).missingFlags(_permissions, 4) ? app(LevActivity_Main.this).colorHelper.bit4Present : app(LevActivity_Main.this).colorHelper.bit4Missing);
                                flagLabel4.setBackgroundDrawable(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.bit8Missing : !app(main()).missingFlags(_permissions, 8) ? app(LevActivity_Main.this).colorHelper.bit8Present : app(LevActivity_Main.this).colorHelper.bit8Missing);
                                flagLabel5.setBackgroundDrawable(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.bit16Missing : !app(main()).missingFlags(_permissions, 16) ? app(LevActivity_Main.this).colorHelper.bit16Present : app(LevActivity_Main.this).colorHelper.bit16Missing);
                                appText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 32) ? app(LevActivity_Main.this).colorHelper.bit32Missing : app(LevActivity_Main.this).colorHelper.bit32Present);
                                batteryText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 64) ? app(LevActivity_Main.this).colorHelper.bit64Missing : app(LevActivity_Main.this).colorHelper.bit64Present);
                                flagLabel8.setBackgroundDrawable(app(main()).missingFlags(_permissions, 128) ? app(LevActivity_Main.this).colorHelper.bit128Missing : app(LevActivity_Main.this).colorHelper.bit128Present);
                                displayText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 256) ? app(LevActivity_Main.this).colorHelper.bit256Missing : app(LevActivity_Main.this).colorHelper.bit256Present);
                                appAccessPinText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 512) ? app(LevActivity_Main.this).colorHelper.bit512Missing : app(LevActivity_Main.this).colorHelper.bit512Present);
                                flagLabel11.setBackgroundDrawable(app(main()).missingFlags(_permissions, 1024) ? app(LevActivity_Main.this).colorHelper.bit1024Missing : app(LevActivity_Main.this).colorHelper.bit1024Present);
                            }
                            // mark both toggles when the group's schedule has a positive count
                            boolean unshared = !group.tabPage.schedule.skipped ?
                                    (app(main()).database.journeys.countFor(group.tabPage.schedule.eventKey) > 0L)
                                    : false;
                            // The count icon appears only when the schedule is not skipped and its
                            // journey count is above zero. A skipped schedule never queries the
                            // count. Passing null removes an icon left from an earlier group.
                            main().setCompoundRightDrawable(getMyGroupToggle(GroupHeaderFlagLabels.this),
                                    unshared ? app(LevActivity_Main.this).colorHelper.countIcon : null);
                            main().setCompoundRightDrawable(getOtherGroupToggle(GroupHeaderFlagLabels.this),
                                    unshared ? app(LevActivity_Main.this).colorHelper.countIcon : null);
                            // A caller passing true gets only this header refreshed, without the
                            // full privacy redraw.
                            if (!fromOthers) {
                                main().renderPrivacyAll();
                            }
                            updateIcon();
                        } catch (Exception exc) {
                            app(LevActivity_Main.this).logError(tag.concat("vroot.post.run: "), exc);
                        }
                    }
                });
            }
        }

        /**
         * This returns the enclosing activity, so the inner class can reach its members without
         * the qualified this.
         */
        final LevActivity_Main main() {
            return LevActivity_Main.this;
        }

    }
}
