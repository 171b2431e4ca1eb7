package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import app.database.AppLogger;
import core.AppModule;
import helpers.AppHelper;
import app.helpers.LocaleHelper;
import com.google.android.material.snackbar.Snackbar;
import app.database.TrackingDatabase.GroupTable.GroupRecord;
import com.torrenia.mobility.trustedelderlycare.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide state holder that also builds the per-group alert notifications. Notifications
 * use the group's regGroupId as their id, so each group has at most one at a time.
 */
public class Lev_ThisApplication extends AppLogger {
	public static final Double APP_VERSION = 4.7;
	public AppHelper appHelper;
	public AppModule.Settings.Entry primaryEntry;
	public AppModule.Settings.Entry secondaryEntry;
	public Lev_ThisApplication.AppCallback primaryCallback;
	public Lev_ThisApplication.AppCallback secondaryCallback;
	public PendingIntent notificationPendingIntent;
	public NotificationManager notificationManager;
	public Notification currentNotification;
	public String ackGroupAction;
	public String openGroupStoryAction;
	public int selectedIndex;
	public int selectedPosition;
	public int pageIndex;
	public int pageCount;
	public List<TrackingDatabase.RecordTable.TableRecord> tableRecords;
	public int retryCount;
	public ArrayList<GroupRecord> groupRecords;
	public int errorCount;
	public int requestCode;
	public ArrayList<GroupRecord> previousGroupRecords;
	public int resultCode;
	public int statusCode;
	public Toast toast;
	public Snackbar snackbar;
	public ColorHelper colorHelper;
	public SyncManager syncManager;
	public LevService_Monitor serviceMonitor;
	public AlertManager alertManager;
	public DeviceManager deviceManager;
	public boolean isFirstRun = true;
	public String deviceId = "";
	public String versionName = "";
	public String statusMessage = "";
	public boolean isInitialized = false;
	public boolean isStarted = false;
	public boolean isResumed = false;
	public boolean isPaused = false;
	public boolean isStopped = false;
	public boolean isBound = false;
	public boolean isConnected = false;
	public boolean isSyncing = false;
	public boolean isUpdating = false;
	public boolean isLoading = false;
	public boolean isRegistered = false;
	public boolean isLoggedIn = false;
	public boolean isPremium = false;
	public boolean showWelcome = true;
	public boolean isMuted = false;
	public boolean isTesting = false;
	public boolean isShuttingDown = false;
	public long lastCheckMs;
	public boolean hasLocationPermission;
	public boolean hasNotificationPermission;
	public boolean hasStoragePermission;
	public boolean hasCameraPermission;
	public boolean hasContactsPermission;
	public boolean hasPhonePermission;
	public boolean hasSmsPermission;
	public long lastUpdateMs;
	public String lastError;
	public Long sessionStartMs;
	public Long sessionEndMs;
	public AppModule appModule;
	public TrackingDatabase database;
	public int groupCount;
	public int alertTotal;
	public String selectedGroupName;
	public int startCount;
	public int resumeCount;
	public int pauseCount;
	public int syncCount;
	public int failCount;
	public long startTimeMs;
	public long resumeTimeMs;
	public long pauseTimeMs;
	public long syncTimeMs;
	public long lastSyncMs;
	public long lastAlertCheckMs;
	public long lastLocationMs;
	public long lastServerMs;
	public long lastRefreshMs;
	public int pendingCount;
	public boolean needsRefresh;
	public boolean needsSync;
	public boolean needsRestart;
	public boolean needsLogin;
	public boolean needsUpgrade;
	public boolean mapReady;
	public boolean helpShown;
	public boolean purchaseReady;
	public boolean imageEdited;
	public boolean serviceStarted;
	public boolean serviceStopping;
	public boolean monitorRunning;
	public boolean alertsMuted;
	public boolean soundEnabled;
	public boolean vibrateEnabled;
	public boolean locationEnabled;
	public boolean notificationsEnabled;
	public boolean backgroundAllowed;
	public boolean batteryOptimized;
	public boolean networkAvailable;
	public boolean wifiConnected;
	public boolean screenOn;
	public boolean charging;
	public boolean lowBattery;
	public boolean dataLoaded;
	public boolean groupsLoaded;
	public boolean alertsLoaded;
	public boolean settingsLoaded;
	public boolean storyLoaded;
	public boolean exitRequested;
	public LevActivity_Start activityStart;
	public LevActivity_Main activityMain;
	public LevActivityFrag_EditImage fragEditImage;
	public LevActivityFrag_Map fragMap;
	public LevActivityFrag_Help fragHelp;
	public LevActivityFrag_Iab fragIab;
	public GroupsController groupsController;
	public AlertsController alertsController;
	public SettingsController settingsController;
	public DevicesController devicesController;
	public ContactsController contactsController;
	public LocationsController locationsController;
	public HistoryController historyController;
	public MessagesController messagesController;
	public AccountController accountController;
	public ProfileController profileController;
	public ScheduleController scheduleController;
	public StatusController statusController;
	public ReportsController reportsController;
	public Long firstLaunchMs;
	public Long lastLaunchMs;
	public Long installMs;
	public final Lev_ThisApplication app;
	public long notificationTimeMs;
	public long notificationShownMs;
	public int notificationNumber;
	public String notificationText;
	public long lastActionMs;
	public boolean toastShowing;
	public int lastErrorCode;
	public final Runnable refreshRunnable;
	public boolean snackbarShowing;
	public boolean refreshScheduled;
		
		/**
		 * Prunes stored events, refreshes the main notification, then starts a background sync.
		 * The method returns before that sync finishes, so callers must not rely on its results.
		 */
		public void refreshStoryNotifications(String method) {
			
			String logPrefix = String.format("%s.setNotification(%s): ", "Lev_ThisApplication", method );
			long nowMs = timeHelper.currentTimeMs();
			// Delete events older than two days
			app.database.eventTable.deleteOlderEvents(null, null,
					timeHelper.currentTimeMs(),
					nowMs - 172800000L);
			
			boolean isForce=false;
			updateNotification(logPrefix, isForce);
			
			final String query1Name = String.format("%s.GetMyStoryNotifications(%s): ", "Lev_ThisApplication", logPrefix );
			// The sync task runs on a new thread so the calling thread, which may be the UI
			// thread, is not blocked by the query.
			final Thread thread = new Thread(
					new PendingSyncTask(this, query1Name ) );
			thread.start();
				
		}

		/**
		 * Posts the notification that sums up a group's alerts, using the given custom content view.
		 * Unless the alert settings allow otherwise, dismissing it acknowledges the group's alerts
		 * through Lev_ActionReceiver.
		 */
		public void showGroupAlertNotification(GroupRecord group, RemoteViews remoteViews ) {

			// From Android O every notification needs a channel, so this branch uses the platform
			// builder with the "normal" channel. The other branch uses the compat builder without
			// one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String Iam= "Lev_ThisApplication" + ".setNotificationAllAlertsForGroupOreo";
				String logPrefix = Iam+": ";
				Resources resources = LocaleHelper.appContext.getResources();
							
				try {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					String contentString4 = String.format("%s", resources.getString(R.string.notification_no_new_alerts));
					// A "+" marks that the group holds more alerts than are counted here. For
					// example, alertCount 5 with alertCountTotal 8 gives "5+". The text is built
					// even when alertCount is 0, giving "0" or "0+", and it still appears in the
					// sub text.
					String alertCountText = String.format(app.locale, "%d%s", group.alertCount, group.alertCountTotal>group.alertCount?"+":"");

					// With no counted alerts the body keeps the "no new alerts" text. Exactly one
					// alert picks the singular string, and any other count picks the plural.
					if (group.alertCount>0) {
						String plus ="";
						if (group.alertCountTotal>group.alertCount) plus = "+";
						alertCountText = String.format(app.locale, "%d%s", group.alertCount, plus);
						contentString4 = String.format("%s %s, %s %s",
								alertCountText,
								(group.alertCount == 1) ? resources.getString(R.string.notification_new_alert) : resources.getString(R.string.notification_new_alerts),
								resources.getString(R.string.notification_last_alert),
								timeHelper.formatTime(group.lastAlertMs,"???")
						);
					}

					Intent notifyIntent = new Intent(this, LevActivity_Start.class);
					notifyIntent.setAction(openGroupStoryAction);
					notifyIntent.putExtra("RegGroupID", group.regGroupId);

					// Using regGroupId as the request code gives each group its own PendingIntent.
					// FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same group
					// with the latest values.
					PendingIntent notifyPendingIntent =
							PendingIntent.getActivity(
									this,
									group.regGroupId,
									notifyIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					// MaxEventLogID is fixed at posting time. Alerts logged after that are not
					// covered until the notification is posted again, which refreshes the extra.
					Intent actionIntent = new Intent(this, Lev_ActionReceiver.class);
					actionIntent.setAction(ackGroupAction);
					actionIntent.putExtra("RegGroupID", group.regGroupId);
					actionIntent.putExtra("MaxEventLogID", group.maxEventLogId);

					// This uses the same request code as the activity intent. The two do not
					// collide, because one is a broadcast and the other an activity, and their
					// actions differ.
					PendingIntent actionPendingIntent =
							PendingIntent.getBroadcast(
									this,
									group.regGroupId,
									actionIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					String channelId="normal";
					Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
							.setSmallIcon(R.drawable.app_icon_alert_32);

					String tickerText="Ticker";
					builder.setTicker(tickerText);
					builder.setOngoing(false);

					builder.setSubText( String.format("%s (%s)", group.groupName, alertCountText) )
							.setContentTitle(group.groupName)
							.setContentText(contentString4)
							.setColorized(true)
							.setCustomContentView(remoteViews)
							.setStyle(new Notification.DecoratedCustomViewStyle())
							.setColor( colorHelper.getColorIdFromName(group.colorName) )
							.setNumber(group.alertCount)
						.setContentIntent(notifyPendingIntent)
						;

					// Dismissing the notification acknowledges the group's alerts
					if (!app.alertSettings.isAllowed()) {
						builder.setDeleteIntent(actionPendingIntent);
					}
					builder.setAutoCancel(true);

					Notification notification = builder.build();

					// Posting again for the same group replaces its existing notification instead
					// of adding a second one.
					notificationManager.notify(group.regGroupId, notification);

				} catch (Exception e) {
					app.logError(logPrefix, e, null );
				}
			} else {
				// Pre-Oreo path. It builds the same content as the branch above but with the
				// compat builder and no channel.
				String Iam= "Lev_ThisApplication" + ".setNotificationAllAlertsForGroup";
				String logPrefix = Iam+": ";
				Resources resources = LocaleHelper.appContext.getResources();

				try {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					String contentString4 = String.format("%s", resources.getString(R.string.notification_no_new_alerts));
					String alertCountText = String.format(app.locale, "%d%s", group.alertCount, group.alertCountTotal>group.alertCount?"+":"");

					if (group.alertCount>0) {
						String plus ="";
						if (group.alertCountTotal>group.alertCount) plus = "+";
						alertCountText = String.format(app.locale, "%d%s", group.alertCount, plus);
						contentString4 = String.format("%s %s, %s %s",
								alertCountText,
								(group.alertCount == 1) ? resources.getString(R.string.notification_new_alert) : resources.getString(R.string.notification_new_alerts),
								resources.getString(R.string.notification_last_alert),
								timeHelper.formatTime(group.lastAlertMs,"???")
						);
					}

					Intent notifyIntent = new Intent(this, LevActivity_Start.class);
					notifyIntent.setAction(openGroupStoryAction);
					notifyIntent.putExtra("RegGroupID", group.regGroupId);

					PendingIntent notifyPendingIntent =
							PendingIntent.getActivity(
									this,
									group.regGroupId,
									notifyIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					Intent actionIntent = new Intent(this, Lev_ActionReceiver.class);
					actionIntent.setAction(ackGroupAction);
					actionIntent.putExtra("RegGroupID", group.regGroupId);
					actionIntent.putExtra("MaxEventLogID", group.maxEventLogId);

					PendingIntent actionPendingIntent =
							PendingIntent.getBroadcast(
									this,
									group.regGroupId,
									actionIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this)
									.setSmallIcon(R.drawable.app_icon_alert_32)
									.setContentTitle(group.groupName)
									.setContentText(contentString4);
					builder.n = group.groupName;
					builder.setSubText("SubText");

					builder.setOngoing(false);

					// These setters replace the title, text and sub text set just above, so the
					// values set here are the ones shown.
					builder.setSubText( String.format("%s (%s)", group.groupName, alertCountText) )
							.setContentTitle(group.groupName)
							.setContentText(contentString4)
							.setColor( colorHelper.getColorIdFromName(group.colorName) )
							.setNumber(group.alertCount)
							.setContentIntent(notifyPendingIntent)
							.setStyle(
									new NotificationCompat.DecoratedCustomViewStyle())
							.setCustomContentView(remoteViews)

					;

					// Dismissing the notification acknowledges the group's alerts
					if (!app.alertSettings.isAllowed()) {
						builder.setDeleteIntent(actionPendingIntent);
					}
					builder.setAutoCancel(true);

					Notification notification = builder.build();

					notificationManager.notify(group.regGroupId, notification);

				} catch (Exception e) {
					app.logError(logPrefix, e, null );
				}
			}
		}

		/**
		 * Plain-text variant of the group alert notification for devices before API 16; on API 16
		 * and later it returns at once. Line breaks in the text are replaced by spaces.
		 */
		public void showGroupAlertBigText(GroupRecord group, String text ) {
			// This variant only runs on devices before JELLY_BEAN (API 16). On newer devices
			// nothing is posted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				return;
			} else {

				String Iam= "Lev_ThisApplication" + ".setNotificationAllAlertsForGroupBigText";
				String logPrefix = Iam+": ";

				try {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					Intent notifyIntent = new Intent(this, LevActivity_Start.class);
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					stackBuilder.addParentStack(LevActivity_Main.class);
					stackBuilder.addNextIntent(notifyIntent);

					// Request code 0 with no extras means every group shares one PendingIntent,
					// which opens the start screen with the main activity as its parent. Each
					// notification still gets its own id from regGroupId.
					PendingIntent notifyPendingIntent =
							stackBuilder.getPendingIntent(
									0,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this )
									.setSmallIcon(R.drawable.app_icon_alert_32)

									.setContentTitle(group.groupName)
									.setContentText("ContentText")
							;
					builder.n = group.groupName;
					builder.setContentIntent(notifyPendingIntent);

					builder.setSubText("SubText" )
							.setOngoing(false);

					// A null text throws here and ends up only in the log. Only "\n" is replaced,
					// so any "\r" characters stay in the text.
					String singleLineText = text.replace("\n", " ");
					// Same count rule as the other variants: the count plus "+" when
					// alertCountTotal is larger.
					String alertCountText = String.format(app.locale, "%d%s", group.alertCount, group.alertCountTotal>group.alertCount?"+":"");

					builder.setSubText( String.format("%s (%s)", group.groupName, alertCountText) )
							.setContentTitle(group.groupName)
							.setContentText(singleLineText)
							.setColor( colorHelper.getColorIdFromName(group.colorName) )
							.setNumber(group.alertCount)
							;

					Notification notification = builder.build();

					notificationManager.notify(group.regGroupId, notification);


				} catch (Exception e) {
					app.logError(logPrefix, e, null );
				}


			}
		}// showGroupAlertBigText

		/**
		 * A group is active only when it is non-null and both deactivatedMs and deletedMs are
		 * zero. Any non-zero timestamp counts as inactive.
		 */
		public boolean isGroupActive(GroupRecord group) {
			boolean fileName2= false;
			final String className = "Lev_ThisApplication";
			Object[] arrayOfObject = new Object[1];
			arrayOfObject[0] = className;
			// The class name is passed as a one-element Object array, which String.format takes as
			// its varargs.
			String logPrefix = String.format("%s.IsGroupActive: ", arrayOfObject );
			try {
				if(group==null) return false;
				else if(group.deactivatedMs != 0 || group.deletedMs != 0) return false;
				else return true;
			} catch (Exception paramException) {
				// If the check throws, the group is reported as inactive.
				app.logError(logPrefix, paramException, null);
				return fileName2;
			}
		} //IsGroupActive
	}
