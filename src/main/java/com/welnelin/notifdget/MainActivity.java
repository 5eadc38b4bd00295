/*
 * Screen that shows whether the notification listener has access and sends the user to the system
 * listener settings. On each resume, and on each return from settings with request code 20, it
 * starts NotificationListener with a check extra. The service answers with a
 * NotificationsPermission event, which toggles two views here. A content observer on the enabled
 * listeners setting brings this activity forward when access changes.
 */
package com.welnelin.notifdget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.welnelin.notifdget.events.NotificationsPermission;

import de.greenrobot.event.EventBus;

public class MainActivity extends Activity {

    private ContentResolver resolver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.findViewById(R.id.enable_permission).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                MainActivity.this.startActivityForResult(intent, 20);
            }
        });

        // Registered here and removed only in onDestroy, so permission results that arrive while
        // the activity is stopped still update its views.
        EventBus.getDefault().register(this);

        resolver = this.getContentResolver();

        Uri enabledNotifListenersUri = Settings.Secure.getUriFor("enabled_notification_listeners");
        resolver.registerContentObserver(enabledNotifListenersUri, true, settingsObserver);

        // The permission placeholder notification opens this activity with grant_permissions,
        // which goes straight to the settings screen.
        if (getIntent() != null && getIntent().hasExtra("grant_permissions")) {
            final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivityForResult(intent, 20);
        }
    }

    /**
     * new Handler() binds to the looper of the thread that builds the activity, so onChange runs
     * on that thread.
     */
    private final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // CLEAR_TOP plus REORDER_TO_FRONT aim the intent at this activity in its task, so the
            // user lands back here after toggling access.
            final Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        resolver.unregisterContentObserver(settingsObserver);
        super.onDestroy();
    }

    private void requestPermissionCheck() {
        final Intent intent = new Intent(this, NotificationListener.class);
        intent.putExtra("EXTRA_CHECK_PERMISSION", true);
        startService(intent);
    }


    protected void onResume() {
        super.onResume();
        requestPermissionCheck();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20) {
            requestPermissionCheck();
        }
    }


    public void onEventMainThread(NotificationsPermission event) {
        // When access is not granted, enable_permission is shown and no_permission is hidden; when
        // it is granted, the reverse.
        if (!event.granted) {
            findViewById(R.id.no_permission).setVisibility(View.GONE);
            findViewById(R.id.enable_permission).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_permission).setVisibility(View.VISIBLE);
            findViewById(R.id.enable_permission).setVisibility(View.GONE);
        }
    }

}
