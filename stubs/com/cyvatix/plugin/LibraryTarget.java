// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call.
package com.cyvatix.plugin;

/** Which library lists a registered library menu appears on. */
public enum LibraryTarget { FILLER, BOTH }
