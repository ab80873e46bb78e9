package com.cyvatix.plugins;

import CyvaTixEngine.Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Drives the stand-in host's window as a user would: clicks, right-clicks and dialog answers. */
public final class Ui {
    private Ui() {}

    /** Starts the host on the two folders with user.home in {@code home}. */
    public static Main start(Path home, File karaokeDir, File fillerDir) throws Exception {
        System.setProperty("user.home", home.toString());
        return Main.launch(karaokeDir, fillerDir);
    }

    public static void stop(Main host) throws Exception {
        onEdt(() -> { host.close(); return null; });
    }

    public static <T> T onEdt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { out.set(c.call()); } catch (Exception e) { err.set(e); }
        });
        if (err.get() != null) throw err.get();
        return out.get();
    }

    public static void waitFor(String what, long millis, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (cond.call()) return;
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }

    /** Every component under the showing windows (menus included) that is a T and matches. */
    public static <T> List<T> all(Class<T> type, Predicate<T> match) throws Exception {
        return onEdt(() -> {
            List<T> out = new ArrayList<>();
            for (Window w : Window.getWindows()) if (w.isShowing()) collect(w, type, match, out);
            return out;
        });
    }

    private static <T> void collect(Component c, Class<T> type, Predicate<T> match, List<T> out) {
        if (type.isInstance(c) && match.test(type.cast(c))) out.add(type.cast(c));
        if (c instanceof JMenu) for (Component k : ((JMenu) c).getMenuComponents()) collect(k, type, match, out);
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) collect(k, type, match, out);
    }

    public static <T> T find(Class<T> type, Predicate<T> match) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<T> found = all(type, match);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " found");
    }

    /** Clicks a button or menu item later on the EDT, so that a modal dialog it opens doesn't block. */
    public static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void click(String text) throws Exception {
        click(find(AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()));
    }

    /** Waits for a dialog with that title and clicks its button. */
    public static void answer(String title, String button) throws Exception {
        JDialog dlg = find(JDialog.class, d -> title.equals(d.getTitle()) && d.isShowing());
        click(onEdt(() -> {
            List<AbstractButton> bs = new ArrayList<>();
            collect(dlg, AbstractButton.class, b -> button.equals(b.getText()), bs);
            return bs.get(0);
        }));
        waitFor("dialog " + title + " to close", 10000, () -> !dlg.isShowing());
    }

    /** Types into the n-th text field of the dialog with that title. */
    public static void type(String title, int n, String text) throws Exception {
        JDialog dlg = find(JDialog.class, d -> title.equals(d.getTitle()) && d.isShowing());
        onEdt(() -> {
            List<JTextField> fs = new ArrayList<>();
            collect(dlg, JTextField.class, f -> true, fs);
            fs.get(n).setText(text);
            return null;
        });
    }

    public static JTable table(String name) throws Exception {
        return find(JTable.class, t -> name.equals(t.getName()));
    }

    /** Shows a media tab and returns it. */
    public static Container tab(String title) throws Exception {
        JTabbedPane tabs = find(JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
        return onEdt(() -> {
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
        });
    }

    /** Selects the model rows whose text in a column contains the given parts. */
    public static void select(JTable t, int column, String... parts) throws Exception {
        onEdt(() -> {
            t.clearSelection();
            for (int r = 0; r < t.getRowCount(); r++) {
                String v = String.valueOf(t.getValueAt(r, column));
                for (String p : parts) if (v.contains(p)) t.addRowSelectionInterval(r, r);
            }
            assertTrue(t.getSelectedRowCount() > 0, "nothing selected");
            return null;
        });
    }

    /** Right-clicks the table, then clicks the menu path (e.g. "AutoFiller", "New playlist\u2026"). */
    public static void rightClick(JTable t, String... path) throws Exception {
        JPopupMenu popup = onEdt(() -> {
            java.awt.Rectangle r = t.getCellRect(t.getSelectedRow(), 0, true);
            if (t.getComponentPopupMenu() != null) {
                t.getComponentPopupMenu().show(t, r.x + 5, r.y + 5);
                return t.getComponentPopupMenu();
            }
            return null;
        });
        JPopupMenu root = popup != null ? popup : popupOf(t);
        Component scope = root;
        for (String p : path) {
            Component within = scope;
            scope = onEdt(() -> {
                List<AbstractButton> bs = new ArrayList<>();
                collect(within, AbstractButton.class, b -> p.equals(b.getText()), bs);
                if (bs.isEmpty()) throw new AssertionError("No menu item " + p);
                return bs.get(0);
            });
        }
        click((AbstractButton) scope);
        SwingUtilities.invokeLater(() -> root.setVisible(false));
    }

    /**
     * Right-clicks the selected row until the popup it opens shows: a popup opened just as a new
     * window settles under Xvfb can close again at once.
     */
    private static JPopupMenu popupOf(JTable t) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (i % 10 == 0) onEdt(() -> {
                java.awt.Rectangle r = t.getCellRect(t.getSelectedRow(), 0, true);
                t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        MouseEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
                return null;
            });
            List<JPopupMenu> shown = all(JPopupMenu.class, x -> x.getInvoker() == t && x.isShowing());
            if (!shown.isEmpty()) return shown.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("No popup menu on " + t.getName());
    }

    /** A one-second MP3 made with ffmpeg, with an ID3 tag when artist is not null. */
    public static File mp3(File dir, String name, String artist, String title, String genre) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1"));
        if (artist != null) cmd.addAll(List.of("-metadata", "artist=" + artist, "-metadata", "title=" + title,
                "-metadata", "genre=" + genre));
        cmd.add(f.getAbsolutePath());
        assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0, "ffmpeg failed");
        return f;
    }

    /** The paths in one of the host's lists ("upcomingList" or "fillerPlaylist"). */
    public static List<String> list(String name) throws Exception {
        javax.swing.JList<?> l = find(javax.swing.JList.class, x -> name.equals(x.getName()));
        return onEdt(() -> {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < l.getModel().getSize(); i++) out.add(String.valueOf(l.getModel().getElementAt(i)));
            return out;
        });
    }
}
