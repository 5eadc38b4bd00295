/*
 * main runs this class through JUnitCore so the Robolectric runner sets up the Android environment
 * before start() runs. Any failure trace is printed, and the exit status is 0 on success and 1
 * otherwise. start() installs two apps and posts an auto-cancel and an ongoing notification. It
 * then launches the app's launcher activity, places a widget, and prints the texts found on each.
 */
package com.welnelin.notifdget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, and prints what a person sees: the main screen and
 * one placed widget with its rows. Not a test: it asserts nothing, and the test command does not
 * run it. Run it with: mvn test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore lets @RunWith apply; a plain call to start() would have no
        // Android environment.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.install("com.example.mail", "Mail");
        host.install("com.example.music", "Music");
        // Ids 7 and 8 also become the notifications' when times and content intent request codes.
        host.post("com.example.mail", 7, "New mail", Notification.PRIORITY_DEFAULT, Notification.FLAG_AUTO_CANCEL);
        host.post("com.example.music", 8, "Now playing", Notification.PRIORITY_LOW, Notification.FLAG_ONGOING_EVENT);

        // The launcher activity, found as Android finds it: from the manifest.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The activity class comes from the resolved component, so whichever activity the manifest
        // marks as launcher is the one started.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // deliverStarts runs the permission check the activity requested, so the printed screen
        // shows its answer.
        host.deliverStarts();
        System.out.println("Main screen: " + Host.texts(main.getWindow().getDecorView()));

        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        int widgetId = host.place();
        View widget = shadowOf(manager).getViewFor(widgetId);
        System.out.println("Widget: " + Host.texts(widget));
        // Rows are read through the adapter because Host.texts skips adapter views.
        for (Object row : Host.rows((AdapterView<?>) widget.findViewById(R.id.list))) {
            System.out.println("  row: " + row);
        }
    }
}
