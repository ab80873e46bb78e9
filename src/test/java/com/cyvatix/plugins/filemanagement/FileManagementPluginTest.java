/*
 * Tests the File Mgmt tab and the naming rules behind it. Setup puts a disc-track named one-second
 * MP3 and a two-entry zip in tmp/karaoke, and one MP3 with a matching .cdg in tmp/filler. It opens
 * the tab, takes the tab's first two tables as the karaoke and filler views, and waits for 2 and 1
 * rows. The UI tests drive the right-click menus, preview dialogs, file chooser and Manual Edit
 * through Ui. They then check files on disk and the host's "karaokeTable" and "fillerTable". The
 * rule tests call private parsing and naming methods of a new FileManagementPlugin by reflection
 * and compare their exact strings.
 */
package com.cyvatix.plugins.filemanagement;

import CyvaTixEngine.Main;
import com.cyvatix.plugins.Ui;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileManagementPluginTest {

    /**
     * These strings are also the menu item texts under Import Format and Rename Format, so they
     * are passed straight in as the menu path.
     */
    static final String FMT_3 = "\\DISC-TRACK - ARTIST - TITLE.EXT";
    static final String FMT_5 = "\\ARTIST - TITLE.EXT";

    @TempDir Path tmp;
    Main host;
    File karaoke, song, zip, tune;
    JTable fmKaraoke, fmFiller;

    @BeforeEach
    void start() throws Exception {
        karaoke = tmp.resolve("karaoke").toFile();
        song = Ui.mp3(karaoke, "CD12-05 - Artist X - Title Y.mp3", null, null, null);
        // Each zip entry holds only its own name as bytes. The rename test checks that a copied
        // zip gets its entries renamed after the zip.
        zip = new File(karaoke, "Zed - Zip Song.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String n : new String[]{"track.mp3", "track.cdg"}) {
                zos.putNextEntry(new ZipEntry(n));
                zos.write(n.getBytes());
            }
        }
        File filler = tmp.resolve("filler").toFile();
        tune = Ui.mp3(filler, "Band C - Tune.mp3", null, null, null);
        // The .cdg sits beside the filler MP3 so the delete test can show both files removed
        // together.
        Files.writeString(new File(filler, "Band C - Tune.cdg").toPath(), "cdg");
        host = Ui.start(tmp.resolve("home"), karaoke, filler);
        Container tab = Ui.tab("File Mgmt");
        // Ui.all walks the components depth first, so index 0 is the first table in component
        // order. The row-count wait below confirms the pairing: the MP3 and the zip give 2 karaoke
        // rows, and the tune gives 1 filler row.
        List<JTable> tables = Ui.all(JTable.class, t -> SwingUtilities.isDescendingFrom(t, tab));
        fmKaraoke = tables.get(0);
        fmFiller = tables.get(1);
        Ui.waitFor("songs loaded", 10000, () -> fmKaraoke.getRowCount() == 2 && fmFiller.getRowCount() == 1);
    }

    @AfterEach
    void stop() throws Exception {
        Ui.stop(host);
    }

    @Test
    void tabButtonsSwitchTablesSearchFiltersByPathOrNameAndOutputFolderIsSetAndCleared() throws Exception {
        Ui.click("Filler");
        // Each tab button is expected to show its own table and hide the other.
        Ui.waitFor("filler table", 5000, () -> fmFiller.isShowing() && !fmKaraoke.isShowing());
        Ui.click("Karaoke");
        Ui.waitFor("karaoke table", 5000, () -> fmKaraoke.isShowing() && !fmFiller.isShowing());

        JTextField search = Ui.find(JTextField.class, f -> "Type to filter filenames".equals(f.getToolTipText()));
        // "zip SONG" differs in case from the zip's file name and matches no other row. After
        // that, the karaoke folder's absolute path matches both rows, so the filter also looks at
        // the path.
        Ui.onEdt(() -> { search.setText("zip SONG"); return null; });
        assertEquals(List.of(zip.getName()), Ui.onEdt(() -> List.of(fmKaraoke.getValueAt(0, 1))));
        assertEquals(1, (int) Ui.onEdt(fmKaraoke::getRowCount));
        Ui.onEdt(() -> { search.setText(karaoke.getAbsolutePath()); return null; });
        assertEquals(2, (int) Ui.onEdt(fmKaraoke::getRowCount));

        File out = tmp.resolve("out").toFile();
        out.mkdirs();
        Ui.click("Browse...");
        JFileChooser chooser = Ui.find(JFileChooser.class, c -> c.isShowing());
        Ui.onEdt(() -> { chooser.setSelectedFile(out); chooser.approveSelection(); return null; });
        // String.valueOf turns a missing tooltip into "null", which fails startsWith instead of
        // throwing.
        JTextField output = Ui.find(JTextField.class, f -> String.valueOf(f.getToolTipText()).startsWith("If set, Rename"));
        Ui.waitFor("output folder", 5000, () -> output.getText().equals(out.getAbsolutePath()));
        Ui.click("Clear");
        Ui.waitFor("output cleared", 5000, () -> output.getText().isEmpty());
    }

    @Test
    void importFormatReimportsKaraokeAndUpdatesFillerInPlace() throws Exception {
        importFormat(fmKaraoke, "CD12-05", FMT_3);
        // row() returns empty strings until a matching row exists, so polling column 0 is valid
        // before the re-import finishes.
        Ui.waitFor("re-import", 10000, () -> row("karaokeTable", song.getName())[0].equals("Artist X"));
        // In the host table the columns run artist, title, disc, track, path; "CD12-05" is split
        // into disc "CD12" and track "05".
        assertArrayEquals(new String[]{"Artist X", "Title Y", "CD12", "05", song.getAbsolutePath()},
                row("karaokeTable", song.getName()));

        Ui.click("Filler");
        // The Filler button must be clicked first so the filler table is showing and its popup can
        // open.
        importFormat(fmFiller, "Band C", FMT_5);
        Ui.waitFor("filler tags", 10000, () -> row("fillerTable", tune.getName())[0].equals("Band C"));
        assertEquals("Tune", row("fillerTable", tune.getName())[1]);
    }

    @Test
    void renameFormatInPlaceWithDiscFolderAndZipIntoOutputFolder() throws Exception {
        importFormat(fmKaraoke, "CD12-05", FMT_3);
        importFormat(fmKaraoke, "Zed", FMT_5);
        // Both imports must finish before renaming, because the rename formats below need the
        // imported artist and title.
        Ui.waitFor("imports", 10000, () -> !row("karaokeTable", "Zed")[0].isEmpty()
                && !row("karaokeTable", "CD12")[0].isEmpty());

        Ui.select(fmKaraoke, 1, "CD12-05");
        // With no output folder set yet, the rename happens in place. The DISC part becomes a
        // "CD12" subfolder, and the old file must be gone.
        Ui.rightClick(fmKaraoke, "Rename Format", "\\DISC\\TRACK - ARTIST - TITLE.EXT");
        Ui.answer("Rename Format Preview", "OK");
        File renamed = new File(karaoke, "CD12/05 - Artist X - Title Y.mp3");
        Ui.waitFor("in-place rename", 10000, renamed::isFile);
        assertFalse(song.exists());

        File out = tmp.resolve("out").toFile();
        out.mkdirs();
        Ui.click("Browse...");
        JFileChooser chooser = Ui.find(JFileChooser.class, c -> c.isShowing());
        Ui.onEdt(() -> { chooser.setSelectedFile(out); chooser.approveSelection(); return null; });
        // The wait ends only when no dialog is showing at all, meaning the chooser has closed.
        Ui.waitFor("output folder", 5000, () -> Ui.all(JDialog.class, d -> true).isEmpty());
        // The rename above reloads the table, so the test waits for the zip's row again before
        // selecting it.
        Ui.waitFor("zip row", 5000, () -> indexOf(fmKaraoke, "Zed") >= 0);
        Ui.select(fmKaraoke, 1, "Zed");
        Ui.rightClick(fmKaraoke, "Rename Format", "\\TITLE - ARTIST.EXT");
        Ui.answer("Rename Format Preview", "OK");
        // Once an output folder is set, the rename writes a copy there. "\TITLE - ARTIST.EXT" with
        // title "Zip Song" and artist "Zed" gives "Zip Song - Zed.zip".
        File copy = new File(out, "Zip Song - Zed.zip");
        Ui.waitFor("zip copy", 10000, copy::isFile);
        assertTrue(zip.isFile(), "a copy: the original stays");
        try (ZipFile z = new ZipFile(copy)) {
            List<String> names = new ArrayList<>();
            z.stream().forEach(e -> names.add(e.getName()));
            // Sorting makes the check independent of the order of entries in the archive.
            names.sort(null);
            // The entries take the new base name and keep their own extensions.
            assertEquals(List.of("Zip Song - Zed.cdg", "Zip Song - Zed.mp3"), names);
        }
    }

    @Test
    void renameFormatNeverOverwritesAnotherFile() throws Exception {
        // The song has not been import-formatted, so its artist and title are empty. FMT_5 on
        // blanks gives this name, since sanitize turns a blank into "Unknown", as the last rule
        // test shows.
        File other = new File(karaoke, "Unknown - Unknown.mp3");
        Files.writeString(other.toPath(), "another song");
        Ui.select(fmKaraoke, 1, "CD12-05");
        Ui.rightClick(fmKaraoke, "Rename Format", FMT_5);
        Ui.answer("Rename Format Preview", "OK");
        // The "Done" progress bar marks the end of the rename. After it, the other file's content
        // and the song must both be unchanged.
        Ui.find(JProgressBar.class, b -> "Done".equals(b.getString()));
        assertEquals("another song", new String(Files.readAllBytes(other.toPath())));
        assertTrue(song.isFile());
    }

    @Test
    void manualEditRenamesWithSearchAndReplaceAndRejectsAWrongLineCount() throws Exception {
        Ui.select(fmKaraoke, 1, "CD12-05");
        Ui.rightClick(fmKaraoke, "Manual Edit");
        JDialog edit = Ui.find(JDialog.class, d -> "Manual Edit".equals(d.getTitle()) && d.isShowing());
        Ui.click(Ui.find(JButton.class, b -> "Search & Replace".equals(b.getText())));
        // Field 0 of the Search & Replace dialog is the search text and field 1 is the
        // replacement.
        Ui.type("Search & Replace", 0, "Title Y");
        Ui.type("Search & Replace", 1, "Title Z");
        Ui.answer("Search & Replace", "Replace All");
        Ui.click(Ui.find(JButton.class, b -> "Search & Replace".equals(b.getText())));
        // With regex on, the group keeps the track number: "CD12-05" becomes "CD13-05".
        Ui.type("Search & Replace", 0, "^CD12-(\\d+)");
        Ui.type("Search & Replace", 1, "CD13-$1");
        Ui.click(Ui.find(JCheckBox.class, c -> "Use regex".equals(c.getText())));
        Ui.answer("Search & Replace", "Replace All");
        JTextArea area = Ui.find(JTextArea.class, a -> SwingUtilities.isDescendingFrom(a, edit));
        // The text area must begin with the new name only after both replacements have run on it.
        Ui.waitFor("replaced", 5000, () -> area.getText().startsWith("CD13-05 - Artist X - Title Z.mp3"));
        Ui.answer("Manual Edit", "Update");
        File renamed = new File(karaoke, "CD13-05 - Artist X - Title Z.mp3");
        Ui.waitFor("renamed", 10000, renamed::isFile);
        Ui.waitFor("re-import", 10000, () -> row("karaokeTable", "CD13-05")[0].equals("Artist X"));
        // The host re-imports the renamed file, and disc and track are read from the new "CD13-05"
        // name.
        assertArrayEquals(new String[]{"Artist X", "Title Z", "CD13", "05", renamed.getAbsolutePath()},
                row("karaokeTable", "CD13-05"));

        Ui.waitFor("reloaded", 10000, () -> indexOf(fmKaraoke, "CD13-05") >= 0);
        // Two lines for one selected file do not match the line count, so the plugin is expected
        // to show "No changes made" and leave the file as it is.
        manualEdit(fmKaraoke, "CD13-05", "one.mp3\ntwo.mp3\n");
        JDialog msg = Ui.find(JDialog.class, d -> "File Management".equals(d.getTitle()) && d.isShowing());
        assertTrue(Ui.all(javax.swing.JOptionPane.class, p -> SwingUtilities.isDescendingFrom(p, msg)).get(0)
                .getMessage().toString().contains("No changes made"));
        Ui.answer("File Management", "OK");
        assertTrue(renamed.isFile());
    }

    @Test
    void manualEditOfAFillerLeavesNoStaleEntryAndNoKaraokeSong() throws Exception {
        Ui.click("Filler");
        // This renames the filler "Band C - Tune.mp3" to "Band C - Song.mp3" in its own folder.
        manualEdit(fmFiller, "Band C", "Band C - Song.mp3\n");
        Ui.waitFor("renamed", 10000, () -> new File(tune.getParentFile(), "Band C - Song.mp3").isFile());
        Ui.waitFor("stale filler entry gone", 10000, () -> indexOf(Ui.table("fillerTable"), "Band C") < 0);
        // The renamed filler must not be added to the karaoke library.
        assertEquals(-1, indexOf(Ui.table("karaokeTable"), "Band C"));
    }

    @Test
    void removeFromLibraryKeepsTheFileAndDeleteFromDiskTakesFileAndCdg() throws Exception {
        Ui.select(fmKaraoke, 1, "Zed");
        Ui.rightClick(fmKaraoke, "Remove from library");
        // "Remove from library" only drops the row; the zip stays on disk.
        Ui.waitFor("removed", 10000, () -> indexOf(Ui.table("karaokeTable"), "Zed") < 0);
        assertTrue(zip.isFile());

        JTable fillerTable = Ui.table("fillerTable");
        Ui.select(fillerTable, 4, "Band C");
        Ui.rightClick(fillerTable, "Delete from disk");
        // Deleting asks for confirmation in a dialog titled like the menu item.
        Ui.answer("Delete from disk", "Yes");
        Ui.waitFor("deleted", 10000, () -> !tune.exists() && indexOf(fillerTable, "Band C") < 0);
        // The .cdg with the same base name is deleted along with the MP3.
        assertFalse(new File(tune.getParentFile(), "Band C - Tune.cdg").exists());
    }

    // ── Rules ────────────────────────────────────────────────────────

    @Test
    void parsesEachFormatFamily() throws Exception {
        // The arguments are file name, folder, format number, then the expected disc, track,
        // artist, title and a last field. Formats 1 and 2 take the disc from the folder name
        // "CD12".
        assertParsed("05 - Artist - Title.mp3", "/k/CD12", 1, "CD12", "05", "Artist", "Title", "");
        assertParsed("05 - Title - Artist.mp3", "/k/CD12", 2, "CD12", "05", "Artist", "Title", "");
        assertParsed("Loose Name.mp3", "/k/CD12", 1, "CD12", "", "", "Loose Name", "");
        assertParsed("SC8411-03 - Artist - Title.mp3", "/k", 3, "SC8411", "03", "Artist", "Title", "");
        assertParsed("SC-03 - Title - Artist.mp3", "/k", 4, "SC", "03", "Artist", "Title", "");
        // Format 5 splits at the first " - " only, so " - Remix" stays in the title.
        assertParsed("Artist - Title - Remix.mp3", "/k", 5, "", "", "Artist", "Title - Remix", "");
        assertParsed("Title - Artist.mp3", "/k", 6, "", "", "Artist", "Title", "");
        assertParsed("07 - Artist - Title.mp3", "/k", 7, "", "07", "Artist", "Title", "");
        assertParsed("07 - Title - Artist.mp3", "/k", 8, "", "07", "Artist", "Title", "");
        assertParsed("Artist - Title (SC8411-03).mp3", "/k", 9, "SC8411", "03", "Artist", "Title", "");
        assertParsed("Title - Artist [SC8411-03].mp3", "/k", 10, "SC8411", "03", "Artist", "Title", "");
        // Formats 9 and 10 still parse a name that has no bracketed code, leaving disc and track
        // empty.
        assertParsed("Artist - Title.mp3", "/k", 9, "", "", "Artist", "Title", "");
        assertParsed("Title - Artist.mp3", "/k", 10, "", "", "Artist", "Title", "");
        // Format 11 takes the artist and the last field from a folder named "Artist - Album".
        assertParsed("03 - Title.mp3", "/k/Artist - Album", 11, "", "03", "Artist", "Title", "Album");
    }

    @Test
    void buildsNamesAndDiscFoldersAndSanitises() throws Exception {
        FileManagementPlugin fm = new FileManagementPlugin();
        Method build = method("buildFilename", String.class, String.class, String.class, String.class, int.class);
        // Entry f is the expected name for format f, for formats 0 to 11. Format 0 gives plain "A
        // - T", and format 11 leaves out the artist.
        String[] expected = {"A - T", "05 - A - T", "05 - T - A", "CD1-05 - A - T", "CD1-05 - T - A", "A - T",
                "T - A", "05 - A - T", "05 - T - A", "A - T (CD1-05)", "T - A (CD1-05)", "05 - T"};
        for (int f = 0; f <= 11; f++) assertEquals(expected[f], build.invoke(fm, "CD1", "05", "A", "T", f));
        // Sanitising turns "/" and "?" into "_" and a blank name into "Unknown", which gives
        // "AC_DC - What_ - Unknown".
        assertEquals("AC_DC - What_ - Unknown", build.invoke(fm, "", "", "AC/DC", "What?", 5) + " - "
                + method("sanitize", String.class).invoke(fm, "  "));
        Method subdir = method("buildSubdir", String.class, String.class, int.class);
        // Format 1 uses the disc as the folder, format 2 with no disc gives "UNKNOWN", format 3
        // gives no folder, and format 11 gives "artist - disc" sanitised.
        assertEquals(Arrays.asList("CD1", "UNKNOWN", "", "AC_DC - CD1"), Arrays.asList(subdir.invoke(fm, "CD1", "A", 1),
                subdir.invoke(fm, "", "A", 2), subdir.invoke(fm, "CD1", "A", 3), subdir.invoke(fm, "CD1", "AC/DC", 11)));
    }

    private static void assertParsed(String name, String dir, int format, String... expected) throws Exception {
        Method parse = method("parseByFormat", String.class, String.class, int.class);
        assertArrayEquals(expected, (String[]) parse.invoke(new FileManagementPlugin(), name, dir, format),
                name + " as format " + format);
    }

    /**
     * getDeclaredMethod finds only methods declared on FileManagementPlugin itself, whatever their
     * access; setAccessible lets the private ones be invoked.
     */
    private static Method method(String name, Class<?>... types) throws Exception {
        Method m = FileManagementPlugin.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /**
     * Selects the rows whose column 1 contains the text and confirms the preview. It does not wait
     * for the import, so callers poll afterwards.
     */
    private void importFormat(JTable table, String file, String format) throws Exception {
        Ui.select(table, 1, file);
        Ui.rightClick(table, "Import Format", format);
        Ui.answer("Import Format Preview", "OK");
    }

    /** Opens Manual Edit on the rows whose file name holds {@code file}, puts in this text and clicks Update. */
    private void manualEdit(JTable table, String file, String text) throws Exception {
        Ui.select(table, 1, file);
        Ui.rightClick(table, "Manual Edit");
        JDialog edit = Ui.find(JDialog.class, d -> "Manual Edit".equals(d.getTitle()) && d.isShowing());
        Ui.onEdt(() -> {
            Ui.find(JTextArea.class, a -> SwingUtilities.isDescendingFrom(a, edit)).setText(text);
            return null;
        });
        Ui.answer("Manual Edit", "Update");
    }

    /**
     * Returns the first model row where any column contains the text as a substring, or -1 when
     * none does.
     */
    private static int indexOf(JTable t, String part) {
        for (int r = 0; r < t.getModel().getRowCount(); r++) {
            for (int c = 0; c < t.getModel().getColumnCount(); c++)
                if (String.valueOf(t.getModel().getValueAt(r, c)).contains(part)) return r;
        }
        return -1;
    }

    /**
     * Looks up the host table by name on the EDT. It fills every cell with "" when no row matches,
     * so conditions can call equals or isEmpty on the result safely.
     */
    private static String[] row(String hostTable, String file) {
        try {
            return Ui.onEdt(() -> {
                JTable t = Ui.table(hostTable);
                int r = indexOf(t, file);
                String[] out = new String[t.getModel().getColumnCount()];
                for (int c = 0; c < out.length; c++) out[c] = r < 0 ? "" : String.valueOf(t.getModel().getValueAt(r, c));
                return out;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
