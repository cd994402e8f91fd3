package com.mivorio.dev230101.app216863;

/**
 * Keeps the playlist that playback would use: the one it was last told of. No player is built.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
