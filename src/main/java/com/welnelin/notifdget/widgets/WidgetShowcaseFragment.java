/*
 * Shows a live preview of a notification widget inside its configuration screen. Two sample
 * notifications are built once and kept in a static field shared by all instances.
 * onActivityCreated reads the widget id from a configure intent, or uses Integer.MAX_VALUE in
 * preview-only mode. It then opens that id's preferences and listens for changes. Each change
 * inflates a fresh preview layout chosen by clock size and reapplies the background, list, clock,
 * buttons and next alarm. This mirrors, with ordinary views, what WidgetProvider does with
 * RemoteViews.
 */
package com.welnelin.notifdget.widgets;

import android.app.Fragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.NotificationsAdapter;
import com.welnelin.notifdget.R;
import com.welnelin.notifdget.widgets.utils.WidgetUtils;

import java.util.Locale;

public class WidgetShowcaseFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so it is filled on the first onCreate and reused by later instances in the same
     * process.
     */
    private static StatusBarNotification[] notifications;

    /**
     * This view is replaced on every rebuild, so lookups must go through the current value.
     */
    private ViewGroup previewView;
    private ViewGroup rootView;
    /**
     * Integer.MAX_VALUE means preview only. INVALID_APPWIDGET_ID means a configure intent that had
     * no id.
     */
    private int widgetId;
    private SharedPreferences preferences;
    private NotificationsAdapter adapter;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key triggers a full rebuild, including keys the preview does not display.
        rebuildPreview();
    }

    private void rebuildPreview() {

        String clockSize = preferences.getString("widgetClockSize", "normal");
        int layout = R.layout.widget_preview_normal;
        // Any value other than "small" or "tiny" keeps the normal layout.
        if ("small".equals(clockSize)) {
            layout = R.layout.widget_preview_small;
        } else if ("tiny".equals(clockSize)) {
            layout = R.layout.widget_preview_tiny;
        }

        if (widgetId == Integer.MAX_VALUE) {
            // The black backdrop is added only in preview-only mode.
            rootView.setBackgroundColor(Color.BLACK);
        }
        // Clears the old preview so the root holds exactly one child.
        rootView.removeAllViews();
        previewView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layout, rootView, false);
        rootView.addView(previewView);

        // The padding is read before the background changes and put back afterwards, so the
        // layout's own padding survives.
        int left = previewView.getPaddingLeft();
        int right = previewView.getPaddingRight();
        int top = previewView.getPaddingTop();
        int bottom = previewView.getPaddingBottom();

        boolean showBigView = preferences.getBoolean("widgetExpandedNotifications", true);
        int background = preferences.getInt("widgetBackgroundColor", Color.argb(0, 0, 0, 0));
        previewView.setBackgroundColor(background);
        previewView.setPadding(left, top, right, bottom);

        AbsListView list = (AbsListView) previewView.findViewById(R.id.list);
        // A new adapter is made on every rebuild, each over the same shared sample array.
        adapter = new NotificationsAdapter(showBigView, null, notifications);
        list.setAdapter(adapter);

        updateClockViews();

        if (adapter != null) {
            adapter.setPreferBigContent(showBigView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the samples only when no earlier instance has already done so.
        if (notifications == null) {
            Notification.Builder builder1 = new Notification.Builder(App.getInstance());
            builder1.setContentTitle("Normal notification").setContentText("Notification text")
                    .setSmallIcon(R.drawable.ic_dashclock);
            Notification notification1 = builder1.build();
            StatusBarNotification statusBarNotification1 = new StatusBarNotification(
                    App.getInstance().getPackageName(),
                    App.getInstance().getBaseContext().getPackageName(),
                    1,
                    "notif1",
                    Binder.getCallingUid(),
                    Binder.getCallingUid(),
                    0,
                    notification1,
                    android.os.Process.myUserHandle(),
                    System.currentTimeMillis());

            // Both PendingIntents wrap an equal, empty intent with request code 0, so they resolve
            // to the same PendingIntent. They only fill the action arguments.
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(
                    getActivity(), 0, new Intent(), 0);


            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
                    getActivity(), 0, new Intent(), 0);

            // A second builder with the first sample's small icon: from API 24 on, build() hands
            // out the builder's own Notification, so reusing builder1 would change the first sample.
            Notification.Builder builder2 = new Notification.Builder(App.getInstance()).setSmallIcon(R.drawable.ic_dashclock);
            builder2.setContentTitle("Collapsed notification");
            builder2.setContentText("I'm a collapsed notification");
            builder2.setStyle(new Notification.BigTextStyle()
                    .bigText("Notification with an expanded layout. Has some long text, it's style is called BigTextStyle.")
                    .setBigContentTitle("Big Text")
                    .setSummaryText("Some summary"));
            // The two actions appear on the sample with the expanded BigTextStyle.
            builder2.addAction(R.drawable.ic_action_bad, "Bad Action", pendingIntent1);
            builder2.addAction(R.drawable.ic_action_good, "Good Action", pendingIntent2);

            Notification notification2 = builder2.build();
            StatusBarNotification statusBarNotification2 = new StatusBarNotification(
                    App.getInstance().getPackageName(),
                    App.getInstance().getBaseContext().getPackageName(),
                    2,
                    "notif2",
                    Binder.getCallingUid(),
                    Binder.getCallingUid(),
                    0,
                    notification2,
                    android.os.Process.myUserHandle(),
                    System.currentTimeMillis());

            notifications = new StatusBarNotification[2];
            notifications[0] = statusBarNotification1;
            notifications[1] = statusBarNotification2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_preview, container, false);
        // A placeholder normal layout. rebuildPreview swaps it out once the preferences are known.
        previewView = (ViewGroup) inflater.inflate(R.layout.widget_preview_normal, rootView, false);
        rootView.addView(previewView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // Guards against a null intent so the fragment can still start in preview mode.
        String action = intent != null ? intent.getAction() : null;
        Bundle extras = intent != null ? intent.getExtras() : null;

        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action) && extras != null) {
            this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            // Not configuring a widget: preview only
            this.widgetId = Integer.MAX_VALUE;
        }
        // In preview mode, this reads the preferences stored under id Integer.MAX_VALUE.
        preferences = App.getWidgetPreferences(widgetId);
        // Registered before the first rebuild so no change is missed.
        preferences.registerOnSharedPreferenceChangeListener(this);

        rebuildPreview();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated. Once the view is destroyed, changes no
        // longer try to rebuild it.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    private void updateClockViews() {
        int clockColor = preferences.getInt("widgetClockColor", Color.WHITE);
        // Uses the same default as WidgetProvider.applyPreferences, so the preview matches the
        // real widget.
        int actionButtonsColor = preferences.getInt("widgetActionButtonsColor", getResources().getColor(R.color.action_buttons_color));
        boolean showClock = preferences.getBoolean("widgetShowClock", true);
        boolean showClearAll = preferences.getBoolean("widgetShowClearAll", true);
        boolean showSettings = preferences.getBoolean("widgetShowSettings", true);

        TextClock clock = (TextClock) previewView.findViewById(R.id.clock);
        TextClock date = (TextClock) previewView.findViewById(R.id.date);
        ImageView clearAll = (ImageView) previewView.findViewById(R.id.action_clear_all_notifications);
        ImageView settings = (ImageView) previewView.findViewById(R.id.action_go_to_settings);
        clock.setTextColor(clockColor);
        date.setTextColor(clockColor);
        clearAll.setColorFilter(actionButtonsColor);
        // Here visibility follows only the preference. The real widget also hides clear-all when
        // nothing can be cleared.
        clearAll.setVisibility(showClearAll ? View.VISIBLE : View.GONE);
        settings.setColorFilter(actionButtonsColor);
        settings.setVisibility(showSettings ? View.VISIBLE : View.GONE);
        updateAlarmViews(clockColor);

        // Uses the same WidgetUtils formats and argument as the real widget's clock.
        clock.setFormat12Hour(WidgetUtils.get12HourFormat(0));
        clock.setFormat24Hour(WidgetUtils.get24HourFormat());

        String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), getString(R.string.widget_clock_date_pattern));
        date.setFormat12Hour(datePattern);
        date.setFormat24Hour(datePattern);

        // Hides the whole container, including the next-alarm views, when the clock is turned off.
        previewView.findViewById(R.id.clock_container).setVisibility(showClock ? View.VISIBLE : View.GONE);
    }

    private void updateAlarmViews(int clockColor) {
        TextView alarmView = (TextView) previewView.findViewById(R.id.next_alarm);
        ImageView alarmIcon = (ImageView) previewView.findViewById(R.id.next_alarm_icon);

        alarmView.setTextColor(clockColor);
        alarmIcon.setColorFilter(clockColor);

        // Reads the same system setting as WidgetProvider.updateNextAlarm, so the preview shows
        // the real next alarm.
        String nextAlarm = Settings.System.getString(App.getInstance().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        if (!TextUtils.isEmpty(nextAlarm)) {
            alarmView.setText(getString(R.string.widget_next_alarm, nextAlarm));
            alarmView.setVisibility(View.VISIBLE);
            alarmIcon.setVisibility(View.VISIBLE);
        } else {
            alarmView.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
        }
    }
}
