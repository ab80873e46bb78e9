// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call.
package com.cyvatix.plugin;

/** A file chooser filter: a description and glob patterns such as "*.mp3". */
public class FileFilterSpec {
    public final String description;
    public final String[] patterns;

    public FileFilterSpec(String description, String[] patterns) {
        this.description = description;
        this.patterns = patterns;
    }
}
