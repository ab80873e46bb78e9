/*
 * Checks the rules behind Karaoke Maker's jobs by feeding hand-made inputs to AssGenerator and
 * PitchAnalyzer and comparing exact results. Word lists pass through AssGenerator.generate into a
 * temporary .ass file, and the helpers read its Dialogue lines back, either whole or stripped to
 * plain lyric text. The pitch test writes its own mono 16-bit WAV of tones and silence and expects
 * one voice type per timed word.
 */
package com.cyvatix.plugins.karaokemaker;

import com.cyvatix.plugins.karaokemaker.AssGenerator.TimedWord;
import com.cyvatix.plugins.karaokemaker.PitchAnalyzer.VoiceType;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules that Karaoke Maker's jobs rest on: Whisper JSON, lyric lines and timing, voice pitch. */
class KaraokeRulesTest {

    @TempDir Path tmp;

    @Test
    void readsBothWhisperJsonForms() {
        String python = "{\"text\":\" hi there\",\"segments\":[{\"id\":0,\"start\":0.0,\"end\":2.0,\"text\":\" hi there\","
                + "\"words\":[{\"word\":\" hi\",\"start\":0.5,\"end\":0.9,\"probability\":0.9},"
                + "{\"word\":\" bad\",\"start\":1.0,\"end\":1.0},{\"word\":\" there\",\"start\": 1.0,\"end\":1.6},"
                + "{\"word\":\" caf\\u00e9\",\"start\":1.7,\"end\":1.9},{\"word\":\" \\\"so\\\"\",\"start\":2.0,\"end\":2.2}]}]}";
        assertEquals(List.of("hi 0.5-0.9", "there 1.0-1.6", "caf\u00e9 1.7-1.9", "\"so\" 2.0-2.2"),
                describe(AssGenerator.parseWhisperJson(python)));

        // This form nests tokens under transcription with millisecond offsets, so 500 is 0.5 s;
        // the blank zero-length token between the words should vanish.
        String cpp = "{\"result\":{\"language\":\"en\"},\"transcription\":["
                + "{\"timestamps\":{\"from\":\"00:00:00,500\",\"to\":\"00:00:00,900\"},\"offsets\":{\"from\":500,\"to\":900},\"text\":\" hi\"},"
                + "{\"timestamps\":{\"from\":\"00:00:00,900\",\"to\":\"00:00:00,900\"},\"offsets\":{\"from\":900,\"to\":900},\"text\":\" \"},"
                + "{\"timestamps\":{\"from\":\"00:00:01,000\",\"to\":\"00:00:01,600\"},\"offsets\":{\"from\":1000,\"to\":1600},\"text\":\" there\"}]}";
        assertEquals(List.of("hi 0.5-0.9", "there 1.0-1.6"), describe(AssGenerator.parseWhisperJson(cpp)));
    }

    @Test
    void breaksLinesAtSixWordsGapsSentenceEndsAndFourSeconds() throws Exception {
        List<TimedWord> words = new ArrayList<>();
        // Eight words 0.4 s apart all end by 3.1 s, so only the six-word limit splits them.
        for (int i = 0; i < 8; i++) words.add(new TimedWord("w" + i, i * 0.4, i * 0.4 + 0.3));  // 6 + 2
        words.add(new TimedWord("after", 5.0, 5.3));                                          // gap > 1.2 s
        words.add(new TimedWord("end.", 5.4, 5.6));
        words.add(new TimedWord("next", 5.7, 5.9));                                           // after a sentence end
        words.add(new TimedWord("long", 6.0, 8.0));
        words.add(new TimedWord("longer", 8.1, 10.5));                                        // past 4 s in the line
        assertEquals(List.of("w0 w1 w2 w3 w4 w5", "w6 w7", "after end.", "next long", "longer"), lyricLines(words));
    }

    @Test
    void writesAssTimesAndKaraokeDurations() throws Exception {
        List<String> one = dialogues(List.of(new TimedWord("Hi", 12.0, 12.5)));
        // Karaoke tags count centiseconds: from 2.00, \k980 waits 9.8 s and \kf70 sweeps 0.7 s,
        // ending at 12.50, the word's end; the line then stays 2.3 s more, to 14.80.
        assertEquals("Dialogue: 0,0:00:02.00,0:00:14.80,Karaoke,,0,0,0,,{\\pos(640,216)}{\\k980}{\\kf70}Hi", one.get(0));
        List<String> pause = dialogues(List.of(new TimedWord("a", 1.0, 1.5), new TimedWord("b", 2.0, 2.5)));
        // Here 0.8 s plus 0.7 s ends "a" at 1.5 s, \k50 waits out the 0.5 s gap, and \kf50 sweeps
        // "b" to 2.5 s.
        assertEquals("Dialogue: 0,0:00:00.00,0:00:04.80,Karaoke,,0,0,0,,{\\pos(640,216)}{\\k80}{\\kf70}a {\\k50}{\\kf50}b",
                pause.get(0), "the highlight waits out the pause between words");

        List<String> late = dialogues(List.of(new TimedWord("a", 3600.0, 3600.5), new TimedWord("b", 3602.0, 3602.5),
                new TimedWord("c", 3604.0, 3604.5), new TimedWord("d", 3625.5, 3625.9), new TimedWord("e", 3657.0, 3657.696)));
        assertEquals("1:00:02.00", late.get(3).split(",")[1], "a later line appears when the line two before it starts");
        // 3657.696 plus the same 2.3 s tail is 3659.996 s, which rounds at two decimals into the
        // next minute rather than to 1:00:60.00.
        assertEquals("1:01:00.00", late.get(4).split(",")[2], "59.996 s carries into the next minute");
    }

    @Test
    void tellsMaleFromFemaleByPitchAgainstTheThreshold() throws Exception {
        File wav = tmp.resolve("tones.wav").toFile();
        int rate = 16000;
        // Three seconds at 16 kHz: 100 Hz, then 250 Hz, then a final second left at zero.
        short[] pcm = new short[rate * 3];
        for (int i = 0; i < rate; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 100 * i / rate));
            pcm[rate + i] = (short) (8000 * Math.sin(2 * Math.PI * 250 * i / rate));
        }
        writeWav(wav, pcm, rate);
        // The last three words cover silence, last only 10 ms, and lie past the 3 s file.
        List<TimedWord> words = List.of(new TimedWord("low", 0.1, 0.9), new TimedWord("high", 1.1, 1.9),
                new TimedWord("silent", 2.1, 2.9), new TimedWord("short", 0.1, 0.11), new TimedWord("past", 3.5, 4.0));
        PitchAnalyzer analyzer = new PitchAnalyzer(Logger.getLogger("test"));
        assertEquals(List.of(VoiceType.MALE, VoiceType.FEMALE, VoiceType.UNKNOWN, VoiceType.UNKNOWN, VoiceType.UNKNOWN),
                analyzer.analyze(wav, words));
        // At 90 Hz the 100 Hz tone lies above the threshold, so the default must lie between 100
        // and 250 Hz.
        analyzer.setThreshold(90f);
        assertEquals(VoiceType.FEMALE, analyzer.analyze(wav, words).get(0));
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private static List<String> describe(List<TimedWord> words) {
        List<String> out = new ArrayList<>();
        for (TimedWord w : words) out.add(w.word + " " + w.start + "-" + w.end);
        return out;
    }

    private List<String> dialogues(List<TimedWord> words) throws Exception {
        File ass = tmp.resolve("l.ass").toFile();
        AssGenerator.generate(words, ass, 1280, 720);
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(ass.toPath())) if (l.startsWith("Dialogue:")) out.add(l);
        return out;
    }

    private List<String> lyricLines(List<TimedWord> words) throws Exception {
        List<String> out = new ArrayList<>();
        // Limit 10 keeps any commas inside the tenth field, the text, and the regex removes the
        // {...} override tags.
        for (String l : dialogues(words)) out.add(l.split(",", 10)[9].replaceAll("\\{[^}]*\\}", "").trim());
        return out;
    }

    private static void writeWav(File f, short[] pcm, int rate) throws Exception {
        // Canonical 44-byte PCM header, little-endian: RIFF size is 36 plus the data bytes, then
        // format 1, one channel, byte rate rate*2 and block align 2 for 16-bit mono.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.write(b.array());
        }
    }
}
