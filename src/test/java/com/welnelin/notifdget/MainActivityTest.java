/*
 * Drives MainActivity's permission screen. With an empty active notification list, access counts
 * as denied and the grant button shows. With notifications posted, it counts as granted and the
 * granted message shows. Every launch delivers the service starts the activity queued, so the
 * listener's answer has reached the views before any check.
 */
package com.welnelin.notifdget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the action of the system's notification listener settings screen.
     */
    private static final String SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Built per test instance, so the statics are reset before each test.
     */
    private final Host host = new Host();

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.deliverStarts();
        return activity;
    }

    private static void assertGranted(Activity activity, boolean granted) {
        // When granted, no_permission is VISIBLE and enable_permission is GONE; when denied it is
        // the reverse.
        assertEquals(granted ? View.VISIBLE : View.GONE, activity.findViewById(R.id.no_permission).getVisibility());
        assertEquals(granted ? View.GONE : View.VISIBLE, activity.findViewById(R.id.enable_permission).getVisibility());
    }

    @Test
    public void showsTheGrantButtonWhileAccessIsDenied() {
        assertGranted(launch(null), false);
    }

    @Test
    public void showsTheGrantedMessageWhenTheListenerReadsNotifications() {
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        assertGranted(launch(null), true);
    }

    @Test
    public void grantButtonOpensTheListenerSettingsAndTheResultRechecks() {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.enable_permission).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SETTINGS, request.intent.getAction());
        assertEquals(20, request.requestCode);

        // The notification is posted before the result arrives, so the recheck that the result
        // triggers finds access. deliverStarts then runs that check and updates the views.
        host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.deliverStarts();
        assertGranted(activity, true);
    }

    @Test
    public void launchFromThePermissionPlaceholderOpensTheSettingsAtOnce() {
        // The grant_permissions extra is the one the placeholder notification's content intent
        // carries.
        MainActivity activity = launch(new Intent().putExtra("grant_permissions", true));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SETTINGS, request.intent.getAction());
        assertEquals(20, request.requestCode);
    }

    @Test
    public void aChangeOfTheEnabledListenersBringsTheMainScreenBack() {
        MainActivity activity = launch(null);
        // The change to the enabled-listeners setting reaches an observer the activity registered.
        // Idling the looper runs its dispatch, and the test expects a MainActivity restart with
        // CLEAR_TOP.
        activity.getContentResolver().notifyChange(Settings.Secure.getUriFor("enabled_notification_listeners"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
