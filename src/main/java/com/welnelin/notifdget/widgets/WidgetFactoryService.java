/*
 * Supplies the rows of a widget's notification list, one ListRemoteViewsFactory per widget id.
 * onDataSetChanged reloads that widget's active notifications, puts a tutorial item first unless
 * it was dismissed, and precomputes click data for each notification. The click data is keyed by a
 * hash of id plus package. getViewAt embeds each notification's own content view, or its expanded
 * view when enabled, into an outer row. It then picks a background, routes taps through
 * ProxyActivity and, for clearable items, adds a close button that broadcasts to WidgetProvider.
 * One static lock guards the notification list and the click map, which are replaced as a pair on
 * each reload.
 */
package com.welnelin.notifdget.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.NotificationUtils;
import com.welnelin.notifdget.R;
import com.welnelin.notifdget.widgets.utils.HackingUtils;
import com.welnelin.notifdget.widgets.utils.HackingUtils.FirstItemExtras;
import com.welnelin.notifdget.widgets.utils.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The service which provides the factory to be bound to the collection view.
 */
public class WidgetFactoryService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        // A new factory for each binding, which reads its widget id from this same intent.
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }

    /**
     * This is the factory that will provide data to the collection widget.
     */
    static class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        /**
         * Static, so every factory of every widget shares one monitor; a reload for one widget
         * holds up reads in the others until it finishes.
         */
        private static final Object lock = new Object();
        private final Context context;
        private final Intent intent;
        /**
         * INVALID_APPWIDGET_ID when the binding intent lacks the extra.
         */
        private final int widgetId;
        /**
         * Null until the first load. getCount and getViewTypeCount treat null as an empty list.
         */
        private List<StatusBarNotification> notifications;
        /**
         * Resource id of the platform "notification_bg" drawable. It is 0 when the system has no
         * such drawable, and setBackground then falls back to the app's card background.
         */
        private int notificationBackground;
        private boolean expandedNotifications;
        /**
         * Keyed by ("" + id + package).hashCode(). loadNotifications and getExtraClicks must build
         * the key the same way or lookups will miss.
         */
        private HashMap<Integer, ExtraClicks> extraClicksMap;

        public ListRemoteViewsFactory(final Context context, final Intent intent) {
            this.context = context;
            this.intent = intent;
            this.widgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Read here and again on every reload, so a changed setting takes effect at the next
            // onDataSetChanged.
            expandedNotifications = App.getWidgetPreferences(widgetId).getBoolean("widgetExpandedNotifications", true);

            log("WidgetId: " + widgetId + ", constructor()");
        }

        @Override
        public void onCreate() {
            log("WidgetId: " + widgetId + ", onCreate()");

            // Starts empty so lookups work before the first load.
            extraClicksMap = new HashMap<>();
            notificationBackground = Resources.getSystem().getIdentifier("notification_bg", "drawable", "android");
        }

        private void loadNotifications() {
            // Load notifications given the appWidgetId and populate the list.
            // The notifications and their extra clicks are cached under the lock
            // until this method is called again.
            synchronized (lock) {
                // Update status for a potential change
                expandedNotifications = App.getWidgetPreferences(widgetId).getBoolean("widgetExpandedNotifications", true);

                // A null result becomes an empty list, so later code never sees null.
                List<StatusBarNotification> notifications = NotificationUtils.getActiveWidgetNotifications(widgetId);
                if (notifications == null) {
                    notifications = new ArrayList<>();
                }

                // Show the tutorial notification first unless the user dismissed it or it is already the only item.
                if (!WidgetUtils.hasUserDismissed(context) && !(notifications.size() == 1 && notifications.get(0).getId() == 2291988)) {
                    StatusBarNotification dummyNotification = NotificationUtils.createTutorialNotification();
                    notifications.add(0, dummyNotification);
                }

                // A fresh map replaces the old one, which drops click data for notifications that
                // are no longer shown.
                HashMap<Integer, ExtraClicks> newExtraClicksMap = new HashMap<>();

                if (notifications.size() > 0) {
                    // Read once per reload, so every item's click data is built against the same
                    // expanded state.
                    final boolean shouldInflateBigNotifs = WidgetUtils.isExpanded(widgetId);
                    for (StatusBarNotification item : notifications) {
                        ExtraClicks itemExtraClicks = buildExtraClicks(item, shouldInflateBigNotifs);

                        // Example: id 7 from "com.app" gives "7com.app", while a null package
                        // gives just "7". Only the string's hashCode is used as the map key.
                        String key = "" + item.getId();
                        if (item.getPackageName() != null) {
                            key += item.getPackageName();
                        } else {
                            log("Package name is null");
                        }

                        log("CopyNotifs: adding extraIds of " + item.getPackageName());

                        // A later item with the same key overwrites the earlier entry.
                        newExtraClicksMap.put(key.hashCode(), itemExtraClicks);
                    }

                } else {
                    log("CopyNotifs: size == 0");
                }

                // Both fields are replaced together inside the lock, so getCount and getViewAt
                // always see a list and map from the same reload.
                this.notifications = notifications;
                this.extraClicksMap = newExtraClicksMap;
            }
        }

        @Override
        public void onDataSetChanged() {
            log("WidgetId: " + widgetId + ", onDataSetChanged()");

            final long startTime = System.currentTimeMillis();

            loadNotifications();

            final double total = (System.currentTimeMillis() - startTime) / 1000.0;
            log("onDataSetChanged took: " + total + " seconds");
        }

        @Override
        public void onDestroy() {
            log("WidgetId: " + widgetId + ", onDestroy()");
            // In onDestroy() you should tear down anything that was setup for your data source,
            // eg. cursors, connections, etc.
            extraClicksMap = null;
        }

        @Override
        public int getCount() {
            int count = 0;
            // Counted under the lock so the size matches the current reload. With the clock-only
            // setting, 5 notifications report 1 and an empty list reports 0.
            synchronized (lock) {
                if (notifications != null) {
                    count = notifications.size();
                }

                log("WidgetId: " + widgetId + ", getCount() = " + count);

                // If user wants to just show clock
                if (WidgetUtils.shouldShowClock(widgetId)) {
                    // Display only one item
                    count = Math.min(1, count);
                }
            }

            return count;
        }

        private static void log(final String message) {
            // Logging is disabled
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Position will always range from 0 to getCount() - 1.

            log("WidgetId: " + widgetId + ", getViewAt(" + position + ")");

            final long startTime = System.currentTimeMillis();

            // Construct the outer remote views item for this position.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_outer_template);

            // Clear the inner container before the notification's views are added
            rv.removeAllViews(R.id.widget_list_item_inner);


            // The item and its click data are fetched together under the lock, so both come from
            // the same reload. An out-of-range position leaves item null.
            ExtraClicks extraClicks = null;
            StatusBarNotification item = null;
            synchronized (lock) {
                if (position >= 0 && position < notifications.size()) {
                    item = notifications.get(position);
                    if (item != null) {
                        extraClicks = getExtraClicks(item);
                    }

                }
            }

            // A position that no longer exists after a reload produces no row.
            if (item == null) {
                return null;
            }

            RemoteViews newContentView = null;
            // The expanded view is used only when the preference, the widget's expanded state and
            // a non-null bigContentView all allow it. This is the same rule buildExtraClicks uses,
            // so the recorded click ids belong to the embedded layout.
            final boolean shouldInflateBigNotifs = WidgetUtils.isExpanded(widgetId);
            if (expandedNotifications && item.getNotification().bigContentView != null && shouldInflateBigNotifs) {
                newContentView = item.getNotification().bigContentView;
            } else {
                newContentView = item.getNotification().contentView;
            }

            setBackground(item, newContentView, rv, R.id.widget_list_item_inner, extraClicks);

            // Tapping the row starts ProxyActivity with the notification's id and package.
            // ProxyActivity matches them against its cache to send the content intent.
            Intent fillInIntent = new Intent(context, ProxyActivity.class);
            fillInIntent.putExtra("open", item.getId());
            fillInIntent.putExtra("package", item.getPackageName());

            rv.addView(R.id.widget_list_item_inner, newContentView);
            // Fill-in intents only take effect when the collection view also has a pending intent
            // template set.
            rv.setOnClickFillInIntent(R.id.widget_list_item_inner, fillInIntent);

            log("Adding Extra clicks to: " + newContentView.getPackage());
            // Gives views inside the notification's layout the same fill-in intent, so tapping
            // them also opens the notification.
            addClickIds(item, rv, fillInIntent, extraClicks);

            long milis = System.currentTimeMillis();
            long diffMilis = milis - startTime;
            log("WidgetId: " + widgetId + ", addExtraClicks for getView(" + position + ") took " + (diffMilis / 1000.0) + " seconds");

            // Only clearable notifications get a close button.
            if (item.isClearable()) {
                // Layout holding the close button, which broadcasts to WidgetProvider
                RemoteViews closeView = new RemoteViews(context.getPackageName(), R.layout.widget_list_close);
                Intent closeFillInIntent = new Intent(context, WidgetProvider.class);
                closeFillInIntent.putExtra("close", item.getId());
                closeFillInIntent.putExtra("package", item.getPackageName());
                // The current time is mixed into this extra, so each build of the row carries a
                // different value.
                closeFillInIntent.putExtra("uniquetsid", ("burga" + item.getId() + item.getPackageName() + System.currentTimeMillis()).hashCode());
                closeFillInIntent.setAction("com.example.notifdget.action.click.generic");
                // Intents whose only difference is their extras would resolve to one shared
                // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its extras with those of
                // the last row. A request code that varies per item and per build keeps each row's
                // close target separate.
                int closeLollipopPendingItemUniqueId = (item.getId() + item.getPackageName() + System.currentTimeMillis()).hashCode();
                closeView.setOnClickPendingIntent(R.id.widget_list_close_button, PendingIntent.getBroadcast(
                        context, closeLollipopPendingItemUniqueId, closeFillInIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.addView(R.id.widget_list_item_inner, closeView);
            }

            milis = System.currentTimeMillis();
            diffMilis = milis - startTime;
            log("WidgetId: " + widgetId + ", getView(" + position + ") took " + (diffMilis / 1000.0) + " seconds");
            return rv;
        }

        /**
         * Builds the key the same way loadNotifications does, and returns null when the map has no
         * entry for it.
         */
        private ExtraClicks getExtraClicks(StatusBarNotification item) {
            synchronized (lock) {
                String key = "" + item.getId();
                if (item.getPackageName() != null) {
                    key += item.getPackageName();
                } else {
                    log("Package name is null");
                }

                return extraClicksMap.get(key.hashCode());
            }
        }

        /**
         * On Lollipop and later, default-template layouts without their own background get the
         * default card, and a "#0" background is replaced with card_basic_background. Custom
         * layouts without a background get card_basic_background or the default card, depending on
         * the posting app's target SDK. Before Lollipop, only custom layouts without their own
         * background change, using the platform notification_bg when it exists. In all other cases
         * the layout keeps its background.
         */
        protected void setBackground(final StatusBarNotification notification, RemoteViews originalContentView, final RemoteViews remoteViews, final int elementId, ExtraClicks extraClicks) {
            // card_basic_light from Lollipop on, card_basic_background before it.
            int defaultNotifBackgroundRes = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.card_basic_light : R.drawable.card_basic_background;

            log("ExtraIds: " + notification.getPackageName() + ", sdk: " + extraClicks.targetSdk + ", hasBg: " + extraClicks.firstItemExtras.hasBackground + ",hasId: " + extraClicks.firstItemExtras.hasId + ",id: " + extraClicks.firstItemExtras.id);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (NotificationUtils.isDefaultTemplate(originalContentView)) {
                    if (!extraClicks.firstItemExtras.hasBackground) {
                        remoteViews.setInt(elementId, "setBackgroundResource", defaultNotifBackgroundRes);
                    } else if ("#0".equals(extraClicks.firstItemExtras.background)) {
                        remoteViews.setInt(elementId, "setBackgroundResource", R.drawable.card_basic_background);
                    }
                } else if (!extraClicks.firstItemExtras.hasBackground) {
                    // targetSdk is 0 when the package couldn't be looked up, so unknown apps take
                    // this below-21 branch.
                    if (extraClicks.targetSdk < 21) {
                        remoteViews.setInt(elementId, "setBackgroundResource", R.drawable.card_basic_background);
                    } else {
                        remoteViews.setInt(elementId, "setBackgroundResource", defaultNotifBackgroundRes);
                    }
                }
            } else if (!NotificationUtils.isDefaultTemplate(originalContentView) && !extraClicks.firstItemExtras.hasBackground) {
                log("Notif Layout is != than system. Will apply our bg");
                remoteViews.setInt(elementId, "setBackgroundResource", notificationBackground > 0 ? notificationBackground : R.drawable.card_basic_background);
            } else {
                log("All good. Layout is the same");
            }

        }


        /**
         * Ids present in the layout but without a click of their own get the row's open intent. On any
         * failure the id list stays empty, and firstItemExtras keeps its defaults if it was not read.
         */
        private ExtraClicks buildExtraClicks(final StatusBarNotification item, final boolean shouldInflateBigNotifs) {

            List<Integer> extraIds = new LinkedList<>();
            FirstItemExtras firstItemExtras = new FirstItemExtras();

            try {
                RemoteViews newContentView;
                // The same selection rule as getViewAt, so the collected ids refer to the layout
                // that will actually be embedded.
                if (item.getNotification().bigContentView != null && shouldInflateBigNotifs && expandedNotifications) {
                    newContentView = item.getNotification().bigContentView;
                } else {
                    newContentView = item.getNotification().contentView;
                }
                firstItemExtras = HackingUtils.getFirstItemExtras(newContentView);
                List<Integer> clickIds = HackingUtils.getClickViewIds(newContentView);
                List<Integer> allLayoutIds = HackingUtils.getLayoutIds(item.getPackageName(), newContentView.getLayoutId());


                log("ClickIds: " + clickIds);
                log("AllIds: " + allLayoutIds);
                // Example: layout ids [10, 11, 12] with click ids [11] give extra ids [10, 12].
                // When clickIds is null, nothing is added.
                if (allLayoutIds != null) {
                    for (Integer id : allLayoutIds) {
                        if (clickIds != null && !clickIds.contains(id)) {
                            extraIds.add(id);
                        }
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                log("Error inflating I guess");
            }

            // Stays 0 when the package isn't found, which setBackground treats as a target below
            // 21.
            int targetSdk = 0;
            ExtraClicks ex = new ExtraClicks();
            ex.extraIds = extraIds;
            ex.firstItemExtras = firstItemExtras;

            try {
                targetSdk = App.context.getPackageManager().getApplicationInfo(item.getPackageName(), PackageManager.GET_META_DATA).targetSdkVersion;
            } catch (final PackageManager.NameNotFoundException e) {
                // package not found. targetSdk already set to default
                e.printStackTrace();
            }

            ex.targetSdk = targetSdk;
            return ex;
        }

        private void addClickIds(StatusBarNotification notification, RemoteViews remoteViews, Intent fillInIntent, ExtraClicks extraClicks) {
            log("Adding click ids to " + notification.getPackageName() + " : " + extraClicks);
            // A recorded first-item id other than 0 takes precedence and alone gets the fill-in
            // intent; otherwise every extra id gets it. A null extraClicks adds nothing.
            if (extraClicks != null && extraClicks.firstItemExtras.hasId && extraClicks.firstItemExtras.id != 0) {
                remoteViews.setOnClickFillInIntent(extraClicks.firstItemExtras.id, fillInIntent);
            } else if (extraClicks != null && extraClicks.extraIds != null) {
                for (int id : extraClicks.extraIds) {
                    remoteViews.setOnClickFillInIntent(id, fillInIntent);
                }
            }
        }

        /**
         * This allows for the use of a custom loading view which appears between the time that
         * {@link #getViewAt(int)} is called and returns. If null is returned, a default loading
         * view will be used.
         *
         * @return The RemoteViews representing the desired loading view.
         */
        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        /**
         * Each notification may bring its own layout, so there is one view type per item.
         *
         * @return The number of view types, at least 1.
         */
        @Override
        public int getViewTypeCount() {
            synchronized (lock) {
                // Example: 4 notifications give 4 view types, while an empty or unloaded list
                // still reports 1.
                return (notifications != null && notifications.size() > 0 ? notifications.size() : 1);
            }
        }

        @Override
        public long getItemId(int position) {
            synchronized (lock) {
                // Ids hash the notification id with the package, like the click data's key, so two
                // apps' notifications with the same id differ; out-of-range positions get
                // Integer.MIN_VALUE.
                if (position >= 0 && position < notifications.size()) {
                    // For id 7 from "com.app" this returns "7com.app".hashCode().
                    return ("" + notifications.get(position).getId() + notifications.get(position).getPackageName()).hashCode();
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the host match rows by getItemId across reloads.
            return true;
        }

        /**
         * Click data precomputed for each notification in loadNotifications and read back in
         * getViewAt. extraIds are the layout views to make clickable, firstItemExtras drives the
         * background and the single click target, and targetSdk is the posting app's target or 0.
         */
        public static class ExtraClicks {
            public List<Integer> extraIds;
            public FirstItemExtras firstItemExtras;
            public int targetSdk;
        }
    }
}
