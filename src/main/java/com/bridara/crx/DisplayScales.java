/*
 * Holds paired label and value tables for waveform speed and gain, where each value is its label's
 * figure divided by ten, plus a mutable DisplayOptions record of display choices.
 */
package com.bridara.crx;

final class DisplayScales {
    static final String[] speedLabels = {" 400 mm/s", " 200 mm/s", " 100 mm/s", "  50 mm/s ", "  25 mm/s "};
	static final String[] gainLabels = {" 40 mm/mV", " 20 mm/mV", " 10 mm/mV", "  5 mm/mV"};
    static final float[] speedValues = {40, 20, 10, 5, 2.5f};
	static final float[] gainValues = {4, 2, 1, 0.5f};

    /**
     * Settings for displaying waveforms on screen.
     */
	static class DisplayOptions
	{
		int recordingSeconds;
		/**
		 * Default 4 selects the last speed entry, labelled 25 mm/s with value 2.5.
		 */
		int speedIndex = 4;
		int gainIndex = 5;
        boolean lowcutDsp1;
        boolean lowcutDsp2;
        boolean filter35Hz;
        boolean dynFilter;
        boolean cmrrFilter;
        boolean pitterFilter;
        boolean extrasystoleFilter;
        boolean pinFilter;
	}
}
