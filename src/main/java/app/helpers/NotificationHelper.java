/*
 * Wraps a context to own the app's notification channels. On Android O and later, the constructor
 * deletes and then recreates three channels with the ids "service", "normal" and "sos", at low,
 * default and high importance. getNotificationManager fetches the system manager once and caches
 * it for all the channel calls. Any exception during setup is logged through the application, and
 * the channels after the failing step are not created.
 */
package app.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import app.database.DateUtils;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

public class NotificationHelper extends ContextWrapper {

    public Lev_ThisApplication app;
    public DateUtils service;

    public NotificationManager notificationManager;

    public NotificationHelper(Context base, Lev_ThisApplication app) {
        super(base);
        String protId = LOG_TAG.concat(".NotificationHelper NEW: ");
        try {
            this.app = app;
            this.service = app.dateUtils;
            // Throws when LocaleHelper.appContext has not been set, which skips channel setup and
            // goes to the logged catch.
            LocaleHelper.appContext.getResources();

        // create android channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                // prior deletions
                getNotificationManager().deleteNotificationChannel("service");
                getNotificationManager().deleteNotificationChannel("normal");
                getNotificationManager().deleteNotificationChannel("sos");

                // channel names
                CharSequence service = getString(R.string.notification_channel_service);
                // Channel names are resolved through this wrapper's base context, so they use
                // whatever locale that context carries.
                CharSequence normal = getString(R.string.notification_channel_normal);
                CharSequence panic = getString(R.string.notification_channel_panic);

                // create service channel
                NotificationChannel notificationChannel = new NotificationChannel("service", service, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                getNotificationManager().createNotificationChannel(notificationChannel);

                // create non-urgent channel
                NotificationChannel normalChannel = new NotificationChannel("normal", normal, NotificationManager.IMPORTANCE_DEFAULT);
                normalChannel.setLightColor(Color.GREEN);
                normalChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                getNotificationManager().createNotificationChannel(normalChannel);

                // create urgent channel
                NotificationChannel sosChannel = new NotificationChannel("sos", panic, NotificationManager.IMPORTANCE_HIGH);
                sosChannel.setLightColor(Color.BLUE);
                // Only the sos channel is public on the lock screen, so its content shows without
                // unlocking; the other two channels are private.
                sosChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(sosChannel);
            }
        } catch(Exception e){
            this.app.logError(protId,e,null);
        }
    }

    /**
     * Looks up NOTIFICATION_SERVICE on first use and reuses it afterwards; every channel call in
     * the constructor goes through here.
     */
    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private static final String LOG_TAG = "NotificationHelper";
}
