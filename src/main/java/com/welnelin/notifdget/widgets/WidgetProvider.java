/*
 * Drives the home-screen notification widgets: it builds each widget's RemoteViews from that
 * widget's saved preferences, attaches a scrolling list whose rows come from WidgetFactoryService,
 * and wires the click intents. Row clicks come back as the generic click action. When the intent
 * carries a "close" id, every cached notification with that id and package gets a CancelRequest
 * posted on the EventBus; otherwise the intent is passed on to ProxyActivity. Clear-all posts one
 * CancelRequest for everything. Alarm changes repaint only the next-alarm views. Deleting a widget
 * wipes that widget's preference file.
 */
package com.welnelin.notifdget.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.NotificationListener;
import com.welnelin.notifdget.NotificationUtils;
import com.welnelin.notifdget.R;
import com.welnelin.notifdget.configuration.AppChooserPreference;
import com.welnelin.notifdget.dashclock.DashClockUtils;
import com.welnelin.notifdget.events.CancelRequest;
import com.welnelin.notifdget.widgets.utils.WidgetUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Filled lazily by getComponentName and kept only for the life of this receiver instance.
     */
    private ComponentName componentName;

    private static void log(String s) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.example.notifdget.action.click.generic".equals(action)) {
            // Integer.MIN_VALUE stands for "no close extra" and sends the intent to the open
            // branch below.
            int removeId = intent.getIntExtra("close",
                    Integer.MIN_VALUE);
            String packageName = intent.getStringExtra("package");
            log("Click generic. Close Id " + removeId + ", Open: " + intent.getIntExtra("open", 0) + ", package: " + packageName);
            if (removeId != Integer.MIN_VALUE) {
                List<StatusBarNotification> notifications = NotificationListener.getCachedNotifications();
                if (notifications != null) {
                    for (StatusBarNotification notif : notifications) {
                        // Both the id and the package must match, because two apps can use the
                        // same notification id. Every match posts its own request, so more than
                        // one notification can be cancelled.
                        if (removeId == notif.getId() && notif.getPackageName().equals(packageName)) {
                            EventBus.getDefault().post(new CancelRequest(notif));
                            log("Found the notif id to close");
                        }
                    }
                }

                // This runs whenever a close id was supplied, even if the cache was null or
                // nothing matched.
                WidgetUtils.setUserDismissed(context);

                // This special id restarts the notification listener service
                if (removeId == 2881986) {
                    Intent serviceIntent = new Intent(context, NotificationListener.class);
                    context.startService(serviceIntent);
                }

                log("Will close notif");
            } else {
                log("Will start activity");
                // Sends on the incoming intent with all of its extras, changing only its target
                // class.
                intent.setClass(context, ProxyActivity.class);
                context.startActivity(intent);
            }
        } else if ("com.example.notifdget.action.clear.all".equals(action)) {
            EventBus.getDefault().post(new CancelRequest(true));
        } else if ("android.intent.action.ALARM_CHANGED".equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager != null) {
                // Looked up through App.getInstance() rather than the context this broadcast was
                // delivered with.
                int[] ids = getWidgetIds();

                for (int id : ids) {
                    // This fresh RemoteViews holds only the alarm changes. A partial update merges
                    // it into the existing widget, so the list, colours and click handlers set by
                    // updateWidget stay in place.
                    RemoteViews views = new RemoteViews(context.getPackageName(), WidgetUtils.getLayoutForWidget(id));
                    updateNextAlarm(context, views);
                    manager.partiallyUpdateAppWidget(id, views);
                }
            }
        }

        // Runs last so the base class still routes the standard widget broadcasts to onUpdate,
        // onEnabled, onDeleted and onAppWidgetOptionsChanged. The custom actions above do not
        // match any of them and go no further.
        super.onReceive(context, intent);
    }

    /**
     * Retrieves the ids of the installed notification widgets
     */
    private int[] getWidgetIds() {
        AppWidgetManager manager = AppWidgetManager.getInstance(App.getInstance());
        return manager.getAppWidgetIds(getComponentName(App.getInstance()));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // No views are built here; the only step is starting the listener service.
        context.startService(new Intent(context, NotificationListener.class));
    }

    @Override
    public void onEnabled(Context context) {
        context.startService(new Intent(context, NotificationListener.class));
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget has its own preference file, named by its id. commit() writes it
            // synchronously before the next id is handled.
            context.getSharedPreferences("widget_preferences_" + appWidgetId, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    public static void updateAllWidgets(final Context context) {
        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(widget);
        for (int id : ids) {
            updateWidget(context, widgetManager, id);
            // Tells the list's factory to reload its rows. It runs after updateWidget has attached
            // the adapter to the list.
            widgetManager.notifyAppWidgetViewDataChanged(id, R.id.list);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
    }

    public static void updateWidget(final Context context, AppWidgetManager manager, int appWidgetId) {
        // Order matters here. applyPreferences shows or hides clear-all from the preference alone,
        // and applyClock then overrides that using the clearable count. If the two calls were
        // swapped, clear-all would show even when nothing can be cleared.
        RemoteViews widget = new RemoteViews(context.getPackageName(), WidgetUtils.getLayoutForWidget(appWidgetId));
        applyPreferences(context, widget, appWidgetId);
        applyClock(context, widget, appWidgetId);

        Intent service = new Intent(context, WidgetFactoryService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so the intents for widgets 5 and 7 would otherwise
        // count as equal and share one adapter. Copying the intent's own URI, id included, into
        // its data makes them distinct.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.list, service);

        // Start intents from the widget items as proxy intents to open or close the notification
        Intent notificationOpenedIntent;
        try {
            notificationOpenedIntent = new Intent(context, ProxyActivity.class);
            notificationOpenedIntent.setAction("com.example.notifdget.action.click.generic");
            notificationOpenedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The request code is derived from the widget id and the current time
            PendingIntent openOrClosePendingIntent = PendingIntent.getActivity(context,
                    ("" + (appWidgetId + System.currentTimeMillis())).hashCode(),
                    notificationOpenedIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setPendingIntentTemplate(R.id.list, openOrClosePendingIntent);
        } catch (Throwable t) {
            //noop
        }

        Intent clearAllIntent = new Intent(context, WidgetProvider.class);
        clearAllIntent.setAction("com.example.notifdget.action.clear.all");
        // The clear-all intent carries no widget id, so every widget can share this one broadcast
        // PendingIntent with request code 0.
        widget.setOnClickPendingIntent(R.id.action_clear_all_notifications, PendingIntent.getBroadcast(context, 0, clearAllIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        manager.updateAppWidget(appWidgetId, widget);
    }

    private static void applyPreferences(Context context, RemoteViews widget, int appWidgetId) {
        SharedPreferences prefs = App.getWidgetPreferences(appWidgetId);
        // With no saved value, the background is fully transparent.
        int backgroundColor = prefs.getInt("widgetBackgroundColor", Color.argb(0, 0, 0, 0));
        int clockColor = prefs.getInt("widgetClockColor", Color.WHITE);
        boolean showClock = prefs.getBoolean("widgetShowClock", true);
        boolean showClearAll = prefs.getBoolean("widgetShowClearAll", true);
        boolean showSettings = prefs.getBoolean("widgetShowSettings", true);
        int actionButtons = prefs.getInt("widgetActionButtonsColor", App.instance.getResources().getColor(R.color.action_buttons_color));

        widget.setInt(R.id.root, "setBackgroundColor", backgroundColor);

        widget.setInt(R.id.clock_container, "setVisibility", showClock ? View.VISIBLE : View.GONE);
        widget.setInt(R.id.action_go_to_settings, "setVisibility", showSettings ? View.VISIBLE : View.GONE);
        widget.setInt(R.id.action_go_to_settings, "setColorFilter", actionButtons);
        // The alpha byte of the colour, from 0 to 255, is also applied to the view. For example,
        // 0x80FFFFFF gives an alpha of 128.
        widget.setInt(R.id.action_go_to_settings, "setAlpha", Color.alpha(actionButtons));

        // This visibility is provisional; applyClock sets it again.
        widget.setInt(R.id.action_clear_all_notifications, "setVisibility", showClearAll ? View.VISIBLE : View.GONE);
        widget.setInt(R.id.action_clear_all_notifications, "setColorFilter", actionButtons);
        widget.setInt(R.id.action_clear_all_notifications, "setAlpha", Color.alpha(actionButtons));

        widget.setInt(R.id.clock, "setTextColor", clockColor);
        widget.setInt(R.id.date, "setTextColor", clockColor);
        widget.setInt(R.id.next_alarm, "setTextColor", clockColor);
        widget.setInt(R.id.next_alarm_icon, "setColorFilter", clockColor);

        Intent settingsIntent = new Intent(App.instance, WidgetConfigurationActivity.class);
        settingsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widget.setOnClickPendingIntent(R.id.action_go_to_settings,
                PendingIntent.getActivity(
                        App.instance,
                        (appWidgetId + "config" + SystemClock.elapsedRealtimeNanos()).hashCode(),
                        settingsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void applyClock(Context context, RemoteViews widget, int appWidgetId) {
        int clearableCount = NotificationUtils.countClearable(appWidgetId);
        int clearAllVisibility = clearableCount == 0 ? View.GONE : View.VISIBLE;
        boolean showClearAll = App.getWidgetPreferences(appWidgetId).getBoolean("widgetShowClearAll", true);
        // Clear-all shows only when the preference is on and the count is above zero. For example,
        // with the preference true and 0 clearable notifications, the button is GONE.
        widget.setInt(R.id.action_clear_all_notifications, "setVisibility", showClearAll ? clearAllVisibility : View.GONE);

        updateNextAlarm(context, widget);
        WidgetUtils.setClockFormats(widget, 0, R.id.clock);
        WidgetUtils.updateTextSize(widget, appWidgetId);

        // Turns the skeleton into the locale's field order. The same pattern is used for 12- and
        // 24-hour mode, so the date looks the same under either clock setting.
        String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), context.getString(R.string.widget_clock_date_pattern));
        widget.setCharSequence(R.id.date, "setFormat12Hour", datePattern);
        widget.setCharSequence(R.id.date, "setFormat24Hour", datePattern);

        String action = App.getWidgetPreferences(appWidgetId).getString("widgetClockAction", null);
        // Built from the saved clock action (null if none was saved) together with the launch
        // intent from DashClockUtils. A null result leaves the clock container without a click
        // handler.
        Intent clockActivity = AppChooserPreference.getIntentValue(action, DashClockUtils.getClockLaunchIntent(context));
        if (clockActivity != null) {
            try {
                // With request code 0 and no flags, widgets whose clock intents are equal share
                // one PendingIntent.
                widget.setOnClickPendingIntent(R.id.clock_container, PendingIntent.getActivity(context, 0, clockActivity, 0));
            } catch (Throwable t) {
                //noop
            }
        }
    }

    private static void updateNextAlarm(Context context, RemoteViews widget) {
        String nextAlarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        // A null or empty setting hides both the text and the icon.
        if (!TextUtils.isEmpty(nextAlarm)) {
            widget.setTextViewText(R.id.next_alarm, context.getString(R.string.widget_next_alarm, nextAlarm));
            widget.setViewVisibility(R.id.next_alarm, View.VISIBLE);
            widget.setViewVisibility(R.id.next_alarm_icon, View.VISIBLE);
        } else {
            widget.setViewVisibility(R.id.next_alarm, View.GONE);
            widget.setViewVisibility(R.id.next_alarm_icon, View.GONE);
        }
    }

    private ComponentName getComponentName(Context context) {
        if (componentName == null) {
            componentName = new ComponentName(context, this.getClass());
        }
        return componentName;
    }

}
