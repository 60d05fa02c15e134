/*
 * Calls the native DSP functions directly on the sample store that DspAlloc returns, the same way
 * the app calls them. ecg writes a synthetic ECG into that store, code Huffman-encodes it into a
 * byte array, and HuffmanDeCode writes back into the same store. interpret and the live
 * ProcessNext loop count beats in it. Each test gets a freshly allocated store from the setup
 * step, and the static field hands it to the helpers.
 */
package com.bridara.crx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

/** The DSP library's codec and beat detection, called as the app calls them. */
public class DspNativeTest extends AppTest {
	static short[][] store;

	@Before
	public void loadLibrary() throws Exception {
		// Class.forName initializes CardiaxActivity, so its static setup has run before the first
		// native call.
		Class.forName(CardiaxActivity.class.getName());
		store = DspNative.DspAlloc(8, 0);
	}

	/**
	 * A Gaussian bump: 1 at x = 0 and 1/e where x squared equals w, so w sets the width in samples
	 * squared.
	 */
	static double bump(double x, double w) {
		return Math.exp(-x * x / w);
	}

	/**
	 * Fills the store with an R of up to r uV every period samples, P and T waves (T of t times
	 * R), 50 Hz hum, 0.3 Hz baseline wander and white noise of the given uV.
	 */
	static void ecg(short[][] store, int period, int r, double t, double hum, double wander, double noise) {
		Random rnd = new Random(1);
		for (int row = 0; row < 12; row++) {
			for (int k = 0; k < store[row].length; k++) {
				// p is the distance from the R peak at 0.4 of each period; for period 250 the R
				// falls at sample 100 of each 250, the T 75 samples later and the P 50 samples
				// earlier.
				double p = k % period - .4 * period;
				// Rows are scaled by (row % 4 + 2) / 5, so with r = 1000 rows 0 to 3 peak near
				// 400, 600, 800 and 1000, repeating. The hum term repeats every 10 samples and the
				// wander about every 1667, and the fixed seed makes the noise identical on every
				// call.
				store[row][k] = (short) ((row % 4 + 2) * r / 5 * (bump(p, 25) + t * bump(p - .3 * period, 300) + .15 * bump(p + .2 * period, 80))
						+ hum * Math.sin(k * Math.PI / 5) + wander * Math.sin(k * Math.PI * .0012) + noise * rnd.nextGaussian());
			}
		}
	}

	static int interpret(int samples) {
		return DspNative.InterpretRun(2, true, 1, 500, samples, 0, 0, false);
	}

	static byte[] code() {
		// Coding starts at offset 170 of a 131072-byte buffer; the assert checks that the 24-byte
		// trailing block after the coded length still fits.
		byte[] buf = new byte[131072];
		int length = DspNative.HuffmanCode(8, 32, buf, 170);
		assertTrue(170 + length <= buf.length - 24);
		// the file holds the coded samples and the 24-byte trailing block
		return Arrays.copyOfRange(buf, 170, 170 + length + 24);
	}

	@Test
	public void codecKeepsWholeBlocksOfFullScaleSamplesWhenTheBufferIsFull() {
		Random rnd = new Random(7);
		for (short[] row : store) {
			for (int k = 0; k < row.length; k++) {
				// The first four samples alternate 32767 and 32768, which the short cast wraps to
				// -32768, and the rest are random 16-bit values; such data barely compresses, so
				// the coder's buffer fills before all samples are coded.
				row[k] = (short) (k < 4 ? 32767 + k % 2 : rnd.nextInt(65536));
			}
		}
		short[][] kept = new short[12][];
		for (int row = 0; row < 12; row++) {
			kept[row] = store[row].clone();
		}
		byte[] data = code();
		for (short[] row : store) {
			// Filled with 1, so samples the decoder does not write differ from kept and the scan
			// below stops at the first of them.
			Arrays.fill(row, (short) 1);
		}
		// The decoder returns the coded length without the 24-byte trailer.
		assertEquals(data.length - 24, DspNative.HuffmanDeCode(8, 32, 500, true, data, 0));
		int whole = 0;
		while (store[0][whole] == kept[0][whole]) {
			whole++;
		}
		// Decoding must stop at a whole multiple of 250 samples, above zero and short of the full
		// 16000.
		assertTrue(whole > 0 && whole < 16000 && whole % 250 == 0);
		// These are the eight rows the live test feeds as channels; each must match up to whole,
		// and sample 16000 must hold the last decoded value.
		for (int row : new int[] {0, 1, 6, 7, 8, 9, 10, 11}) {
			assertArrayEquals(Arrays.copyOf(kept[row], whole), Arrays.copyOf(store[row], whole));
			assertEquals(kept[row][whole - 1], store[row][16000]);
		}
	}

	@Test
	public void codecEmptiesTheStoreOnTruncatedOrForeignData() {
		ecg(store, 250, 1000, .3, 0, 0, 20);
		byte[] data = code();
		// The truncated copy is taken before data[0] is changed, so one input is cut short and the
		// other is complete but with its first byte altered.
		byte[] truncated = Arrays.copyOf(data, data.length / 2);
		data[0]++;
		for (byte[] bad : new byte[][] {truncated, data}) {
			// Refilled each round, so zeros afterwards can only come from the decoder.
			ecg(store, 250, 1000, .3, 0, 0, 20);
			assertEquals(bad.length, DspNative.HuffmanDeCode(8, 32, 500, true, bad, 0));
			for (short[] row : store) {
				assertArrayEquals(new short[row.length], row);
			}
		}
	}

	@Test
	public void interpretationCountsEveryBeatThroughNoiseHumWanderAndTallT() {
		ecg(store, 250, 1000, .9, 300, 3000, 60);
		// 8000 samples at one beat per 250 give 32 beats, and the RR of 500 is 250 samples at 500
		// per second, despite hum 300, wander 3000, noise 60 and T at 0.9 of R.
		assertEquals(32, interpret(8000));
		assertEquals(500, DspNative.RRGet(), 2);
		assertTrue(DspNative.InterpretGet().startsWith("Heart rate 120 bpm"));
	}

	@Test
	public void interpretationRefusesNoiseOnlyAndTooShortRecordings() {
		ecg(store, 250, 0, 0, 0, 0, 60);
		assertEquals(-2, interpret(8000));
		assertEquals("Fewer than two heart beats found", DspNative.ErrorstringGet());
		ecg(store, 250, 1000, .3, 0, 0, 0);
		// 499 samples is one short of a second at 500 samples per second.
		assertEquals(-1, interpret(499));
		assertEquals("Recording too short", DspNative.ErrorstringGet());
	}

	@Test
	public void liveBeatsKeepTheRateThroughHumWanderAndTallT() {
		ecg(store, 250, 1000, .9, 300, 3000, 0);
		// as GraphView starts a recording with its default filters, then feeds each sample twice
		DspNative.FiltersExit();
		DspNative.DspSetAllParams(false, false, false, false, false, false, 16, 4);
		DspNative.FiltersSet(0, true, false, false, true, 1000, true, true, true, true, true, false, false, false, false, false, false);
		int[] in = new int[8], out = new int[12];
		int beats = 0;
		long last = 0;
		for (int i = 0; i < 16000; i++) {
			for (int j = 0; j < 8; j++) {
				// Store rows 0, 1 and 6 to 11 go to the eight input channels, and i / 2 feeds each
				// of 8000 samples twice.
				in[j] = store[j < 2 ? j : j + 4][i / 2];
			}
			DspNative.ProcessNext(in, out, true);
			// A nonzero GetRR marks a beat, and a second read returns 0. After the first two
			// beats, consecutive values are 500 apart within 4: one 250-sample period fed twice
			// over.
			long beat = DspNative.GetRR();
			if (beat != 0) {
				assertTrue(beats++ < 2 || Math.abs(beat - last - 500) <= 4);
				last = beat;
				assertEquals(0, DspNative.GetRR());
			}
		}
		assertEquals(32, beats);
	}
}
