/*
 * Tests the AutoFiller media tab end to end through the shared Ui driver. Before each test, three
 * one-second tagged MP3s go into tmp/filler and a saved "Mix.m3u" holding only c goes into the
 * playlist folder. The host then starts with user.home set to tmp/home and the AutoFiller tab is
 * shown. Tests click buttons, tick boxes and table cells, then check the host's "fillerPlaylist"
 * and "upcomingList" lists or files under tmp/home. The restart test needs the second start to use
 * the same home and folders, so it can read back what the first one wrote.
 */
package com.cyvatix.plugins.autofiller;

import CyvaTixEngine.Main;
import com.cyvatix.plugins.Ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoFillerPluginTest {

    @TempDir Path tmp;
    Main host;
    File a, b, c;

    @BeforeEach
    void start() throws Exception {
        File filler = tmp.resolve("filler").toFile();
        a = Ui.mp3(filler, "a.mp3", "Artist A", "Song A", "Mellow Rock");
        b = Ui.mp3(filler, "b.mp3", "Artist B", "Song B", "mellow rock");   // one genre, listed as "Mellow Rock"
        c = Ui.mp3(filler, "c.mp3", "Artist C", "Song C", "Pop");
        File playlists = tmp.resolve("home/QUP Playlists").toFile();
        playlists.mkdirs();
        // Mix holds only c, so ticking it later adds c to a pool that a genre selection had
        // limited to a and b.
        Files.writeString(new File(playlists, "Mix.m3u").toPath(), "#EXTM3U\n" + c.getAbsolutePath() + "\n");
        // The playlist folder and the settings file both live under tmp/home, so each test starts
        // with fresh state and no state is shared between tests.
        host = Ui.start(tmp.resolve("home"), tmp.resolve("karaoke").toFile(), filler);
        Ui.tab("AutoFiller");
    }

    @AfterEach
    void stop() throws Exception {
        Ui.stop(host);
    }

    @Test
    void fillsFillerAndKaraokeAndTopsUpWhenTheHostReportsLow() throws Exception {
        Ui.click("Fill Now");
        // Three entries with no duplicates means each of the three filler tracks was added once.
        Ui.waitFor("3 fillers", 5000, () -> sizeOf("fillerPlaylist") == 3);
        assertEquals(3, new HashSet<>(Ui.list("fillerPlaylist")).size(), "no repeat within the pool");

        // The Karaoke radio button makes the same Fill Now button fill "upcomingList" rather than
        // the filler list.
        Ui.click(Ui.find(JRadioButton.class, r -> r.getText().equals("Karaoke")));
        Ui.click("Fill Now");
        Ui.waitFor("3 karaoke", 5000, () -> sizeOf("upcomingList") == 3);

        Ui.click(Ui.find(JRadioButton.class, r -> r.getText().equals("Filler")));
        Ui.click(Ui.find(JCheckBox.class, x -> x.getText().equals("Enable AutoFiller")));
        JButton next = Ui.find(JButton.class, x -> x.getText().equals("Next filler"));
        // The click runs synchronously on the EDT instead of through Ui.click's invokeLater, so
        // the size read straight after shows any top-up done inside the click handler, and no wait
        // is needed.
        Ui.onEdt(() -> { next.doClick(); return null; });
        assertEquals(3, (int) Ui.onEdt(() -> sizeOf("fillerPlaylist")), "topped up to Keep 3 at once");
    }

    @Test
    void onlyCheckedGenresAndPlaylistsFeedThePool() throws Exception {
        Ui.click(Ui.find(JCheckBox.class, x -> x.getText().equals("Use all filler")));
        JTable genres = Ui.find(JTable.class, t -> t.getColumnName(1).equals("Genre"));
        // The tick is written through the model at the model row found by indexOf, so a sort or
        // filter on the view cannot shift the row; column 0 is the tick box and column 1 the name.
        Ui.onEdt(() -> { genres.getModel().setValueAt(true, indexOf(genres, "Mellow Rock"), 0); return null; });
        // The first spinner found is used as the target count; 2 matches the two tracks that share
        // the merged genre.
        Ui.onEdt(() -> { ((JSpinner) Ui.find(JSpinner.class, s -> true)).setValue(2); return null; });
        Ui.click("Fill Now");
        Ui.waitFor("2 fillers", 5000, () -> sizeOf("fillerPlaylist") == 2);
        assertEquals(Set.of(a.getAbsolutePath(), b.getAbsolutePath()), new HashSet<>(Ui.list("fillerPlaylist")));

        JTable playlists = Ui.find(JTable.class, t -> t.getColumnName(1).equals("Playlist"));
        Ui.onEdt(() -> { playlists.getModel().setValueAt(true, indexOf(playlists, "Mix"), 0); return null; });
        Ui.onEdt(() -> { ((JSpinner) Ui.find(JSpinner.class, s -> true)).setValue(3); return null; });
        Ui.click("Fill Now");
        // The list already holds two entries, and this fill adds three more for a total of five.
        Ui.waitFor("5 fillers", 5000, () -> sizeOf("fillerPlaylist") == 5);
        // Entries 2 to 4 are the three just added; with a pool of a, b and c, all three must
        // appear once.
        assertEquals(Set.of(a.getAbsolutePath(), b.getAbsolutePath(), c.getAbsolutePath()),
                new HashSet<>(Ui.list("fillerPlaylist").subList(2, 5)),
                "a genre and a playlist together, no track twice until the pool is used up");
    }

    @Test
    void libraryMenuWritesNewPlaylistAndSkipsSongsAlreadyInIt() throws Exception {
        JTable fillerTable = Ui.table("fillerTable");
        Ui.select(fillerTable, 4, "a.mp3", "b.mp3");
        Ui.rightClick(fillerTable, "AutoFiller", "New playlist\u2026");
        Ui.type("New AutoFiller Playlist", 0, "Party");
        Ui.answer("New AutoFiller Playlist", "OK");
        File party = tmp.resolve("home/QUP Playlists/Party.m3u").toFile();
        Ui.waitFor("Party.m3u", 5000, party::isFile);
        assertEquals(List.of("#EXTM3U", "#EXTINF:-1,Artist A - Song A", a.getAbsolutePath(),
                "#EXTINF:-1,Artist B - Song B", b.getAbsolutePath()), Files.readAllLines(party.toPath()));

        Ui.select(fillerTable, 4, "a.mp3", "b.mp3", "c.mp3");
        Ui.rightClick(fillerTable, "AutoFiller", "Party");
        Ui.waitFor("c added", 5000, () -> read(party).size() == 7);
        assertEquals(c.getAbsolutePath(), read(party).get(6));
    }

    @Test
    void searchMatchesTheSourceNamesOnly() throws Exception {
        JTable genres = Ui.find(JTable.class, t -> t.getColumnName(1).equals("Genre"));
        JTextField search = Ui.find(JTextField.class, f -> !(f instanceof JFormattedTextField) && f.isShowing());
        Ui.onEdt(() -> { search.setText("s"); return null; });   // in the tick box's "false", in no genre name
        assertEquals(0, (int) Ui.onEdt(genres::getRowCount));
        // Upper-case "OCK" still matches "Mellow Rock", so matching ignores case; "Pop" has no
        // match, which leaves one row.
        Ui.onEdt(() -> { search.setText("OCK"); return null; });
        assertEquals(List.of("Mellow Rock"), Ui.onEdt(() -> List.of(genres.getValueAt(0, 1))));
        assertEquals(1, (int) Ui.onEdt(genres::getRowCount));
    }

    @Test
    void settingsSurviveARestart() throws Exception {
        // Three settings change before the stop: the spinner goes to 7, Shuffle is toggled and
        // Karaoke mode is picked.
        Ui.onEdt(() -> { ((JSpinner) Ui.find(JSpinner.class, s -> true)).setValue(7); return null; });
        Ui.click(Ui.find(JCheckBox.class, x -> x.getText().equals("Shuffle")));
        Ui.click(Ui.find(JRadioButton.class, r -> r.getText().equals("Karaoke")));
        Ui.stop(host);

        host = Ui.start(tmp.resolve("home"), tmp.resolve("karaoke").toFile(), tmp.resolve("filler").toFile());
        Ui.tab("AutoFiller");
        assertEquals(7, Ui.onEdt(() -> Ui.find(JSpinner.class, s -> true).getValue()));
        // Shuffle reads unticked after the restart, so the toggle above turned a ticked box off
        // and that state was saved.
        assertFalse(Ui.find(JCheckBox.class, x -> x.getText().equals("Shuffle")).isSelected());
        assertTrue(Ui.find(JRadioButton.class, r -> r.getText().equals("Karaoke")).isSelected());
        // The settings are expected as a properties file in the plugin's own data folder under the
        // temporary home.
        assertTrue(new File(tmp.toFile(), "home/.qup/data/com.cyvatix.autofiller/autofiller.properties").isFile());
    }

    /**
     * Wraps the checked exception so the call fits in conditions passed to waitFor and onEdt;
     * called on the EDT, Ui.list runs inline.
     */
    private static int sizeOf(String list) {
        try {
            return Ui.list(list).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks for an exact match in model column 1 and fails the test instead of returning -1 when
     * no row matches.
     */
    private static int indexOf(JTable t, String name) {
        for (int r = 0; r < t.getModel().getRowCount(); r++) if (name.equals(t.getModel().getValueAt(r, 1))) return r;
        throw new AssertionError("no row " + name);
    }

    /**
     * Rethrows read errors unchecked, so waitFor conditions can call it inline.
     */
    private static List<String> read(File f) {
        try {
            return Files.readAllLines(f.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
