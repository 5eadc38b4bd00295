/*
 * Shows a dialog that lists every activity answering the MAIN/LAUNCHER intent, sorted by display
 * name, and stores the tapped one as an explicit launch intent in intent-scheme URI form. The two
 * static helpers read that string back. getIntentValue parses it and falls back to a default the
 * caller supplies. getDisplayValue turns it into the app's label, or the clock_action_default
 * string when it no longer resolves.
 */
package com.welnelin.notifdget.configuration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welnelin.notifdget.R;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick one of the installed launchable apps. The choice is persisted as the app's
 * launch intent in URI form.
 */
public class AppChooserPreference extends DialogPreference {

    public AppChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no positive button, tapping a row is the only way to choose.
        setPositiveButtonText(null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final PackageManager packageManager = getContext().getPackageManager();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 means no filtering, so every launchable activity is listed.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(launcher, 0);
        // The list is sorted in place before the labels are built, so labels[i] and apps.get(i)
        // stay aligned and the click's which index maps back to the right app.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
        }
        // A tap on an app stores it and closes the dialog.
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The copy keeps action MAIN and category LAUNCHER and adds an explicit component.
                // For example, an app installed as com.example.mail with activity
                // com.example.mail.Main gives an intent aimed only at that class.
                Intent intent = new Intent(launcher).setClassName(
                        apps.get(which).activityInfo.packageName, apps.get(which).activityInfo.name);
                // URI_INTENT_SCHEME must match the flag that getIntentValue passes to parseUri, or
                // the stored string would not read back.
                String value = intent.toUri(Intent.URI_INTENT_SCHEME);
                // When a change listener returns false, nothing is persisted and the old value
                // stays.
                if (callChangeListener(value)) {
                    persistString(value);
                }
            }
        });
    }

    /**
     * The intent stored as value, or defaultIntent when nothing is stored or the value does not
     * parse.
     */
    public static Intent getIntentValue(String value, Intent defaultIntent) {
        // Both null and the empty string count as nothing stored.
        if (TextUtils.isEmpty(value)) {
            return defaultIntent;
        }
        try {
            return Intent.parseUri(value, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return defaultIntent;
        }
    }

    /**
     * The label of the app that the stored value opens, or the default clock app's name.
     */
    public static String getDisplayValue(Context context, String value) {
        // The default is null here so that an empty or unparseable value falls through to the
        // clock_action_default string below.
        Intent intent = getIntentValue(value, null);
        PackageManager packageManager = context.getPackageManager();
        // resolveActivity returns null when no installed activity matches, for example after the
        // chosen app was removed, and then the default name is shown.
        ResolveInfo info = intent != null ? packageManager.resolveActivity(intent, 0) : null;
        return info != null ? info.loadLabel(packageManager).toString()
                : context.getString(R.string.clock_action_default);
    }
}
