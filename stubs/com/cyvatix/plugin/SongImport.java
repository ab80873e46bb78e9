// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call.
package com.cyvatix.plugin;

import java.io.File;

/** A file that a plug-in hands to the host's library import. */
public class SongImport {
    public final String artist;
    public final String title;
    public final File file;
    public String format = "";

    public SongImport(String artist, String title, File file) {
        this.artist = artist;
        this.title = title;
        this.file = file;
    }

    public void setFormat(String format) { this.format = format; }
}
