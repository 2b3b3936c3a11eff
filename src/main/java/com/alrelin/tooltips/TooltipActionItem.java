/*
 * Holds the three values that TooltipPopup reads in setTooltipItem; they are fixed at
 * construction, and a null image makes the popup hide its image view.
 */
package com.alrelin.tooltips;

import android.graphics.drawable.Drawable;

/**
 * What a tooltip shows: a title, an optional image and a text.
 */
public class TooltipActionItem {
    private final String title;
    private final Drawable image;
    private final String content;

    public TooltipActionItem(String title, Drawable image, String content) {
        this.title = title;
        this.image = image;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getImage() {
        return image;
    }

    public String getContent() {
        return content;
    }
}
