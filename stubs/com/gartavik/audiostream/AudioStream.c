/*
 * Stand-in for the native library libAudioStream.so behind com.gartavik.audiostream.Utility:
 * a plain differential Manchester modem (HALF samples per half bit, bits LSB first, LEAD zero bits
 * ahead of the data), a CRC-8 (polynomial 0x07) and a big-endian two-byte length.
 */
#include <jni.h>
#include <stdlib.h>

#define HALF 8
#define LEAD 16
#define AMP 12000
#define THR 2000
#define MAXLEN 2048

static unsigned char crc8(const unsigned char *a, int len) {
	unsigned char crc = 0;
	for (int k = 0; k < len; k++) {
		crc ^= a[k];
		for (int b = 0; b < 8; b++)
			crc = (crc & 0x80) ? (unsigned char) ((crc << 1) ^ 0x07) : (unsigned char) (crc << 1);
	}
	return crc;
}

JNIEXPORT jbyteArray JNICALL Java_com_gartavik_audiostream_Utility_intToTwoBytes(JNIEnv *env, jclass c, jint i) {
	jbyte b[2] = { (jbyte) (i >> 8), (jbyte) i };
	jbyteArray r = (*env)->NewByteArray(env, 2);
	(*env)->SetByteArrayRegion(env, r, 0, 2, b);
	return r;
}

JNIEXPORT jbyte JNICALL Java_com_gartavik_audiostream_Utility_crc_18(JNIEnv *env, jclass c, jbyteArray arr, jint len) {
	jbyte *a = (*env)->GetByteArrayElements(env, arr, NULL);
	jbyte r = (jbyte) crc8((unsigned char *) a, len);
	(*env)->ReleaseByteArrayElements(env, arr, a, JNI_ABORT);
	return r;
}

/* Interleaved stereo PCM, the same signal on both channels. */
JNIEXPORT jshortArray JNICALL Java_com_gartavik_audiostream_Utility_difman2pcm(JNIEnv *env, jclass c, jbyteArray arr) {
	int len = (*env)->GetArrayLength(env, arr), bits = LEAD + 8 * len, n = 0, level = AMP;
	jbyte *a = (*env)->GetByteArrayElements(env, arr, NULL);
	jshort *pcm = malloc(sizeof(jshort) * bits * 4 * HALF);
	for (int k = 0; k < bits; k++) {
		int bit = k < LEAD ? 0 : (a[(k - LEAD) / 8] >> ((k - LEAD) % 8)) & 1;
		for (int h = 0; h < 2; h++) {
			if (h == 1 || bit == 0)
				level = -level;
			for (int s = 0; s < HALF; s++, n += 2)
				pcm[n] = pcm[n + 1] = (jshort) level;
		}
	}
	(*env)->ReleaseByteArrayElements(env, arr, a, JNI_ABORT);
	jshortArray r = (*env)->NewShortArray(env, n);
	(*env)->SetShortArrayRegion(env, r, 0, n, pcm);
	free(pcm);
	return r;
}

static int lv(const jshort *s, int i) {
	return s[i] > THR ? 1 : s[i] < -THR ? -1 : 0;
}

static void report(JNIEnv *env, jobject fs, int state, int index) {
	jclass fc = (*env)->GetObjectClass(env, fs);
	(*env)->CallVoidMethod(env, fs, (*env)->GetMethodID(env, fc, "setIndex", "(I)V"), index);
	(*env)->CallVoidMethod(env, fs, (*env)->GetMethodID(env, fc, "setState", "(I)V"), state);
}

/*
 * Looks for one frame in psrc[0..n): after at least two zero bits, the first long run (a bit 1 with no
 * transition at its start) marks the frame's first bit. States: 3 no frame (silence or idle bits),
 * 9 a broken symbol or length, 1 frame not complete (index = where to keep samples from), 8 CRC error,
 * 5 frame whole (its bits appended LSB first, index = the sample after it).
 */
JNIEXPORT void JNICALL Java_com_gartavik_audiostream_Utility_judeFrame(JNIEnv *env, jclass c, jshortArray psrc, jint n, jobject fs) {
	jshort *s = (*env)->GetShortArrayElements(env, psrc, NULL);
	int i = 0, shorts = 0, b0 = -1, state = 9, index = -1;
	while (i < n) {
		int l = lv(s, i), j = i;
		while (j < n && lv(s, j) == l)
			j++;
		int len = j - i;
		if (j == n)
			break;
		if (l != 0 && i > 0 && len >= HALF / 2 && len <= HALF + HALF / 2) {
			shorts++;
		} else if (l != 0 && i > 0 && len > HALF + HALF / 2 && len <= 2 * HALF + HALF / 2 && shorts >= 4) {
			b0 = j - HALF;
			break;
		} else {
			shorts = 0;
		}
		i = j;
	}
	if (b0 < 0) {
		state = 3;
	} else {
		unsigned char bytes[MAXLEN + 4] = { 0 };
		char bits[8 * (MAXLEN + 4) + 1];
		int prev = lv(s, b0 - HALF / 2), total = 24;
		for (int k = 0; k < total; k++) {
			int b = b0 + 2 * HALF * k;
			if (b + 2 * HALF > n) {
				state = 1;
				index = b0 - 8 * HALF > 0 ? b0 - 8 * HALF : 0;
				break;
			}
			int first = lv(s, b + HALF / 2), second = lv(s, b + HALF + HALF / 2);
			if (first == 0 || second == 0 || first == second)
				break;
			int bit = first == prev;
			prev = second;
			bits[k] = bit ? '1' : '0';
			bytes[k / 8] |= bit << (k % 8);
			if (k == 23) {
				int plen = bytes[1] * 256 + bytes[2];
				if (plen > MAXLEN)
					break;
				total = 8 * (plen + 4);
			}
			if (k == total - 1) {
				bits[total] = 0;
				state = crc8(bytes, total / 8 - 1) == bytes[total / 8 - 1] ? 5 : 8;
				index = b + 2 * HALF;
				if (state == 5) {
					jclass fc = (*env)->GetObjectClass(env, fs);
					jstring str = (*env)->NewStringUTF(env, bits);
					(*env)->CallVoidMethod(env, fs, (*env)->GetMethodID(env, fc, "appendDifmans", "(Ljava/lang/String;)V"), str);
				}
			}
		}
	}
	(*env)->ReleaseShortArrayElements(env, psrc, s, JNI_ABORT);
	report(env, fs, state, index);
}
