/*
 * Drives Karaoke Maker's settings dialog through the Ui helpers while an in-process HTTP server
 * acts as a local mirror of the download hosts and a pip index. Before each test the
 * karaokemaker.mirror property is pointed at that server and a fresh host starts under the temp
 * folder. After each test the settings are closed, the host and server are stopped and the
 * property is cleared. What the server answers depends only on the files map, which
 * mirrorEveryTool and wheel fill, so a test that leaves it empty gets 404 for every request. Tests
 * read their results from the dialog's status line, its fields and the saved properties file.
 */
package com.cyvatix.plugins.karaokemaker;

import CyvaTixEngine.Main;
import com.cyvatix.plugins.Ui;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Setup Tools" in Karaoke Maker's settings, against a local mirror of the download hosts and PyPI. */
class ToolSetupTest {

    @TempDir Path tmp;
    HttpServer server;
    Main host;
    /**
     * Maps a path fragment to a body; a request gets the body of any key that its path contains.
     */
    final Map<String, byte[]> files = new java.util.HashMap<>();

    @BeforeEach
    void serve() throws Exception {
        // Port 0 takes any free port, which is read back below to build the mirror URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            // Substring matching lets one key serve every asset name that contains it; if several
            // keys match, the last one in map iteration order wins.
            for (Map.Entry<String, byte[]> e : files.entrySet()) if (path.contains(e.getKey())) body = e.getValue();
            // Index pages end in /, and pip reads a simple index only when it is sent as HTML.
            if (path.endsWith("/")) ex.getResponseHeaders().add("Content-Type", "text/html");
            // -1 means no body, since the 404 carries none.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("karaokemaker.mirror", "http://127.0.0.1:" + server.getAddress().getPort());
        host = Ui.start(tmp.resolve("home"), tmp.resolve("k").toFile(), tmp.resolve("f").toFile());
    }

    @AfterEach
    void stop() throws Exception {
        // Closing first lets the plug-in save while its host still runs, and clearing the property
        // keeps this port out of other tests.
        closeSettings();
        Ui.stop(host);
        server.stop(0);
        System.clearProperty("karaokemaker.mirror");
    }

    @Test
    void installsEveryToolFromTheMirrorAndFillsTheToolPaths() throws Exception {
        mirrorEveryTool();
        String status = setup(openSettings());
        assertEquals("All tools ready!", status);
        // Installs land under the test home's .qup/bin, with the Python tools in a venv and ffmpeg
        // under its archive's top folder.
        File bin = tmp.resolve("home/.qup/bin").toFile();
        List<String> expected = List.of(bin + "/yt-dlp", bin + "/deno", bin + "/venv/bin/demucs", bin + "/venv/bin/whisper",
                bin + "/ffmpeg/ffmpeg-master-latest-gpl/bin/ffmpeg", bin + "/ffmpeg/ffmpeg-master-latest-gpl/bin/ffprobe");
        assertEquals(expected, panelValues().subList(0, 6));   // yt-dlp, deno, demucs, whisper, ffmpeg, ffprobe
        for (String tool : expected) {
            // Each installed file must run with exit 0 and print the mirrored script's text, which
            // shows it was saved whole and made executable.
            Process p = new ProcessBuilder(tool).start();
            assertEquals(0, p.waitFor(), tool);
            assertTrue(new String(p.getInputStream().readAllBytes()).contains("stand-in"), tool);
        }
        closeSettings();
        // Read only after the dialog is closed, since that is when the plug-in writes this file.
        String props = Files.readString(tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/karaokemaker.properties"));
        assertTrue(props.contains("demucs.path=" + bin + "/venv/bin/demucs"), props);
    }

    @Test
    void aCancelWhileThePythonEnvironmentIsMadeLeavesNothingThatBreaksTheNextSetup() throws Exception {
        mirrorEveryTool();
        JLabel status = openSettings();
        Ui.click("Setup Tools");
        // Once the venv's python appears, the Python environment is being made, so the cancel
        // lands in that step.
        Ui.waitFor("venv python", 60000, () -> tmp.resolve("home/.qup/bin/venv/bin/python").toFile().exists());
        for (JButton b : inSettings(JButton.class)) if ("Cancel".equals(b.getText())) Ui.click(b);
        Ui.waitFor("cancelled", 30000, () -> status.getText().equals("Setup failed: Cancelled"));
        // A second run over the half-made venv must still succeed.
        assertEquals("All tools ready!", setup(status));
    }

    @Test
    void anUnreachableMirrorNamesTheStepAndTheCause() throws Exception {
        // The socket closes at the end of the try, leaving a port with no listener, so the first
        // step, yt-dlp, is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("karaokemaker.mirror", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals("Setup failed: yt-dlp: ConnectException", setup(openSettings()));
    }

    @Test
    void savedSettingsComeBackAfterARestartAndCheckToolsFindsTheMissingOne() throws Exception {
        openSettings();
        // The whisper script in the project's stubs folder exists while /nowhere/demucs does not,
        // so demucs is the tool Check Tools reports missing.
        String whisper = Path.of("stubs/bin/whisper").toAbsolutePath().toString(), cookies = tmp + "/cookies.txt";
        // Eight text-field values, then three combo values, in panel order: six tool paths,
        // cookies file, language, browser, demucs model, whisper model.
        List<String> values = List.of("yt-dlp", "deno", "/nowhere/demucs", whisper, "ffmpeg", "ffprobe", cookies, "de",
                "firefox", "htdemucs_ft", "small");
        List<JTextField> fields = inSettings(JTextField.class);
        List<JComboBox> boxes = inSettings(JComboBox.class);
        // Swing components are changed on the event thread.
        Ui.onEdt(() -> {
            for (int i = 0; i < fields.size(); i++) fields.get(i).setText(values.get(i));
            for (int i = 0; i < boxes.size(); i++) boxes.get(i).setSelectedItem(values.get(fields.size() + i));
            return null;
        });
        assertEquals(values, panelValues());
        Ui.click("Save Settings");
        Ui.answer("Karaoke Maker", "OK");
        Properties props = new Properties();
        try (java.io.Reader in = Files.newBufferedReader(tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/karaokemaker.properties"))) {
            props.load(in);
        }
        // The keys line up by index with the values.
        String[] keys = {"ytdlp.path", "deno.path", "demucs.path", "whisper.path", "ffmpeg.path", "ffprobe.path",
                "cookies.file", "whisper.lang", "cookies.browser", "demucs.model", "whisper.model"};
        for (int i = 0; i < keys.length; i++) assertEquals(values.get(i), props.getProperty(keys[i]), keys[i]);

        Ui.click("Check Tools");
        JDialog check = Ui.find(JDialog.class, d -> "Tool Check".equals(d.getTitle()) && d.isShowing());
        // The report is the message of the option pane inside the Tool Check dialog.
        String report = Ui.all(JOptionPane.class, p -> SwingUtilities.isDescendingFrom(p, check)).get(0).getMessage().toString();
        Ui.answer("Tool Check", "OK");
        assertEquals(List.of("yt-dlp:   OK", "demucs:   NOT FOUND", "whisper:  OK", "ffmpeg:   OK", "ffprobe:  OK"),
                List.of(report.split("\n")).subList(2, 7), report);

        closeSettings();
        Ui.stop(host);
        // A fresh host over the same home must restore the values from the saved file.
        host = Ui.start(tmp.resolve("home"), tmp.resolve("k").toFile(), tmp.resolve("f").toFile());
        openSettings();
        assertEquals(values, panelValues());
    }

    /** Serves stand-ins of every download and a pip index with the two Python tools. */
    private void mirrorEveryTool() throws Exception {
        // A shell script that exits 0 and prints the text the install test checks for.
        byte[] script = "#!/bin/sh\necho stand-in\n".getBytes();
        files.put("/yt-dlp/yt-dlp/releases/latest/download/yt-dlp", script);
        // The key stops at deno- so any platform suffix in the requested zip name matches;
        // ffmpeg's key below works the same way.
        files.put("/denoland/deno/releases/latest/download/deno-", zip(Map.of("deno", script)));
        File tree = tmp.resolve("ffmpeg-master-latest-gpl/bin").toFile();
        tree.mkdirs();
        Files.write(new File(tree, "ffmpeg").toPath(), script);
        Files.write(new File(tree, "ffprobe").toPath(), script);
        // -C packs the folder itself as the archive root, which gives the
        // ffmpeg-master-latest-gpl/bin path the install test expects.
        KaraokeMakerPluginTest.run("tar", "-cJf", tmp + "/ff.tar.xz", "-C", tmp.toString(), "ffmpeg-master-latest-gpl");
        files.put("/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-", Files.readAllBytes(tmp.resolve("ff.tar.xz")));
        wheel("demucs", "demucs");
        wheel("openai-whisper", "whisper");
    }

    @Test
    void aMissingDownloadFailsTheSetupNamingTheStep() throws Exception {
        // With files empty, every request gets 404, and yt-dlp is the first step.
        String status = setup(openSettings());
        assertTrue(status.startsWith("Setup failed: yt-dlp: HTTP 404"), status);
    }

    /** Opens the settings and returns their status line. */
    private JLabel openSettings() throws Exception {
        // The menu text ends in one ellipsis character, not three dots.
        Ui.click(Ui.find(javax.swing.JMenuItem.class, m -> "Karaoke Maker Settings\u2026".equals(m.getText())));
        return Ui.find(JLabel.class, l -> l.getText() != null && l.getText().startsWith("Downloads yt-dlp"));
    }

    /** Clicks Setup Tools and returns the status line once the button is back. */
    private String setup(JLabel status) throws Exception {
        JButton button = Ui.find(JButton.class, b -> "Setup Tools".equals(b.getText()) && b.isShowing());
        Ui.click(button);
        // An empty task on the event thread returns only after the events queued before it have
        // run, so the click is handled before the wait checks the button.
        Ui.onEdt(() -> null);
        Ui.waitFor("setup", 120000, button::isEnabled);
        return Ui.onEdt(status::getText);
    }

    /** The components of a type in the showing settings dialog, in their order there. */
    private <T extends Component> List<T> inSettings(Class<T> type) throws Exception {
        JDialog dlg = Ui.find(JDialog.class, d -> "Karaoke Maker Settings".equals(d.getTitle()) && d.isShowing());
        return Ui.all(type, c -> SwingUtilities.isDescendingFrom(c, dlg));
    }

    /** The text fields (paths, cookies file, language), then the combo boxes (browser, models). */
    private List<String> panelValues() throws Exception {
        List<String> out = new ArrayList<>();
        for (JTextField f : inSettings(JTextField.class)) out.add(f.getText());
        // String.valueOf turns an empty selection into "null" instead of throwing.
        for (JComboBox<?> c : inSettings(JComboBox.class)) out.add(String.valueOf(c.getSelectedItem()));
        return out;
    }

    /** Closes the settings dialog as its window's close button does; the plug-in saves its settings then. */
    private void closeSettings() throws Exception {
        // The loop is not limited to showing dialogs, and it does nothing when none is open.
        for (JDialog dlg : Ui.all(JDialog.class, d -> "Karaoke Maker Settings".equals(d.getTitle()))) {
            // The event is sent on the event thread, since Swing components belong to it.
            SwingUtilities.invokeLater(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
            Ui.waitFor("settings closed", 5000, () -> !dlg.isShowing());
            Thread.sleep(200);
        }
    }

    /** A tiny wheel whose console script prints "stand-in", served from a pip "simple" index. */
    private void wheel(String project, String command) throws Exception {
        // Wheel file names use underscores for hyphens, so openai-whisper becomes openai_whisper.
        String dist = project.replace('-', '_'), module = "qup_" + command;
        String info = dist + "-1.0.dist-info/";
        // The console_scripts entry has pip create the command in the venv's bin, giving the
        // demucs and whisper paths the install test expects. RECORD lists every file with an empty
        // hash and size.
        byte[] whl = zip(Map.of(
                module + ".py", "def main():\n    print('stand-in')\n".getBytes(),
                info + "METADATA", ("Metadata-Version: 2.1\nName: " + project + "\nVersion: 1.0\n").getBytes(),
                info + "WHEEL", "Wheel-Version: 1.0\nGenerator: test\nRoot-Is-Purelib: true\nTag: py3-none-any\n".getBytes(),
                info + "entry_points.txt", ("[console_scripts]\n" + command + " = " + module + ":main\n").getBytes(),
                info + "RECORD", (module + ".py,,\n" + info + "METADATA,,\n" + info + "WHEEL,,\n"
                        + info + "entry_points.txt,,\n" + info + "RECORD,,\n").getBytes()));
        String file = dist + "-1.0-py3-none-any.whl";
        files.put("/packages/" + file, whl);
        // The project page links the wheel by an absolute path on the same server, and the files
        // map serves that path from /packages/.
        files.put("/simple/" + project + "/", ("<html><body><a href=\"/packages/" + file + "\">" + file
                + "</a></body></html>").getBytes());
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must close before toByteArray so the zip's central directory is written.
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }
}
