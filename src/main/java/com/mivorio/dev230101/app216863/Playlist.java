/*
 * Holds a playlist's metadata and tracks. PlaylistLoader reads or writes a playlist's JSON file in
 * the app's private files, stamping it with the save time, and the Playlist constructor then
 * copies the loaded JSON into fields. PlaylistExpander builds a playlist from parallel arrays
 * instead. Both helpers keep a volatile state that their loops check between lines or tracks, so
 * setting CANCELLED from another thread stops them early.
 */
package com.mivorio.dev230101.app216863;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, kept as a JSON file in the app's files folder.
 */
public class Playlist {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Order matters: the constructor reads these by index, and PlaylistLoader pairs them with
     * values listed in the same order.
     */
    private static final String[] FIELDS = {"id", "title", "artist", "album", "artwork", "genre"};
    /**
     * Listed in the order of the Track constructor's arguments.
     */
    private static final String[] TRACK_FIELDS = {"file", "title", "description", "trackType"};

    public String id;
    public String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Used only by PlaylistExpander, which fills in the fields itself.
     */
    private Playlist() {
    }

    /** The playlist that the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose json is set, either by a successful load or by the
        // PlaylistLoader(Playlist) constructor. optString gives an empty string for any absent
        // field.
        JSONObject json = loader.json;
        id = json.optString(FIELDS[0]);
        title = json.optString(FIELDS[1]);
        artist = json.optString(FIELDS[2]);
        album = json.optString(FIELDS[3]);
        artwork = json.optString(FIELDS[4]);
        genre = json.optString(FIELDS[5]);
        JSONArray array = json.optJSONArray("tracks");
        // A file with no tracks array gives an empty track list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString(TRACK_FIELDS[0]), track.optString(TRACK_FIELDS[1]),
                    track.optString(TRACK_FIELDS[2]), track.optString(TRACK_FIELDS[3])));
        }
    }

    /** Reads and writes playlist files. */
    static class PlaylistLoader {
        enum LoaderState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by load between lines.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms. */
        long timestamp;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            // JSONObject.put drops a null field, so it reads back as an empty string.
            String[] values = {playlist.id, playlist.title, playlist.artist, playlist.album, playlist.artwork, playlist.genre};
            json = new JSONObject();
            try {
                for (int i = 0; i < FIELDS.length; i++) {
                    json.put(FIELDS[i], values[i]);
                }
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put(TRACK_FIELDS[0], track.file)
                            .put(TRACK_FIELDS[1], track.title)
                            .put(TRACK_FIELDS[2], track.description)
                            .put(TRACK_FIELDS[3], track.trackType));
                }
                json.put("tracks", array);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A missing file throws FileNotFoundException; a cancel seen while reading stops the load. */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // readLine strips line endings, so each line is joined back with '\n'.
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (isCancelled()) {
                        // Returns with json unchanged and the state left as CANCELLED.
                        return;
                    }
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp fails here, and the state becomes FAILED, as for any
                // read or parse error.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that arrives after the last line keeps CANCELLED rather than DONE, even
            // though json has already been replaced.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is also stored in json, so this loader holds what was written and
                // load can read it back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /** Builds a playlist from the four parallel arrays of an expand request. */
    static class PlaylistExpander {
        enum ExpanderState {
            PENDING, RUNNING, CANCELLED, DONE
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        String artist;
        String album;
        String artwork;
        String genre;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /** One track per file; a cancel stops it. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // Each array must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // Tracks added so far stay, and build still returns them.
                    return this;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.DONE;
            return this;
        }

        /**
         * Returns the same instance on each call, copying in the metadata set on the expander.
         */
        Playlist build() {
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
