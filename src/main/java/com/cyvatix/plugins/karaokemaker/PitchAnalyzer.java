package com.cyvatix.plugins.karaokemaker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Analyzes WAV audio to determine voice type (male/female) per word
 * using autocorrelation pitch detection.
 *
 * Male voices: fundamental frequency typically 85-180 Hz
 * Female voices: fundamental frequency typically 165-265 Hz
 * A threshold of ~170 Hz separates them reasonably well.
 */
public class PitchAnalyzer {

    public enum VoiceType { MALE, FEMALE, UNKNOWN }

    private static final float DEFAULT_THRESHOLD = 170.0f; // Hz

    private Logger log;
    private float threshold = DEFAULT_THRESHOLD;

    public PitchAnalyzer(Logger log) {
        this.log = log;
    }

    /** Set custom pitch threshold in Hz (default 170) */
    public void setThreshold(float hz) {
        this.threshold = hz;
    }

    /**
     * Analyze WAV file and assign a voice type to each word timestamp.
     *
     * @param wavFile The WAV audio file
     * @param timedWords Word timings from Whisper
     * @return List of VoiceType, same size/order as timedWords
     * @throws IOException if reading fails
     */
    public List<VoiceType> analyze(File wavFile,
            List<AssGenerator.TimedWord> timedWords) throws IOException {
        // Holds exactly one entry per word in input order; AssGenerator indexes it by word
        // position.
        List<VoiceType> results = new ArrayList<>();

        try {
            openWav(wavFile);
            for (AssGenerator.TimedWord word : timedWords) {
                float pitch = estimatePitch(word.start, word.end);
                // A pitch of 0 or less means no usable estimate; a pitch exactly at the threshold
                // counts as FEMALE.
                if (pitch <= 0) {
                    results.add(VoiceType.UNKNOWN);
                } else if (pitch < threshold) {
                    results.add(VoiceType.MALE);
                } else {
                    results.add(VoiceType.FEMALE);
                }
            }
        } finally {
            // The file is closed even if a read fails midway.
            closeWav();
        }

        // Summary
        int male = 0, female = 0, unknown = 0;
        for (VoiceType vt : results) {
            if (vt == VoiceType.MALE) male++;
            else if (vt == VoiceType.FEMALE) female++;
            else unknown++;
        }
        log.info("[PitchAnalyzer] Results: " + male + " male, " + female + " female, " +
                 unknown + " unknown (threshold=" + threshold + " Hz)");

        return results;
    }

    // ---- WAV I/O ----

    private RandomAccessFile raf;
    /**
     * Set by openWav and read during estimation, so one instance serves one analyze call at a
     * time.
     */
    private int sampleRate;
    private int channels;
    private int bitsPerSample;
    private long dataOffset;
    private long dataSize;

    private void openWav(File wavFile) throws IOException {
        raf = new RandomAccessFile(wavFile, "r");
        dataOffset = 0;
        dataSize = 0;
        // Parse WAV header
        byte[] header = new byte[44];
        // Assumes the fmt fields sit at fixed offsets: channels at 22, rate at 24, bits at 34. A
        // file shorter than 44 bytes throws EOFException.
        raf.readFully(header);

        String riff = new String(header, 0, 4);
        String wave = new String(header, 8, 4);
        if (!"RIFF".equals(riff) || !"WAVE".equals(wave)) {
            throw new IOException("Not a valid WAV file");
        }

        channels = readShortLE(header, 22);
        sampleRate = readIntLE(header, 24);
        bitsPerSample = readShortLE(header, 34);

        // Find data chunk
        raf.seek(12);
        // Scans chunks from offset 12 until "data". dataOffset stays 0 if it is absent, since
        // sample data can never start at 0.
        while (raf.getFilePointer() < raf.length() - 8) {
            byte[] chunkHeader = new byte[4];
            raf.readFully(chunkHeader);
            int chunkSize = readIntLE(raf);
            String chunkId = new String(chunkHeader);

            if ("data".equals(chunkId)) {
                dataOffset = raf.getFilePointer();
                dataSize = chunkSize;
                break;
            }
            raf.skipBytes(chunkSize);
        }

        if (dataOffset == 0) throw new IOException("No data chunk found in WAV");

        log.info("[PitchAnalyzer] WAV: " + sampleRate + " Hz, " + channels + " ch, " +
                 bitsPerSample + " bit, " + (dataSize / 1024 / 1024) + " MB");
    }

    private void closeWav() throws IOException {
        if (raf != null) raf.close();
    }

    // ---- Pitch Estimation ----

    /**
     * Estimate fundamental frequency for a segment of audio.
     * Takes the median pitch from several analysis windows.
     */
    private float estimatePitch(double startSec, double endSec) throws IOException {
        int bytesPerSample = bitsPerSample / 8;
        int frameBytes = bytesPerSample * channels;

        long startFrame = (long)(startSec * sampleRate);
        long endFrame = (long)(endSec * sampleRate);
        long totalFrames = dataSize / frameBytes;

        if (startFrame >= totalFrames) return -1;
        if (endFrame > totalFrames) endFrame = totalFrames;

        int numFrames = (int)(endFrame - startFrame);
        // 256 frames is about 5.8 ms at 44100 Hz.
        if (numFrames < 256) return -1; // too short for analysis

        // Use up to 50ms windows, analyze up to 10 windows
        int windowSize = Math.min(numFrames, sampleRate / 20); // 50ms
        // For example, at 44100 Hz with 4-byte frames, a 0.5 s word gives 22050 frames, a window
        // of 2205, and 10 windows 2205 apart. A 2 s word gives 40 windows, but the loop stops at
        // 10, so only its first 0.5 s is analysed.
        int numWindows = Math.max(1, numFrames / windowSize);
        int windowOffset = numFrames / numWindows;

        List<Float> pitches = new ArrayList<>();

        for (int w = 0; w < numWindows && w < 10; w++) {
            long pos = dataOffset + (startFrame + (long) w * windowOffset) * frameBytes;
            // Stop before a window would run past the data chunk.
            if (pos + windowSize * frameBytes > dataOffset + dataSize) break;

            raf.seek(pos);
            float[] mono = readMonoSamples(windowSize, frameBytes, bytesPerSample);
            float freq = autocorrelationPitch(mono, sampleRate);
            if (freq > 50 && freq < 500) { // valid vocal range
                pitches.add(freq);
            }
        }

        if (pitches.isEmpty()) return -1;

        // Return median pitch
        Collections.sort(pitches);
        // With an even count, the upper of the two middle values is taken.
        return pitches.get(pitches.size() / 2);
    }

    private float[] readMonoSamples(int numFrames, int frameBytes, int bytesPerSample) throws IOException {
        byte[] rawData = new byte[numFrames * frameBytes];
        raf.readFully(rawData);

        float[] mono = new float[numFrames];
        for (int f = 0; f < numFrames; f++) {
            float sum = 0;
            for (int ch = 0; ch < channels; ch++) {
                int offset = f * frameBytes + ch * bytesPerSample;
                float val;
                if (bytesPerSample == 2) {
                    // The high byte sign-extends, giving a signed 16-bit value scaled to [-1, 1).
                    short s = (short)((rawData[offset] & 0xFF) | (rawData[offset + 1] << 8));
                    val = s / 32768.0f;
                } else if (bytesPerSample == 4) {
                    int i = (rawData[offset] & 0xFF) | ((rawData[offset+1] & 0xFF) << 8)
                          | ((rawData[offset+2] & 0xFF) << 16) | (rawData[offset+3] << 24);
                    val = Float.intBitsToFloat(i);
                } else {
                    // Other sample widths read as 0, so such audio looks silent and every word
                    // comes out UNKNOWN.
                    val = 0;
                }
                sum += val;
            }
            mono[f] = sum / channels;
        }
        return mono;
    }

    /**
     * Simple autocorrelation pitch detector.
     * Picks the lag with the highest normalized autocorrelation above 0.3
     * within the human voice lag range and converts it to a frequency.
     */
    private static float autocorrelationPitch(float[] samples, int sampleRate) {
        int length = samples.length;

        // Check energy — skip silence
        float energy = 0;
        for (float s : samples) energy += s * s;
        float rms = (float) Math.sqrt(energy / length);
        // RMS below 0.01 on the ±1 scale counts as silence.
        if (rms < 0.01f) return -1;

        // Autocorrelation (only search lag range for human voice: 50-500 Hz)
        int minLag = sampleRate / 500; // highest expected freq → smallest lag
        // At 44100 Hz, lags run from 88 to 882; lag 200 maps to 44100/200 = 220.5 Hz.
        int maxLag = sampleRate / 50;  // lowest expected freq → largest lag
        // Lag stays below the window length; if minLag is not below maxLag, there is no search.
        if (maxLag >= length) maxLag = length - 1;
        if (minLag >= maxLag) return -1;

        float bestCorr = -1;
        int bestLag = -1;

        float norm0 = 0;
        for (int i = 0; i < length; i++) norm0 += samples[i] * samples[i];

        for (int lag = minLag; lag <= maxLag; lag++) {
            float corr = 0;
            float normLag = 0;
            for (int i = 0; i < length - lag; i++) {
                corr += samples[i] * samples[i + lag];
                normLag += samples[i + lag] * samples[i + lag];
            }
            // Normalised by the whole-window energy and the lagged-part energy, so 0.3 is the
            // floor for an accepted peak.
            float norm = (float) Math.sqrt(norm0 * normLag);
            if (norm > 0) corr /= norm;

            // Only accept significant correlation peaks
            if (corr > bestCorr && corr > 0.3f) {
                bestCorr = corr;
                bestLag = lag;
            }
        }

        if (bestLag <= 0) return -1;
        return (float) sampleRate / bestLag;
    }

    // ---- Binary I/O helpers ----

    private static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static int readIntLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset+1] & 0xFF) << 8)
             | ((data[offset+2] & 0xFF) << 16) | ((data[offset+3] & 0xFF) << 24);
    }

    private static int readIntLE(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[4];
        raf.readFully(b);
        return readIntLE(b, 0);
    }
}
