// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call.
package com.cyvatix.plugin;

/** A plug-in that feeds the filler playlist. */
public interface FillerPlugin extends QUPPlugin {
    /** The host reports a low filler playlist when fewer than this many tracks remain. */
    int getMinQueueDepth();
    boolean isActiveFillerSource();
    void onFillerSongEnded(SongInfo info);
    void onFillerPlaylistLow(int queued);
}
