/*
 * Decides how a widget instance is laid out and sized, using its per-widget preferences, the host
 * options from `AppWidgetManager` and the count of active notifications. `getLayoutForWidget`
 * picks tiny, small or normal and calls `shouldShowNotifications`. `shouldShowClock` calls
 * `getLayoutForWidget` in turn, and no call leads back, so there is no cycle. `isExpanded` and
 * `getWidthHeight` supply the size facts that `shouldShowNotifications` and `updateTextSize`
 * combine. It also builds the 12- and 24-hour clock patterns pushed into the views, and keeps one
 * app-wide dismissed flag in the default preferences.
 */
package com.welnelin.notifdget.widgets.utils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.NotificationUtils;
import com.welnelin.notifdget.R;

import java.util.List;
import java.util.Locale;

public class WidgetUtils {

    private static void log(String toLog) {
    }

    /**
     * True only when the widget would use the normal layout, sits on the keyguard, is collapsed,
     * and `widgetShowClock` is on (default true).
     */
    public static boolean shouldShowClock(int widgetId) {
        SharedPreferences preferences = App.getWidgetPreferences(widgetId);
        boolean shouldShowClock = preferences.getBoolean("widgetShowClock", true);
        boolean isKeyguard = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD ==
                AppWidgetManager.getInstance(App.context).getAppWidgetOptions(widgetId)
                        .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
        boolean isExpanded = isExpanded(widgetId);
        return getLayoutForWidget(widgetId) == R.layout.widget_normal && !isExpanded && isKeyguard && shouldShowClock;
    }

    public static boolean isExpanded(int widgetId) {
        Context context = App.context;
        Resources resources = context.getResources();
        // A smallest width of 600 dp or more is treated as a tablet.
        boolean isTablet = resources.getConfiguration().smallestScreenWidthDp >= 600;
        Bundle extras =
                AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);

        boolean isKeyguard = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD ==
                extras.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);

        // Tablets and home screen widgets always count as expanded
        boolean isExpanded = true;
        // Only a lock-screen widget on a non-tablet can be collapsed.
        if (isKeyguard && !isTablet) {
            int kgMinExpandedHeight =
                    resources.getDimensionPixelSize(isKeyguard
                            ? R.dimen.app_widget_keyguard_min_expanded_height
                            : R.dimen.app_widget_min_expanded_height);
            float density = resources.getDisplayMetrics().density;

            // The option height is in dp, so the pixel threshold is divided by density first. For
            // example, 300 px at density 2.0 gives 150 dp, and a minimum height of 160 dp then
            // counts as expanded.
            isExpanded = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                    >= kgMinExpandedHeight / density;
            log("isExpanded: " + isExpanded);
        }
        return isExpanded;
    }

    /**
     * Requires a keyguard host, a collapsed widget, at least one active notification, and a height
     * under 150 dp. A `null` notification list counts as empty.
     */
    public static boolean shouldShowNotifications(int widgetId) {
        Context context = App.context;
        boolean isKeyguard = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD ==
                AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
                        .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);

        boolean isExpanded = isExpanded(widgetId);
        int height = getWidthHeight(widgetId).height;

        List<StatusBarNotification> notifications = NotificationUtils.getActiveWidgetNotifications(widgetId);
        boolean hasNotifations = notifications != null && notifications.size() > 0;

        return isKeyguard && !isExpanded && hasNotifations && height < 150;
    }

    /**
     * Only the text size of `R.id.clock` is changed; the first matching case wins, and other
     * layouts are left untouched.
     */
    public static void updateTextSize(RemoteViews remoteViews, int widgetId) {
        final Context context = App.context;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        Bundle extras =
                widgetManager.getAppWidgetOptions(widgetId);

        int height = getWidthHeight(widgetId).height;
        boolean isLockscreen = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD ==
                extras.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
        boolean isExpanded = isExpanded(widgetId);
        boolean isNormal = remoteViews.getLayoutId() == R.layout.widget_normal;
        List<StatusBarNotification> notifications = NotificationUtils.getActiveWidgetNotifications(widgetId);
        boolean hasNotifations = notifications != null && notifications.size() > 0;
        log("Lockscreen: " + isLockscreen + ", expanded: " + isExpanded + ", normal: " + isNormal + ", hasNotifs: " + hasNotifations);
        if (isLockscreen && !isExpanded && isNormal && hasNotifations) {
            // With notifications, the clock takes the height left after 120 dp; a 180 dp widget
            // gets a 60 dp clock.
            remoteViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, height - 120);
        } else if (isLockscreen && !isExpanded && isNormal && !hasNotifations){
            // Without notifications, the clock is the smaller of the portrait dimension and the
            // height minus 46 dp, converted to px. At density 2.0 and a 100 dp height, the second
            // value is 108 px.
            float size = Math.min(context.getResources().getDimensionPixelSize(R.dimen.notif_dget_clock_size_portrait), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    height - 46, context.getResources().getDisplayMetrics()));
            remoteViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_PX, size);
        } else if (isNormal) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.notif_dget_clock_size_portrait);
            remoteViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_PX, size);
        } else if (remoteViews.getLayoutId() == R.layout.widget_small) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.notif_dget_clock_size_small_portrait);
            remoteViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_PX, size);
        } else if (remoteViews.getLayoutId() == R.layout.widget_tiny) {
            remoteViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    /**
     * Calls the `setFormat12Hour` and `setFormat24Hour` methods on the view `resId` by name. A
     * `null` `remoteViews` does nothing.
     */
    public static void setClockFormats(RemoteViews remoteViews, int clockSize, int resId) {
        if (remoteViews != null) {
            remoteViews.setCharSequence(resId, "setFormat12Hour", get12HourFormat(clockSize));

            remoteViews.setCharSequence(resId, "setFormat24Hour", get24HourFormat());
        }
    }

    /**
     * Starts from the locale's best pattern for hour, minute and am/pm. For "h:mm a" with a
     * `clockSize` of 0, the result is "h:mm". With 20, the space becomes a hair space and the "a"
     * at index 5 is bolded, set to 20 px and condensed.
     */
    public static CharSequence get12HourFormat(int clockSize) {
        String skeleton = "hma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        // Remove the am/pm
        if (clockSize <= 0) {
            // Every "a" character in the pattern is removed, not only the am/pm field.
            pattern = pattern.replaceAll("a", "").trim();
        }
        // Replace spaces with "Hair Space"
        pattern = pattern.replaceAll(" ", "\u200A");
        // Build a spannable so that the am/pm will be formatted
        CharSequence format = pattern;
        // Only the first "a" is styled, and only when `clockSize` is above 0, since it survives
        // only then.
        int amPmPos = pattern.indexOf('a');
        if (amPmPos != -1) {
            Spannable sp = new SpannableString(pattern);
            sp.setSpan(new StyleSpan(Typeface.BOLD), amPmPos, amPmPos + 1,
                    Spannable.SPAN_POINT_MARK);
            sp.setSpan(new AbsoluteSizeSpan(clockSize), amPmPos, amPmPos + 1,
                    Spannable.SPAN_POINT_MARK);
            sp.setSpan(new TypefaceSpan("sans-serif-condensed"), amPmPos, amPmPos + 1,
                    Spannable.SPAN_POINT_MARK);
            format = sp;
        }
        return format;
    }

    public static CharSequence get24HourFormat() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "Hm");
    }

    /**
     * "tiny" and "small" win outright. Otherwise, the small layout is used when notifications
     * should show or the clock is hidden, and the normal layout in all other cases.
     */
    public static int getLayoutForWidget(int widgetId) {
        SharedPreferences preferences = App.getWidgetPreferences(widgetId);
        String clockSize = preferences.getString("widgetClockSize", "normal");
        int layout = R.layout.widget_normal;
        if ("tiny".equals(clockSize)) {
            layout = R.layout.widget_tiny;
        } else if ("small".equals(clockSize)) {
            layout = R.layout.widget_small;
        } else if (WidgetUtils.shouldShowNotifications(widgetId) || !preferences.getBoolean("widgetShowClock", true)) {
            layout = R.layout.widget_small;
        }
        return layout;
    }

    /**
     * Reads the dp size options: landscape uses the maximum width and minimum height, portrait the
     * minimum width and maximum height. Missing options read as 0.
     */
    public static WidthHeight getWidthHeight(int widgetId) {
        Context context = App.context;
        int width = 0;
        int height = 0;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        Bundle extras = widgetManager.getAppWidgetOptions(widgetId);

        int minWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        boolean isLandscape =
                context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            width = maxWidth;
            height = minHeight;
        } else {
            width = minWidth;
            height = maxHeight;
        }

        log("MinWidth: " + minWidth + ", MinHeight: " + minHeight + ", MaxWidth: " + maxWidth + ", MaxHeight: " + maxHeight);
        return new WidthHeight(width, height);
    }

    public static void setUserDismissed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // `commit()` writes synchronously, so `hasUserDismissed` sees the flag as soon as this
        // returns.
        preferences.edit().putBoolean("has_user_dismissed", true).commit();
    }

    public static boolean hasUserDismissed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is app-wide rather than per widget and is false until `setUserDismissed` has
        // run.
        return preferences.getBoolean("has_user_dismissed", false);
    }

    /**
     * Holds the width and height chosen by `getWidthHeight`, in dp.
     */
    public static class WidthHeight {

        public int width;

        public int height;

        public WidthHeight(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
