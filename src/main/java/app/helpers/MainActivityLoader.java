package app.helpers;

import com.torrenia.mobility.levmobility.GroupInfo;
import com.torrenia.mobility.levmobility.LevActivity_Main;

/**
 * run only reads app.app.mainActivity; it throws NullPointerException when app.app is null.
 */
public class MainActivityLoader  implements Runnable {
    public final GroupInfo app;
    public void run()
    {
        LevActivity_Main activity = app.app.mainActivity;
    }

    public MainActivityLoader(GroupInfo app, String logTag) {
        this.app = app;

    }
}
