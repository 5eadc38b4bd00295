/*
 * A Robolectric shadow of AppWidgetManager that overrides just two methods; everything else, such
 * as getViewFor, comes from ShadowAppWidgetManager.
 */
package com.welnelin.notifdget;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget host, as Robolectric's AppWidgetManager plays it, with two things a device's host
 * does that it lacks: updates sent from any thread reach the host's (main) thread, as the system
 * hands them over, and partial updates are merged into the widget's views.
 */
@Implements(AppWidgetManager.class)
public class MainThreadWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(final int appWidgetId, final RemoteViews views) {
        // On the main thread the update applies at once. From any other thread, the host's view
        // changes only when the main looper is next idled, for example by Host.settle.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.updateAppWidget(appWidgetId, views);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    MainThreadWidgetHost.super.updateAppWidget(appWidgetId, views);
                }
            });
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // Only the actions in views are applied, onto the view already shown, so everything else
        // the widget shows is kept.
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
