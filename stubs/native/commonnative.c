/*
 * Stand-in for the native library "commonnative" that com.cyderia.ydt.FpcNative loads.
 * The original library is not part of the project; this replaces the four functions the
 * app calls with the Delphi date rules they name: a TDateTime is the number of days since
 * 1899-12-30 (local wall-clock time), its fraction the time of day.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define UNIX_DATE_DELTA 25569.0 /* TDateTime of 1970-01-01 */

static long days_from_civil(long y, long m, long d)
{
	y -= m <= 2;
	long era = (y >= 0 ? y : y - 399) / 400;
	long yoe = y - era * 400;
	long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
	long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
	return era * 146097 + doe - 719468; /* days since 1970-01-01 */
}

static void civil_from_days(long z, int *y, int *m, int *d)
{
	z += 719468;
	long era = (z >= 0 ? z : z - 146096) / 146097;
	long doe = z - era * 146097;
	long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
	long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
	long mp = (5 * doy + 2) / 153;
	*d = (int) (doy - (153 * mp + 2) / 5 + 1);
	*m = (int) (mp < 10 ? mp + 3 : mp - 9);
	*y = (int) (yoe + era * 400 + (*m <= 2));
}

JNIEXPORT jdouble JNICALL Java_com_cyderia_ydt_FpcNative_EncodeDateTime(JNIEnv *env, jclass cls,
		jint year, jint month, jint day, jint hour, jint min, jint sec, jint msec)
{
	double days = (double) days_from_civil(year, month, day) + UNIX_DATE_DELTA;
	return days + (hour * 3600000.0 + min * 60000.0 + sec * 1000.0 + msec) / 86400000.0;
}

JNIEXPORT jlong JNICALL Java_com_cyderia_ydt_FpcNative_DateTimeToUnix(JNIEnv *env, jclass cls, jdouble dt)
{
	return (jlong) llround((dt - UNIX_DATE_DELTA) * 86400.0);
}

JNIEXPORT jdouble JNICALL Java_com_cyderia_ydt_FpcNative_UnixToDateTime(JNIEnv *env, jclass cls, jlong t)
{
	return (double) t / 86400.0 + UNIX_DATE_DELTA;
}

/* Delphi FormatDateTime codes: yyyy yy mm dd hh nn ss zzz; mm right after hh means minutes. */
JNIEXPORT jstring JNICALL Java_com_cyderia_ydt_FpcNative_DateTimeToString(JNIEnv *env, jclass cls,
		jstring format, jdouble dt)
{
	const char *fmt = (*env)->GetStringUTFChars(env, format, NULL);
	long long ms = llround((dt - UNIX_DATE_DELTA) * 86400000.0);
	long days = (long) (ms >= 0 ? ms / 86400000 : -((-ms + 86399999) / 86400000));
	long rest = (long) (ms - (long long) days * 86400000);
	int y, m, d, afterHour = 0;
	civil_from_days(days, &y, &m, &d);
	int hh = rest / 3600000, nn = rest / 60000 % 60, ss = rest / 1000 % 60, zzz = rest % 1000;
	char out[256];
	size_t o = 0;
	for (const char *p = fmt; *p && o < sizeof(out) - 8;) {
		char c = *p | 0x20;
		size_t n = 1;
		while (p[n] && (p[n] | 0x20) == c)
			n++;
		if (c == 'y') {
			o += n >= 3 ? sprintf(out + o, "%04d", y) : sprintf(out + o, "%02d", y % 100);
		} else if (c == 'm') {
			o += sprintf(out + o, "%02d", afterHour ? nn : m);
			afterHour = 0;
		} else if (c == 'd') {
			o += sprintf(out + o, "%02d", d);
		} else if (c == 'h') {
			o += sprintf(out + o, "%02d", hh);
			afterHour = 1;
		} else if (c == 'n') {
			o += sprintf(out + o, "%02d", nn);
		} else if (c == 's') {
			o += sprintf(out + o, "%02d", ss);
		} else if (c == 'z') {
			o += sprintf(out + o, "%03d", zzz);
		} else {
			memcpy(out + o, p, n);
			o += n;
		}
		p += n;
	}
	out[o] = 0;
	(*env)->ReleaseStringUTFChars(env, format, fmt);
	return (*env)->NewStringUTF(env, out);
}
