/*
 * Keeps a private copy of the latest waveform handed over by VisualizerManager and draws from it.
 * refreshChanged drops the copy so nothing is drawn. Both setters redraw through postInvalidate,
 * which can be called from any thread.
 */
package com.dallavan.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest waveform as vertical bars, one per slice of samples, each as tall as the
 * slice's loudest sample, centred on the middle line.
 */
public class VisualizerMiniView extends View implements IVisualizerView {

    private static final int BAR_COUNT = 32;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] mBytes;

    public VisualizerMiniView(Context context) {
        super(context);
        init();
    }

    public VisualizerMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisualizerMiniView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setColor(0xCCFFFFFF);
    }

    @Override
    public void refreshChanged() {
        mBytes = null;
        postInvalidate();
    }

    @Override
    public void updateVisualizer(byte[] waveform) {
        // Cloned so later writes to the caller's array don't change what is drawn.
        mBytes = waveform == null ? null : waveform.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into a local so an update during the draw can't swap arrays halfway through.
        byte[] bytes = mBytes;
        if (bytes == null || bytes.length == 0) {
            return;
        }
        float slot = getWidth() / (float) BAR_COUNT;
        float middle = getHeight() / 2f;
        // With 1024 samples each bar covers 32. With fewer than 32 samples, each bar gets one and
        // the bars past the end stay at the one-pixel floor.
        int samplesPerBar = Math.max(1, bytes.length / BAR_COUNT);
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            int peak = 0;
            int from = bar * samplesPerBar;
            for (int i = from; i < from + samplesPerBar && i < bytes.length; i++) {
                // The unsigned sample minus the 128 midpoint: a sample of 0 or 255 gives a peak
                // near 128, which fills half the height.
                peak = Math.max(peak, Math.abs((bytes[i] & 0xFF) - 128));
            }
            // A floor of one pixel keeps silence visible as a line.
            float half = Math.max(1f, middle * peak / 128f);
            // Each bar takes the middle 70% of its slot, leaving 15% gaps on both sides.
            float left = bar * slot + slot * 0.15f;
            canvas.drawRect(left, middle - half, left + slot * 0.7f, middle + half, mPaint);
        }
    }
}
