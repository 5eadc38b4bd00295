/*
 * Short-lived activity that handles a click on a widget row. It reads the "open", "close" and
 * "package" extras and matches them against the notifications cached by NotificationListener. A
 * match on "open" fires that notification's content intent, and a match on "close" posts a
 * CancelRequest on the EventBus. When there is no cache, it opens MainActivity instead. It
 * finishes in onCreate on every path, and overridePendingTransition(0, 0) on entry and exit turns
 * off the window animations.
 */
package com.welnelin.notifdget.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.welnelin.notifdget.MainActivity;
import com.welnelin.notifdget.NotificationListener;
import com.welnelin.notifdget.NotificationUtils;
import com.welnelin.notifdget.events.CancelRequest;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ProxyActivity extends Activity {

    private void log(String message) {
        // Logging is disabled
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        Intent rcvdIntent = getIntent();
        if (rcvdIntent != null) {
            log("Got a click intent");
            // Integer.MIN_VALUE stands for a missing extra, so an absent "open" or "close" matches
            // no item unless a notification really has that id.
            int id = rcvdIntent.getIntExtra("open", Integer.MIN_VALUE);
            int closeId = rcvdIntent.getIntExtra("close", Integer.MIN_VALUE);
            String packageName = rcvdIntent.getStringExtra("package");

            log("openId: " + id + ", package: " + packageName);
            List<StatusBarNotification> statusBarNotifications = NotificationListener.getCachedNotifications();
            if (statusBarNotifications != null) {
                for (StatusBarNotification item : statusBarNotifications) {
                    // Ids are only unique within a package, so both id and package must agree. The
                    // loop keeps going after a match, so every cached item with that pair is
                    // handled.
                    if (id == item.getId() && item.getPackageName().equals(packageName)) {
                        try {
                            log("Sending PendingIntent");
                            // A null contentIntent ends up in the NullPointerException branch.
                            // Both failures are swallowed so the auto-cancel check below still
                            // runs.
                            item.getNotification().contentIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            log("PendingIntent.CanceledException: " + e);
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            log("Got a null pointer here.");
                            e.printStackTrace();
                        }

                        // If the notification is auto-cancel, opening the notification also posts a cancel for it.
                        if (NotificationUtils.isAutoCancel(item.getNotification())) {
                            EventBus.getDefault().post(new CancelRequest(item));
                        }
                    }

                    // Checked separately from the open match, so one intent that names the same
                    // item in both extras both opens and cancels it.
                    if (closeId == item.getId() && item.getPackageName().equals(packageName)) {
                        EventBus.getDefault().post(new CancelRequest(item));
                    }
                }
            } else {
                // With no cached list there is nothing to match against, so MainActivity is shown
                // instead.
                startActivity(new Intent(this, MainActivity.class));
            }

        } else {
            log("Intent action not matching");
        }
        // Finishing on every path keeps this activity from staying in the task after it has
        // dispatched the click.
        finish();
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(0, 0);
        super.onDestroy();
    }
}
