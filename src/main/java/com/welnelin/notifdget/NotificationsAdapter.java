/*
 * Turns a list of status bar notifications into list rows by inflating a widget_view container and
 * adding each notification's RemoteViews into it, using the big layout or the normal one. Clicks
 * on the whole content, on inner views that carry pending intents, and on system action buttons
 * all go to performClick. performClick sends the intent, posts a CancelRequest on the EventBus for
 * auto-cancel notifications, then tells the listener. Row ids are hashes of package name plus
 * notification id, and findPosition relies on them. setNotifications sorts by score, and
 * removeItem and setPreferBigContent change state and then refresh the list.
 */
package com.welnelin.notifdget;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;

import com.welnelin.notifdget.events.CancelRequest;
import com.welnelin.notifdget.widgets.utils.HackingUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {

    /**
     * Called after a pending intent has been sent; withTracking is true when the click came from
     * the main content or the intent starts an activity.
     */
    public interface OnPiClickedListener {

        void onPiClicked(final PendingIntent intent, boolean withTracking);

    }

    /**
     * Stays null when the two-argument constructor is used, until setNotifications runs; getCount
     * treats null as an empty list.
     */
    private List<StatusBarNotification> notifications;
    private final OnPiClickedListener piClickedListener;
    /**
     * Only has an effect for notifications that actually define a bigContentView.
     */
    private boolean preferBigContent;


    public NotificationsAdapter(boolean preferBigContent, OnPiClickedListener piClickedListener, StatusBarNotification[] notifications) {
        this.piClickedListener = piClickedListener;
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
        // removeItem needs to remove entries.
        this.notifications = new ArrayList<StatusBarNotification>(Arrays.asList(notifications));
        this.preferBigContent = preferBigContent;
    }

    /**
     * Position must be within the current list; later items shift up by one.
     */
    public void removeItem(int position) {
        notifications.remove(position);
        notifyDataSetChanged();
    }

    public void setPreferBigContent(boolean preferBigContent) {
        this.preferBigContent = preferBigContent;
        notifyDataSetChanged();
    }

    /**
     * Leaves the list null, so the adapter shows no rows until setNotifications is called.
     */
    public NotificationsAdapter(boolean preferBigContent, OnPiClickedListener piClickedListener) {
        this.piClickedListener = piClickedListener;
        this.preferBigContent = preferBigContent;
    }

    /**
     * Keeps the given list by reference and sorts it in place with scoreComparator; a null, empty
     * or single-item list is stored without sorting.
     */
    public void setNotifications(List<StatusBarNotification> notifications) {
        this.notifications = notifications;
        if (this.notifications != null && this.notifications.size() > 1) {
            Collections.sort(this.notifications, NotificationUtils.scoreComparator);
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return notifications != null ? notifications.size() : 0;
    }

    @Override public Object getItem(int position) {
        return notifications.get(position);
    }

    // Ids are derived from package name and notification id so they stay stable across updates
    @Override public long getItemId(int position) {
        return (notifications.get(position).getPackageName() + notifications.get(position).getId()).hashCode();
    }

    /**
     * Scans the rows in order and compares the same hash getItemId computes; when no row matches
     * it returns 0, the same value as the first row.
     */
    public int findPosition(StatusBarNotification notification) {
        long id = (notification.getPackageName() + notification.getId()).hashCode();
        for (int i = 0, n = getCount(); i < n; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return 0;
    }

    @Override public boolean hasStableIds() {
        return true;
    }

    /**
     * Builds a new container and reapplies the RemoteViews on every call rather than reusing
     * convertView.
     */
    @Override public View getView(final int position, View convertView, final ViewGroup parent) {
        final StatusBarNotification item = (StatusBarNotification) getItem(position);
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(App.context).inflate(R.layout.widget_view, parent, false);
        View contentView;


        final RemoteViews contentViews;
        // The big layout is chosen only when it exists and the preference is set; in every other
        // case the normal contentView is applied.
        if (item.getNotification().bigContentView != null && preferBigContent) {
            contentViews = item.getNotification().bigContentView;
            contentView = contentViews.apply(App.context, parent);
        } else {
            contentViews = item.getNotification().contentView;
            contentView = contentViews.apply(App.context, parent);
        }
        viewGroup.addView(contentView);

        // The background goes on the outer container, after the content has been added to it.
        applyBackground(item, contentViews, viewGroup);

        // Each entry pairs a view id inside the applied content with its pending intent; these
        // clicks pass false for clickedFromContent, so tracking depends on whether the intent
        // targets an activity.
        List<HackingUtils.PendingIntentClickId> clickIds = HackingUtils.getPendingIntentClickIds(contentViews);
        log("Got " + clickIds.size() + " clickIds for item " + position);
        if (clickIds != null) {
            for (final HackingUtils.PendingIntentClickId clickId : clickIds) {
                final View clickView = contentView.findViewById(clickId.viewId);
                clickView.setClickable(true);
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClick(clickId.pendingIntent, item, false);
                    }
                });
            }
        }
        // Wire the system notification action buttons to their pending intents
        int id = Resources.getSystem().getIdentifier("actions", "id", "android");
        // The actions container id is looked up by name in the android package at runtime, so this
        // wiring only happens when the applied layout contains that system view.
        View actionsView = contentView.findViewById(id);
        log("ActionsId: " + id + ", actionsView: " + actionsView);
        if (actionsView != null && actionsView instanceof ViewGroup) {
            ViewGroup actionsGroup = (ViewGroup) actionsView;
            PendingIntent[] intents = NotificationUtils.getActionIntents(item);
            // Buttons are matched to intents by index, so the i-th child sends the i-th action
            // intent.
            for (int i = 0; i < actionsGroup.getChildCount(); i++) {
                View childAt = actionsGroup.getChildAt(i);
                final PendingIntent intent = intents[i];
                childAt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClick(intent, item, false);
                    }
                });
            }
        }

        // A click anywhere else on the content sends the notification's contentIntent and always
        // asks for tracking.
        contentView.setClickable(true);
        contentView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        performClick(item.getNotification().contentIntent, item, true);
                    }
                });

        return viewGroup;
    }

    /**
     * On Lollipop and later, default templates get the Lollipop background; other layouts without
     * a background get one chosen by the posting app's targetSdkVersion. Before Lollipop, custom
     * layouts without a background get the system notification_bg, or the local drawable when the
     * lookup returns 0.
     */
    protected void applyBackground(StatusBarNotification notification, RemoteViews views,  View view) {

        final int defaultDrawable = R.drawable.notification_bg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (NotificationUtils.isDefaultTemplate(views)) {
                view.setBackgroundResource(R.drawable.notification_bg_lollipop);
            } else if (view.getBackground() == null) {
                int drawableId;
                try {
                    // For example, an app targeting API 21 gets notification_bg_lollipop and one
                    // targeting API 19 gets notification_bg; if the package is not found, the
                    // background is left unset.
                    drawableId = App.context.getPackageManager().getApplicationInfo(notification.getPackageName(), PackageManager.GET_META_DATA).targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP ?
                            R.drawable.notification_bg_lollipop : defaultDrawable;
                    view.setBackgroundResource(drawableId);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!NotificationUtils.isDefaultTemplate(views) && view.getBackground() == null) {
                log("Notif Layout is != than system. Will apply our bg");
                final int idStandard = Resources.getSystem().getIdentifier("notification_bg", "drawable", "android") ;
                view.setBackgroundResource(idStandard > 0 ? idStandard : defaultDrawable);
            } else {
                log("All good. Layout is the same");
            }
        }
    }

    /**
     * A null intent does nothing. The auto-cancel flag is read before sending. A CanceledException
     * is only printed, so the cancel request and the listener call still happen afterwards.
     */
    private void performClick(final PendingIntent intent, StatusBarNotification notification, boolean clickedFromContent) {
        if (intent != null) {
            boolean autoCancelFlag = NotificationUtils.isAutoCancel(notification.getNotification());
            log("AutoCancelFlag: " + autoCancelFlag);
            // For example, an action button whose intent starts a service gives false, and a
            // content click gives true.
            boolean withTracking = clickedFromContent || HackingUtils.isPendingIntentActivity(intent);
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            if (autoCancelFlag) {
                EventBus.getDefault().post(new CancelRequest(notification));
            }
            if (piClickedListener != null) {
                piClickedListener.onPiClicked(intent, withTracking);
            }
        }
    }

    /**
     * The body is empty, so all log messages passed here are discarded.
     */
    private void log(String log) {
    }

}
