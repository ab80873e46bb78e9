package com.cyvatix.plugins.karaokemaker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates ASS (Advanced SubStation Alpha) subtitle files
 * with karaoke timing from word-level timestamps.
 */
public class AssGenerator {

    private static final int MAX_WORDS_PER_LINE = 6;
    private static final double MAX_LINE_DURATION = 4.0;
    private static final double LINE_GAP_THRESHOLD = 1.20;

    /**
     * Generate an ASS subtitle file from timed words.
     *
     * @param timedWords Word-level timings from Whisper
     * @param outputFile Output ASS file
     * @param videoWidth Video width for subtitle positioning
     * @param videoHeight Video height for subtitle positioning
     * @throws IOException if writing fails
     */
    public static void generate(List<TimedWord> timedWords, File outputFile,
                                int videoWidth, int videoHeight) throws IOException {
        generate(timedWords, null, outputFile, videoWidth, videoHeight);
    }

    /**
     * Generate an ASS subtitle file with optional duet voice colors.
     * If pitchResults is provided, male=blue, female=red, unknown=no color tag.
     *
     * @param timedWords Word-level timings from Whisper
     * @param pitchResults Optional per-word voice type from PitchAnalyzer (null = no duet colors)
     * @param outputFile Output ASS file
     * @param videoWidth Video width
     * @param videoHeight Video height
     * @throws IOException if writing fails
     */
    public static void generate(List<TimedWord> timedWords, List<PitchAnalyzer.VoiceType> pitchResults,
                                File outputFile, int videoWidth, int videoHeight) throws IOException {
        // An empty pitch list is treated like null: no duet title and no colour tags.
        boolean hasDuet = pitchResults != null && !pitchResults.isEmpty();
        // Empty timedWords gives no lines, so the file holds only the headers.
        List<SubLine> lines = groupIntoLines(timedWords);

        // ASS subtitle center X position (horizontal center)
        int subtitleCenterX = videoWidth / 2;

        // 4 row positions spread across the picture (Y fractions from top)
        // Row 1 high, Row 2 medium-high, Row 3 medium-low, Row 4 low
        double[] rowYFrac = {0.30, 0.40, 0.50, 0.60};

        try (PrintWriter w = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8")))) {

            // === Script Info ===
            w.println("[Script Info]");
            w.println("Title: QUP Karaoke Maker" + (hasDuet ? " (Duet)" : ""));
            w.println("ScriptType: v4.00+");
            w.println("PlayResX: " + videoWidth);
            w.println("PlayResY: " + videoHeight);
            w.println("WrapStyle: 0");
            w.println("ScaledBorderAndShadow: yes");
            w.println();

            // === Styles ===
            int fontSize = Math.max(28, videoHeight / 16);
            w.println("[V4+ Styles]");
            w.println("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding");
            // Alignment 5 centres the text on the \pos point. For example, a 1080-high video gives
            // a font size of 1080/16 = 67, and any height under 448 falls back to 28.
            w.println("Style: Karaoke,Arial," + fontSize +
                    ",&H00FFFFFF,&H00FFAA00,&H00000000,&H80000000,-1,0,0,0,100,100,0,0,1,3,1,5,30,30,0,1");
            w.println();

            // === Events — single line per event with absolute \pos ===
            w.println("[Events]");
            w.println("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text");

            for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
                SubLine line = lines.get(lineIdx);

                // Cycle through 4 row positions
                int row = lineIdx % rowYFrac.length;
                int posY = (int) (videoHeight * rowYFrac[row]);

                // Pre-roll: a line appears when the line two before it starts (first 3 lines shown from the beginning)
                double displayStart;
                double lineStart = line.words.get(0).start;
                // The first three lines share one display start, 10 s before the first lyric but
                // not before 0, so the opening screen is filled at once.
                if (lineIdx < 3) {
                    // Show from video start (or 10s before first lyric)
                    displayStart = Math.max(0, lines.get(0).words.get(0).start - 10.0);
                } else {
                    // From the fourth line on, a line appears when the line two before it starts
                    // and stays until the next line starts. So while line k is sung, lines k, k+1
                    // and k+2 are on screen, and with four rows no two of them share a row.
                    displayStart = lines.get(lineIdx - 2).words.get(0).start;
                }
                // This keeps a line from appearing after its own first word, even if word times
                // are not in ascending order.
                displayStart = Math.min(displayStart, lineStart);

                // The last line stays 2 s past its end, which is already 0.30 s after its last
                // word.
                double displayEnd = (lineIdx + 1 < lines.size())
                        ? lines.get(lineIdx + 1).words.get(0).start
                        : line.end + 2.0;

                // \k offset: gap from displayStart to when the line actually starts
                int offsetCs = Math.max(0, (int) Math.round((line.start - displayStart) * 100));

                // offsetCs counts from displayStart to line.start, which is 0.20 s before the
                // first word. For example, displayStart 12.00 and line.start 14.30 give \k230. A
                // negative gap becomes no tag.
                StringBuilder text = new StringBuilder();
                text.append("{\\pos(").append(subtitleCenterX).append(",").append(posY).append(")}");

                // Single \k for the gap duration — all words wait until highlight starts
                if (offsetCs > 0) {
                    text.append("{\\k").append(offsetCs).append("}");
                }

                for (int i = 0; i < line.words.size(); i++) {
                    TimedWord word = line.words.get(i);
                    int durCs;
                    if (i == 0) {
                        // The first word's \kf runs from line.start, so it starts filling 0.20 s
                        // before the word is sung. Math.max keeps every \kf at least 1 cs.
                        durCs = Math.max(1, (int) Math.round((word.end - line.start) * 100));
                    } else {
                        durCs = Math.max(1, (int) Math.round((word.end - word.start) * 100));
                        // A pause after the previous word waits in a \k of its own
                        int pauseCs = (int) Math.round((word.start - line.words.get(i - 1).end) * 100);
                        // Touching or overlapping words give pauseCs of 0 or less and add no tag.
                        if (pauseCs > 0) text.append("{\\k").append(pauseCs).append("}");
                    }

                    // Duet voice color: male=blue, female=red, unknown=no color tag
                    if (hasDuet) {
                        // This index is valid because groupIntoLines adds every input word in
                        // order, so firstWordIndex + i is the word's position in timedWords and in
                        // pitchResults. Words beyond the end of pitchResults get no colour tag.
                        int wordIndex = line.firstWordIndex + i;
                        if (wordIndex < pitchResults.size()) {
                            // An inline colour tag stays in effect for the rest of the event, so
                            // an UNKNOWN word (empty tag) keeps the colour of the word before it
                            // in the same line.
                            text.append(getDuetColorTag(pitchResults.get(wordIndex)));
                        }
                    }

                    // \kf sweeps the word from SecondaryColour to PrimaryColour over durCs
                    // centiseconds; the \k tags before it only hold the highlight still.
                    text.append("{\\kf").append(durCs).append("}");
                    text.append(word.word);
                    if (i < line.words.size() - 1) {
                        text.append(" ");
                    }
                }

                w.println("Dialogue: 0," + formatAssTime(displayStart) + "," +
                        formatAssTime(displayEnd) + ",Karaoke,,0,0,0,," + text);
            }
        }
    }

    /** Duet voice colors */
    private static final String MALE_COLOR   = "{\\1c&HFFDDAA&\\2c&HFFAA00&}"; // blue
    private static final String FEMALE_COLOR = "{\\1c&HAAAAFF&\\2c&H5050FF&}";  // red

    /**
     * Get an ASS inline color tag for the given voice type.
     */
    private static String getDuetColorTag(PitchAnalyzer.VoiceType voiceType) {
        // A null voice type makes the switch throw NullPointerException.
        switch (voiceType) {
            case MALE:   return MALE_COLOR;
            case FEMALE: return FEMALE_COLOR;
            default:     return "";
        }
    }

    /**
     * Group timed words into display lines with sensible breaks.
     */
    private static List<SubLine> groupIntoLines(List<TimedWord> words) {
        List<SubLine> lines = new ArrayList<>();
        SubLine current = null;

        for (int i = 0; i < words.size(); i++) {
            TimedWord word = words.get(i);
            boolean breakLine = false;

            if (current == null) {
                breakLine = true;
            } else if (current.words.size() >= MAX_WORDS_PER_LINE) {
                breakLine = true;
            } else {
                TimedWord lastWord = current.words.get(current.words.size() - 1);
                if (word.start - lastWord.end > LINE_GAP_THRESHOLD) {
                    breakLine = true;
                } else if (word.end - current.start > MAX_LINE_DURATION) {
                    breakLine = true;
                }
            }

            if (!breakLine && current != null && !current.words.isEmpty()) {
                String lastText = current.words.get(current.words.size() - 1).word;
                // Trailing '.', '!' or '?' ends the line after that word. This is only checked
                // when no earlier rule already broke the line.
                if (lastText.endsWith(".") || lastText.endsWith("!") || lastText.endsWith("?")) {
                    breakLine = true;
                }
            }

            if (breakLine) {
                if (current != null) {
                    lines.add(current);
                }
                current = new SubLine();
                // Line start is 0.20 s early, clamped at 0; line end is the latest word end plus
                // 0.30 s.
                current.start = Math.max(0, word.start - 0.20);
                current.firstWordIndex = i;
            }

            current.words.add(word);
            current.end = word.end + 0.30;
        }

        if (current != null && !current.words.isEmpty()) {
            lines.add(current);
        }

        return lines;
    }

    /**
     * Format time in ASS format: H:MM:SS.CC
     */
    private static String formatAssTime(double seconds) {
        // Negative times print as 0:00:00.00.
        if (seconds < 0) seconds = 0;
        int h = (int) (seconds / 3600);
        int m = (int) ((seconds % 3600) / 60);
        int s = (int) (seconds % 60);
        int cs = (int) Math.round((seconds - Math.floor(seconds)) * 100);
        // Rounding can reach 100 cs. For example, 5.996 s would give cs 100, so it is formatted as
        // 6.00 s instead. As a plain example, 3725.5 s gives "1:02:05.50".
        if (cs >= 100) return formatAssTime(Math.floor(seconds) + 1);

        return String.format("%d:%02d:%02d.%02d", h, m, s, cs);
    }

    /**
     * Parse Whisper's JSON output into timed words.
     * Handles both Python whisper (segments/words/{word,start,end}) and
     * whisper.cpp (text/offsets/{from,to} in ms) formats.
     */
    public static List<TimedWord> parseWhisperJson(String json) {
        // Try Python whisper format first
        List<TimedWord> pyWords = parsePythonWhisperJson(json);
        // The Python format wins whenever it yields at least one word; only otherwise is
        // whisper.cpp tried.
        if (!pyWords.isEmpty()) return pyWords;

        // Fall back to whisper.cpp format
        return parseWhisperCppJson(json);
    }

    /** Parse Python whisper --output_format json */
    private static List<TimedWord> parsePythonWhisperJson(String json) {
        List<TimedWord> words = new ArrayList<>();
        int searchFrom = 0;
        while (true) {
            int wordKey = json.indexOf("\"word\"", searchFrom);
            if (wordKey < 0) break;
            // Each word object is taken to be flat: the nearest '{' before "word" and the first
            // '}' after it bound the object. The closing quote in the key keeps "words" from
            // matching.
            int objStart = json.lastIndexOf('{', wordKey);
            int objEnd = json.indexOf('}', wordKey);
            if (objStart < 0 || objEnd < 0) break;
            String wordJson = json.substring(objStart, objEnd + 1);
            String text = extractJsonString(wordJson, "word");
            double start = extractJsonDouble(wordJson, "start");
            double end = extractJsonDouble(wordJson, "end");
            // Words with no text or a zero or negative duration are dropped; a missing time reads
            // as -1.
            if (text != null && !text.isEmpty() && end > start) {
                words.add(new TimedWord(text.trim(), start, end));
            }
            searchFrom = objEnd + 1;
        }
        return words;
    }

    /** Parse whisper.cpp --output-json (transcription/segments/offsets format, values in ms) */
    private static List<TimedWord> parseWhisperCppJson(String json) {
        List<TimedWord> words = new ArrayList<>();
        // whisper.cpp uses: {"offsets":{"from":0,"to":940},"text":" word"}
        // We search for each "text" and pair it with the "offsets" inside the same object
        int searchFrom = 0;
        while (true) {
            int textKey = json.indexOf("\"text\"", searchFrom);
            if (textKey < 0) break;

            // Find the enclosing segment object, skipping nested objects that precede the key
            int objStart = textKey;
            int depth = 0;
            // This walks backwards counting braces, so a complete nested object before "text" is
            // skipped and the '{' found encloses the key. objStart ends at -1 if there is none.
            while (--objStart >= 0) {
                char c = json.charAt(objStart);
                if (c == '}') depth++;
                else if (c == '{') { if (depth == 0) break; depth--; }
            }
            int objEnd = findBrace(json, objStart);
            if (objStart < 0 || objEnd < 0) break;

            String segment = json.substring(objStart, objEnd + 1);
            // Objects without "offsets" add nothing.
            if (segment.contains("\"offsets\"")) {
                String text = extractJsonString(segment, "text");
                // Extract offsets from within this segment
                int ofStart = segment.indexOf("\"offsets\"");
                if (ofStart >= 0) {
                    int ofObjStart = segment.indexOf('{', ofStart);
                    int ofObjEnd = segment.indexOf('}', ofObjStart);
                    if (ofObjStart >= 0 && ofObjEnd >= 0) {
                        String offs = segment.substring(ofObjStart, ofObjEnd + 1);
                        double fromMs = extractJsonDouble(offs, "from");
                        double toMs = extractJsonDouble(offs, "to");
                        if (text != null && !text.trim().isEmpty() && toMs > fromMs) {
                            // Offsets are in milliseconds; for example, "to":940 becomes 0.94 s.
                            words.add(new TimedWord(text.trim(), fromMs / 1000.0, toMs / 1000.0));
                        }
                    }
                }
            }
            // Searching resumes after the whole object, so each object is read at most once.
            searchFrom = objEnd + 1;
        }
        return words;
    }

    /** Find matching closing brace */
    private static int findBrace(String json, int open) {
        // Returns -1 unless open points at a '{', and also -1 if the braces never balance.
        if (open < 0 || open >= json.length() || json.charAt(open) != '{') return -1;
        int depth = 0;
        for (int i = open; i < json.length(); i++) {
            if (json.charAt(i) == '{') depth++;
            else if (json.charAt(i) == '}') { if (--depth == 0) return i; }
        }
        return -1;
    }

    /**
     * Returns the decoded value of the first occurrence of key, or null if the key, colon or
     * closing quote is missing.
     */
    private static String extractJsonString(String json, String key) {
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + search.length());
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = q1 + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return sb.toString();
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(++i);
                if (e == 'u' && i + 4 < json.length()) {
                    sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    int k = "bfnrt".indexOf(e);
                    sb.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);   // \" \\ \/ stand for themselves
                }
            } else {
                sb.append(c);
            }
        }
        return null;
    }

    /**
     * Only digits and '.' are read, so a leading '-' or any non-numeric value returns -1, as does
     * a missing key.
     */
    private static double extractJsonDouble(String json, String key) {
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return -1;
        int colon = json.indexOf(':', idx + search.length());
        if (colon < 0) return -1;
        int start = colon + 1;
        while (start < json.length() && json.charAt(start) == ' ') start++;
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '.'))
            end++;
        try {
            return Double.parseDouble(json.substring(start, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * start and end are padded display times, not word times; firstWordIndex indexes the input
     * word list.
     */
    private static class SubLine {
        double start;
        double end;
        List<TimedWord> words = new ArrayList<>();
        int firstWordIndex;
    }

    public static class TimedWord {
        public final String word;
        public final double start;
        public final double end;

        public TimedWord(String word, double start, double end) {
            this.word = word;
            this.start = start;
            this.end = end;
        }
    }
}
