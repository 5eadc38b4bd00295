package com.welnelin.notifdget.widgets;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.welnelin.notifdget.R;

import java.util.Locale;

/**
 * Pages: configuration at 0, showcase at 1. getCount must match the cases in both switches.
 */
public class WidgetConfigurationActivity$SectionsPagerAdapter extends FragmentPagerAdapter {

    final WidgetConfigurationActivity activity;

    public WidgetConfigurationActivity$SectionsPagerAdapter(final WidgetConfigurationActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 yield null; getCount keeps callers inside that range.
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
        // Titles are upper-cased with the default locale before being shown as tab text.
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
