/*
 * Event carrying either one notification to cancel or a cancelAll flag. Each constructor sets only
 * its own field and leaves the other null or false.
 */
package com.welnelin.notifdget.events;

import android.service.notification.StatusBarNotification;

public class CancelRequest {

    public StatusBarNotification notification;
    public boolean cancelAll;

    public CancelRequest(StatusBarNotification notification) {
        this.notification = notification;
    }

    public CancelRequest(boolean cancelAll) {
        this.cancelAll = cancelAll;
    }

}
