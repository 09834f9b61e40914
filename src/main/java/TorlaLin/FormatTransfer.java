/*
 * Converts numbers between Java's big-endian order and little-endian bytes, and Delphi day counts
 * to and from Date. The reverse methods swap the bytes of a value in place, while toLH writes a
 * value into a new little-endian array of its own width.
 */
package TorlaLin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Java (big-endian) 与 Delphi (little-endian) 之间的字节序转换，以及 Delphi TDateTime
 * (自 1899-12-30 起的天数，本地时间) 与 java.util.Date 的转换
 */
public class FormatTransfer {
	// 1899-12-30 到 1970-01-01 的天数
	private static final double DELPHI_UNIX_DAYS = 25569;
	private static final double MS_PER_DAY = 86400000d;

	public static int reverseInt(int val) {
		return Integer.reverseBytes(val);
	}

	public static short reverseShort(short val) {
		return Short.reverseBytes(val);
	}

	public static long reverseLong(long val) {
		return Long.reverseBytes(val);
	}

	public static float reverseFloat(float val) {
		// Raw bits are used, so every bit pattern, NaN payloads included, goes through the swap.
		return Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(val)));
	}

	public static double reverseDouble(double val) {
		return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(val)));
	}

	// 低字节在前
	private static ByteBuffer lh(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] toLH(int val) {
		return lh(4).putInt(val).array();
	}

	public static byte[] toLH(short val) {
		return lh(2).putShort(val).array();
	}

	public static byte[] toLH(long val) {
		return lh(8).putLong(val).array();
	}

	public static byte[] toLH(float val) {
		return lh(4).putFloat(val).array();
	}

	public static byte[] toLH(double val) {
		return lh(8).putDouble(val).array();
	}

	public static Date delphiTimeToJavaTime(double val) {
		// 按 UTC 读出年月日时分秒，再作为本地时间组装
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Example: 25570.25 is 1.25 days after the base, 108000000 ms, read in UTC as 06:00 on the
		// day after the epoch; local then gets those same clock fields.
		utc.setTimeInMillis(Math.round((val - DELPHI_UNIX_DAYS) * MS_PER_DAY));
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
		local.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
		return local.getTime();
	}

	public static double javaTimeToDelphiTime(Date val) {
		Calendar local = Calendar.getInstance();
		local.setTime(val);
		// Adding the zone and daylight offsets at val's instant turns UTC time into local clock
		// time: at UTC+8, getTime 0 gives 28800000 ms, 0.3333 days, so 25569.3333.
		long ms = val.getTime() + local.get(Calendar.ZONE_OFFSET) + local.get(Calendar.DST_OFFSET);
		return ms / MS_PER_DAY + DELPHI_UNIX_DAYS;
	}
}
