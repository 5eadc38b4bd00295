/*
 * Hosts the widget configuration screen as two swipeable pages, a settings fragment and a showcase
 * fragment, kept in step with action bar tabs. Swiping a page selects its tab, and selecting a tab
 * moves the pager. onCreate records the widget id from the configure intent, or Integer.MAX_VALUE
 * when the screen is launched any other way. The accept menu item calls confirmWidget, which
 * returns RESULT_OK with the id, redraws the widget through WidgetProvider and makes its list
 * reload; for an invalid or MAX_VALUE id it only closes the screen.
 */
package com.welnelin.notifdget.widgets;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.welnelin.notifdget.R;

import java.util.Locale;

/**
 * The configuration screen for the {@link com.welnelin.notifdget.widgets.WidgetProvider} AppWidget.
 */
public class WidgetConfigurationActivity extends Activity implements ActionBar.TabListener {

    /**
     * Created in onCreate. It also supplies the tab count and titles, so the number of tabs always
     * equals the number of pages.
     */
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * The widget being configured. It is INVALID_APPWIDGET_ID when the configure intent lacks the
     * extra, and Integer.MAX_VALUE outside the configure flow; confirmWidget treats both as
     * nothing to confirm.
     */
    private int appWidgetId;

    /**
     * Keep track of the animator so that we can cancel it onDestroy if necessary.
     */
    private ValueAnimator animator;

    @Override
    protected void onDestroy() {
        if (animator != null && (animator.isRunning() || animator.isStarted())) {
            animator.cancel();
            animator = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_widget_configuration);

        final ActionBar actionBar = getActionBar();
        // Tab navigation mode has to be set before the tabs are added below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pagerAdapter = new SectionsPagerAdapter(this, getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Together with onTabSelected, this listener makes the pager and the tabs drive each other
        // in both directions.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab per page, in page order, so a tab's position equals its page index;
        // onTabSelected depends on that.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // Read the id of the widget being configured; Integer.MAX_VALUE when not launched as widget configuration
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Both the configure action and a non-null extras bundle are required; any other launch
        // falls through to MAX_VALUE.
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction()) && extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = Integer.MAX_VALUE;
        }
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_widget_configuration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the accept item reports the event as consumed; other items take the
        // superclass's answer.
        boolean done = true;
        switch (item.getItemId()) {
            case R.id.action_accept:
                confirmWidget();
                break;

            default:
                done = super.onOptionsItemSelected(item);
                break;
        }
        return done;
    }

    private void confirmWidget() {
        // Without a real widget id there is no host waiting for a result, so the screen just
        // closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || appWidgetId == Integer.MAX_VALUE) {
            finish();
            return;
        }

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result must be set before finish() so the widget host receives it.
        setResult(RESULT_OK, resultValue);
        finish();

        // These steps still run after finish(), because finish only schedules teardown. They
        // redraw the widget and refresh its list so the new settings show.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);

        // Make sure the ListFactory data is refreshed as well
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
    }

    /**
     * Two fixed pages: position 0 is the settings fragment and position 1 the showcase. Any other
     * position gives a null fragment and a null title, and getCount returning 2 keeps those
     * positions from being requested.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Kept so page titles can be loaded from string resources.
         */
        final WidgetConfigurationActivity activity;

        public SectionsPagerAdapter(final WidgetConfigurationActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new WidgetConfigurationFragment();
                    break;
                case 1:
                    fragment = new WidgetShowcaseFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String item = null;
            // Titles are upper-cased using the default locale's casing rules.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    item = activity.getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    item = activity.getString(R.string.title_section2).toUpperCase(l);
                    break;
            }

            return item;
        }
    }
}
