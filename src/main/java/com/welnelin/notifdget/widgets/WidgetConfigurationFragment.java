/*
 * Preference screen for one widget's settings. The values are stored in a SharedPreferences file
 * named after the widget id, so each widget keeps its own. It gets the id from the hosting
 * activity's intent the same way the activity does, and removes preferences that don't apply to
 * this launch. On every change it walks the whole preference tree again to keep each summary in
 * step with the stored value. The change listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.welnelin.notifdget.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import com.welnelin.notifdget.R;
import com.welnelin.notifdget.configuration.AppChooserPreference;

public class WidgetConfigurationFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Integer.MAX_VALUE when not launched for widget configuration; that id selects a single
     * shared preferences file.
     */
    private int appWidgetId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // A null intent is accepted here and treated like a launch that isn't for configuration.
        String action = intent != null ? intent.getAction() : null;
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action) && extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = Integer.MAX_VALUE;
        }

        // Use a new sharedpreferences file with appwidgetId in the name
        // This way multiple widgets can be created
        PreferenceManager manager = getPreferenceManager();
        // For widget id 42 the file is "widget_preferences_42". Every launch outside configuration
        // shares "widget_preferences_2147483647".
        manager.setSharedPreferencesName("widget_preferences_" + appWidgetId);
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // The file name and mode must be set before inflating, because inflation binds each
        // preference to the manager's SharedPreferences.
        addPreferencesFromResource(R.xml.widget_preferences_fragment);

        // Home screen widgets don't get the Daydream settings; otherwise the settings button is hidden
        if (appWidgetId != Integer.MAX_VALUE) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(findPreference("dayDreamContainer"));
        } else {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("widgetActionButtonsCategory");
            preferenceCategory.removePreference(findPreference("widgetShowSettings"));
        }

        // Fills in every summary once, before the listener starts reporting changes.
        updateSummaries(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate, using the same SharedPreferences reached through
        // the screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Walks the preference tree depth-first. Groups recurse into their children, list preferences
     * show the label of their chosen entry, and app choosers show a display name for the stored
     * package. Preferences of any other type keep the summary they already have.
     */
    private void updateSummaries(final Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i += 1) {
                updateSummaries(group.getPreference(i));
            }
        } else if (preference instanceof ListPreference) {
            // getEntry returns the label for the current value, or null when the value matches no
            // entry, which clears the summary.
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof AppChooserPreference) {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            // Read with a null default, so a chooser that was never set passes null to
            // getDisplayValue.
            String packageName = prefs.getString(preference.getKey(), null);
            String name = AppChooserPreference.getDisplayValue(preference.getContext(), packageName);
            preference.setSummary(name);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Padding is saved before setBackgroundResource because a background drawable can replace
        // the view's padding with its own. Putting the saved values back keeps the original
        // spacing.
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingTop = view.getPaddingTop();
        int paddingBottom = view.getPaddingBottom();

        view.setBackgroundResource(android.R.color.background_light);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        // Any key change walks the whole tree again, not just the changed preference, so every
        // summary stays current.
        updateSummaries(getPreferenceScreen());
    }
}
