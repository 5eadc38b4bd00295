/*
 * Checks how the widget draws itself from its own preference file and the notification listener's
 * list, and how its buttons act on notifications. refresh tells the listener a notification was
 * posted, then lets the host settle. The widget and its rows are then read back through the shadow
 * AppWidgetManager. In these tests, row 0 is the tutorial tip until the user closes it, and
 * notifications follow it.
 */
package com.welnelin.notifdget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.R;
import com.welnelin.notifdget.widgets.utils.WidgetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Host host = new Host();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(host.app);

    private void refresh() {
        // The argument is null, so the listener refreshes from its active list rather than from
        // the notification passed in.
        host.listener.onNotificationPosted(null);
        host.settle();
    }

    private View widget(int widgetId) {
        return shadowOf(manager).getViewFor(widgetId);
    }

    private List<List<String>> rows(int widgetId) {
        return Host.rows((AdapterView<?>) widget(widgetId).findViewById(R.id.list));
    }

    private View row(int widgetId, int position) {
        AdapterView<?> list = (AdapterView<?>) widget(widgetId).findViewById(R.id.list);
        // Builds a fresh row view for one position, so buttons inside it can be clicked without
        // laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private void click(View view) {
        view.performClick();
        // A click sends an intent whose handling runs on the main looper, so idling runs it before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, host.app.getResources().getDisplayMetrics());
    }

    @Test
    public void updateAppliesTheWidgetsPreferencesClockSizeAndAlarm() {
        Settings.System.putString(host.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "07:30");
        host.post("com.example.music", 1, "Music", Notification.PRIORITY_DEFAULT, Notification.FLAG_ONGOING_EVENT);
        int widgetId = host.place();
        View widget = widget(widgetId);
        assertEquals("Alarm 07:30", ((TextView) widget.findViewById(R.id.next_alarm)).getText().toString());
        // With no widgetClockSize stored, the clock is 72dp; the tolerance is half a pixel.
        assertEquals(dp(72), ((TextView) widget.findViewById(R.id.clock)).getTextSize(), 0.5f);
        // Only an ongoing notification: nothing to clear.
        assertEquals(View.GONE, widget.findViewById(R.id.action_clear_all_notifications).getVisibility());

        App.getWidgetPreferences(widgetId).edit().putString("widgetClockSize", "tiny").putBoolean("widgetShowSettings", false)
                .putInt("widgetClockColor", Color.RED).putInt("widgetBackgroundColor", Color.BLUE).commit();
        // An empty alarm string counts as no alarm and hides next_alarm.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
        host.post("com.example.mail", 2, "Mail", Notification.PRIORITY_DEFAULT, 0);
        refresh();

        // Fetch the widget view again, so the checks read it after the refresh and not the one
        // taken before.
        widget = widget(widgetId);
        TextView clock = (TextView) widget.findViewById(R.id.clock);
        // tiny maps to 12dp, against 72dp by default and 36dp for small in the preview test.
        assertEquals(dp(12), clock.getTextSize(), 0.5f);
        assertEquals(Color.RED, clock.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) widget.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(View.GONE, widget.findViewById(R.id.action_go_to_settings).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.action_clear_all_notifications).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.next_alarm).getVisibility());
        // Two notifications plus the tutorial tip at the top give three rows.
        assertEquals(3, rows(widgetId).size());
    }

    @Test
    public void listShowsTheFilteredNotificationsAfterTheTutorial() {
        int widgetId = host.place();
        // The blacklist is stored as a JSON array of package names. With min priority and ongoing
        // hidden, only Mail of the four posts passes: Spam is listed, Quiet has PRIORITY_MIN and
        // Music is ongoing.
        App.getWidgetPreferences(widgetId).edit().putString("widgetBlackList", "[\"com.example.spam\"]")
                .putBoolean("widgetShowMinPriority", false).putBoolean("widgetShowOngoing", false).commit();
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.spam", 2, "Spam", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.quiet", 3, "Quiet", Notification.PRIORITY_MIN, 0);
        host.post("com.example.music", 4, "Music", Notification.PRIORITY_DEFAULT, Notification.FLAG_ONGOING_EVENT);
        refresh();

        List<List<String>> rows = rows(widgetId);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(0).contains("NotifWidget tip"));
        assertTrue(rows.get(1).contains("Mail text") && rows.get(1).contains("Close"));
    }

    @Test
    public void aCollapsedLockScreenWidgetShowsOneRowUnderItsClock() {
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        int widgetId = host.place();
        Bundle options = new Bundle();
        // A keyguard host with heights from 100 to 200 collapses the widget to one row, although
        // two notifications and the tip are there.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        manager.updateAppWidgetOptions(widgetId, options);
        refresh();
        assertEquals(1, rows(widgetId).size());
    }

    @Test
    public void closeClickCancelsTheNotificationAndRemembersTheDismissal() {
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        int widgetId = host.place();
        // Position 1, since position 0 holds the tutorial tip.
        View mail = row(widgetId, 1);
        assertTrue(Host.texts(mail).contains("Mail text"));

        click(mail.findViewById(R.id.widget_list_close_button));
        assertEquals(1, host.listener.getActiveNotifications().length);
        assertEquals("com.example.chat", host.listener.getActiveNotifications()[0].getPackageName());
        // Closing a notification row also records that the user has dismissed one.
        assertTrue(WidgetUtils.hasUserDismissed(host.app));

        // The tutorial's close restarts the listener, and its refresh leaves the tutorial out.
        click(row(widgetId, 0).findViewById(R.id.widget_list_close_button));
        host.deliverStarts();
        List<List<String>> rows = rows(widgetId);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0).contains("Chat text"));

        // A close id that matches no notification cancels nothing.
        host.app.sendBroadcast(new Intent(host.app, WidgetProvider.class).setAction("com.example.notifdget.action.click.generic")
                .putExtra("close", 99).putExtra("package", "com.example.chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.listener.getActiveNotifications().length);
    }

    @Test
    public void clearAllCancelsEveryNotification() {
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        int widgetId = host.place();
        click(widget(widgetId).findViewById(R.id.action_clear_all_notifications));
        assertEquals(0, host.listener.getActiveNotifications().length);
    }

    @Test
    public void alarmChangeUpdatesTheNextAlarmInPlace() {
        int widgetId = host.place();
        // NEXT_ALARM_FORMATTED is not set yet, so the alarm view starts hidden.
        assertEquals(View.GONE, widget(widgetId).findViewById(R.id.next_alarm).getVisibility());
        Settings.System.putString(host.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "06:45");
        // No widget update is requested; the ALARM_CHANGED broadcast alone, handled once the
        // looper idles, shows the new alarm.
        host.app.sendBroadcast(new Intent("android.intent.action.ALARM_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView alarm = (TextView) widget(widgetId).findViewById(R.id.next_alarm);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertEquals("Alarm 06:45", alarm.getText().toString());
    }

    @Test
    public void deletingAWidgetClearsOnlyItsPreferenceFile() {
        int widgetId = host.place();
        int otherId = host.place();
        App.getWidgetPreferences(widgetId).edit().putBoolean("widgetShowClock", false).commit();
        App.getWidgetPreferences(otherId).edit().putBoolean("widgetShowClock", false).commit();
        // The delete intent goes straight to the provider's onReceive with one widget id, as the
        // system would send it.
        shadowOf(manager).getAppWidgetProviderFor(widgetId).onReceive(host.app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertTrue(App.getWidgetPreferences(widgetId).getAll().isEmpty());
        // The other widget keeps its single key, widgetShowClock.
        assertEquals(1, App.getWidgetPreferences(otherId).getAll().size());
    }
}
