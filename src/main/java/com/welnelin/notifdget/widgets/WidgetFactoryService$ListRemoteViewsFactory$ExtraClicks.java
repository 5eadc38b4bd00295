package com.welnelin.notifdget.widgets;

import com.welnelin.notifdget.widgets.utils.HackingUtils.FirstItemExtras;

import java.util.List;

/**
 * Per-notification click data cached by the factory. targetSdk stays 0 when the package is not
 * found.
 */
public class WidgetFactoryService$ListRemoteViewsFactory$ExtraClicks {
    public List<Integer> extraIds;
    public FirstItemExtras firstItemExtras;
    public int targetSdk;
}
