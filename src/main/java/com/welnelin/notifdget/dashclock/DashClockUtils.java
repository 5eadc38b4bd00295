/*
 * Finds a launch intent for the first installed clock app among a fixed list of packages. It tries
 * them in order and returns null when none is installed.
 */
package com.welnelin.notifdget.dashclock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DashClockUtils {

    /**
     * Tried in array order, so when both packages are installed the first entry wins.
     */
    private static final String[] clockPackages = new String[] {
            "com.google.android.deskclock",
            "com.android.deskclock"
    };

    public static Intent getClockLaunchIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String clockPackage : clockPackages) {
            try {
                // Throws NameNotFoundException for a package that isn't installed, which moves the
                // loop on to the next candidate.
                packageManager.getPackageInfo(clockPackage, 0);
                return packageManager.getLaunchIntentForPackage(clockPackage);
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed, try the next package
            }
        }
        return null;
    }
}
