// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call.
package com.cyvatix.plugin;

import java.io.File;

/** One library entry, filled by the host. */
public class SongInfo {
    private final String fullPath, hash, cdid, trackNr, artist, title;
    private final boolean filler;
    private final int importFormat;

    public SongInfo(String fullPath, String hash, boolean filler, int importFormat,
                    String cdid, String trackNr, String artist, String title) {
        this.fullPath = fullPath;
        this.hash = hash;
        this.filler = filler;
        this.importFormat = importFormat;
        this.cdid = cdid;
        this.trackNr = trackNr;
        this.artist = artist;
        this.title = title;
    }

    /** The folder that holds the file. */
    public String getPath()     { return new File(fullPath).getParent(); }
    public String getFilename() { return new File(fullPath).getName(); }
    public String getFullPath() { return fullPath; }
    /** The extension without the dot. */
    public String getExtension() {
        String name = getFilename();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }
    public String getHash()       { return hash; }
    public boolean isFiller()     { return filler; }
    public int getImportFormat()  { return importFormat; }
    public String getCDID()       { return cdid; }
    public String getTrackNr()    { return trackNr; }
    public String getArtist()     { return artist; }
    public String getTitle()      { return title; }
}
