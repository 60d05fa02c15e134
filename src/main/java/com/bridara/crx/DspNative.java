/*
 * Declares static native entry points that unpack, filter, process and Huffman-code sample data,
 * and maps the device's default language to an index in a fixed table. The Java side holds no
 * processing logic: the native methods have no Java body, and languageIndex is the only method
 * implemented here.
 */
package com.bridara.crx;

import java.util.Locale;

/**
 * Interface to native DSP code.
 *
 */

final class DspNative
{
	/**
	 * The position of each entry is the index languageIndex returns, so inserting or reordering
	 * entries changes the index of every later language.
	 */
	private static final String[] languageCodes = {
		"hu", "en", "de",
		"sv", "cs", "da",
		"pt", "ro", "ru",
		"sr", "fi", "fr", "it" };

	/**
	 * Holds a short[][], the same type that GetChnPtr, DspAlloc and DspShortStoreAlign return.
	 */
	static short[][] channelTable;

	public static native int Unpack12Bit(byte[] bPtrIn, byte[] sPtrOut, int nCh, int nBytesN, int nUnpackShift);
	public static native int InterpretRun(int max, boolean onlyFirst, int wLen, int Limit, int heartlimit, int measrejtime, int andrejtime, boolean Ai);
	public static native boolean DspReset(boolean retErrstring);
	public static native boolean DspLeadParam(int lead, byte[] buf);
	public static native boolean DspNoiseErrorParam(int maxcyklus, byte[] buf);
	public static native void DspSetAllParams(final boolean lowcutDsp1On, final boolean lowcutDsp2On, final boolean cmrrFilterOn, final boolean pitterFilterOn, final boolean extrasystoleFilterOn, final boolean pinFilterOn, int seconds, int speedIndex);
	public static native String ErrorstringGet();
	public static native int FiltersSet(int lead, boolean useMedFilter, boolean useMAFFilter, boolean usetH50FilterA, boolean usetH50FilterB, int widthDECM, boolean usePindiff_2Filter, boolean useLowCutA, boolean useLowCutB, boolean useEkgFilter, boolean useHumFilter, boolean useHum50HzFilter, boolean useHum100HzFilter, boolean useSatFilter, boolean useNoiseFilter, boolean usembr, boolean usepins);
	public static native void FiltersExit();
	public static native long GetRR();

	public static native int INV(byte[] buf);
	public static native String InterpretGet();

	public static native String ParametersGet();
	public static native String PrGlobParGet();
	public static native int GetDelay();
	
	public static native int RRGet();
	public static native int ProcessNext(final int[] inSamples, final int[] outSamples, final boolean AC);
	public static native int ReplayNext(final int[] inSamples, final int[] outSamples);
	public static native int HuffmanDeCode(final int count, final int finalvalue, final int datasize, final boolean isfirstcall, final byte[] inBuf, final int inBufPtr);
	public static native int HuffmanCode(final int sample, final int count, final byte[] outBuf, final int outBufPtr);
	public static native int DspGetNoise(final int[] DATA, final char[] firstnoisepoint);
	public static native short[][] GetChnPtr();
	public static native short[][] DspAlloc(int limit, int noDits);
	public static native short[][] DspShortStoreAlign(int chxsamples);
	
	static int languageIndex()
	{
		final Locale loc = Locale.getDefault();
		// Locale.getLanguage gives a lowercase code that is compared with the table; for example,
		// "de" yields 2.
		final String lang = loc.getLanguage();
		
		for (int i = 0; i < languageCodes.length; ++i) {
			if (languageCodes[i].equals(lang)) {
				return i;
			}
		}
		// Languages not in the table fall back to 1, the "en" entry.
		return 1;
	}
}
