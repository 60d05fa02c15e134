/*
 * Stand-in for the maker's native DSP library (libcrx), which can't be had. It serves the same
 * JNI entry points of com.bridara.crx.DspNative with plain, openly described processing.
 *
 * Units: inputs and the channel store are microvolts (1 LSB = 1 uV) at 500 samples/s, inputs
 * in the order I, II, V1..V6 (store rows 0, 1, 6..11; rows 2..5 hold III, aVR, aVL, aVF).
 * ProcessNext/ReplayNext are called 1000 times a second, each 500 Hz sample twice. Outputs are
 * 8192 per 10 mV (819.2 per mV), the scale GraphView and EcgPageRenderer draw.
 *
 * Left out versus real ECG processing: no adaptive, sine or spline hum filters, no median,
 * pacemaker-spike, saturation, common-mode or extrasystole filters (those switches are only
 * kept); the filters are a first-order high-pass (0.05 Hz, or 0.5 Hz as baseline filter), IIR
 * notches at 50/60 Hz and a 7-tap moving average as 35 Hz low-pass. Beat detection is a slope
 * energy threshold with a refractory time; beats are not classified (no ectopic beats, no
 * blocks, no arrhythmia analysis beyond RR regularity). Measurements come from one averaged
 * beat with simple threshold fiducials. The interpretation is English only and states rate and
 * rhythm from fixed limits (60..160 bpm), with no species, age or sex criteria. Frank, Nehb and
 * other special leads are not reconstructed (they are output as 0). Not a diagnostic tool.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FS 500
#define CAP (32 * FS + 1)
#define NIN 8
#define BLK 250
#define ESC 24
#define RAWB 18
#define RING 500
#define MAXB 256
#define BRADY 60
#define TACHY 160

static jobjectArray table;
static jshortArray rows[12];
static short st[12][CAP];
static int stLen = CAP - 1;
static const int inRow[NIN] = {0, 1, 6, 7, 8, 9, 10, 11};
static const char *inName[NIN] = {"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"};
static const char *leadName[12] = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};

/* settings */
static int secs = 16, speed = 4, f35, f50 = 1, f60, fBase, noRc, rateSet = 1000, opts[6];
static int leadN = 12, leadOrd[12] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, noiseMask = 0xff;

/* running state */
static long recCount, playCount, clockMs, lastBeat, nProc;
static jlong beatTime;
static int pend[NIN], first = 1, mpos, gpos, hasCand, ringPos, ringCnt;
static double hx[NIN], hy[NIN], nx[2][NIN][2], ny[2][NIN][2], ma[NIN][7];
static double d1[NIN], d2[NIN], gring[5], peak, gmean;
static double cand[12], lastOut[12];
static int rawRing[NIN][RING];
static double fRing[NIN][RING];

/* results of InterpretRun */
static char err[120], interp[600], params[1200];
static const char *gLab[13] = {"HR", "RR", "P", "PQ", "QRS", "QT", "QTc", "P axis", "QRS axis", "T axis", "R(II)", "RR SD", "Beats"};
static const char *gUnit[13] = {"bpm", "ms", "ms", "ms", "ms", "ms", "ms", "deg", "deg", "deg", "mV", "ms", ""};
static char gVal[13][21], gExtra[21];
static int meanRR;

/* work space of InterpretRun */
static double h[NIN][CAP], ps[CAP + 1], ff[CAP], gg[CAP], avg[NIN][401];
static int beats[MAXB];

static short cs(long v)
{
	return v > 32767 ? 32767 : (v < -32768 ? -32768 : (short)v);
}

static int clampi(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

static int ensure(JNIEnv *env)
{
	int r;
	if (!table) {
		jclass sc = (*env)->FindClass(env, "[S");
		jobjectArray a = sc ? (*env)->NewObjectArray(env, 12, sc, NULL) : NULL;
		if (!a) return 0;
		for (r = 0; r < 12; r++) {
			jshortArray s = (*env)->NewShortArray(env, CAP);
			if (!s) return 0;
			(*env)->SetObjectArrayElement(env, a, r, s);
			rows[r] = (*env)->NewGlobalRef(env, s);
			(*env)->DeleteLocalRef(env, s);
		}
		table = (*env)->NewGlobalRef(env, a);
	}
	return 1;
}

static void getAll(JNIEnv *env)
{
	int r;
	for (r = 0; r < 12; r++) (*env)->GetShortArrayRegion(env, rows[r], 0, CAP, st[r]);
}

static void putRange(JNIEnv *env, int from, int to)
{
	int r;
	if (to > from)
		for (r = 0; r < 12; r++) (*env)->SetShortArrayRegion(env, rows[r], from, to - from, &st[r][from]);
}

static void derive(int k)
{
	int a = st[0][k], b = st[1][k];
	st[2][k] = cs(b - a);
	st[3][k] = cs(-(a + b) / 2);
	st[4][k] = cs(a - b / 2);
	st[5][k] = cs(b - a / 2);
}

/* Lead value by LeadConfig lead ordinal, from the eight inputs I, II, V1..V6. */
static double lead(int ord, const double *y)
{
	switch (ord) {
	case 0: return y[0];
	case 1: return y[1];
	case 2: return y[1] - y[0];
	case 3: return -(y[0] + y[1]) / 2;
	case 4: return y[0] - y[1] / 2;
	case 5: return y[1] - y[0] / 2;
	case 12: return (y[0] + y[1]) / 2;
	}
	if (ord >= 6 && ord <= 11) return y[ord - 4];
	if (ord >= 31 && ord <= 36) return y[ord - 29];
	return 0;
}

static void resetProc(void)
{
	first = 1;
	hasCand = 0;
	peak = gmean = 0;
	nProc = 0;
	lastBeat = -1000;
	beatTime = 0;
	ringPos = ringCnt = 0;
	memset(gring, 0, sizeof gring);
	memset(lastOut, 0, sizeof lastOut);
}

static double notch(int n, int i, double x, double f0)
{
	double c = cos(2 * M_PI * f0 / FS), r = 0.96, g = (1 - 2 * r * c + r * r) / (2 - 2 * c);
	double y = g * (x - 2 * c * nx[n][i][0] + nx[n][i][1]) + 2 * r * c * ny[n][i][0] - r * r * ny[n][i][1];
	if (first) y = x;
	nx[n][i][1] = first ? x : nx[n][i][0];
	nx[n][i][0] = x;
	ny[n][i][1] = first ? y : ny[n][i][0];
	ny[n][i][0] = y;
	return y;
}

/* Filter chain at 500 Hz: high-pass, notch(es), 35 Hz moving average. */
static void filt(const int *v, double *y)
{
	int i, k;
	double a = 1 / (1 + 2 * M_PI * (fBase ? 0.5 : 0.05) / FS);
	for (i = 0; i < NIN; i++) {
		double x = v[i];
		if (fBase || !noRc) {
			hy[i] = first ? 0 : a * (hy[i] + x - hx[i]);
			hx[i] = x;
			x = hy[i];
		}
		if (f50) x = notch(0, i, x, 50);
		if (f60) x = notch(1, i, x, 60);
		for (k = 0; k < 7; k++) if (first) ma[i][k] = x;
		ma[i][mpos] = x;
		if (f35) {
			x = 0;
			for (k = 0; k < 7; k++) x += ma[i][k];
			x /= 7;
		}
		y[i] = x;
	}
	mpos = (mpos + 1) % 7;
}

static jint step(JNIEnv *env, jintArray jin, jintArray jout, int store, long *cnt, long end, int wrap)
{
	jint in[NIN], flags = 0;
	long c = *cnt;
	int i, p, period = 1 << speed;
	(*env)->GetIntArrayRegion(env, jin, 0, NIN, in);
	clockMs++;
	if (!(c & 1)) {
		memcpy(pend, in, sizeof pend);
	} else {
		int v[NIN], idx = (int)(c >> 1), wasFirst = first;
		double y[NIN], g = 0, gs = 0, thr;
		for (i = 0; i < NIN; i++) v[i] = (pend[i] + in[i]) >> 1;
		if (store && idx < CAP && idx <= secs * FS && ensure(env)) {
			for (i = 0; i < NIN; i++) st[inRow[i]][idx] = cs(v[i]);
			derive(idx);
			putRange(env, idx, idx + 1);
			stLen = idx + 1;
		}
		filt(v, y);
		first = 0;
		for (i = 0; i < NIN; i++) {
			rawRing[i][ringPos] = v[i];
			fRing[i][ringPos] = y[i];
			if (wasFirst) d1[i] = d2[i] = y[i];
			g += fabs(y[i] - d2[i]);
			d2[i] = d1[i];
			d1[i] = y[i];
		}
		ringPos = (ringPos + 1) % RING;
		if (ringCnt < RING) ringCnt++;
		gring[gpos] = g;
		gpos = (gpos + 1) % 5;
		for (i = 0; i < 5; i++) gs += gring[i];
		peak = fmax(peak * 0.999, gs);
		nProc++;
		gmean += (gs - gmean) / (nProc < 500 ? nProc : 500);
		thr = fmax(fmax(0.4 * peak, 3 * gmean), 30);
		if (nProc > 50 && gs > thr && clockMs - lastBeat > 150) {
			lastBeat = clockMs;
			beatTime = clockMs;
			flags |= 0x10;
		}
		for (p = 0; p < 12; p++) {
			double l = p < leadN ? lead(leadOrd[p], y) : 0;
			if (!hasCand || fabs(l - lastOut[p]) > fabs(cand[p] - lastOut[p])) cand[p] = l;
		}
		hasCand = 1;
	}
	if (((c + 1) & (period - 1)) == 0) {
		jint out[12];
		for (p = 0; p < 12; p++) {
			if (hasCand) lastOut[p] = cand[p];
			out[p] = (jint)lrint(lastOut[p] * 0.8192);
		}
		hasCand = 0;
		(*env)->SetIntArrayRegion(env, jout, 0, 12, out);
		flags |= 8;
	}
	if (++c >= end) {
		flags |= 0x1000;
		if (wrap) {
			c = 0;
			resetProc();
		}
	}
	*cnt = c;
	return flags;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_GetDelay(JNIEnv *env, jclass cl)
{
	return f35 ? 6 : 0;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_ProcessNext(JNIEnv *env, jclass cl, jintArray in, jintArray out, jboolean store)
{
	if (store)
		return step(env, in, out, 1, &recCount, secs * 1000L + Java_com_bridara_crx_DspNative_GetDelay(env, cl) + 100, 0);
	return step(env, in, out, 0, &playCount, secs * 1000L, 1);
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_ReplayNext(JNIEnv *env, jclass cl, jintArray in, jintArray out)
{
	long end = 2L * (stLen < secs * FS ? stLen : secs * FS);
	return step(env, in, out, 0, &playCount, end, 1);
}

JNIEXPORT jobjectArray JNICALL Java_com_bridara_crx_DspNative_DspAlloc(JNIEnv *env, jclass cl, jint limit, jint noDits)
{
	return ensure(env) ? table : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_bridara_crx_DspNative_GetChnPtr(JNIEnv *env, jclass cl)
{
	return ensure(env) ? table : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_bridara_crx_DspNative_DspShortStoreAlign(JNIEnv *env, jclass cl, jint seconds)
{
	int n = clampi(seconds, 1, 32) * FS, k, r, from;
	if (!ensure(env)) return NULL;
	getAll(env);
	from = stLen;
	for (k = from; k <= n; k++)
		for (r = 0; r < 12; r++) st[r][k] = k > 0 ? st[r][k - 1] : 0;
	putRange(env, from, n + 1);
	stLen = n;
	return table;
}

JNIEXPORT jboolean JNICALL Java_com_bridara_crx_DspNative_DspReset(JNIEnv *env, jclass cl, jboolean retErr)
{
	resetProc();
	playCount = 0;
	clockMs = 0;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_bridara_crx_DspNative_FiltersExit(JNIEnv *env, jclass cl)
{
	resetProc();
	recCount = playCount = clockMs = 0;
	stLen = 0;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_FiltersSet(JNIEnv *env, jclass cl, jint lead, jboolean med, jboolean maf, jboolean h50a, jboolean h50b, jint width, jboolean pin2, jboolean lcA, jboolean lcB, jboolean ekg, jboolean hum, jboolean hum50, jboolean hum100, jboolean sat, jboolean noise, jboolean mbr, jboolean pins)
{
	fBase = maf;
	f35 = h50a;
	f50 = lcB || ekg || hum;
	f60 = hum50 || hum100 || sat;
	noRc = noise;
	rateSet = width;
	return 0;
}

JNIEXPORT void JNICALL Java_com_bridara_crx_DspNative_DspSetAllParams(JNIEnv *env, jclass cl, jboolean a, jboolean b, jboolean c, jboolean d, jboolean e, jboolean f, jint seconds, jint speedIndex)
{
	opts[0] = a; opts[1] = b; opts[2] = c; opts[3] = d; opts[4] = e; opts[5] = f;
	secs = clampi(seconds, 1, 32);
	speed = clampi(speedIndex, 0, 4);
	playCount = 0;
}

JNIEXPORT jboolean JNICALL Java_com_bridara_crx_DspNative_DspLeadParam(JNIEnv *env, jclass cl, jint count, jbyteArray buf)
{
	jbyte b[12];
	int i, n = clampi(count, 0, 12), len = buf ? (*env)->GetArrayLength(env, buf) : 0;
	if (n > len) n = len;
	if (n > 0) (*env)->GetByteArrayRegion(env, buf, 0, n, b);
	for (i = 0; i < n; i++) leadOrd[i] = (unsigned char)b[i];
	leadN = n;
	playCount = 0;
	resetProc();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_bridara_crx_DspNative_DspNoiseErrorParam(JNIEnv *env, jclass cl, jint count, jbyteArray buf)
{
	jbyte b[12];
	int i, len = buf ? (*env)->GetArrayLength(env, buf) : 0, m = 0;
	if (len > 12) len = 12;
	if (len > 0) (*env)->GetByteArrayRegion(env, buf, 0, len, b);
	for (i = 0; i < len; i++) m |= (unsigned char)b[i];
	noiseMask = m ? m : (count == 2 ? 0xc0 : 0xff);
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_bridara_crx_DspNative_GetRR(JNIEnv *env, jclass cl)
{
	jlong t = beatTime;
	beatTime = 0;
	return t;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_DspGetNoise(JNIEnv *env, jclass cl, jintArray data, jcharArray text)
{
	jint code[NIN] = {0}, worst = 0;
	jchar t[80];
	char s[80] = "";
	int i, k;
	for (i = 0; i < NIN && ringCnt >= RING; i++) {
		int mn = 32767, mx = -32768, sat = 0;
		double d = 0;
		if (!(noiseMask & (0x80 >> i))) continue;
		for (k = 0; k < RING; k++) {
			int v = rawRing[i][k];
			mn = v < mn ? v : mn;
			mx = v > mx ? v : mx;
			sat |= v >= 32000 || v <= -32000;
			if (k >= 2) d += fabs(fRing[i][(ringPos + k) % RING] - 2 * fRing[i][(ringPos + k - 1) % RING] + fRing[i][(ringPos + k - 2) % RING]);
		}
		if (sat || mx - mn > 20000) code[i] = 256;
		else if (mx - mn < 15) code[i] = 512;
		else if (d / (RING - 2) > 60) code[i] = 1024;
	}
	for (i = 0; i < NIN; i++)
		if (code[i] && (!worst || code[i] < worst)) worst = code[i];
	for (i = 0; i < NIN; i++)
		if (worst && code[i] == worst) {
			if (s[0]) strcat(s, " ");
			strcat(s, inName[i]);
		}
	for (k = 0; k < 80; k++) t[k] = k < (int)strlen(s) ? (jchar)s[k] : ' ';
	(*env)->SetIntArrayRegion(env, data, 0, NIN, code);
	(*env)->SetCharArrayRegion(env, text, 0, 80, t);
	return worst;
}

/* ---- coding: per 250-sample block and input, predictor order (0..2) and Rice parameter ---- */

static unsigned char obuf[1 << 18];
static long bpos, rpos, rlim;
static const unsigned char *rb;
static int rerr;

static void putb(unsigned v, int n)
{
	while (n--) {
		if (v >> n & 1) obuf[bpos >> 3] |= 0x80 >> (bpos & 7);
		bpos++;
	}
}

static unsigned getb(int n)
{
	unsigned v = 0;
	while (n--) {
		if (rpos >= rlim) {
			rerr = 1;
			return 0;
		}
		v = v << 1 | (rb[rpos >> 3] >> (7 - (rpos & 7)) & 1);
		rpos++;
	}
	return v;
}

static long pred(int o, long p1, long p2)
{
	return o == 0 ? 0 : (o == 1 ? p1 : 2 * p1 - p2);
}

static unsigned zig(long r)
{
	return r >= 0 ? (unsigned)(2 * r) : (unsigned)(-2 * r - 1);
}

static long ricelen(unsigned u, int k)
{
	unsigned q = u >> k;
	return q < ESC ? q + 1 + k : ESC + RAWB;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_HuffmanCode(JNIEnv *env, jclass cl, jint codeMode, jint seconds, jbyteArray buf, jint pos)
{
	int nin = codeMode == 2 ? 2 : 8, n = clampi(seconds, 1, 32) * FS, done = 0, s, ch, j, o, k;
	long cap = buf ? (long)(*env)->GetArrayLength(env, buf) - pos - 24 : 0, p1[NIN] = {0}, p2[NIN] = {0};
	unsigned u[3][BLK];
	if (cap > (long)sizeof obuf) cap = sizeof obuf;
	if (!ensure(env) || pos < 0 || cap < 5) return 0;
	getAll(env);
	memset(obuf, 0, sizeof obuf);
	bpos = 40;
	for (s = 0; s < n; s += BLK) {
		int m = n - s < BLK ? n - s : BLK, bo[NIN], bk[NIN];
		long bits = 0, best;
		for (ch = 0; ch < nin; ch++) {
			best = -1;
			for (o = 0; o < 3; o++) {
				long a = p1[ch], b = p2[ch];
				for (j = 0; j < m; j++) {
					long x = st[inRow[ch]][s + j];
					u[o][j] = zig(x - pred(o, a, b));
					b = a;
					a = x;
				}
				for (k = 0; k < RAWB; k++) {
					long c = 7;
					for (j = 0; j < m; j++) c += ricelen(u[o][j], k);
					if (best < 0 || c < best) {
						best = c;
						bo[ch] = o;
						bk[ch] = k;
					}
				}
			}
			bits += best;
		}
		if ((bpos + bits + 7) / 8 > cap) break;
		for (ch = 0; ch < nin; ch++) {
			putb(bo[ch], 2);
			putb(bk[ch], 5);
			for (j = 0; j < m; j++) {
				long x = st[inRow[ch]][s + j];
				unsigned v = zig(x - pred(bo[ch], p1[ch], p2[ch]));
				if (v >> bk[ch] < ESC) {
					putb((2u << (v >> bk[ch])) - 2, (v >> bk[ch]) + 1);
					putb(v, bk[ch]);
				} else {
					putb((1u << ESC) - 1, ESC);
					putb(v, RAWB);
				}
				p2[ch] = p1[ch];
				p1[ch] = x;
			}
		}
		done = s + m;
	}
	obuf[0] = 0xEC;
	obuf[1] = 1;
	obuf[2] = nin;
	obuf[3] = done & 0xff;
	obuf[4] = done >> 8;
	(*env)->SetByteArrayRegion(env, buf, pos, (jsize)((bpos + 7) / 8), (jbyte *)obuf);
	return (jint)((bpos + 7) / 8);
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_HuffmanDeCode(JNIEnv *env, jclass cl, jint codeMode, jint seconds, jint sampleRate, jboolean filtered, jbyteArray buf, jint pos)
{
	int len = buf ? (*env)->GetArrayLength(env, buf) : 0, nin, n, s, ch, j, k;
	long avail = len - (long)pos;
	if (!ensure(env)) return len;
	memset(st, 0, sizeof st);
	rerr = 1;
	if (pos >= 0 && avail >= 5) {
		if (avail > (long)sizeof obuf) avail = sizeof obuf;
		(*env)->GetByteArrayRegion(env, buf, pos, (jsize)avail, (jbyte *)obuf);
		rb = obuf;
		rlim = avail * 8;
		rpos = 40;
		nin = obuf[2];
		n = obuf[3] | obuf[4] << 8;
		rerr = obuf[0] != 0xEC || obuf[1] != 1 || (nin != 2 && nin != 8) || n >= CAP;
		for (s = 0; s < n && !rerr; s += BLK) {
			int m = n - s < BLK ? n - s : BLK;
			for (ch = 0; ch < nin && !rerr; ch++) {
				int o = getb(2), kk = getb(5);
				long p1 = s ? st[inRow[ch]][s - 1] : 0, p2 = s > 1 ? st[inRow[ch]][s - 2] : 0;
				if (o > 2 || kk >= RAWB) rerr = 1;
				for (j = 0; j < m && !rerr; j++) {
					unsigned q = 0, v;
					long x;
					while (q < ESC && getb(1)) q++;
					v = q < ESC ? (q << kk | getb(kk)) : getb(RAWB);
					x = pred(o, p1, p2) + ((v & 1) ? -(long)(v >> 1) - 1 : (long)(v >> 1));
					if (x < -32768 || x > 32767) rerr = 1;
					st[inRow[ch]][s + j] = (short)x;
					p2 = p1;
					p1 = x;
				}
			}
		}
	}
	if (rerr) {
		memset(st, 0, sizeof st);
		stLen = 0;
		putRange(env, 0, CAP);
		return len;
	}
	for (k = 0; k < CAP; k++) {
		if (k >= n)
			for (j = 0; j < NIN; j++) st[inRow[j]][k] = n ? st[inRow[j]][n - 1] : 0;
		derive(k);
	}
	stLen = n;
	putRange(env, 0, CAP);
	return pos + (jint)((rpos + 7) / 8);
}

/* ---- measurement and interpretation ---- */

static jint fail(int code, const char *why)
{
	snprintf(err, sizeof err, "%s", why);
	return code;
}

static int cmpd(const void *a, const void *b)
{
	double x = *(const double *)a, y = *(const double *)b;
	return x < y ? -1 : x > y;
}

/* Zero-phase notch (forward and backward) for the analysis. */
static void notchArr(double *x, int n, double f0)
{
	double c = cos(2 * M_PI * f0 / FS), r = 0.96, g = (1 - 2 * r * c + r * r) / (2 - 2 * c);
	int pass, k, i;
	for (pass = 0; pass < 2; pass++) {
		double x1 = x[pass ? n - 1 : 0], x2 = x1, y1 = x1, y2 = x1, y;
		for (i = 0; i < n; i++) {
			k = pass ? n - 1 - i : i;
			y = g * (x[k] - 2 * c * x1 + x2) + 2 * r * c * y1 - r * r * y2;
			x2 = x1;
			x1 = x[k];
			y2 = y1;
			y1 = y;
			x[k] = y;
		}
	}
}

/* Sum of |x| over the limb inputs (or all active inputs if the limb inputs are flat). */
static double mag(const double *c, const int *act, int limbOnly)
{
	double m = 0;
	int i, limb = act[0] || act[1];
	for (i = 0; i < NIN; i++)
		if (act[i] && (!limbOnly || !limb || i < 2)) m += fabs(c[i]);
	return m;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_InterpretRun(JNIEnv *env, jclass cl, jint max, jboolean onlyFirst, jint lang, jint rate, jint limit, jint sex, jint age, jboolean ai)
{
	int n = limit > 0 ? (limit < CAP ? limit : CAP - 1) : secs * FS;
	int act[NIN], nact = 0, i, j, k, nb = 0, ns = 0, pre, post, L, nu = 0;
	int pk, on, off, jp = 0, jt = 0, pOn = 0, pOff = 0, tEnd = 0, pOk, tOk, regular, hr, qt = 0;
	double segmax[20], rr[MAXB], rs[MAXB], T, mean = 0, sd = 0, med, mn, mx, svmax = 0, thr;
	double sv[401], c[401][NIN], base[NIN], amp[12][6], pamp = 0, tamp = 0, rref = 0;
	char *p;

	meanRR = 0;
	err[0] = interp[0] = params[0] = 0;
	for (i = 0; i < 13; i++) strcpy(gVal[i], "-");
	gExtra[0] = 0;
	if (!ensure(env)) return fail(-1, "No data store");
	getAll(env);
	if (n < FS) return fail(-1, "Recording too short");

	/* baseline removal: subtract a centered one-second moving mean */
	for (i = 0; i < NIN; i++) {
		int lo = 32767, hi = -32768;
		ps[0] = 0;
		for (k = 0; k < n; k++) {
			int v = st[inRow[i]][k];
			ps[k + 1] = ps[k] + v;
			lo = v < lo ? v : lo;
			hi = v > hi ? v : hi;
		}
		for (k = 0; k < n; k++) {
			int a = k - FS / 2 < 0 ? 0 : k - FS / 2, b = k + FS / 2 >= n ? n - 1 : k + FS / 2;
			h[i][k] = st[inRow[i]][k] - (ps[b + 1] - ps[a]) / (b - a + 1);
		}
		notchArr(h[i], n, 50);
		notchArr(h[i], n, 60);
		act[i] = hi - lo > 20;
		nact += act[i];
	}
	if (!nact) return fail(-1, "No signal in the recording");

	/* beats: smoothed slope energy above both 1.6 times its median (noise floor) and the halfway
	   point between that floor and the median of its 2 s maxima (typical QRS); 150 ms refractory
	   time; none in the first and last 200 ms, where the notches settle */
	for (k = 0; k < n; k++) ff[k] = gg[k] = 0;
	for (k = 1; k < n - 1; k++)
		for (i = 0; i < NIN; i++)
			if (act[i]) ff[k] += fabs(h[i][k + 1] - h[i][k - 1]);
	for (k = 0; k < n; k++) {
		for (j = k - 4; j <= k + 4; j++)
			if (j >= 0 && j < n) gg[k] += ff[j];
		ps[k] = gg[k];
	}
	for (k = 0; k < n && ns < 20; k += 2 * FS) {
		segmax[ns] = 0;
		for (j = k; j < n && j < k + 2 * FS; j++) segmax[ns] = fmax(segmax[ns], gg[j]);
		ns++;
	}
	qsort(segmax, ns, sizeof(double), cmpd);
	qsort(ps, n, sizeof(double), cmpd);
	T = fmax(fmax((ps[n / 2] + segmax[ns / 2]) / 2, 1.6 * ps[n / 2]), 50);
	for (k = FS / 5; k < n - FS / 5 && nb < MAXB; k++)
		if (gg[k] > T) {
			int b = k;
			for (j = k; j < n && j <= k + 25; j++)
				if (gg[j] > gg[b]) b = j;
			beats[nb++] = b;
			k = b + 75;
		}
	if (nb < 2) return fail(-2, "Fewer than two heart beats found");

	/* RR statistics */
	mn = 1e9;
	mx = 0;
	for (k = 0; k < nb - 1; k++) {
		rr[k] = rs[k] = 1000.0 * (beats[k + 1] - beats[k]) / FS;
		mean += rr[k];
		mn = fmin(mn, rr[k]);
		mx = fmax(mx, rr[k]);
	}
	mean /= nb - 1;
	for (k = 0; k < nb - 1; k++) sd += (rr[k] - mean) * (rr[k] - mean);
	sd = sqrt(sd / (nb - 1));
	qsort(rs, nb - 1, sizeof(double), cmpd);
	med = rs[(nb - 1) / 2];
	regular = mx - mn <= 0.2 * med;
	meanRR = (int)lrint(mean);
	hr = (int)lrint(60000 / mean);

	/* averaged beat */
	pre = clampi((int)(0.45 * med * FS / 1000), 20, 150);
	post = clampi((int)(0.6 * med * FS / 1000), 40, 250);
	L = pre + post + 1;
	memset(avg, 0, sizeof avg);
	for (k = 0; k < nb; k++)
		if (beats[k] - pre >= 0 && beats[k] + post < n) {
			for (i = 0; i < NIN; i++)
				for (j = 0; j < L; j++) avg[i][j] += h[i][beats[k] - pre + j];
			nu++;
		}
	if (!nu) return fail(-3, "No complete beat inside the recording");
	for (i = 0; i < NIN; i++)
		for (j = 0; j < L; j++) avg[i][j] /= nu;

	/* QRS onset and offset from the spatial velocity */
	for (j = 0; j < L; j++) {
		sv[j] = 0;
		if (j > 0 && j < L - 1)
			for (i = 0; i < NIN; i++)
				if (act[i]) sv[j] += fabs(avg[i][j + 1] - avg[i][j - 1]);
	}
	pk = pre;
	for (j = pre - 15; j <= pre + 15; j++)
		if (j > 2 && j < L - 3 && sv[j] > sv[pk]) pk = j;
	svmax = sv[pk];
	thr = 0.12 * svmax;
	for (on = pk; on > 8 && on > pre - 60 && !(sv[on] < thr && sv[on - 1] < thr && sv[on - 2] < thr); on--)
		;
	for (off = pk; off < L - 4 && off < pre + 75 && !(sv[off] < thr && sv[off + 1] < thr && sv[off + 2] < thr); off++)
		;
	for (i = 0; i < NIN; i++) {
		base[i] = 0;
		for (j = on - 5; j < on; j++) base[i] += avg[i][j] / 5;
		for (j = 0; j < L; j++) c[j][i] = act[i] ? avg[i][j] - base[i] : 0;
	}
	for (j = on; j <= off; j++) rref = fmax(rref, mag(c[j], act, 1));

	/* P wave before the QRS, T wave after it */
	k = on - (int)(0.4 * med * FS / 1000) < 1 ? 1 : on - (int)(0.4 * med * FS / 1000);
	for (j = k; j < on - 4; j++)
		if (mag(c[j], act, 1) > pamp) {
			pamp = mag(c[j], act, 1);
			jp = j;
		}
	pOk = jp > k + 2 && pamp >= 40 && pamp >= 0.05 * rref;
	if (pOk) {
		for (pOn = jp; pOn > 1 && mag(c[pOn], act, 1) > 0.25 * pamp; pOn--)
			;
		for (pOff = jp; pOff < on && mag(c[pOff], act, 1) > 0.25 * pamp; pOff++)
			;
	}
	k = pre + (int)(0.55 * med * FS / 1000) < L - 1 ? pre + (int)(0.55 * med * FS / 1000) : L - 1;
	for (j = off + 10; j <= k; j++)
		if (mag(c[j], act, 0) > tamp) {
			tamp = mag(c[j], act, 0);
			jt = j;
		}
	tOk = jt > 0 && tamp >= 20;
	if (tOk) {
		for (tEnd = jt; tEnd < k && mag(c[tEnd], act, 0) > 0.25 * tamp; tEnd++)
			;
		qt = (tEnd - on) * 1000 / FS;
	}

	/* per lead: P, Q, R, S, ST (J + 20 ms), T in microvolts */
	for (k = 0; k < 12; k++) {
		double r = 0, q = 0, sw = 0;
		int rp = on;
		for (j = on; j <= off; j++)
			if (lead(k, c[j]) > r) {
				r = lead(k, c[j]);
				rp = j;
			}
		for (j = on; j <= off; j++) {
			if (j < rp) q = fmin(q, lead(k, c[j]));
			if (j > rp) sw = fmin(sw, lead(k, c[j]));
		}
		amp[k][0] = pOk ? lead(k, c[jp]) : 0;
		amp[k][1] = q;
		amp[k][2] = r;
		amp[k][3] = sw;
		amp[k][4] = lead(k, c[off + 10 < L ? off + 10 : L - 1]);
		amp[k][5] = tOk ? lead(k, c[jt]) : 0;
	}

	/* global values */
	snprintf(gVal[0], 21, "%d", hr);
	snprintf(gVal[1], 21, "%d", meanRR);
	if (pOk) {
		snprintf(gVal[2], 21, "%d", (pOff - pOn) * 1000 / FS);
		snprintf(gVal[3], 21, "%d", (on - pOn) * 1000 / FS);
	}
	snprintf(gVal[4], 21, "%d", (off - on) * 1000 / FS);
	if (tOk) {
		snprintf(gVal[5], 21, "%d", qt);
		snprintf(gVal[6], 21, "%d", (int)lrint(qt / sqrt(mean / 1000)));
	}
	if (act[0] || act[1]) {
		double qi = 0, qf = 0;
		for (j = on; j <= off; j++) {
			qi += lead(0, c[j]);
			qf += lead(5, c[j]);
		}
		if (pOk) snprintf(gVal[7], 21, "%d", (int)lrint(atan2(lead(5, c[jp]), lead(0, c[jp])) * 180 / M_PI));
		snprintf(gVal[8], 21, "%d", (int)lrint(atan2(qf, qi) * 180 / M_PI));
		if (tOk) snprintf(gVal[9], 21, "%d", (int)lrint(atan2(lead(5, c[jt]), lead(0, c[jt])) * 180 / M_PI));
		snprintf(gVal[10], 21, "%.2f", amp[1][2] / 1000);
	}
	snprintf(gVal[11], 21, "%d", (int)lrint(sd));
	snprintf(gVal[12], 21, "%d", nb);
	strcpy(gExtra, regular ? "regular" : "irregular");

	/* per-lead table */
	p = params + sprintf(params, "Lead   P mV   Q mV   R mV   S mV  ST mV   T mV\n");
	for (k = 0; k < 12; k++) {
		if (!(k < 6 ? act[0] || act[1] : act[k - 4])) continue;
		p += sprintf(p, "%-4s", leadName[k]);
		for (j = 0; j < 6; j++) p += sprintf(p, "%7.2f", amp[k][j] / 1000);
		p += sprintf(p, "\n");
	}

	/* interpretation */
	p = interp + sprintf(interp, "Heart rate %d bpm, mean RR %d ms (%d-%d ms)\n", hr, meanRR, (int)lrint(mn), (int)lrint(mx));
	if (pOk && regular)
		p += sprintf(p, "%s\n", hr < BRADY ? "Sinus bradycardia" : (hr > TACHY ? "Sinus tachycardia" : "Sinus rhythm"));
	else if (pOk)
		p += sprintf(p, "Sinus arrhythmia\n");
	else
		p += sprintf(p, "%s rhythm, no P waves found\n", regular ? "Regular" : "Irregular");
	if (!pOk && (hr < BRADY || hr > TACHY))
		p += sprintf(p, "%s\n", hr < BRADY ? "Bradycardia" : "Tachycardia");
	p += sprintf(p, "QRS %s ms, QT %s ms, QTc %s ms\n", gVal[4], gVal[5], gVal[6]);
	if (act[0] || act[1]) sprintf(p, "Frontal QRS axis %s deg\n", gVal[8]);
	return nb;
}

JNIEXPORT jint JNICALL Java_com_bridara_crx_DspNative_RRGet(JNIEnv *env, jclass cl)
{
	return meanRR;
}

JNIEXPORT jstring JNICALL Java_com_bridara_crx_DspNative_ErrorstringGet(JNIEnv *env, jclass cl)
{
	return (*env)->NewStringUTF(env, err);
}

JNIEXPORT jstring JNICALL Java_com_bridara_crx_DspNative_InterpretGet(JNIEnv *env, jclass cl)
{
	return (*env)->NewStringUTF(env, interp);
}

JNIEXPORT jstring JNICALL Java_com_bridara_crx_DspNative_ParametersGet(JNIEnv *env, jclass cl)
{
	return (*env)->NewStringUTF(env, params[0] ? params : "No measurements\n");
}

JNIEXPORT jstring JNICALL Java_com_bridara_crx_DspNative_PrGlobParGet(JNIEnv *env, jclass cl)
{
	char b[52 * 21 + 1];
	int g;
	for (g = 0; g < 13; g++) {
		char *q = b + g * 4 * 21;
		sprintf(q, "%-20.20s %-20.20s %-20.20s %-20.20s ", gLab[g], gVal[g][0] ? gVal[g] : "-", gUnit[g], g == 12 ? gExtra : "");
	}
	return (*env)->NewStringUTF(env, b);
}
