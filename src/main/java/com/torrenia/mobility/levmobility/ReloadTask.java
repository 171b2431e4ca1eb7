package com.torrenia.mobility.levmobility;

import app.helpers.LocaleHelper;

/**
 * Built once the device label of a joining member is saved: reloads the groups from the server
 * the same way as the main screen's reload button. Nothing happens without the main screen.
 */
public class ReloadTask {
    public ReloadTask() {
        Lev_ThisApplication app = (Lev_ThisApplication) LocaleHelper.appContext.getApplicationContext();
        LevActivity_Main main = app.mainActivity;
        if (main != null) main.reloadRunnable.run();
    }
}
