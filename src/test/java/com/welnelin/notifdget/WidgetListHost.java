/*
 * Shadows the hidden RemoteViewsAdapter. Each adapter instance lazily creates its own factory from
 * the service its intent names, and every adapter call then asks that factory. Nothing is
 * requested from a real remote process.
 */
package com.welnelin.notifdget;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The widget host's side of a widget's collection view: it binds the RemoteViewsService the
 * widget names and shows the factory's rows. As on a device, the first connection asks the
 * factory for its data (onCreate, then onDataSetChanged), which Robolectric's own adapter skips,
 * and each row is marked as a collection child before it is applied, as a device's host marks it.
 */
@Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
public class WidgetListHost {

    @RealObject
    private Object realAdapter;
    private RemoteViewsService.RemoteViewsFactory factory;

    private RemoteViewsService.RemoteViewsFactory factory() {
        if (factory == null) {
            try {
                // The method is called reflectively because the class is not part of the SDK's
                // public surface.
                Intent intent = (Intent) realAdapter.getClass().getMethod("getRemoteViewsServiceIntent").invoke(realAdapter);
                Class<? extends RemoteViewsService> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
                // The service is built, created and bound, then asked for its factory with the
                // same intent the widget supplied.
                factory = Robolectric.buildService(type, intent).create().bind().get().onGetViewFactory(intent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // onCreate and then onDataSetChanged run once, right after the factory is made; later
            // calls reuse it as loaded.
            factory.onCreate();
            factory.onDataSetChanged();
        }
        return factory;
    }

    @Implementation
    protected boolean isDataReady() {
        // Always ready, so rows are built straight away and no loading view takes their place.
        return true;
    }

    @Implementation
    protected int getCount() {
        return factory().getCount();
    }

    @Implementation
    protected boolean isEmpty() {
        return getCount() == 0;
    }

    @Implementation
    protected Object getItem(int position) {
        // Rows exist only as views, so there is no item object to return.
        return null;
    }

    @Implementation
    protected long getItemId(int position) {
        return factory().getItemId(position);
    }

    @Implementation
    protected boolean hasStableIds() {
        return factory().hasStableIds();
    }

    @Implementation
    protected int getViewTypeCount() {
        // Every row shares type 0.
        return 1;
    }

    @Implementation
    protected int getItemViewType(int position) {
        return 0;
    }

    @Implementation
    protected View getView(int position, View convertView, ViewGroup parent) {
        RemoteViews row = factory().getViewAt(position);
        if (row == null) {
            // A null row from the factory becomes an empty View, so the list keeps its count.
            return new View(parent.getContext());
        }
        // The flag is set before apply, matching how a device's host prepares collection rows.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(parent.getContext(), parent);
    }
}
