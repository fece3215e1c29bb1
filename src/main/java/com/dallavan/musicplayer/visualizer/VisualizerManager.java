/*
 * One shared instance owns at most one Visualizer and a list of weakly held views. start releases
 * any earlier Visualizer and attaches a new one to the given audio session. From then on, each
 * waveform capture is passed to every live view, until release disables and frees it. Views join
 * through setupView and drop out once collected, because liveViews prunes cleared references each
 * time it runs.
 */
package com.dallavan.musicplayer.visualizer;

import android.media.audiofx.Visualizer;

import com.dallavan.musicplayer.utils.Flog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Captures the player's waveform with android.media.audiofx.Visualizer and hands each capture to
 * the registered views. Views are held weakly, so a closed screen's view simply drops out.
 */
public class VisualizerManager {

    private static final String TAG = "VisualizerManager";
    private static VisualizerManager sInstance;

    private final List<WeakReference<IVisualizerView>> mViews = new ArrayList<>();
    private Visualizer mVisualizer;

    /**
     * The FFT callback is left empty because start asks only for waveform data.
     */
    private final Visualizer.OnDataCaptureListener mCaptureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            // Loops over a copy built under the lock, so a view registered during delivery doesn't
            // disturb this loop.
            for (IVisualizerView view : liveViews()) {
                view.updateVisualizer(waveform);
            }
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        }
    };

    public static synchronized VisualizerManager getInstance() {
        if (sInstance == null) {
            sInstance = new VisualizerManager();
        }
        return sInstance;
    }

    /**
     * Registers a view to receive the waveform; null registers nothing.
     */
    public synchronized void setupView(IVisualizerView view) {
        // Checks against the live views so a view already held isn't added a second time.
        if (view == null || liveViews().contains(view)) {
            return;
        }
        mViews.add(new WeakReference<>(view));
    }

    /**
     * (Re)starts capturing on the given audio session.
     */
    public void start(int audioSessionId) {
        release();
        try {
            mVisualizer = new Visualizer(audioSessionId);
            int[] range = Visualizer.getCaptureSizeRange();
            // Uses the largest capture size the device supports, or 128 samples if no range is
            // given.
            mVisualizer.setCaptureSize(range != null ? range[1] : 128);
            int maxRate = Visualizer.getMaxCaptureRate();
            // The rate is in milliHertz: half the device maximum, or 10000 (ten captures a second)
            // when none is reported. The two flags ask for waveform data and no FFT.
            mVisualizer.setDataCaptureListener(mCaptureListener, maxRate > 0 ? maxRate / 2 : 10000, true, false);
            mVisualizer.setEnabled(true);
        } catch (Exception e) {
            Flog.e(TAG, "Visualizer could not start: " + e);
        }
    }

    public void release() {
        if (mVisualizer != null) {
            try {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
            } catch (Exception e) {
                Flog.e(TAG, "Visualizer could not be released: " + e);
            }
            // Cleared even when release threw, so the next start always builds a new Visualizer.
            mVisualizer = null;
        }
    }

    /**
     * The registered views still alive; cleared references are dropped on the way.
     */
    private synchronized List<IVisualizerView> liveViews() {
        List<IVisualizerView> views = new ArrayList<>();
        Iterator<WeakReference<IVisualizerView>> iterator = mViews.iterator();
        while (iterator.hasNext()) {
            IVisualizerView view = iterator.next().get();
            if (view == null) {
                iterator.remove();
            } else {
                views.add(view);
            }
        }
        return views;
    }
}
