/*
 * Checks NotificationListener's refresh, cancel and access-check paths. The test registers itself
 * on EventBus to collect NotificationsResponse and NotificationsPermission events. Host puts
 * notifications on the listener's shadow, the test calls a callback or delivers a start, and
 * settle waits for the executor before the static cache, lastResponse and the widget are
 * inspected.
 */
package com.welnelin.notifdget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.AdapterView;

import com.welnelin.notifdget.events.CancelRequest;
import com.welnelin.notifdget.events.NotificationsPermission;
import com.welnelin.notifdget.events.NotificationsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    /** A listener the system has unbound: reading the active list fails, as on a device. */
    public static class UnboundListener extends NotificationListener {
        @Override
        public StatusBarNotification[] getActiveNotifications() {
            throw new SecurityException("Disallowed call from unknown notification listener");
        }
    }

    private final Host host = new Host();
    /**
     * Events may arrive from the listener's executor thread while the test reads the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();

    /**
     * EventBus finds subscriber methods named onEvent by their parameter type, so these two public
     * methods are the test's subscriptions.
     */
    public void onEvent(NotificationsResponse event) {
        events.add(event);
    }

    public void onEvent(NotificationsPermission event) {
        events.add(event);
    }

    /**
     * Lists are compared by getKey, so different instances of the same notifications compare
     * equal.
     */
    private static List<String> keys(List<StatusBarNotification> notifications) {
        List<String> keys = new ArrayList<String>();
        for (StatusBarNotification sbn : notifications) {
            keys.add(sbn.getKey());
        }
        return keys;
    }

    private List<String> activeKeys() {
        return keys(Arrays.asList(host.listener.getActiveNotifications()));
    }

    @Test
    public void postedAndRemovedNotificationsRecacheTheListAndUpdateEveryWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        int widgetId = host.place();
        // Registering after place keeps the refresh caused by placing out of events, so exactly
        // one event follows the post.
        EventBus.getDefault().register(this);

        StatusBarNotification high = host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_HIGH, 0);
        StatusBarNotification low = host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_LOW, 0);
        // contentView is cleared on the very Notification the shadow holds, so the refresh sees it
        // without one.
        host.post("com.example.bare", 3, "Bare", Notification.PRIORITY_HIGH, 0).getNotification().contentView = null;
        // Only one notification is announced, yet the refresh reads the whole active list, so mail
        // is cached too.
        host.listener.onNotificationPosted(high);
        host.settle();

        // No content view: dropped; the rest in the comparator's order.
        assertEquals(keys(List.of(low, high)), keys(NotificationListener.getCachedNotifications()));
        assertEquals(1, events.size());
        // The cached lastResponse is the same object that went out on the bus.
        assertSame(events.get(0), NotificationListener.lastResponse);
        assertNull(NotificationListener.lastResponse.error);
        String rows = Host.rows((AdapterView<?>) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.list)).toString();
        assertTrue(rows, rows.contains("Chat") && rows.contains("Mail") && !rows.contains("Bare"));

        // cancelNotification removes the notification from the shadow's active list, and
        // onNotificationRemoved triggers the re-read that produces the second event.
        host.listener.cancelNotification(low.getKey());
        host.listener.onNotificationRemoved(low);
        host.settle();
        assertEquals(keys(List.of(high)), keys(NotificationListener.getCachedNotifications()));
        assertEquals(2, events.size());
    }

    @Test
    public void aFailedRefreshKeepsTheCacheAndCarriesTheError() {
        StatusBarNotification mail = host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.listener.onNotificationPosted(mail);
        host.settle();
        // Registering after the first refresh makes events.get(0) the failed refresh.
        EventBus.getDefault().register(this);

        // The unbound instance fails to read its list, while the cache it would replace is static
        // and shared, so the earlier list of mail survives.
        Robolectric.buildService(UnboundListener.class).create().get().onNotificationPosted(mail);
        host.settle();

        assertTrue(NotificationListener.lastResponse.error instanceof SecurityException);
        assertSame(NotificationListener.lastResponse, events.get(0));
        assertEquals(keys(List.of(mail)), keys(NotificationListener.getCachedNotifications()));
    }

    @Test
    public void cancelRequestsCancelOneByKeyOrAll() {
        StatusBarNotification mail = host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        StatusBarNotification chat = host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        StatusBarNotification music = host.post("com.example.music", 3, "Music", Notification.PRIORITY_DEFAULT, 0);

        // No settle is needed: the active list has changed by the time post returns.
        EventBus.getDefault().post(new CancelRequest(chat));
        assertEquals(List.of(mail.getKey(), music.getKey()), activeKeys());

        // A request naming no notification cancels nothing.
        EventBus.getDefault().post(new CancelRequest((StatusBarNotification) null));
        assertEquals(2, activeKeys().size());

        // CancelRequest(true) asks for every active notification to be cancelled.
        EventBus.getDefault().post(new CancelRequest(true));
        assertEquals(0, activeKeys().size());
    }

    @Test
    public void accessCheckAnswersOnTheBusAndDeniedAccessGivesThePlaceholder() {
        EventBus.getDefault().register(this);
        Intent check = new Intent(host.app, NotificationListener.class).putExtra("EXTRA_CHECK_PERMISSION", true);
        host.controller.withIntent(check).startCommand(0, 1);
        host.settle();
        // With no active notifications, the check answers denied.
        assertFalse(((NotificationsPermission) events.get(0)).granted);

        List<StatusBarNotification> placeholder = NotificationListener.getCachedNotifications();
        assertEquals(1, placeholder.size());
        assertEquals(2291988, placeholder.get(0).getId());
        // getSavedIntent reads the intent wrapped in the placeholder's PendingIntent; it opens
        // MainActivity with grant_permissions set.
        Intent open = shadowOf(placeholder.get(0).getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("grant_permissions", false));

        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        host.controller.withIntent(check).startCommand(0, 2);
        host.settle();
        // Once notifications are readable, the same check answers granted.
        assertTrue(((NotificationsPermission) events.get(1)).granted);

        // A restart with no intent neither checks nor refreshes.
        host.listener.onStartCommand(null, 0, 3);
        host.settle();
        assertEquals(2, events.size());
    }
}
