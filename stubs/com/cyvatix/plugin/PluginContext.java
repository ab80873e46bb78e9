// Stand-in for the QUP host's plug-in API (com.cyvatix.plugin), which is not ours and can't be had:
// only the members that the plug-ins in this project call. The stand-in host
// (CyvaTixEngine.HostContext) implements it.
package com.cyvatix.plugin;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/** What the host offers a plug-in. */
public interface PluginContext {
    Logger getLogger();
    File getPluginDataDir();

    void registerMediaTab(String title, JPanel panel);
    /** The function builds a menu item for the selected library rows, or null for none. */
    void registerLibraryMenu(LibraryTarget target, Function<List<SongInfo>, JMenuItem> menu);

    Map<String, Color> getSkinColors();
    void applyStandardListStyle(JTable table);
    void addListStyleToggle(JPopupMenu popup);
    int getListFontSize();
    boolean isDjMode();
    void showNotification(String message, boolean error);

    int getKaraokeUpcomingCount();
    int getFillerPlaylistSize();
    boolean enqueueFileToPlaylist(String path);
    /** Returns the number of paths added. */
    int addToFillerPlaylist(List<String> paths);

    List<String> getFillerDatabasePaths();
    /** Filler path to genre. */
    Map<String, String> getFillerGenres();
    List<SongInfo> queryAllSongs(boolean filler);

    File openFolder(Component parent, String title, String initialPath);
    File openFile(Component parent, String title, String initialPath, FileFilterSpec[] filters);

    boolean removeSongByHash(String hash);
    /** Removes a filler entry by hash or path. */
    boolean removeFillerTrack(String hashOrPath);
    boolean reimportSong(String path, String artist, String title, String cdid, int format);
    /** Changes the non-null fields of a filler entry found by hash or path. */
    boolean updateFillerMetadata(String hashOrPath, String artist, String title, String album, String genre);
    boolean importSong(SongImport song);
    void refreshFileList();
    void refreshMediaLibrary();
}
