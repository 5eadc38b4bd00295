/*
 * Application object that stores the app context, itself and a main-looper Handler in static
 * fields during onCreate, so static helpers elsewhere, such as getWidgetPreferences, work only
 * after it has run. It registers itself for activity lifecycle callbacks, and as each activity is
 * created it applies a tinted translucent status bar on API 19 and 20 only. Per-widget settings
 * live in separate private preference files keyed by widget id.
 */
package com.welnelin.notifdget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static Handler mainHandler;
    public static Context context;
    public static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    @TargetApi(19)
    public static void applyTranslucentStatusBar(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lollipop and later are left alone, and BlackListActivity is excluded, so only API 19
            // and 20 activities get the tint.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !(activity instanceof BlackListActivity)) {
                //make translucent statusBar on kitkat devices
                Window w = activity.getWindow();
                WindowManager.LayoutParams attrs = w.getAttributes();
                // Both translucent flags and LAYOUT_NO_LIMITS are cleared first, so only
                // translucent status remains set afterwards and the navigation bar stays opaque.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                w.setAttributes(attrs);
                w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                final int color = App.getInstance().getResources().getColor(R.color.primary_dark);

                // The tint manager paints primary_dark behind the now translucent status bar;
                // navigation bar tint stays off.
                SystemBarTintManager tintManager = new SystemBarTintManager(activity);
                tintManager.setStatusBarTintColor(color);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(false);
                tintManager.setNavigationBarTintColor(color);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.a(this);

        context = getApplicationContext();

        // Set before the callbacks are registered, because applyTranslucentStatusBar reads its
        // color through getInstance() for each new activity.
        instance = this;

        // Bound to the main looper whatever thread runs this, and handed out by getHandler() for
        // code that must post work to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        this.unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyTranslucentStatusBar(activity);
        }
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * One preference file per widget, e.g. id 42 reads "widget_preferences_42".
     * Needs App.context from onCreate.
     */
    public static SharedPreferences getWidgetPreferences(int widgetId) {
        return context.getSharedPreferences("widget_preferences_" + widgetId, Context.MODE_PRIVATE);
    }



}
