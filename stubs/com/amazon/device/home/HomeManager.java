/*
 * Stand-in for the Fire TV home screen's HomeManager. The home screen is not served here: this
 * keeps the widget that updateWidget was given and shows it by logging, under the tag
 * "HomeManager", each group's name and each entry's texts and icons; removeWidget forgets it.
 */
package com.amazon.device.home;

import android.content.Context;
import android.util.Log;

public class HomeManager {
    private static final String TAG = "HomeManager";
    private static HomeManager instance;

    private GroupedListHeroWidget widget;

    public static synchronized HomeManager getInstance(Context context) {
        if (instance == null) {
            instance = new HomeManager();
        }
        return instance;
    }

    public void updateWidget(GroupedListHeroWidget widget) {
        this.widget = widget;
        Log.i(TAG, "widget with " + widget.groups.size() + " groups");
        for (GroupedListHeroWidget.Group group : widget.groups) {
            Log.i(TAG, "group " + group.groupName);
            for (GroupedListHeroWidget.ListEntry entry : group.listEntries) {
                Log.i(TAG, "  entry " + entry.primaryText + " | " + entry.secondaryText + " | " + entry.tertiaryText
                        + " icons " + entry.primaryIcon + " | " + entry.secondaryIcon + " | " + entry.tertiaryIcon);
            }
        }
    }

    public void removeWidget() {
        widget = null;
        Log.i(TAG, "widget removed");
    }
}
