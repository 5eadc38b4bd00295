/*
 * Each test builds one Host in a field initializer, so the statics are reset before the test
 * touches the app. post only adds a notification to the shadow's active list; the listener learns
 * of it when a test calls its callbacks or when deliverStarts runs a queued start. deliverStarts
 * and settle both end by waiting for the listener's static executor and then idling the main
 * looper. That order matters because results computed on the executor reach views and the bus only
 * through the main looper.
 */
package com.welnelin.notifdget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welnelin.notifdget.widgets.WidgetConfigurationActivity;
import com.welnelin.notifdget.widgets.WidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Plays the system's part for the app under Robolectric: binds NotificationListener, keeps the
 * device's notification list on the listener's shadow, and delivers the service starts the app
 * asks for. Statics the app keeps for the whole process are cleared, so each test starts as a new
 * process does.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<NotificationListener> controller;
    public final NotificationListener listener;
    private int startId;

    public Host() {
        try {
            // With defaultInstance null, EventBus.getDefault() builds a fresh bus, so subscribers
            // registered by an earlier test in the same process receive nothing.
            setStatic(EventBus.class, "defaultInstance", null);
            for (String name : new String[] {"cachedNotifications", "lastResponse", "notificationsAccessible"}) {
                setStatic(NotificationListener.class, name, null);
            }
        } catch (Exception e) {
            // A reflection failure, such as a renamed field, fails every test at construction
            // instead of leaving old state in place.
            throw new IllegalStateException(e);
        }
        // Each test places its widgets anew: the host shows every update it gets.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        // The service is created but not started; deliverStarts later sends starts to this same
        // instance through the controller.
        controller = Robolectric.buildService(NotificationListener.class).create();
        listener = controller.get();
    }

    /** Installs an app with a launcher activity, as the device has it. */
    public void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 21;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A real 48x48 bitmap is given so that icon loading has a drawable to return.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // The activity is named pkg + ".Main", e.g. com.example.mail.Main. The MAIN/LAUNCHER
        // filter makes it appear in launcher queries such as the one in AppChooserPreference.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Places a widget of WidgetProvider, as a person does, and runs the refresh it starts. */
    public int place() {
        // The widget id is returned only after deliverStarts, so its views already reflect the
        // refresh.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_normal);
        deliverStarts();
        return widgetId;
    }

    /** The settings screen as the widget host opens it for widgetId. */
    public ActivityController<WidgetConfigurationActivity> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup();
    }

    /** The fragment of the given type on one of the activity's pages. */
    public static <T extends Fragment> T page(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // An AssertionError naming the type replaces a null return, so a missing page fails where
        // it is asked for.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until condition holds, while background work finishes. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // There are at most 200 rounds of a 10 ms sleep, roughly two seconds. The sleep gives
        // background threads time, and idle runs what they posted to the main looper.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so it still passes if it became true
        // during the last idle.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Posts a notification from package pkg, installed if it is not yet, as another app would. */
    public StatusBarNotification post(String pkg, int id, String title, int priority, int flags) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and only then is
            // the package installed, with the title as its label. For example, "com.example.bare"
            // posted with "Bare" becomes an app labelled Bare.
            app.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            install(pkg, title);
        }
        // id serves as the when time and as the PendingIntent request code, and the action is
        // "open." + title, e.g. "open.Mail". Notifications with different ids therefore carry
        // distinct content intents.
        Notification n = new Notification.Builder(app).setContentTitle(title).setContentText(title + " text")
                .setSmallIcon(R.drawable.ic_stat_test).setPriority(priority).setWhen(id)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("open." + title), 0)).build();
        // Extra flags such as FLAG_ONGOING_EVENT are ORed onto whatever the builder set, not
        // replacing it.
        n.flags |= flags;
        // Tag is null and uid, pid and score are 0; id is reused as the post time.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n,
                android.os.Process.myUserHandle(), id);
        // This only changes what getActiveNotifications returns; no listener callback runs.
        shadowOf(listener).addActiveNotification(sbn);
        return sbn;
    }

    /** Hands every service start the app asked for to the listener, then lets its work finish. */
    public void deliverStarts() {
        Intent intent;
        // The queue of started services is drained completely; starts for other services are read
        // and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(NotificationListener.class.getName())) {
                // startId counts up across calls from 1, so each start gets a new id as the system
                // gives them.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        settle();
    }

    /** Waits for the listener's executor to run what was queued, then runs the main looper. */
    public void settle() {
        try {
            // executor is read as a static field. The empty task's get() blocks until the executor
            // has reached it, and the idle afterwards runs what earlier tasks posted to the main
            // thread.
            Field field = NotificationListener.class.getDeclaredField("executor");
            field.setAccessible(true);
            ((ExecutorService) field.get(null)).submit(new Runnable() {
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A view that is GONE or INVISIBLE contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Adapter views are skipped here; their rows are read through the adapter by rows().
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of each row an adapter view shows. */
    public static List<List<String>> rows(AdapterView<?> list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, so rows are read even
            // when they are not on screen.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, private ones included.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
