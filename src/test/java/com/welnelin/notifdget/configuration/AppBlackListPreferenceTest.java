/*
 * Each test gets a fresh Host with Mail and Chat installed, a placed widget and that widget's
 * configuration screen. The blacklist preference is found on WidgetConfigurationFragment by its
 * key. Its dialog lists every installed app, the widget app included, with each marked Allowed or
 * Excluded. Saving writes a JSON array of package names to the widget's own preferences, and
 * NotificationUtils.shouldShow reads that array.
 */
package com.welnelin.notifdget.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.NotificationUtils;
import com.welnelin.notifdget.R;
import com.welnelin.notifdget.widgets.WidgetConfigurationActivity;
import com.welnelin.notifdget.widgets.WidgetConfigurationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppBlackListPreferenceTest {

    private final Host host = new Host();
    private final int widgetId;
    private ActivityController<WidgetConfigurationActivity> screen;

    public AppBlackListPreferenceTest() {
        host.install("com.example.mail", "Mail");
        host.install("com.example.chat", "Chat");
        widgetId = host.place();
        screen = host.configure(widgetId);
    }

    /**
     * The preference is looked up again on each call because recreation replaces the fragment.
     */
    private AppBlackListPreference preference() {
        PreferenceFragment settings = Host.page(screen.get(), WidgetConfigurationFragment.class);
        return (AppBlackListPreference) settings.findPreference("widgetBlackList");
    }

    /** Opens the dialog and waits for the installed apps to load. */
    private ListView open() throws Exception {
        PreferenceFragment settings = Host.page(screen.get(), WidgetConfigurationFragment.class);
        preference().performClick(settings.getPreferenceScreen());
        return shown();
    }

    private ListView shown() throws Exception {
        // The newest dialog is used, which after recreation is the one rebuilt by the new
        // activity.
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The app list loads off the main thread, so a nonzero count means the loader's result has
        // arrived.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        return list;
    }

    private static View row(ListView list, int position) {
        // Each call builds a new row from current state, so a row fetched after a click shows the
        // toggle.
        return list.getAdapter().getView(position, null, list);
    }

    private static void close(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the button click posted, so stored values and the summary are
        // current afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogListsTheAppsAndSaveHidesTheExcludedOnesFromTheWidget() throws Exception {
        assertEquals("No blacklisted apps", preference().getSummary());
        final ListView list = open();
        // NotifWidget is the app under test, present because every installed application is
        // listed, in label order.
        assertEquals("[[Chat, Allowed], [Mail, Allowed], [NotifWidget, Allowed]]", Host.rows(list).toString());
        final ImageView icon = (ImageView) row(list, 0).findViewById(android.R.id.icon);
        // Icons arrive separately from the rows, so the test waits for the first row's drawable.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return icon.getDrawable() != null;
            }
        });

        // Position 1 is Mail in the order [Chat, Mail, NotifWidget].
        row(list, 1).performClick();
        View mail = row(list, 1);
        assertEquals("[Mail, Excluded]", Host.texts(mail).toString());
        assertTrue(((CheckBox) mail.findViewById(android.R.id.checkbox)).isChecked());
        close(DialogInterface.BUTTON_POSITIVE);

        assertEquals("[\"com.example.mail\"]", App.getWidgetPreferences(widgetId).getString("widgetBlackList", null));
        assertEquals("Mail", preference().getSummary());
        StatusBarNotification fromMail = host.post("com.example.mail", 1, "Mail", Notification.PRIORITY_DEFAULT, 0);
        StatusBarNotification fromChat = host.post("com.example.chat", 2, "Chat", Notification.PRIORITY_DEFAULT, 0);
        // mail's package is in the saved array, so its notification is kept off this widget while
        // chat's is shown.
        assertFalse(NotificationUtils.shouldShow(fromMail, widgetId));
        assertTrue(NotificationUtils.shouldShow(fromChat, widgetId));
    }

    @Test
    public void cancelRevertsTheToggles() throws Exception {
        row(open(), 0).performClick();
        close(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[Chat, Allowed]", Host.texts(row(open(), 0)).toString());
        // After cancel, the stored value is an empty array, not null.
        assertEquals("[]", App.getWidgetPreferences(widgetId).getString("widgetBlackList", null));
    }

    @Test
    public void unsavedTogglesSurviveRecreation() throws Exception {
        row(open(), 0).performClick();
        // The dialog comes back with the new activity, so shown() is used below rather than
        // opening it again.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Chat, Excluded]", Host.texts(row(shown(), 0)).toString());
        close(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[\"com.example.chat\"]", App.getWidgetPreferences(widgetId).getString("widgetBlackList", null));
    }
}
