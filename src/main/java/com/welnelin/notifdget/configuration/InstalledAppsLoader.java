/*
 * Builds, on a background thread, one ActivityInfo row per installed application, with its package
 * name and label, sorted by label. Every package is included, not only launchable ones.
 * deliverResult stores each result before handing it on, and onStartLoading uses that stored list
 * to answer at once. A reload only happens when nothing has been delivered yet.
 */
package com.welnelin.notifdget.configuration;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the installed apps, one row each with package name and label, sorted by label. The list is
 * built off the main thread and kept, so a restarted loader hands it out again at once.
 */
public class InstalledAppsLoader extends AsyncTaskLoader<List<ActivityInfo>> {

    private List<ActivityInfo> apps;

    public InstalledAppsLoader(Context context) {
        super(context);
    }

    @Override
    public List<ActivityInfo> loadInBackground() {
        PackageManager packageManager = getContext().getPackageManager();
        List<ActivityInfo> result = new ArrayList<ActivityInfo>();
        // Flags 0 and getInstalledApplications include apps without a launcher activity, such as
        // the widget app itself.
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = app.packageName;
            info.label = packageManager.getApplicationLabel(app);
            result.add(info);
        }
        Collections.sort(result, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo lhs, ActivityInfo rhs) {
                // The comparison ignores case, so "chat" sorts before "Mail".
                return lhs.label.toString().compareToIgnoreCase(rhs.label.toString());
            }
        });
        return result;
    }

    @Override
    protected void onStartLoading() {
        if (apps != null) {
            deliverResult(apps);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<ActivityInfo> data) {
        // The list is stored before the super call, so a later onStartLoading can deliver it again
        // without rerunning loadInBackground.
        apps = data;
        super.deliverResult(data);
    }
}
