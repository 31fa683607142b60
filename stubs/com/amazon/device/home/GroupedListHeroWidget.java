/*
 * Stand-in for the Fire TV home screen's grouped-list hero widget: it only holds the groups and
 * entries that HomeManager shows.
 */
package com.amazon.device.home;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GroupedListHeroWidget {
    List<Group> groups = new ArrayList<Group>();

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public enum VisualStyle { SIMPLE }

    public static class Group {
        String groupName;
        List<ListEntry> listEntries = new ArrayList<ListEntry>();

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setListEntries(List<ListEntry> listEntries) {
            this.listEntries = listEntries;
        }
    }

    public static class ListEntry {
        VisualStyle visualStyle;
        String primaryText, secondaryText, tertiaryText;
        Uri primaryIcon, secondaryIcon, tertiaryIcon;

        public ListEntry(Context context) {
        }

        public void setVisualStyle(VisualStyle visualStyle) { this.visualStyle = visualStyle; }
        public void setPrimaryText(String text) { primaryText = text; }
        public void setSecondaryText(String text) { secondaryText = text; }
        public void setTertiaryText(String text) { tertiaryText = text; }
        public void setPrimaryIcon(Uri icon) { primaryIcon = icon; }
        public void setSecondaryIcon(Uri icon) { secondaryIcon = icon; }
        public void setTertiaryIcon(Uri icon) { tertiaryIcon = icon; }
    }
}
