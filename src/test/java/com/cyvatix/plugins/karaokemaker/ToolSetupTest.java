package com.cyvatix.plugins.karaokemaker;

import CyvaTixEngine.Main;
import com.cyvatix.plugins.Ui;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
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
    final Map<String, byte[]> files = new java.util.HashMap<>();

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            for (Map.Entry<String, byte[]> e : files.entrySet()) if (path.contains(e.getKey())) body = e.getValue();
            if (path.endsWith("/")) ex.getResponseHeaders().add("Content-Type", "text/html");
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
        closeSettings();
        Ui.stop(host);
        server.stop(0);
        System.clearProperty("karaokemaker.mirror");
    }

    @Test
    void installsEveryToolFromTheMirrorAndFillsTheToolPaths() throws Exception {
        byte[] script = "#!/bin/sh\necho stand-in\n".getBytes();
        files.put("/yt-dlp/yt-dlp/releases/latest/download/yt-dlp", script);
        files.put("/denoland/deno/releases/latest/download/deno-", zip(Map.of("deno", script)));
        File tree = tmp.resolve("ffmpeg-master-latest-gpl/bin").toFile();
        tree.mkdirs();
        Files.write(new File(tree, "ffmpeg").toPath(), script);
        Files.write(new File(tree, "ffprobe").toPath(), script);
        KaraokeMakerPluginTest.run("tar", "-cJf", tmp + "/ff.tar.xz", "-C", tmp.toString(), "ffmpeg-master-latest-gpl");
        files.put("/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-", Files.readAllBytes(tmp.resolve("ff.tar.xz")));
        wheel("demucs", "demucs");
        wheel("openai-whisper", "whisper");

        String status = setup();
        assertEquals("All tools ready!", status);
        File bin = tmp.resolve("home/.qup/bin").toFile();
        List<String> expected = List.of(bin + "/yt-dlp", bin + "/deno", bin + "/venv/bin/demucs", bin + "/venv/bin/whisper",
                bin + "/ffmpeg/ffmpeg-master-latest-gpl/bin/ffmpeg", bin + "/ffmpeg/ffmpeg-master-latest-gpl/bin/ffprobe");
        assertEquals(expected, toolPaths());
        for (String tool : expected) {
            Process p = new ProcessBuilder(tool).start();
            assertEquals(0, p.waitFor(), tool);
            assertTrue(new String(p.getInputStream().readAllBytes()).contains("stand-in"), tool);
        }
        closeSettings();
        String props = Files.readString(tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/karaokemaker.properties"));
        assertTrue(props.contains("demucs.path=" + bin + "/venv/bin/demucs"), props);
    }

    @Test
    void aMissingDownloadFailsTheSetupNamingTheStep() throws Exception {
        String status = setup();
        assertTrue(status.startsWith("Setup failed: yt-dlp: HTTP 404"), status);
    }

    /** Opens the settings, clicks Setup Tools, and returns the status line when it ends. */
    private String setup() throws Exception {
        Ui.click(Ui.find(javax.swing.JMenuItem.class, m -> "Karaoke Maker Settings\u2026".equals(m.getText())));
        JLabel status = Ui.find(JLabel.class, l -> l.getText() != null && l.getText().startsWith("Downloads yt-dlp"));
        Ui.click("Setup Tools");
        Ui.waitFor("setup", 120000, () -> status.getText().startsWith("All tools") || status.getText().startsWith("Setup failed"));
        return status.getText();
    }

    /** Closes the settings dialog as its window's close button does; the plug-in saves its settings then. */
    private void closeSettings() throws Exception {
        for (JDialog dlg : Ui.all(JDialog.class, d -> "Karaoke Maker Settings".equals(d.getTitle()))) {
            SwingUtilities.invokeLater(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
            Ui.waitFor("settings closed", 5000, () -> !dlg.isShowing());
            Thread.sleep(200);
        }
    }

    private List<String> toolPaths() throws Exception {
        JDialog dlg = Ui.find(JDialog.class, d -> "Karaoke Maker Settings".equals(d.getTitle()));
        List<JTextField> fields = Ui.all(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, dlg));
        List<String> out = new ArrayList<>();
        for (JTextField f : fields.subList(0, 6)) out.add(f.getText());   // yt-dlp, deno, demucs, whisper, ffmpeg, ffprobe
        return out;
    }

    /** A tiny wheel whose console script prints "stand-in", served from a pip "simple" index. */
    private void wheel(String project, String command) throws Exception {
        String dist = project.replace('-', '_'), module = "qup_" + command;
        String info = dist + "-1.0.dist-info/";
        byte[] whl = zip(Map.of(
                module + ".py", "def main():\n    print('stand-in')\n".getBytes(),
                info + "METADATA", ("Metadata-Version: 2.1\nName: " + project + "\nVersion: 1.0\n").getBytes(),
                info + "WHEEL", "Wheel-Version: 1.0\nGenerator: test\nRoot-Is-Purelib: true\nTag: py3-none-any\n".getBytes(),
                info + "entry_points.txt", ("[console_scripts]\n" + command + " = " + module + ":main\n").getBytes(),
                info + "RECORD", (module + ".py,,\n" + info + "METADATA,,\n" + info + "WHEEL,,\n"
                        + info + "entry_points.txt,,\n" + info + "RECORD,,\n").getBytes()));
        String file = dist + "-1.0-py3-none-any.whl";
        files.put("/packages/" + file, whl);
        files.put("/simple/" + project + "/", ("<html><body><a href=\"/packages/" + file + "\">" + file
                + "</a></body></html>").getBytes());
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }
}
