/*
 * Turns a video or audio source into a karaoke MP4 by running external command-line tools one
 * after another inside a fresh job folder. run and runLocal first place the input there as
 * source.<ext>. process then extracts audio, splits vocals from the instrumental, transcribes
 * timed words and writes lyrics.ass. finish optionally rewrites the lyrics through a Python effect
 * and composites dimmed video, burned subtitles and no_vocals.wav. runReSub goes straight to
 * finish and relies on files an earlier job left in the folder; every tool call goes through run
 * with the job folder as working directory, so later steps can use bare file names.
 */
package com.cyvatix.plugins.karaokemaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

/**
 * Karaoke pipeline — turns a YouTube URL/search or a local MP3/MP4 into a karaoke MP4.
 *
 * <p>Steps: yt-dlp download (YouTube only) → ffmpeg audio extraction → Demucs vocal
 * separation → Whisper word timing → optional duet pitch analysis → ASS lyrics →
 * optional Python effect → ffmpeg composite (dimmed video + burned-in lyrics over the
 * instrumental). Each job works in its own folder under the jobs dir.</p>
 */
public class KaraokePipeline {

    /** What a finished job produced. */
    public static class Result {
        /**
         * Absolute path of the rendered MP4 inside the job folder, named "<artist> - <title>.mp4"
         * after sanitize() has replaced forbidden characters.
         */
        public File   outputFile;
        public String artist;
        public String title;
        /**
         * Source duration from ffprobe rounded to whole seconds, e.g. 183.6 s gives 184.
         */
        public int    durationSeconds;
    }

    /**
     * Chooses "python" over "python3" when launching the effect script.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase().contains("win");

    /**
     * Parent of every job_<timestamp> folder; its own parent also holds the effects folder with
     * run_effect.py.
     */
    private final File   jobsDir;
    private final Logger log;

    // ── Tools ─────────────────────────────────────────
    private String ytdlpPath   = "yt-dlp";
    /**
     * Every tool path is resolved through tool(), so a bare name may be replaced by a file in the
     * plugin or shared bin dir before falling back to PATH.
     */
    private String denoPath    = "deno";
    private String demucsPath  = "demucs";
    private String whisperPath = "whisper";
    private String ffmpegPath  = "ffmpeg";
    private String ffprobePath = "ffprobe";
    private File   binDir;
    private File   pluginBinDir;

    // ── Settings ──────────────────────────────────────
    private String  cookiesBrowser   = "none";
    /**
     * A non-empty cookies file takes precedence over cookiesBrowser; a browser value of "none" or
     * empty sends no cookie option to yt-dlp.
     */
    private String  cookiesFile      = "";
    /**
     * When empty, transcribe looks for a ggml-*.bin beside the whisper executable; any model path
     * switches to the whisper.cpp command line instead of the Python CLI.
     */
    private String  whisperModelPath = "";
    private String  demucsModel      = "htdemucs";
    private String  whisperModel     = "medium";
    private String  whisperLang      = "";
    private boolean cpuFallback      = false;
    /**
     * Multiplier for each colour channel of the video, clamped to 0..1 in finish; 0.4 keeps 40 %
     * of the original brightness.
     */
    private float   videoDim         = 0.4f;
    private boolean duetMode         = false;
    /**
     * Pitch in Hz handed to PitchAnalyzer.setThreshold, used only when duetMode is on.
     */
    private float   duetPitchThreshold = 170f;
    /**
     * Effect name passed to run_effect.py; "none" or empty skips the effect step.
     */
    private String  effectStyle      = "none";

    /**
     * No-op defaults so status() can call both callbacks without null checks.
     */
    private Consumer<String> statusCallback   = msg -> {};
    private IntConsumer      progressCallback = pct -> {};

    public KaraokePipeline(File jobsDir, Logger log) {
        this.jobsDir = jobsDir;
        this.log = log;
    }

    public void setYtdlpPath(String p)          { ytdlpPath = p; }
    public void setDenoPath(String p)           { denoPath = p; }
    public void setDemucsPath(String p)         { demucsPath = p; }
    public void setWhisperPath(String p)        { whisperPath = p; }
    public void setFfmpegPath(String p)         { ffmpegPath = p; }
    public void setFfprobePath(String p)        { ffprobePath = p; }
    public void setBinDir(File dir)             { binDir = dir; }
    public void setPluginBinDir(File dir)       { pluginBinDir = dir; }
    public void setCookiesBrowser(String b)     { cookiesBrowser = b; }
    public void setCookiesFile(String f)        { cookiesFile = f; }
    public void setWhisperModelPath(String p)   { whisperModelPath = p; }
    public void setDemucsModel(String m)        { demucsModel = m; }
    public void setWhisperModel(String m)       { whisperModel = m; }
    public void setWhisperLang(String l)        { whisperLang = l; }
    public void setCpuFallback(boolean on)      { cpuFallback = on; }
    public void setVideoDim(float dim)          { videoDim = dim; }
    public void setDuetMode(boolean on)         { duetMode = on; }
    public void setDuetPitchThreshold(float hz) { duetPitchThreshold = hz; }
    public void setEffectStyle(String effect)   { effectStyle = effect; }
    public void setStatusCallback(Consumer<String> cb) { statusCallback = cb; }
    public void setProgressCallback(IntConsumer cb)    { progressCallback = cb; }

    // ==================================================================
    //  Entry points
    // ==================================================================

    /** YouTube URL or search query: download, then as {@link #runLocal}. */
    public Result run(String query, String artist, String title) throws IOException, InterruptedException {
        // A new folder per call, so repeated runs never share intermediate files.
        File jobDir = newJobDir();
        status("Downloading video...", 2);
        // Anything that is not an http(s) URL becomes a yt-dlp search that takes only the first
        // result.
        String target = query.matches("(?i)^https?://.*") ? query : "ytsearch1:" + query;
        // Format order is best mp4 video with m4a audio, then a single mp4, then any video plus
        // audio, then anything, merged to mp4. The video title goes to title.txt so process can
        // guess artist and title from it.
        List<String> cmd = new ArrayList<>(Arrays.asList(tool(ytdlpPath),
                "--no-playlist", "--no-progress",
                "-f", "bv*[ext=mp4]+ba[ext=m4a]/b[ext=mp4]/bv*+ba/b",
                "--merge-output-format", "mp4",
                "--print-to-file", "%(title)s", new File(jobDir, "title.txt").getAbsolutePath(),
                "-o", new File(jobDir, "source.%(ext)s").getAbsolutePath()));
        if (cookiesFile != null && !cookiesFile.isEmpty()) {
            cmd.addAll(Arrays.asList("--cookies", cookiesFile));
        } else if (cookiesBrowser != null && !cookiesBrowser.isEmpty() && !"none".equals(cookiesBrowser)) {
            cmd.addAll(Arrays.asList("--cookies-from-browser", cookiesBrowser));
        }
        String deno = tool(denoPath);
        // deno is passed as the JavaScript runtime only when the resolved path exists or is found
        // on PATH.
        if (isToolAvailable(deno)) cmd.addAll(Arrays.asList("--js-runtimes", "deno:" + deno));
        String ffmpeg = tool(ffmpegPath);
        // --ffmpeg-location is passed only when tool() resolved ffmpeg to an actual file, not to a
        // bare PATH name.
        if (new File(ffmpeg).isFile()) cmd.addAll(Arrays.asList("--ffmpeg-location", ffmpeg));
        cmd.add(target);
        exec("yt-dlp", cmd, jobDir);

        // yt-dlp chooses the extension, so the download is found by its "source." prefix, with
        // unfinished .part files ignored.
        File source = findSource(jobDir);
        if (source == null) throw new IOException("yt-dlp downloaded no video for: " + query);
        File titleFile = new File(jobDir, "title.txt");
        String videoTitle = titleFile.isFile()
                ? new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim() : "";
        return process(jobDir, source, artist, title, videoTitle);
    }

    /** Local MP3 or MP4: copied into a new job folder, then separated, transcribed and rendered. */
    public Result runLocal(File mp3OrMp4, String artist, String title) throws IOException, InterruptedException {
        File jobDir = newJobDir();
        status("Copying " + mp3OrMp4.getName() + "...", 2);
        String name = mp3OrMp4.getName();
        // The extension is kept and lower-cased, so "Song.MP3" is copied to source.mp3, and
        // "Song", the name without its last extension, becomes the title guess.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
        File source = new File(jobDir, "source" + ext);
        Files.copy(mp3OrMp4.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return process(jobDir, source, artist, title, name.replaceFirst("\\.[^.]+$", ""));
    }

    /** Re-Sub: reuse the job folder's lyrics.ass (as the user may have edited it) and redo the composite. */
    public Result runReSub(File jobDir, String artist, String title) throws IOException, InterruptedException {
        // Needs the source, lyrics.ass and no_vocals.wav from a finished job; the video size is
        // probed again because the job folder keeps no record of it.
        File source = findSource(jobDir);
        File lyrics = new File(jobDir, "lyrics.ass");
        if (source == null || !lyrics.isFile() || !new File(jobDir, "no_vocals.wav").isFile()) {
            throw new IOException("Job folder is incomplete (source, lyrics.ass, no_vocals.wav): " + jobDir);
        }
        status("Re-Sub: reusing lyrics.ass", 10);
        // There is no source title to guess from here, so blank artist or title become Unknown
        // directly.
        return finish(jobDir, source, probeVideoSize(source), nonBlank(artist, "Unknown"), nonBlank(title, "Unknown"));
    }

    // ==================================================================
    //  Steps
    // ==================================================================

    private Result process(File jobDir, File source, String artist, String title, String sourceTitle)
            throws IOException, InterruptedException {
        // Artist / title from the video title or file name ("Artist - Title") when left blank
        int dash = sourceTitle.indexOf(" - ");
        // Splits at the first " - " only when text precedes it: "Band - Song - Live" gives artist
        // "Band" and title "Song - Live"; with no dash the whole text is the title and the artist
        // is Unknown.
        String guessArtist = dash > 0 ? sourceTitle.substring(0, dash).trim() : "Unknown";
        String guessTitle  = dash > 0 ? sourceTitle.substring(dash + 3).trim() : sourceTitle.trim();
        // Values given by the caller win; the guesses only fill blank ones.
        artist = nonBlank(artist, guessArtist);
        title  = nonBlank(title, nonBlank(guessTitle, "Unknown"));

        status("Extracting audio...", 20);
        File audio = new File(jobDir, "audio.wav");
        // Drops the video stream and writes stereo 44.1 kHz WAV as the single input for Demucs.
        exec("ffmpeg", Arrays.asList(tool(ffmpegPath), "-y", "-hide_banner", "-loglevel", "error",
                "-i", source.getAbsolutePath(), "-vn", "-ac", "2", "-ar", "44100", audio.getAbsolutePath()), jobDir);

        status("Separating vocals (Demucs " + demucsModel + ")...", 30);
        File separated = new File(jobDir, "separated");
        // --two-stems=vocals makes Demucs write only vocals.wav and no_vocals.wav, nested in
        // folders below separated.
        exec("Demucs", Arrays.asList(tool(demucsPath), "-n", demucsModel, "--two-stems=vocals",
                "-o", separated.getAbsolutePath(), audio.getAbsolutePath()), jobDir);
        File vocals = new File(jobDir, "vocals.wav");
        File noVocals = new File(jobDir, "no_vocals.wav");
        // Both stems are moved to the job folder root, where finish and runReSub expect
        // no_vocals.wav; findFile searches up to four folder levels down, ignoring case.
        for (File stem : new File[]{vocals, noVocals}) {
            File found = findFile(separated, stem.getName(), 4);
            if (found == null) throw new IOException("Demucs produced no " + stem.getName());
            Files.move(found.toPath(), stem.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        status("Transcribing lyrics (Whisper " + whisperModel + ")...", 50);
        List<AssGenerator.TimedWord> words = transcribe(jobDir, vocals);
        // Lyrics with no words would have nothing to show, so the job stops here.
        if (words.isEmpty()) throw new IOException("Whisper found no words in the vocals");
        log.info("[KaraokePipeline] Whisper: " + words.size() + " words");

        // Stays null outside duet mode, and AssGenerator then receives null.
        List<PitchAnalyzer.VoiceType> voices = null;
        if (duetMode) {
            status("Detecting duet voices...", 65);
            PitchAnalyzer analyzer = new PitchAnalyzer(log);
            analyzer.setThreshold(duetPitchThreshold);
            voices = analyzer.analyze(vocals, words);
        }

        status("Writing lyrics...", 70);
        // Null for audio-only input; the ASS canvas then falls back to 1920x1080, the same size as
        // the black background finish generates.
        int[] size = probeVideoSize(source);
        AssGenerator.generate(words, voices, new File(jobDir, "lyrics.ass"),
                size != null ? size[0] : 1920, size != null ? size[1] : 1080);
        return finish(jobDir, source, size, artist, title);
    }

    private List<AssGenerator.TimedWord> transcribe(File jobDir, File vocals) throws IOException, InterruptedException {
        // Two command lines exist: whisper.cpp when a ggml model is given or found, and the Python
        // whisper CLI otherwise. Both leave a JSON file that AssGenerator.parseWhisperJson reads.
        String whisper = tool(whisperPath);
        // A null model path counts as empty.
        String model = whisperModelPath != null ? whisperModelPath : "";
        if (model.isEmpty() && new File(whisper).isFile()) {
            // A ggml model beside the executable means whisper.cpp (as Setup Tools installs it)
            File[] ggml = new File(whisper).getAbsoluteFile().getParentFile()
                    .listFiles((d, n) -> n.startsWith("ggml-") && n.endsWith(".bin"));
            // The first ggml file in the listing is used; the file system decides the listing
            // order.
            if (ggml != null && ggml.length > 0) model = ggml[0].getAbsolutePath();
        }
        File json;
        if (!model.isEmpty()) {
            // whisper.cpp wants 16 kHz mono
            File mono = new File(jobDir, "vocals_16k.wav");
            exec("ffmpeg", Arrays.asList(tool(ffmpegPath), "-y", "-hide_banner", "-loglevel", "error",
                    "-i", vocals.getAbsolutePath(), "-ac", "1", "-ar", "16000", "-c:a", "pcm_s16le",
                    mono.getAbsolutePath()), jobDir);
            // -ml 1 caps the segment length so segments come out per word, -oj asks for JSON, and
            // -of sets the output prefix, hence whisper.json.
            List<String> cmd = new ArrayList<>(Arrays.asList(whisper, "-m", model, "-f", mono.getAbsolutePath(),
                    "-ml", "1", "-oj", "-of", new File(jobDir, "whisper").getAbsolutePath()));
            if (whisperLang != null && !whisperLang.isEmpty()) cmd.addAll(Arrays.asList("-l", whisperLang));
            exec("Whisper", cmd, jobDir);
            json = new File(jobDir, "whisper.json");
        } else {
            // --word_timestamps True supplies per-word timing. The Python CLI names its output
            // after the input, so vocals.wav yields vocals.json.
            List<String> cmd = new ArrayList<>(Arrays.asList(whisper, vocals.getAbsolutePath(),
                    "--model", whisperModel, "--word_timestamps", "True", "--output_format", "json",
                    "--output_dir", jobDir.getAbsolutePath()));
            if (whisperLang != null && !whisperLang.isEmpty()) cmd.addAll(Arrays.asList("--language", whisperLang));
            exec("Whisper", cmd, jobDir);
            json = new File(jobDir, "vocals.json");
        }
        // Checks for the expected file, so a tool that exits 0 without writing output still fails
        // the job.
        if (!json.isFile()) throw new IOException("Whisper wrote no " + json.getName());
        return AssGenerator.parseWhisperJson(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
    }

    /** Effect, then the composite: dimmed video of the probed size (black for audio, size null) + burned lyrics over the instrumental. */
    private Result finish(File jobDir, File source, int[] size, String artist, String title)
            throws IOException, InterruptedException {
        // A bare name works because every tool runs with the job folder as working directory.
        String subs = "lyrics.ass";
        if (effectStyle != null && !effectStyle.isEmpty() && !"none".equals(effectStyle)) {
            status("Applying effect: " + effectStyle + "...", 75);
            // The effects folder sits beside jobsDir, not inside the job.
            File effectsDir = new File(jobsDir.getAbsoluteFile().getParentFile(), "effects");
            List<String> cmd = Arrays.asList(WINDOWS ? "python" : "python3",
                    new File(effectsDir, "run_effect.py").getAbsolutePath(), effectStyle, "lyrics.ass", "lyrics_fx.ass");
            // run is used instead of exec so the failure carries this message; a zero exit without
            // lyrics_fx.ass also fails.
            if (run(cmd, jobDir).exitCode != 0 || !new File(jobDir, "lyrics_fx.ass").isFile()) {
                throw new IOException("Effect '" + effectStyle + "' failed (see log)");
            }
            subs = "lyrics_fx.ass";
        }

        status("Rendering karaoke video...", 80);
        // Read from the source even for video input; for audio it also sets the length of the
        // black background.
        double duration = probeDuration(source);
        File out = new File(jobDir, sanitize(artist) + " - " + sanitize(title) + ".mp4");
        List<String> base = new ArrayList<>(Arrays.asList(tool(ffmpegPath), "-y", "-hide_banner", "-loglevel", "error"));
        // With a video stream the source itself is input 0. Otherwise input 0 is a lavfi black
        // 1920x1080, 30 fps colour source of the source's length, e.g. d=183.46 for 183.456 s. The
        // ROOT locale keeps a dot as decimal separator.
        if (size != null) {
            base.addAll(Arrays.asList("-i", source.getName()));
        } else {
            base.addAll(Arrays.asList("-f", "lavfi", "-i",
                    String.format(java.util.Locale.ROOT, "color=c=black:s=1920x1080:r=30:d=%.2f", duration)));
        }
        // E.g. 1.5 clamps to 1.00 and -0.2 to 0.00.
        float dim = Math.max(0f, Math.min(1f, videoDim));
        // Input 1 is the instrumental. The filter scales each channel of video input 0 by dim,
        // burns in the subtitles by bare file name and converts to yuv420p. The bare name keeps
        // path separators and drive-letter colons out of the filter string. -shortest ends the
        // output at the shorter input.
        base.addAll(Arrays.asList("-i", "no_vocals.wav",
                "-filter_complex", String.format(java.util.Locale.ROOT,
                        "[0:v]colorchannelmixer=rr=%.2f:gg=%.2f:bb=%.2f,ass=%s,format=yuv420p[v]", dim, dim, dim, subs),
                "-map", "[v]", "-map", "1:a", "-c:a", "aac", "-b:a", "192k", "-shortest", "-movflags", "+faststart"));

        // The base arguments are shared; only the encoder options and output name differ between
        // the NVENC and libx264attempts.
        List<String> gpu = new ArrayList<>(base);
        gpu.addAll(Arrays.asList("-c:v", "h264_nvenc", "-preset", "p4", "-cq", "23", out.getName()));
        // Any non-zero exit of the NVENC run leads to the CPU path or to this error.
        if (run(gpu, jobDir).exitCode != 0) {
            if (!cpuFallback) {
                throw new IOException("GPU encoder (NVENC) is not available - enable \"Allow CPU encoding\" to encode on the CPU");
            }
            status("NVENC unavailable - encoding on the CPU (slower)...", 85);
            List<String> cpu = new ArrayList<>(base);
            cpu.addAll(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-crf", "20", out.getName()));
            // The CPU run goes through exec, so its failure reports ffmpeg's own error line.
            exec("ffmpeg", cpu, jobDir);
        }
        if (!out.isFile()) throw new IOException("ffmpeg wrote no " + out.getName());

        Result r = new Result();
        r.outputFile = out;
        r.artist = artist;
        r.title = title;
        r.durationSeconds = (int) Math.round(duration);
        status("Done", 100);
        return r;
    }

    // ==================================================================
    //  ffprobe
    // ==================================================================

    /** Width and height of the first video stream, or null for audio only. */
    private int[] probeVideoSize(File media) throws IOException, InterruptedException {
        // V:0 selects the first video stream that is not an attached picture, so cover art in an
        // MP3 does not count as video; output looks like "1280x720".
        ToolRun r = run(Arrays.asList(tool(ffprobePath), "-v", "error", "-select_streams", "V:0",
                "-show_entries", "stream=width,height", "-of", "csv=p=0:s=x", media.getAbsolutePath()), null);
        String[] wh = r.output.trim().split("x");
        // Empty output or output without an "x" throws from parseInt or the array index, and that
        // RuntimeException is read as audio only.
        try {
            return new int[]{Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private double probeDuration(File media) throws IOException, InterruptedException {
        ToolRun r = run(Arrays.asList(tool(ffprobePath), "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", media.getAbsolutePath()), null);
        try {
            // The output is the bare number, e.g. "183.456000"; anything else fails the job.
            return Double.parseDouble(r.output.trim());
        } catch (NumberFormatException e) {
            throw new IOException("ffprobe could not read the duration of " + media.getName());
        }
    }

    // ==================================================================
    //  Process running
    // ==================================================================

    private static class ToolRun {
        /**
         * Exit code plus the merged stdout/stderr, with blank lines left out.
         */
        int exitCode;
        String output;
    }

    /** Runs a step's tool; a non-zero exit fails the job with the step's name. */
    private void exec(String step, List<String> cmd, File dir) throws IOException, InterruptedException {
        ToolRun r = run(cmd, dir);
        if (r.exitCode != 0) {
            // The message uses the last line containing ERROR, or else the last line of output;
            // empty output gives just the exit code.
            String[] lines = r.output.trim().split("\n");
            String last = lines[lines.length - 1];
            for (String line : lines) if (line.contains("ERROR")) last = line;   // the tool's own error line, where it has one
            throw new IOException(step + " failed (exit " + r.exitCode + ")" + (last.isEmpty() ? "" : ": " + last));
        }
    }

    /** Runs a tool, logging its output; an interrupt ends the process and throws InterruptedException. */
    private ToolRun run(List<String> cmd, File dir) throws IOException, InterruptedException {
        // Thread.interrupted also clears the flag, so a cancelled job stops before another process
        // starts.
        if (Thread.interrupted()) throw new InterruptedException();
        log.info("[KaraokePipeline] $ " + String.join(" ", cmd));
        // stderr is merged into stdout so one reader captures both and error lines reach exec.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            // The message names only the executable's file name and points to the tool path
            // settings.
            throw new IOException(new File(cmd.get(0)).getName() + " not found - check Tool Paths in the settings", e);
        }
        StringBuilder output = new StringBuilder();
        // Output is drained on a separate thread so the process cannot stall on a full pipe while
        // this thread waits for it; each line is logged as it arrives.
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.isBlank()) continue;
                    log.info("[KaraokePipeline]   " + line);
                    // Synchronized because the reader thread appends while the calling thread
                    // copies the buffer after join.
                    synchronized (output) { output.append(line).append('\n'); }
                }
            } catch (IOException ignored) { /* process ended */ }
        }, "KaraokePipeline-Output");
        // A daemon thread never keeps the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        try {
            int exit = p.waitFor();
            // Waits at most 5 s for trailing output; whatever has been read by then is returned.
            reader.join(5000);
            ToolRun r = new ToolRun();
            r.exitCode = exit;
            synchronized (output) { r.output = output.toString(); }
            return r;
        } catch (InterruptedException e) {
            // Descendants are killed before the process itself so tools that spawn workers do not
            // leave them running; the interrupt is then rethrown to abort the job.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            log.info("[KaraokePipeline] Cancelled: " + new File(cmd.get(0)).getName() + " stopped");
            throw e;
        }
    }

    // ==================================================================
    //  Tool lookup
    // ==================================================================

    /** A tool name is looked up in the plugin bin dir, then the shared bin dir, then left to PATH. */
    private String tool(String cmd) {
        // Null, empty or an existing file path is returned unchanged. Otherwise "ffmpeg" becomes
        // the absolute path of ffmpeg or ffmpeg.exe in pluginBinDir, then in binDir, or stays
        // "ffmpeg" for the OS to find on PATH.
        if (cmd == null || cmd.isEmpty() || new File(cmd).isFile()) return cmd;
        for (File dir : new File[]{pluginBinDir, binDir}) {
            if (dir == null) continue;
            for (String name : new String[]{cmd, cmd + ".exe"}) {
                File f = new File(dir, name);
                if (f.isFile()) return f.getAbsolutePath();
            }
        }
        return cmd;
    }

    /** True for an existing file, or a name found on PATH. */
    public static boolean isToolAvailable(String cmd) {
        // Each PATH entry is tried with the name as given and with .exe added, and only executable
        // files count.
        if (cmd == null || cmd.trim().isEmpty()) return false;
        if (new File(cmd).isFile()) return true;
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            for (String name : new String[]{cmd, cmd + ".exe"}) {
                File f = new File(dir, name);
                if (f.isFile() && f.canExecute()) return true;
            }
        }
        return false;
    }

    /** Path of a binary bundled by bytedeco (Loader.load extracts it), or null when bytedeco isn't on the classpath. */
    public static String findBytedecoBinary(String className) {
        try {
            // Loaded by reflection so the class works without bytedeco; any Throwable, from a
            // missing class to a failed extraction, gives null.
            Class<?> loader = Class.forName("org.bytedeco.javacpp.Loader");
            Object path = loader.getMethod("load", Class.class).invoke(null, Class.forName(className));
            return path != null ? path.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ==================================================================
    //  Helpers
    // ==================================================================

    private File newJobDir() throws IOException {
        // Millisecond timestamp; if a folder of that name exists, _2, _3 and so on are appended
        // until the name is free.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        File dir = new File(jobsDir, "job_" + stamp);
        for (int i = 2; dir.exists(); i++) dir = new File(jobsDir, "job_" + stamp + "_" + i);
        if (!dir.mkdirs()) throw new IOException("Could not create job folder " + dir);
        return dir;
    }

    private static File findSource(File jobDir) {
        // yt-dlp's partial .part files are skipped; when several files match, the first one listed
        // wins.
        File[] files = jobDir.listFiles((d, n) -> n.startsWith("source.") && !n.endsWith(".part"));
        return files != null && files.length > 0 ? files[0] : null;
    }

    /** A file by name (case ignored) in dir or its sub-folders, up to depth levels down. */
    static File findFile(File dir, String name, int depth) {
        // Files at one level are checked before any sub-folder, so a shallower match in the same
        // branch wins. Depth 0 still checks the folder's own files but stops the recursion below
        // it.
        File[] kids = dir.listFiles();
        if (kids == null || depth < 0) return null;
        for (File k : kids) if (k.isFile() && k.getName().equalsIgnoreCase(name)) return k;
        for (File k : kids) {
            File f = k.isDirectory() ? findFile(k, name, depth - 1) : null;
            if (f != null) return f;
        }
        return null;
    }

    private void status(String msg, int pct) throws InterruptedException {
        // isInterrupted leaves the flag set, so the next run() call sees it too; the callbacks run
        // on the calling thread.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        log.info("[KaraokePipeline] " + msg);
        statusCallback.accept(msg);
        progressCallback.accept(pct);
    }

    private static String nonBlank(String s, String def) {
        // Returns the trimmed value, so " Band " becomes "Band"; null or whitespace gives def.
        return s != null && !s.trim().isEmpty() ? s.trim() : def;
    }

    private static String sanitize(String name) {
        // Replaces the characters Windows forbids in file names, e.g. "a/b: c" becomes "a_b_ c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }
}
