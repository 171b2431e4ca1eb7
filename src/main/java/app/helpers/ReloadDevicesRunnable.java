/*
 * Work posted to reload the owner fragment's group devices. Any exception is logged with the given
 * tag and a fixed suffix rather than thrown.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.levmobility.LevActivity_Main;

/**
 * After a full refresh from the server, reads the group's devices again from the local cache.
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
            // Does nothing once the app has no main activity, so a post that runs late after
            // teardown skips the reload.
            if (mainActivity == null) return;
            try {
                owner.getMyGroupDevices();
            } catch (Exception e) {
                owner.app.logError(tag.concat("vroot.post.run requestReloadLocalGroupDevices: "), e, null);
            }
        }
}
