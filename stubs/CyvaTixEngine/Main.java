// Stand-in for the QUP host program, which is not ours and can't be had. It does only what the
// plug-ins need to run: it loads the three plug-ins, keeps a plain in-memory library scanned from
// two folders, and shows their media tabs, library menus, settings and the play lists in one window.
package CyvaTixEngine;

import com.cyvatix.plugin.FillerPlugin;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;
import com.cyvatix.plugins.autofiller.AutoFillerPlugin;
import com.cyvatix.plugins.filemanagement.FileManagementPlugin;
import com.cyvatix.plugins.karaokemaker.KaraokeMakerPlugin;
import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class Main {

    /** One library entry as the host keeps it. */
    static class Entry {
        String path, hash, cdid = "", track = "", artist = "", title = "", album = "", genre = "";
        boolean filler;
        int format;

        SongInfo toSongInfo() {
            return new SongInfo(path, hash, filler, format, cdid, track, artist, title);
        }
    }

    static final String[] MEDIA_EXTENSIONS = {"mp3", "mp4", "zip", "wav", "ogg", "mkv", "avi", "flac", "m4a"};

    final File hostDir = new File(System.getProperty("user.home"), ".qup");
    final List<Entry> library = new ArrayList<>();
    final List<String> upcoming = new ArrayList<>();
    final List<String> fillerPlaylist = new ArrayList<>();
    final List<QUPPlugin> plugins = new ArrayList<>();
    final List<Object[]> libraryMenus = new ArrayList<>(); // {LibraryTarget, Function}
    private final AtomicLong nextHash = new AtomicLong();
    int listFontSize = 12;
    boolean djMode;
    final List<JTable> styledTables = new ArrayList<>();

    final JFrame frame = new JFrame("QUP (stand-in host)");
    final JTabbedPane mediaTabs = new JTabbedPane();
    final DefaultTableModel karaokeModel = libraryModel(), fillerModel = libraryModel();
    final JTable karaokeTable = new JTable(karaokeModel), fillerTable = new JTable(fillerModel);
    final DefaultListModel<String> upcomingModel = new DefaultListModel<>(), fillerListModel = new DefaultListModel<>();
    final JLabel status = new JLabel(" ");

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CyvaTixEngine.Main KARAOKE_DIR FILLER_DIR");
            System.exit(2);
        }
        launch(new File(args[0]), new File(args[1]));
    }

    /** Scans the two folders, loads the plug-ins and shows the window; returns once it is shown. */
    public static Main launch(File karaokeDir, File fillerDir) throws Exception {
        FlatDarkLaf.setup();   // QUP's own look, which the plug-ins' colours are made for
        Main host = new Main();
        host.scan(karaokeDir, false);
        host.scan(fillerDir, true);
        SwingUtilities.invokeAndWait(host::start);
        return host;
    }

    /** Appends a line to the host's error log file. */
    public static synchronized void addEntryToErrorLog(String line, boolean isWarning) {
        File dir = new File(System.getProperty("user.home"), ".qup");
        dir.mkdirs();
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "error.log"), true))) {
            pw.println(LocalDateTime.now() + (isWarning ? " WARNING " : " ") + line);
        } catch (IOException ignored) {
            // nowhere else to report it
        }
    }

    // ── Library ─────────────────────────────────────────────────────────

    private void scan(File dir, boolean filler) throws IOException {
        if (dir == null || !dir.isDirectory()) return;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(p -> {
                String name = p.getFileName().toString().toLowerCase();
                for (String ext : MEDIA_EXTENSIONS) {
                    if (name.endsWith("." + ext)) {
                        Entry e = add(p.toAbsolutePath().toString(), filler);
                        if (filler && ext.equals("mp3")) readTag(e);
                    }
                }
            });
        }
    }

    Entry add(String path, boolean filler) {
        Entry e = new Entry();
        e.path = path;
        e.filler = filler;
        e.hash = Long.toHexString(0x51a0000L + nextHash.incrementAndGet());
        synchronized (library) { library.add(e); }
        return e;
    }

    private static void readTag(Entry e) {
        try {
            com.mpatric.mp3agic.Mp3File mp3 = new com.mpatric.mp3agic.Mp3File(e.path);
            com.mpatric.mp3agic.ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag()
                    : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
            if (tag == null) return;
            if (tag.getArtist() != null) e.artist = tag.getArtist();
            if (tag.getTitle() != null) e.title = tag.getTitle();
            if (tag.getGenreDescription() != null) e.genre = tag.getGenreDescription();
        } catch (Exception ignored) {
            // not an MP3 with a readable tag: the entry keeps no metadata
        }
    }

    List<Entry> entries(boolean filler) {
        List<Entry> out = new ArrayList<>();
        synchronized (library) {
            for (Entry e : library) if (e.filler == filler) out.add(e);
        }
        return out;
    }

    Entry find(String hashOrPath, boolean fillerOnly) {
        synchronized (library) {
            for (Entry e : library) {
                if (fillerOnly && !e.filler) continue;
                if (hashOrPath.equals(e.hash) || hashOrPath.equals(e.path)) return e;
            }
        }
        return null;
    }

    boolean remove(Entry e) {
        synchronized (library) { return e != null && library.remove(e); }
    }

    // ── Window ──────────────────────────────────────────────────────────

    private void start() {
        for (QUPPlugin p : new QUPPlugin[]{
                new AutoFillerPlugin(), new FileManagementPlugin(), new KaraokeMakerPlugin()}) {
            p.init(new HostContext(this, p.getId()));
            plugins.add(p);
        }

        karaokeTable.setName("karaokeTable");
        fillerTable.setName("fillerTable");
        for (JTable t : new JTable[]{karaokeTable, fillerTable}) {
            boolean filler = t == fillerTable;
            t.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e)  { maybePopup(e); }
                @Override public void mouseReleased(MouseEvent e) { maybePopup(e); }
                private void maybePopup(MouseEvent e) {
                    if (!e.isPopupTrigger() || t.getSelectedRowCount() == 0) return;
                    JPopupMenu popup = libraryPopup(filler);
                    if (popup.getComponentCount() > 0) popup.show(t, e.getX(), e.getY());
                }
            });
        }
        JSplitPane libraryPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                titled("Karaoke", new JScrollPane(karaokeTable)), titled("Filler", new JScrollPane(fillerTable)));
        libraryPane.setResizeWeight(0.5);

        JList<String> upcomingList = new JList<>(upcomingModel), fillerList = new JList<>(fillerListModel);
        upcomingList.setName("upcomingList");
        fillerList.setName("fillerPlaylist");
        JButton next = new JButton("Next filler");
        next.addActionListener(e -> nextFiller());
        JPanel fillerPanel = titled("Filler playlist", new JScrollPane(fillerList));
        fillerPanel.add(next, BorderLayout.SOUTH);
        JSplitPane lists = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                titled("Karaoke upcoming", new JScrollPane(upcomingList)), fillerPanel);
        lists.setResizeWeight(0.5);

        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, libraryPane, lists);
        left.setResizeWeight(0.7);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, mediaTabs);
        main.setResizeWeight(0.45);

        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu("Plug-ins");
        for (QUPPlugin p : plugins) {
            if (p.getConfigPanel() == null) continue;
            JMenuItem item = new JMenuItem(p.getName() + " Settings\u2026");
            item.addActionListener(e -> showSettings(p));
            menu.add(item);
        }
        menu.addSeparator();
        JCheckBoxMenuItem dj = new JCheckBoxMenuItem("DJ mode");
        dj.addActionListener(e -> djMode = dj.isSelected());
        menu.add(dj);
        bar.add(menu);

        status.setName("status");
        frame.setJMenuBar(bar);
        frame.add(main, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
        refreshTables();
        refreshLists();
        frame.setSize(1400, 850);
        frame.setVisible(true);
    }

    /** Calls shutdown() on each plug-in and closes the window. */
    public void close() {
        for (QUPPlugin p : plugins) p.shutdown();
        frame.dispose();
    }

    private static JPanel titled(String title, java.awt.Component content) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(title), BorderLayout.NORTH);
        p.add(content, BorderLayout.CENTER);
        return p;
    }

    private static DefaultTableModel libraryModel() {
        return new DefaultTableModel(new String[]{"Artist", "Title", "Disc", "Track", "File"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
    }

    /** The popup for the selected rows: every registered library menu whose target fits, nulls skipped. */
    @SuppressWarnings("unchecked")
    JPopupMenu libraryPopup(boolean filler) {
        JTable table = filler ? fillerTable : karaokeTable;
        List<Entry> shown = entries(filler);
        List<SongInfo> selected = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            int m = table.convertRowIndexToModel(row);
            if (m < shown.size()) selected.add(shown.get(m).toSongInfo());
        }
        JPopupMenu popup = new JPopupMenu();
        for (Object[] lm : libraryMenus) {
            if (lm[0] == LibraryTarget.FILLER && !filler) continue;
            JMenuItem item = ((Function<List<SongInfo>, JMenuItem>) lm[1]).apply(selected);
            if (item != null) popup.add(item);
        }
        return popup;
    }

    void refreshTables() {
        SwingUtilities.invokeLater(() -> {
            for (boolean filler : new boolean[]{false, true}) {
                DefaultTableModel model = filler ? fillerModel : karaokeModel;
                model.setRowCount(0);
                for (Entry e : entries(filler))
                    model.addRow(new Object[]{e.artist, e.title, e.cdid, e.track, e.path});
            }
        });
    }

    void refreshLists() {
        SwingUtilities.invokeLater(() -> {
            synchronized (upcoming) {
                upcomingModel.clear();
                upcoming.forEach(upcomingModel::addElement);
                fillerListModel.clear();
                fillerPlaylist.forEach(fillerListModel::addElement);
            }
        });
    }

    /** Takes the first filler off, tells the filler plug-ins, and reports a low playlist to the active ones. */
    void nextFiller() {
        String path;
        int remaining;
        synchronized (upcoming) {
            if (fillerPlaylist.isEmpty()) return;
            path = fillerPlaylist.remove(0);
            remaining = fillerPlaylist.size();
        }
        refreshLists();
        Entry e = find(path, true);
        SongInfo info = e != null ? e.toSongInfo() : new SongInfo(path, "", true, 0, "", "", "", "");
        for (QUPPlugin p : plugins) {
            if (!(p instanceof FillerPlugin)) continue;
            FillerPlugin fp = (FillerPlugin) p;
            fp.onFillerSongEnded(info);
            if (fp.isActiveFillerSource() && remaining < fp.getMinQueueDepth()) fp.onFillerPlaylistLow(remaining);
        }
    }

    private void showSettings(QUPPlugin p) {
        JDialog dlg = new JDialog(frame, p.getName() + " Settings", true);
        dlg.add(new JScrollPane(p.getConfigPanel()));
        dlg.pack();
        dlg.setLocationRelativeTo(frame);
        dlg.setVisible(true);
        p.onConfigPanelClosed();
    }

    void notify(String message, boolean error) {
        SwingUtilities.invokeLater(() -> {
            status.setForeground(error ? Color.RED : Color.DARK_GRAY);
            status.setText(message);
        });
    }

    Map<String, Color> skinColors() {
        return Map.of(
                "panelBg", new Color(34, 34, 58),
                "panelBgDark", new Color(26, 26, 46),
                "panelBorder", new Color(51, 51, 85),
                "textPrimary", new Color(204, 204, 204),
                "textDim", new Color(136, 136, 136),
                "accent", new Color(127, 199, 255));
    }
}
