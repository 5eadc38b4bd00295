/*
 * Holds one installed app's package name and its display label for listing.
 */
package com.welnelin.notifdget.configuration;

public class ActivityInfo {
    String packageName;
    CharSequence label;
}
