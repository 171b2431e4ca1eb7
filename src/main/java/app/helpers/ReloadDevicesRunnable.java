package app.helpers;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.levmobility.LevActivity_Main;

/**
 * Asks the main activity to reload the group's local devices.
 */
public class ReloadDevicesRunnable implements  Runnable {

        public final TabPageGroupFragment owner;
        public final String tag;

    public ReloadDevicesRunnable(TabPageGroupFragment owner, String tag) {
            this.owner = owner;
            this.tag = tag;
        }
        @Override
        public void run() {
            LevActivity_Main mainActivity = owner.app.mainActivity;
            if (mainActivity == null) return;
            try {
                mainActivity.requestReloadLocalGroupDevices();
            } catch (Exception e) {
                owner.app.logError(tag.concat("vroot.post.run requestReloadLocalGroupDevices: "), e, null);
            }
        }
}
