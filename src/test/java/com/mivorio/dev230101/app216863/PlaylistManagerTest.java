/*
 * Drives the playlist manager service under Robolectric and checks its save, load, expand and
 * cancel paths. It looks at the local broadcasts the service sends, the STATUS extra they carry,
 * the status it stores in shared preferences, and the current playlist it holds through static
 * setters and getters. setUp installs a one-track playlist as current before each test, so every
 * test starts from the same playlist. Intents use the manager's own action prefix and file-name
 * extra, and TestSupport.start runs each one to completion and delivers its broadcasts before the
 * test reads them. Saved files land in the application's files folder, which getFileStreamPath
 * looks into.
 */
package com.mivorio.dev230101.app216863;

import static com.mivorio.dev230101.app216863.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev230101.app216863.Audio21180_PlaylistManager.Extras;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share the manager's prefix, so actions() reduces broadcasts to names
     * like PLAYLIST_SAVED.
     */
    private static final String ACTION = Audio21180_PlaylistManager.getPrefix() + "action.";
    private static final String BROADCAST = Audio21180_PlaylistManager.getPrefix() + "broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        recorder = new TestSupport.Recorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        // Expanding from one-element arrays gives a single track with file f.mp3 and type audio.
        // The id, title, artist and genre set here are kept.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Title");
        expander.artist = "Artist";
        expander.genre = "Genre";
        Audio21180_PlaylistManager.setCurrentPlaylist(expander
                .expand(new String[] {"f.mp3"}, new String[] {"T"}, new String[] {"D"}, new String[] {"audio"}).build());
    }

    @After
    public void tearDown() {
        recorder.close();
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager; the filename extra is put even when it is null, as
        // the EXPAND calls pass it.
        return new Intent(ACTION + action, null, app, Audio21180_PlaylistManager.class).putExtra(Extras.FILENAME, filename);
    }

    private String status() {
        // Reads the STATUS extra of the newest recorded broadcast, whatever its action; with
        // nothing recorded, the index lookup throws.
        return recorder.intents.get(recorder.intents.size() - 1).getStringExtra(Extras.STATUS);
    }

    @Test
    public void aSavedPlaylistLoadsAsTheCurrentOne() {
        Playlist saved = Audio21180_PlaylistManager.getCurrentPlaylist();
        start(Audio21180_PlaylistManager.class, intent("SAVE", "p.json"));
        // A save leaves SAVED as the stored status.
        assertEquals(PlaylistStatus.SAVED, Audio21180_PlaylistManager.readStatus(app));
        // Clearing the current playlist means that whatever is current afterwards came from the
        // file.
        Audio21180_PlaylistManager.setCurrentPlaylist(null);
        start(Audio21180_PlaylistManager.class, Audio21180_PlaylistManager.createLoadIntent(app, "p.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), recorder.actions());
        // A successful load replaces SAVED with FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio21180_PlaylistManager.readStatus(app));
        Playlist loaded = Audio21180_PlaylistManager.getCurrentPlaylist();
        // Loading also hands the same object to AudioService.
        assertSame(AudioService.playlist, loaded);
        // The metadata survives the round trip through the file.
        assertEquals(Arrays.asList(saved.id, saved.title, saved.artist, saved.genre),
                Arrays.asList(loaded.id, loaded.title, loaded.artist, loaded.genre));
        assertEquals("f.mp3", loaded.tracks.get(0).file);
        assertEquals("audio", loaded.tracks.get(0).trackType);
    }

    @Test
    public void staleMissingAndUnnamedPlaylistsAreNotLoaded() throws Exception {
        start(Audio21180_PlaylistManager.class, intent("SAVE", "p.json"));
        // Waiting a few milliseconds makes the saved file older than the 1 ms maximum age given
        // next.
        Thread.sleep(5);
        start(Audio21180_PlaylistManager.class, intent("LOAD", "p.json").putExtra(Extras.MAX_AGE_MILLISECS, 1L));
        // A file that is too old is reported as STALE, with PLAYLIST_NOT_LOADED.
        assertEquals("STALE", status());
        start(Audio21180_PlaylistManager.class, intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status());
        // An empty file name counts as an error rather than not-found, and gets the ERROR action.
        start(Audio21180_PlaylistManager.class, intent("LOAD", ""));
        assertEquals("ERROR_LOADING", status());

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), recorder.actions());
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        Playlist playlist = Audio21180_PlaylistManager.getCurrentPlaylist();
        // Expands from four array resources and asks the manager to save the result under e.json.
        start(Audio21180_PlaylistManager.class, intent("EXPAND", "e.json")
                .putExtra(Extras.SAVE_AFTER_EXPANDING, true)
                .putExtra(Extras.FILES_RES_ID, R.array.playlist_files)
                .putExtra(Extras.TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Extras.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Extras.TRACK_TYPES_RES_ID, R.array.playlist_track_types));

        // The save runs after the expansion, in the same request.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.actions());
        Playlist expanded = Audio21180_PlaylistManager.getCurrentPlaylist();
        // Expanding builds a new playlist instead of changing the current one, then makes it
        // current and gives it to AudioService.
        assertNotSame(playlist, expanded);
        assertSame(expanded, AudioService.playlist);
        // Id and artist carry over from the playlist set in setUp.
        assertEquals(Arrays.asList("id1", "Artist"), Arrays.asList(expanded.id, expanded.artist));
        // The titles array must have exactly two entries, matching the first two tracks in order.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title));
        assertTrue(app.getFileStreamPath("e.json").exists());
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistIsAnError() {
        // With no current playlist there is nothing to expand or save.
        Audio21180_PlaylistManager.setCurrentPlaylist(null);
        start(Audio21180_PlaylistManager.class, intent("EXPAND", null));
        assertEquals("ERROR_EXPANDING", status());
        start(Audio21180_PlaylistManager.class, intent("SAVE", "p.json"));
        assertEquals("ERROR_SAVING", status());
        // A failed save writes no file.
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void aCancelDuringALoadOrAnExpandCancelsBoth() {
        // Saving first gives the LOAD below a real file to read.
        start(Audio21180_PlaylistManager.class, intent("SAVE", "p.json"));
        Playlist current = Audio21180_PlaylistManager.getCurrentPlaylist();
        // Built without a start intent, so the three requests below can be queued by hand before
        // the worker runs any of them.
        Audio21180_PlaylistManager manager = Robolectric.buildService(Audio21180_PlaylistManager.class).create().get();
        manager.onStartCommand(Audio21180_PlaylistManager.createLoadIntent(app, "p.json"), 0, 1);
        manager.onStartCommand(intent("EXPAND", null)
                .putExtra(Extras.FILES_RES_ID, R.array.playlist_files)
                .putExtra(Extras.TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Extras.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Extras.TRACK_TYPES_RES_ID, R.array.playlist_track_types), 0, 2);
        // The cancel arrives while LOAD and EXPAND are still waiting on the worker, and it must
        // stop both.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 3);
        // Only now does the worker run the queued requests.
        TestSupport.idleWorker(manager);
        TestSupport.idleMain();

        // Each cancelled request ends with an ERROR broadcast instead of its usual one.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), recorder.actions());
        // Index 1 is the load's ERROR, which follows the save's PLAYLIST_SAVED.
        assertEquals("CANCELLED_LOADING", recorder.intents.get(1).getStringExtra(Extras.STATUS));
        assertEquals("CANCELLED_EXPANDING", status());
        // The stored status ends as CANCELLED_EXPANDING, because the expand was the last request
        // to stop.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio21180_PlaylistManager.readStatus(app));
        // Neither the load nor the expand replaced the current playlist, which still has the one
        // track from setUp.
        assertSame(current, Audio21180_PlaylistManager.getCurrentPlaylist());
        assertEquals(1, current.tracks.size());
    }

    @Test
    public void theStatusQueriesAnswerFromTheStoredStatus() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes the status straight into the manager's preferences file under STATUS, without
            // going through the service. commit() writes synchronously, so the next read sees it.
            app.getSharedPreferences("com.mivorio.dev230101.app216863.Audio21180.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, Audio21180_PlaylistManager.readStatus(app));
            // EXPANDING counts as both loading and saving, LOADING only as loading, SAVING only as
            // saving, and every other status as neither.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, Audio21180_PlaylistManager.isLoading(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, Audio21180_PlaylistManager.isSaving(app));
            assertEquals(status == PlaylistStatus.EXPANDING, Audio21180_PlaylistManager.isExpanding(app));
        }
    }
}
