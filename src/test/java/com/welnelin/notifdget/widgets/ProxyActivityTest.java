/*
 * Checks that taps on widget rows go through ProxyActivity, which opens the tapped notification's
 * own activity and finishes at once. tap lays out the widget's list so its rows exist, clicks the
 * row showing the text, asserts that the started intent targets ProxyActivity, and runs that
 * activity. A tap cancels a notification only when it carries FLAG_AUTO_CANCEL. A close extra
 * cancels the named notification without starting anything. Without listener access, the list's
 * placeholder row sends the user to the main screen.
 */
package com.welnelin.notifdget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.AbsListView;

import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.MainActivity;
import com.welnelin.notifdget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    private final Host host = new Host();

    /** Taps the widget row that shows text, as a person does, and runs the ProxyActivity it starts. */
    private void tap(int widgetId, String text) {
        AbsListView list = (AbsListView) shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId).findViewById(R.id.list);
        // An AbsListView creates its child rows only during layout, so without this exact 480 by
        // 1600 pass getChildCount stays 0 and every tap ends in the AssertionError.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // Consumes the proxy's intent from the queue, so the caller's next
                // getNextStartedActivity sees what ProxyActivity itself started.
                Intent intent = shadowOf(host.app).getNextStartedActivity();
                assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
                // The activity must already have called finish by the end of onCreate.
                assertTrue(Robolectric.buildActivity(ProxyActivity.class, intent).create().get().isFinishing());
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void rowTapOpensTheNotificationAndCancelsItWhenAutoCancel() {
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, Notification.FLAG_AUTO_CANCEL);
        StatusBarNotification chat = host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        int widgetId = host.place();

        tap(widgetId, "Chat text");
        assertEquals("open.Chat", shadowOf(host.app).getNextStartedActivity().getAction());
        // Chat has no FLAG_AUTO_CANCEL, so opening it leaves both notifications active; Mail has
        // it, so the next tap leaves one.
        assertEquals(2, host.listener.getActiveNotifications().length);

        tap(widgetId, "Mail text");
        assertEquals("open.Mail", shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals(1, host.listener.getActiveNotifications().length);

        // A close id, which no row sets, cancels the notification it names.
        Intent close = new Intent(host.app, ProxyActivity.class).putExtra("close", chat.getId()).putExtra("package", chat.getPackageName());
        assertTrue(Robolectric.buildActivity(ProxyActivity.class, close).create().get().isFinishing());
        assertEquals(0, host.listener.getActiveNotifications().length);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void thePermissionPlaceholderRowOpensTheMainScreenToGrantAccess() {
        // Access denied: the listener's refresh fails, keeps no list and updates the widgets.
        int widgetId = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(WidgetProvider.class, R.layout.widget_normal);
        WidgetProvider.updateAllWidgets(host.app);
        shadowOf(Looper.getMainLooper()).idle();
        tap(widgetId, "NotifWidget: no permissions");
        Intent main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default false makes this check fail when the extra is missing.
        assertTrue(main.getBooleanExtra("grant_permissions", false));
    }
}
