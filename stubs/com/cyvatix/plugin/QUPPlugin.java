// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call.
package com.cyvatix.plugin;

import javax.swing.JPanel;

/** A plug-in that the host creates, initialises and shuts down. */
public interface QUPPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();
    void init(PluginContext context);
    /** Settings panel shown by the host in a dialog, or null for none. */
    JPanel getConfigPanel();
    void shutdown();
    /** Called when the host closes the settings dialog. */
    default void onConfigPanelClosed() {}
}
