/*
 * Keeps a playback queue topped up with tracks drawn from a pool built from the whole filler
 * library, from checked genres, or from M3U playlist files. init loads saved settings, builds the
 * Media tab, registers a filler context menu and starts a five-second Swing timer. On each tick
 * the timer compares the chosen destination's depth with keepN and passes any shortfall to doFill,
 * which takes picks from pickTracks. The pool changes only in rebuildPool, which the tab's
 * controls and the tab becoming visible trigger. Each setting change is written straight to a
 * properties file, and picked tracks feed a capped history shown in the Recent tab.
 */
package com.cyvatix.plugins.autofiller;

import com.cyvatix.plugin.FillerPlugin;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * AutoFiller — keeps the queue full by pulling from library sources.
 *
 * Runs a steady heartbeat (every 5 s) that checks the current queue depth for the
 * chosen destination (Karaoke list or Filler list) and adds tracks until it reaches
 * the configured "keep N" level.
 *
 * Source: a genre, a playlist, or the entire filler library — selectable in the Media tab.
 */
public class AutoFillerPlugin implements FillerPlugin {

    private static final String ID      = "com.cyvatix.autofiller";
    private static final String NAME    = "AutoFiller";
    private static final String VERSION = "2.0.0";

    /**
     * Label that stands in for a null or empty genre, both in the Genres table and when
     * rebuildPool matches checked genres against each path's genre.
     */
    private static final String UNTAGGED    = "(untagged)";
    /**
     * The destination field only ever holds one of these two values; loadConfig maps anything
     * other than the karaoke value to the filler value.
     */
    private static final String DEST_FILLER = "filler";
    private static final String DEST_KARAOKE = "karaoke";

    // ── Runtime state ────────────────────────────────────────────────────────
    private PluginContext ctx;
    private Logger        log;
    private File          dataDir;

    // ── Configuration ────────────────────────────────────────────────────────
    private boolean enabled         = false;
    /**
     * Target queue depth; the spinner limits it to 1..50, while loadConfig accepts any integer it
     * can parse.
     */
    private int     keepN           = 3;
    private boolean shuffle         = true;
    private boolean noRepeat        = true;
    private boolean useAllFiller    = true;
    private String  destination     = DEST_FILLER;

    /**
     * Case-insensitive set, so a checked "Rock" matches the genre "rock" both in rebuildPool and
     * when loadGenres restores checkbox state.
     */
    private final Set<String> checkedGenres    = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Holds playlist file names with their extension (for example "Mix.m3u8"), not the
     * extension-less names shown in the table.
     */
    private final Set<String> checkedPlaylists = new LinkedHashSet<>();

    // ── Pool state ───────────────────────────────────────────────────────────
    private List<String>  pool = new ArrayList<>();
    /**
     * Paths already picked in the current no-repeat cycle; rebuildPool clears it, and pickTracks
     * clears it once it is as large as the pool.
     */
    private final Set<String> playedThisCycle = new HashSet<>();
    /**
     * Position for in-order picks when no-repeat is off; taken modulo the pool size, and reset to
     * 0 by rebuildPool.
     */
    private int           inOrderCursor = 0;

    // ── History feed ──────────────────────────────────────────────────────────
    private final List<String> playHistory = new ArrayList<>();
    /**
     * Every path doFill picked, oldest first, trimmed to the newest 500; refreshRecent shows only
     * the last 50.
     */
    private final Random rng = new Random();

    // ── Timer ────────────────────────────────────────────────────────────────
    private Timer heartbeat;

    // ── Media tab UI refs ─────────────────────────────────────────────────────
    private JPanel          mediaTab;
    private JTabbedPane     tabs;
    private JCheckBox       enableCb, shuffleCb, noRepeatCb, useAllCb;
    private JSpinner        keepSpin;
    private JRadioButton    fillerRadio, karaokeRadio;
    private JTextField      searchField;
    private JLabel          statusLabel;

    private DefaultTableModel genresModel, playlistsModel, recentModel;
    private JTable            genresTable,  playlistsTable,  recentTable;

    /**
     * Path-to-genre map from the host, replaced each time loadGenres runs and read by rebuildPool.
     */
    private Map<String, String> fillerGenreMap = new LinkedHashMap<>();
    /**
     * Caches tags per path for the lifetime of the plugin; readID3 always returns an array, so
     * each path is read at most once.
     */
    private final Map<String, String[]> id3Cache = new LinkedHashMap<>();  // path -> [artist, title]

    // ── Theme colours (read from skin) ───────────────────────────────────────
    private Color bgColor, bgDark, borderColor, textColor, textDim, accent;

    // =========================================================================
    // Plugin identity
    // =========================================================================

    @Override public String getId()          { return ID;      }
    @Override public String getName()        { return NAME;    }
    @Override public String getVersion()     { return VERSION; }
    @Override public String getAuthor()      { return "QUP";   }
    @Override public String getDescription() {
        return "Keeps the queue full by auto-cueing tracks from your chosen genres, "
             + "playlists, or the whole filler library.";
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void init(PluginContext ctx) {
        // Settings are loaded before the tab is built so the checkboxes, spinner and radios are
        // created with the saved values, and colours must exist before any styled component is
        // made.
        this.ctx     = ctx;
        this.log     = ctx.getLogger();
        this.dataDir = ctx.getPluginDataDir();
        loadConfig();
        initColors();

        ctx.registerMediaTab("AutoFiller", buildMediaTab());
        ctx.registerLibraryMenu(LibraryTarget.FILLER, this::buildFillerContextMenu);

        // A javax.swing.Timer fires on the event dispatch thread, so tick and the Swing calls it
        // leads to run on the UI thread.
        heartbeat = new Timer(5000, e -> tick());
        heartbeat.start();
        log.info("AutoFiller initialized. enabled=" + enabled
                + " keepN=" + keepN + " dest=" + destination
                + " useAllFiller=" + useAllFiller);
    }

    /** No config panel; settings live in the Media tab. */
    @Override public JPanel getConfigPanel() { return null; }
    @Override public void onConfigPanelClosed() { saveConfig(); }

    @Override
    public void shutdown() {
        if (heartbeat != null) heartbeat.stop();
        log.info("AutoFiller shutdown");
    }

    // =========================================================================
    // FillerPlugin marker methods
    // =========================================================================

    @Override public int     getMinQueueDepth()      { return keepN; }
    /**
     * Reports true only while filling is switched on and aimed at the filler list; with the
     * karaoke destination the host should not treat this plugin as its filler source.
     */
    @Override public boolean isActiveFillerSource() { return enabled && DEST_FILLER.equals(destination); }
    @Override public void    onFillerSongEnded(SongInfo info) {}

    /**
     * Tops up the filler list when the app reports it is running low.
     * The {@code queued} arg is the current depth of the filler list.
     */
    @Override
    public void onFillerPlaylistLow(int queued) {
        // Example: keepN 3 and queued 1 give a deficit of 2, so two tracks are added; queued 3 or
        // more adds nothing.
        if (!enabled || !DEST_FILLER.equals(destination)) return;
        int deficit = keepN - queued;
        if (deficit > 0) doFill(deficit);
    }

    // =========================================================================
    // Heartbeat
    // =========================================================================

    private void tick() {
        if (!enabled) return;
        // The depth is read from whichever list is the destination, so switching the radio changes
        // what "full" means on the next tick.
        int queueCount = DEST_KARAOKE.equals(destination)
                ? ctx.getKaraokeUpcomingCount()
                : ctx.getFillerPlaylistSize();
        int deficit = keepN - queueCount;
        if (deficit > 0) doFill(deficit);
    }

    private void doFill(int count) {
        // doFill never rebuilds the pool itself; with an empty pool, for example no sources
        // checked, nothing is added until a control or a tab show calls rebuildPool.
        if (pool.isEmpty()) return;
        List<String> picks = pickTracks(count);
        if (picks.isEmpty()) return;

        int added = 0;
        // Karaoke paths are enqueued one at a time, and only calls returning true are counted; the
        // filler list takes the whole batch and reports the count itself.
        if (DEST_KARAOKE.equals(destination)) {
            // Add each track individually to the karaoke upcoming list
            for (String path : picks) {
                if (ctx.enqueueFileToPlaylist(path)) added++;
            }
        } else {
            added = ctx.addToFillerPlaylist(picks);
        }

        // Every pick is recorded, whatever the add count was; removing index 0 drops the oldest
        // entry once the list passes 500.
        for (String path : picks) {
            playHistory.add(path);
            if (playHistory.size() > 500) playHistory.remove(0);
        }
        log.info("AutoFiller queued " + added + " track(s) → " + destination);
        // The table and label refresh is posted to the Swing event queue, so it runs on the UI
        // thread even if the host calls onFillerPlaylistLow from another thread.
        SwingUtilities.invokeLater(() -> {
            refreshRecent();
            updateStatus();
        });
    }

    private List<String> pickTracks(int count) {
        List<String> out = new ArrayList<>();
        if (pool.isEmpty()) return out;

        // No-repeat mode: each pick comes from pool paths not yet used this cycle. Example: pool
        // of 3 and count 5 gives the three paths once each, then the set is cleared and two more
        // are drawn, so the batch can repeat across the cycle boundary.
        if (noRepeat) {
            for (int i = 0; i < count; i++) {
                if (playedThisCycle.size() >= pool.size()) playedThisCycle.clear();
                List<String> available = new ArrayList<>();
                for (String p : pool) if (!playedThisCycle.contains(p)) available.add(p);
                if (available.isEmpty()) break;
                // With shuffle off, the first unplayed path in pool order is taken, so picks walk
                // the pool from the top and restart after each cycle reset.
                String pick = shuffle
                        ? available.get(rng.nextInt(available.size()))
                        : available.get(0);
                out.add(pick);
                playedThisCycle.add(pick);
            }
        } else {
            // Without no-repeat, shuffle draws independently, so one batch can contain duplicates,
            // while in-order mode cycles with the cursor. Example: pool of 4 and cursor 6 picks
            // index 2, then the cursor becomes 7.
            for (int i = 0; i < count; i++) {
                if (shuffle) {
                    out.add(pool.get(rng.nextInt(pool.size())));
                } else {
                    out.add(pool.get(inOrderCursor % pool.size()));
                    inOrderCursor++;
                }
            }
        }
        return out;
    }

    private void rebuildPool() {
        // A linked set drops a path found in both a genre and a playlist, and keeps the order in
        // which paths were first added for in-order picking.
        LinkedHashSet<String> union = new LinkedHashSet<>();

        if (useAllFiller) {
            union.addAll(ctx.getFillerDatabasePaths());
        } else {
            // Genre sources
            if (!checkedGenres.isEmpty()) {
                for (Map.Entry<String, String> entry : fillerGenreMap.entrySet()) {
                    String path  = entry.getKey();
                    String genre = entry.getValue();
                    // Empty or null genres are matched as the untagged label, so checking
                    // "(untagged)" in the table selects those paths.
                    String g = (genre != null && !genre.isEmpty()) ? genre : UNTAGGED;
                    if (checkedGenres.contains(g)) union.add(path);
                }
            }
            // Playlist sources
            for (String plName : checkedPlaylists) {
                union.addAll(readPlaylistPaths(new File(playlistDir(), plName)));
            }
        }

        // Replacing the pool also starts a fresh no-repeat cycle and in-order position, so picks
        // made under the old source mix do not carry over.
        pool          = new ArrayList<>(union);
        playedThisCycle.clear();
        inOrderCursor = 0;
    }

    // =========================================================================
    // Media tab
    // =========================================================================

    private JPanel buildMediaTab() {
        mediaTab = new JPanel(new BorderLayout(0, 6));
        mediaTab.setBackground(bgColor);
        mediaTab.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        // ── Top: destination + rules ──────────────────────────────────────────
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

        // Row 1: Enable + Keep N + Fill Now
        JPanel r1 = flowRow();
        enableCb = mkCheck("Enable AutoFiller", enabled);
        enableCb.addActionListener(e -> {
            enabled = enableCb.isSelected();
            saveConfig();
            updateStatus();
        });
        r1.add(enableCb);
        r1.add(Box.createHorizontalStrut(16));
        r1.add(mkLabel("Keep", true));
        // The model enforces a range of 1..50 with step 1; its change listener stores and saves
        // each new value immediately.
        keepSpin = new JSpinner(new SpinnerNumberModel(keepN, 1, 50, 1));
        keepSpin.setMaximumSize(new Dimension(60, 24));
        keepSpin.addChangeListener(e -> { keepN = (Integer) keepSpin.getValue(); saveConfig(); });
        r1.add(keepSpin);
        r1.add(mkLabel("queued", true));
        r1.add(Box.createHorizontalGlue());
        JButton fillBtn = mkButton("Fill Now", new Color(46, 204, 113), new Color(30, 120, 70));
        // Fill Now rebuilds the pool and then asks for keepN tracks outright, without checking the
        // current depth or the enabled flag.
        fillBtn.addActionListener(e -> { rebuildPool(); doFill(keepN); });
        r1.add(fillBtn);
        top.add(r1);

        // Row 2: Shuffle + No repeat + Destination radio
        JPanel r2 = flowRow();
        shuffleCb   = mkCheck("Shuffle", shuffle);
        shuffleCb.addActionListener(e -> { shuffle = shuffleCb.isSelected(); saveConfig(); });
        noRepeatCb  = mkCheck("No repeat", noRepeat);
        noRepeatCb.addActionListener(e -> { noRepeat = noRepeatCb.isSelected(); saveConfig(); });
        r2.add(shuffleCb); r2.add(Box.createHorizontalStrut(12)); r2.add(noRepeatCb);
        r2.add(Box.createHorizontalStrut(20));
        r2.add(mkLabel("Destination:", true));
        karaokeRadio = mkRadio("Karaoke", DEST_KARAOKE.equals(destination));
        fillerRadio  = mkRadio("Filler",  DEST_FILLER.equals(destination));
        ButtonGroup dg = new ButtonGroup();
        dg.add(karaokeRadio); dg.add(fillerRadio);
        // Changing destination only takes effect on the next tick; the pool is the same for both
        // destinations and is not rebuilt.
        karaokeRadio.addActionListener(e -> { destination = DEST_KARAOKE; saveConfig(); updateStatus(); });
        fillerRadio.addActionListener(e  -> { destination = DEST_FILLER;  saveConfig(); updateStatus(); });
        r2.add(karaokeRadio); r2.add(fillerRadio);
        top.add(r2);

        // Separator
        top.add(Box.createVerticalStrut(6));
        JSeparator sep = mkSeparator();
        sep.setAlignmentX(Component.LEFT_ALIGNMENT);
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
        top.add(sep);
        top.add(Box.createVerticalStrut(6));

        // Row 3: Use all filler + hint
        JPanel r3 = flowRow();
        useAllCb = mkCheck("Use all filler", useAllFiller);
        // Turning on "Use all filler" greys out the genre and playlist tables and the search box,
        // and the pool is rebuilt at once so the next fill uses the new source.
        useAllCb.addActionListener(e -> {
            useAllFiller = useAllCb.isSelected();
            saveConfig();
            setSourceTabsEnabled(!useAllFiller);
            rebuildPool();
            updateStatus();
        });
        r3.add(useAllCb);
        r3.add(Box.createHorizontalStrut(10));
        r3.add(mkLabel("← uncheck to pick sources below", true));
        top.add(r3);

        // Row 4: Search
        JPanel r4 = flowRow();
        r4.add(mkLabel("Search", true));
        r4.add(Box.createHorizontalStrut(6));
        searchField = mkTextField("");
        // All three document callbacks re-filter, so typing, deleting or pasting each updates the
        // visible table immediately.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { applySearchFilter(); }
            @Override public void removeUpdate(DocumentEvent e)  { applySearchFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { applySearchFilter(); }
        });
        r4.add(searchField);
        top.add(r4);

        mediaTab.add(top, BorderLayout.NORTH);

        // ── Centre: Sources tabs ──────────────────────────────────────────────
        tabs = new JTabbedPane();
        tabs.setBackground(bgColor);
        tabs.setForeground(textColor);

        genresModel = checkModel("Genre");
        genresTable = buildCheckTable(genresModel);
        // Checkbox edits in the table reach the checked sets only through these model listeners.
        genresModel.addTableModelListener(this::onGenreToggle);
        tabs.addTab("Genres", scroll(genresTable));

        playlistsModel = checkModel("Playlist");
        playlistsTable = buildCheckTable(playlistsModel);
        playlistsModel.addTableModelListener(this::onPlaylistToggle);
        tabs.addTab("Playlists", scroll(playlistsTable));

        // Recent rows are read-only; the anonymous subclass blocks in-place editing of artist and
        // title.
        recentModel = new DefaultTableModel(new String[]{"Artist", "Title"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        recentTable = new JTable(recentModel);
        recentTable.setRowSorter(new TableRowSorter<>(recentModel));
        ctx.applyStandardListStyle(recentTable);
        recentTable.getTableHeader().setForeground(textDim);
        tabs.addTab("Recent", scroll(recentTable));

        // Switching tabs re-applies the current search text to the newly selected table, because
        // each table has its own sorter and filter.
        tabs.addChangeListener(e -> applySearchFilter());
        mediaTab.add(tabs, BorderLayout.CENTER);

        // Status line
        statusLabel = mkLabel("", true);
        mediaTab.add(statusLabel, BorderLayout.SOUTH);

        // Populate
        loadGenres();
        loadPlaylists();
        refreshRecent();
        setSourceTabsEnabled(!useAllFiller);
        rebuildPool();
        updateStatus();

        // Each time the tab becomes visible, genres and playlists are reloaded from the host and
        // disk and the pool is rebuilt, so library changes made elsewhere are picked up.
        mediaTab.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && mediaTab.isShowing()) {
                loadGenres();
                loadPlaylists();
                rebuildPool();
                updateStatus();
            }
        });

        return mediaTab;
    }

    private JScrollPane scroll(JTable t) {
        JScrollPane sp = new JScrollPane(t);
        sp.setBorder(BorderFactory.createLineBorder(borderColor));
        sp.getViewport().setBackground(bgDark);
        return sp;
    }

    private void loadGenres() {
        fillerGenreMap = ctx.getFillerGenres();
        // Counting in a case-insensitive TreeMap merges spellings that differ only in case,
        // keeping the first spelling seen. Example: values "Rock", "rock" and "" give rows
        // "(untagged)" = 1 and "Rock" = 2, sorted case-insensitively.
        Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String g : fillerGenreMap.values()) {
            String key = (g != null && !g.isEmpty()) ? g : UNTAGGED;
            counts.merge(key, 1, Integer::sum);
        }
        // Clearing and adding rows fire model events for all columns, which onGenreToggle ignores,
        // so reloading does not change checkedGenres.
        genresModel.setRowCount(0);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            genresModel.addRow(new Object[]{ checkedGenres.contains(e.getKey()), e.getKey(), e.getValue() });
        }
    }

    private void loadPlaylists() {
        playlistsModel.setRowCount(0);
        for (File pl : listPlaylists()) {
            // The display name drops a trailing .m3u or .m3u8 in any case, but the checked state
            // is looked up by the full file name.
            String disp  = pl.getName().replaceFirst("(?i)\\.m3u8?$", "");
            int    count = readPlaylistPaths(pl).size();
            playlistsModel.addRow(new Object[]{ checkedPlaylists.contains(pl.getName()), disp, count });
        }
    }

    private void refreshRecent() {
        if (recentModel == null) return;
        recentModel.setRowCount(0);
        // Shows at most the last 50 history entries, newest first. Example: 120 entries give start
        // 70, and rows for indexes 119 down to 70.
        int start = Math.max(0, playHistory.size() - 50);
        for (int i = playHistory.size() - 1; i >= start; i--) {
            String[] tags  = getID3Tags(playHistory.get(i));
            // Tags may hold null fields; a missing artist shows blank and a missing title falls
            // back to the file name.
            String   artist = (tags != null && tags[0] != null) ? tags[0] : "";
            String   title  = (tags != null && tags[1] != null) ? tags[1]
                                                                 : new File(playHistory.get(i)).getName();
            recentModel.addRow(new Object[]{ artist, title });
        }
    }

    private void onGenreToggle(TableModelEvent e) {
        // Only edits to the checkbox column pass; insert and delete events report all columns and
        // are skipped. The event's row is a model index, so it stays correct while the table is
        // sorted or filtered.
        if (e.getColumn() != 0 || e.getFirstRow() < 0) return;
        int row   = e.getFirstRow();
        String k  = String.valueOf(genresModel.getValueAt(row, 1));
        Object v  = genresModel.getValueAt(row, 0);
        if (Boolean.TRUE.equals(v)) checkedGenres.add(k); else checkedGenres.remove(k);
        saveConfig();
        rebuildPool();
        updateStatus();
    }

    private void onPlaylistToggle(TableModelEvent e) {
        if (e.getColumn() != 0 || e.getFirstRow() < 0) return;
        int row  = e.getFirstRow();
        String k = String.valueOf(playlistsModel.getValueAt(row, 1));
        Object v = playlistsModel.getValueAt(row, 0);
        // The table shows names without extensions, so the real file is found by stripping each
        // file's extension and comparing; ".m3u" is appended only when no file matches.
        String fn = k + ".m3u";
        // Use the real file name so .m3u8 and upper-case extensions match
        for (File pl : listPlaylists()) {
            if (pl.getName().replaceFirst("(?i)\\.m3u8?$", "").equals(k)) { fn = pl.getName(); break; }
        }
        if (Boolean.TRUE.equals(v)) checkedPlaylists.add(fn); else checkedPlaylists.remove(fn);
        saveConfig();
        rebuildPool();
        updateStatus();
    }

    /**
     * Tables are disabled rather than hidden, and buildCheckTable's isCellEditable checks
     * isEnabled, so checkboxes cannot be toggled while "Use all filler" is on.
     */
    private void setSourceTabsEnabled(boolean enabled) {
        if (genresTable    != null) genresTable.setEnabled(enabled);
        if (playlistsTable != null) playlistsTable.setEnabled(enabled);
        if (searchField    != null) searchField.setEnabled(enabled);
    }

    private void applySearchFilter() {
        if (tabs == null) return;
        String text = searchField != null ? searchField.getText().trim() : "";
        int idx = tabs.getSelectedIndex();
        // Tab indexes follow the order addTab was called: 0 Genres, 1 Playlists, anything else
        // Recent.
        JTable t = (idx == 0) ? genresTable : (idx == 1) ? playlistsTable : recentTable;
        if (t == null || !(t.getRowSorter() instanceof TableRowSorter)) return;
        @SuppressWarnings("unchecked")
        TableRowSorter<DefaultTableModel> sorter = (TableRowSorter<DefaultTableModel>) t.getRowSorter();
        if (text.isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            // Pattern.quote makes the text match literally and (?i) ignores case. Example: "a.b"
            // matches only "a.b". Genres and playlists search their name column; Recent searches
            // artist and title.
            sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), idx < 2 ? new int[]{1} : new int[]{0, 1}));
        }
    }

    private void updateStatus() {
        if (statusLabel == null) return;
        String source;
        if (useAllFiller) {
            source = "All filler";
        } else {
            List<String> parts = new ArrayList<>();
            if (!checkedGenres.isEmpty())
                parts.add(checkedGenres.size() + " genre" + (checkedGenres.size() == 1 ? "" : "s"));
            if (!checkedPlaylists.isEmpty())
                parts.add(checkedPlaylists.size() + " playlist" + (checkedPlaylists.size() == 1 ? "" : "s"));
            source = parts.isEmpty() ? "nothing selected" : String.join(" + ", parts);
        }
        String dest = DEST_KARAOKE.equals(destination) ? "Karaoke" : "Filler";
        String en   = enabled ? "" : "  (disabled)";
        // Example: two genres and one playlist, Filler destination, 57 pooled tracks and enabled
        // gives "Filling from:  2 genres + 1 playlist → Filler  ·  57 tracks".
        statusLabel.setText("Filling from:  " + source + " → " + dest + "  ·  " + pool.size() + " tracks" + en);
    }

    private DefaultTableModel checkModel(String col1) {
        // Column 0 is the unlabelled checkbox, column 1 the name that the toggle handlers and
        // search read, and column 2 the track count.
        return new DefaultTableModel(new String[]{"", col1, "Tracks"}, 0);
    }

    private JTable buildCheckTable(DefaultTableModel m) {
        JTable t = new JTable(m) {
            @Override public boolean isCellEditable(int r, int c) { return isEnabled() && c == 0; }
            // Boolean and Integer column classes make the table draw column 0 as checkboxes and
            // sort counts numerically instead of as text.
            @Override public Class<?> getColumnClass(int c) {
                return (c == 0) ? Boolean.class : (c == 2) ? Integer.class : String.class;
            }
        };
        ctx.applyStandardListStyle(t);
        t.getTableHeader().setForeground(textDim);
        t.getColumnModel().getColumn(0).setMaxWidth(28);
        t.getColumnModel().getColumn(2).setMaxWidth(70);
        t.setRowSorter(new TableRowSorter<>(m));
        return t;
    }

    // =========================================================================
    // Filler row right-click menu (library context menu)
    // =========================================================================

    private JMenuItem buildFillerContextMenu(List<SongInfo> songs) {
        // No menu is offered in DJ mode or for an empty selection; otherwise the submenu has "New
        // playlist…" and one entry for each existing playlist file.
        if (ctx.isDjMode()) return null;
        if (songs == null || songs.isEmpty()) return null;
        JMenu parent = new JMenu("AutoFiller");

        JMenuItem newPl = new JMenuItem("New playlist\u2026");
        newPl.addActionListener(e -> newPlaylistFrom(songs));
        parent.add(newPl);

        List<File> existing = listPlaylists();
        if (!existing.isEmpty()) {
            parent.addSeparator();
            for (File pl : existing) {
                String disp = pl.getName().replaceFirst("(?i)\\.m3u8?$", "");
                JMenuItem item = new JMenuItem(disp);
                item.addActionListener(e -> {
                    // The File is captured per menu item, so each entry appends to its own
                    // playlist; the Playlists table is reloaded afterwards so its track counts
                    // stay current.
                    int added = appendToPlaylist(pl, songs);
                    ctx.showNotification("Added " + added + " song(s) to \"" + disp + "\"", false);
                    if (mediaTab != null) SwingUtilities.invokeLater(this::loadPlaylists);
                });
                parent.add(item);
            }
        }
        return parent;
    }

    // =========================================================================
    // Playlist file helpers — M3U format in ~/QUP Playlists/
    // =========================================================================

    private File playlistDir() {
        // The folder sits under the user's home directory and is created on first use, so listing
        // and writing playlists do not need a separate setup step.
        File dir = new File(System.getProperty("user.home"), "QUP Playlists");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private List<File> listPlaylists() {
        // The filter matches extensions case-insensitively; listFiles returns null when the folder
        // cannot be read, which gives an empty list here.
        File[] files = playlistDir().listFiles((d, n) -> {
            String l = n.toLowerCase();
            return l.endsWith(".m3u") || l.endsWith(".m3u8");
        });
        List<File> out = new ArrayList<>();
        if (files != null) {
            // Sorting by name, ignoring case, gives the table and context menu the same stable
            // order.
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            Collections.addAll(out, files);
        }
        return out;
    }

    /** Returns file paths inside an M3U playlist (skips blank lines and # lines such as #EXTINF). */
    private List<String> readPlaylistPaths(File playlist) {
        List<String> out = new ArrayList<>();
        if (playlist == null || !playlist.isFile()) return out;
        // Lines are read with the charset chosen by playlistCharset, so .m3u8 entries keep
        // non-ASCII paths intact.
        try (BufferedReader br = new BufferedReader(new FileReader(playlist, playlistCharset(playlist)))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.add(line);
            }
        } catch (Exception e) {
            log.warning("Reading playlist failed: " + e.getMessage());
        }
        return out;
    }

    /** .m3u8 playlists are UTF-8; plain .m3u ones are in the system charset. */
    private static Charset playlistCharset(File playlist) {
        return playlist.getName().toLowerCase().endsWith(".m3u8") ? StandardCharsets.UTF_8 : Charset.defaultCharset();
    }

    private void newPlaylistFrom(List<SongInfo> songs) {
        String name = JOptionPane.showInputDialog(
                mediaTab, "New playlist name:", "New AutoFiller Playlist",
                JOptionPane.PLAIN_MESSAGE);
        if (name == null || (name = name.trim()).isEmpty()) return;

        // Characters not allowed in file names become underscores. Example: "Rock/Pop: Best" is
        // saved as "Rock_Pop_ Best.m3u". New playlists always get .m3u and so use the system
        // charset.
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        File target = new File(playlistDir(), safe + ".m3u");

        // An existing file is appended to rather than replaced, and only after the user confirms.
        if (target.exists()) {
            int r = JOptionPane.showConfirmDialog(mediaTab,
                    "Playlist \"" + name + "\" already exists. Add these songs to it?",
                    "Playlist exists", JOptionPane.YES_NO_OPTION);
            if (r != JOptionPane.YES_OPTION) return;
        }

        int written = appendToPlaylist(target, songs);
        ctx.showNotification("Created \"" + name + "\" with " + written + " song(s)", false);
        if (mediaTab != null) SwingUtilities.invokeLater(this::loadPlaylists);
    }

    private int appendToPlaylist(File pl, List<SongInfo> songs) {
        // Paths already in the file are loaded first so a song is never written twice; seen also
        // grows while writing, so duplicates within one batch are skipped too.
        Set<String> seen   = new HashSet<>(readPlaylistPaths(pl));
        // This must be checked before the FileWriter opens, because opening in append mode creates
        // the file.
        boolean isNew = !pl.exists();
        int added = 0;
        try (PrintWriter pw = new PrintWriter(new FileWriter(pl, playlistCharset(pl), true))) {
            if (isNew) pw.println("#EXTM3U");
            else {
                byte[] old = Files.readAllBytes(pl.toPath());
                // If the last byte is not a newline, one is written first so the next #EXTINF line
                // does not join the end of the previous line.
                if (old.length > 0 && old[old.length - 1] != '\n') pw.println();   // end an unterminated last line
            }
            for (SongInfo s : songs) {
                String p = s.getFullPath();
                if (p == null || p.isEmpty() || seen.contains(p)) continue;
                String artist = (s.getArtist() != null ? s.getArtist() : "");
                String title  = (s.getTitle() != null && !s.getTitle().isEmpty())
                        ? s.getTitle() : new File(p).getName();
                // Writes an extended-M3U entry with -1 as the duration field, followed by the
                // path. Example: artist "A" and title "B" give "#EXTINF:-1,A - B"; with no artist,
                // only the title is written.
                pw.println("#EXTINF:-1," + (artist.isEmpty() ? title : artist + " - " + title));
                pw.println(p);
                seen.add(p);
                added++;
            }
        } catch (Exception e) {
            log.warning("Writing playlist failed: " + e.getMessage());
            ctx.showNotification("Failed to write playlist: " + e.getMessage(), true);
        }
        return added;
    }

    // =========================================================================
    // ID3 tag cache (via reflection — library may not be on classpath)
    // =========================================================================

    private String[] getID3Tags(String filePath) {
        // containsKey is checked first so a cached entry is returned without reading the file
        // again.
        if (id3Cache.containsKey(filePath)) return id3Cache.get(filePath);
        String[] tags = readID3(filePath);
        if (tags != null) id3Cache.put(filePath, tags);
        return tags;
    }

    private String[] readID3(String filePath) {
        try {
            Class<?> mp3 = Class.forName("com.mpatric.mp3agic.Mp3File");
            Object file = mp3.getConstructor(String.class).newInstance(filePath);
            Object tag  = null;
            // A v2 tag is preferred over v1; a file with neither tag falls through to name
            // parsing.
            if ((boolean) mp3.getMethod("hasId3v2Tag").invoke(file))
                tag = mp3.getMethod("getId3v2Tag").invoke(file);
            else if ((boolean) mp3.getMethod("hasId3v1Tag").invoke(file))
                tag = mp3.getMethod("getId3v1Tag").invoke(file);
            if (tag != null) {
                String artist = (String) tag.getClass().getMethod("getArtist").invoke(tag);
                String title  = (String) tag.getClass().getMethod("getTitle").invoke(tag);
                return new String[]{ artist, title };
            }
        } catch (Throwable ignored) { /* mp3agic not on classpath or unreadable */ }
        return parseFilenameForTags(filePath);
    }

    private static String[] parseFilenameForTags(String filePath) {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole. Example: "Artist - Song.mp3" gives
        // ["Artist", "Song"] and "Song.mp3" gives [null, "Song"].
        if (dot > 0) name = name.substring(0, dot);
        int sep = name.indexOf(" - ");
        if (sep > 0) return new String[]{ name.substring(0, sep).trim(), name.substring(sep + 3).trim() };
        return new String[]{ null, name.trim() };
    }

    // =========================================================================
    // UI helpers
    // =========================================================================

    private void initColors() {
        Map<String, Color> c = ctx.getSkinColors();
        // Each colour falls back to a built-in default when the skin does not define its key.
        bgColor     = c.getOrDefault("panelBg",      new Color(10, 15, 24));
        bgDark      = c.getOrDefault("panelBgDark",  new Color(6, 10, 18));
        borderColor = c.getOrDefault("panelBorder",  new Color(26, 58, 92));
        textColor   = c.getOrDefault("textPrimary",  new Color(138, 184, 216));
        textDim     = c.getOrDefault("textDim",      new Color(74, 122, 158));
        accent      = c.getOrDefault("accent",       new Color(108, 180, 232));
    }

    private JPanel flowRow() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The capped height stops BoxLayout from stretching rows vertically, while full width
        // keeps them left-aligned.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        return p;
    }

    private JLabel mkLabel(String text, boolean dim) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("SansSerif", Font.PLAIN, 12));
        l.setForeground(dim ? textDim : textColor);
        return l;
    }

    private JCheckBox mkCheck(String text, boolean checked) {
        JCheckBox cb = new JCheckBox(text, checked);
        cb.setOpaque(false);
        cb.setForeground(textColor);
        cb.setFont(new Font("SansSerif", Font.PLAIN, 12));
        return cb;
    }

    private JRadioButton mkRadio(String text, boolean selected) {
        JRadioButton rb = new JRadioButton(text, selected);
        rb.setOpaque(false);
        rb.setForeground(textColor);
        rb.setFont(new Font("SansSerif", Font.PLAIN, 12));
        return rb;
    }

    private JTextField mkTextField(String initial) {
        JTextField tf = new JTextField(initial, 18);
        tf.setBackground(darker(bgColor, 0.30f));
        tf.setForeground(textColor);
        tf.setCaretColor(accent);
        tf.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        tf.setFont(new Font("SansSerif", Font.PLAIN, 12));
        tf.setMaximumSize(new Dimension(260, 26));
        return tf;
    }

    private JButton mkButton(String text, Color fg, Color border) {
        JButton b = new JButton(text);
        b.setFont(new Font("SansSerif", Font.BOLD, 11));
        b.setForeground(fg);
        b.setBackground(bgDark);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(border),
                BorderFactory.createEmptyBorder(4, 16, 4, 16)));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    private JSeparator mkSeparator() {
        JSeparator s = new JSeparator();
        s.setForeground(darker(borderColor, 0.30f));
        s.setBackground(bgColor);
        return s;
    }

    /**
     * Subtracts f × 255 from each channel, truncates, and clamps at 0. Example: with f 0.30, (26,
     * 58, 92) becomes (0, 0, 15).
     */
    private static Color darker(Color c, float f) {
        return new Color(
                Math.max(0, (int)(c.getRed()   - 255 * f)),
                Math.max(0, (int)(c.getGreen() - 255 * f)),
                Math.max(0, (int)(c.getBlue()  - 255 * f)));
    }

    // =========================================================================
    // Config persistence
    // =========================================================================

    private void loadConfig() {
        File f = new File(dataDir, "autofiller.properties");
        // With no file, the field defaults stay in place; a load error keeps whatever values had
        // been read before it.
        if (!f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            Properties p = new Properties();
            p.load(fis);
            // "enabled" must be exactly "true" to switch on, while shuffle, noRepeat and
            // useAllFiller stay on unless the value is exactly "false".
            enabled      = "true".equals(p.getProperty("enabled", "false"));
            keepN        = parseInt(p.getProperty("keepN", "3"), 3);
            shuffle      = !"false".equals(p.getProperty("shuffle", "true"));
            noRepeat     = !"false".equals(p.getProperty("noRepeat", "true"));
            useAllFiller = !"false".equals(p.getProperty("useAllFiller", "true"));
            // Any destination value other than the karaoke one falls back to filler.
            destination  = DEST_KARAOKE.equals(p.getProperty("destination", DEST_FILLER))
                           ? DEST_KARAOKE : DEST_FILLER;
            splitInto(p.getProperty("checkedGenres", ""), checkedGenres);
            splitInto(p.getProperty("checkedPlaylists", ""), checkedPlaylists);
        } catch (Exception ex) {
            log.warning("Failed to load config: " + ex.getMessage());
        }
    }

    private void saveConfig() {
        try {
            Properties p = new Properties();
            p.setProperty("enabled",          String.valueOf(enabled));
            p.setProperty("keepN",            String.valueOf(keepN));
            p.setProperty("shuffle",          String.valueOf(shuffle));
            p.setProperty("noRepeat",         String.valueOf(noRepeat));
            p.setProperty("useAllFiller",     String.valueOf(useAllFiller));
            p.setProperty("destination",      destination);
            // Set members are joined with tabs; splitInto reverses this when loading.
            p.setProperty("checkedGenres",    String.join("\t", checkedGenres));
            p.setProperty("checkedPlaylists", String.join("\t", checkedPlaylists));
            try (FileOutputStream fos = new FileOutputStream(
                    new File(dataDir, "autofiller.properties"))) {
                p.store(fos, "AutoFiller config");
            }
        } catch (Exception ex) {
            log.warning("Failed to save config: " + ex.getMessage());
        }
    }

    private static int parseInt(String s, int def) {
        // Surrounding whitespace is trimmed; any failure, including a null string, returns the
        // default.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static void splitInto(String tabSep, Set<String> dest) {
        // The set is cleared first so loading replaces, rather than merges with, earlier contents;
        // empty parts are dropped. Example: "a\t\tb" gives a and b.
        dest.clear();
        if (tabSep == null || tabSep.isEmpty()) return;
        for (String part : tabSep.split("\t")) if (!part.isEmpty()) dest.add(part);
    }
}
