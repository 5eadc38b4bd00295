package com.welnelin.notifdget.widgets.utils;

/**
 * Result of getFirstItemExtras; flags tell whether root element had id and background.
 */
public class HackingUtils$FirstItemExtras {

    public boolean hasId;

    public boolean hasBackground;

    public int id;

    public String background;

}
