/*
 * Starts the monitoring service when the broadcast arrives. From Android O it uses
 * startForegroundService, because background starts are restricted there and the service must soon
 * call startForeground.
 */
package com.torrenia.mobility.levmobility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Lev_BootStartUpReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        final String tag = String.format("%s.onReceive(): ", Lev_BootStartUpReceiver.class.getSimpleName());
        try {
            Intent i = new Intent(context, LevService_Monitor.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch(Exception e) {
            // Failures are printed and logged at debug level with the package name as the log tag,
            // then swallowed.
            e.printStackTrace();
            String packageName = context.getPackageName();
            Log.d(packageName,  String.format("%s Exception: %s", tag, e.getMessage()));
        }
    }
}
