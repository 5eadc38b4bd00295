/*
 * Checks the widget clock's tap action, which is set from a preference on the widget's settings
 * page. That preference lists installed apps by label, stores the pick and shows its label as the
 * summary. tapClock redraws the widget, clicks the clock and reads what was started. With nothing
 * usable stored, the clock falls back to a clock app; with none installed, the clock gets no click
 * handler.
 */
package com.welnelin.notifdget.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.R;
import com.welnelin.notifdget.widgets.WidgetConfigurationFragment;
import com.welnelin.notifdget.widgets.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppChooserPreferenceTest {

    /**
     * Field initializers run in order: the manager needs host.app and the widget id needs the
     * placed widget, so host must stay first.
     */
    private final Host host = new Host();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
    private final int widgetId = host.place();

    /** Taps the widget's clock, then gives the activity it started, if any. */
    private Intent tapClock() {
        WidgetProvider.updateWidget(host.app, manager, widgetId);
        // Idling the main looper runs the work the update posted, so the clock view is in place
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.clock_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when nothing was started, and consumes the intent, so each tap reads only
        // what it started itself.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void thePickedAppIsStoredNamedAndOpenedByTheClock() {
        host.install("com.example.mail", "Mail");
        host.install("com.example.chat", "Chat");
        PreferenceFragment settings = Host.page(host.configure(widgetId).get(), WidgetConfigurationFragment.class);
        AppChooserPreference chooser = (AppChooserPreference) settings.findPreference("widgetClockAction");
        assertEquals("Clock app", chooser.getSummary());

        chooser.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Chat comes before Mail although it was installed after it, so the list is in label order
        // and item 1 below picks com.example.mail.
        assertEquals("[Chat, Mail, NotifWidget]", Arrays.toString(items));
        shadowOf(dialog).clickOnItem(1);

        assertEquals("Mail", chooser.getSummary());
        assertEquals("com.example.mail/.Main", tapClock().getComponent().flattenToShortString());
    }

    @Test
    public void withNothingUsableStoredTheClockOpensTheClockAppIfAny() {
        host.install("com.android.deskclock", "Clock");
        assertEquals("com.android.deskclock", tapClock().getComponent().getPackageName());

        // An intent URI that cannot be parsed counts as nothing stored, so the clock app is still
        // used.
        App.getWidgetPreferences(widgetId).edit().putString("widgetClockAction", "intent:#Intent;broken").commit();
        assertEquals("com.android.deskclock", tapClock().getComponent().getPackageName());

        shadowOf(host.app.getPackageManager()).deletePackage("com.android.deskclock");
        assertNull(tapClock());
        assertFalse(shadowOf(manager).getViewFor(widgetId).findViewById(R.id.clock_container).hasOnClickListeners());
    }
}
