/*
 * Checks the widget configuration screen. Its settings and preview tabs stay in step with a
 * ViewPager, an accept menu item ends the activity, and settings are stored per widget. When the
 * launching intent names a widget, accept returns RESULT_OK with its id and redraws it; without
 * one, it returns RESULT_CANCELED. The settings page also changes with that case: it offers
 * dayDreamContainer without a widget and widgetShowSettings with one.
 */
package com.welnelin.notifdget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {

    private final Host host = new Host();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(host.app);

    @Test
    public void tabsAndPagerFollowEachOther() {
        WidgetConfigurationActivity activity = host.configure(host.place()).get();
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, bar.getTabCount());
        assertEquals("SETTINGS", bar.getTabAt(0).getText());
        assertEquals("PREVIEW", bar.getTabAt(1).getText());

        // Both directions are checked: a tab selection moves the pager, and a page change selects
        // the tab.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void acceptReturnsTheWidgetIdAndUpdatesThatWidget() {
        int widgetId = host.place();
        WidgetConfigurationActivity activity = host.configure(widgetId).get();
        PreferenceFragment settings = Host.page(activity, WidgetConfigurationFragment.class);
        settings.findPreference("widgetShowClock").performClick(settings.getPreferenceScreen());
        // The click stores the clock setting, but the widget still shows its clock; it is not
        // redrawn until accept below, which makes it GONE.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(widgetId).findViewById(R.id.clock_container).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_accept);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default -1 makes the check fail when the extra is missing.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(View.GONE, shadowOf(manager).getViewFor(widgetId).findViewById(R.id.clock_container).getVisibility());
    }

    @Test
    public void withoutAWidgetIdAcceptJustClosesAndTheSettingsButtonEntryIsGone() {
        // An empty Intent carries no EXTRA_APPWIDGET_ID, and setup runs the activity up to resume
        // so its menu item can be clicked.
        WidgetConfigurationActivity activity = Robolectric.buildActivity(WidgetConfigurationActivity.class, new Intent()).setup().get();
        PreferenceFragment settings = Host.page(activity, WidgetConfigurationFragment.class);
        assertNotNull(settings.findPreference("dayDreamContainer"));
        assertNull(settings.findPreference("widgetShowSettings"));

        shadowOf(activity).clickMenuItem(R.id.action_accept);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void settingsEditOnlyTheirWidgetsFileAndKeepSummariesCurrent() {
        int widgetId = host.place();
        int otherId = host.place();
        PreferenceFragment settings = Host.page(host.configure(widgetId).get(), WidgetConfigurationFragment.class);
        assertNull(settings.findPreference("dayDreamContainer"));
        assertNotNull(settings.findPreference("widgetShowSettings"));

        ListPreference clockSize = (ListPreference) settings.findPreference("widgetClockSize");
        assertEquals("Normal", clockSize.getSummary());
        // setValue alone, with no dialog, updates the summary to the matching entry and writes the
        // value to this widget's own file; the second widget's file gains no key.
        clockSize.setValue("small");
        assertEquals("Small", clockSize.getSummary());
        assertEquals("small", App.getWidgetPreferences(widgetId).getString("widgetClockSize", null));
        assertFalse(App.getWidgetPreferences(otherId).contains("widgetClockSize"));
    }
}
