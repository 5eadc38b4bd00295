package com.welnelin.notifdget.widgets.utils;

import android.app.PendingIntent;

/**
 * A clickable view id paired with the PendingIntent attached to it.
 */
public class HackingUtils$PendingIntentClickId {

    public int viewId;

    public PendingIntent pendingIntent;

    public HackingUtils$PendingIntentClickId(int viewId, PendingIntent pendingIntent) {
        this.viewId = viewId;
        this.pendingIntent = pendingIntent;
    }
}
