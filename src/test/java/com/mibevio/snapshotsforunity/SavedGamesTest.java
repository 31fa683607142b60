/*
 * Runs the saved-game calls of SnapshotsForUnity end to end under Robolectric, with UnityHost
 * playing the game and the player's screens. Each call takes an id and answers asynchronously with
 * a Unity message whose text starts with that id and a status, where 0 means success. The test
 * waits for that message, then fetches any result object stored under the same id with
 * CollectReturnObject. Before each test a game activity is started and a player signed in, and
 * each save is named after its test method so that tests sharing the process-wide store stay
 * apart. Files in a temporary folder carry bytes into and out of snapshots.
 */
package com.mibevio.snapshotsforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.mibevio.SnapshotsForUnity.SnapshotSummary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {
    /**
     * Gives each test fresh files, removed again when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Supplies the running method's name, read in signedIn to name this test's saves.
     */
    @Rule
    public TestName test = new TestName();

    private Activity game;
    /** A saved-game name of this test's own: the store lives as long as the process. */
    private String name;

    @Before
    public void signedIn() throws InterruptedException {
        // A game with no starting Intent; startGame also makes it UnityPlayer.currentActivity,
        // where the calls look for their host.
        game = UnityHost.startGame(null);
        // Goes through the sign-in screen answered for "Ada", after first signing out whoever a
        // previous test left signed in.
        UnityHost.signIn(game, "Ada");
        name = test.getMethodName();
    }

    @SuppressWarnings("unchecked")
    private SnapshotsClient.DataOrConflict<Snapshot> open(String id, String snapshotName, boolean create) throws InterruptedException {
        // The call returns at once; its outcome arrives only as the SnapshotsOpenResult message,
        // so the object is collected after the wait.
        SnapshotsForUnity.Open(id, snapshotName, create);
        assertEquals(id + ",0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", id));
        // The stored result comes back untyped, hence the unchecked cast; collecting it also
        // removes it (see eachReturnObjectIsCollectedOnce).
        return (SnapshotsClient.DataOrConflict<Snapshot>) SnapshotsForUnity.CollectReturnObject(id);
    }

    private void commit(String id, Snapshot snapshot, String description) throws InterruptedException {
        // A fixed played time of 125000 ms, which cloneMakesANewSaveWithTheSameBytesAndMetadata
        // expects to find again on the copy.
        SnapshotsForUnity.CommitAndClose(id, snapshot, new SnapshotMetadataChange.Builder()
                .setDescription(description).setPlayedTimeMillis(125000).build());
        assertEquals(id + ",0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsCommitResult", id));
    }

    private void streamIn(Snapshot snapshot, String text) throws IOException {
        // A new file on each call, so a streamed-out file never holds bytes left by an earlier
        // stream-in.
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // StreamIn takes its bytes from the file at the path and reports success as true;
        // streamOut below reads them back through StreamOut.
        assertTrue(new SnapshotContentsWrapper(snapshot).StreamIn(file.getPath()));
    }

    private String streamOut(Snapshot snapshot) throws IOException {
        File file = folder.newFile();
        assertTrue(new SnapshotContentsWrapper(snapshot).StreamOut(file.getPath()));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Saves text under the name through a new snapshot, and returns the committed snapshot opened again. */
    private Snapshot saved(String snapshotName, String text, String description) throws Exception {
        // The ids carry the name, so a save named "x" waits on "new-x", "commit-x" and "reopen-x"
        // and two saves in one test never read each other's messages.
        Snapshot snapshot = open("new-" + snapshotName, snapshotName, true).getData();
        streamIn(snapshot, text);
        commit("commit-" + snapshotName, snapshot, description);
        // Opened without create, so the name must exist; the snapshot is open again and can take a
        // further stream-in, commit or discard.
        return open("reopen-" + snapshotName, snapshotName, false).getData();
    }

    @Test
    public void aCommittedSaveIsReadBackWithItsMetadata() throws Exception {
        Snapshot snapshot = open("open", name, true).getData();
        streamIn(snapshot, "level=3;gold=12");
        // An absolute path to a file outside the assets, the first way AddBitmap finds a cover.
        String cover = new File("src/test/assets/cover.png").getAbsolutePath();
        // AddBitmap sets the cover on the builder it is given and returns that builder, so the
        // description and played time set before it survive the build.
        SnapshotMetadataChange change = SnapshotsForUnity.AddBitmap(cover, new SnapshotMetadataChange.Builder()
                .setDescription("Level 3").setPlayedTimeMillis(125000)).build();
        assertNotNull(change.getCoverImage());
        SnapshotsForUnity.CommitAndClose("commit", snapshot, change);
        assertEquals("commit,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsCommitResult", "commit"));

        Snapshot again = open("again", name, false).getData();
        assertEquals("level=3;gold=12", streamOut(again));
        // SnapshotSummary's text is description, played time and last-modified time joined by
        // commas, e.g. "Level 3,125000," then the timestamp.
        assertEquals("Level 3,125000," + again.getMetadata().getLastModifiedTimestamp(), new SnapshotSummary(again).toString());
        assertTrue(again.getMetadata().getLastModifiedTimestamp() > 0);
    }

    @Test
    public void addBitmapReadsTheCoverFromTheAssetsOrGoesWithoutOne() {
        // An asset name works with or without ".png"; a missing asset, a missing file or a null
        // path all give a change with no cover rather than an error.
        assertNotNull(SnapshotsForUnity.AddBitmap("cover.png", new SnapshotMetadataChange.Builder()).build().getCoverImage());
        assertNotNull(SnapshotsForUnity.AddBitmap("cover", new SnapshotMetadataChange.Builder()).build().getCoverImage());
        assertNull(SnapshotsForUnity.AddBitmap("missing", new SnapshotMetadataChange.Builder()).build().getCoverImage());
        assertNull(SnapshotsForUnity.AddBitmap(new File(folder.getRoot(), "missing.png").getAbsolutePath(),
                new SnapshotMetadataChange.Builder()).build().getCoverImage());
        assertNull(SnapshotsForUnity.AddBitmap(null, new SnapshotMetadataChange.Builder()).build().getCoverImage());
    }

    @Test
    public void openingAnUnknownNameWithoutCreateFails() throws InterruptedException {
        // Without create, a name never saved is not made.
        SnapshotsForUnity.Open("missing", name, false);

        assertEquals("missing," + SnapshotsClient.STATUS_SNAPSHOT_NOT_FOUND,
                UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "missing"));
        // A failed open leaves nothing to collect under its id.
        assertFalse(SnapshotsForUnity.HasReturnObject("missing"));
    }

    @Test
    public void discardLeavesTheStoredSaveAsItWas() throws Exception {
        Snapshot snapshot = saved(name, "first", "First");
        // These bytes reach only the open snapshot, not the store.
        streamIn(snapshot, "second");
        SnapshotsForUnity.DiscardAndClose("discard", snapshot);

        assertEquals("discard,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsDiscardResult", "discard"));
        // Reading "first" shows the discard dropped "second".
        assertEquals("first", streamOut(open("again", name, false).getData()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadListsEverySavedGameAndOpenTakesOnesMetadata() throws Exception {
        saved(name + "-1", "one", "One");
        saved(name + "-2", "two", "Two");
        // Load answers with an AnnotatedData whose buffer holds the metadata of saves in the
        // store.
        SnapshotsForUnity.Load("load", true);

        assertEquals("load,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsLoadResult", "load"));
        SnapshotMetadataBuffer buffer = ((AnnotatedData<SnapshotMetadataBuffer>) SnapshotsForUnity.CollectReturnObject("load")).get();
        List<String> names = new ArrayList<String>();
        SnapshotMetadata second = null;
        // The store also holds other tests' saves, so the names are checked for inclusion, not
        // counted.
        for (int i = 0; i < buffer.getCount(); i++) {
            names.add(buffer.get(i).getUniqueName());
            // The second save's metadata is kept for the open by metadata below.
            if (buffer.get(i).getUniqueName().equals(name + "-2")) {
                second = buffer.get(i);
            }
        }
        assertTrue(names.toString(), names.contains(name + "-1") && names.contains(name + "-2"));

        // This overload opens from metadata instead of a name and create flag, answering with the
        // same open message.
        SnapshotsForUnity.Open("byMetadata", second);
        assertEquals("byMetadata,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "byMetadata"));
        Snapshot opened = ((SnapshotsClient.DataOrConflict<Snapshot>) SnapshotsForUnity.CollectReturnObject("byMetadata")).getData();
        assertEquals("two", streamOut(opened));
    }

    @Test
    public void selectHandsBackThePickedSaveANewGameOrACancel() throws Exception {
        SnapshotMetadata picked = saved(name, "picked", "Picked").getMetadata();

        SnapshotsForUnity.Select("pick", "Saves", true, true, 5);
        // awaitHelper waits for the helper activity the call asks the game to start; answer
        // replies to the screen it shows and returns the Intent of that screen.
        Intent screen = UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, picked));
        assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, screen.getAction());
        assertEquals("Saves", screen.getStringExtra("title"));
        // The text is id, result code and whether a new save was asked for: RESULT_OK is -1 on
        // Android, so "pick,-1,false".
        assertEquals("pick,-1,false", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSelectResult", "pick"));
        // The metadata given back is the very object placed in the screen's result.
        assertSame(picked, SnapshotsForUnity.CollectReturnObject("pick"));

        SnapshotsForUnity.Select("new", "Saves", true, true, 5);
        UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        assertEquals("new,-1,true", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSelectResult", "new"));
        // Asking for a new save brings a true flag and no object.
        assertFalse(SnapshotsForUnity.HasReturnObject("new"));

        SnapshotsForUnity.Select("cancel", "Saves", true, true, 5);
        UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_CANCELED, null);
        // A cancel gives RESULT_CANCELED, which is 0, and no new save.
        assertEquals("cancel,0,false", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSelectResult", "cancel"));
        assertFalse(SnapshotsForUnity.HasReturnObject("cancel"));
    }

    /** Commits two snapshots opened together, and returns the conflict that the next open reports. */
    private SnapshotsClient.SnapshotConflict conflict() throws Exception {
        // Both snapshots are open on the same name before either commits.
        Snapshot first = open("first", name, true).getData();
        Snapshot second = open("second", name, false).getData();
        streamIn(first, "from first");
        // Each commit still reports status 0; the clash shows only on the next open.
        commit("commitFirst", first, "First");
        streamIn(second, "from second");
        commit("commitSecond", second, "Second");

        SnapshotsClient.DataOrConflict<Snapshot> opened = open("conflicted", name, false);
        assertTrue(opened.isConflict());
        // The conflict's snapshot holds the first commit and its conflicting snapshot the second,
        // as these two lines assert.
        assertEquals("from first", streamOut(opened.getConflict().getSnapshot()));
        assertEquals("from second", streamOut(opened.getConflict().getConflictingSnapshot()));
        return opened.getConflict();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resolvingAConflictWithASnapshotStoresThatSnapshot() throws Exception {
        SnapshotsClient.SnapshotConflict conflict = conflict();
        // Resolving with a whole snapshot answers with an open message, not a resolve message of
        // its own.
        SnapshotsForUnity.ResolveConflict("resolve", conflict.getConflictId(), conflict.getConflictingSnapshot());

        // The result is a plain DataOrConflict, so a resolved conflict comes back as data, not as
        // another conflict.
        assertEquals("resolve,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "resolve"));
        SnapshotsClient.DataOrConflict<Snapshot> resolved =
                (SnapshotsClient.DataOrConflict<Snapshot>) SnapshotsForUnity.CollectReturnObject("resolve");
        assertFalse(resolved.isConflict());
        Snapshot stored = open("stored", name, false).getData();
        assertEquals("from second", streamOut(stored));
        assertEquals("Second", stored.getMetadata().getDescription());
    }

    @Test
    public void resolvingAConflictWithNewContentsStoresThemAndTheChange() throws Exception {
        SnapshotsClient.SnapshotConflict conflict = conflict();
        // The new bytes go into the conflicting snapshot, whose contents the wrapper below hands
        // to the resolve.
        streamIn(conflict.getConflictingSnapshot(), "merged");
        SnapshotContentsWrapper merged = new SnapshotContentsWrapper(conflict.getConflictingSnapshot());
        // This overload takes the conflict id, the id of the conflict's own snapshot, a metadata
        // change and the new contents, and stores both the bytes and the description.
        SnapshotsForUnity.ResolveConflict("resolve", conflict.getConflictId(),
                conflict.getSnapshot().getMetadata().getSnapshotId(),
                new SnapshotMetadataChange.Builder().setDescription("Merged").build(), merged);

        assertEquals("resolve,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "resolve"));
        Snapshot stored = open("stored", name, false).getData();
        assertEquals("merged", streamOut(stored));
        assertEquals("Merged", stored.getMetadata().getDescription());
    }

    @Test
    public void resolvingWithoutAKnownConflictIdFails() throws Exception {
        Snapshot snapshot = saved(name, "saved", "Saved");

        // A null conflict id gets status 10, distinct from the not-found status that an unknown id
        // gets below.
        SnapshotsForUnity.ResolveConflict("noId", null, snapshot);
        assertEquals("noId,10", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "noId"));
        SnapshotsForUnity.ResolveConflict("unknown", "no-such-conflict", snapshot);
        assertEquals("unknown," + SnapshotsClient.STATUS_CONFLICT_NOT_FOUND,
                UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "unknown"));
    }

    @Test
    public void cloneMakesANewSaveWithTheSameBytesAndMetadata() throws Exception {
        Snapshot snapshot = saved(name, "cloned bytes", "Level 2");
        // The copy takes a new name, so the saved original stays as it was.
        SnapshotsForUnity.Clone("clone", snapshot, name + "-copy");

        assertEquals("clone,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsCloneResult", "clone"));
        Snapshot copy = open("copy", name + "-copy", false).getData();
        assertEquals("cloned bytes", streamOut(copy));
        assertEquals("Level 2", copy.getMetadata().getDescription());
        // The played time set by commit in saved comes through the clone unchanged.
        assertEquals(125000, copy.getMetadata().getPlayedTime());
    }

    @Test
    public void eachReturnObjectIsCollectedOnce() throws Exception {
        Snapshot snapshot = saved(name, "saved", "Saved");
        SnapshotsForUnity.Open("open", name, false);
        // Only the message is awaited here, so the return object stays stored for the checks
        // below.
        UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "open");

        assertTrue(SnapshotsForUnity.HasReturnObject("open"));
        assertNotNull(SnapshotsForUnity.CollectReturnObject("open"));
        assertFalse(SnapshotsForUnity.HasReturnObject("open"));
        // A second collect finds nothing and gives null.
        assertNull(SnapshotsForUnity.CollectReturnObject("open"));

        // a discard has no object: its null entry counts as absent
        SnapshotsForUnity.DiscardAndClose("discard", snapshot);
        UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsDiscardResult", "discard");
        assertFalse(SnapshotsForUnity.HasReturnObject("discard"));
    }

    @Test
    public void withoutASignedInPlayerEachCallAsksForSignIn() throws Exception {
        Snapshot snapshot = saved(name, "saved", "Saved");
        // From here on no player is signed in.
        UnityHost.signOut("out");

        // All seven calls go out before any answer is awaited; each answer is then found by its
        // own id, so the order in which they arrive does not matter.
        SnapshotsForUnity.Open("open", name, true);
        SnapshotsForUnity.CommitAndClose("commit", snapshot, new SnapshotMetadataChange.Builder().build());
        SnapshotsForUnity.DiscardAndClose("discard", snapshot);
        SnapshotsForUnity.Load("load", false);
        SnapshotsForUnity.Select("select", "Saves", true, true, 5);
        SnapshotsForUnity.ResolveConflict("resolve", "conflict-1", snapshot);
        SnapshotsForUnity.Clone("clone", snapshot, name + "-copy");

        assertEquals("open,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "open"));
        assertEquals("commit,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsCommitResult", "commit"));
        assertEquals("discard,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsDiscardResult", "discard"));
        assertEquals("load,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsLoadResult", "load"));
        // Select keeps its three-part text even on failure: the status takes the result code's
        // place and the new-save flag is false.
        assertEquals("select,4,false", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSelectResult", "select"));
        // Like a successful resolve, a refused one answers with an open message.
        assertEquals("resolve,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "resolve"));
        assertEquals("clone,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsCloneResult", "clone"));
    }
}
