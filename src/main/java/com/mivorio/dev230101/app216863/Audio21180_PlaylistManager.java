/*
 * Loads, expands and saves a playlist on a background worker, one queued intent at a time, and
 * reports each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age; on success the result becomes the static currentPlaylist. EXPAND builds a longer
 * playlist from currentPlaylist and four string-array resources, then may save it, and SAVE writes
 * currentPlaylist to a file. Every step is recorded as a PlaylistStatus in private
 * SharedPreferences, which the static readStatus helpers read without a service instance. EXPAND
 * and SAVE need a current playlist from an earlier LOAD or from setCurrentPlaylist.
 */
package com.mivorio.dev230101.app216863;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio21180_PlaylistManager extends IntentService {
    public Audio21180_PlaylistManager() {
        super("Audio21180_PlaylistManager");
    }

    private static final String PREFIX = "com.mivorio.dev230101.app216863.Audio21180.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev230101.app216863.Audio21180.PlaylistManager";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /**
     * The max age is set to 0, which loadPlaylist treats as no age limit, so the one-day default
     * in onHandleIntent never applies to intents built here.
     */
    static Intent createLoadIntent(Context context, String playlistFilename){
        Intent result = new Intent(ACTION_LOAD, null, context, Audio21180_PlaylistManager.class);
        result.putExtra(Extras.FILENAME, playlistFilename);
        result.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return result;
    }
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Holds only the keys for intent extras. Its prefix lacks the Audio21180 segment that PREFIX
     * has.
     */
    public class Extras{
        public static final String EXTRA_PREFIX = "com.mivorio.dev230101.app216863.PlaylistManager.extra.";
        public static final String STATUS = EXTRA_PREFIX + "STATUS";
        public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    }
    public static String getPrefix(){
        return PREFIX;
    }
    private static final String STATUS_KEY = "STATUS";
    /**
     * Returns UNKNOWN when no status has been stored. The stored text is always written with
     * name() by writeStatus, so valueOf maps it back to the same constant. Because the value is
     * persisted, it reflects the last status set by any instance, even after the service has
     * stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Mirrors the persisted status. It is volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so an in-progress save, which also
        // runs through loader, can finish. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * All three fields are written on the worker thread and read or cancelled from the main
     * thread. cancelled is set only by a CANCEL intent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here, on the main thread, because onHandleIntent handles one
            // intent at a time and would reach it only after the running work ends. super still
            // queues the intent, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when loading succeeds and the file is young enough. It returns
     * null on cancellation, failure, staleness, a missing file or an IO error. If the loader ends
     * FAILED without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long loadMaxAge){
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)){
                // now is taken before load starts, so age is measured from the start of loading.
                // Example: with a limit of 86,400,000 ms and a timestamp two hours older, age is
                // 7,200,000, which is within the limit, so the result is FRESH. A negative age,
                // meaning a timestamp later than now, counts as STALE whenever a limit is set.
                long age = now - loader.timestamp;
                if (loadMaxAge <= 0 || ((age >= 0) && (age <= loadMaxAge))){
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }else{
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }catch (FileNotFoundException e){
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // 1000*60*60*24 is 86,400,000 ms, one day. It is used only when the extra is
                // absent and fits in int arithmetic.
                final long maxAgeMilliseconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 1000*60*60*24);
                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING. FILENAME is omitted from the
                // error broadcast when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading because cancellation arrives from the main thread while
                // load runs. The expander term also matches an expander from an earlier EXPAND on
                // this instance that was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }else{
                    Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Extras.STATUS, status.name());
                    broadcast.putExtra(Extras.FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist already held in currentPlaylist. With none, it
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = Audio21180_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // The default 0 is not a valid resource id, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = false;
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Saving is considered only when the filename is not "". A null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    // The expander is seeded with the current playlist's id and title, and then
                    // its artist, album, artwork and genre, before expand runs.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.artist = playlist.artist;
                    expander.album = playlist.album;
                    expander.artwork = playlist.artwork;
                    expander.genre = playlist.genre;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                // expand can be cancelled mid-way from onStartCommand or onDestroy, so the result
                // is discarded if that happened.
                if (this.expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then the broadcast replaces currentPlaylist with
                    // the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The save happens after the EXPANDED broadcast, so status then moves on to SAVING
                // and SAVED or ERROR_SAVING.
                if (saveAfterExpanding){
                    savePlaylist(expandedPlaylist, filename);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing current playlist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(Audio21180_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Extras.FILENAME));
            }else if (ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    /**
     * Every failure path ends in ERROR_SAVING and an error broadcast with the filename. Status is
     * set to SAVING before loader is replaced, so onDestroy leaves this save running.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean succeeded = true;
        if (playlist != null){
            if(filename != null && !"".equals(filename)){
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }catch (IOException e){
                    succeeded = false;
                    e.printStackTrace();
                }
            }else{
                succeeded = false;
            }
        }else{
            succeeded = false;
        }
        if (!succeeded){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets both the in-memory copy, read by onDestroy and the broadcasts, and the persisted copy,
     * read by the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus; writeStatus(STATUS_KEY, newStatus);
    }
    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows a
     * setStatus call is sent.
     */
    private void writeStatus(String key, PlaylistStatus status){
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Static, so it is shared by every instance and by callers through the accessors below. It is
     * set by the loaded and expanded broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * STATUS is taken from the current status, so callers set the failure status first. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null) intent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null) intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistLoaded(Playlist playlist, String filename){
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers can fetch the playlist with
        // getCurrentPlaylist. Only its id travels in the intent.
        Audio21180_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist){
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one as the current playlist before receivers
        // are told.
        Audio21180_PlaylistManager.currentPlaylist = expandedPlaylist;
        intent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
        localBroadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        Audio21180_PlaylistManager.currentPlaylist = playlist;
    }

}
