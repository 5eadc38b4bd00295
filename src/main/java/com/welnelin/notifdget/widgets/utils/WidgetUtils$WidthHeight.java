package com.welnelin.notifdget.widgets.utils;

/**
 * Widget size in dp, chosen for the current orientation by getWidthHeight.
 */
public class WidgetUtils$WidthHeight {

    public int width;

    public int height;

    public WidgetUtils$WidthHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
