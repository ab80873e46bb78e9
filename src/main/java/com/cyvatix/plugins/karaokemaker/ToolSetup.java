/*
 * Installs the external tools the karaoke pipeline needs into a shared bin folder, in five fixed
 * steps: yt-dlp, deno, whisper, Demucs, then ffmpeg with ffprobe. runFullSetup runs the steps in
 * order and stops at the first exception. It returns a SetupResult holding the paths installed so
 * far and an error naming the failed step. The step field and progress() turn each step's own
 * percent into one overall percent. cancel() may be called from another thread; it sets a volatile
 * flag checked by download and run and kills the running process.
 */
package com.cyvatix.plugins.karaokemaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Setup Tools — downloads yt-dlp, deno, whisper, demucs and a GPL ffmpeg into the shared
 * bin dir, one step after another.
 *
 * <p>The system property {@code karaokemaker.mirror}, when set, replaces the scheme and host
 * of every download URL and is handed to pip as its index ({@code <mirror>/simple/}).</p>
 */
public class ToolSetup {

    /** What the setup installed; a path is null for a tool that it did not install. */
    public static class SetupResult {
        /**
         * True only when every step finished; error stays null in that case.
         */
        public boolean success;
        public String  error;
        /**
         * Absolute paths; ffmpegPath and ffprobePath stay null on macOS because that step is
         * skipped there.
         */
        public String  ytdlpPath, denoPath, whisperPath, demucsPath, ffmpegPath, ffprobePath;
    }

    private static final String OS   = System.getProperty("os.name", "").toLowerCase();
    private static final boolean WINDOWS = OS.contains("win");
    private static final boolean MAC     = OS.contains("mac");
    /**
     * Both aarch64 and arm64 count as ARM when choosing release assets.
     */
    private static final boolean ARM     = System.getProperty("os.arch", "").matches("(?i)aarch64|arm64");
    /**
     * Number of steps; progress() divides by it.
     */
    private static final int STEPS = 5;

    private final File   pluginDataDir;
    private final File   binDir;
    private final Logger log;
    private Consumer<String> statusCallback   = msg -> {};
    private IntConsumer      progressCallback = pct -> {};
    /**
     * Written by cancel() from another thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The process run() is waiting on, so cancel() can kill it; null between processes.
     */
    private volatile Process running;
    /**
     * Index 0 to 4 of the current step, set before each step starts so progress() can place that
     * step's percent.
     */
    private int step;

    public ToolSetup(File pluginDataDir, File sharedBinDir, Logger log) {
        this.pluginDataDir = pluginDataDir;
        this.binDir = sharedBinDir;
        this.log = log;
    }

    public void setStatusCallback(Consumer<String> cb) { statusCallback = cb; }
    public void setProgressCallback(IntConsumer cb)    { progressCallback = cb; }

    /** Stops the running download or pip install. */
    public void cancel() {
        // The flag is set first, so a download loop or a run() that has not yet started also
        // stops.
        cancelled = true;
        Process p = running;
        if (p != null) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);   // venv's ensurepip, pip's build steps
            p.destroyForcibly();
        }
    }

    public SetupResult runFullSetup() {
        SetupResult r = new SetupResult();
        // Tracks the current step so the error message can name it.
        String name = "setup";
        try {
            binDir.mkdirs();
            pluginDataDir.mkdirs();

            // ── 1. yt-dlp ──
            name = "yt-dlp";
            step = 0;
            // Release asset names differ per platform, but the saved file is always yt-dlp or
            // yt-dlp.exe.
            String ytdlpAsset = WINDOWS ? "yt-dlp.exe" : MAC ? "yt-dlp_macos" : ARM ? "yt-dlp_linux_aarch64" : "yt-dlp_linux";
            File ytdlp = new File(binDir, WINDOWS ? "yt-dlp.exe" : "yt-dlp");
            download("https://github.com/yt-dlp/yt-dlp/releases/latest/download/" + ytdlpAsset, ytdlp, "yt-dlp");
            ytdlp.setExecutable(true);
            r.ytdlpPath = ytdlp.getAbsolutePath();

            // ── 2. deno ──
            name = "deno";
            step = 1;
            // Builds a target triple, e.g. aarch64-apple-darwin on an ARM Mac or
            // x86_64-pc-windows-msvc on x64 Windows.
            String target = (ARM ? "aarch64-" : "x86_64-")
                    + (WINDOWS ? "pc-windows-msvc" : MAC ? "apple-darwin" : "unknown-linux-gnu");
            File denoZip = new File(binDir, "deno.zip");
            download("https://github.com/denoland/deno/releases/latest/download/deno-" + target + ".zip", denoZip, "deno");
            unzip(denoZip, binDir);
            denoZip.delete();
            File deno = new File(binDir, WINDOWS ? "deno.exe" : "deno");
            if (!deno.isFile()) throw new IOException("no deno executable in the archive");
            deno.setExecutable(true);
            r.denoPath = deno.getAbsolutePath();

            // ── 3. whisper ──
            name = "whisper";
            step = 2;
            if (WINDOWS) {
                File dir = new File(binDir, "whisper-cpp");
                File zip = new File(binDir, "whisper-bin-x64.zip");
                download("https://github.com/ggerganov/whisper.cpp/releases/latest/download/whisper-bin-x64.zip", zip, "whisper.cpp");
                unzip(zip, dir);
                zip.delete();
                // whisper-cli.exe is preferred; main.exe is the only other name accepted.
                File exe = KaraokePipeline.findFile(dir, "whisper-cli.exe", 3);
                if (exe == null) exe = KaraokePipeline.findFile(dir, "main.exe", 3);
                if (exe == null) throw new IOException("no whisper executable in the archive");
                // The model goes beside the executable because KaraokePipeline.transcribe looks
                // for a ggml-*.bin there when no model path is set.
                download("https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-medium.bin",
                        new File(exe.getParentFile(), "ggml-medium.bin"), "Whisper model");
                r.whisperPath = exe.getAbsolutePath();
            } else {
                // whisper.cpp publishes no build here: openai-whisper goes into the Demucs venv
                pipInstall("openai-whisper");
                r.whisperPath = venvTool("whisper").getAbsolutePath();
            }

            // ── 4. demucs ──
            name = "demucs";
            step = 3;
            pipInstall("demucs");
            r.demucsPath = venvTool("demucs").getAbsolutePath();

            // ── 5. ffmpeg ──
            name = "ffmpeg";
            step = 4;
            // No ffmpeg download on macOS, so both paths stay null there.
            if (!MAC) {
                String asset = "ffmpeg-master-latest-" + (WINDOWS ? "win64-gpl.zip" : ARM ? "linuxarm64-gpl.tar.xz" : "linux64-gpl.tar.xz");
                File dir = new File(binDir, "ffmpeg");
                dir.mkdirs();
                File archive = new File(binDir, asset);
                download("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/" + asset, archive, "ffmpeg");
                if (WINDOWS) {
                    unzip(archive, dir);
                } else {
                    // The .tar.xz archives are unpacked with the system tar, since java.util.zip
                    // reads only zip.
                    run(Arrays.asList("tar", "-xJf", archive.getAbsolutePath(), "-C", dir.getAbsolutePath()));
                }
                archive.delete();
                // The archives wrap the binaries in folders, so the search goes up to four levels
                // down.
                File ffmpeg = KaraokePipeline.findFile(dir, WINDOWS ? "ffmpeg.exe" : "ffmpeg", 4);
                File ffprobe = KaraokePipeline.findFile(dir, WINDOWS ? "ffprobe.exe" : "ffprobe", 4);
                if (ffmpeg == null || ffprobe == null) throw new IOException("no ffmpeg/ffprobe in the archive");
                ffmpeg.setExecutable(true);
                ffprobe.setExecutable(true);
                r.ffmpegPath = ffmpeg.getAbsolutePath();
                r.ffprobePath = ffprobe.getAbsolutePath();
            }

            status("All tools installed", 100);
            r.success = true;
        } catch (Exception e) {
            r.success = false;
            // After cancel() the error is just "Cancelled", whatever exception the kill caused.
            r.error = cancelled ? "Cancelled" : name + ": " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            log.warning("[ToolSetup] " + r.error);
        } finally {
            // Clears the handle so a later cancel() has no process to kill.
            running = null;
        }
        return r;
    }

    // ==================================================================
    //  Downloads
    // ==================================================================

    /** The URL with its scheme and host replaced by the mirror, when one is set. */
    static String mirrored(String url) {
        // E.g. mirror "<m>/" and a URL whose path is "/a/b" give "<m>/a/b". Trailing slashes are
        // stripped, and the URL's scheme, host and any query are dropped.
        String mirror = System.getProperty("karaokemaker.mirror", "");
        if (mirror.isEmpty()) return url;
        return mirror.replaceAll("/+$", "") + URI.create(url).getRawPath();
    }

    private void download(String url, File dest, String what) throws IOException, InterruptedException {
        String u = mirrored(url);
        status("Downloading " + what + "...", 0);
        log.info("[ToolSetup] GET " + u);
        // Redirects are followed, which the latest/download release links need.
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> resp = client.send(HttpRequest.newBuilder(URI.create(u)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // Only 200 counts; the unread body is closed before failing.
        if (resp.statusCode() != 200) {
            resp.body().close();
            throw new IOException("HTTP " + resp.statusCode() + " for " + u);
        }
        // -1 when the server sends no Content-Length, and no progress is then reported during this
        // download.
        long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream in = resp.body(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled) throw new IOException("Cancelled");
                out.write(buf, 0, n);
                done += n;
                // E.g. 32 MiB of 64 MiB gives 50 for this step.
                if (total > 0) progress((int) (done * 100 / total));
            }
        }
    }

    private static void unzip(File zip, File destDir) throws IOException {
        destDir.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(destDir, e.getName());
                // Entries whose resolved path would fall outside destDir, such as names containing
                // ../, are skipped.
                if (!out.getCanonicalPath().startsWith(destDir.getCanonicalPath())) continue;
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                Files.copy(zin, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ==================================================================
    //  Python venv (Demucs, and Whisper off Windows)
    // ==================================================================

    private File venvTool(String name) {
        File venv = new File(binDir, "venv");
        // Scripts\name.exe on Windows and bin/name elsewhere, the layout the venv module creates.
        return WINDOWS ? new File(venv, "Scripts\\" + name + ".exe") : new File(venv, "bin/" + name);
    }

    private void pipInstall(String pkg) throws IOException, InterruptedException {
        File venv = new File(binDir, "venv");
        if (!venvTool("pip").isFile()) {   // a venv without pip (creation cut short) is made again
            status("Creating Python environment...", 5);
            // --clear empties a half-made venv before building it again.
            run(Arrays.asList(WINDOWS ? "python" : "python3", "-m", "venv", "--clear", venv.getAbsolutePath()));
        }
        status("Installing " + pkg + " (pip)...", 20);
        List<String> cmd = new ArrayList<>(Arrays.asList(venvTool("python").getAbsolutePath(),
                "-m", "pip", "install", "--disable-pip-version-check", pkg));
        // With a mirror set, pip uses <mirror>/simple/ as its package index.
        if (!System.getProperty("karaokemaker.mirror", "").isEmpty()) {
            cmd.addAll(Arrays.asList("--index-url", mirrored("https://pypi.org/simple/")));
        }
        run(cmd);
        // The executable for openai-whisper is named whisper; for demucs it has the package's
        // name.
        if (!venvTool(pkg.equals("openai-whisper") ? "whisper" : pkg).isFile()) {
            throw new IOException(pkg + " installed no executable");
        }
    }

    private void run(List<String> cmd) throws IOException, InterruptedException {
        if (cancelled) throw new IOException("Cancelled");
        log.info("[ToolSetup] $ " + String.join(" ", cmd));
        // Output is read on this thread until the process closes it, keeping only the last line
        // for the error message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        running = p;
        StringBuilder last = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                log.info("[ToolSetup]   " + line);
                last.setLength(0);
                last.append(line);
            }
        }
        int exit = p.waitFor();
        // Cleared once the process has exited, so cancel() no longer targets it.
        running = null;
        // A cancel during the run ends with "Cancelled" rather than the exit code of the killed
        // process.
        if (cancelled) throw new IOException("Cancelled");
        if (exit != 0) throw new IOException(new File(cmd.get(0)).getName() + " failed (exit " + exit + "): " + last);
    }

    // ==================================================================
    //  Helpers
    // ==================================================================

    private void status(String msg, int stepPct) {
        log.info("[ToolSetup] " + msg);
        statusCallback.accept(msg);
        progress(stepPct);
    }

    /** Overall percent from the current step and its own percent. */
    private void progress(int stepPct) {
        // E.g. step 2 at 50 % gives (200 + 50) / 5 = 50 overall; a step's percent is capped at
        // 100, and so is the result.
        progressCallback.accept(Math.min(100, (step * 100 + Math.min(100, stepPct)) / STEPS));
    }
}
