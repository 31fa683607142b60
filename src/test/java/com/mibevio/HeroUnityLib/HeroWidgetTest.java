package com.mibevio.HeroUnityLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mibevio.snapshotsforunity.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeroWidgetTest {
    private Activity game;

    @Before
    public void startGame() {
        game = UnityHost.startGame(null);
    }

    /**
     * Returns the messages logged under one tag, in log order, so a list's toString can be
     * compared with a single expected string.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private HeroWidgetListActivity initialize() {
        HeroWidgetListActivity.initializeHeroWidget(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        // Checks the started intent's target before building it, so a wrong target fails here and
        // not later inside create.
        assertEquals(HeroWidgetListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(HeroWidgetListActivity.class, started).create().get();
    }

    @Test
    public void initializeStartsTheActivityWhichTellsUnityAndReturnsToTheGame() {
        HeroWidgetListActivity activity = initialize();

        assertSame(activity, HeroWidgetListActivity.instance);
        assertNotNull(HeroWidgetListActivity.homeManager);
        assertEquals("[HeroWidgetReceiver.InitializationComplete()]", logs("Unity").toString());
        // After telling Unity that initialisation is complete, the list activity starts the game
        // activity again.
        assertEquals(game.getClass().getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void populateShowsTheGroupsWithTheirEntries() {
        initialize();
        HeroWidgetPopulator.initailizePopulator();
        HeroWidgetPopulator.clearWidget();
        // A second group with the same name returns 1 instead of 0, and populate below logs "1
        // groups", so the duplicate is not added.
        assertEquals(0, HeroWidgetPopulator.createNewGroup("Saves"));
        assertEquals(1, HeroWidgetPopulator.createNewGroup("Saves"));
        assertEquals(0, HeroWidgetPopulator.createNewListEntry("Saves",
                new String[] {"Level 3", "", "2h"}, new String[] {"file:///icons/l3.png", null}));
        assertEquals(0, HeroWidgetPopulator.createNewListEntry("Saves", new String[] {"Level 1"}, null));
        // Cleared so that only the lines logged by populateWidget are compared.
        ShadowLog.clear();

        assertEquals(0, HeroWidgetPopulator.populateWidget());
        assertEquals("[widget with 1 groups, group Saves,"
                + "   entry Level 3 | null | 2h icons file:///icons/l3.png | null | null,"
                + "   entry Level 1 | null | null icons null | null | null]", logs("HomeManager").toString());
    }

    @Test
    public void clearWidgetRemovesTheWidgetAndDropsEveryGroup() {
        initialize();
        HeroWidgetPopulator.initailizePopulator();
        HeroWidgetPopulator.createNewGroup("Saves");
        ShadowLog.clear();

        HeroWidgetPopulator.clearWidget();
        HeroWidgetPopulator.populateWidget();

        // clearWidget logs the removal and an empty widget, and populate logs another empty
        // widget. The next group is index 0 again because all groups were dropped.
        assertEquals("[widget removed, widget with 0 groups, widget with 0 groups]", logs("HomeManager").toString());
        assertEquals(0, HeroWidgetPopulator.createNewGroup("Saves"));
    }

    @Test
    public void createNewListEntryReportsWhatIsMissing() {
        initialize();
        HeroWidgetPopulator.initailizePopulator();
        // Return codes: 1 when no group exists yet, 2 for a group name not created, and 3 for null
        // or empty fields.
        assertEquals(1, HeroWidgetPopulator.createNewListEntry("Saves", new String[] {"Level 1"}, null));

        HeroWidgetPopulator.createNewGroup("Saves");
        assertEquals(2, HeroWidgetPopulator.createNewListEntry("Other", new String[] {"Level 1"}, null));
        assertEquals(3, HeroWidgetPopulator.createNewListEntry("Saves", null, null));
        assertEquals(3, HeroWidgetPopulator.createNewListEntry("Saves", new String[0], null));
    }
}
