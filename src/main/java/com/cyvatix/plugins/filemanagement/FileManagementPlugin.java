/*
 * Adds a media tab and two library menu entries to the host application for bulk work on karaoke
 * and filler songs: parsing filenames into metadata, renaming files to a naming template,
 * hand-editing filenames, and removing entries from the library or from disk. The tab shows one
 * table per song list behind a card layout, and loadData fetches both lists on a worker thread and
 * installs them on the event thread. The karaokeSongs and fillerSongs fields are what every popup
 * action indexes into, through convertRowIndexToModel. Each batch action gathers the selected
 * songs on the event thread, shows a preview or confirmation, then does file and database work on
 * its own thread, posting progress and a final status back through invokeLater before reloading.
 * Format numbers 1 to 11 tie together the menu labels, the filename parser, the name builder and
 * the subfolder builder.
 */
package com.cyvatix.plugins.filemanagement;

import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * File Management plugin for QUP.
 *
 * Provides batch rename and re-import operations for karaoke and filler songs,
 * plus manual filename editing and removal from the library or from disk.
 *
 * After rename, the plugin calls back into QUP to delete old DB entries and
 * re-insert with the new filename and metadata.
 */
public class FileManagementPlugin implements QUPPlugin {

    /**
     * Host callback surface assigned in init; every database, skin, chooser and style call goes
     * through it, so no UI can be built before init sets it.
     */
    private PluginContext context;
    private Logger log;

    /**
     * Root panel built by buildMediaTab and registered as the tab; it is also the parent component
     * for the plugin's message, preview and chooser dialogs.
     */
    private JPanel mediaTab;
    /**
     * Holds the two table cards under the keys "karaoke" and "filler", which switchTab passes to
     * CardLayout.show.
     */
    private JPanel cardContainer;
    private JButton karaokeTabBtn;
    private JButton fillerTabBtn;
    private JTable karaokeTable;
    private JTable fillerTable;
    /**
     * Set by buildTableCard; loadData pushes fresh rows into both models at the same moment it
     * replaces the matching song lists.
     */
    private SongTableModel karaokeModel;
    private SongTableModel fillerModel;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    /**
     * The tab's filter box; showSearchReplace declares a local with the same name, which shadows
     * this field inside that method.
     */
    private JTextField searchField;
    /**
     * Tracks which card is visible; applySearch filters only that table, so each tab button
     * reapplies the current search text after switching.
     */
    private boolean showingKaraoke = true;
    private JTextField outputField;
    /**
     * Null, or a path that is no longer a directory, makes Rename Format work in place; the
     * chooser and the Clear button set it together with outputField.
     */
    private File outputFolder;

    /**
     * Backing lists indexed by model row; loadData replaces them on the event thread together with
     * the models so row indexes from convertRowIndexToModel stay valid.
     */
    private List<SongInfo> karaokeSongs = new ArrayList<>();
    private List<SongInfo> fillerSongs = new ArrayList<>();

    /** Suppresses the automatic reload on tab display while a batch operation runs */
    private volatile boolean suppressRefresh = false;

    @Override public String getId() { return "filemanagement"; }
    @Override public String getName() { return "File Management"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public String getAuthor() { return "QUP Karaoke"; }
    @Override public String getDescription() {
        return "Batch rename and re-import karaoke/filler songs";
    }

    @Override
    public void init(PluginContext ctx) {
        // Context and logger are stored first because buildMediaTab and the table builders call
        // into context while constructing the UI.
        this.context = ctx;
        this.log = ctx.getLogger();

        // Building the tab here also fills the table, model and label fields that the menu actions
        // and loadData rely on.
        mediaTab = buildMediaTab();
        context.registerMediaTab("File Mgmt", mediaTab);

        // Library menu entries for both the karaoke and filler lists
        context.registerLibraryMenu(LibraryTarget.BOTH, selected -> {
            // A null or empty selection yields null instead of a menu item; otherwise the captured
            // selection goes to removeFromLibrary, which copies it before its worker starts.
            if (selected == null || selected.isEmpty()) return null;
            JMenuItem item = new JMenuItem("Remove from library");
            item.addActionListener(e -> removeFromLibrary(selected));
            return item;
        });
        // Second factory for the disk-delete entry; deleteFromDisk asks for confirmation before
        // any file is touched.
        context.registerLibraryMenu(LibraryTarget.BOTH, selected -> {
            if (selected == null || selected.isEmpty()) return null;
            JMenuItem item = new JMenuItem("Delete from disk");
            item.addActionListener(e -> deleteFromDisk(selected));
            return item;
        });

        log.info("[FileManagement] Plugin initialized");
    }

    /**
     * No settings panel is offered; null is returned to the host.
     */
    @Override
    public JPanel getConfigPanel() { return null; }

    @Override
    public void shutdown() {
        log.info("[FileManagement] Plugin shutdown");
    }

    // ── UI: Media Tab ────────────────────────────────────────────────

    private JPanel buildMediaTab() {
        // Caps the preferred width at the parent's current width so a wide table cannot make the
        // tab ask for more room than its container has; for example a 1400-pixel preference inside
        // a 900-pixel parent reports 900. With no parent yet, the normal size is used.
        JPanel panel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension ps = super.getPreferredSize();
                Container p = getParent();
                if (p != null && ps.width > p.getWidth()) ps.width = p.getWidth();
                return ps;
            }
        };

        // Top panel: tabs + search on first row, output on second
        JPanel topPanel = new JPanel(new BorderLayout(4, 2));
        topPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // Tabs + search row
        JPanel tabsRow = new JPanel(new BorderLayout(8, 0));
        JPanel tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        // The karaoke button starts lit to match showingKaraoke being true and the karaoke card,
        // which is the first card added and so the one CardLayout shows first.
        karaokeTabBtn = makeLedButton("Karaoke", true);
        fillerTabBtn = makeLedButton("Filler", false);
        // Each button switches the visible card and then reapplies the search, since a row filter
        // lives on one table's sorter at a time.
        karaokeTabBtn.addActionListener(e -> { switchTab(true); applySearch(); });
        fillerTabBtn.addActionListener(e -> { switchTab(false); applySearch(); });
        tabBar.add(karaokeTabBtn);
        tabBar.add(fillerTabBtn);
        tabsRow.add(tabBar, BorderLayout.WEST);

        // Search field
        searchField = new JTextField(20);
        // Placeholder text is set only as a client property, so it appears only under a
        // look-and-feel that reads this key.
        searchField.putClientProperty("JTextField.placeholderText", "Search...");
        searchField.setToolTipText("Type to filter filenames");
        // Every insertion, removal or attribute change in the search text refilters the visible
        // table immediately.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { applySearch(); }
            @Override public void removeUpdate(DocumentEvent e) { applySearch(); }
            @Override public void changedUpdate(DocumentEvent e) { applySearch(); }
        });
        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        searchPanel.add(new JLabel("Search:"));
        searchPanel.add(searchField);
        tabsRow.add(searchPanel, BorderLayout.EAST);

        // Output + refresh row
        JPanel outputRow = new JPanel(new BorderLayout(4, 0));
        JLabel outputLabel = new JLabel("Output Folder (optional):");
        outputRow.add(outputLabel, BorderLayout.WEST);
        outputField = new JTextField(30);
        // Not editable, so the folder can only change through the chooser or the Clear button,
        // both of which keep outputFolder and this text in step.
        outputField.setEditable(false);
        outputField.setToolTipText("If set, Rename Format copies files here instead of renaming in-place");
        outputRow.add(outputField, BorderLayout.CENTER);
        JButton browseBtn = new JButton("Browse...");
        browseBtn.setMargin(new Insets(2, 8, 2, 8));
        browseBtn.addActionListener(e -> chooseOutputFolder());
        JButton clearBtn = new JButton("Clear");
        clearBtn.setMargin(new Insets(2, 8, 2, 8));
        // Clearing sets outputFolder to null, which sends Rename Format back to in-place renaming.
        clearBtn.addActionListener(e -> { outputFolder = null; outputField.setText(""); });
        JButton refreshBtn = new JButton("Refresh");
        refreshBtn.setMargin(new Insets(2, 8, 2, 8));
        // Reloads both lists from the database without waiting for the tab to be shown again.
        refreshBtn.addActionListener(e -> loadData());
        JPanel outputBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        outputBtns.add(browseBtn);
        outputBtns.add(clearBtn);
        outputBtns.add(refreshBtn);
        outputRow.add(outputBtns, BorderLayout.EAST);

        JPanel topContent = new JPanel(new BorderLayout());
        topContent.add(tabsRow, BorderLayout.NORTH);
        topContent.add(outputRow, BorderLayout.SOUTH);
        topPanel.add(topContent, BorderLayout.CENTER);

        panel.add(topPanel, BorderLayout.NORTH);

        // Table card container
        cardContainer = new JPanel(new CardLayout());
        // buildTableCard(false) creates and stores the karaoke table and model,
        // buildTableCard(true) the filler ones.
        cardContainer.add(buildTableCard(false), "karaoke");
        cardContainer.add(buildTableCard(true), "filler");
        panel.add(cardContainer, BorderLayout.CENTER);

        // Status bar
        JPanel statusBar = new JPanel(new BorderLayout(6, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 4));
        // A single space gives the label its text height before any status has been set.
        statusLabel = new JLabel(" ");
        statusLabel.setMinimumSize(new Dimension(0, 16));
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(220, 18));
        progressBar.setString("");
        statusBar.add(statusLabel, BorderLayout.CENTER);
        statusBar.add(progressBar, BorderLayout.EAST);
        panel.add(statusBar, BorderLayout.SOUTH);

        // Theme listener
        panel.addHierarchyListener(e -> {
            // Acts only when the panel has just become showing, not when it is hidden; each
            // appearance reapplies the panel theme and the host list style to both tables, then
            // reloads both lists.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && panel.isShowing()) {
                applyPanelTheme(panel);
                // Re-apply the shared list style each time the tab is shown
                if (karaokeTable != null) context.applyStandardListStyle(karaokeTable);
                if (fillerTable != null) context.applyStandardListStyle(fillerTable);
                // Skipped while a batch runs; each batch clears suppressRefresh and calls loadData
                // itself in its final event-thread step.
                if (!suppressRefresh) loadData();
            }
        });

        return panel;
    }

    /**
     * Builds one card and stores its table and model in the karaoke or filler fields chosen by
     * isFiller. The columns are path, filename and import format as SongTableModel defines them;
     * the path column takes whatever width the other two leave, with a 160-pixel floor, and is
     * refit whenever the scroll viewport is resized.
     */
    private JPanel buildTableCard(boolean isFiller) {
        SongTableModel model = new SongTableModel();
        JTable table = new JTable(model);
        // The auto-created sorter is a TableRowSorter, which applySearch casts to; because sorting
        // and filtering reorder rows, every action converts view rows to model rows before
        // indexing a song list.
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setFillsViewportHeight(true);

        // The host list style is applied before the resize mode, widths and renderers below, so
        // those settings are made after it.
        context.applyStandardListStyle(table);

        // With auto-resize off, columns keep their own widths and the scroll pane scrolls
        // horizontally when they exceed the view; fitPathColumn stretches the path column by hand
        // instead.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setResizingAllowed(true);

        TableColumnModel colModel = table.getColumnModel();
        // Initial widths; the path column is refit to the viewport below.
        colModel.getColumn(0).setPreferredWidth(300);
        colModel.getColumn(1).setPreferredWidth(400);
        colModel.getColumn(2).setPreferredWidth(280);

        // Right-align path, eliding from the front when it doesn't fit
        DefaultTableCellRenderer pathRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable tbl, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // A null path renders as empty text and, further down, gets no tooltip.
                String fullPath = value != null ? value.toString() : "";
                // Elide from the front if the cell is too narrow
                String display = fullPath;
                // Six pixels are set aside for cell padding; a width of zero or less, as before
                // the column is laid out, skips elision entirely.
                int colWidth = tbl.getColumnModel().getColumn(column).getWidth() - 6;
                java.awt.FontMetrics fm = tbl.getFontMetrics(tbl.getFont());
                if (colWidth > 0 && fm.stringWidth(fullPath) > colWidth) {
                    String ellipsis = "\u2026";
                    int ew = fm.stringWidth(ellipsis);
                    // Drops leading characters one at a time until the remaining tail plus the
                    // ellipsis fits, so the end of the path nearest the file stays visible; with a
                    // 100-pixel column the tail must end up no wider than 94 minus the ellipsis
                    // width.
                    int startIdx = 0;
                    while (startIdx < fullPath.length()
                            && fm.stringWidth(fullPath.substring(startIdx)) + ew > colWidth) {
                        startIdx++;
                    }
                    display = ellipsis + fullPath.substring(startIdx);
                }
                Component c = super.getTableCellRendererComponent(
                        tbl, display, isSelected, hasFocus, row, column);
                // The tooltip always carries the full path, even when the cell shows an elided
                // one.
                setToolTipText(fullPath.isEmpty() ? null : fullPath);
                // Selected rows keep the table's selection colours; other rows take the skin's
                // panel background and dimmed text colour on each render, so skin changes apply on
                // the next repaint.
                if (!isSelected) {
                    Map<String, Color> colors = context.getSkinColors();
                    c.setBackground(colors.get("panelBg"));
                    c.setForeground(colors.get("textDim"));
                }
                return c;
            }
        };
        // Right alignment pairs with front elision so the tail of the path sits at the cell's
        // right edge.
        pathRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        colModel.getColumn(0).setCellRenderer(pathRenderer);

        // Import format column: show the format label for the numeric code
        colModel.getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable tbl, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // Anything that is not an Integer, null included, is shown as format 0, which
                // formatToString maps to an empty label.
                int fmt = value instanceof Integer ? (Integer) value : 0;
                String text = formatToString(fmt);
                Component c = super.getTableCellRendererComponent(
                        tbl, text, isSelected, hasFocus, row, column);
                if (!isSelected) {
                    Map<String, Color> colors = context.getSkinColors();
                    c.setBackground(colors.get("panelBg"));
                    c.setForeground(colors.get("textDim"));
                }
                return c;
            }
        });

        // Right-click popup menu plus the shared list style toggle
        JPopupMenu popup = buildPopup(table, model, isFiller);
        // The host adds its list style entry to this popup before it is attached to the table.
        context.addListStyleToggle(popup);
        table.setComponentPopupMenu(popup);

        // Keep references
        if (isFiller) { fillerTable = table; fillerModel = model; }
        else { karaokeTable = table; karaokeModel = model; }

        // Wrap table in scrollpane so the viewport listener can be attached
        JPanel card = new JPanel(new BorderLayout());
        // The table sits directly in this scroll pane so the viewport width used by fitPathColumn
        // is the visible table width.
        JScrollPane sp = new JScrollPane(table);
        card.add(sp, BorderLayout.CENTER);

        // Recompute path column to fill the rest of the viewport when it resizes
        Runnable fitPathColumn = () -> {
            // Path width is viewport width minus the filename and format widths, floored at 160: a
            // 1000-pixel viewport with 400 and 280 for the others gives 320, while a 700-pixel
            // viewport gives 20, raised to 160, so the table becomes wider than the view and
            // scrolls.
            int viewW = sp.getViewport().getWidth();
            int filenameW = colModel.getColumn(1).getWidth();
            int formatW = colModel.getColumn(2).getWidth();
            int pathW = viewW - filenameW - formatW;
            pathW = Math.max(160, pathW);
            // Writes only when the width differs; both the preferred and the actual width are set
            // because auto-resize is off and the actual width is what the table paints with.
            if (pathW != colModel.getColumn(0).getWidth()) {
                colModel.getColumn(0).setPreferredWidth(pathW);
                colModel.getColumn(0).setWidth(pathW);
            }
        };
        // Refits on every viewport resize, for example when the window is resized or the user
        // drags a column.
        sp.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent e) {
                fitPathColumn.run();
            }
        });
        // Initial pass
        SwingUtilities.invokeLater(fitPathColumn);

        return card;
    }

    /**
     * Each row pairs a menu label with its format number as text. The same numbers drive
     * parseByFormat, buildFilename and buildSubdir, and formatToString maps a stored number back
     * to its label by matching the second element. Escaped backslashes mean each label starts with
     * a single backslash marking a folder level, and a second one in format 11 marks the extra
     * folder.
     */
    private static final String[][] FORMAT_LABELS = {
        {"\\DISC\\TRACK - ARTIST - TITLE.EXT", "1"},
        {"\\DISC\\TRACK - TITLE - ARTIST.EXT", "2"},
        {"\\DISC-TRACK - ARTIST - TITLE.EXT", "3"},
        {"\\DISC-TRACK - TITLE - ARTIST.EXT", "4"},
        {"\\ARTIST - TITLE.EXT", "5"},
        {"\\TITLE - ARTIST.EXT", "6"},
        {"\\TRACK - ARTIST - TITLE.EXT", "7"},
        {"\\TRACK - TITLE - ARTIST.EXT", "8"},
        {"\\ARTIST - TITLE (DISC-TRACK).EXT", "9"},
        {"\\TITLE - ARTIST (DISC-TRACK).EXT", "10"},
        {"\\ARTIST - ALBUM\\TRACK - TITLE.EXT", "11"},
    };

    /**
     * Builds the right-click menu: Import Format and Rename Format submenus with one item per
     * FORMAT_LABELS row in table order, then Manual Edit and the two removal entries. Listeners
     * capture this card's table, model and isFiller, so the same method serves both cards.
     */
    private JPopupMenu buildPopup(JTable table, SongTableModel model, boolean isFiller) {
        JPopupMenu popup = new JPopupMenu();

        JMenu importMenu = new JMenu("Import Format");
        importMenu.setToolTipText("Parse filename with selected format and import metadata to database");
        for (String[] fmt : FORMAT_LABELS) {
            JMenuItem item = new JMenuItem(fmt[0]);
            // The label's number is parsed once when the menu is built; each listener captures the
            // resulting int.
            int formatNum = Integer.parseInt(fmt[1]);
            item.addActionListener(e -> doImportFormat(table, model, formatNum, isFiller));
            importMenu.add(item);
        }
        popup.add(importMenu);

        JMenu renameMenu = new JMenu("Rename Format");
        renameMenu.setToolTipText("Rename file to selected format and update database entry");
        for (String[] fmt : FORMAT_LABELS) {
            JMenuItem item = new JMenuItem(fmt[0]);
            int formatNum = Integer.parseInt(fmt[1]);
            item.addActionListener(e -> doRenameFormat(table, model, formatNum, isFiller));
            renameMenu.add(item);
        }
        popup.add(renameMenu);

        popup.addSeparator();

        // Manual Edit — opens popup with filenames in a text editor
        JMenuItem manualItem = new JMenuItem("Manual Edit");
        manualItem.setToolTipText("Edit filenames in a text editor popup with search/replace");
        manualItem.addActionListener(e -> {
            // View rows are converted to model rows because sorting and filtering change the
            // order; the resulting list keeps the order in which rows are selected.
            int[] rows = table.getSelectedRows();
            if (rows.length == 0) { showMsg("No songs selected."); return; }
            List<SongInfo> src = isFiller ? fillerSongs : karaokeSongs;
            List<SongInfo> selected = new ArrayList<>();
            for (int r : rows) selected.add(src.get(table.convertRowIndexToModel(r)));
            doManualEdit(selected);
        });
        popup.add(manualItem);

        // ── Removal actions ──
        // Operate on the selected rows. Removing an entry from the library
        // leaves the file on disk. "Delete from disk" also deletes the media
        // file and any companion .cdg file.
        popup.addSeparator();
        JMenuItem removeFromLibraryItem = new JMenuItem("Remove from library");
        removeFromLibraryItem.setToolTipText(
                "Remove the selected entries from the library (files left on disk)");
        // Goes through selectedSongs, which converts view rows to model rows like the other
        // actions.
        removeFromLibraryItem.addActionListener(e -> doRemoveFromLibrary(table, isFiller));
        popup.add(removeFromLibraryItem);

        JMenuItem deleteFromDiskItem = new JMenuItem("Delete from disk");
        deleteFromDiskItem.setToolTipText(
                "Permanently delete the selected files from disk (and the library)");
        deleteFromDiskItem.addActionListener(e -> doDeleteFromDisk(table, isFiller));
        popup.add(deleteFromDiskItem);

        return popup;
    }

    /**
     * Maps the selected view rows to SongInfo objects through the model index; no selection gives
     * an empty list, which the removal methods report as "No songs selected.".
     */
    private List<SongInfo> selectedSongs(JTable table, boolean isFiller) {
        List<SongInfo> src = isFiller ? fillerSongs : karaokeSongs;
        List<SongInfo> out = new ArrayList<>();
        int[] rows = table.getSelectedRows();
        for (int r : rows) out.add(src.get(table.convertRowIndexToModel(r)));
        return out;
    }

    /** DB key for a filler entry (hash when present, else full path). */
    private static String fillerKey(SongInfo si) {
        // A null or empty hash falls back to the full path as the filler key.
        return (si.getHash() != null && !si.getHash().isEmpty())
                ? si.getHash() : si.getFullPath();
    }

    /** Remove one entry from the DB via the appropriate PluginContext call. */
    private boolean removeEntry(SongInfo si) {
        // Filler entries are removed by key; karaoke entries are removed only by hash, and one
        // without a hash returns false without calling the host.
        if (si.isFiller()) return context.removeFillerTrack(fillerKey(si));
        if (si.getHash() == null || si.getHash().isEmpty()) return false;
        return context.removeSongByHash(si.getHash());
    }

    private void doRemoveFromLibrary(JTable table, boolean isFiller) {
        removeFromLibrary(selectedSongs(table, isFiller));
    }

    /**
     * Shared by the popup entry and the host library menu. The selection is copied before the
     * worker starts, only entries whose removal returned true are counted, then the host library
     * is refreshed on the worker and this tab reloads on the event thread.
     */
    private void removeFromLibrary(List<SongInfo> selected) {
        if (selected == null || selected.isEmpty()) {
            showMsg("No songs selected.");
            return;
        }
        final List<SongInfo> songs = new ArrayList<>(selected);
        new Thread(() -> {
            int removed = 0;
            for (SongInfo si : songs) {
                if (removeEntry(si)) removed++;
            }
            // Called after all removals so the host library view reflects them before this tab
            // reloads its own lists.
            context.refreshMediaLibrary();
            final int rm = removed;
            SwingUtilities.invokeLater(() -> {
                loadData();
                setStatus("Removed " + rm + " from library");
            });
        }, "FileManagement-Remove").start();
    }

    private void doDeleteFromDisk(JTable table, boolean isFiller) {
        deleteFromDisk(selectedSongs(table, isFiller));
    }

    /**
     * Asks for confirmation on the calling thread, then deletes on a worker. deleteFilesFor's code
     * decides each count: 2 keeps the library entry because the file is still present, while 0 and
     * 1 both drop the entry so an entry whose file is gone leaves the library too.
     */
    private void deleteFromDisk(List<SongInfo> selected) {
        if (selected == null || selected.isEmpty()) {
            showMsg("No songs selected.");
            return;
        }
        final List<SongInfo> songs = new ArrayList<>(selected);
        int count = songs.size();
        // The message pluralises by count: one song reads "1 file", three read "3 files".
        if (!confirmTopMost("Delete from disk",
                "Permanently delete " + count + " file" + (count == 1 ? "" : "s")
                + " from disk?\nThis cannot be undone.")) return;

        new Thread(() -> {
            int ok = 0, missing = 0, failed = 0;
            for (SongInfo si : songs) {
                int r = deleteFilesFor(si);
                if (r == 2) { failed++; continue; }      // files present but not deleted
                removeEntry(si);                          // keeps DB consistent
                if (r == 0) ok++; else missing++;         // 0 deleted, 1 already gone
            }
            context.refreshMediaLibrary();
            final int o = ok, m = missing, f = failed;
            SwingUtilities.invokeLater(() -> {
                loadData();
                // Builds text such as "Deleted 4 file(s), 1 already missing", adding the missing
                // and failed parts only when their counts are above zero.
                StringBuilder msg = new StringBuilder("Deleted ").append(o).append(" file(s)");
                if (m > 0) msg.append(", ").append(m).append(" already missing");
                if (f > 0) msg.append(", ").append(f).append(" could not be deleted");
                setStatus(msg.toString());
            });
        }, "FileManagement-Delete").start();
    }

    /**
     * Delete the media file plus any companion .cdg file.
     * Returns 0 = the media file was deleted, 1 = nothing existed
     * (entry may be stale) or no local path, 2 = the file existed but could not be removed.
     */
    private int deleteFilesFor(SongInfo si) {
        String p = si.getFullPath();
        if (p == null || p.isEmpty() || p.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            return 1; // empty path or URL — no local file to delete
        }
        File media = new File(p);
        boolean existed = media.exists();
        // A file that does not exist counts as done here; otherwise the result of delete decides,
        // and existed is kept for the return code below.
        boolean mediaOk = !existed || media.delete();

        // Companion .cdg lyric file for compressed audio — same base name
        String lower = p.toLowerCase();
        // Only .mp3, .wav and .ogg paths get a companion lookup; the last four characters are cut
        // to form the base, so "Song.mp3" tries "Song.cdg" and "Song.CDG". The companion result
        // does not change the return code.
        if (lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".ogg")) {
            String base = p.substring(0, p.length() - 4);
            for (String ext : new String[]{".cdg", ".CDG"}) {
                File lyric = new File(base + ext);
                if (lyric.exists()) lyric.delete();
            }
        }

        // Checked after the companion step, so a stale entry still has any leftover .cdg removed.
        if (!existed) return 1;
        return mediaOk ? 0 : 2;
    }

    /**
     * Show a Yes/No warning confirmation as a modal, always-on-top dialog
     * that is raised before being shown.
     */
    private boolean confirmTopMost(String title, String message) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE,
                JOptionPane.YES_NO_OPTION);
        javax.swing.JDialog dlg = pane.createDialog(null, title);
        dlg.setAlwaysOnTop(true);
        dlg.setModal(true);         // and blocks input while it is open
        dlg.toFront();
        dlg.setVisible(true);       // blocks until a button is chosen
        dlg.dispose();
        // Only an Integer equal to YES_OPTION counts as consent; choosing No or closing the window
        // returns false.
        Object choice = pane.getValue();
        return choice instanceof Integer && (Integer) choice == JOptionPane.YES_OPTION;
    }

    // ── Import Format ────────────────────────────────────────────────
    // Parse filename with selected format → update DB metadata.
    // Files are NOT renamed on disk.

    private void doImportFormat(JTable table, SongTableModel model, int formatNum, boolean isFiller) {
        // Parses each selected filename with the chosen format, previews up to 12 results and, on
        // OK, writes the parsed fields on a worker. Files on disk are not touched; filler songs
        // get metadata updated in place, while karaoke songs are removed by hash and re-imported
        // with the parsed fields and the format number.
        int[] sel = table.getSelectedRows();
        if (sel.length == 0) { showMsg("No songs selected."); return; }
        List<SongInfo> src = isFiller ? fillerSongs : karaokeSongs;
        List<SongInfo> selected = new ArrayList<>();
        for (int r : sel) selected.add(src.get(table.convertRowIndexToModel(r)));

        StringBuilder preview = new StringBuilder();
        preview.append("Import ").append(selected.size()).append(" song(s) using format type ").append(formatNum).append(":\n\n");
        // The preview lists at most 12 songs; with 20 selected, 12 are shown followed by "... and
        // 8 more.".
        int max = Math.min(selected.size(), 12);
        for (int i = 0; i < max; i++) {
            SongInfo si = selected.get(i);
            // Preview and worker call parseByFormat with the same filename, folder and format, so
            // the preview shows the values the worker sends.
            String[] parsed = parseByFormat(si.getFilename(), si.getPath(), formatNum);
            preview.append(si.getFilename()).append("\n");
            preview.append("  CDID: ").append(parsed[0]);
            preview.append("  Track: ").append(parsed[1]);
            preview.append("  Artist: ").append(parsed[2]);
            preview.append("  Title: ").append(parsed[3]).append("\n\n");
        }
        if (selected.size() > max) preview.append("... and ").append(selected.size() - max).append(" more.\n");

        JTextArea previewArea = new JTextArea(preview.toString());
        previewArea.setEditable(false);
        previewArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane sp = new JScrollPane(previewArea);
        sp.setPreferredSize(new Dimension(620, 400));

        int opt = JOptionPane.showConfirmDialog(mediaTab, sp, "Import Format Preview",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (opt != JOptionPane.OK_OPTION) return;

        setStatus("Importing...");
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        // Set before the worker starts and cleared only in its final event-thread step, so showing
        // the tab mid-batch does not trigger a reload.
        suppressRefresh = true;

        new Thread(() -> {
            int ok = 0, fail = 0;
            for (int i = 0; i < selected.size(); i++) {
                SongInfo si = selected.get(i);
                // Progress is posted before each item is processed, so the bar reads 100% while
                // the last item is still running.
                updateProgress(i + 1, selected.size());
                String[] parsed = parseByFormat(si.getFilename(), si.getPath(), formatNum);
                String pCdid = parsed[0], pTrack = parsed[1], pArtist = parsed[2], pTitle = parsed[3];
                // parseByFormat returns five elements; the fifth is the album text, non-empty only
                // for format 11.
                String pAlbumExtra = parsed.length > 4 ? parsed[4] : "";
                String cdid = pCdid;
                // Disc and track are joined into one CDID: disc "ABC12" with track "05" gives
                // "ABC12 - 05", no disc gives "05", and no track keeps the disc alone.
                if (!pTrack.isEmpty()) cdid = pCdid.isEmpty() ? pTrack : pCdid + " - " + pTrack;
                String path = si.getFullPath();
                boolean success;
                // For filler, empty parsed artist, title and album go to the host as null, and the
                // last argument is always null.
                if (si.isFiller()) {
                    // Filler: update metadata in place
                    success = context.updateFillerMetadata(
                            fillerKey(si),
                            pArtist.isEmpty() ? null : pArtist,
                            pTitle.isEmpty() ? null : pTitle,
                            pAlbumExtra.isEmpty() ? null : pAlbumExtra, null);
                } else {
                    // Full re-import for karaoke
                    if (si.getHash() != null && !si.getHash().isEmpty())
                        context.removeSongByHash(si.getHash());
                    // The old karaoke entry is removed by hash before the re-import; an entry
                    // without a hash is re-imported without any removal. The success count follows
                    // reimportSong's result.
                    success = context.reimportSong(path, pArtist, pTitle, cdid, formatNum);
                }
                if (success) ok++; else fail++;
            }
            final int o = ok, f = fail;
            SwingUtilities.invokeLater(() -> {
                // Cleared on the event thread before loadData, so this reload and later tab shows
                // proceed normally.
                suppressRefresh = false;
                context.refreshFileList();
                progressBar.setValue(100); progressBar.setString("Done");
                setStatus("Imported " + o + " song(s)" + (f > 0 ? ", " + f + " failed" : ""));
                loadData();
            });
        }, "FileManagement-Import").start();
    }

    // ── Rename Format ────────────────────────────────────────────────
    // Generate new filename in selected template → rename file on disk →
    // update DB with new filename. Optional output folder: copy instead.

    private void doRenameFormat(JTable table, SongTableModel model, int formatNum, boolean isFiller) {
        // Builds new names from the stored metadata rather than the current filename, using
        // UNKNOWN, 00 and Unknown for a blank disc, track, artist or title. In place, files move
        // within their current folder plus any format subfolder; with an output folder they are
        // copied there and the originals stay. Karaoke entries are then re-imported at the new
        // path, while filler entries are only removed when moved in place.
        int[] sel = table.getSelectedRows();
        if (sel.length == 0) { showMsg("No songs selected."); return; }
        List<SongInfo> src = isFiller ? fillerSongs : karaokeSongs;
        List<SongInfo> selected = new ArrayList<>();
        for (int r : sel) selected.add(src.get(table.convertRowIndexToModel(r)));
        // A folder that was chosen but is no longer a directory also falls back to in-place
        // renaming.
        final boolean inPlace = (outputFolder == null || !outputFolder.isDirectory());
        // Captured once so changing the output folder while the worker runs does not affect it.
        final File outDir = outputFolder;

        String desc = inPlace ? "IN-PLACE (original files will be renamed)"
                : "to: " + outputFolder.getAbsolutePath();
        StringBuilder preview = new StringBuilder();
        preview.append("Rename ").append(selected.size()).append(" song(s) ").append(desc).append("\n");
        preview.append("Format type ").append(formatNum).append(":\n\n");
        int max = Math.min(selected.size(), 12);
        for (int i = 0; i < max; i++) {
            SongInfo si = selected.get(i);
            // The preview uses the same fallbacks as the worker so the shown names match the ones
            // built later.
            String nCdid = safe(si.getCDID(), "UNKNOWN");
            String nTrack = safe(si.getTrackNr(), "00");
            String nArtist = safe(si.getArtist(), "Unknown");
            String nTitle = safe(si.getTitle(), "Unknown");
            // Preview the path relative to the destination folder = subdir + filename.
            String newBase = buildFilename(nCdid, nTrack, nArtist, nTitle, formatNum);
            String subdir = buildSubdir(nCdid, nArtist, formatNum);
            String ext = si.getExtension() != null && !si.getExtension().isEmpty()
                    ? "." + si.getExtension() : "";
            // Format 1 with disc "ABC12", track "03", artist "Band", title "Song" and extension
            // "mp4" previews as ABC12, the platform separator, then "03 - Band - Song.mp4".
            String relPath = (subdir.isEmpty() ? "" : subdir + File.separator)
                    + newBase + ext;
            preview.append(si.getFilename()).append("\n");
            preview.append("  -> ").append(relPath).append("\n\n");
        }
        if (selected.size() > max) preview.append("... and ").append(selected.size() - max).append(" more.\n");

        JTextArea previewArea = new JTextArea(preview.toString());
        previewArea.setEditable(false);
        previewArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane sp = new JScrollPane(previewArea);
        sp.setPreferredSize(new Dimension(620, 400));

        int opt = JOptionPane.showConfirmDialog(mediaTab, sp, "Rename Format Preview",
                JOptionPane.OK_CANCEL_OPTION,
                inPlace ? JOptionPane.WARNING_MESSAGE : JOptionPane.PLAIN_MESSAGE);
        if (opt != JOptionPane.OK_OPTION) return;

        setStatus("Renaming...");
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        suppressRefresh = true;

        new Thread(() -> {
            int ok = 0, fail = 0;
            for (int i = 0; i < selected.size(); i++) {
                SongInfo si = selected.get(i);
                updateProgress(i + 1, selected.size());
                try {
                    File srcFile = new File(si.getFullPath());
                    // A missing source counts as a failure and is skipped before any folder is
                    // created.
                    if (!srcFile.exists()) { log.warning("[FileManagement] Source not found: " + srcFile); fail++; continue; }

                    String nCdid = safe(si.getCDID(), "UNKNOWN");
                    String nTrack = safe(si.getTrackNr(), "00");
                    String nArtist = safe(si.getArtist(), "Unknown");
                    String nTitle = safe(si.getTitle(), "Unknown");
                    String ext = si.getExtension() != null ? si.getExtension() : "";

                    String newName = buildFilename(nCdid, nTrack, nArtist, nTitle, formatNum);
                    String subdir = buildSubdir(nCdid, nArtist, formatNum);

                    File destDir;
                    if (inPlace) {
                        // Keep file in its current directory, but still create
                        // any subdir the format dictates (the disc folder)
                        destDir = srcFile.getParentFile();
                        // The format's subfolder is made beside the file, so an in-place format 1
                        // rename of a file in /music ends up in /music/ABC12 for disc "ABC12".
                        if (!subdir.isEmpty()) {
                            destDir = new File(destDir, sanitize(subdir));
                            destDir.mkdirs();
                        }
                    } else {
                        // Output mode places files under the chosen folder, inside the format's
                        // subfolder when it has one.
                        destDir = subdir.isEmpty() ? outDir
                                : new File(outDir, sanitize(subdir));
                        destDir.mkdirs();
                    }

                    File destFile;
                    // ZIP packages are unpacked, their members renamed and repacked by
                    // renameZipContents; the extension test ignores case.
                    if (ext.equalsIgnoreCase("zip")) {
                        destFile = renameZipContents(srcFile, destDir, newName, inPlace);
                    } else {
                        destFile = new File(destDir,
                                sanitize(newName) + "." + ext);
                        // An existing target other than the source itself is a failure, so neither
                        // a rename nor a copy replaces another file; an unchanged name passes
                        // because the two paths are equal.
                        if (destFile.exists() && !destFile.getAbsolutePath().equals(srcFile.getAbsolutePath())) {
                            log.warning("[FileManagement] Rename: target exists: " + destFile);
                            fail++;
                            continue;
                        }
                        if (inPlace) {
                            // renameTo reports failure by returning false rather than throwing, so
                            // it is logged and counted here.
                            if (!srcFile.renameTo(destFile)) {
                                log.warning("[FileManagement] Rename failed: " + srcFile + " -> " + destFile);
                                fail++;
                                continue;
                            }
                        } else {
                            // Copy mode leaves the source file where it is; REPLACE_EXISTING lets
                            // the copy proceed when the target check above passed because the
                            // paths were equal.
                            java.nio.file.Files.copy(srcFile.toPath(), destFile.toPath(),
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                    }

                    // renameZipContents returns null when it cannot produce the archive, which is
                    // counted here as a failure.
                    if (destFile == null || !destFile.exists()) { fail++; continue; }

                    // Remove old DB entry, re-insert with new path + metadata
                    if (si.isFiller()) {
                        // No re-import for filler: drop the entry a move left stale
                        if (inPlace) removeEntry(si);
                        ok++;
                        continue;
                    }
                    // Karaoke entries are dropped by hash in both modes before being re-imported
                    // at the destination path.
                    if (si.getHash() != null && !si.getHash().isEmpty())
                        context.removeSongByHash(si.getHash());
                    String importCdid = nCdid;
                    // The fallback track "00" is left out, so a song without a track imports with
                    // just the disc, while track "03" gives "ABC12 - 03".
                    if (!nTrack.isEmpty() && !"00".equals(nTrack)) importCdid = nCdid + " - " + nTrack;
                    context.reimportSong(destFile.getAbsolutePath(), nArtist, nTitle, importCdid, formatNum);
                    ok++;
                } catch (Exception ex) {
                    // Any exception, including a failed copy or ZIP I/O, is logged and counted for
                    // that song so the rest of the batch continues.
                    log.warning("[FileManagement] Rename error: " + ex);
                    fail++;
                }
            }
            final int o = ok, f = fail;
            SwingUtilities.invokeLater(() -> {
                suppressRefresh = false;
                context.refreshFileList();
                progressBar.setValue(100); progressBar.setString("Done");
                setStatus("Renamed " + o + " song(s)" + (f > 0 ? ", " + f + " failed" : ""));
                loadData();
            });
        }, "FileManagement-Rename").start();
    }

    /** Rename ZIP contents to match, re-zip into destDir. If inPlace, delete original. */
    private File renameZipContents(File zipFile,
            File destDir, String baseName, boolean inPlace) throws IOException {
        // Unpacks the archive into a new temp folder without its inner folders, renames each
        // member to baseName plus its own lower-cased extension, and packs them into destDir as
        // baseName.zip. Returns null when the temp folder cannot be listed or when a different
        // archive already has the target name; the finally block deletes the temp folder in every
        // case.
        java.nio.file.Path tempDir = java.nio.file.Files.createTempDirectory("qup_fm_");
        try {
            // Extract all entries
            try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
                    new java.io.FileInputStream(zipFile))) {
                java.util.zip.ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        // Flatten — don't carry inner folder structure
                        String entryName = entry.getName();
                        // Keeps only the part after the last forward or back slash, so "disc/05
                        // song.cdg" is extracted as "05 song.cdg".
                        int slash = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
                        if (slash >= 0) entryName = entryName.substring(slash + 1);
                        File outFile = tempDir.resolve(entryName).toFile();
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile)) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = zin.read(buf)) > 0) fos.write(buf, 0, len);
                        }
                        zin.closeEntry();
                    }
                }
            }

            // Rename each extracted file to match the new base name
            File[] contents = tempDir.toFile().listFiles();
            if (contents == null) return null;
            String safeBase = sanitize(baseName);
            for (File f : contents) {
                String oldName = f.getName();
                String ext = "";
                int dot = oldName.lastIndexOf('.');
                // The extension keeps its dot and is lower-cased, so "Track.MP3" gives ".mp3"; a
                // name without a dot, or with only a leading one, gets no extension.
                if (dot > 0) ext = oldName.substring(dot).toLowerCase();
                // Members share one base name, so an .mp3 and a .cdg become safeBase.mp3 and
                // safeBase.cdg.
                File newFile = tempDir.resolve(safeBase + ext).toFile();
                // A member already carrying the target name is left as it is.
                if (!f.equals(newFile)) f.renameTo(newFile);
            }

            // Re-zip
            File destZip = new File(destDir, safeBase + ".zip");
            // Checked after extraction, so when the name is unchanged the source archive can be
            // rewritten over itself.
            if (destZip.exists() && !destZip.getAbsolutePath().equals(zipFile.getAbsolutePath())) return null;
            File[] renamed = tempDir.toFile().listFiles();
            try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(
                    new java.io.FileOutputStream(destZip))) {
                if (renamed != null) {
                    for (File f : renamed) {
                        zos.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                        try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = fis.read(buf)) > 0) zos.write(buf, 0, len);
                        }
                        zos.closeEntry();
                    }
                }
            }

            // Delete original if in-place
            if (inPlace && !zipFile.getAbsolutePath().equals(destZip.getAbsolutePath())) {
                zipFile.delete();
            }
            return destZip;
        } finally {
            // Clean temp dir
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(tempDir)) {
                // Reverse order visits each folder's contents before the folder, so files are
                // deleted before the folder holding them, which is deleted last.
                walk
                        .sorted(java.util.Comparator.reverseOrder())
                        .map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            } catch (IOException ignored) {}
        }
    }

    // ── Filename Parser ──────────────────────────────────────────────

    /**
     * Parse a filename into fields based on the selected import format.
     * @return {@code String[]{cdid, trackNr, artist, title, albumExtra}}.
     *         albumExtra is non-empty only for format 11, where the
     *         artist and album come from the directory name.
     */
    private String[] parseByFormat(String filename, String dirPath, int formatNum) {
        String base = filename;
        int dot = base.lastIndexOf('.');
        // Only the last extension is stripped and a leading dot is kept: "a.b.mp3" becomes "a.b",
        // while ".hidden" stays whole.
        if (dot > 0) base = base.substring(0, dot);

        String cdid = "";
        String trackNr = "";
        String artist = "";
        String title = "";
        String albumExtra = "";

        // In every listed format a name that does not match the pattern becomes the title with the
        // other fields empty; an unlisted number matches no case and returns five empty strings.
        switch (formatNum) {
            case 1:
            case 2: {
                // Formats 1 and 2 take the disc from the name of the folder holding the file, so a
                // dirPath ending in "ABC12" gives disc "ABC12".
                if (dirPath != null && !dirPath.isEmpty()) {
                    cdid = new File(dirPath).getName();
                }
                // The track must be leading digits, and the lazy middle group splits at the next
                // dash: "03 - A - B - C" gives track "03", artist "A" and title "B - C" for format
                // 1.
                Matcher m = Pattern.compile("^(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) {
                    trackNr = m.group(1).trim();
                    if (formatNum == 1) { artist = m.group(2).trim(); title = m.group(3).trim(); }
                    else { title = m.group(2).trim(); artist = m.group(3).trim(); }
                } else { title = base; }
                break;
            }
            case 3:
            case 4: {
                // The disc is the shortest text before a dash followed by digits and another dash:
                // "ABC12-05 - Band - Song" gives disc "ABC12", track "05", artist "Band", title
                // "Song" for format 3.
                Matcher m = Pattern.compile("^(.+?)\\s*-\\s*(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) {
                    cdid = m.group(1).trim(); trackNr = m.group(2).trim();
                    if (formatNum == 3) { artist = m.group(3).trim(); title = m.group(4).trim(); }
                    else { title = m.group(3).trim(); artist = m.group(4).trim(); }
                } else { title = base; }
                break;
            }
            case 5: {
                // Splits at the first dash: "Band - Song" gives artist "Band" and title "Song",
                // and any later dashes stay in the title.
                Matcher m = Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) { artist = m.group(1).trim(); title = m.group(2).trim(); }
                else { title = base; }
                break;
            }
            case 6: {
                // Same split as format 5 with the two fields swapped.
                Matcher m = Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) { title = m.group(1).trim(); artist = m.group(2).trim(); }
                else { title = base; }
                break;
            }
            case 7:
            case 8: {
                // Same pattern as formats 1 and 2 but without reading the folder name, so the disc
                // stays empty.
                Matcher m = Pattern.compile("^(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(base);
                if (m.matches()) {
                    trackNr = m.group(1).trim();
                    if (formatNum == 7) { artist = m.group(2).trim(); title = m.group(3).trim(); }
                    else { title = m.group(2).trim(); artist = m.group(3).trim(); }
                } else { title = base; }
                break;
            }
            case 9:
            case 10: {
                // The trailing disc and track may sit in round or square brackets: "Band - Song
                // (ABC12-05)" gives artist "Band", title "Song", disc "ABC12" and track "05" for
                // format 9.
                Matcher m = Pattern.compile(
                        "^(.+?)\\s*-\\s*(.+?)\\s*[\\(\\[]\\s*(.+?)\\s*-\\s*(\\d+)\\s*[\\)\\]]\\s*$"
                ).matcher(base);
                if (m.matches()) {
                    cdid = m.group(3).trim(); trackNr = m.group(4).trim();
                    if (formatNum == 9) { artist = m.group(1).trim(); title = m.group(2).trim(); }
                    else { title = m.group(1).trim(); artist = m.group(2).trim(); }
                } else {
                    // Without a bracketed disc and track, falls back to a plain two-part split
                    // that leaves disc and track empty.
                    Matcher m2 = Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(base);
                    if (m2.matches()) {
                        if (formatNum == 9) { artist = m2.group(1).trim(); title = m2.group(2).trim(); }
                        else { title = m2.group(1).trim(); artist = m2.group(2).trim(); }
                    } else { title = base; }
                }
                break;
            }
            case 11: {
                // Format 11: \ARTIST - ALBUM\TRACK - TITLE.EXT
                // Artist + album come from the directory name
                String parentDir = dirPath != null && !dirPath.isEmpty()
                        ? new File(dirPath).getName() : "";
                // A folder named "Band - Album" gives artist "Band" and album "Album"; a folder
                // name without a dash, or an empty dirPath, leaves both empty.
                Matcher dm = Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(parentDir);
                if (dm.matches()) {
                    artist = dm.group(1).trim();
                    albumExtra = dm.group(2).trim(); // album title
                }
                // Filename: TRACK - TITLE
                Matcher fm = Pattern.compile("^(\\d+)\\s*-\\s*(.+)$").matcher(base);
                // "07 - Song" gives track "07" and title "Song"; any other name becomes the title.
                if (fm.matches()) { trackNr = fm.group(1).trim(); title = fm.group(2).trim(); }
                else { title = base; }
                break;
            }
        }
        return new String[]{cdid, trackNr, artist, title, albumExtra};
    }

    // ── Filename Builder (templates) ─────────────────────────────────

    /**
     * Build a filename (without extension) for the given format number.
     * Unknown formats fall back to {@code Artist - Title}.
     */
    private String buildFilename(String cdid, String track, String artist, String title,
            int formatNum) {
        // Every part goes through sanitize first, so a blank part becomes "Unknown" and reserved
        // characters become underscores: format 3 with disc "ABC12", track "05", artist "A/B" and
        // title "Song" gives "ABC12-05 - A_B - Song".
        String a = sanitize(artist);
        String t = sanitize(title);
        String c = sanitize(cdid);
        String tr = sanitize(track);
        switch (formatNum) {
            case 1: return tr + " - " + a + " - " + t;
            case 2: return tr + " - " + t + " - " + a;
            case 3: return c + "-" + tr + " - " + a + " - " + t;
            case 4: return c + "-" + tr + " - " + t + " - " + a;
            case 5: return a + " - " + t;
            case 6: return t + " - " + a;
            // Formats 7 and 8 produce the same names as 1 and 2; only buildSubdir tells them
            // apart, by giving 1 and 2 a disc folder.
            case 7: return tr + " - " + a + " - " + t;
            case 8: return tr + " - " + t + " - " + a;
            case 9: return a + " - " + t + " (" + c + "-" + tr + ")";
            case 10: return t + " - " + a + " (" + c + "-" + tr + ")";
            // Format 11 keeps artist and album in the folder from buildSubdir, so the name holds
            // only track and title.
            case 11: return tr + " - " + t;
            default: return a + " - " + t;
        }
    }

    /**
     * Returns the sub-directory name implied by the chosen format, or
     * empty string for formats that don't use one. Formats 1 and 2
     * organise files under the disc name ("UNKNOWN" when missing),
     * format 11 under "ARTIST - ALBUM", the disc standing for the album.
     */
    private String buildSubdir(String cdid, String artist, int formatNum) {
        switch (formatNum) {
            case 1:
            case 2:
                // The disc is returned unsanitized; the rename worker sanitizes the subfolder
                // before creating it, while the preview shows it as is.
                return (cdid == null || cdid.isEmpty()) ? "UNKNOWN" : cdid;
            case 11:
                // With the disc standing for the album, artist "Band" and disc "Album" give "Band
                // - Album"; the worker's second sanitize leaves this unchanged.
                return sanitize(artist) + " - " + sanitize(cdid);
            default:
                return "";
        }
    }

    /**
     * Null or blank input becomes "Unknown"; otherwise the trimmed text has each of \ / : * ? " <
     * > | replaced by an underscore, so "a/b: c?" becomes "a_b_ c_".
     */
    private String sanitize(String name) {
        if (name == null || name.trim().isEmpty()) return "Unknown";
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Returns s untrimmed when it has any non-space content, otherwise the default: "  " gives the
     * default, while " x " is returned as " x ".
     */
    private String safe(String s, String def) {
        return (s != null && !s.trim().isEmpty()) ? s : def;
    }

    // ── Tab switching ────────────────────────────────────────────────

    private void switchTab(boolean toKaraoke) {
        // Keeps showingKaraoke in step with the visible card so applySearch filters the table the
        // user sees.
        showingKaraoke = toKaraoke;
        styleLed(karaokeTabBtn, toKaraoke);
        styleLed(fillerTabBtn, !toKaraoke);
        ((CardLayout) cardContainer.getLayout()).show(cardContainer, toKaraoke ? "karaoke" : "filler");
    }

    private JButton makeLedButton(String text, boolean active) {
        JButton btn = new JButton(text);
        btn.setFocusPainted(false);
        btn.setMargin(new Insets(4, 14, 4, 14));
        styleLed(btn, active);
        return btn;
    }

    /**
     * The active look is an opaque blue button with white text and no border; the inactive look
     * takes the look-and-feel button colours, turns opacity off and shows the border again.
     */
    private void styleLed(JButton btn, boolean active) {
        if (active) {
            btn.setBackground(new Color(0, 120, 215));
            btn.setForeground(Color.WHITE);
            btn.setOpaque(true);
            btn.setBorderPainted(false);
        } else {
            btn.setBackground(UIManager.getColor("Button.background"));
            btn.setForeground(UIManager.getColor("Button.foreground"));
            btn.setOpaque(false);
            btn.setBorderPainted(true);
        }
    }

    // ── Load Data (async) ────────────────────────────────────────────

    private void loadData() {
        // Queries both lists off the event thread, then on the event thread replaces the backing
        // lists and models together, keeping each list aligned with its model rows. Called when
        // the tab is shown, from Refresh, and at the end of every batch and removal.
        setStatus("Loading songs...");
        progressBar.setIndeterminate(true);
        new Thread(() -> {
            try {
                // false asks for karaoke songs and true for filler songs, matching where each
                // result is stored below.
                List<SongInfo> k = context.queryAllSongs(false);
                List<SongInfo> f = context.queryAllSongs(true);
                SwingUtilities.invokeLater(() -> {
                    // Assigned on the event thread, where the popup actions read these lists.
                    karaokeSongs = k;
                    fillerSongs = f;
                    karaokeModel.setData(k);
                    fillerModel.setData(f);
                    progressBar.setIndeterminate(false);
                    setStatus(k.size() + " karaoke, " + f.size() + " filler songs loaded");
                });
            } catch (Exception ex) {
                // A failure in either query leaves the previous lists and table contents in place
                // and only reports the error.
                log.severe("[FileManagement] Load error: " + ex);
                SwingUtilities.invokeLater(() -> {
                    progressBar.setIndeterminate(false);
                    setStatus("Error loading songs");
                });
            }
        }, "FileManagement-Load").start();
    }

    // ── Output Folder ────────────────────────────────────────────

    private void chooseOutputFolder() {
        // Opens the host folder chooser at the current folder when one is set; a null result keeps
        // the previous choice and text.
        File folder = context.openFolder(mediaTab,
                "Select Output Folder for Renamed Files",
                outputFolder != null ? outputFolder.getAbsolutePath() : null);
        if (folder != null) {
            outputFolder = folder;
            outputField.setText(outputFolder.getAbsolutePath());
        }
    }

    // ── Search/Filter ─────────────────────────────────────────────────

    private void applySearch() {
        // Filters only the visible table; setAutoCreateRowSorter installed a TableRowSorter, which
        // is why the cast holds.
        JTable table = showingKaraoke ? karaokeTable : fillerTable;
        if (table == null) return;
        @SuppressWarnings("unchecked")
        TableRowSorter<SongTableModel> sorter =
                (TableRowSorter<SongTableModel>) table.getRowSorter();
        if (sorter == null) return;
        String text = searchField.getText().trim();
        // Filter on the path (0) and filename (1) columns
        if (text.isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            // The text is quoted so characters such as "(" match literally, and (?i) ignores case;
            // only columns 0 and 1 are searched, so "abc" matches "ABC12" in a path or filename.
            sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), 0, 1));
        }
    }

    // ── Theme ────────────────────────────────────────────────────

    private void applyTableTheme(JTable table) {
        Map<String, Color> c = context.getSkinColors();
        int fontSize = context.getListFontSize();
        table.setBackground(c.get("panelBg"));
        table.setForeground(c.get("textPrimary"));
        table.setGridColor(c.get("panelBorder"));
        table.setSelectionBackground(c.get("accent"));
        table.setSelectionForeground(Color.WHITE);
        table.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        // Row height follows the list font size plus 6 pixels, so a 12-point list gives 18-pixel
        // rows.
        table.setRowHeight(fontSize + 6);
        table.setShowGrid(false);
        table.setShowHorizontalLines(true);
        if (table.getTableHeader() != null) {
            table.getTableHeader().setBackground(c.get("panelBgDark"));
            table.getTableHeader().setForeground(c.get("textPrimary"));
        }
    }

    /**
     * Sets the skin's panel background on the panel and its direct JPanel children only; panels
     * nested deeper keep their own background.
     */
    private void applyPanelTheme(JPanel panel) {
        Color bg = context.getSkinColors().get("panelBg");
        panel.setBackground(bg);
        for (Component comp : panel.getComponents())
            if (comp instanceof JPanel) comp.setBackground(bg);
    }

    private void setStatus(String text) { statusLabel.setText(text); }

    private void showMsg(String msg) {
        JOptionPane.showMessageDialog(mediaTab, msg, "File Management", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Computed on the worker and posted to the event thread; total is the selection size, which is
     * never zero because every batch returns early on an empty selection. Item 3 of 8 gives 37%.
     */
    private void updateProgress(int current, int total) {
        int pct = (int) ((current * 100.0) / total);
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(pct);
            progressBar.setString(pct + "%");
        });
    }

    // ── Manual Edit ──────────────────────────────────────────────

    /** Open a popup with all selected filenames in an editable text area. */
    private void doManualEdit(List<SongInfo> selected) {
        // Build the text area content — one filename per line
        StringBuilder lines = new StringBuilder();
        // Shows the selected filenames one per line, in selection order. After Update, blank lines
        // are dropped and trimmed lines are paired with songs by position, so the count must match
        // exactly. Changed files are renamed inside their own folder; karaoke songs are then
        // removed by hash and re-imported with the fields and format found by autoParse, while
        // filler songs only have their old entry removed.
        for (SongInfo si : selected) lines.append(si.getFilename()).append("\n");

        JTextArea editArea = new JTextArea(lines.toString());
        editArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
        editArea.setLineWrap(false);
        // The editor grows with the selection plus two spare rows, up to 30: five songs give seven
        // rows and forty give thirty.
        editArea.setRows(Math.min(selected.size() + 2, 30));
        editArea.setColumns(60);

        JScrollPane sp = new JScrollPane(editArea);
        sp.setPreferredSize(new Dimension(650, 450));

        // Search/replace toolbar
        JPanel srBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        JButton searchBtn = new JButton("Search & Replace");
        searchBtn.addActionListener(e -> showSearchReplace(editArea));
        srBar.add(searchBtn);

        JPanel dialogPanel = new JPanel(new BorderLayout(0, 4));
        dialogPanel.add(srBar, BorderLayout.NORTH);
        dialogPanel.add(sp, BorderLayout.CENTER);
        JLabel hint = new JLabel("One filename per line. Line count must match selection ("
                + selected.size() + " files).");
        hint.setFont(hint.getFont().deriveFont(Font.ITALIC, 11f));
        hint.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 0));
        dialogPanel.add(hint, BorderLayout.SOUTH);

        int opt = JOptionPane.showOptionDialog(mediaTab, dialogPanel, "Manual Edit",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                new String[]{"Update", "Cancel"}, "Update");
        // Index 0 is Update; Cancel or closing the dialog returns another value and discards all
        // edits.
        if (opt != 0) return;

        // Parse edited lines
        String[] newLines = editArea.getText().split("\n", -1);
        // Limit -1 keeps trailing empty pieces after the split, which the blank-line filter then
        // drops with any others.
        List<String> cleanLines = new ArrayList<>();
        for (String line : newLines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) cleanLines.add(trimmed);
        }

        // A mismatch aborts the whole batch before any file is renamed.
        if (cleanLines.size() != selected.size()) {
            showMsg("Line count (" + cleanLines.size() + ") doesn't match selection ("
                    + selected.size() + ").\nNo changes made.");
            return;
        }

        // Check for changes
        boolean hasChanges = false;
        // Stops at the first difference; an edit that only adds surrounding spaces counts as no
        // change because the lines were trimmed.
        for (int i = 0; i < selected.size(); i++) {
            if (!cleanLines.get(i).equals(selected.get(i).getFilename())) {
                hasChanges = true; break;
            }
        }
        if (!hasChanges) { setStatus("No changes detected."); return; }

        setStatus("Updating...");
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        suppressRefresh = true;

        new Thread(() -> {
            int ok = 0, skipped = 0, fail = 0;
            for (int i = 0; i < selected.size(); i++) {
                SongInfo si = selected.get(i);
                String newName = cleanLines.get(i);
                updateProgress(i + 1, selected.size());

                // Unchanged lines are counted apart from failures and reported as "unchanged" in
                // the final status.
                if (newName.equals(si.getFilename())) { skipped++; continue; }

                try {
                    File srcFile = new File(si.getFullPath());
                    // The new name is resolved against the source file's own folder.
                    File destFile = new File(srcFile.getParent(), newName);

                    if (!srcFile.exists()) {
                        log.warning("[FileManagement] Manual edit: not found: " + srcFile);
                        fail++;
                        continue;
                    }
                    if (destFile.exists() && !destFile.getAbsolutePath().equals(srcFile.getAbsolutePath())) {
                        log.warning("[FileManagement] Manual edit: target exists: " + destFile);
                        fail++;
                        continue;
                    }
                    if (!srcFile.renameTo(destFile)) {
                        log.warning("[FileManagement] Manual edit: rename failed: " + srcFile + " -> " + destFile);
                        fail++;
                        continue;
                    }

                    // Remove old DB entry (no re-import for filler)
                    if (si.isFiller()) { removeEntry(si); ok++; continue; }
                    // Karaoke entries with a hash are removed before the re-import; those without
                    // one are re-imported without removal.
                    if (si.getHash() != null && !si.getHash().isEmpty())
                        context.removeSongByHash(si.getHash());

                    // Parse and re-import with auto-detected format
                    String[] parsed = autoParse(newName, destFile.getParent());
                    // autoParse returns the detected format as text in the fifth element, parsed
                    // below; "0" is passed when no pattern matched.
                    String importCdid = parsed[0];
                    // Same disc and track join as Import Format: disc "ABC12" with track "03"
                    // gives "ABC12 - 03".
                    if (!parsed[1].isEmpty()) importCdid = parsed[0] + " - " + parsed[1];
                    int detectedFormat = Integer.parseInt(parsed[4]);
                    context.reimportSong(destFile.getAbsolutePath(), parsed[2], parsed[3],
                            importCdid, detectedFormat);
                    ok++;
                } catch (Exception ex) {
                    log.warning("[FileManagement] Manual edit error: " + ex);
                    fail++;
                }
            }
            final int o = ok, s = skipped, f = fail;
            SwingUtilities.invokeLater(() -> {
                suppressRefresh = false;
                context.refreshFileList();
                progressBar.setValue(100); progressBar.setString("Done");
                setStatus("Updated " + o + " file(s)"
                        + (s > 0 ? ", " + s + " unchanged" : "")
                        + (f > 0 ? ", " + f + " failed" : ""));
                loadData();
            });
        }, "FileManagement-ManualEdit").start();
    }

    /** Search & Replace dialog for the edit area. */
    private void showSearchReplace(JTextArea editArea) {
        // Replaces every match in the edit area's text in one step and reports the count in the
        // tab's status label. Plain mode counts non-overlapping matches left to right, so "aa" in
        // "aaaa" counts 2, and String.replace replaces those same occurrences. Regex mode counts
        // with find and replaces with replaceAll, where $ and \ in the replacement text refer to
        // groups.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0; gc.gridy = 0;
        panel.add(new JLabel("Search:"), gc);
        gc.gridx = 1; gc.weightx = 1;
        // This local shadows the tab's searchField field for the rest of the method.
        JTextField searchField = new JTextField(30);
        panel.add(searchField, gc);

        gc.gridx = 0; gc.gridy = 1; gc.weightx = 0;
        panel.add(new JLabel("Replace:"), gc);
        gc.gridx = 1; gc.weightx = 1;
        JTextField replaceField = new JTextField(30);
        panel.add(replaceField, gc);

        gc.gridx = 0; gc.gridy = 2; gc.gridwidth = 2;
        JCheckBox regexCheck = new JCheckBox("Use regex");
        panel.add(regexCheck, gc);

        int opt = JOptionPane.showOptionDialog(mediaTab, panel, "Search & Replace",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                new String[]{"Replace All", "Cancel"}, "Replace All");
        if (opt != 0) return;

        String search = searchField.getText();
        String replace = replaceField.getText();
        // An empty search does nothing; it also keeps the plain-text loop from calling indexOf
        // forever without advancing.
        if (search.isEmpty()) return;

        String text = editArea.getText();
        String result;
        int count;
        if (regexCheck.isSelected()) {
            try {
                Pattern p = Pattern.compile(search);
                Matcher m = p.matcher(text);
                count = 0;
                while (m.find()) count++;
                // A fresh matcher is needed because the counting loop has already moved the first
                // one to the end of the text.
                result = p.matcher(text).replaceAll(replace);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {   // bad pattern or group reference
                showMsg("Invalid regex: " + e.getMessage());
                return;
            }
        } else {
            count = 0;
            int idx = 0;
            while ((idx = text.indexOf(search, idx)) >= 0) { count++; idx += search.length(); }
            result = text.replace(search, replace);
        }
        editArea.setText(result);
        setStatus("Replaced " + count + " occurrence(s).");
    }

    /** Auto-detect format and parse a filename. Returns {cdid, trackNr, artist, title, formatType}. */
    private String[] autoParse(String filename, String parentDir) {
        String base = filename;
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);

        // Format 3: CDID-Track - Artist - Title
        Matcher m3 = Pattern.compile("^(.+?)-(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(base);
        // Checked before the two-part pattern, which would otherwise treat "ABC12-05" as the
        // artist; the disc must be joined to its digits by a bare dash, so "05 - Band - Song" does
        // not match here.
        if (m3.matches())
            return new String[]{m3.group(1).trim(), m3.group(2).trim(), m3.group(3).trim(), m3.group(4).trim(), "3"};

        // Format 1: Track - Artist - Title
        String parentName = "";
        // Formats 1 and 5 and the fallback take the disc from the folder name, while format 3
        // takes it from the filename.
        if (parentDir != null) parentName = new File(parentDir).getName();
        Matcher m1 = Pattern.compile("^(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(base);
        // Leading digits mark a track: "03 - Band - Song" gives track "03", artist "Band" and
        // title "Song".
        if (m1.matches())
            return new String[]{parentName, m1.group(1).trim(), m1.group(2).trim(), m1.group(3).trim(), "1"};

        // Format 5: Artist - Title
        Matcher m5 = Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(base);
        // Any other name with a dash splits at the first one; with no dash the whole base becomes
        // the title and the format is "0".
        if (m5.matches())
            return new String[]{parentName, "", m5.group(1).trim(), m5.group(2).trim(), "5"};

        // Fallback: title only
        return new String[]{parentName, "", "", base, "0"};
    }

    /**
     * Looks the number up by its text in FORMAT_LABELS; any number outside 1 to 11, 0 included,
     * gives an empty string, so the format cell shows blank.
     */
    private static String formatToString(int format) {
        for (String[] fmt : FORMAT_LABELS) if (fmt[1].equals(String.valueOf(format))) return fmt[0];
        return "";
    }

    // ── Table Model ──────────────────────────────────────────────

    private static final String[] COLUMNS = {"Path", "Filename", "Import Format"};

    /**
     * Holds its own copy of the rows, in the same order as the list passed to setData, which is
     * what lets a model row index the karaoke or filler list. It stays aligned with that list only
     * because loadData passes the same list to both at once.
     */
    static class SongTableModel extends AbstractTableModel {
        private List<SongInfo> data = new ArrayList<>();

        void setData(List<SongInfo> songs) {
            // Copying means later changes to the caller's list do not reach the table until
            // setData runs again; firing a data change makes the sorter and view rebuild.
            this.data = new ArrayList<>(songs);
            fireTableDataChanged();
        }

        @Override public int getRowCount() { return data.size(); }
        @Override public int getColumnCount() { return COLUMNS.length; }
        @Override public String getColumnName(int c) { return COLUMNS[c]; }

        @Override
        public Object getValueAt(int row, int col) {
            SongInfo si = data.get(row);
            switch (col) {
                // Null paths and filenames become empty strings, so sorting and the search filter
                // on these columns see text.
                case 0: return si.getPath() != null ? si.getPath() : "";
                case 1: return si.getFilename() != null ? si.getFilename() : "";
                // The import format is passed through unchanged; the column's renderer treats
                // anything that is not an Integer as format 0.
                case 2: return si.getImportFormat(); // Integer — renderer handles display
                default: return "";
            }
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Format column holds a numeric code; sorted numerically,
            // shown as a label by the per-column renderer.
            if (col == 2) return Integer.class;
            return String.class;
        }
    }
}
