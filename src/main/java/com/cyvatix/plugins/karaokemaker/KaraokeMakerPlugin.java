/*
 * Turns YouTube links, search queries or local MP3/MP4 files into karaoke videos by wrapping each
 * request in a KaraokeJob and running the jobs one at a time through KaraokePipeline on a daemon
 * worker thread. init loads the properties file, resolves ffmpeg/ffprobe, copies the bundled
 * Python effect scripts, builds the media tab, restores the saved queue and only then starts the
 * worker, so restored QUEUED jobs are already waiting in pendingQueue. The jobs list and the table
 * model are kept in the same order, so a selected table row index is used directly as an index
 * into jobs. Pipeline callbacks fire on the worker thread and reach Swing through invokeLater, and
 * job changes are written back to a tab-separated queue file with saveQueue.
 */
package com.cyvatix.plugins.karaokemaker;

import com.cyvatix.plugin.FileFilterSpec;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongImport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Karaoke Maker Plugin — AI-powered karaoke track creator for QUP.
 *
 * <p>Queues jobs for YouTube URLs/searches or local MP3/MP4 files and runs each one
 * through {@link KaraokePipeline} (yt-dlp, Demucs, Whisper, ffmpeg) on a background thread.</p>
 */
@SuppressWarnings("serial")
public class KaraokeMakerPlugin implements QUPPlugin {

    /**
     * Set once in init; every file path, skin colour, dialog and library import goes through it,
     * so no other method may run before init.
     */
    private PluginContext context;
    /**
     * The host's logger for this plugin; installErrorLogHandler detaches it from parent handlers
     * and adds its own, so its output appears only through that handler.
     */
    private Logger log;

    // ── Configuration ─────────────────────────────────
    private String ytdlpPath      = "yt-dlp";
    /**
     * Passed to the pipeline unchanged and stored under cookies.browser; the config combo offers
     * "none" plus a fixed list of browser names.
     */
    private String cookiesBrowser = "none"; // chrome, firefox, edge, etc. or "none"
    private String cookiesFile    = ""; // path to cookies.txt file, or empty
    private String denoPath       = "deno";
    private String demucsPath     = "demucs";
    private String whisperPath    = "whisper";
    /**
     * Has no control in the config panel, so it only travels between the properties file and the
     * pipeline, and applyConfig never changes it.
     */
    private String whisperModelPath = ""; // model file for whisper.cpp
    private String ffmpegPath     = "ffmpeg";
    private String ffprobePath    = "ffprobe";
    private String demucsModel    = "htdemucs";
    private String whisperModel   = "medium";
    private String whisperLang    = "";
    /**
     * Read once at startup from video.dim to position the brightness slider; saveConfig writes the
     * slider value instead when the slider exists, e.g. slider 40 is stored as 0.4 and comes back
     * as 40 next time.
     */
    private float videoDim        = 0.4f;    // initial brightness slider value
    /**
     * Only used while the checkbox does not exist; once the media tab is built, configurePipeline
     * and saveConfig both read the checkbox state instead.
     */
    private boolean cpuFallback   = false;   // allow CPU encode if GPU encoder unavailable
    private JCheckBox chkCpuFallback;        // media tab checkbox

    // Initial duet slider/checkbox values; the actual settings are per-job (KaraokeJob.duet/duetFreq)
    private boolean duetMode       = false;
    /**
     * Seed for the duet slider, whose range is 120 to 220; the cast to int truncates, so a stored
     * 170.6 shows as 170.
     */
    private float duetPitchThreshold = 170f;
    /**
     * Used only to preselect the effect combo; a stored name that scanEffects did not list cannot
     * be selected in the non-editable combo.
     */
    private String effectStyle     = "none";

    /**
     * Resolved against the plugin data dir on each load and save.
     */
    private static final String CONFIG_FILE = "karaokemaker.properties";
    private static final String PREFS_KEY_LICENSE = "km_license_accepted";

    // ── Job model ─────────────────────────────────────
    private final List<KaraokeJob> jobs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the same KaraokeJob objects that sit in jobs; onMakeKaraoke, onReStart, onReSub and
     * loadQueue offer to it, onDelete removes from it, and only the worker thread takes from it,
     * which keeps jobs strictly one at a time.
     */
    private final LinkedBlockingQueue<KaraokeJob> pendingQueue = new LinkedBlockingQueue<>();
    /**
     * Written by the worker thread and read on the Swing thread by onCancel and shutdown, hence
     * volatile; null whenever no job is inside processJob.
     */
    private volatile KaraokeJob currentJob = null;
    /**
     * Cleared only by shutdown; the worker re-checks it after waking from take and after an
     * interrupt, so clearing it before interrupting ends the loop.
     */
    private volatile boolean queueRunning = true;
    /**
     * Runs the pipeline itself, so interrupting it is how both Cancel and shutdown stop the
     * current job.
     */
    private Thread queueThread;

    // ── UI Components ──────────────────────────────────
    private JPanel mediaTab;
    private JTextField tfSearch;
    private JTextField tfArtist, tfTitle;
    private JButton btnMake;
    /**
     * Enabled at the start of processJob and disabled in its finally block, so it is clickable
     * only while a job is running.
     */
    private JButton btnCancel;

    // Dimmer
    private JSlider sliderDim;
    /**
     * Mirrors the slider as a percentage through a change listener; the slider value itself is
     * only read when a job is created or updated.
     */
    private JLabel lblDimVal;

    // Duet
    private JCheckBox chkDuet;
    /**
     * Range 120 to 220 Hz; its integer value becomes the job's duetFreq and appears in the Duet
     * column as "170 Hz".
     */
    private JSlider sliderDuetFreq;
    private JLabel lblDuetFreqVal;

    // Effects
    private JComboBox<String> cboEffects;

    // Language
    private JComboBox<String> cboLanguage;

    // Static list of Whisper-supported languages [display name][whisper code]
    private static final String[][] WHISPER_LANGUAGES = {
        {"Auto-detect", ""}, {"English", "en"}, {"Spanish", "es"}, {"French", "fr"},
        {"German", "de"}, {"Italian", "it"}, {"Portuguese", "pt"}, {"Dutch", "nl"},
        {"Russian", "ru"}, {"Chinese", "zh"}, {"Japanese", "ja"}, {"Korean", "ko"},
        {"Arabic", "ar"}, {"Hindi", "hi"}, {"Turkish", "tr"}, {"Polish", "pl"},
        {"Swedish", "sv"}, {"Danish", "da"}, {"Norwegian", "no"}, {"Finnish", "fi"},
        {"Greek", "el"}, {"Czech", "cs"}, {"Romanian", "ro"}, {"Hungarian", "hu"},
        {"Ukrainian", "uk"}, {"Hebrew", "he"}, {"Thai", "th"}, {"Vietnamese", "vi"},
        {"Indonesian", "id"}, {"Malay", "ms"}, {"Filipino", "tl"}, {"Catalan", "ca"},
        {"Croatian", "hr"}, {"Bulgarian", "bg"}, {"Slovak", "sk"},
        {"Serbian", "sr"}, {"Slovenian", "sl"}, {"Lithuanian", "lt"},
        {"Latvian", "lv"}, {"Estonian", "et"}, {"Bengali", "bn"}, {"Tamil", "ta"},
        {"Telugu", "te"}, {"Kannada", "kn"}, {"Malayalam", "ml"},
        {"Gujarati", "gu"}, {"Punjabi", "pa"}, {"Urdu", "ur"}, {"Persian", "fa"},
        {"Swahili", "sw"}, {"Afrikaans", "af"}, {"Welsh", "cy"}, {"Icelandic", "is"},
        {"Macedonian", "mk"}, {"Albanian", "sq"}, {"Bosnian", "bs"}, {"Kazakh", "kk"},
        {"Azerbaijani", "az"}, {"Nepali", "ne"}, {"Mongolian", "mn"}, {"Armenian", "hy"},
        {"Georgian", "ka"}, {"Maori", "mi"}, {"Hawaiian", "haw"}, {"Latin", "la"},
        {"Yiddish", "yi"},
    };

    // Status
    private JProgressBar progressBar;
    /**
     * loadQueue writes to this label during init, which is why buildMediaTab has to run before
     * loadQueue.
     */
    private JLabel lblStatus;

    // Job queue table
    private DefaultTableModel queueModel;
    /**
     * Row i always shows jobs.get(i); selection handlers and getSelectedJob depend on that
     * alignment.
     */
    private JTable queueTable;

    // Config panel fields
    private JTextField cfgYtdlp, cfgDeno, cfgDemucs, cfgWhisper, cfgWhisperModelPath, cfgFfmpeg, cfgFfprobe;
    /**
     * These config-panel controls stay null until getConfigPanel builds them; applyConfig
     * dereferences every one of them, so onConfigPanelClosed checks cfgYtdlp before calling it.
     */
    private JComboBox<String> cfgCookiesBrowser;
    private JTextField cfgCookiesFile;
    private JComboBox<String> cfgDemucsModel, cfgWhisperModel;
    private JTextField cfgWhisperLang;

    // QUPPlugin identity
    @Override public String getId()          { return "com.cyvatix.karaokemaker"; }
    @Override public String getName()        { return "Karaoke Maker"; }
    @Override public String getVersion()     { return "2.0.0"; }
    @Override public String getAuthor()      { return "QUP Karaoke"; }
    @Override public String getDescription() { return "AI-powered karaoke track creator using yt-dlp, Demucs, and Whisper"; }

    // ==================================================================
    //  Lifecycle
    // ==================================================================

    @Override
    public void init(PluginContext context) {
        // The context and logger have to be stored first because every step below uses them.
        this.context = context;
        this.log = context.getLogger();
        // Installed before loadConfig so the config messages already reach the host error log.
        installErrorLogHandler();

        // Config is loaded before ffmpeg detection because autoDetectFfmpeg only acts on paths
        // that are still the bare names or empty after loading.
        loadConfig();
        autoDetectFfmpeg();

        // Extract built-in effects to plugin data dir
        extractBuiltinEffects();

        // Build UI
        buildMediaTab();
        // mediaTab exists only after buildMediaTab; loadQueue below fills queueModel and
        // lblStatus, and the worker starts last so the restored QUEUED jobs are all enqueued
        // before anything can take them.
        context.registerMediaTab("Karaoke Maker", mediaTab);

        // Restore persisted queue
        loadQueue();

        // Start the background queue processor
        startQueueProcessor();

        log.info("[KaraokeMaker] Plugin initialized (v2)");
    }

    /**
     * Attaches a Handler to this plugin's Logger that mirrors every record to
     * System.out and also forwards it to the host application's error log
     * (CyvaTixEngine.Main.addEntryToErrorLog, looked up via reflection).
     * Records at WARNING and above are flagged as warnings.
     */
    private void installErrorLogHandler() {
        log.setUseParentHandlers(false);  // stop doubling the same output via the root console handler
        log.setLevel(Level.ALL);          // make sure every level actually gets published to our handler below

        // The handler formats each record as "[LEVEL] message" from the raw message text, echoes
        // it to standard output and then tries the host's error log.
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // A null record is ignored instead of failing inside the logging call.
                if (record == null) return;
                String line = "[" + record.getLevel().getName() + "] " + record.getMessage();
                System.out.println(line);
                try {
                    // The host class is looked up reflectively on every record, so the plugin
                    // compiles without it; if the class or method is absent, the exception is
                    // swallowed and only the console line remains.
                    Method m = Class.forName("CyvaTixEngine.Main")
                            .getMethod("addEntryToErrorLog", String.class, boolean.class);
                    // Compares numeric levels: INFO (800) gives false, WARNING (900) and SEVERE
                    // (1000) give true.
                    boolean isWarning = record.getLevel().intValue() >= Level.WARNING.intValue();
                    // addEntryToErrorLog is invoked as a static method, hence the null receiver.
                    m.invoke(null, line, isWarning);
                } catch (Exception ignored) {
                    // host error log not available — console output only
                }
            }
            // Nothing is buffered, since each record is written immediately, so flush and close
            // have nothing to do.
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    @Override
    public void onConfigPanelClosed() {
        // Persist configuration changes when user closes the Settings dialog
        try {
            // Capture changes from UI fields into instance variables
            if (cfgYtdlp != null) {
                applyConfig();  // Updates ytdlpPath, demucsPath, whisperPath, ffmpegPath, etc.
            }
            // Runs even when the panel was never opened, in which case the current fields are
            // written unchanged; slider, duet, effect and CPU settings are taken from the media
            // tab controls if they exist.
            saveConfig();  // Writes to karaokemaker.properties
        } catch (Throwable e) {
            // Catch everything, including Errors, so the dialog can close
            log.warning("[KaraokeMaker] saving config failed: " + e);
        }
    }

    @Override
    public void shutdown() {
        log.info("[KaraokeMaker] Plugin shutdown initiated");
        // The flag is cleared before the interrupt so the worker, once woken, exits its loop
        // instead of waiting for another job.
        queueRunning = false;
        // The interrupt either wakes the worker out of take or reaches the running pipeline, which
        // processJob turns into a CANCELLED job.
        if (queueThread != null) queueThread.interrupt();

        // Log any running jobs that will be cancelled
        if (currentJob != null && currentJob.status == KaraokeJob.Status.RUNNING) {
            // Only informational: the actual stop comes from the interrupt already sent above.
            log.info("[KaraokeMaker] Cancelling running job on shutdown: " + currentJob.displayArtist() + " - " + currentJob.displayTitle());
        }
        try {
            // The wait is capped at five seconds; after that shutdown proceeds and saves whatever
            // state the job has reached.
            if (queueThread != null) queueThread.join(5000);  // let the job stop its tool and save first
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag of the shutting-down thread, since catching the
            // exception cleared it.
            Thread.currentThread().interrupt();
        }

        // Saved after the join so a job that finished cancelling is written with its final status;
        // a job still marked RUNNING in the file is turned into ERROR by deserialize on the next
        // load.
        saveQueue();
        log.info("[KaraokeMaker] Plugin shutdown complete (" + jobs.size() + " jobs saved)");
    }

    /**
     * If ffmpeg/ffprobe paths are "ffmpeg"/"ffprobe" (bare names) or empty, look for a
     * downloaded build in the shared bin dir first, then fall back to bytedeco's
     * bundled binary when the bare name isn't on PATH.
     */
    private void autoDetectFfmpeg() {
        // Only the default bare name or an empty path triggers detection; any other configured
        // path is left untouched. An empty path that finds nothing in the shared dir stays empty,
        // because the PATH fallback below only tests the bare name.
        if (ffmpegPath.equals("ffmpeg") || ffmpegPath.isEmpty()) {
            // Prefer ffmpeg downloaded into the shared bin dir over bytedeco's bundled ffmpeg
            File sharedFfmpegDir = new File(getSharedBinDir(), "ffmpeg");
            if (sharedFfmpegDir.isDirectory()) {
                // Depth 4 searches bin/ffmpeg and three levels of subfolders, e.g.
                // bin/ffmpeg/build/bin/ffmpeg.exe is found at the third level; the executable name
                // gets ".exe" when the os.name property contains "win".
                File candidate = findFileRecursive(sharedFfmpegDir,
                        System.getProperty("os.name", "").toLowerCase().contains("win") ? "ffmpeg.exe" : "ffmpeg", 4);
                // A match of 1,000,000 bytes or less is ignored and the path stays as it was.
                if (candidate != null && candidate.length() > 1_000_000) {
                    ffmpegPath = candidate.getAbsolutePath();
                    log.info("[KaraokeMaker] Using downloaded GPL ffmpeg: " + ffmpegPath);
                }
            }
            // Reached only when the shared directory gave no usable file; the bytedeco lookup is
            // tried only if "ffmpeg" is not runnable from PATH.
            if (ffmpegPath.equals("ffmpeg") && !KaraokePipeline.isToolAvailable("ffmpeg")) {
                String extracted = KaraokePipeline.findBytedecoBinary("org.bytedeco.ffmpeg.ffmpeg");
                if (extracted != null) {
                    ffmpegPath = extracted;
                    log.info("[KaraokeMaker] ffmpeg not on PATH, using bytedeco: " + ffmpegPath);
                }
            }
        }
        // Same two-step search as for ffmpeg, in the same shared ffmpeg directory, but with its
        // own file name and size floor.
        if (ffprobePath.equals("ffprobe") || ffprobePath.isEmpty()) {
            File sharedFfmpegDir = new File(getSharedBinDir(), "ffmpeg");
            if (sharedFfmpegDir.isDirectory()) {
                File candidate = findFileRecursive(sharedFfmpegDir,
                        System.getProperty("os.name", "").toLowerCase().contains("win") ? "ffprobe.exe" : "ffprobe", 4);
                // ffprobe uses a lower floor: a match of 100,000 bytes or less is ignored.
                if (candidate != null && candidate.length() > 100_000) {
                    ffprobePath = candidate.getAbsolutePath();
                    log.info("[KaraokeMaker] Using downloaded GPL ffprobe: " + ffprobePath);
                }
            }
            // Falls back to the bytedeco ffprobe only while the path is still the bare name and
            // that name is not runnable from PATH.
            if (ffprobePath.equals("ffprobe") && !KaraokePipeline.isToolAvailable("ffprobe")) {
                String extracted = KaraokePipeline.findBytedecoBinary("org.bytedeco.ffmpeg.ffprobe");
                if (extracted != null) {
                    ffprobePath = extracted;
                    log.info("[KaraokeMaker] ffprobe not on PATH, using bytedeco: " + ffprobePath);
                }
            }
        }
    }

    /** Bounded recursive search for a file by exact name — used to locate ffmpeg/ffprobe
     * anywhere inside a downloaded archive's extracted folder, regardless of the
     * archive's internal directory layout. */
    private static File findFileRecursive(File dir, String name, int maxDepth) {
        // Each recursion level lowers maxDepth by one and returns null at zero, so a call with 4
        // examines the start directory plus three nested levels.
        if (maxDepth <= 0 || dir == null || !dir.isDirectory()) return null;
        // listFiles returns null on an I/O error or when access is denied, which is treated as
        // "not found here".
        File[] children = dir.listFiles();
        if (children == null) return null;
        // Files at the current level are checked before any subfolder is entered, so a shallower
        // match wins; the name comparison ignores case.
        for (File child : children) {
            if (child.isFile() && child.getName().equalsIgnoreCase(name)) return child;
        }
        // Subfolders are searched depth-first in listFiles order, and the first hit anywhere below
        // is returned.
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findFileRecursive(child, name, maxDepth - 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void extractBuiltinEffects() {
        // Scripts live in an "effects" folder under the plugin data dir; scanEffects reads the
        // same folder to fill the effect combo.
        File effectsDir = new File(context.getPluginDataDir(), "effects");
        effectsDir.mkdirs();

        // The first two entries are helper scripts that scanEffects leaves out of the effect list;
        // the rest become selectable effect names.
        String[] effectFiles = {
            "qup_fx_utils.py", "run_effect.py",
            "simple.py", "glow.py", "neon.py", "bounce.py", "slide.py",
            "dragon_ball.py", "code_breaker.py", "beauty_beast.py",
            "colorful_3d.py", "particles.py", "color_shift.py", "bulge.py"
        };

        for (String name : effectFiles) {
            File dest = new File(effectsDir, name);
            // A file that already exists is never overwritten, so an edited copy in the data dir
            // stays as it is.
            if (!dest.exists()) {
                try (InputStream in = getClass().getResourceAsStream("/effects/" + name)) {
                    // A script missing from the plugin's resources is skipped without a warning.
                    if (in != null) {
                        Files.copy(in, dest.toPath());
                    }
                } catch (Exception e) {
                    log.warning("[KaraokeMaker] Could not extract " + name + ": " + e.getMessage());
                }
            }
        }
    }

    // ==================================================================
    //  Queue Processor
    // ==================================================================

    private void startQueueProcessor() {
        // A single worker thread processes jobs, so two jobs never run the pipeline at the same
        // time.
        queueThread = new Thread(() -> {
            while (queueRunning) {
                try {
                    // Onlythe worker takes from the queue, and each job taken is finished by
                    // processJob before the next take.
                    KaraokeJob job = pendingQueue.take(); // blocks until available
                    // An interrupt while idle in take, e.g. Cancel pressed just after a job ended,
                    // lands in the catch and the loop simply waits again unless shutdown cleared
                    // queueRunning.
                    if (!queueRunning) break;
                    // processJob runs on this thread, which is why interrupting queueThread is the
                    // way to cancel a job.
                    processJob(job);
                } catch (InterruptedException e) {
                    // Check if we should stop
                    if (!queueRunning) break;
                }
            }
        }, "KaraokeMaker-QueueProcessor");
        // As a daemon the worker does not keep the JVM alive if shutdown is never called.
        queueThread.setDaemon(true);
        queueThread.start();
    }

    private void processJob(KaraokeJob job) {
        // Set before anything else so Cancel can interrupt this job from its first step.
        currentJob = job;
        // Status changes are made here on the worker thread, while table updates are always
        // deferred to the Swing thread.
        job.status = KaraokeJob.Status.RUNNING;
        job.statusMessage = "Starting...";
        updateJobRow(job);
        // The Cancel button is touched through invokeLater because this method runs on the worker
        // thread.
        SwingUtilities.invokeLater(() -> btnCancel.setEnabled(true));

        String source = (job.localFile != null) ? "Local" : "YouTube";
        log.info("[KaraokeMaker] ========================================");
        log.info("[KaraokeMaker] Processing job (" + source + "): " + job.displayArtist() + " - " + job.displayTitle());
        log.info("[KaraokeMaker] Query: " + job.query);
        if (job.localFile != null) {
            log.info("[KaraokeMaker] Local file: " + job.localFile.getAbsolutePath());
        }
        // Brightness is logged as a percentage, e.g. 0.4 becomes "40%", and an empty or null
        // language is logged as "auto".
        log.info("[KaraokeMaker] Settings — brightness:" + (int)(job.brightness*100) + "% duet:" + job.duet + " effect:" + job.effect + " lang:" + (job.language != null && !job.language.isEmpty() ? job.language : "auto"));
        log.info("[KaraokeMaker] ========================================");

        try {
            // A fresh pipeline per job means no tool settings or state carry over between jobs;
            // its working area is the "jobs" folder in the plugin data dir.
            KaraokePipeline pipeline = new KaraokePipeline(
                    new File(context.getPluginDataDir(), "jobs"), log);
            // Global config is applied first and the per-job settings after it, so per-job values
            // win wherever both set the same thing.
            configurePipeline(pipeline);
            pipeline.setVideoDim(job.brightness);
            pipeline.setDuetMode(job.duet);
            pipeline.setDuetPitchThreshold(job.duetFreq);
            pipeline.setEffectStyle(job.effect);
            if (job.language != null) {   // empty: the job chose Auto-detect
                // Any non-null job language, the empty code included, replaces the config-wide
                // whisperLang set by configurePipeline, so choosing Auto-detect in the tab
                // overrides a language typed in settings.
                pipeline.setWhisperLang(job.language);
            }

            // Wire status callback — updates table row via SwingUtilities.invokeLater
            pipeline.setStatusCallback(msg -> {
                // The job's statusMessage is assigned inside invokeLater together with the label
                // and bar, so the Swing thread sees them in the same update.
                SwingUtilities.invokeLater(() -> {
                    job.statusMessage = msg;
                    updateJobRow(job);
                    lblStatus.setText(msg);
                    progressBar.setString(msg);
                    progressBar.setVisible(true);
                });
            });

            // The bar's range is 0 to 100, so the callback's value is shown directly as a
            // percentage.
            pipeline.setProgressCallback(pct -> {
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(pct);
                    progressBar.setVisible(true);
                });
            });

            KaraokePipeline.Result result;
            // Dispatch order: Re-Sub when a previous job directory is kept, then a local file if
            // it still exists, otherwise the YouTube run; a local job whose file has vanished
            // falls through to run with its path as the query.
            if (job.restartMode == KaraokeJob.RestartMode.SKIP_WHISPER && job.existingJobDir != null) {
                // Re-Sub: reuse the existing job dir and its lyrics, skipping Whisper
                log.info("[KaraokeMaker] Dispatching: Re-Sub (skip Whisper, reuse lyrics.ass)");
                result = pipeline.runReSub(job.existingJobDir, job.artist, job.title);
            } else if (job.localFile != null && job.localFile.exists()) {
                // Local file: use pre-existing audio/video (MP3 or MP4)
                log.info("[KaraokeMaker] Dispatching: Local file pipeline");
                result = pipeline.runLocal(job.localFile, job.artist, job.title);
            } else {
                log.info("[KaraokeMaker] Dispatching: YouTube pipeline");
                result = pipeline.run(job.query, job.artist, job.title);
            }

            // Job complete
            job.outputFile = result.outputFile;
            // jobDir is taken as the output file's folder; onReSub requires it to exist and
            // onDelete deletes it.
            job.jobDir = result.outputFile.getParentFile();
            // The pipeline's artist and title replace the user's input, which fills in names the
            // user left blank.
            job.artist = result.artist;
            job.title = result.title;
            job.durationSecs = result.durationSeconds;
            job.status = KaraokeJob.Status.DONE;
            job.statusMessage = "Done";

            // Size is shown in whole megabytes by integer division, e.g. 52,428,799 bytes gives
            // 51,199 KB and then 49 MB.
            log.info("[KaraokeMaker] Job complete: " + result.artist + " - " + result.title
                    + " (" + result.durationSeconds + "s, " + result.outputFile.length() / 1024 / 1024 + " MB)");

            // result is captured by the lambda; the job row, bar and label are updated together on
            // the Swing thread.
            SwingUtilities.invokeLater(() -> {
                updateJobRow(job);
                progressBar.setVisible(false);
                lblStatus.setText("Done: " + result.artist + " - " + result.title);
            });

        } catch (InterruptedException e) {
            // Reached when Cancel or shutdown interrupted the pipeline; the worker loop then
            // continues, and exits if shutdown has already cleared queueRunning.
            job.status = KaraokeJob.Status.CANCELLED;
            job.statusMessage = "Cancelled";
            log.info("[KaraokeMaker] Job cancelled: " + job.displayArtist() + " - " + job.displayTitle());
            SwingUtilities.invokeLater(() -> {
                updateJobRow(job);
                progressBar.setVisible(false);
                lblStatus.setText("Cancelled");
            });
        } catch (Exception e) {
            // Any other exception marks the job ERROR, and its message is copied into the status
            // column and label.
            log.warning("[KaraokeMaker] Pipeline error: " + e.getMessage());
            log.warning("[KaraokeMaker] Stack trace follows:");
            // Print stack trace line-by-line to logger
            for (StackTraceElement element : e.getStackTrace()) {
                // The trace is logged one frame per record because the installed handler prints
                // only the message text, not the attached throwable.
                log.warning("[KaraokeMaker]   at " + element.toString());
            }
            job.status = KaraokeJob.Status.ERROR;
            job.statusMessage = "Error: " + e.getMessage();
            SwingUtilities.invokeLater(() -> {
                updateJobRow(job);
                progressBar.setVisible(false);
                lblStatus.setText("Error: " + e.getMessage());
            });
        } finally {
            // Clearing currentJob first means a later Cancel no longer interrupts the worker; the
            // queue file is saved whatever the outcome.
            currentJob = null;
            saveQueue();
            // Resets the bar so the next job starts from an empty, hidden bar.
            SwingUtilities.invokeLater(() -> {
                btnCancel.setEnabled(false);
                progressBar.setVisible(false);
                progressBar.setValue(0);
                progressBar.setString("");
            });
        }
    }

    /** Push all plugin config into a pipeline instance. */
    private void configurePipeline(KaraokePipeline pipeline) {
        pipeline.setYtdlpPath(ytdlpPath);
        pipeline.setCookiesBrowser(cookiesBrowser);
        pipeline.setCookiesFile(cookiesFile);
        pipeline.setDenoPath(denoPath);
        pipeline.setDemucsPath(demucsPath);
        pipeline.setWhisperPath(whisperPath);
        pipeline.setWhisperModelPath(whisperModelPath);
        pipeline.setFfmpegPath(ffmpegPath);
        pipeline.setFfprobePath(ffprobePath);
        // The checkbox's live state is preferred; the cpuFallback field is only used while the
        // media tab is not built.
        pipeline.setCpuFallback(chkCpuFallback != null ? chkCpuFallback.isSelected() : cpuFallback);
        pipeline.setDemucsModel(demucsModel);
        pipeline.setWhisperModel(whisperModel);
        // This is the config-wide language; processJob replaces it with the job's own code when
        // that code is not null.
        pipeline.setWhisperLang(whisperLang);
        // Duet and Effect are per-job — set in processJob()
        File sharedBinDir = getSharedBinDir();
        // The shared bin directory is passed only if it exists on disk.
        if (sharedBinDir.exists()) {
            pipeline.setBinDir(sharedBinDir);
        }
        // Plugin-local bin dir, if present
        File pluginBinDir = new File(context.getPluginDataDir(), "bin");
        // When a plugin-local bin folder exists, it is passed through setPluginBinDir together
        // with the shared one.
        if (pluginBinDir.exists()) {
            pipeline.setBinDir(sharedBinDir);
            pipeline.setPluginBinDir(pluginBinDir);
        }
    }

    // ==================================================================
    //  Media Tab UI — Karaoke Manager
    // ==================================================================

    private void buildMediaTab() {
        // Each colour falls back to a built-in dark-theme default when the host's skin map lacks
        // that key.
        Map<String, Color> skinColors = context.getSkinColors();
        Color panelBgDark = skinColors.getOrDefault("panelBgDark", new Color(26, 26, 46));
        Color panelBg     = skinColors.getOrDefault("panelBg", new Color(34, 34, 58));
        Color textPrimary = skinColors.getOrDefault("textPrimary", new Color(204, 204, 204));
        Color textDim     = skinColors.getOrDefault("textDim", new Color(136, 136, 136));
        Color accent      = skinColors.getOrDefault("accent", new Color(127, 199, 255));
        Color panelBorder = skinColors.getOrDefault("panelBorder", new Color(51, 51, 85));

        // Reporting a preferred and minimum width of zero keeps this tab from forcing its
        // container wider; the child components use wmin 0 so they can shrink with it.
        mediaTab = new JPanel(new BorderLayout(0, 0)) {
            @Override
            public Dimension getPreferredSize() {
                Dimension pref = super.getPreferredSize();
                // Only the width is zeroed; the height still comes from the normal layout
                // calculation.
                pref.width = 0;
                return pref;
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, super.getMinimumSize().height);
            }
        };
        mediaTab.setBackground(panelBg);

        // Force layout recalculation when tab is shown or hidden
        mediaTab.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // The parent is revalidated and repainted on show and hide so its layout is
                // recomputed around the tab's zero-width sizing.
                Container parent = mediaTab.getParent();
                if (parent != null) {
                    parent.revalidate();
                    parent.repaint();
                }
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                Container parent = mediaTab.getParent();
                if (parent != null) {
                    parent.revalidate();
                    parent.repaint();
                }
            }
        });

        // ── Input panel (top) — all fields + buttons in one grid ──
        JPanel inputPanel = new JPanel(new MigLayout(
                "insets 6 8 4 8, gap 6",
                "[][grow,fill][][grow,fill][][]",
                "[]4[]4[]4[]"));
        // The six grid columns are label, growing field, label, growing field and two buttons; row
        // 1 fills all six, row 2 spans the search field over columns 2 to 5, and rows 3 and 4 each
        // span all six.
        inputPanel.setBackground(panelBgDark);

        // Row 1: Artist | Title | Make Karaoke | Cancel
        JLabel lArtist = new JLabel("Artist:"); lArtist.setForeground(textDim); inputPanel.add(lArtist);
        // Blank artist or title is allowed; for a local file onMakeKaraoke tries to fill them from
        // the filename, otherwise the pipeline result supplies them.
        tfArtist = new JTextField(12);
        tfArtist.setToolTipText("Optional - leave blank to auto-detect from video title");
        inputPanel.add(tfArtist);

        JLabel lTitle = new JLabel("Title:"); lTitle.setForeground(textDim); inputPanel.add(lTitle);
        tfTitle = new JTextField(12);
        tfTitle.setToolTipText("Optional - leave blank to auto-detect from video title");
        inputPanel.add(tfTitle);

        // makeButton applies the skin colours and a padded border; the action runs on the Swing
        // thread.
        btnMake = makeButton("Make Karaoke", e -> onMakeKaraoke(), panelBgDark, accent, panelBorder);
        inputPanel.add(btnMake);
        btnCancel = makeButton("Cancel", e -> onCancel(), panelBgDark, Color.RED, panelBorder);
        // Starts disabled because no job is running yet.
        btnCancel.setEnabled(false);
        inputPanel.add(btnCancel, "wrap");

        // Row 2: YouTube URL / Local file | [Browse...]
        JLabel lSearch = new JLabel("URL/Search:"); lSearch.setForeground(textPrimary); inputPanel.add(lSearch);
        tfSearch = new JTextField(30);
        tfSearch.setToolTipText("YouTube URL, search query, or local file path (MP3/MP4)");
        // Spanning columns 2 to 5 puts the Browse button in the last column, under Cancel.
        inputPanel.add(tfSearch, "span 4, growx, wmin 0");
        JButton btnBrowseLocal = makeButton("Browse...", e -> onBrowseLocalFile(), panelBgDark, textPrimary, panelBorder);
        btnBrowseLocal.setToolTipText("Browse for a local MP3 or MP4 file");
        inputPanel.add(btnBrowseLocal, "wrap");

        // Row 3: [Brightness + CPU] [Duet + freq slider + Male ← Hz → Female]
        JPanel optRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        optRow.setOpaque(false);

        // Group 0: Brightness slider + CPU fallback
        JLabel lDim = new JLabel("Brightness:"); lDim.setForeground(textDim); optRow.add(lDim);
        // The slider works in whole percent, so videoDim 0.4 starts it at 40.
        sliderDim = new JSlider(0, 100, (int)(videoDim * 100));
        sliderDim.setOpaque(false); sliderDim.setPreferredSize(new Dimension(80, 20));
        lblDimVal = new JLabel((int)(videoDim*100) + "%"); lblDimVal.setForeground(textPrimary);
        // The label is updated on every change; the value only reaches a job when a job is
        // created, restarted or updated.
        sliderDim.addChangeListener(ev -> lblDimVal.setText(sliderDim.getValue() + "%"));
        optRow.add(sliderDim); optRow.add(lblDimVal);
        chkCpuFallback = new JCheckBox("Allow CPU encoding");
        chkCpuFallback.setOpaque(false); chkCpuFallback.setForeground(textPrimary);
        chkCpuFallback.setSelected(cpuFallback);
        chkCpuFallback.setToolTipText("<html>If the GPU video encoder (NVENC) isn't available (old NVIDIA driver, or an app like OBS is using it),<br>encode on the CPU instead of failing. CPU encoding is much slower.</html>");
        // Unlike the other tab controls, this checkbox writes the config file immediately on each
        // click.
        chkCpuFallback.addActionListener(ev -> { cpuFallback = chkCpuFallback.isSelected(); saveConfig(); });
        optRow.add(chkCpuFallback);

        // Group 1: Duet checkbox + frequency slider + Hz label below
        JPanel duetGroup = new JPanel();
        duetGroup.setLayout(new BoxLayout(duetGroup, BoxLayout.Y_AXIS));
        duetGroup.setOpaque(false);
        JPanel duetRow1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        duetRow1.setOpaque(false);
        chkDuet = new JCheckBox("Duet"); chkDuet.setOpaque(false); chkDuet.setForeground(textPrimary);
        chkDuet.setSelected(duetMode);
        duetRow1.add(chkDuet);
        // A stored threshold outside 120 to 220 is clamped by the slider's range model.
        sliderDuetFreq = new JSlider(120, 220, (int)duetPitchThreshold);
        sliderDuetFreq.setOpaque(false); sliderDuetFreq.setPreferredSize(new Dimension(80, 20));
        duetRow1.add(sliderDuetFreq);
        duetGroup.add(duetRow1);
        lblDuetFreqVal = new JLabel("Male ← " + (int)duetPitchThreshold + " Hz → Female");
        lblDuetFreqVal.setForeground(textDim); lblDuetFreqVal.setFont(lblDuetFreqVal.getFont().deriveFont(10f));
        // Centres the Hz label under the checkbox and slider inside the vertical box.
        lblDuetFreqVal.setAlignmentX(0.5f);
        sliderDuetFreq.addChangeListener(ev -> lblDuetFreqVal.setText(
            "Male ← " + sliderDuetFreq.getValue() + " Hz → Female"));
        duetGroup.add(lblDuetFreqVal);
        optRow.add(duetGroup);

        // The option row spans all six columns and may shrink to zero width.
        inputPanel.add(optRow, "span 6, growx, wmin 0, wrap");

        // Row 4: Effect / Language (wrapping layout so it never clips)
        JPanel fxRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        fxRow.setOpaque(false);
        JLabel lFx = new JLabel("Effect:"); lFx.setForeground(textDim); fxRow.add(lFx);
        // scanEffects lists "none" plus the scripts found in the effects folder, so the saved
        // effectStyle must match one of those names to be selected.
        cboEffects = new JComboBox<>(scanEffects()); cboEffects.setSelectedItem(effectStyle);
        fxRow.add(cboEffects);
        JLabel lLang = new JLabel("Language:"); lLang.setForeground(textDim); fxRow.add(lLang);
        // The combo holds display names in table order, so its selected index equals the
        // WHISPER_LANGUAGES row that getSelectedLanguageCode reads.
        String[] langNames = new String[WHISPER_LANGUAGES.length];
        for (int i = 0; i < WHISPER_LANGUAGES.length; i++) langNames[i] = WHISPER_LANGUAGES[i][0];
        cboLanguage = new JComboBox<>(langNames);
        // The global whisperLang code is turned back into its display name; an unknown code shows
        // as Auto-detect.
        cboLanguage.setSelectedItem(getLanguageDisplayName(whisperLang));
        fxRow.add(cboLanguage);
        inputPanel.add(fxRow, "span 6, growx, wmin 0");

        mediaTab.add(inputPanel, BorderLayout.NORTH);

        // ── Queue table (center) ──
        queueModel = new DefaultTableModel(new String[]{"Artist", "Title", "Brightness", "Duet", "Effect", "Lang", "Status"}, 0) {
            // Cells are read-only; rows change only through addJobRow, updateJobRow and onDelete.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        queueTable = new JTable(queueModel);
        // Host styling is applied before the column widths are adjusted below.
        context.applyStandardListStyle(queueTable);
        // Single selection is required because getSelectedJob and the popup actions handle exactly
        // one row.
        queueTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only the last column, Status, absorbs extra width.
        queueTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Set column widths
        TableColumnModel cm = queueTable.getColumnModel();
        // Indices 2 to 5 follow the header order Brightness, Duet, Effect, Lang; reordering the
        // headers means updating these and updateJobRow.
        cm.getColumn(2).setPreferredWidth(60);  // Brightness
        cm.getColumn(2).setMaxWidth(80);
        cm.getColumn(3).setPreferredWidth(50);  // Duet
        cm.getColumn(3).setMaxWidth(60);
        cm.getColumn(4).setPreferredWidth(80);  // Effect
        cm.getColumn(4).setMaxWidth(100);
        cm.getColumn(5).setPreferredWidth(40);  // Lang
        cm.getColumn(5).setMaxWidth(50);

        // Selection listener — populate settings from selected job for re-evaluation
        queueTable.getSelectionModel().addListSelectionListener(e -> {
            // Adjusting events are skipped so a drag selection loads settings only once; selecting
            // a row overwrites the whole top bar with that job's values.
            if (!e.getValueIsAdjusting()) {
                int row = queueTable.getSelectedRow();
                // The row index is used directly on jobs, which only holds because rows and jobs
                // are added and removed in the same order.
                if (row >= 0 && row < jobs.size()) {
                    populateSettingsFromJob(jobs.get(row));
                }
            }
        });

        // ── Right-click context menu for job actions ──
        buildPopupMenu(panelBg, textPrimary);

        JScrollPane scrollQueue = new JScrollPane(queueTable);
        scrollQueue.getViewport().setBackground(panelBg);
        scrollQueue.setBorder(BorderFactory.createLineBorder(panelBorder));
        mediaTab.add(scrollQueue, BorderLayout.CENTER);

        // ── Status bar (bottom) — status label on row 1, progress bar on row 2 ──
        JPanel statusPanel = new JPanel(new MigLayout("insets 4 8 4 8, gap 4", "[grow,fill]", "[]2[]"));
        statusPanel.setBackground(panelBgDark);

        lblStatus = new JLabel("Ready - enter a YouTube URL/search, or browse for a local MP3/MP4 file");
        lblStatus.setForeground(textDim);
        lblStatus.setFont(new Font("SansSerif", Font.PLAIN, 11));
        // A zero minimum and a small preferred width keep long status messages from widening the
        // tab.
        lblStatus.setMinimumSize(new Dimension(0, 16));
        lblStatus.setPreferredSize(new Dimension(100, 16));
        statusPanel.add(lblStatus, "growx, wmin 0, wrap");

        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(100, 18));
        progressBar.setMinimumSize(new Dimension(0, 18));
        // Stays hidden until a pipeline callback shows it.
        progressBar.setVisible(false);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        statusPanel.add(progressBar, "growx, wmin 0");

        mediaTab.add(statusPanel, BorderLayout.SOUTH);
    }

    private void buildPopupMenu(Color panelBg, Color textPrimary) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem miReStart = new JMenuItem("Re-Start (full redo from download)");
        JMenuItem miReSub   = new JMenuItem("Re-Sub (skip Whisper, redo composite)");
        JMenuItem miReView  = new JMenuItem("Re-View (open in media player)");
        JMenuItem miImport  = new JMenuItem("Import to QUP library");
        JMenuItem miUpdate  = new JMenuItem("Update Settings from top bar");
        JMenuItem miDelete  = new JMenuItem("Delete");

        miReStart.addActionListener(e -> onReStart());
        miReSub.addActionListener(e -> onReSub());
        miReView.addActionListener(e -> onReView());
        miImport.addActionListener(e -> onImport());
        miUpdate.addActionListener(e -> onUpdateSettings());
        miDelete.addActionListener(e -> onDelete());

        popup.add(miReStart);
        popup.add(miReSub);
        popup.addSeparator();
        popup.add(miReView);
        popup.add(miImport);
        popup.addSeparator();
        popup.add(miUpdate);
        popup.addSeparator();
        popup.add(miDelete);

        // The component popup shows the menu, but the row under the pointer must also be selected
        // so the actions act on the clicked job.
        queueTable.setComponentPopupMenu(popup);
        // Without this listener a right-click would open the menu for whatever row was selected
        // before.
        queueTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // isRightMouseButton is also tested because platforms differ in whether
                // mousePressed counts as the popup trigger.
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                    int row = queueTable.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        // A click on empty space below the rows gives -1 and leaves the selection
                        // unchanged.
                        queueTable.setRowSelectionInterval(row, row);
                    }
                }
            }
        });
    }

    // ==================================================================
    //  UI Actions
    // ==================================================================

    private void onMakeKaraoke() {
        // Trimmed so that whitespace-only input counts as empty.
        String query = tfSearch.getText().trim();
        if (query.isEmpty()) {
            lblStatus.setText("Enter a YouTube URL, search query, or browse for a local file");
            return;
        }

        // ── Licence agreement (first-time only) ──
        if (!isLicenseAccepted()) {
            String[] options = {"I Agree", "Cancel"};
            // Shown only while the license flag file is absent; accepting once creates the file
            // for all later jobs.
            int choice = JOptionPane.showOptionDialog(
                    mediaTab,
                    "You agree that you have the rights to use the songs you are\nprocessing for karaoke. QUP is not responsible for licensing.",
                    "Karaoke Maker - License Agreement",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options, options[0]);
            // Index 0 is "I Agree"; Cancel gives 1 and closing the dialog gives -1, and both stop
            // here without queuing a job.
            if (choice != 0) return; // user cancelled
            // The flag is written before the job is queued, so a later failure does not bring the
            // dialog back.
            setLicenseAccepted(true);
        }

        // The job copies the current control values, so changing the top bar afterwards does not
        // affect it until Update Settings, Re-Start or Re-Sub is used.
        KaraokeJob job = new KaraokeJob(
                query,
                tfArtist.getText().trim(),
                tfTitle.getText().trim(),
                sliderDim.getValue() / 100f,
                chkDuet.isSelected(),
                sliderDuetFreq.getValue(),
                (String) cboEffects.getSelectedItem(),
                getSelectedLanguageCode());

        // Detect local file by checking if query is a path to an existing file
        File localFile = new File(query);
        // Only an existing regular file counts as local; any other text is treated as a YouTube
        // URL or search.
        if (localFile.exists() && localFile.isFile()) {
            String name = localFile.getName().toLowerCase();
            // The extension check is on the lowercased name, so ".MP3" counts, while an existing
            // file with another extension is sent to the YouTube path.
            if (name.endsWith(".mp3") || name.endsWith(".mp4")) {
                job.localFile = localFile;
                log.info("[KaraokeMaker] Local file detected: " + localFile.getAbsolutePath());
                // Auto-fill artist/title from filename if not already set
                if (job.artist.isEmpty() || job.title.isEmpty()) {
                    // Strips the last extension: "Artist Name - Song Name.mp3" becomes "Artist
                    // Name - Song Name".
                    String baseName = localFile.getName().replaceFirst("\\.[^.]+$", "");
                    if (baseName.contains(" - ")) {
                        // The split is at the first " - ": "A - B - C" gives artist "A" and title
                        // "B - C", and dash + 3 skips the separator's three characters. A field
                        // the user already filled is kept.
                        int dash = baseName.indexOf(" - ");
                        if (job.artist.isEmpty()) job.artist = baseName.substring(0, dash).trim();
                        if (job.title.isEmpty()) job.title = baseName.substring(dash + 3).trim();
                    }
                }
            }
        }

        // The job is added to jobs before its table row so the indices match, and it is offered to
        // the worker last so it is never processed without a row.
        jobs.add(job);
        // addJobRow also rewrites the queue file, so the new job is persisted at once.
        addJobRow(job);
        // The unbounded queue's offer does not fail, so the job is always accepted.
        pendingQueue.offer(job);

        // Clear input fields
        tfSearch.setText("");
        tfArtist.setText("");
        tfTitle.setText("");

        // The source label follows the local-file detection above, not the query text.
        String jobSource = (job.localFile != null) ? "Local" : "YouTube";
        log.info("[KaraokeMaker] Job queued (" + jobSource + "): " + job.displayArtist() + " - " + job.displayTitle());
        // The count includes this job unless the worker has already taken it.
        lblStatus.setText("Job queued (" + jobSource + "): " + job.displayArtist() + " - " + job.displayTitle()
                + " (" + pendingQueue.size() + " in queue)");
    }

    private void onBrowseLocalFile() {
        // Returns null when the user cancels, in which case the fields are left unchanged.
        File selected = context.openFile(
                mediaTab,
                "Select a local MP3 or MP4 file",
                null,
                new FileFilterSpec[]{new FileFilterSpec(
                        "Audio/Video Files (*.mp3, *.mp4)", new String[]{"*.mp3", "*.mp4"})});
        // Only the search field receives the path; local-file detection happens again in
        // onMakeKaraoke.
        if (selected != null) {
            tfSearch.setText(selected.getAbsolutePath());
            log.info("[KaraokeMaker] Browse: selected " + selected.getAbsolutePath());

            // Auto-fill artist/title from filename if fields are empty
            String baseName = selected.getName().replaceFirst("\\.[^.]+$", "");
            // Same " - " split as in onMakeKaraoke, but applied to the text fields so the user can
            // correct them before queuing.
            if (baseName.contains(" - ")) {
                // Artist and title are filled only where the field is still empty.
                int dash = baseName.indexOf(" - ");
                if (tfArtist.getText().trim().isEmpty()) {
                    tfArtist.setText(baseName.substring(0, dash).trim());
                }
                if (tfTitle.getText().trim().isEmpty()) {
                    tfTitle.setText(baseName.substring(dash + 3).trim());
                }
            }
        }
    }

    private void onCancel() {
        // Interrupt the queue processing thread
        if (currentJob != null) {
            // The worker thread is interrupted rather than any single job; if the job finishes
            // between the check and the interrupt, the idle loop absorbs it.
            queueThread.interrupt();
        }
    }

    private KaraokeJob getSelectedJob() {
        // Relies on table rows and jobs sharing indices; returns null when nothing is selected.
        int row = queueTable.getSelectedRow();
        if (row >= 0 && row < jobs.size()) return jobs.get(row);
        return null;
    }

    private void onReStart() {
        KaraokeJob job = getSelectedJob();
        if (job == null) return;
        // A running job is refused because the worker still owns it and will set its final status.
        if (job.status == KaraokeJob.Status.RUNNING) {
            lblStatus.setText("Cannot re-start a running job. Cancel it first.");
            return;
        }
        // Apply current UI settings
        job.brightness = sliderDim.getValue() / 100f;
        job.duet       = chkDuet.isSelected();
        job.duetFreq   = sliderDuetFreq.getValue();
        job.effect     = (String) cboEffects.getSelectedItem();
        job.language   = getSelectedLanguageCode();
        // FULL together with a null existingJobDir makes processJob skip the Re-Sub branch.
        job.restartMode = KaraokeJob.RestartMode.FULL;
        job.existingJobDir = null;
        job.status = KaraokeJob.Status.QUEUED;
        job.statusMessage = "Queued (Re-Start)";
        updateJobRow(job);
        // contains prevents a job that is still waiting from being enqueued twice and processed
        // twice.
        if (!pendingQueue.contains(job)) pendingQueue.offer(job);
        saveQueue();
        lblStatus.setText("Re-Start queued: " + job.displayArtist() + " - " + job.displayTitle());
    }

    private void onReSub() {
        KaraokeJob job = getSelectedJob();
        // jobDir exists only after a successful run or when restored from the queue file, so
        // Re-Sub is impossible for a job that never completed.
        if (job == null || job.jobDir == null || !job.jobDir.exists()) {
            lblStatus.setText("No job directory found - use Re-Start instead");
            return;
        }
        if (job.status == KaraokeJob.Status.RUNNING) {
            lblStatus.setText("Cannot re-sub a running job. Cancel it first.");
            return;
        }
        job.brightness = sliderDim.getValue() / 100f;
        job.duet       = chkDuet.isSelected();
        job.duetFreq   = sliderDuetFreq.getValue();
        job.effect     = (String) cboEffects.getSelectedItem();
        job.language   = getSelectedLanguageCode();
        // SKIP_WHISPER plus existingJobDir sends processJob to runReSub, which reuses that folder
        // and its lyrics.
        job.restartMode = KaraokeJob.RestartMode.SKIP_WHISPER;
        job.existingJobDir = job.jobDir;
        job.status = KaraokeJob.Status.QUEUED;
        job.statusMessage = "Queued (Re-Sub)";
        updateJobRow(job);
        if (!pendingQueue.contains(job)) pendingQueue.offer(job);
        saveQueue();
        lblStatus.setText("Re-Sub queued: " + job.displayArtist() + " - " + job.displayTitle());
    }

    private void onReView() {
        KaraokeJob job = getSelectedJob();
        // Both Re-View and Import need an output file that still exists on disk.
        if (job == null || job.outputFile == null || !job.outputFile.exists()) {
            lblStatus.setText("No output file to view");
            return;
        }
        try {
            // Opens the file with the desktop's default application; an unsupported desktop or a
            // missing association ends in the catch below.
            Desktop.getDesktop().open(job.outputFile);
        } catch (Exception e) {
            lblStatus.setText("Could not open: " + e.getMessage());
        }
    }

    private void onImport() {
        KaraokeJob job = getSelectedJob();
        if (job == null || job.outputFile == null || !job.outputFile.exists()) {
            lblStatus.setText("No output file to import");
            return;
        }

        try {
            // Dynamic KM#### slot folders, 100 files per slot
            File importDir = new File(context.getPluginDataDir(), "karaokemaker");
            importDir.mkdirs();
            // Picks the first slot folder with room; a file of the same name already in that slot
            // is replaced because the copy uses REPLACE_EXISTING.
            File destFile = findNextImportSlot(importDir, job.outputFile.getName());

            // Copy output file to destination
            Files.copy(job.outputFile.toPath(), destFile.toPath(),
                       StandardCopyOption.REPLACE_EXISTING);

            // Import to library via SongImport API
            SongImport imp = new SongImport(job.artist, job.title, destFile);
            // The format is always given as "mp4", matching the pipeline's output.
            imp.setFormat("mp4");
            // The host reports success as a boolean; exceptions from it are caught below.
            boolean success = context.importSong(imp);

            if (success) {
                lblStatus.setText("Imported: " + job.artist + " - " + job.title + " -> " + destFile.getParent());
                // Only the message changes; status stays as it was, so the job can still be
                // re-run.
                job.statusMessage = "Imported";
            } else {
                lblStatus.setText("Import failed for: " + job.artist + " - " + job.title);
                job.statusMessage = "Import failed";
            }
            updateJobRow(job);
            saveQueue();

        } catch (Exception e) {
            log.warning("[KaraokeMaker] Import error: " + e.getMessage());
            lblStatus.setText("Import error: " + e.getMessage());
        }
    }

    /** Find the next available KM#### slot folder (up to 100 files per slot). */
    private File findNextImportSlot(File parentDir, String fileName) {
        // Scans KM0001 up to KM9999 and returns the first folder that is missing or holds fewer
        // than 100 entries; if all are full, the file goes directly into the parent folder.
        for (int i = 1; i <= 9999; i++) {
            // Four-digit zero padding: 7 gives "KM0007".
            String slotName = String.format("KM%04d", i);
            File slotDir = new File(parentDir, slotName);
            // A missing slot is created and used at once, so folders are filled in order.
            if (!slotDir.exists()) {
                slotDir.mkdirs();
                return new File(slotDir, fileName);
            }
            File[] contents = slotDir.listFiles();
            // Every entry counts, subfolders included; a listing error counts as empty.
            int count = (contents == null) ? 0 : contents.length;
            // Example: KM0001 with 100 entries is skipped and KM0002 with 37 is chosen.
            if (count < 100) {
                return new File(slotDir, fileName);
            }
        }
        // Fallback: just use root if all slots full
        return new File(parentDir, fileName);
    }

    /** Update the selected queued job with current top-bar settings. */
    private void onUpdateSettings() {
        KaraokeJob job = getSelectedJob();
        if (job == null) return;
        // A running job is checked first so it gets its own message rather than the generic one
        // below.
        if (job.status == KaraokeJob.Status.RUNNING) {
            lblStatus.setText("Cannot update a running job");
            return;
        }
        // Only QUEUED jobs can be updated; restartMode is left as it is, so a queued Re-Sub stays
        // a Re-Sub.
        if (job.status != KaraokeJob.Status.QUEUED) {
            lblStatus.setText("Can only update queued jobs. Use Re-Start or Re-Sub for completed jobs.");
            return;
        }
        // The job is still in pendingQueue, so the worker will read these new values when it takes
        // it.
        job.brightness = sliderDim.getValue() / 100f;
        job.duet       = chkDuet.isSelected();
        job.duetFreq   = sliderDuetFreq.getValue();
        job.effect     = (String) cboEffects.getSelectedItem();
        job.language   = getSelectedLanguageCode();
        updateJobRow(job);
        saveQueue();
        lblStatus.setText("Updated settings for: " + job.displayArtist() + " - " + job.displayTitle());
    }

    private void onDelete() {
        KaraokeJob job = getSelectedJob();
        if (job == null) return;
        if (job.status == KaraokeJob.Status.RUNNING) {
            lblStatus.setText("Cannot delete a running job. Cancel it first.");
            return;
        }
        // The dialog states that the working directory is deleted as well.
        int confirm = JOptionPane.showConfirmDialog(mediaTab,
                "Delete job and working directory?\n" + job.displayArtist() + " - " + job.displayTitle(),
                "Delete Job", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;

        // The row is read before jobs changes so the matching table row can be removed afterwards.
        int row = queueTable.getSelectedRow();
        // Removing the job from pendingQueue keeps a queued job from being processed after
        // deletion.
        pendingQueue.remove(job);
        if (job.jobDir != null && job.jobDir.exists()) {
            // The output file sits in jobDir, so it is deleted too; copies already imported into
            // slot folders remain.
            deleteRecursive(job.jobDir);
        }
        // jobs and the model lose the same index, which keeps rows and jobs aligned.
        jobs.remove(job);
        // The bounds check guards against the model having fewer rows than the captured index.
        if (row >= 0 && row < queueModel.getRowCount()) queueModel.removeRow(row);
        lblStatus.setText("Deleted: " + job.displayArtist() + " - " + job.displayTitle());
        saveQueue();
    }

    private void deleteRecursive(File f) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        // The boolean result is ignored, so a file that cannot be deleted is left in place without
        // notice.
        f.delete();
    }

    // ==================================================================
    //  Table helpers
    // ==================================================================

    private void addJobRow(KaraokeJob job) {
        // Cell formats: brightness 0.4 shows "40%", duet shows "170 Hz" or "Off", and an empty
        // language shows "auto"; updateJobRow uses the same formats.
        queueModel.addRow(new Object[]{
            job.displayArtist(),
            job.displayTitle(),
            (int)(job.brightness * 100) + "%",
            job.duet ? (int)job.duetFreq + " Hz" : "Off",
            job.effect,
            (job.language != null && !job.language.isEmpty()) ? job.language : "auto",
            job.statusMessage
        });
        // Each added row rewrites the whole queue file, including once per job while loadQueue
        // restores them.
        saveQueue();
    }

    private void updateJobRow(KaraokeJob job) {
        // indexOf compares by equals, which KaraokeJob does not override, so it finds this exact
        // object; the index is taken on the calling thread, which may be the worker.
        int row = jobs.indexOf(job);
        if (row >= 0 && row < queueModel.getRowCount()) {
            // Deferred to the Swing thread, so this method may be called from any thread.
            SwingUtilities.invokeLater(() -> {
                // Double-check bounds inside EDT (table might shrink)
                if (row < queueModel.getRowCount()) {
                    queueModel.setValueAt(job.displayArtist(), row, 0);
                    queueModel.setValueAt(job.displayTitle(), row, 1);
                    queueModel.setValueAt((int)(job.brightness * 100) + "%", row, 2);
                    queueModel.setValueAt(job.duet ? (int)job.duetFreq + " Hz" : "Off", row, 3);
                    queueModel.setValueAt(job.effect, row, 4);
                    queueModel.setValueAt((job.language != null && !job.language.isEmpty()) ? job.language : "auto", row, 5);
                    queueModel.setValueAt(job.statusMessage, row, 6);
                }
            });
        }
    }

    /** Populate top-bar settings from a selected job so user can re-evaluate/change them. */
    private void populateSettingsFromJob(KaraokeJob job) {
        // Brightness is turned back into slider percent: 0.4 gives 40.
        sliderDim.setValue((int)(job.brightness * 100));
        chkDuet.setSelected(job.duet);
        sliderDuetFreq.setValue((int)job.duetFreq);
        cboEffects.setSelectedItem(job.effect);
        // Language codes go through the display-name table; an unknown code selects Auto-detect.
        cboLanguage.setSelectedItem(getLanguageDisplayName(job.language));
        // Also populate search (when the job has a query), artist and title fields
        if (!job.query.isEmpty()) {
            tfSearch.setText(job.query);
        }
        // Artist and title are always overwritten, even with empty text.
        tfArtist.setText(job.artist);
        tfTitle.setText(job.title);
    }

    // ==================================================================
    //  Licence agreement (stored simply in a flag file in the plugin data dir)
    // ==================================================================

    private boolean isLicenseAccepted() {
        try {
            // Acceptance is just the presence of a "license_accepted" file in the plugin data dir;
            // any error counts as not accepted.
            File flag = new File(context.getPluginDataDir(), "license_accepted");
            return flag.exists();
        } catch (Exception e) {
            return false;
        }
    }

    private void setLicenseAccepted(boolean accepted) {
        try {
            File flag = new File(context.getPluginDataDir(), "license_accepted");
            if (accepted) {
                // createNewFile returns false when the file already exists, which still leaves it
                // accepted.
                flag.createNewFile();
            } else {
                flag.delete();
            }
        } catch (Exception e) {
            log.warning("[KaraokeMaker] Could not save license state: " + e.getMessage());
        }
    }

    // ==================================================================
    //  Config Panel
    // ==================================================================

    @Override
    public JPanel getConfigPanel() {
        // A new panel is built on each call and the cfg fields are reassigned, so applyConfig
        // always reads the latest panel.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("Karaoke Maker - AI Track Creator");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(title);

        panel.add(Box.createVerticalStrut(4));

        JLabel desc = new JLabel("<html>Click 'Setup Tools' to automatically download all required tools, or configure paths manually below.<br>"
            + "Output settings (brightness, duet, effects) are now per-song in the media tab.</html>");
        desc.setForeground(Color.GRAY);
        desc.setFont(desc.getFont().deriveFont(11f));
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(desc);

        panel.add(Box.createVerticalStrut(8));

        // ── Setup button ──
        JPanel setupSection = makeSection("Automatic Setup");

        JPanel setupRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        JButton btnSetup = new JButton("Setup Tools");
        JButton btnCancelSetup = new JButton("Cancel");
        // Enabled only while a setup run is in progress.
        btnCancelSetup.setEnabled(false);
        JProgressBar setupBar = new JProgressBar(0, 100);
        setupBar.setPreferredSize(new Dimension(250, 20));
        setupBar.setStringPainted(true);
        setupBar.setVisible(false);
        JLabel setupStatus = new JLabel("Downloads yt-dlp, deno, whisper.cpp, demucs (~2GB total, one-time)");
        setupStatus.setForeground(Color.GRAY);
        setupStatus.setFont(setupStatus.getFont().deriveFont(10f));

        // The button is disabled while the setup thread runs, so only one run can be started from
        // this panel at a time.
        btnSetup.addActionListener(e -> {
            btnSetup.setEnabled(false);
            btnCancelSetup.setEnabled(true);
            setupBar.setVisible(true);
            setupBar.setValue(0);

            // The setup tool writes into the plugin data dir and the shared bin dir, the same
            // shared dir autoDetectFfmpeg and configurePipeline use.
            ToolSetup setup = new ToolSetup(context.getPluginDataDir(), getSharedBinDir(), log);
            // Callbacks arrive on the setup thread and are moved onto the Swing thread before
            // touching the label or bar.
            setup.setStatusCallback(msg -> SwingUtilities.invokeLater(() -> setupStatus.setText(msg)));
            setup.setProgressCallback(pct -> SwingUtilities.invokeLater(() -> setupBar.setValue(pct)));
            for (ActionListener old : btnCancelSetup.getActionListeners())
                btnCancelSetup.removeActionListener(old);   // only this run's setup is cancelled
            btnCancelSetup.addActionListener(cancelEv -> setup.cancel());

            // A separate, non-daemon thread keeps the download off the Swing thread.
            new Thread(() -> {
                ToolSetup.SetupResult result = setup.runFullSetup();
                SwingUtilities.invokeLater(() -> {
                    btnSetup.setEnabled(true);
                    btnCancelSetup.setEnabled(false);
                    setupBar.setVisible(false);

                    // Only non-null result paths replace the text fields; applyConfig then reads
                    // every field, so other unsaved edits in the panel are saved as well.
                    if (result.success) {
                        // Update UI fields
                        if (result.ytdlpPath != null) cfgYtdlp.setText(result.ytdlpPath);
                        // Each field is updated independently, so a partial result fills only the
                        // tools it reports.
                        if (result.denoPath != null) cfgDeno.setText(result.denoPath);
                        if (result.whisperPath != null) cfgWhisper.setText(result.whisperPath);
                        if (result.demucsPath != null) cfgDemucs.setText(result.demucsPath);
                        if (result.ffmpegPath != null) cfgFfmpeg.setText(result.ffmpegPath);
                        if (result.ffprobePath != null) cfgFfprobe.setText(result.ffprobePath);

                        // Save automatically
                        applyConfig();
                        saveConfig();

                        setupStatus.setText("All tools ready!");
                        setupStatus.setForeground(new Color(0, 128, 0));
                    } else {
                        // The failure text from the setup result is shown in red in the status
                        // label.
                        setupStatus.setText("Setup failed: " + result.error);
                        setupStatus.setForeground(Color.RED);
                    }
                });
            }, "KaraokeMaker-Setup").start();
        });

        setupRow.add(btnSetup);
        setupRow.add(btnCancelSetup);
        setupRow.add(setupBar);
        setupSection.add(setupRow);

        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        statusRow.add(setupStatus);
        setupSection.add(statusRow);
        panel.add(setupSection);

        panel.add(Box.createVerticalStrut(8));

        // ── Tool Paths ──
        JPanel pathsSection = makeSection("Tool Paths");
        // Fields start from the current in-memory config, so unsaved edits from a previous panel
        // are lost when a new panel is built.
        cfgYtdlp   = addField(pathsSection, "yt-dlp:",  ytdlpPath, 25);
        cfgDeno    = addField(pathsSection, "deno:",    denoPath, 25);
        cfgDemucs  = addField(pathsSection, "demucs:",  demucsPath, 25);
        cfgWhisper = addField(pathsSection, "whisper:", whisperPath, 25);
        cfgFfmpeg  = addField(pathsSection, "ffmpeg:",  ffmpegPath, 25);
        cfgFfprobe = addField(pathsSection, "ffprobe:", ffprobePath, 25);
        panel.add(pathsSection);

        panel.add(Box.createVerticalStrut(8));

        // ── YouTube Cookies ──
        JPanel cookiesSection = makeSection("YouTube");
        // Browser combo
        JPanel browserRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        browserRow.add(new JLabel("Cookies from browser:"));
        // A stored browser name not in this list cannot be selected in the non-editable combo.
        cfgCookiesBrowser = new JComboBox<>(new String[]{"none", "chrome", "edge", "firefox", "brave", "opera", "vivaldi"});
        cfgCookiesBrowser.setSelectedItem(cookiesBrowser);
        browserRow.add(cfgCookiesBrowser);
        JLabel browserNote = new JLabel("  Browser must be closed for Chrome/Edge");
        browserNote.setForeground(Color.GRAY);
        browserNote.setFont(browserNote.getFont().deriveFont(10f));
        browserRow.add(browserNote);
        cookiesSection.add(browserRow);
        // Cookies file path
        cfgCookiesFile = addField(cookiesSection, "Cookies file:", cookiesFile, 25);
        // The note says a cookies file overrides the browser option; the choice itself is made in
        // the pipeline.
        JLabel cookiesNote = new JLabel("  Path to cookies.txt (exported via browser extension). Overrides browser option.");
        cookiesNote.setForeground(Color.GRAY);
        cookiesNote.setFont(cookiesNote.getFont().deriveFont(10f));
        cookiesSection.add(cookiesNote);
        panel.add(cookiesSection);

        panel.add(Box.createVerticalStrut(8));

        // ── Models ──
        JPanel modelsSection = makeSection("Models");

        // Choices are fixed; the selected name is passed unchanged to the pipeline as the Demucs
        // model.
        cfgDemucsModel = new JComboBox<>(new String[]{"htdemucs", "htdemucs_ft", "mdx_extra"});
        cfgDemucsModel.setSelectedItem(demucsModel);
        addFieldRow(modelsSection, "Demucs model:", cfgDemucsModel);
        JLabel demucsNote = new JLabel("  htdemucs = fast, htdemucs_ft = best quality");
        demucsNote.setForeground(Color.GRAY);
        demucsNote.setFont(demucsNote.getFont().deriveFont(10f));
        modelsSection.add(demucsNote);

        // The selected name becomes the Whisper model passed to the pipeline.
        cfgWhisperModel = new JComboBox<>(new String[]{"tiny", "base", "small", "medium", "large-v3"});
        cfgWhisperModel.setSelectedItem(whisperModel);
        addFieldRow(modelsSection, "Whisper model:", cfgWhisperModel);
        JLabel whisperNote = new JLabel("  medium = good balance, large-v3 = best accuracy");
        whisperNote.setForeground(Color.GRAY);
        whisperNote.setFont(whisperNote.getFont().deriveFont(10f));
        modelsSection.add(whisperNote);

        // Free text for the config-wide language code; a job's non-null language always replaces
        // it, and the media-tab combo only offers codes from WHISPER_LANGUAGES.
        cfgWhisperLang = new JTextField(whisperLang, 6);
        addFieldRow(modelsSection, "Language (blank=auto):", cfgWhisperLang);

        panel.add(modelsSection);

        panel.add(Box.createVerticalStrut(12));

        // ── Buttons ──
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton btnSave = new JButton("Save Settings");
        btnSave.addActionListener(e -> {
            // The edited fields are copied into the config first, then written to disk.
            applyConfig();
            saveConfig();
            JOptionPane.showMessageDialog(panel, "Settings saved.", "Karaoke Maker",
                    JOptionPane.INFORMATION_MESSAGE);
        });
        btnRow.add(btnSave);

        JButton btnCheck = new JButton("Check Tools");
        // checkTools also applies the edited fields before checking.
        btnCheck.addActionListener(e -> checkTools(panel));
        btnRow.add(btnCheck);

        panel.add(btnRow);

        return panel;
    }

    private void checkTools(JPanel parent) {
        // Apply current config field values first
        applyConfig();
        // Runs after applyConfig so the checks use the paths currently typed in the panel.
        StringBuilder sb = new StringBuilder();
        sb.append("Tool Check Results:\n\n");
        // Each line reports whether KaraokePipeline.isToolAvailable accepts that command or path.
        sb.append("yt-dlp:   ").append(check(ytdlpPath)).append("\n");
        sb.append("demucs:   ").append(check(demucsPath)).append("\n");
        sb.append("whisper:  ").append(check(whisperPath)).append("\n");
        sb.append("ffmpeg:   ").append(check(ffmpegPath));
        // The resolved path is listed under the result when it is not the bare name.
        if (!ffmpegPath.equals("ffmpeg")) sb.append("\n            ").append(ffmpegPath);
        sb.append("\n");
        sb.append("ffprobe:  ").append(check(ffprobePath));
        if (!ffprobePath.equals("ffprobe")) sb.append("\n            ").append(ffprobePath);
        sb.append("\n");
        // Reflect the current ffmpeg/ffprobe paths in the config fields
        if (cfgFfmpeg != null) cfgFfmpeg.setText(ffmpegPath);
        // The fields are refreshed with the values just checked.
        if (cfgFfprobe != null) cfgFfprobe.setText(ffprobePath);

        JOptionPane.showMessageDialog(parent, sb.toString(), "Tool Check",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private String check(String cmd) {
        // Maps the pipeline's availability test to the two strings shown in the check dialog.
        return KaraokePipeline.isToolAvailable(cmd) ? "OK" : "NOT FOUND";
    }

    private String[] scanEffects() {
        List<String> effects = new ArrayList<>();
        // "none" is always first, so it is the default entry in the combo.
        effects.add("none");
        File effectsDir = new File(context.getPluginDataDir(), "effects");
        if (effectsDir.isDirectory()) {
            File[] files = effectsDir.listFiles();
            if (files != null) {
                // Sorting the File array orders effects alphabetically by path, independent of
                // listing order.
                Arrays.sort(files);
                for (File f : files) {
                    String name = f.getName();
                    // Helper scripts and __init__.py are not offered as effects.
                    if (name.endsWith(".py") && !name.equals("qup_fx_utils.py")
                            && !name.equals("run_effect.py") && !name.equals("__init__.py")) {
                        // Drops the ".py" suffix: "glow.py" becomes "glow".
                        effects.add(name.substring(0, name.length() - 3));
                    }
                }
            }
        }
        // When nothing beyond "none" was found, e.g. a missing folder or failed extraction, five
        // built-in names are offered anyway.
        if (effects.size() == 1) {
            effects.add("simple"); effects.add("glow"); effects.add("neon");
            effects.add("bounce"); effects.add("slide");
        }
        return effects.toArray(new String[0]);
    }

    private void applyConfig() {
        // Requires the config panel to have been built, since every cfg field is dereferenced;
        // whisperModelPath and cpuFallback are not read here.
        ytdlpPath       = cfgYtdlp.getText().trim();
        cookiesBrowser  = (String) cfgCookiesBrowser.getSelectedItem();
        cookiesFile     = cfgCookiesFile.getText().trim();
        denoPath        = cfgDeno.getText().trim();
        demucsPath      = cfgDemucs.getText().trim();
        whisperPath     = cfgWhisper.getText().trim();
        ffmpegPath      = cfgFfmpeg.getText().trim();
        ffprobePath     = cfgFfprobe.getText().trim();
        demucsModel     = (String) cfgDemucsModel.getSelectedItem();
        whisperModel    = (String) cfgWhisperModel.getSelectedItem();
        whisperLang     = cfgWhisperLang.getText().trim();
    }

    /** Get the shared "bin" directory, which sits two levels above the plugin data dir. */
    private File getSharedBinDir() {
        // Goes two levels up from the plugin data dir: for X/Y/Z the shared dir is X/bin.
        File pluginDataDir = context.getPluginDataDir();
        File dataDir = pluginDataDir.getParentFile();
        File baseDir = dataDir.getParentFile();
        return new File(baseDir, "bin");
    }

    private String getSelectedLanguageCode() {
        // -1 means nothing selected, which falls through to the empty auto code.
        int idx = cboLanguage.getSelectedIndex();
        if (idx >= 0 && idx < WHISPER_LANGUAGES.length) {
            return WHISPER_LANGUAGES[idx][1];  // returns the code (empty = auto)
        }
        return "";  // default to auto
    }

    private String getLanguageDisplayName(String code) {
        // null and empty both mean Auto-detect.
        if (code == null || code.isEmpty()) return "Auto-detect";
        for (String[] lang : WHISPER_LANGUAGES) {
            if (lang[1].equals(code)) return lang[0];
        }
        return "Auto-detect";  // default
    }

    // ── UI helpers ──

    private JPanel makeSection(String title) {
        // A vertical box with a titled border; children are left-aligned to line up with the rows
        // added by addFieldRow.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setBorder(BorderFactory.createTitledBorder(title));
        return p;
    }

    private JTextField addField(JPanel parent, String label, String value, int cols) {
        // Creates the field, adds it in a labelled row and returns it so the caller can keep a
        // reference.
        JTextField tf = new JTextField(value, cols);
        addFieldRow(parent, label, tf);
        return tf;
    }

    private void addFieldRow(JPanel parent, String label, JComponent comp) {
        // Each row is left-aligned so rows line up inside the vertical section.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(new JLabel(label));
        row.add(comp);
        parent.add(row);
    }

    private JButton makeButton(String text, ActionListener action, Color bg, Color fg, Color border) {
        JButton b = new JButton(text);
        // Colours come from the skin; the compound border gives a thin outline with padding inside
        // it.
        b.setBackground(bg); b.setForeground(fg);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(border),
                BorderFactory.createEmptyBorder(4, 12, 4, 12)));
        b.addActionListener(action);
        return b;
    }

    // ==================================================================
    //  Config persistence (Java Properties format)
    // ==================================================================

    private void loadConfig() {
        try {
            // Any failure in this method is logged and leaves the remaining fields at their
            // current values.
            File configFile = new File(context.getPluginDataDir(), CONFIG_FILE);
            // With no file the compiled-in defaults stay in place, and saveConfig creates the file
            // later.
            if (!configFile.exists()) {
                log.info("[KaraokeMaker] No config file found, using defaults");
                return;
            }

            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(configFile)) {
                // The stream is closed before any value is parsed.
                props.load(fis);
            }

            // Most keys fall back to the field's current value, so a missing key keeps the
            // default.
            ytdlpPath      = props.getProperty("ytdlp.path", ytdlpPath);
            // The cookie keys fall back to fixed literals instead of the current field values.
            cookiesBrowser = props.getProperty("cookies.browser", "none");
            cookiesFile    = props.getProperty("cookies.file", "");
            denoPath       = props.getProperty("deno.path", denoPath);
            demucsPath     = props.getProperty("demucs.path", demucsPath);
            whisperPath    = props.getProperty("whisper.path", whisperPath);
            whisperModelPath = props.getProperty("whisper.model.path", whisperModelPath);
            ffmpegPath     = props.getProperty("ffmpeg.path", ffmpegPath);
            ffprobePath    = props.getProperty("ffprobe.path", ffprobePath);
            // Only the exact lowercase string "true" enables the fallback, while duet.mode below
            // uses parseBoolean, which ignores case.
            cpuFallback    = "true".equals(props.getProperty("cpu.fallback", "false"));
            demucsModel    = props.getProperty("demucs.model", demucsModel);
            whisperModel   = props.getProperty("whisper.model", whisperModel);
            whisperLang    = props.getProperty("whisper.lang", whisperLang);
            // A value that does not parse as a float throws and skips every key after it, which
            // then keep their defaults.
            videoDim       = Float.parseFloat(props.getProperty("video.dim", "0.4"));
            duetMode       = Boolean.parseBoolean(props.getProperty("duet.mode", "false"));
            duetPitchThreshold = Float.parseFloat(props.getProperty("duet.threshold", "170"));
            effectStyle    = props.getProperty("effect.style", "none");

            // Logged only after every key has been read without an exception.
            log.info("[KaraokeMaker] Config loaded — ytdlp:" + ytdlpPath + " demucs:" + demucsPath
                    + " whisper:" + whisperPath + " ffmpeg:" + ffmpegPath + " model:" + demucsModel + "/" + whisperModel);
        } catch (Exception e) {
            log.warning("[KaraokeMaker] loadConfig: " + e.getMessage());
        }
    }

    private void saveConfig() {
        try {
            // A fresh Properties object means the whole file is rewritten each time, with no
            // unknown keys kept.
            Properties props = new Properties();
            props.setProperty("ytdlp.path", ytdlpPath);
            props.setProperty("cookies.browser", cookiesBrowser);
            props.setProperty("cookies.file", cookiesFile);
            props.setProperty("deno.path", denoPath);
            props.setProperty("demucs.path", demucsPath);
            props.setProperty("whisper.path", whisperPath);
            props.setProperty("whisper.model.path", whisperModelPath);
            props.setProperty("ffmpeg.path", ffmpegPath);
            props.setProperty("ffprobe.path", ffprobePath);
            props.setProperty("demucs.model", demucsModel);
            props.setProperty("whisper.model", whisperModel);
            props.setProperty("whisper.lang", whisperLang);
            // Save per-song controls from UI or fallback to current value
            if (sliderDim != null) {
                // The slider's percent is stored as a fraction: 40 becomes "0.4".
                props.setProperty("video.dim", String.valueOf(sliderDim.getValue() / 100f));
            } else {
                props.setProperty("video.dim", String.valueOf(videoDim));
            }
            // The checkbox state is preferred, falling back to the field when the tab does not
            // exist.
            props.setProperty("cpu.fallback", String.valueOf(chkCpuFallback != null ? chkCpuFallback.isSelected() : cpuFallback));
            if (chkDuet != null) {
                props.setProperty("duet.mode", String.valueOf(chkDuet.isSelected()));
            } else {
                props.setProperty("duet.mode", String.valueOf(duetMode));
            }
            if (sliderDuetFreq != null) {
                // The integer slider value, e.g. "170", is written without a decimal point and
                // still parses with parseFloat.
                props.setProperty("duet.threshold", String.valueOf(sliderDuetFreq.getValue()));
            } else {
                props.setProperty("duet.threshold", String.valueOf(duetPitchThreshold));
            }
            if (cboEffects != null) {
                props.setProperty("effect.style", String.valueOf(cboEffects.getSelectedItem()));
            } else {
                props.setProperty("effect.style", effectStyle);
            }

            File configFile = new File(context.getPluginDataDir(), CONFIG_FILE);
            // Opening the stream truncates the file before writing.
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                // The header text is written as a comment line at the top of the file.
                props.store(fos, "Karaoke Maker Plugin v2");
            }
        } catch (Exception e) {
            log.warning("[KaraokeMaker] saveConfig: " + e.getMessage());
        }
    }

    // ==================================================================
    //  KaraokeJob — data class for queue items
    // ==================================================================

    static class KaraokeJob {
        /**
         * Jobs start QUEUED, move to RUNNING in processJob and end as DONE, ERROR or CANCELLED;
         * Re-Start and Re-Sub put them back to QUEUED.
         */
        enum Status { QUEUED, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * FULL runs the whole pipeline from the source; SKIP_WHISPER reruns from an existing job
         * folder and its lyrics.
         */
        enum RestartMode { FULL, SKIP_WHISPER }

        /**
         * The raw text from the search field: a URL, search words or a local file path; never null
         * for jobs built in this file.
         */
        String query;
        String artist;
        String title;
        float  brightness;            // per-job video brightness/dim (0.0–1.0)
        boolean duet;                 // per-job duet vocal switching on/off
        float   duetFreq;             // per-job pitch threshold in Hz (120–220)
        String effect;                // per-job Python effect name or "none"
        String language;              // per-job Whisper language code (or empty for auto)
        /**
         * New and restored jobs start QUEUED; loadQueue enqueues only jobs still in this state.
         */
        Status status = Status.QUEUED;
        String statusMessage = "Queued";
        /**
         * Set from the output file's folder after a successful run; needed by Re-Sub and removed
         * by Delete.
         */
        File   jobDir;
        File   outputFile;
        /**
         * Seconds reported by the pipeline; persisted but not shown in the table.
         */
        int    durationSecs;
        RestartMode restartMode = RestartMode.FULL;
        File   existingJobDir;        // for SKIP_WHISPER restarts
        File   localFile;             // for local MP3/MP4 files (skips YouTube download)

        /**
         * Status, mode and file fields keep their defaults and are set later by processJob, the
         * menu actions or deserialize.
         */
        KaraokeJob(String query, String artist, String title,
                   float brightness, boolean duet, float duetFreq, String effect,
                   String language) {
            this.query      = query;
            this.artist     = artist;
            this.title      = title;
            this.brightness = brightness;
            this.duet       = duet;
            this.duetFreq   = duetFreq;
            this.effect     = effect;
            this.language   = language;
        }

        /**
         * An empty artist is shown as "...".
         */
        String displayArtist() { return artist.isEmpty() ? "..." : artist; }
        /**
         * An empty title shows the first 40 characters of the query, so a long URL is cut at 40.
         */
        String displayTitle()  { return title.isEmpty() ? query.substring(0, Math.min(query.length(), 40)) : title; }

        /** Serialize to tab-delimited string for persistence. */
        String serialize() {
            // Field order is 0 query, 1 artist, 2 title, 3 brightness, 4 duet, 5 duetFreq, 6
            // effect, 7 status, 8 message, 9 jobDir, 10 outputFile, 11 duration, 12 language, 13
            // localFile, and deserialize reads the same indices.
            return String.join("\t",
                safe(query), safe(artist), safe(title),
                String.valueOf(brightness), String.valueOf(duet), String.valueOf(duetFreq),
                safe(effect),
                status.name(), safe(statusMessage),
                jobDir != null ? jobDir.getAbsolutePath() : "",
                outputFile != null ? outputFile.getAbsolutePath() : "",
                String.valueOf(durationSecs),
                safe(language),
                localFile != null ? localFile.getAbsolutePath() : ""
            );
        }

        /** Deserialize from tab-delimited string. */
        static KaraokeJob deserialize(String line) {
            try {
                // The -1 limit keeps trailing empty fields, so a line ending in an empty localFile
                // still splits into 14 parts.
                String[] p = line.split("\t", -1);
                // Lines with fewer than 12 fields are dropped by returning null.
                if (p.length < 12) return null;
                // A 12-field line gets an empty language, meaning auto.
                String lang = p.length > 12 ? p[12] : "";
                KaraokeJob j = new KaraokeJob(p[0], p[1], p[2],
                    Float.parseFloat(p[3]), Boolean.parseBoolean(p[4]), Float.parseFloat(p[5]),
                    p[6], lang);
                // An unknown status name throws and the whole line is dropped by the catch below.
                j.status = Status.valueOf(p[7]);
                j.statusMessage = p[8];
                if (!p[9].isEmpty())  j.jobDir = new File(p[9]);
                if (!p[10].isEmpty()) j.outputFile = new File(p[10]);
                j.durationSecs = Integer.parseInt(p[11]);
                if (p.length > 13 && !p[13].isEmpty()) j.localFile = new File(p[13]);
                // Mark previously-running jobs as interrupted
                if (j.status == Status.RUNNING) {
                    // A job saved while RUNNING cannot resume, so it comes back as ERROR and is
                    // not enqueued again.
                    j.status = Status.ERROR;
                    j.statusMessage = "Interrupted (app closed while running)";
                }
                return j;
            } catch (Exception e) {
                // Any parse failure in a line, such as a bad number, discards just that job.
                return null;
            }
        }

        private static String safe(String s) {
            // Tabs become spaces so a field can never add extra columns; null becomes an empty
            // field.
            return s != null ? s.replace("\t", " ") : "";
        }
    }

    /** Queue persistence file path. */
    private static final String QUEUE_FILE = "queue.tsv";

    /**
     * Synchronized on the plugin because both the worker and the Swing thread call it; the inner
     * lock on jobs is needed to iterate the synchronized list.
     */
    private synchronized void saveQueue() {
        try {
            // Saved in the plugin data dir next to the config file.
            File queueFile = new File(context.getPluginDataDir(), QUEUE_FILE);
            // FileWriter truncates the file, so each save is a full snapshot with one line per job
            // in list order.
            try (PrintWriter pw = new PrintWriter(new FileWriter(queueFile))) {
                // Holding the list's monitor stops another thread from adding or removing jobs
                // during the write.
                synchronized (jobs) {
                    for (KaraokeJob job : jobs) {
                        pw.println(job.serialize());
                    }
                }
            }
        } catch (Exception e) {
            log.warning("[KaraokeMaker] saveQueue: " + e.getMessage());
        }
    }

    private void loadQueue() {
        File queueFile = new File(context.getPluginDataDir(), QUEUE_FILE);
        // With no file there is nothing to restore and the queue starts empty.
        if (!queueFile.exists()) return;
        try {
            // All lines are read before any job is added, so the rewrites done by addJobRow do not
            // affect this loop.
            for (String line : Files.readAllLines(queueFile.toPath())) {
                // Blank lines are skipped rather than counted as bad records.
                if (line.trim().isEmpty()) continue;
                KaraokeJob job = KaraokeJob.deserialize(line);
                if (job != null) {
                    // Jobs are added in file order, which is also the row order, keeping indices
                    // aligned.
                    jobs.add(job);
                    addJobRow(job);
                    // Only QUEUED jobs go back to the worker; finished, failed or cancelled jobs
                    // wait for Re-Start or Re-Sub.
                    if (job.status == KaraokeJob.Status.QUEUED) pendingQueue.offer(job);
                }
            }
            if (!jobs.isEmpty()) {
                log.info("[KaraokeMaker] Restored " + jobs.size() + " jobs from previous session");
                // The label exists because buildMediaTab runs before loadQueue in init.
                lblStatus.setText("Restored " + jobs.size() + " jobs from previous session");
            }
        } catch (Exception e) {
            log.warning("[KaraokeMaker] loadQueue: " + e.getMessage());
        }
    }
}
