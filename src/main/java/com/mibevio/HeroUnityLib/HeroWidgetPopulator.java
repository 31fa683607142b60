package com.mibevio.HeroUnityLib;

import android.net.Uri;
import android.util.Log;

import com.amazon.device.home.GroupedListHeroWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeroWidgetPopulator {
	//default constructor
	public HeroWidgetPopulator(){};
	
	//Data storage variables
	public static HashMap <String, GroupedListHeroWidget.Group> groups;
	public static HashMap <String, List<GroupedListHeroWidget.ListEntry>> lists;

	/**
	 * Must run before any other method here, because both maps stay null until then.
	 */
	public static void initailizePopulator(){
		groups = new HashMap <String, GroupedListHeroWidget.Group>();
		lists = new HashMap <String, List<GroupedListHeroWidget.ListEntry>>();
	}
	/**
	 * Returns 0 when the group is made and 1 when the name is taken. A taken name leaves the
	 * existing group and its entries as they were.
	 */
	public static int createNewGroup(String groupName){
		int result = 0;
		//check to see if group exists
		if(groups.containsKey(groupName)){
			result = 1;
			Log.e("HeroLib", "Group Already Exists with that name");
		}
		//create the new group
		else{
			//create a new group
			GroupedListHeroWidget.Group newGroup = new GroupedListHeroWidget.Group();

			//name the new group
			newGroup.setGroupName(groupName);

			//create a new list
			List<GroupedListHeroWidget.ListEntry> listEntriesForGroup = new ArrayList<GroupedListHeroWidget.ListEntry>();


			//add the new group to the groups Hashmap
			groups.put(groupName, newGroup);
			// Both maps always get the same key, since createNewListEntry reads the group and its
			// list by one name.
			lists.put(groupName, listEntriesForGroup);
		}

		return result;
	}
	/**
	 * Returns 0 on success, 1 when there are no groups, 2 for an unknown group and 3 when text is
	 * null or empty. Only the first three text and icon elements are used, and extra ones are
	 * ignored. A null or "" element leaves its slot unset, so {"A", "", "C"} sets only primary and
	 * tertiary text.
	 */
	public static int createNewListEntry(String groupName, String[] text, String[] iconPath){
		int result = 0;
		//check to see if there are any groups
		if (groups.isEmpty()) {
			result = 1;
			Log.e("HeroLib", "There are no groups");
		}
		//check to see if the group exists
		else if(groups.containsKey(groupName) == false ){
			result = 2;
			Log.e("HeroLib", "There is no group with that name");
		}
		//check to see if any text was sent
		else if((text == null || text.length == 0)) {
			result = 3;
			Log.e("HeroLib", "You must provide at least one piece of text");
		}
		else{
			//get the list of the group
			List<GroupedListHeroWidget.ListEntry> listEntriesForGroup = lists.get(groupName);
			// The entry below is built with HeroWidgetListActivity.instance, so it needs that
			// activity to be created first.
			GroupedListHeroWidget.Group group = groups.get(groupName);
			//create a new ListEntry using the current activity
			GroupedListHeroWidget.ListEntry newEntry = new GroupedListHeroWidget.ListEntry(HeroWidgetListActivity.instance);
			//set it to simple for now
			newEntry.setVisualStyle(GroupedListHeroWidget.VisualStyle.SIMPLE);


			//add in all text values
			for(int i = 0; i < text.length; ++i) {

				String str = text[i];
				if(str != null && !str.equals("")){
					switch(i){
					case 0: {
						newEntry.setPrimaryText(str);
						break;
					}
					case 1:{
						newEntry.setSecondaryText(str);
						break;
					}
					case 2:{
						newEntry.setTertiaryText(str);
						break;
					}
					}
				}
			}

			//add in all the imagePaths
			if(iconPath != null){
				// A null or empty iconPath adds an entry with no icons.
				if( iconPath.length > 0 ){
					for(int i = 0; i < iconPath.length; ++i){
						String img = iconPath[i];
						if(img != null && !img.equals("")){
						switch(i){
						case 0:{
							newEntry.setPrimaryIcon(Uri.parse(img));
							break;
						}
						case 1:{
							newEntry.setSecondaryIcon(Uri.parse(img));
							break;
						}
						case 2:{
							newEntry.setTertiaryIcon(Uri.parse(img));
							break;
						}

						}
						}
					}
				}
			}

			//add the list entry to the group
			listEntriesForGroup.add(newEntry);
			group.setListEntries(listEntriesForGroup);
		}
		return result;
	}
	/**
	 * Needs homeManager, so the activity must be created first. Every group and entry is dropped
	 * afterwards and has to be created again.
	 */
	public static void clearWidget() {
			//clear and action in the homeManager
			HeroWidgetListActivity.homeManager.removeWidget();
			//reset the widget
			HeroWidgetListActivity.listWidget = new GroupedListHeroWidget();
			//update the widget
			HeroWidgetListActivity.homeManager.updateWidget(HeroWidgetListActivity.listWidget);
			
			lists.clear();
			groups.clear();		
	}
	/**
	 * Groups go out in HashMap iteration order, not the order they were made. It returns 0 even
	 * when nothing was pushed.
	 */
	public static int populateWidget(){

		//list to hold the groups
		List<GroupedListHeroWidget.Group> groupList = new ArrayList<GroupedListHeroWidget.Group>(groups.values());

		// Among these files, listWidget is only assigned in clearWidget, so clearWidget has to run
		// before the first populate.
		if(HeroWidgetListActivity.listWidget != null){

			HeroWidgetListActivity.listWidget.setGroups(groupList);
			HeroWidgetListActivity.homeManager.updateWidget(HeroWidgetListActivity.listWidget);
		}
		else{
			Log.e("HeroLib","No list widget available, did you clear the widget first?");
		}
		return 0;
	}


}
