/*
 * Tests the Karaoke Maker tab with real external tools. Songs are made with espeak-ng and ffmpeg
 * in tmp/songs. A job is queued by typing into the tab's query field, clicking "Make Karaoke" and
 * agreeing to the licence. Results are read from the queue table's "Status" column, from ffprobe
 * and from the .ass lyric files in the job folder. Many tests seed the plugin's data folder before
 * start(): karaokemaker.properties points Demucs or Whisper at small shell scripts, and queue.tsv
 * holds a finished job and a running one. Restart tests rely on the queue and settings saved under
 * tmp/home/.qup.
 */
package com.cyvatix.plugins.karaokemaker;

import CyvaTixEngine.Main;
import com.cyvatix.plugins.Ui;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KaraokeMakerPluginTest {

    /**
     * The duet lyrics must contain both of these colour override tags, one expected for each
     * voice.
     */
    static final String MALE = "\\1c&HFFDDAA&", FEMALE = "\\1c&HAAAAFF&";

    @TempDir Path tmp;
    Main host;

    @AfterEach
    void stop() throws Exception {
        // Some tests can fail before start() is called, which leaves host null.
        if (host != null) Ui.stop(host);
    }

    @Test
    void localMp3JobGivesKaraokeMp4AndLyrics() throws Exception {
        File mp3 = song("Singer - Song.mp3", false);
        start();
        File out = make(mp3.getAbsolutePath(), true);
        assertEquals("Singer - Song.mp4", out.getName());
        assertEquals("video,audio", streams(out));
        assertTrue(dialogues(new File(out.getParentFile(), "lyrics.ass")).size() > 0);
        // Artist and title come from the file name "Singer - Song", and column 6 holds the status.
        assertEquals(List.of("Singer", "Song", "Done"), row(0, 0, 1, 6));
    }

    @Test
    void urlJobDownloadsThroughYtDlpAndTakesArtistAndTitleFromTheVideo() throws Exception {
        File mp4 = song("Band - Clip.mp4", false);
        // Port 0 picks a free port. The server answers every path with the made-up MP4, and the
        // URL's file name carries "Band - Clip", which the job must take as artist and title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = Files.readAllBytes(mp4.toPath());
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            start();
            File out = make("http://127.0.0.1:" + server.getAddress().getPort() + "/Band%20-%20Clip.mp4", true);
            assertEquals("video,audio", streams(out));
            assertEquals(List.of("Band", "Clip", "Done"), row(0, 0, 1, 6));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void duetJobWithAnEffectColoursEachVoiceAndCarriesTheEffectTags() throws Exception {
        File mp3 = song("Two - Voices.mp3", true);
        start();
        Ui.click(Ui.find(JCheckBox.class, c -> "Duet".equals(c.getText())));
        Ui.onEdt(() -> { effects().setSelectedItem("bounce"); return null; });
        File out = make(mp3.getAbsolutePath(), true);
        String lyrics = Files.readString(new File(out.getParentFile(), "lyrics.ass").toPath());
        // Both colours appear only if the two espeak-ng voices were told apart; the lyrics text
        // becomes the failure message.
        assertTrue(lyrics.contains(MALE) && lyrics.contains(FEMALE), lyrics);
        String fx = Files.readString(new File(out.getParentFile(), "lyrics_fx.ass").toPath());
        // The chosen effect writes its own lyrics_fx.ass beside the plain lyrics.
        assertTrue(fx.contains("\\fscy135"), fx);
    }

    @Test
    void queueIsRestoredAfterARestartWithARunningJobInterrupted() throws Exception {
        restoredJob();
        start();
        // restoredJob writes one DONE row and one RUNNING row. After a start, only the running one
        // is marked interrupted.
        assertEquals(List.of("Done", "Interrupted (app closed while running)"), List.of(row(0, 6).get(0), row(1, 6).get(0)));
    }

    @Test
    void reSubRedoesTheMp4FromTheEditedLyrics() throws Exception {
        File jobDir = restoredJob();
        File mp4 = new File(jobDir, "Old - Job.mp4");
        // restoredJob backdates this MP4 by a minute, so a rewrite shows up as a later time even
        // with coarse file times.
        long before = mp4.lastModified();
        start();
        // Without this tick, the same Re-Sub ends in an error naming the option, as the later
        // NVENC test expects.
        Ui.click(Ui.find(JCheckBox.class, c -> "Allow CPU encoding".equals(c.getText())));
        selectJob(0);
        Ui.rightClick(queue(), "Re-Sub (skip Whisper, redo composite)");
        waitForJob(0);
        assertEquals("Done", row(0, 6).get(0));
        assertTrue(mp4.lastModified() > before);
        assertEquals("video,audio", streams(mp4));
        // Only the restored lyrics.ass holds "EDITED". Finding it shows the composite reused the
        // existing lyrics without transcribing again.
        assertTrue(Files.readString(new File(jobDir, "lyrics.ass").toPath()).contains("EDITED"));
    }

    @Test
    void importCopiesIntoAKmSlotAndAddsToTheLibrary() throws Exception {
        restoredJob();
        start();
        selectJob(0);
        Ui.rightClick(queue(), "Import to QUP library");
        // The import is expected to copy the MP4 into slot "KM0001" under the plugin's data folder
        // and to add it to the empty karaoke library.
        File copy = tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/karaokemaker/KM0001/Old - Job.mp4").toFile();
        Ui.waitFor("import", 10000, copy::isFile);
        JTable library = Ui.table("karaokeTable");
        Ui.waitFor("library row", 10000, () -> library.getRowCount() == 1);
        assertEquals(List.of("Old", "Job", copy.getAbsolutePath()),
                Ui.onEdt(() -> List.of(library.getValueAt(0, 0), library.getValueAt(0, 1), library.getValueAt(0, 4))));
    }

    @Test
    void withoutNvencAndCpuFallbackOffTheJobNamesTheOption() throws Exception {
        restoredJob();
        start();
        selectJob(0);
        Ui.rightClick(queue(), "Re-Sub (skip Whisper, redo composite)");
        waitForJob(0);
        // The status text is used as the assertion message.
        assertTrue(row(0, 6).get(0).startsWith("Error: ") && row(0, 6).get(0).contains("Allow CPU encoding"), row(0, 6).get(0));
    }

    @Test
    void cancelEndsTheRunningToolAndTheJob() throws Exception {
        // The Demucs script sleeps for 120 seconds. Finishing in under 20 seconds shows that
        // cancelling ends the running process and does not wait for it.
        submitWithDemucs("sleep 120\n");
        JButton cancel = Ui.find(JButton.class, b -> "Cancel".equals(b.getText()));
        // Cancel is clicked only once the job is in the separation step and the button is enabled.
        Ui.waitFor("Demucs step", 30000, () -> row(0, 6).get(0).startsWith("Separating") && cancel.isEnabled());
        long start = System.currentTimeMillis();
        Ui.click(cancel);
        waitForJob(0);
        assertEquals("Cancelled", row(0, 6).get(0));
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    void afterACancelTheQueuedJobsRunOneAtATime() throws Exception {
        // Three jobs are queued; the first is cancelled while its Demucs sleeps. The other two
        // must end Done, and no "overlap" marker may exist.
        queueBehindASlowJob(3);
        Ui.click(Ui.find(JButton.class, b -> "Cancel".equals(b.getText())));
        waitForJob(2);
        assertEquals(List.of("Cancelled", "Done", "Done"), List.of(row(0, 6).get(0), row(1, 6).get(0), row(2, 6).get(0)));
        assertFalse(tmp.resolve("overlap").toFile().exists(), "two jobs ran at once");
    }

    @Test
    void aJobLeftQueuedAtCloseRunsAfterTheNextStart() throws Exception {
        // The host closes while the first job sleeps and the second is still queued. After the
        // next start, the first reads Cancelled and the second runs to Done.
        queueBehindASlowJob(2);
        Ui.stop(host);
        start();
        waitForJob(1);
        assertEquals(List.of("Cancelled", "Done"), List.of(row(0, 6).get(0), row(1, 6).get(0)));
    }

    @Test
    void theEffectBoxListsEveryBuiltInEffectOnAFirstStart() throws Exception {
        start();
        JComboBox<?> box = effects();
        // The effect box is found by its item 0, "none"; a first start must list 13 items, with
        // "particles" at index 10.
        assertEquals(13, (int) Ui.onEdt(box::getItemCount));
        assertEquals("particles", Ui.onEdt(() -> box.getItemAt(10)));
    }

    @Test
    void anMp3WithCoverArtGivesAVideoAsLongAsTheSong() throws Exception {
        File plain = song("Plain - Song.mp3", false);
        String dir = plain.getParent();
        // ffmpeg writes one red 320x240 frame, which the next command attaches to the MP3 as cover
        // art with stream copy.
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:s=320x240",
                "-frames:v", "1", dir + "/cover.png");
        File mp3 = new File(dir, "Cover - Song.mp3");
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", plain.getPath(), "-i", dir + "/cover.png",
                "-map", "0", "-map", "1", "-c", "copy", "-disposition:v", "attached_pic", mp3.getPath());
        start();
        File out = make(mp3.getAbsolutePath(), true);
        // Within 0.5 s, the video must last as long as the song rather than the single cover
        // frame.
        assertEquals(duration(mp3), duration(out), 0.5);
    }

    @Test
    void aFailingToolShowsItsErrorLineAndThePipelineErrorReachesTheHostLog() throws Exception {
        // The script prints an ERROR line and then a last line before exiting 1. The status must
        // quote the ERROR line and not the last one.
        submitWithDemucs("echo 'ERROR: model htdemucs not found'\necho 'cleaning up'\nexit 1\n");
        waitForJob(0);
        String error = "Demucs failed (exit 1): ERROR: model htdemucs not found";
        assertEquals("Error: " + error, row(0, 6).get(0));
        String log = Files.readString(tmp.resolve("home/.qup/error.log"));
        // The host log lives at .qup/error.log under the temporary home and must carry the
        // pipeline error with the plugin's tag.
        assertTrue(log.contains(" WARNING [WARNING] [KaraokeMaker] Pipeline error: " + error), log);
    }

    @Test
    void autoDetectChosenForAJobOverridesTheDefaultLanguage() throws Exception {
        File whisper = tmp.resolve("whisper").toFile();
        // The Whisper script writes its arguments to tmp/args and exits 1. The job fails, but the
        // arguments it got stay on disk.
        Files.writeString(whisper.toPath(), "#!/bin/sh\necho \"$@\" > " + tmp.resolve("args") + "\nexit 1\n");
        whisper.setExecutable(true);
        settings("whisper.path=" + whisper + "\nwhisper.lang=fr");
        File mp3 = song("Any - Song.mp3", false);
        start();
        JComboBox<?> language = Ui.find(JComboBox.class, c -> "Auto-detect".equals(c.getItemAt(0)));
        // The saved language "fr" is shown as "French" in the combo box whose item 0 is
        // "Auto-detect".
        assertEquals("French", Ui.onEdt(language::getSelectedItem));
        Ui.onEdt(() -> { language.setSelectedItem("Auto-detect"); return null; });
        type(mp3.getAbsolutePath());
        Ui.click("Make Karaoke");
        Ui.answer("Karaoke Maker - License Agreement", "I Agree");
        waitForJob(0);
        String args = Files.readString(tmp.resolve("args"));
        // Once Auto-detect is chosen for this job, the saved default must not be passed as
        // --language.
        assertFalse(args.contains("--language"), args);
    }

    @Test
    void aGgmlModelBesideWhisperMakesItWhisperCpp() throws Exception {
        File dir = tmp.resolve("whisper-cpp").toFile();
        dir.mkdirs();
        // The path is relative to the working directory. A ggml-*.bin file beside the executable
        // is what the test expects to switch the plugin into whisper.cpp mode, which writes
        // whisper.json.
        Files.copy(Path.of("stubs/bin/whisper"), dir.toPath().resolve("whisper"));
        new File(dir, "whisper").setExecutable(true);
        Files.writeString(dir.toPath().resolve("ggml-tiny.bin"), "model");
        settings("whisper.path=" + dir + "/whisper");
        File mp3 = song("Cpp - Song.mp3", false);
        start();
        File out = make(mp3.getAbsolutePath(), true);
        assertTrue(new File(out.getParentFile(), "whisper.json").isFile());
        assertTrue(dialogues(new File(out.getParentFile(), "lyrics.ass")).size() > 0);
    }

    @Test
    void aFailingEffectEndsTheJobNamingTheEffect() throws Exception {
        restoredJob();
        // User effects go in this folder. broken.py raises at once, so the effect run fails and
        // its name must show in the status.
        File effects = tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/effects").toFile();
        effects.mkdirs();
        Files.writeString(new File(effects, "broken.py").toPath(), "raise RuntimeError('boom')\n");
        start();
        selectJob(0);
        Ui.onEdt(() -> { effects().setSelectedItem("broken"); return null; });
        Ui.rightClick(queue(), "Re-Sub (skip Whisper, redo composite)");
        waitForJob(0);
        assertTrue(row(0, 6).get(0).contains("Effect 'broken' failed"), row(0, 6).get(0));
    }

    @Test
    void everyExtractedEffectKeepsTimesAndWords() throws Exception {
        start();
        File effects = tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/effects").toFile();
        File in = tmp.resolve("in.ass").toFile();
        // Four words with set times, voices of each type, and a gap before "Again" are written to
        // in.ass at 1280x720 to serve as the input for every effect.
        AssGenerator.generate(List.of(new AssGenerator.TimedWord("Hello", 0.5, 0.9),
                new AssGenerator.TimedWord("big", 1.0, 1.4), new AssGenerator.TimedWord("world.", 1.5, 2.0),
                new AssGenerator.TimedWord("Again", 4.0, 4.5)), List.of(PitchAnalyzer.VoiceType.MALE,
                PitchAnalyzer.VoiceType.FEMALE, PitchAnalyzer.VoiceType.UNKNOWN, PitchAnalyzer.VoiceType.MALE),
                in, 1280, 720);
        List<String> expected = timesAndWords(dialogues(in));
        // The effects folder is filled by the first start(). The runner and the shared helper are
        // left out, and the remaining 12 scripts are the effects.
        String[] scripts = effects.list((d, n) -> n.endsWith(".py") && !n.equals("run_effect.py") && !n.equals("qup_fx_utils.py"));
        assertEquals(12, scripts.length);
        for (String script : scripts) {
            String effect = script.replace(".py", "");
            File out = tmp.resolve(effect + ".ass").toFile();
            // run_effect.py takes the effect name, the input .ass and the output path, and must
            // exit 0.
            Process p = new ProcessBuilder("python3", new File(effects, "run_effect.py").getPath(), effect,
                    in.getPath(), out.getPath()).inheritIO().start();
            assertEquals(0, p.waitFor(), effect);
            String text = Files.readString(out.toPath());
            assertTrue(text.startsWith("[Script Info]") && text.contains("[V4+ Styles]") && text.contains("[Events]"), effect);
            List<String> lines = dialogues(out);
            // Drawing lines tagged \p1 are added decoration and are dropped. The remaining
            // Dialogue lines must keep every start, end and word.
            lines.removeIf(l -> l.contains("\\p1"));
            assertEquals(expected, timesAndWords(lines), effect);
            // Each effect must change the file, not just copy it.
            assertFalse(text.equals(Files.readString(in.toPath())), effect + " changes the lyrics");
        }
    }

    // ── Fixtures ─────────────────────────────────────────────────────

    private void start() throws Exception {
        // Every start uses the same home and folders, so a second call in one test reads what the
        // first one saved.
        host = Ui.start(tmp.resolve("home"), tmp.resolve("karaoke").toFile(), tmp.resolve("filler").toFile());
        Ui.tab("Karaoke Maker");
    }

    /** Speech from espeak-ng (two voices for a duet) in the centre, over a tone in antiphase (the instrumental). */
    private File song(String name, boolean duet) throws Exception {
        File dir = tmp.resolve("songs").toFile();
        dir.mkdirs();
        File speech = new File(dir, "speech.wav");
        if (duet) {
            // Duet: a low-pitched default voice and a high-pitched female variant, joined with 2 s
            // of silence between them.
            run("espeak-ng", "-v", "en", "-p", "0", "-s", "130", "-w", dir + "/m.wav", "hello world we sing together");
            run("espeak-ng", "-v", "en+f4", "-p", "99", "-s", "130", "-w", dir + "/f.wav", "yes we sing for you tonight");
            run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", dir + "/m.wav", "-f", "lavfi", "-i",
                    "anullsrc=r=22050:cl=mono:d=2", "-i", dir + "/f.wav", "-filter_complex",
                    "[0][1][2]concat=n=3:v=0:a=1", speech.getPath());
        } else {
            run("espeak-ng", "-s", "130", "-w", speech.getPath(), "hello world this is a song for everyone tonight");
        }
        File out = new File(dir, name);
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", speech.getPath(),
                "-f", "lavfi", "-i", "sine=frequency=330:duration=30"));
        if (name.endsWith(".mp4")) cmd.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=30"));
        // The speech goes to both channels equally. The 330 Hz tone goes in at 0.2 on the left and
        // -0.2 on the right. duration=first ends the mix with the speech, although the tone lasts
        // 30 s.
        cmd.addAll(List.of("-filter_complex", "[0]aresample=44100,pan=stereo|c0=c0|c1=c0[s];"
                + "[1]pan=stereo|c0=0.2*c0|c1=-0.2*c0[t];[s][t]amix=inputs=2:duration=first[a]", "-map", "[a]"));
        // For MP4 names, a test picture is added as the video stream, and -shortest cuts it to the
        // audio's length.
        if (name.endsWith(".mp4")) cmd.addAll(List.of("-map", "2:v", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        cmd.add(out.getPath());
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** Starts with this Demucs script in the settings, and makes karaoke of a new song; returns the song. */
    private File submitWithDemucs(String script) throws Exception {
        File demucs = tmp.resolve("demucs").toFile();
        Files.writeString(demucs.toPath(), "#!/bin/sh\n" + script);
        demucs.setExecutable(true);
        settings("demucs.path=" + demucs);
        File mp3 = song("Any - Song.mp3", false);
        start();
        type(mp3.getAbsolutePath());
        Ui.click("Make Karaoke");
        Ui.answer("Karaoke Maker - License Agreement", "I Agree");
        return mp3;
    }

    /**
     * Queues n jobs of one song with CPU encoding on; the first one's Demucs sleeps until it is stopped.
     * Later Demucs runs mark tmp/overlap when another is still running.
     */
    private void queueBehindASlowJob(int n) throws Exception {
        // The first run creates "first" and uses exec to become the 120 s sleep. A later run takes
        // "busy" as a lock with mkdir and touches "overlap" if the lock is already held. It sleeps
        // 2 s to widen the window, runs the repo's demucs script with the same arguments, keeps
        // its exit code, then frees the lock.
        File mp3 = submitWithDemucs("cd " + tmp + "\n[ -e first ] || { touch first; exec sleep 120; }\n"
                + "mkdir busy || touch overlap\nsleep 2\n" + Path.of("stubs/bin/demucs").toAbsolutePath()
                + " \"$@\"; rc=$?\nrmdir busy\nexit $rc\n");
        // CPU encoding is ticked once, after the first job, and covers the n-1 jobs queued below.
        // Only the first job's licence dialog is answered, in submitWithDemucs.
        Ui.click(Ui.find(JCheckBox.class, c -> "Allow CPU encoding".equals(c.getText())));
        for (int i = 1; i < n; i++) {
            type(mp3.getAbsolutePath());
            Ui.click("Make Karaoke");
        }
        // For n = 3, this waits for row 2 to read "Queued" while row 0 is separating.
        Ui.waitFor(n + " jobs, the first in Demucs", 30000, () -> row(n - 1, 6).get(0).equals("Queued")
                && row(0, 6).get(0).startsWith("Separating"));
    }

    private void settings(String line) throws Exception {
        File data = tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker").toFile();
        data.mkdirs();
        // The file holds exactly this one line, replacing any earlier settings.
        Files.writeString(new File(data, "karaokemaker.properties").toPath(), line + "\n");
    }

    /** A finished job from a previous session, in queue.tsv, with a RUNNING one after it. */
    private File restoredJob() throws Exception {
        File data = tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker").toFile();
        File jobDir = new File(data, "jobs/job_old");
        jobDir.mkdirs();
        String d = jobDir.getPath();
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=3",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", d + "/source.mp4");
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=3", "-ac", "2", d + "/no_vocals.wav");
        Files.copy(new File(d, "source.mp4").toPath(), new File(d, "Old - Job.mp4").toPath());
        AssGenerator.generate(List.of(new AssGenerator.TimedWord("EDITED", 0.5, 1.5)), new File(jobDir, "lyrics.ass"), 320, 240);
        // Each row has 14 tab-separated fields. The DONE row points at job_old and its MP4. The
        // RUNNING row has no folder and no output.
        Files.writeString(new File(data, "queue.tsv").toPath(),
                String.join("\t", "Old - Job", "Old", "Job", "0.4", "false", "170.0", "none", "DONE", "Done",
                        d, d + "/Old - Job.mp4", "3", "", "") + "\n"
                + String.join("\t", "q", "Run", "Ning", "0.4", "false", "170.0", "none", "RUNNING", "Transcribing",
                        "", "", "0", "", "") + "\n");
        // Setting the time back 60000 ms, one minute, lets a later rewrite be detected.
        new File(d, "Old - Job.mp4").setLastModified(System.currentTimeMillis() - 60000);
        return jobDir;
    }

    /** Queues a job from the media tab, agrees to the licence, waits for it, and returns its MP4. */
    private File make(String query, boolean cpuFallback) throws Exception {
        if (cpuFallback) Ui.click(Ui.find(JCheckBox.class, c -> "Allow CPU encoding".equals(c.getText())));
        type(query);
        Ui.click("Make Karaoke");
        Ui.answer("Karaoke Maker - License Agreement", "I Agree");
        waitForJob(0);
        assertEquals("Done", row(0, 6).get(0));
        // jobs[0] assumes the job folder is the only one. Files starting with "source." are left
        // out so that just the result is counted.
        File[] jobs = tmp.resolve("home/.qup/data/com.cyvatix.karaokemaker/jobs").toFile().listFiles();
        File[] mp4 = jobs[0].listFiles((dir, n) -> n.endsWith(".mp4") && !n.startsWith("source."));
        assertEquals(1, mp4.length);
        return mp4[0];
    }

    private void type(String query) throws Exception {
        JTextField field = Ui.find(JTextField.class, f -> f.getToolTipText() != null && f.getToolTipText().startsWith("YouTube URL"));
        Ui.onEdt(() -> { field.setText(query); return null; });
    }

    private void waitForJob(int r) throws Exception {
        // Up to 180 s for Done, any Error status, or Cancelled.
        Ui.waitFor("job " + r, 180000, () -> {
            String s = row(r, 6).get(0);
            return s.equals("Done") || s.startsWith("Error") || s.equals("Cancelled");
        });
        JButton cancel = Ui.find(JButton.class, b -> "Cancel".equals(b.getText()));
        // After the final status, the job counts as saved only once Cancel becomes disabled.
        Ui.waitFor("job " + r + " saved", 10000, () -> !cancel.isEnabled());
    }

    private JTable queue() throws Exception {
        // The queue is the 7-column table whose last column is "Status", which is why status reads
        // use column 6.
        return Ui.find(JTable.class, t -> t.getColumnCount() == 7 && "Status".equals(t.getColumnName(6)));
    }

    private JComboBox<?> effects() throws Exception {
        return Ui.find(JComboBox.class, c -> "none".equals(c.getItemAt(0)));
    }

    private void selectJob(int r) throws Exception {
        JTable q = queue();
        Ui.onEdt(() -> { q.setRowSelectionInterval(r, r); return null; });
    }

    private List<String> row(int r, int... cols) throws Exception {
        JTable q = queue();
        return Ui.onEdt(() -> {
            List<String> out = new ArrayList<>();
            // Rows that do not exist yet read as "", so waits can poll before the job appears.
            for (int c : cols) out.add(r < q.getRowCount() ? String.valueOf(q.getValueAt(r, c)) : "");
            return out;
        });
    }

    private static String streams(File media) throws Exception {
        // One stream type per line, so "video,audio" means a video stream followed by an audio
        // stream.
        return ffprobe(media, "stream=codec_type").replace("\n", ",");
    }

    private static double duration(File media) throws Exception {
        return Double.parseDouble(ffprobe(media, "format=duration"));
    }

    /** ffprobe's values of these entries, one a line. */
    private static String ffprobe(File media, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "csv=p=0", media.getPath()).start();
        // Standard output is read to the end before waitFor, so a full pipe cannot block the
        // process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    private static List<String> dialogues(File ass) throws Exception {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(ass.toPath())) if (l.startsWith("Dialogue:")) out.add(l);
        return out;
    }

    /** Start, end and the words of each Dialogue line, tags stripped. */
    private static List<String> timesAndWords(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            // The limit of 10 keeps commas inside the text, field 9, together; fields 1 and 2 are
            // the start and end times, and brace tags are removed from the text.
            String[] f = l.split(",", 10);
            out.add(f[1] + " " + f[2] + " " + f[9].replaceAll("\\{[^}]*\\}", "").trim());
        }
        return out;
    }

    static void run(String... cmd) throws Exception {
        // The whole command becomes the message when the exit code is not 0.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor(), String.join(" ", cmd));
    }
}
