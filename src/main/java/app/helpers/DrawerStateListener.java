/*
 * Reacts to drawer state changes for the main activity. Once the drawer settles, it resyncs the
 * filter toggle with the stored filter setting, and on any change it runs the pending action if
 * the prerequisites pass.
 */
package app.helpers;

import androidx.drawerlayout.widget.DrawerLayout;

import com.torrenia.mobility.levmobility.LevActivity_Main;

public class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
    private final LevActivity_Main activity;

    public DrawerStateListener(LevActivity_Main activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        int tagIndex = LevActivity_Main.TAG_INDEX;
        String logMsg = "LevActivity_Main".concat(".onCreate: onDrawerStateChanged:");

        if (newState == DrawerLayout.STATE_IDLE) {
            this.activity.filterToggle.setChecked(this.activity.app.settings.filterOn);
        }
        if (this.activity.checkPrerequisites()) {
            this.activity.runPendingAction();
        }
    }
}
