package com.welnelin.notifdget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.MainActivity;
import com.welnelin.notifdget.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    private final Host host = new Host();

    /** What a tap on a widget row starts: the list's template with the row's fill-in extras. */
    private ProxyActivity tap(String extra, StatusBarNotification sbn) {
        Intent intent = new Intent(host.app, ProxyActivity.class).setAction("com.example.notifdget.action.click.generic")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra(extra, sbn.getId()).putExtra("package", sbn.getPackageName());
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void rowTapOpensTheNotificationAndCancelsItWhenAutoCancel() {
        StatusBarNotification mail = host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, Notification.FLAG_AUTO_CANCEL);
        StatusBarNotification chat = host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        host.listener.onNotificationPosted(mail);
        host.settle();

        tap("open", chat);
        assertEquals("open.Chat", shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals(2, host.listener.getActiveNotifications().length);

        tap("open", mail);
        assertEquals("open.Mail", shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals(1, host.listener.getActiveNotifications().length);

        tap("close", chat);
        assertEquals(0, host.listener.getActiveNotifications().length);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void thePermissionPlaceholderRowOpensTheMainScreenToGrantAccess() {
        StatusBarNotification placeholder = NotificationListener.getCachedNotifications().get(0);
        tap("open", placeholder);
        Intent main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("grant_permissions", false));
    }
}
