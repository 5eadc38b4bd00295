package com.welnelin.notifdget.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * The service which provides the factory to be bound to the collection view.
 */
public class WidgetFactoryService extends RemoteViewsService {

    /**
     * Each call builds a new factory, which reads the widget id from this intent.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new WidgetFactoryService$ListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
