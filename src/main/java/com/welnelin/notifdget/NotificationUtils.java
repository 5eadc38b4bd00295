/*
 * Helpers that turn raw status bar notifications into what a widget shows. filterNotifications
 * keeps entries that have a content view and sorts them with scoreComparator, feeding
 * NotificationListener's cache. getActiveWidgetNotifications then copies that cache and drops
 * entries according to each widget's preferences, and countClearable counts what is left.
 * Reflection reads the score and the action intents, with fallbacks when it fails, and placeholder
 * notifications owned by this app are built here, which need App.context set.
 */
package com.welnelin.notifdget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.welnelin.notifdget.configuration.AppBlackListPreference;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NotificationUtils {


    private static void logDebug(String msg) {
    }

    /**
     * Puts nulls and entries without a Notification first, then higher scores first. For example,
     * scores 5 and 2 give d = 2 - 5 = -3, so the score-5 entry sorts first. Equal scores put the
     * later when first. If reading a score fails, it falls back to ascending priority, then to the
     * older post time first.
     */
    public static Comparator<StatusBarNotification> scoreComparator = new Comparator<StatusBarNotification>() {
        @Override
        public int compare(StatusBarNotification lhs, StatusBarNotification rhs) {
            int result;
            if (lhs == null || lhs.getNotification() == null) {
                if (rhs == null || rhs.getNotification() == null) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else {
                if (rhs == null || rhs.getNotification() == null) {
                    result = 1;
                } else {
                    try {
                        int scoreRight = getNotificationScore(rhs);
                        int scoreLeft = getNotificationScore(lhs);
                        int d = scoreRight - scoreLeft;

                        logDebug("ScoreLeft: " + scoreRight + ", ScoreRight: " + scoreLeft + ", d: " + d);

                        if (d == 0) {
                            logDebug("D is 0. Will use When. ");
                            result = compareLongs(rhs.getNotification().when, lhs.getNotification().when);
                        } else {
                            result = d;
                        }

                    } catch (Throwable e) {
                        result = lhs.getNotification().priority - rhs.getNotification().priority;
                        if (result == 0) {
                            result = compareLongs(lhs.getPostTime(), rhs.getPostTime());
                        }
                    }
                }
            }
            return result;
        }
    };


    /**
     * Resource names of framework notification layouts; isDefaultTemplate resolves each one to an
     * id at call time.
     */
    private static final String[] templateNames = new String[] {"notification_template_base",
            "notification_template_big_base", "notification_template_big_picture",
            "notification_template_big_text", "notification_template_inbox",
            "notification_template_material_media", "notification_template_part_chronometer",
            "notification_template_part_time", "notification_template_icon_group",
            "notification_template_material_base", "notification_template_material_big_base",
            "notification_template_material_big_media",
            "notification_template_material_big_media_narrow",
            "notification_template_material_big_picture",
            "notification_template_material_big_text", "notification_template_material_inbox",
            "notification_template_material_media"};


    
    private static int compareLongs(long a, long b) {
        if (a < b) {
            return -1;
        } else if (a == b) {
            return 0;
        } else {
            return 1;
        }
    }



    /**
     * getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
     * ones; a missing method throws NoSuchMethodException, which callers must handle.
     */
    public static int getNotificationScore(StatusBarNotification sbn) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        final Method m = sbn.getClass().getDeclaredMethod("getScore");
        return (Integer) m.invoke(sbn);
    }


    /**
     * Looks up each name in the system "android" package and returns true at the first id equal to
     * the view's layout id; a null view returns false.
     */
    public static boolean isDefaultTemplate(RemoteViews contentView) {
        boolean equal = false;
        for (String s : templateNames) {
            final Resources r = Resources.getSystem();
            final int resId = r.getIdentifier(s, "layout", "android");
            if (contentView != null && contentView.getLayoutId() == resId) {
                equal = true;
                break;
            }
        }
        return equal;
    }

    /**
     * Returns null instead of throwing when reflection fails or the notification has no actions
     * array, so callers must check for null.
     */
    public static PendingIntent[] getActionIntents(StatusBarNotification notif) {
        Notification n = notif.getNotification();
        PendingIntent[] pis;
        try {
            pis = extractActionIntents(n);
        } catch (Exception e) {
            pis = null;
            logDebug("Exception getting PIS: " + e);
            e.printStackTrace();
        }
        return pis;
    }

    /**
     * Reads the private actions array and each action's actionIntent field; the result has one
     * entry per action, in the same order.
     */
    private static PendingIntent[] extractActionIntents(Notification n) throws IllegalAccessException, NoSuchFieldException {

        final Field actionsField = n.getClass().getDeclaredField("actions");
        actionsField.setAccessible(true);

        Object[] actions = (Object[]) actionsField.get(n);
        PendingIntent[] pis = new PendingIntent[actions.length];
        for (int i = 0; i < actions.length; i++) {
            Object action = actions[i];
            final Field intentField = action.getClass().getDeclaredField("actionIntent");
            intentField.setAccessible(true);
            pis[i] = (PendingIntent) intentField.get(action);
        }
        return pis;
    }

    public static boolean isAutoCancel(Notification n) {
        return hasFlag(n, Notification.FLAG_AUTO_CANCEL);
    }

    public static boolean hasFlag(Notification n, int flag) {
        // Every bit of flag must be set: flags 0x12 with flag 0x10 gives true, while flag 0x11
        // gives false.
        return (n.flags & flag) == flag;
    }






    /**
     * Builds an ongoing notification that opens MainActivity with grant_permissions, which sends
     * the user to the listener settings; getCachedNotifications shows it when access is known to
     * be missing.
     */
    public static StatusBarNotification createPermissionNotification() {

        Context context = App.context;

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("grant_permissions", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the hash of the current time as a string, and FLAG_UPDATE_CURRENT
        // makes a matching stored PendingIntent take the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ("" + System.currentTimeMillis()).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.BigTextStyle bigTextStyle =
                new Notification.BigTextStyle()
                        .setBigContentTitle("NotifWidget: no permissions")
                        .bigText("Tap to grant Notification access to NotifWidget");

        Notification n =
                new Notification.Builder(context)
                        .setContentTitle("NotifWidget: permissions")
                        .setContentText("Tap to grant Notification read access to NotifWidget")
                        .setWhen(0)
                        .setOngoing(true)
                        .setStyle(bigTextStyle)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_stat_no_notif)
                        .build();
        return wrapNotification(n, 2291988);
    }



    /**
     * Wraps a notification as if this app had posted it: the id serves both as id and as tag text,
     * with score 0, the current user and the current time.
     */
    public static StatusBarNotification wrapNotification(Notification n, int id) {
        Context context = App.context;
        return new StatusBarNotification(context.getPackageName(), context.getPackageName(),
                id, "" + id, android.os.Binder.getCallingUid(),
                android.os.Binder.getCallingUid(), 0, n,
                android.os.Process.myUserHandle(), System.currentTimeMillis());
    }

    /**
     * Builds a tip notification with an empty broadcast intent, wrapped like wrapNotification but
     * with a fixed tag string.
     */
    public static StatusBarNotification createTutorialNotification() {
        Context context = App.context;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);

        Notification.BigTextStyle bigTextStyle =
                new Notification.BigTextStyle()
                        .setBigContentTitle("NotifWidget tip")
                        .bigText("To dismiss a notification on this Widget, tap the icon on the left.");

        Notification n =
                new Notification.Builder(context)
                        .setContentTitle("Tip: how to dismiss")
                        .setContentText("Tap the icon on the left to dismiss.")
                        .setWhen(0)
                        .setStyle(bigTextStyle)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_stat_no_notif)
                        .build();
        return new StatusBarNotification(context.getPackageName(), context.getPackageName(),
                2881986, "tutorialDismiss", android.os.Binder.getCallingUid(),
                android.os.Binder.getCallingUid(), 0, n,
                android.os.Process.myUserHandle(), System.currentTimeMillis());
    }

    public static List<StatusBarNotification> filterNotifications(StatusBarNotification[] rawNotifications) {
        List<StatusBarNotification> result;
        // A null or empty array yields an empty ArrayList. Otherwise entries without a content
        // view are dropped: for example, three raw entries where one lacks contentView leave two,
        // which are then sorted.
        if (rawNotifications != null && rawNotifications.length != 0) {

            result = new LinkedList<StatusBarNotification>();

            for (StatusBarNotification n : rawNotifications) {
                if (hasContentView(n)) {
                    result.add(n);
                }
            }

            if (result.size() > 1) {
                Collections.sort(result, scoreComparator);
            }

        } else {
            result = new ArrayList<StatusBarNotification>();
        }
        return result;
    }




    private static boolean hasContentView(StatusBarNotification n) {
        return n != null && n.getNotification() != null && n.getNotification().contentView != null;
    }


    /**
     * Works on the copy returned by getCachedNotifications, so removing entries here leaves the
     * shared cache intact; preferences are read again for each notification.
     */
    public static List<StatusBarNotification> getActiveWidgetNotifications(int widgetId) {
        List<StatusBarNotification> notifications = NotificationListener.getCachedNotifications();
        for (Iterator<StatusBarNotification> iterator =
             notifications.iterator(); iterator.hasNext(); ) {
            StatusBarNotification sbn = iterator.next();
            if (!shouldShow(sbn, widgetId)) {
                iterator.remove();
            }
        }
        return notifications;
    }


    public static boolean shouldShow(StatusBarNotification sbn, int widgetId) {
        // hasContentView runs first, so the later checks can call getPackageName and
        // getNotification without meeting a null.
        return hasContentView(sbn) && !isBlacklisted(sbn, widgetId) &&
                passesMinPriority(sbn, widgetId) && passesOngoingFilter(sbn, widgetId);
    }

    private static boolean isBlacklisted(StatusBarNotification sbn, int widgetId) {
        // widgetBlackList defaults to an empty string. A null parse result counts as not
        // blacklisted; otherwise the package name must be in the set.
        Set<String> blackList = AppBlackListPreference.parseBlackList(App.getWidgetPreferences(widgetId).
                getString("widgetBlackList", ""));
        return blackList != null ? blackList.contains(sbn.getPackageName()) : false;
    }

    private static boolean passesMinPriority(StatusBarNotification sbn, int widgetId) {
        // Only minimum-priority entries consult this setting, which defaults to shown; every other
        // priority passes.
        if (sbn.getNotification().priority == Notification.PRIORITY_MIN) {
            return App.getWidgetPreferences(widgetId).getBoolean("widgetShowMinPriority", true);
        }
        return true;
    }

    private static boolean passesOngoingFilter(StatusBarNotification sbn, int widgetId) {
        // Ongoing entries, including the permission placeholder, are hidden when widgetShowOngoing
        // is false; by default they are shown.
        if (sbn.isOngoing()) {
            return App.getWidgetPreferences(widgetId).getBoolean("widgetShowOngoing", true);
        }
        return true;
    }

    /**
     * Counts the entries this widget would show whose isClearable is true; the ongoing permission
     * placeholder is never counted.
     */
    public static int countClearable(int widgetId) {
        List<StatusBarNotification> notifications = NotificationUtils.getActiveWidgetNotifications(widgetId);
        int clearable = 0;
        if (notifications != null) {
            for (StatusBarNotification sbn : notifications) {
                if (sbn != null && sbn.isClearable()) {
                    clearable++;
                }
            }
        }
        return clearable;
    }

}
