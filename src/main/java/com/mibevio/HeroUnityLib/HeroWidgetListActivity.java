package com.mibevio.HeroUnityLib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.HomeManager;
import com.unity3d.player.UnityPlayer;

/**
 * Launching this activity is what sets homeManager and instance, which HeroWidgetPopulator reads.
 */
public class HeroWidgetListActivity extends Activity {
	//reference to the HomeManager Object
	public static HomeManager homeManager;
	//The widget upon which all data will be displayed
	public static GroupedListHeroWidget listWidget;

	public static HeroWidgetListActivity instance;
	public static void initializeHeroWidget(Activity parentActivity){
		//sets up the widget for population
		
		//create a new intent using the parent activity and this class.
		Intent initializeWidget = new Intent(parentActivity, HeroWidgetListActivity.class);

		//start the HeroWidgetActivity
		parentActivity.startActivity(initializeWidget);
	}
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// HeroWidgetPopulator.createNewListEntry uses this as the context for new entries, so this
		// activity must be created before any entry is added.
		instance = this;

		//get the single instance of the HomeManager
		homeManager = HomeManager.getInstance(this);
		
		//tells Unity that the instance initialized successfully
		UnityPlayer.UnitySendMessage("HeroWidgetReceiver", "InitializationComplete", "");
		
		// Start the Unity Activity
		Intent game = new Intent(this, UnityPlayer.currentActivity.getClass());
		// Starts the class of Unity's current activity again, which hands control back to the
		// game.
		startActivity(game);
	}
}
