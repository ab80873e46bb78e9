// Stand-in for the QUP host program's side of the plug-in API: a plain in-memory library that does
// what each call names. One context per plug-in; all share the host (Main).
package CyvaTixEngine;

import com.cyvatix.plugin.FileFilterSpec;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SongImport;
import com.cyvatix.plugin.SongInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

public class HostContext implements PluginContext {

    private final Main host;
    private final String pluginId;
    private final Logger logger = Logger.getAnonymousLogger();

    HostContext(Main host, String pluginId) {
        this.host = host;
        this.pluginId = pluginId;
    }

    @Override public Logger getLogger() { return logger; }

    @Override public File getPluginDataDir() {
        File dir = new File(new File(host.hostDir, "data"), pluginId);
        dir.mkdirs();
        return dir;
    }

    @Override public void registerMediaTab(String title, JPanel panel) { host.mediaTabs.addTab(title, panel); }

    @Override public void registerLibraryMenu(LibraryTarget target, Function<List<SongInfo>, JMenuItem> menu) {
        host.libraryMenus.add(new Object[]{target, menu});
    }

    @Override public Map<String, Color> getSkinColors() { return host.skinColors(); }

    @Override public void applyStandardListStyle(JTable table) {
        table.setFont(new Font("SansSerif", Font.PLAIN, host.listFontSize));
        table.setRowHeight(host.listFontSize + 6);
        if (!host.styledTables.contains(table)) host.styledTables.add(table);
    }

    @Override public void addListStyleToggle(JPopupMenu popup) {
        JCheckBoxMenuItem large = new JCheckBoxMenuItem("Large list font", host.listFontSize > 12);
        large.addActionListener(e -> {
            host.listFontSize = large.isSelected() ? 16 : 12;
            for (JTable t : host.styledTables) applyStandardListStyle(t);
        });
        popup.add(large);
    }

    @Override public int getListFontSize() { return host.listFontSize; }
    @Override public boolean isDjMode() { return host.djMode; }
    @Override public void showNotification(String message, boolean error) { host.notify(message, error); }

    @Override public int getKaraokeUpcomingCount() {
        synchronized (host.upcoming) { return host.upcoming.size(); }
    }

    @Override public int getFillerPlaylistSize() {
        synchronized (host.upcoming) { return host.fillerPlaylist.size(); }
    }

    @Override public boolean enqueueFileToPlaylist(String path) {
        synchronized (host.upcoming) { host.upcoming.add(path); }
        host.refreshLists();
        return true;
    }

    @Override public int addToFillerPlaylist(List<String> paths) {
        synchronized (host.upcoming) { host.fillerPlaylist.addAll(paths); }
        host.refreshLists();
        return paths.size();
    }

    @Override public List<String> getFillerDatabasePaths() {
        List<String> out = new ArrayList<>();
        for (Main.Entry e : host.entries(true)) out.add(e.path);
        return out;
    }

    @Override public Map<String, String> getFillerGenres() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Main.Entry e : host.entries(true)) out.put(e.path, e.genre);
        return out;
    }

    @Override public List<SongInfo> queryAllSongs(boolean filler) {
        List<SongInfo> out = new ArrayList<>();
        for (Main.Entry e : host.entries(filler)) out.add(e.toSongInfo());
        return out;
    }

    @Override public File openFolder(Component parent, String title, String initialPath) {
        JFileChooser fc = new JFileChooser(initialPath);
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    @Override public File openFile(Component parent, String title, String initialPath, FileFilterSpec[] filters) {
        JFileChooser fc = new JFileChooser(initialPath);
        fc.setDialogTitle(title);
        for (FileFilterSpec spec : filters) {
            fc.addChoosableFileFilter(new FileFilter() {
                @Override public boolean accept(File f) {
                    if (f.isDirectory()) return true;
                    for (String p : spec.patterns) {
                        String regex = p.toLowerCase().replace(".", "\\.").replace("*", ".*").replace("?", ".");
                        if (f.getName().toLowerCase().matches(regex)) return true;
                    }
                    return false;
                }
                @Override public String getDescription() { return spec.description; }
            });
        }
        if (filters.length > 0) fc.setFileFilter(fc.getChoosableFileFilters()[1]);
        return fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    @Override public boolean removeSongByHash(String hash) {
        Main.Entry e = host.find(hash, false);
        boolean removed = e != null && hash.equals(e.hash) && host.remove(e);
        if (removed) host.refreshTables();
        return removed;
    }

    @Override public boolean removeFillerTrack(String hashOrPath) {
        boolean removed = host.remove(host.find(hashOrPath, true));
        if (removed) host.refreshTables();
        return removed;
    }

    @Override public boolean reimportSong(String path, String artist, String title, String cdid, int format) {
        if (!new File(path).isFile()) return false;
        Main.Entry e = host.add(path, false);
        e.artist = artist != null ? artist : "";
        e.title = title != null ? title : "";
        e.format = format;
        String c = cdid != null ? cdid : "";
        int sep = c.lastIndexOf(" - ");
        e.cdid = sep >= 0 ? c.substring(0, sep).trim() : c;
        e.track = sep >= 0 ? c.substring(sep + 3).trim() : "";
        host.refreshTables();
        return true;
    }

    @Override public boolean updateFillerMetadata(String hashOrPath, String artist, String title,
                                                  String album, String genre) {
        Main.Entry e = host.find(hashOrPath, true);
        if (e == null) return false;
        if (artist != null) e.artist = artist;
        if (title != null) e.title = title;
        if (album != null) e.album = album;
        if (genre != null) e.genre = genre;
        host.refreshTables();
        return true;
    }

    @Override public boolean importSong(SongImport song) {
        if (song.file == null || !song.file.isFile()) return false;
        Main.Entry e = host.add(song.file.getAbsolutePath(), false);
        e.artist = song.artist != null ? song.artist : "";
        e.title = song.title != null ? song.title : "";
        host.refreshTables();
        return true;
    }

    @Override public void refreshFileList() { host.refreshTables(); }
    @Override public void refreshMediaLibrary() { host.refreshTables(); }
}
