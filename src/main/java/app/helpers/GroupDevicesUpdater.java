package app.helpers;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.levmobility.LevActivity_Main;

/**
 * After a member sync, reads the group's devices again from the local cache. Does nothing when
 * no main activity is set.
 */
public class GroupDevicesUpdater implements Runnable {
    public final TabPageGroupFragment app;

    public final String logTag;

    public void run()
    {
        LevActivity_Main activity = app.app.mainActivity;
        if ( activity == null ) return ;

        try {
            app.getMyGroupDevices();
        } catch(Exception eee) {
            // The logged tag is logTag with a fixed suffix naming this step.
            this.app.app.logError(logTag+"vroot.post.run requestUpdateLocalGroupDevices: ",eee,null);
        }
    }

    public GroupDevicesUpdater(TabPageGroupFragment app, String logTag) {
        this.app = app;
        this.logTag = logTag;

    }
}
