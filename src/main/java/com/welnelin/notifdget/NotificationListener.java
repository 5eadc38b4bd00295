/*
 * Notification listener service that keeps a filtered, sorted snapshot of active notifications in
 * static fields for widgets to read, and answers permission checks. Start commands that carry an
 * intent, and posted and removed notifications, queue work on one static single-thread executor,
 * so refreshes and checks run one at a time off the main thread. Each refresh replaces the
 * snapshot under lock, posts a NotificationsResponse on EventBus and asks WidgetProvider to update
 * all widgets. While the service exists, it also cancels notifications on CancelRequest events.
 */
package com.welnelin.notifdget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.welnelin.notifdget.events.CancelRequest;
import com.welnelin.notifdget.events.NotificationsPermission;
import com.welnelin.notifdget.events.NotificationsResponse;
import com.welnelin.notifdget.widgets.WidgetProvider;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NotificationListener extends NotificationListenerService {

    /**
     * Null until the service is first created, then the result of the latest access test;
     * getCachedNotifications shows the permission placeholder only when this is false.
     */
    private static Boolean notificationsAccessible;

    private static final Executor executor = Executors.newSingleThreadExecutor();

    public void onCreate() {
        log("onCreate");
        super.onCreate();

        EventBus.getDefault().register(this);

        notificationsAccessible = checkNotificationAccess();
    }

    static final Object lock = new Object();
    public static NotificationsResponse lastResponse;

    static List<StatusBarNotification> cachedNotifications;

    public void onDestroy() {
        log("onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Runs after super.onDestroy, so the flag read by getCachedNotifications is tested once
        // more as the service ends.
        notificationsAccessible = checkNotificationAccess();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        int n = super.onStartCommand(intent, flags, startId);
        // A null intent triggers neither a check nor a refresh; any other intent without the check
        // extra triggers a refresh.
        if (intent != null) {
            if (intent.hasExtra("EXTRA_CHECK_PERMISSION")) {
                checkPermissionAsync();
            } else {
                refreshNotificationsAsync();
            }
        }
        return n;
    }

    /**
     * Tests access by posting a minimum-priority test notification with id 0 and then reading the
     * active notifications. It returns true only if that read succeeds and yields at least one
     * entry. Any exception counts as no access, and id 0 is cancelled in both cases.
     */
    final boolean checkNotificationAccess() {
        final NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent();
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification note = new Notification.Builder(this).setContentTitle("Test title").setContentText("Test text").
                setPriority(Notification.PRIORITY_MIN).setSmallIcon(R.drawable.ic_stat_test).setContentIntent(pendingIntent).build();
        mgr.notify(0, note);
        StatusBarNotification[] activeNotifications;

        boolean has = false;
        try {
            activeNotifications = this.getActiveNotifications();
            has = activeNotifications != null && activeNotifications.length > 0;
        } catch (Exception ignored) {
        }

        mgr.cancel(0);
        return has;
    }

    private void checkPermissionAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the access test on the executor thread and posts the result; MainActivity
                // receives it on the main thread.
                EventBus.getDefault().post(new NotificationsPermission(checkNotificationAccess()));
            }
        });
    }

    private void log(String msg) {}

    private void refreshNotificationsAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                NotificationsResponse response = new NotificationsResponse();
                // On failure cachedNotifications keeps its previous value and the error travels in
                // response.error.
                synchronized (lock) {
                    try {
                        StatusBarNotification[] rawNotifications = getActiveNotifications();
                        cachedNotifications = NotificationUtils.filterNotifications(rawNotifications);
                    } catch (Exception e) {
                        response.error = e;
                    }
                }
                EventBus.getDefault().post(response);

                // Set after the post, so a subscriber that reads lastResponse during delivery may
                // still see the previous response; widgets are updated only after it is set.
                lastResponse = response;
                WidgetProvider.updateAllWidgets(App.context);
            }
        });
    }


    public void onNotificationPosted(StatusBarNotification sbn) {
        log("onNotificationPosted: " + sbn);
        refreshNotificationsAsync();
    }

    public void onNotificationRemoved(StatusBarNotification sbn) {
        log("onNotificationRemoved: " + sbn);
        refreshNotificationsAsync();
    }


    /**
     * EventBus calls onEvent on the posting thread. cancelAll takes precedence, and a null
     * notification with cancelAll false does nothing.
     */
    public void onEvent(CancelRequest e) {
        log("cancel request: " + e);
        if (e.cancelAll) {
            log("Will cancel all");
            this.cancelAllNotifications();
        } else if (e.notification != null) {
            StatusBarNotification notif = e.notification;

            log("Will cancel: " + notif.getPackageName() + ", " + notif.getId());

            // API 21 and later cancel by key; older releases cancel by package, tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotificationApi21(notif);
            } else {
                cancelNotificationCompat(notif);
            }
        }
    }

    private void cancelNotificationCompat(StatusBarNotification sbn) {
        this.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
    }

    @TargetApi(21)
    private void cancelNotificationApi21(StatusBarNotification sbn) {
        this.cancelNotification(sbn.getKey());
    }


    public static List<StatusBarNotification> getCachedNotifications() {
        synchronized (lock) {
            //defensive to prevent concurrent modification exceptions
            List<StatusBarNotification> notifications;
            if (cachedNotifications != null) {
                // Callers such as getActiveWidgetNotifications remove items from the returned
                // list, which leaves the shared cache unchanged.
                notifications = new ArrayList<StatusBarNotification>(cachedNotifications);
            } else {
                // Before any successful refresh the cache is null. The result is then a single
                // permission placeholder if access is known to be missing, and an empty list if
                // access is unknown or granted.
                if (notificationsAccessible != null && !notificationsAccessible) {
                    notifications = new ArrayList<StatusBarNotification>();
                    notifications.add(NotificationUtils.createPermissionNotification());
                } else {
                    notifications = new ArrayList<StatusBarNotification>();
                }
            }
            return notifications;
        }
    }

}
