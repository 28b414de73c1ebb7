/*
 * An immutable holder for one drawer row's title and icon, set once in the constructor and only
 * read afterward.
 */
package com.sylator.khmersongpro.models;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: its title and icon.
 */
public class DrawerItem {
    private String title;
    private Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
