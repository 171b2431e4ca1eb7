/*
 * Runnable that holds a group tab fragment. Running it only reads the main activity reference
 * through the fragment's app and changes nothing.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.levmobility.LevActivity_Main;

public class MainActivityLoader  implements Runnable {
    public final TabPageGroupFragment app;
    public void run()
    {
        LevActivity_Main activity = app.app.mainActivity;
    }

    public MainActivityLoader(TabPageGroupFragment app, String logTag) {
        this.app = app;

    }
}
