/*
 * Immutable event holding a single granted flag, fixed by its constructor.
 */
package com.welnelin.notifdget.events;

public class NotificationsPermission {

    public final boolean granted;

    public NotificationsPermission(final boolean permission) {
        this.granted = permission;
    }

}
