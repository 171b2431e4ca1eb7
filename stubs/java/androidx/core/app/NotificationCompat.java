// Stands in for androidx.core.app.NotificationCompat (AndroidX Core): the Builder and styles hand
// everything to android.app.Notification.Builder. A Builder made without a channel posts on the
// framework's default channel, which it creates when the app has not.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    public NotificationCompat() {
    }

    public static class Builder {
        private final Context mContext;
        private final String mChannelId;
        private final Notification.Builder mBuilder;

        /** Without a channel id; the notification goes to the default channel. */
        public Builder(Context context) {
            mContext = context;
            mChannelId = NotificationChannel.DEFAULT_CHANNEL_ID;
            mBuilder = new Notification.Builder(context, mChannelId);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            mBuilder.setSubText(text);
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            mBuilder.setContentInfo(info);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setNumber(int number) {
            mBuilder.setNumber(number);
            return this;
        }

        public Builder setColor(int argb) {
            mBuilder.setColor(argb);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setGroup(String groupKey) {
            mBuilder.setGroup(groupKey);
            return this;
        }

        public Builder setPriority(int pri) {
            mBuilder.setPriority(pri);
            return this;
        }

        public Builder setCustomContentView(RemoteViews contentView) {
            mBuilder.setCustomContentView(contentView);
            return this;
        }

        public Builder setStyle(Style style) {
            mBuilder.setStyle(style == null ? null : style.getFrameworkStyle());
            return this;
        }

        public Notification build() {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(mChannelId) == null) {
                CharSequence name = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
                manager.createNotificationChannel(new NotificationChannel(mChannelId, name, NotificationManager.IMPORTANCE_DEFAULT));
            }
            return mBuilder.build();
        }
    }

    public abstract static class Style {
        abstract Notification.Style getFrameworkStyle();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        public BigTextStyle bigText(CharSequence cs) {
            mStyle.bigText(cs);
            return this;
        }

        @Override
        Notification.Style getFrameworkStyle() {
            return mStyle;
        }
    }

    public static class DecoratedCustomViewStyle extends Style {
        private final Notification.DecoratedCustomViewStyle mStyle = new Notification.DecoratedCustomViewStyle();

        public DecoratedCustomViewStyle() {
        }

        @Override
        Notification.Style getFrameworkStyle() {
            return mStyle;
        }
    }
}
