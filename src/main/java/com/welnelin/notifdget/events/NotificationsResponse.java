/*
 * Event holding an error field, which stays null unless something assigns it.
 */
package com.welnelin.notifdget.events;

public class NotificationsResponse {

    public Exception error;

}
