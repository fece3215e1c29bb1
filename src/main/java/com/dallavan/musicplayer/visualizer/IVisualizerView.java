package com.dallavan.musicplayer.visualizer;

/**
 * A view that shows the waveform VisualizerManager captures.
 */
public interface IVisualizerView {
    /**
     * Clears the shown data and redraws.
     */
    void refreshChanged();

    /**
     * Receives one captured waveform (unsigned 8-bit samples, 128 is silence).
     */
    void updateVisualizer(byte[] waveform);
}
