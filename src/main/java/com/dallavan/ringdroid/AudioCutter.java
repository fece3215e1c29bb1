package com.dallavan.ringdroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a part out of a PCM WAV file (by sample frames) or an MP3 file (by whole MPEG audio
 * frames, keeping an ID3v2 tag in front). Other formats are refused with an IOException.
 */
public class AudioCutter {
    // MPEG bitrates in kbps by [version 0 = MPEG1, 1 = MPEG2/2.5][layer 0 = I, 1 = II, 2 = III][index]
    private static final int[][][] BITRATES = {
            {{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
            {{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private final byte[] mData;
    private final boolean mWav;
    // WAV: where the fmt chunk's body and the PCM data lie, bytes per sample frame, sample rate
    private int mFmt, mDataStart, mDataEnd, mBlockAlign, mSampleRate;
    // MP3: end of the ID3v2 tag; each frame's {offset, length, start time in microseconds}
    private int mAudioStart;
    private final List<long[]> mFrames = new ArrayList<>();
    private long mDurationUs;

    public AudioCutter(File file) throws IOException {
        String name = file.getName().toLowerCase();
        mWav = name.endsWith(".wav");
        if (!mWav && !name.endsWith(".mp3")) throw new IOException("Unsupported format: " + name);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The whole file is held in memory; every offset below indexes mData.
            mData = new byte[(int) in.length()];
            in.readFully(mData);
        }
        if (mWav) readWav();
        else readMp3();
    }

    /** The length in milliseconds. */
    public long getDurationMs() {
        return mDurationUs / 1000;
    }

    private void readWav() throws IOException {
        if (mData.length < 12 || !tag(0, "RIFF") || !tag(8, "WAVE")) throw new IOException("Not a WAV file");
        // Chunks are word aligned: an odd size is padded by one byte, so a size of 17 moves on by
        // 8 + 18.
        for (int pos = 12; pos + 8 <= mData.length; pos += 8 + ((littleEndian(pos + 4, 4) + 1) & ~1)) {
            if (tag(pos, "fmt ")) {
                // Format tag 1 is integer PCM.
                if (littleEndian(pos + 8, 2) != 1) throw new IOException("Not PCM");
                mFmt = pos + 8;
                mSampleRate = littleEndian(pos + 12, 4);
                mBlockAlign = littleEndian(pos + 20, 2);
            } else if (tag(pos, "data")) {
                mDataStart = pos + 8;
                // Clamped so a size past the end of the file stops at the last byte read.
                mDataEnd = Math.min(mData.length, mDataStart + littleEndian(pos + 4, 4));
                break;
            }
        }
        if (mDataStart == 0 || mBlockAlign <= 0 || mSampleRate <= 0) throw new IOException("No PCM data");
        // Counts whole frames only; 176400 bytes at block align 4 and 44100 Hz give 1000000 us.
        mDurationUs = (long) ((mDataEnd - mDataStart) / mBlockAlign) * 1000000 / mSampleRate;
    }

    private void readMp3() throws IOException {
        // ID3v2: "ID3", version, flags, then a 4-byte syncsafe size of the tag after its 10-byte header
        if (mData.length >= 10 && tag(0, "ID3")) {
            // Syncsafe bytes carry 7 bits each; size bytes 0, 0, 2, 1 give 257, so the audio
            // starts at 267.
            mAudioStart = 10 + ((mData[6] & 0x7f) << 21 | (mData[7] & 0x7f) << 14 | (mData[8] & 0x7f) << 7 | (mData[9] & 0x7f));
            if ((mData[5] & 0x10) != 0) mAudioStart += 10; // footer
        }
        int pos = mAudioStart;
        while (pos + 4 <= mData.length) {
            int b1 = mData[pos + 1] & 0xff, b2 = mData[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3, layer = 3 - ((b1 >> 1) & 3), bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3;
            // Needs the 11-bit sync, no reserved value and no free-format bitrate.
            if ((mData[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer == 3
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++; // not a frame header: look further
                continue;
            }
            int bitrate = BITRATES[version == 3 ? 0 : 1][layer][bitrateIndex] * 1000;
            // MPEG2 halves and MPEG2.5 quarters the base rates, so 44100 becomes 22050 or 11025.
            int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int samples = layer == 0 ? 384 : layer == 2 && version != 3 ? 576 : 1152;
            int padding = (b2 >> 1) & 1;
            // MPEG1 Layer III at 128 kbps and 44100 Hz: 1152 / 8 * 128000 / 44100 = 417 bytes,
            // plus padding.
            int length = layer == 0 ? (12 * bitrate / sampleRate + padding) * 4 : samples / 8 * bitrate / sampleRate + padding;
            // A frame cut off by the end of the file ends the scan.
            if (pos + length > mData.length) break;
            mFrames.add(new long[]{pos, length, mDurationUs});
            // 1152 samples at 44100 Hz add 26122 us.
            mDurationUs += samples * 1000000L / sampleRate;
            pos += length;
        }
        if (mFrames.isEmpty()) throw new IOException("No MPEG audio frames");
    }

    /** Writes the audio from startMs (inclusive) to endMs (exclusive) to the file out. */
    public void write(File out, long startMs, long endMs) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            if (mWav) {
                int frames = (mDataEnd - mDataStart) / mBlockAlign;
                // Times become whole sample frames, clamped to the data; 1500 ms at 44100 Hz
                // starts at frame 66150.
                int from = (int) Math.min(frames, startMs * mSampleRate / 1000) * mBlockAlign;
                int size = (int) Math.min(frames, endMs * mSampleRate / 1000) * mBlockAlign - from;
                byte[] header = new byte[44];
                put(header, 0, "RIFF", 36 + size);
                System.arraycopy(mData, 8, header, 8, 4); // "WAVE"
                put(header, 12, "fmt ", 16);
                // Copies the 16-byte PCM fmt body as it is, so channels, rate and bit depth carry
                // over.
                System.arraycopy(mData, mFmt, header, 20, 16);
                put(header, 36, "data", size);
                os.write(header);
                os.write(mData, mDataStart + from, size);
            } else {
                // The ID3v2 tag goes in front unchanged; with no tag this writes nothing.
                os.write(mData, 0, mAudioStart);
                for (long[] f : mFrames) {
                    // A frame is kept when it starts inside the range, so the cut falls on whole
                    // frames.
                    if (f[2] >= startMs * 1000 && f[2] < endMs * 1000) os.write(mData, (int) f[0], (int) f[1]);
                }
            }
        }
    }

    private boolean tag(int pos, String id) {
        for (int i = 0; i < id.length(); i++) {
            // An id running past the end of the data does not match.
            if (pos + i >= mData.length || mData[pos + i] != id.charAt(i)) return false;
        }
        return true;
    }

    /** A little-endian number of n bytes at pos. */
    private int littleEndian(int pos, int n) {
        int v = 0;
        // Reads from the last byte down, so the first byte ends up lowest; bytes 0x10, 0x00 give
        // 16.
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (mData[pos + i] & 0xff);
        return v;
    }

    private static void put(byte[] b, int pos, String id, int value) {
        for (int i = 0; i < 4; i++) {
            b[pos + i] = (byte) id.charAt(i);
            // The value is stored little-endian after the four-letter id.
            b[pos + 4 + i] = (byte) (value >> (8 * i));
        }
    }
}
