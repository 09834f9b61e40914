/*
 * Static helpers for a messaging app, grouped loosely. One group converts text and bytes: GB2312
 * and UTF-16LE text, Base64, zlib compression, MD5 session codes and little-endian number reads.
 * Another moves dates between Java Calendar values and the number format handled by Base. Others
 * cover files, zip extraction, Android screen, network, package and phone helpers, and
 * phone-number extraction. The cache pair works as a unit: SaveCacheToFile lets a listener write
 * objects to a stream and stores the bytes under getCachePath(). LoadCacheFromFile hands a
 * class-filtering ObjectInputStream back to a listener, which must read the objects in the order
 * they were written.
 */
package gxt.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyderia.base.Base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 公共方法类
 */
public final class MsgCommon {
	/*
	 * 定义公用常数
	 */
	// 服务器连接超时时间
	public static final int REQUESTTIMEOUT = 86400;
	// 通讯安全校验字
	public static final short VERIFYWORD = (short) 0x5688;
	// 系统数据分隔符
	public static final String SLINEBREAK = "\r\n";
	// date:日期； datetime：日期 + 时间； datetimeex： 日期 + 时间点（短小时格式）分秒设置为：00
	public static final String CSTRDATEFORMAT = "yyyy-mm-dd";
	/**
	 * CSTRDATETIMEEXFORMAT is the layout handed to Base.DateTimeToString in PascalDateTimeToDate,
	 * and its output must match JAVADATETIMEFORMATEX or the parse step throws.
	 */
	public static final String CSTRDATETIMEFORMAT = CSTRDATEFORMAT + " hh:mm";
	public static final String CSTRDATETIMEEXFORMAT = CSTRDATEFORMAT + " hh:mm:ss";
	/**
	 * The "kk" pattern letters print the hour as 1 to 24, so midnight shows as 24 rather than 00.
	 */
	public static final String JAVADATETIMEFORMAT = "yyyyMMddkkmmss";
	public static final String JAVADATETIMEFORMATEX = "yyyy-MM-dd kk:mm:ss";
	/**
	 * Computed once when the class loads, through EncodeDate and the current default time zone.
	 */
	public static long endTime = MsgCommon.EncodeDate(2018, 1, 1, 0, 0, 0, 0).getTime();
	public static final String TAG = "Msg DebufInfo";

	/*
	 * 定义错误码常数
	 */
	// 无效参数！
	public static final String ERR_InvalidArgs = "无效参数!";
	// 服务器返回数据错误!
	public static final String ERR_InvalidData = "服务器返回数据错误!";

	/*
	 * 定义公用函数变量
	 */
	private static final int BUFFER_SIZE = 1024 * 1024; // 1M Byte
	/**
	 * Sunday comes first so that Calendar.DAY_OF_WEEK minus one (1 to 7 becomes 0 to 6) indexes it
	 * directly.
	 */
	private static final String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * Region names with no "省" in them; getCityInfoFromStr strips one of these prefixes when no
	 * province marker is found.
	 */
	private static final String[] exCityName = { "内蒙古", "宁夏", "广西", "新疆", "西藏" };
	/**
	 * Matches an 11-digit mobile number starting 13 to 18, or a landline made of a 0-led area code
	 * of 2 to 4 digits, an optional hyphen and 7 or 8 digits; the lookarounds stop a match from
	 * starting or ending inside a longer run of digits.
	 */
	private static final Pattern pattern = Pattern
			.compile("(?<!\\d)(?:(?:1[345678]\\d{9})|(?:0[1-9]\\d{1,2}-?\\d{7,8}))(?!\\d)");

	/**
	 * Mobile numbers only, either bare (11 digits) or with an 86 prefix (13 digits), again not
	 * embedded in longer digit runs.
	 */
	private static final Pattern patternphone = Pattern.compile("(?<!\\d)(?:(?:1[345678]\\d{9})|(?:861[345678]\\d{9}))(?!\\d)");

	// Base64字符串转换成普通字符串[UNicode]
	public static String Base64ToStr(String sPascalBase64) {
		// Reverses StrToBase64(String): the decoded bytes are read as UTF-16LE. A null input gives
		// "", and on a decode or charset error the input string itself is returned unchanged.
		try {
			String sResult;
			if (sPascalBase64 == null) {
				sResult = "";
			} else {
				byte[] aBuffer = Base64.decode(sPascalBase64);
				sResult = new String(aBuffer, "UTF-16LE");
			}
			return sResult;
		} catch (UnsupportedEncodingException e) {
			return sPascalBase64;
		} catch (IOException e) {
			return sPascalBase64;
		}
	}

	// Base64字符串转换成普通字符串
	public static String Base64ToStr(String sPascalBase64, String charsetName) {
		try {
			String sResult;
			if (sPascalBase64 == null) {
				sResult = "";
			} else {
				byte[] aBuffer = Base64.decode(sPascalBase64);
				// A null or empty charset falls back to the platform default charset; by contrast,
				// StrToBase64 with an empty charset fails and returns "".
				if (charsetName != null && charsetName.length() > 0)
					sResult = new String(aBuffer, charsetName);
				else
					sResult = new String(aBuffer);
			}
			return sResult;
		} catch (UnsupportedEncodingException e) {
			return sPascalBase64;
		} catch (IOException e) {
			return sPascalBase64;
		}
	}

	// 字节流转双精度浮点数
	public static double BytesToDouble(byte[] aBuffer) {
		// 提升为double数字
		double Result;
		// Null or empty input gives 0.0.
		if (aBuffer == null || aBuffer.length == 0)
			Result = 0;
		else {
			int dataLen;
			dataLen = aBuffer.length;
			// With 8 or more bytes only the last 8 are used, read little-endian by getLong.
			if (dataLen >= 8) {
				dataLen -= 8;
				Result = Double.longBitsToDouble(getLong(aBuffer, dataLen));
			} else {
				byte[] mTmpBuffer = new byte[8];
				// Shorter input is copied to the high end of an 8-byte buffer, so under getLong's
				// little-endian read the given bytes become the most significant ones; for {a, b},
				// a lands at index 6 and b at index 7, the top byte.
				System.arraycopy(aBuffer, 0, mTmpBuffer, 8 - dataLen, dataLen);
				Result = Double.longBitsToDouble(getLong(mTmpBuffer, 0));
			}
		}
		return Result;
	}

	// bytes转成long长整形数据；0以后的低位向前排序
	public static long getLong(byte[] buffer, int offset) {
		// Little-endian: buffer[offset] is the lowest byte and buffer[offset + 7] the highest; the
		// caller must supply at least 8 bytes from offset or an ArrayIndexOutOfBoundsException
		// follows.
		return (((buffer[offset + 7] & 0xffL) << 56) | ((buffer[offset + 6] & 0xffL) << 48)
				| ((buffer[offset + 5] & 0xffL) << 40) | ((buffer[offset + 4] & 0xffL) << 32)
				| ((buffer[offset + 3] & 0xffL) << 24) | ((buffer[offset + 2] & 0xffL) << 16)
				| ((buffer[offset + 1] & 0xffL) << 8) | ((buffer[offset + 0] & 0xffL) << 0));
	}

	// 计算会话ID编码
	public static String CalSession(long TimeStamp, String sTicket) {
		// The 16 digest bytes are read back as GB2312 text, so the returned string is not hex;
		// null when the ticket is null or empty.
		byte[] SessionIDByte = CalSessionByte(TimeStamp, sTicket);
		if (SessionIDByte != null) {
			return PascalStrByteToStr(SessionIDByte);
		} else
			return null;
	}

	// 计算会话ID编码
	public static byte[] CalSessionByte(long TimeStamp, String sTicket) {
		// Two MD5 rounds: first over the ticket's GB2312 bytes, then over those 16 bytes followed
		// by the timestamp's decimal digits, e.g. 1500 adds the bytes of "1500".
		if (sTicket != null && sTicket.length() > 0) {
			byte[] TicketByte = MD5(StrToPascalStrByte(sTicket));
			return MD5(LinkBytes(TicketByte, String.valueOf(TimeStamp).getBytes()));
		} else
			return null;
	}

	// 数据加压
	public static void Compress(byte[] data, OutputStream os) {
		// finish() writes the deflate trailer without closing os, so the caller keeps ownership of
		// the stream; IOExceptions are only printed.
		DeflaterOutputStream dos = new DeflaterOutputStream(os);

		try {
			dos.write(data, 0, data.length);
			dos.finish();
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// byte[] 的压缩，出错时返回原数据
	public static byte[] Compress(byte[] data) {
		// Starts as the input so that the original bytes come back if deflating throws.
		byte[] output = data;

		Deflater compresser = new Deflater();
		compresser.reset();
		compresser.setInput(data);
		compresser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		try {
			byte[] buf = new byte[1024];
			// Because finish() was called, deflate keeps emitting output until the whole input and
			// the trailer are written, 1024 bytes at a time.
			while (!compresser.finished()) {
				int i = compresser.deflate(buf);
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Releases the Deflater's native memory; without it each call would hold that memory until
		// finalization.
		compresser.end();
		return output;
	}

	// Pascal压缩字符串encode字节流
	public static byte[] CompressDataToStr(String inputStr) {
		// Stays null for an empty string, and also when inputStr is null, since the resulting
		// exception is swallowed.
		byte[] EncodeBuffer = null;
		try {
			if (inputStr.length() > 0) {
				// Each byte maps to exactly one ISO-8859-1 character and back, so the round trip
				// leaves the GB2312 bytes as they are; DeCompressDataToStr reverses the whole
				// step.
				EncodeBuffer = new String(inputStr.getBytes("GB2312"), "ISO-8859-1").getBytes("ISO-8859-1");
				EncodeBuffer = Compress(EncodeBuffer);
			}
		} catch (Exception e) {
		}
		return EncodeBuffer;
	}

	// 创建目录
	public static boolean CreateDir(String sPath) {
		// Result is true whenever no exception is thrown, whatever mkdirs returns; a null path
		// throws inside the try and gives false.
		boolean Result = false;
		try {
			File mFile = new File(sPath);
			if (!mFile.exists() || !mFile.isDirectory())
				mFile.mkdirs();
			Result = true;
		} catch (Exception e) {
		}
		return Result;
	}

	// 转换日期为Pascal时间
	public static double DateToPascalDateTime(int Year, int Month, int Day, int Hour, int Minute, int Second,
			int MilliSecond) {
		// Delegates to Base.EncodeDateTime; Month here counts from 1, as the Calendar overload
		// below shows by adding 1.
		return Base.EncodeDateTime(Year, Month, Day, Hour, Minute, Second, MilliSecond);
	}

	// 计算日期转换成整型日期
	public static double DateToPascalDateTime(long fDate) {
		double Result = 0.0;
		// Zero and negative millisecond values give 0.0 without touching the calendar.
		if (fDate < 1)
			return Result;

		Calendar mClendar = Calendar.getInstance();
		mClendar.setTimeInMillis(fDate);
		// Fields are taken in the default time zone; Calendar.MONTH counts from 0, hence the +1.
		Result = DateToPascalDateTime(mClendar.get(Calendar.YEAR), mClendar.get(Calendar.MONTH) + 1,
				mClendar.get(Calendar.DATE), mClendar.get(Calendar.HOUR_OF_DAY), mClendar.get(Calendar.MINUTE),
				mClendar.get(Calendar.SECOND), mClendar.get(Calendar.MILLISECOND));
		return Result;
	}

	// 计算日期转换成整型日期
	public static double DateToPascalDateTime(Date fDate) {
		double Result = 0.0;
		if (fDate == null)
			return Result;
		Result = DateToPascalDateTime(fDate.getTime());
		return Result;
	}

	// 计算日期转换成Unix整型日期
	public static long DateToUnixInt(long fDate) {
		long Result = 0;
		// Converts through Base's date value rather than dividing the milliseconds directly, so
		// the result follows Base.DateTimeToUnix's rules for the local fields.
		double PascalResult = DateToPascalDateTime(fDate);
		Result = Base.DateTimeToUnix(PascalResult);
		return Result;
	}

	// 计算日期转换成Unix整型日期
	public static long DateToUnixInt(Date fDate) {
		long Result = 0;
		if (fDate == null)
			return Result;
		Result = DateToUnixInt(fDate.getTime());
		return Result;
	}

	// 数据解压
	public static byte[] DeCompress(InputStream is) {
		// Reads the zlib stream to its end; on an IOException the bytes inflated so far are
		// returned instead of an error, and the input stream is left open.
		InflaterInputStream iis = new InflaterInputStream(is);

		ByteArrayOutputStream o = new ByteArrayOutputStream(1024);

		try {
			int i = 1024;

			byte[] buf = new byte[i];

			while ((i = iis.read(buf, 0, i)) > 0) {
				o.write(buf, 0, i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return o.toByteArray();
	}

	// byte[] 的解压，出错时返回原数据
	public static byte[] DeCompress(byte[] data) {
		// On a DataFormatException or any other failure the input array is returned unchanged, so
		// callers cannot tell compressed input from raw input.
		byte[] output = data;

		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(data);

		ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
		try {
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				// inflate returns 0 when it needs more input or a preset dictionary; with all
				// input already given, breaking here keeps a truncated stream from looping
				// forever.
				if (i < 1)
					break;
				o.write(buf, 0, i);
			}
			output = o.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				o.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Frees the Inflater's native memory on every path, including failures.
		decompresser.end();
		return output;
	}

	// 二进制解压返回字符串
	public static String DeCompressDataToStr(byte[] EncodeBuffer) {
		String DecodeStr = null;
		try {
			// Empty input gives null; a null array throws inside the try and also gives null.
			if (EncodeBuffer.length > 0) {
				byte DecodeBuffer[] = DeCompress(EncodeBuffer);
				DecodeStr = new String(DecodeBuffer, "GB2312");
			}
		} catch (Exception e) {
		}
		return DecodeStr;
	}

	// 删除缓存文件
	public static boolean DeleteCacheFile(String fileName) {
		boolean Result = false;
		if (fileName != null && fileName.length() != 0) {
			// getCachePath() already ends in "/", so fileName is a bare name or a relative path
			// inside the cache folder.
			String sFileName = getCachePath() + fileName;
			Result = DeleteFile(sFileName);
		}
		return Result;
	}

	// 删除目录
	public static boolean DeleteDir(String sPath) {
		boolean Result = false;
		try {
			File mObj = new File(sPath);
			// Deletes depth first; true means no exception, not that every entry was removed.
			RecursionDeleteFile(mObj);
			Result = true;
		} catch (Exception e) {
		}
		return Result;
	}

	// 删除文件
	public static boolean DeleteFile(String sFileName) {
		boolean Result = false;
		try {
			File mFile = new File(sFileName);
			// A directory path returns false; any other path returns true whether or not the file
			// existed or delete succeeded.
			if (!mFile.isDirectory()) {
				mFile = new File(mFile.getAbsolutePath());
				if (mFile.exists())
					mFile.delete();
				Result = true;
			}
		} catch (Exception e) {
		}
		return Result;
	}

	// 弹窗显示
	public static void DisplayToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	// 数值转换dp值转为pixel
	public static int DpToPx(Context sContext, float DpValue) {
		// Scales by the display density, e.g. 10 dp at density 2.0 gives 20 px, then truncates
		// toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DpValue,
				sContext.getResources().getDisplayMetrics());
	}

	// 根据XM扩展格式创建日期
	public static Date EncodeDate(int Year, int Month, int Day, int Hour, int Minute, int Second,
			int MilliSecond) {
		Calendar mClendar = Calendar.getInstance();
		// Only the listed fields are set; the milliseconds of the calendar stay at the current
		// time's value, and Month goes straight into Calendar's month field.
		mClendar.set(Year, Month, Day, Hour, Minute, Second);
		return mClendar.getTime();
	}

	// 是否存在SD卡
	public static boolean ExitsCard() {
		boolean Result = false;
		// Only the MEDIA_MOUNTED state counts; read-only and other states give false.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			Result = true;
		return Result;
	}

	// 提取目录路径
	public static String ExtractDir(String FileName) {
		if (FileName == null)
			return null;
		String outStr = FileName;
		int i = FileName.lastIndexOf("/");
		int j = FileName.lastIndexOf(".");

		// Worked cases: "/a/b.txt" has i=2, j=4, giving "/a/"; "name" has i=j=-1, giving "";
		// "dir/sub" has i=3, j=-1 and neither test passes, so the whole string is returned.
		if (j > 0 || i <= j) {
			outStr = FileName.substring(0, i + 1);
		}
		return outStr;
	}

	// 获取应用的包名
	public static String GetAppName(Context mContext) {
		String Result = null;
		if (mContext == null)
			return Result;

		try {
			String pkName = mContext.getPackageName();
			Result = pkName;
			if (pkName.length() > 0) {
				// Keeps the segment after the last dot, e.g. "a.b.c" gives "c"; a name with no dot
				// is returned whole.
				int idx = pkName.lastIndexOf(".");
				if (idx > 0)
					Result = pkName.substring(idx + 1);
			}
		} catch (Exception e) {
			Result = null;
		}
		return Result;
	}

	// 获取取存目录
	public static String GetCardDir(String DirName) {
		// A null DirName gives the storage root itself; otherwise DirName is appended as a child
		// path.
		File sdDir = new File(Environment.getExternalStorageDirectory().getPath());
		File sdCardDir;
		if (DirName == null)
			sdCardDir = sdDir;
		else
			sdCardDir = new File(sdDir, DirName);

		return sdCardDir.toString();
	}

	// 获取设备唯一值ID
	public static String GetDeviceMID(Context mContext) {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// 获取UTC时间
	public static long GetUTCTime() {
		// Locale.CHINA only affects the locale; the offsets come from the default time zone, so in
		// UTC+8 with no daylight saving the result is eight hours before
		// System.currentTimeMillis().
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(Calendar.DST_OFFSET);
		cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		return cal.getTimeInMillis();
	}

	// 获取版本名称
	public static String GetVersionName(Context fromContext) {
		// 获取packagemanager的实例
		String Result = null;
		PackageManager packageManager = fromContext.getPackageManager();
		PackageInfo packInfo = null;
		try {
			// Any failure, including an unknown package name, leaves the result null.
			packInfo = packageManager.getPackageInfo(fromContext.getPackageName(), 0);
			Result = packInfo.versionName;
		} catch (Exception e) {
		}
		return Result;
	}

	// 合并字节流数组
	public static byte[] LinkBytes(byte[] aBuffer1, byte[] aBuffer2) {
		byte[] Result;
		// When one side is null the other array itself is returned, not a copy; with both null the
		// result is null.
		if (aBuffer1 == null)
			Result = aBuffer2;
		else if (aBuffer2 == null)
			Result = aBuffer1;
		else {
			Result = new byte[aBuffer1.length + aBuffer2.length];
			System.arraycopy(aBuffer1, 0, Result, 0, aBuffer1.length);
			System.arraycopy(aBuffer2, 0, Result, aBuffer1.length, aBuffer2.length);
		}

		return Result;
	}

	// 从本地文件加载缓存
	public static void LoadCacheFromFile(String fileName, OnLoadCacheListener listener) {
		// Nothing is read unless a listener and a non-empty name are given, and the method returns
		// silently on every failure.
		if (listener == null || fileName == null || fileName.length() == 0)
			return;

		StringBuilder filePath;
		try {
			filePath = new StringBuilder(getCachePath());
			// Only checks that the cache folder exists; a missing file is left to
			// MsgStream.LoadFromFile.
			if (!existsFile(filePath.toString()))
				return;

			filePath.append('/').append(fileName);
			MsgStream fStream = new MsgStream();
			fStream.LoadFromFile(filePath.toString());
			// The stream is rewound before reading so that getSize() bytes can be read from the
			// start.
			fStream.position = 0;
			byte[] mBytes = fStream.Read(fStream.getSize());
			ByteArrayInputStream sByte = new ByteArrayInputStream(mBytes);
			// The cache holds only strings, numbers, HashMap and ArrayList and the app's own gxt
			// records; any other class in the file is refused before it is built.
			ObjectInputStream objObj = new ObjectInputStream(sByte) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.startsWith("gxt.") && !name.startsWith("java.lang.")
							&& !name.equals("java.util.HashMap") && !name.equals("java.util.ArrayList"))
						throw new InvalidClassException(name, "not a cache class");
					return super.resolveClass(desc);
				}
			};
			// Exceptions thrown by the listener are swallowed so that the streams below are still
			// closed.
			try {
				if (listener != null)
					listener.onLoadCache(objObj);
			} catch (Exception e) {
			}
			objObj.close();
			sByte.close();
		} catch (IOException e2) {
		}
		return;
	}

	// MD5函数
	public static byte[] MD5(byte[] sSourceStr) {
		byte[] Result = null;
		try {
			// Returns the 16-byte digest, or null if the platform has no MD5 provider.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sSourceStr);
			Result = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return Result;
	}

	// MD5函数(Hex格式的MD5编码)
	public static String MD5Hex(String sSourceStr) {
		byte[] Result = null;
		// Hashes the platform-default-charset bytes; each digest byte becomes two lowercase hex
		// digits, 32 characters in all.
		Result = MD5(sSourceStr.getBytes());
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < Result.length; i++) {
			hexString.append(byteToHex(Result[i], 2));
		}
		return hexString.toString();
	}

	// 转换时间为系统日期
	public static Date PascalDateTimeToDate(double TimeStamp) throws ParseException {
		Date Result;
		String imagestr;
		// Goes through text: Base formats the value with CSTRDATETIMEEXFORMAT and Java parses it
		// back with JAVADATETIMEFORMATEX in the default time zone, so both layouts must agree or
		// ParseException is thrown.
		imagestr = Base.DateTimeToString(CSTRDATETIMEEXFORMAT, TimeStamp);

		SimpleDateFormat imageFormat = new SimpleDateFormat(JAVADATETIMEFORMATEX);
		Result = imageFormat.parse(imagestr);

		return Result;
	}

	// pascal转java
	public static String PascalStrByteToStr(byte[] inputByte) {
		try {
			// Null only when GB2312 is unsupported; a null array throws rather than returning
			// null.
			String mStr = new String(inputByte, "GB2312");
			return mStr;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	// 数值转换pixel值为DP
	public static int PxToDp(Context sContext, float DpValue) {
		final float scale = sContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest whole number, e.g.
		// 100 px at density 3 gives 33.8, stored as 33.
		return (int) (DpValue / scale + 0.5f);
	}

	// 数值转换pixel值为SP
	public static int PxToSp(Context sContext, float DpValue) {
		// scaledDensity includes the user's font size setting, so the result changes when that
		// setting does.
		float fontScale = sContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (DpValue / fontScale + 0.5f);
	}

	// 递归删除文件、目录
	public static void RecursionDeleteFile(File mFile) {
		if (mFile.isFile()) {
			mFile.delete();
		} else if (mFile.isDirectory()) {
			File[] files = mFile.listFiles();
			// listFiles returns null on an I/O error as well as for a non-directory; both cases
			// try a direct delete.
			if (files == null || files.length == 0) {
				mFile.delete();
				return;
			}
			// Children go first because File.delete fails on a directory that still has entries.
			for (File fileTmp : files) {
				RecursionDeleteFile(fileTmp);
			}
			mFile.delete();
		}
	}

	// 存储缓存到文件
	public static boolean SaveCacheToFile(String fileName, OnSaveCacheListener listener) {
		if (listener == null || fileName == null || fileName.length() == 0)
			return false;

		boolean Result = false;
		StringBuilder filePath;
		try {
			filePath = new StringBuilder(getCachePath());
			// Ensures the cache folder exists before the file is written.
			CreateDir(filePath.toString());
			filePath.append('/').append(fileName);
			ByteArrayOutputStream sByte = new ByteArrayOutputStream();
			ObjectOutputStream objObj = new ObjectOutputStream(sByte);

			try {
				if (listener != null)
					listener.onSaveCache(objObj);
			} catch (Exception e) {
			}
			// Closing flushes the ObjectOutputStream's internal block buffer; taking the bytes
			// before this could leave the end of the data missing.
			objObj.close();
			sByte.close();

			MsgStream fStream = new MsgStream();
			byte[] mBytes = sByte.toByteArray();
			fStream.Write(mBytes, mBytes.length);
			fStream.SaveToFile(filePath.toString());
			// True once MsgStream.SaveToFile returns without an IOException, even if the listener
			// threw and wrote nothing.
			Result = true;
		} catch (IOException e2) {
		}
		return Result;
	}

	// 存储缓存到文件
	public static boolean SaveCacheToFile(String fileName, final HashMap<String, String> cache) {
		// The map is written as a single object, so a loader must read exactly one object and cast
		// it back to a HashMap; both classes pass the load filter.
		boolean result = false;
		if (cache != null && fileName != null && fileName.length() != 0) {
			result = SaveCacheToFile(fileName, new OnSaveCacheListener() {
				@Override
				public void onSaveCache(ObjectOutputStream sourceObjObj) {
					try {
						sourceObjObj.writeObject(cache);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return result;
	}

	// 设置焦点并打开输入
	public static void SetFoucs(Context sContext, EditText inputctrl, boolean bIsInput) {
		// Focus is set first so that the soft keyboard attaches to this field.
		inputctrl.setFocusable(true);
		inputctrl.requestFocus();
		if (bIsInput) {
			InputMethodManager imm = (InputMethodManager) sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInputFromWindow switches the keyboard's shown state rather than only
			// showing it.
			imm.toggleSoftInputFromWindow(inputctrl.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	// 数值转换sp值为px
	public static int SpToPx(Context sContext, float SpValue) {
		// Like DpToPx, but sp also applies the user's font scale before truncating.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SpValue,
				sContext.getResources().getDisplayMetrics());
	}

	// 普通字符串转换成Base64字符串[UNicode]
	public static String StrToBase64(String sSourceStr) {
		// A null string gives ""; the UTF-16LE bytes are what Base64ToStr(String) decodes.
		String sResult;
		try {
			if (sSourceStr == null) {
				sResult = "";
			} else {
				sResult = Base64.encode(sSourceStr.getBytes("UTF-16LE"));
			}
			return sResult;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	// 普通字符串转换成Base64字符串
	public static String StrToBase64(String sSourceStr, String charsetName) {
		String sResult;
		try {
			if (sSourceStr == null) {
				sResult = "";
			} else {
				// A null charset uses the platform default; an unknown charset name returns ""
				// through the IOException branch.
				if (charsetName != null)
					sResult = Base64.encode(sSourceStr.getBytes(charsetName));
				else
					sResult = Base64.encode(sSourceStr.getBytes());
			}
			return sResult;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	// 转换字符串为日期
	@SuppressLint("SimpleDateFormat")
	public static Date StrToDate(String dateStr, String dateformat) {
		Date Result;
		// Parses in the default time zone; on any failure, including null input, the epoch Date(0)
		// is returned as a marker value.
		SimpleDateFormat imageFormat = new SimpleDateFormat(dateformat);
		try {
			Result = imageFormat.parse(dateStr);
		} catch (Exception e) {
			Result = new Date(0);
		}
		return Result;
	}

	// java转pascal
	public static byte[] StrToPascalStrByte(String inputStr) {
		byte[] EncodeBuffer = null;
		try {
			// Same GB2312 byte form as CompressDataToStr but uncompressed; this is the byte form
			// used by CalSessionByte and reversed by PascalStrByteToStr.
			EncodeBuffer = new String(inputStr.getBytes("GB2312"), "ISO-8859-1").getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return EncodeBuffer;
	}

	// 字符串转换成Unicode编码格式
	public static String StrToUnicodeBase64(String sSourceStr) {
		String sResult = null;
		// Null or empty input gives ""; an unsupported charset leaves null.
		if (sSourceStr == null || sSourceStr.length() == 0)
			sResult = "";
		else {
			try {
				byte[] mBytes = sSourceStr.getBytes("UTF-16LE");
				// Swaps each byte pair, turning UTF-16LE into big-endian order, e.g. 'A' goes from
				// 41 00 to 00 41 before encoding.
				for (int i = 0; i < mBytes.length; i += 2) {
					byte mCh = mBytes[i];
					mBytes[i] = mBytes[i + 1];
					mBytes[i + 1] = mCh;
				}
				sResult = Base64.encode(mBytes);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return sResult;
	}

	// Unix整型日期转换成系统日期
	public static Date UnixIntToDate(long TimeStamp) throws ParseException {
		Date Result;
		// Goes Unix value to Base date value to text to Date, so it inherits
		// PascalDateTimeToDate's format rules and ParseException.
		double PascalTime = Base.UnixToDateTime(TimeStamp);
		Result = PascalDateTimeToDate(PascalTime);

		return Result;
	}

	// 文件写入
	public static boolean WriteFile(String sFileName, byte[] aBuffer) {
		boolean Result = false;
		try {
			// Creates the parent folder first; for a bare file name getParent() is null, and
			// CreateDir absorbs the resulting exception.
			CreateDir(new File(sFileName).getParent());
			FileOutputStream outStream = new FileOutputStream(sFileName);
			outStream.write(aBuffer);
			outStream.close(); // 记得关闭输出流
			Result = true;
		} catch (Exception e) {
		}
		return Result;
	}

	// 转换字节为Hex格式的字符串;iLength：显示字符的长度
	public static String byteToHex(byte b, int iLength) {
		String sResult;
		// Masking with 0xFF maps negative bytes to 0 to 255, e.g. (byte) -1 gives "ff"; zeros are
		// added on the left up to iLength and longer results are never cut.
		sResult = Integer.toHexString(b & 0xFF);
		if (sResult.length() < iLength) {
			int iCount = iLength - sResult.length();
			for (int i = 0; i < iCount; i++) {
				sResult = "0" + sResult;
			}
		}
		return sResult;
	}

	// 设置TextView文字颜色
	public static int calcTextColor(int sSourceColor) {
		// Plain RGB average with alpha ignored: an average below 100 counts as dark and gets white
		// text, e.g. (50, 60, 70) averages 60 and gives white.
		int avgValue = (Color.red(sSourceColor) + Color.green(sSourceColor) + Color.blue(sSourceColor)) / 3;
		return avgValue < 100 ? Color.WHITE : Color.BLACK;
	}

	// 检测指定包名的应用程序是否在系统存在
	public static boolean checkAPK(Context context, String packageName) {
		boolean Result = false;
		try {
			if (!TextUtils.isEmpty(packageName)) {
				// An unknown package throws NameNotFoundException, which becomes false.
				PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
				if (pi != null)
					Result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return Result;
	}

	// 日期天的对比
	public static boolean cmpTimeDay(long day1, long day2) {
		return cmpTimeDay(new Date(day1), new Date(day2));
	}

	// 日期天的对比
	public static boolean cmpTimeDay(Date date1, Date date2) {
		// Compares calendar fields in the default time zone, so two instants a minute apart across
		// local midnight count as different days.
		Calendar acalendar = Calendar.getInstance();
		acalendar.setTimeInMillis(date1.getTime());
		int year1 = acalendar.get(Calendar.YEAR);
		int month1 = acalendar.get(Calendar.MONTH);
		int day1 = acalendar.get(Calendar.DAY_OF_MONTH);

		acalendar.setTimeInMillis(date2.getTime());
		int year2 = acalendar.get(Calendar.YEAR);
		int month2 = acalendar.get(Calendar.MONTH);
		int day2 = acalendar.get(Calendar.DAY_OF_MONTH);

		return year1 == year2 && month1 == month2 && day1 == day2;
	}

	// 日期小时的对比
	public static boolean cmpTimeHours(long day1, long day2) {
		return cmpTimeHours(new Date(day1), new Date(day2));
	}

	// 日期小时的对比
	public static boolean cmpTimeHours(Date date1, Date date2) {
		// Same day and same hour of day in the default time zone; seconds and minutes are ignored.
		Calendar acalendar = Calendar.getInstance();
		acalendar.setTimeInMillis(date1.getTime());
		Calendar acalendar2 = Calendar.getInstance();
		acalendar2.setTimeInMillis(date2.getTime());

		return acalendar.get(Calendar.YEAR) == acalendar2.get(Calendar.YEAR)
				&& acalendar.get(Calendar.MONTH) == acalendar2.get(Calendar.MONTH)
				&& acalendar.get(Calendar.DAY_OF_MONTH) == acalendar2.get(Calendar.DAY_OF_MONTH)
				&& acalendar.get(Calendar.HOUR_OF_DAY) == acalendar2.get(Calendar.HOUR_OF_DAY);
	}

	// 日期分钟的对比
	public static boolean cmpTimeMinute(long day1, long day2) {
		return cmpTimeMinute(new Date(day1), new Date(day2));
	}

	// 日期分钟的对比
	public static boolean cmpTimeMinute(Date date1, Date date2) {
		Calendar acalendar = Calendar.getInstance();
		acalendar.setTimeInMillis(date1.getTime());
		Calendar acalendar2 = Calendar.getInstance();
		acalendar2.setTimeInMillis(date2.getTime());

		return acalendar.get(Calendar.YEAR) == acalendar2.get(Calendar.YEAR)
				&& acalendar.get(Calendar.MONTH) == acalendar2.get(Calendar.MONTH)
				&& acalendar.get(Calendar.DAY_OF_MONTH) == acalendar2.get(Calendar.DAY_OF_MONTH)
				&& acalendar.get(Calendar.HOUR_OF_DAY) == acalendar2.get(Calendar.HOUR_OF_DAY)
				&& acalendar.get(Calendar.MINUTE) == acalendar2.get(Calendar.MINUTE);
	}

	// 日期月的对比
	public static boolean cmpTimeMonth(long day1, long day2) {
		return cmpTimeMonth(new Date(day1), new Date(day2));
	}

	// 日期月的对比
	public static boolean cmpTimeMonth(Date date1, Date date2) {
		// One Calendar is reused, so each date's fields are read before the next setTimeInMillis.
		Calendar acalendar = Calendar.getInstance();
		acalendar.setTimeInMillis(date1.getTime());
		int year1 = acalendar.get(Calendar.YEAR);
		int month1 = acalendar.get(Calendar.MONTH);

		acalendar.setTimeInMillis(date2.getTime());
		int year2 = acalendar.get(Calendar.YEAR);
		int month2 = acalendar.get(Calendar.MONTH);

		return year1 == year2 && month1 == month2;
	}

	// 日期年的对比
	public static boolean cmpTimeYear(long day1, long day2) {
		return cmpTimeYear(new Date(day1), new Date(day2));
	}

	// 日期年的对比
	public static boolean cmpTimeYear(Date date1, Date date2) {
		Calendar acalendar = Calendar.getInstance();
		acalendar.setTimeInMillis(date1.getTime());
		int year1 = acalendar.get(Calendar.YEAR);

		acalendar.setTimeInMillis(date2.getTime());
		int year2 = acalendar.get(Calendar.YEAR);

		return year1 == year2;
	}

	// 修改颜色值的色调RGB值范围(0-255)
	public static int colorBrightness(int color, int brightness) {
		int Result = color;
		// 128 is the neutral value: the offset is half the distance from it, e.g. brightness 200
		// adds 36 to every channel and 0 subtracts 64.
		int iInValue = (brightness - 128) / 2;
		// Brightness 127 to 129 gives offset 0 through integer division, returning the colour
		// unchanged with its alpha; any other value forces alpha to 255.
		if (iInValue != 0) {
			int red = Color.red(color) + iInValue;
			int green = Color.green(color) + iInValue;
			int blue = Color.blue(color) + iInValue;
			if (red < 0)
				red = 0;
			else if (red > 255)
				red = 255;
			if (green < 0)
				green = 0;
			else if (green > 255)
				green = 255;
			if (blue < 0)
				blue = 0;
			else if (blue > 255)
				blue = 255;
			Result = Color.argb(255, red, green, blue);
		}
		return Result;
	}

	// 检测网络是否连接
	public static boolean existNetConnect(Context sContext) {
		try {
			ConnectivityManager connectivity;
			// A null context falls back to the app context held by ContextCommon.
			if (sContext == null)
				connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			else
				connectivity = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// Both isConnected() and the CONNECTED state must hold; any exception gives
					// false.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	// 检测WiFi是否连接
	public static boolean existWifiConnect(Context sContext) {
		boolean Result = false;
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager) sContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A device without Wi-Fi can return null here; the resulting exception is caught and
			// gives false.
			Result = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} catch (Exception e) {
		}
		return Result;
	}

	// 判断目录是否存在
	public static boolean existsDir(String sPath) {
		boolean Result = false;
		try {
			File mFile = new File(sPath);
			if (mFile.exists() && mFile.isDirectory())
				Result = true;
		} catch (Exception e) {
		}
		return Result;
	}

	// 判断目录是否存在(而且目录测试包含文件或者目录)
	public static boolean existsDirNotEmpty(String sPath) {
		boolean Result = false;
		try {
			File mFile = new File(sPath);
			if (mFile.exists() && mFile.isDirectory()) {
				// listFiles returns null on an I/O error; the exception that follows is caught and
				// gives false.
				File[] files = mFile.listFiles();
				if (files.length > 0)
					Result = true;
			}
		} catch (Exception e) {
		}
		return Result;
	}

	// 判断文件是否存在
	public static boolean existsFile(String sFileName) {
		boolean Result = false;
		try {
			File mFile = new File(sFileName);
			// True for files and folders alike.
			Result = mFile.exists();
		} catch (Exception e) {
		}
		return Result;
	}

	// 获取指定包名应用程序的APK图标
	public static Drawable getAPKIcon(Context context, String packageName) {
		Drawable Result = null;
		PackageManager pm = context.getPackageManager();
		// Scans every installed package for an exact name match; null when none matches.
		List<PackageInfo> infos = pm.getInstalledPackages(0);
		for (int i = 0; i < infos.size(); i++) {
			PackageInfo info = infos.get(i);
			if (info.packageName.equals(packageName)) {
				Result = info.applicationInfo.loadIcon(pm);
				break;
			}
		}
		return Result;
	}

	// 获取应用上下文
	public static Context getApplicationContext() {
		// Depends on ContextCommon having been set up first, so every method that calls this fails
		// or falls back before then.
		return ContextCommon.getInstance();
	}

	// 获取缓存目录
	public static String getCachePath() {
		// Uses "gxt" as the top folder on external storage.
		return getCachePath("gxt");
	}

	// 获取缓存目录
	public static String getCachePath(String CardDir) {
		String sAppName = GetAppName(getApplicationContext());
		// File drops the trailing slash, so one is added back; with storage root /sdcard and app
		// segment "demo" the result is "/sdcard/gxt/demo/".
		String sPath = GetCardDir(CardDir + "/" + sAppName + "/");
		return sPath + "/";
	}

	public static String getCityInfoFromStr(String str) {
		String sResult = null;
		int startIndex = 0;
		int endCityIndex = -1;
		int endProIndex = -1;
		// 自治区匹配时的截取偏移
		int cutIndex = -1;
		// 从文本信息中获取城市信息[指定长度的文本]
		endCityIndex = str.indexOf("市");
		if (endCityIndex < 0)
			endCityIndex = str.indexOf("县");
		else {
			// When a "镇" appears no more than one position after the first "市", the end marker
			// moves to the first "县" instead.
			if (str.indexOf("镇") > 0 && endCityIndex + 1 >= str.indexOf("镇")) {
				endCityIndex = str.indexOf("县");
			}
		}
		if (endCityIndex >= 0) {
			// 匹配省份
			startIndex = str.indexOf("省");
			// With no "省", a "州" that lies at least two characters before the end marker acts as
			// the start marker.
			if (startIndex < 0) {
				endProIndex = str.indexOf("州");
				if (endProIndex > startIndex && endProIndex < endCityIndex - 1)
					startIndex = endProIndex;
				else
					endProIndex = -1;
			}
			if (startIndex < 0) {
				// Region fallback: the first listed region name found in the text is cut off, and
				// the text and end index are shifted to match.
				for (String value : exCityName) {
					cutIndex = str.indexOf(value);
					if (cutIndex >= 0) {

						// 截取文本

						if (endCityIndex - value.length() > 1) {
							str = str.substring(cutIndex + value.length());
							endCityIndex -= value.length() - 1;
						} else
							cutIndex = 0;

						endProIndex = str.indexOf("(");
						if (endProIndex < endCityIndex - value.length()) {
							if (endProIndex >= 0)
								str = str.substring(endProIndex + 1);
							cutIndex += endProIndex;
						}
						break;
					}
				}
				// startIndex 1 marks the region path, which takes the text from its start rather
				// than after a marker.
				startIndex = 1;
			} else {
				if (endProIndex == -1) {
					// After a "省", a later "州" set at least two characters before the end marker
					// becomes the start, e.g. "云南省红河州蒙自市" gives "蒙自市".
					endProIndex = str.indexOf("州", startIndex);
					if (endProIndex > startIndex && endProIndex < endCityIndex - 1)
						startIndex = endProIndex;
				}
			}
			// Only text between a start marker and the end marker is returned, end included, e.g.
			// "浙江省杭州市西湖区" has 省 at 2 and 市 at 5, giving "杭州市".
			if (startIndex > 0 && startIndex < endCityIndex) {
				if (startIndex == 1)
					sResult = str.substring(0, endCityIndex - cutIndex);
				else
					sResult = str.substring(startIndex + 1, endCityIndex + 1);
				sResult = sResult.replace("(", "");
			}

		}
		return sResult;
	}

	// 格式化时间字符串
	public static String getDate() {
		// Current local time as hours and minutes on a 24-hour clock, e.g. "09:05".
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		return str;
	}

	// 两个时间相减获取天数
	public static int getDateDays(long date2, long date1) {
		// Absolute difference in whole 24-hour periods, rounded down, e.g. 36 hours gives 1;
		// argument order does not matter.
		long diff = Math.abs(date2 - date1) / 1000 / 60 / 60 / 24;
		return (int) diff;
	}

	// 两个时间相减获取天数
	public static int getDateDays(Date date2, Date date1) {
		long diff = Math.abs(date2.getTime() - date1.getTime()) / 1000 / 60 / 60 / 24;
		return (int) diff;
	}

	// 获取两个日期之间的日期差
	public static int getDateGapDays(Date date1, Date date2) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date1.getTime()); // local day numbers since 1970
		// Adding each instant's local zone and daylight offsets before dividing gives a local day
		// number, so 23:00 and 01:00 the next day differ by 1 though only 2 hours apart.
		long day1 = (date1.getTime() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86400000L;
		calendar.setTimeInMillis(date2.getTime());
		long day2 = (date2.getTime() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86400000L;
		return (int) Math.abs(day1 - day2);
	}

	// 两个时间相减获取小时数
	public static int getDateHours(long date2, long date1) {
		// Whole hours of absolute difference, rounded down.
		long diff = Math.abs(date2 - date1) / 1000 / 60 / 60;
		return (int) diff;
	}

	// 两个时间相减获取毫秒
	public static long getDateMillSecond(long date2, long date1) {
		long diff = Math.abs(date2 - date1);
		return diff;
	}

	// 两个时间相减获取毫秒
	public static long getDateMillSecond(Date date2, Date date1) {
		long diff = Math.abs(date2.getTime() - date1.getTime());
		return diff;
	}

	// 两个时间相减获取秒
	public static int getDateSecond(long date2, long date1) {
		// Whole seconds of absolute difference; a gap over about 68 years exceeds the int range.
		long diff = Math.abs(date2 - date1) / 1000;
		return (int) diff;
	}

	// 两个时间相减获取秒
	public static int getDateSecond(Date date2, Date date1) {
		long diff = Math.abs(date2.getTime() - date1.getTime()) / 1000;
		return (int) diff;
	}

	// 日期增加天数
	public static Date getDateTime(Date currDateTime, int days) {
		Date fDate = new Date();
		// Casting to long before multiplying keeps the product from overflowing int: 25 days is
		// 2,160,000,000 ms, above the int maximum.
		long lIntervals = (long) days * 1000 * 60 * 60 * 24;
		fDate.setTime(currDateTime.getTime() + lIntervals);
		return fDate;
	}

	// 获取目录下所有文件
	public static ArrayList<String> getFiles(String filePath, String subStr) {
		ArrayList<String> Result = null;
		File file = new File(filePath);
		// Null when the path is not a readable folder or has no entries.
		if (file.list() == null || file.list().length == 0)
			return Result;

		String[] tempList = file.list();
		Result = new ArrayList<String>();
		File readFile;
		// Walks the names from last to first, so the list comes back in reverse of File.list
		// order; subfolders are skipped.
		for (int i = tempList.length - 1; i >= 0; i--) {
			readFile = new File(filePath + "/" + tempList[i]);
			if (readFile.isFile()) {
				if (subStr == null || subStr.length() == 0)
					Result.add(readFile.getName());
				else {
					// Filters by plain substring match on the file name, case-sensitive.
					if (readFile.getName().indexOf(subStr) > -1) {
						Result.add(readFile.getName());
					}
				}
			}
		}
		return Result;
	}

	// 取得字体行高
	public static int getFontHeight(float fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// From the top of the tallest glyph to the bottom of the descent, rounded up, plus 2 px of
		// padding.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	// 从本地资源中获取文字信息
	public static String getFromAssets(Context sContext, String fileName) {
		String Result;
		try {
			InputStreamReader inputReader = new InputStreamReader(sContext.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			Result = "";
			// readLine drops line breaks, so lines are joined with no separator; decoding uses the
			// platform default charset.
			while ((line = bufReader.readLine()) != null)
				Result += line;
		} catch (Exception e) {
			e.printStackTrace();
			Result = null;
		}
		return Result;
	}

	// 根据压缩包内的相对路径取得目标文件(必要时创建上级目录)
	public static File getRealFileName(String baseDir, String entryName) {
		// Every segment but the last becomes a folder, created when missing; each segment is
		// re-read from ISO-8859-1 bytes as GB2312.
		String[] dirs = entryName.split("/");
		File parent = new File(baseDir);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				parent = new File(parent, getStr8859ToGB2312(dirs[i]));
			}
			if (!parent.exists())
				parent.mkdirs();
			return new File(parent, getStr8859ToGB2312(dirs[dirs.length - 1]));
		}
		return new File(parent, getStr8859ToGB2312(entryName));
	}

	// 取得屏幕的信息[高度]
	public static int getScreenHeight(Window sWindow) {
		DisplayMetrics dm = new DisplayMetrics();
		// Pixel size of the default display as the WindowManager reports it, which can leave out
		// system bars.
		sWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	// 获取屏幕的高度(dp值)
	public static int getScreenHeightAsDp(Context sContext) {
		DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
		// Pixels divided by density and rounded to the nearest whole dp.
		return (int) (dm.heightPixels / dm.density + 0.5f);
	}

	// 取得屏幕的信息[更小的边]
	public static int getScreenMinSize(Window sWindow) {
		DisplayMetrics dm = new DisplayMetrics();
		sWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The smaller of height and width, which is the same in either orientation.
		return dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
	}

	// 取得当前屏幕是横屏还是竖屏
	public static int getScreenOrientation() {
		// Returns Configuration.orientation, or 0, the undefined value, when no app context exists
		// yet.
		if (getApplicationContext() != null)
			return getApplicationContext().getResources().getConfiguration().orientation;
		else
			return 0;
	}

	// 取得屏幕的信息[宽度]
	public static int getScreenWidth(Window sWindow) {
		DisplayMetrics dm = new DisplayMetrics();
		sWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	// 获取屏幕的宽度(dp值)
	public static int getScreenWidthAsDp(Context sContext) {
		DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels / dm.density + 0.5f);
	}

	// 转换8859_1为GB2312(解决文件路径的中文、韩文、日文出现乱码)
	private static String getStr8859ToGB2312(String fileName) {
		String Result = fileName;
		try {
			// On an unsupported charset the name is returned as given.
			Result = new String(fileName.getBytes("8859_1"), "GB2312");
		} catch (UnsupportedEncodingException e) {
		}
		return Result;
	}

	// 获取星期几
	public static String getWeekOfDate(long DateTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateTime);

		// DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives an index 0 to 6 into weekDays.
		int iWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (iWeek < 0)
			iWeek = 0;
		return weekDays[iWeek];
	}

	// 获取星期几
	public static String getWeekOfDate(Date dt) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);

		// 获取是一周的第几天
		int iWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (iWeek < 0)
			iWeek = 0;
		return weekDays[iWeek];
	}

	// 仅仅支持16进制的整数类型转换
	public static int hexToInt(String srcValue, int defValue) {
		try {
			// Plain hex digits only: "ff" gives 255, while "0xff", null or anything beyond the int
			// range such as "ffffffff" returns defValue.
			defValue = Integer.parseInt(srcValue, 16);
		} catch (Exception e) {
		}
		return defValue;
	}

	// 仅仅支持16进制的整数类型转换
	public static long hexToInt(String srcValue, long defValue) {
		try {
			// The long overload is chosen by passing a long default, e.g. hexToInt("ffffffff", 0L)
			// gives 4294967295.
			defValue = Long.parseLong(srcValue, 16);
		} catch (Exception e) {
		}
		return defValue;
	}

	// 将文件转成byte字节流[Writer]
	public static byte[] inputStream2bytes(InputStream in) throws Exception {
		// Starts at BUFFER_SIZE and grows to at least twice its size or to what is needed, copying
		// the bytes read so far.
		byte[] sbuffer = new byte[BUFFER_SIZE];
		byte[] bytes = null;
		int total = 0;
		int length = in.available();
		// Reads only what available() reports and stops when it reports 0, so the result holds the
		// bytes the stream says are ready.
		while (length > 0) {
			try {
				if (total + length > sbuffer.length) {
					byte[] grown = new byte[Math.max(sbuffer.length * 2, total + length)];
					System.arraycopy(sbuffer, 0, grown, 0, total);
					sbuffer = grown;
				}
				int lread = in.read(sbuffer, total, length);
				total += lread;
			} catch (Exception e) {
				break;
			}
			length = in.available();
		}
		// Trims the working buffer to the bytes actually read.
		bytes = new byte[total];
		System.arraycopy(sbuffer, 0, bytes, 0, total);
		return bytes;
	}

	// 安装apk
	public static boolean installAPK(Context context, String apk) {
		boolean Result = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The installer reads the package through the app's FileProvider (a file:// address is
			// refused from Android 7 on), so apk must lie in the app's files folder.
			intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
					new File(apk)), "application/vnd.android.package-archive");
			// Grants the installer read access to the content URI for this intent only.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
			Result = true;
		} catch (Exception e) {
		}
		return Result;
	}

	// 转换int为Hex格式的字符串;iLength：显示字符的长度
	public static String intToHex(int i, int iLength) {
		String sResult;
		// Negative values give all eight hex digits, e.g. -1 gives "ffffffff"; shorter results are
		// zero-padded to iLength.
		sResult = Integer.toHexString(i);
		if (sResult.length() < iLength) {
			int iCount = iLength - sResult.length();
			for (int j = 0; j < iCount; j++) {
				sResult = "0" + sResult;
			}
		}
		return sResult;
	}

	// 关闭指定程序包名下的进程
	public static void killProcess(Context context) {
		if (context != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
			for (int i = 0, l = list.size(); i < l; i++) {
				// Kills every running process whose name equals the package name, the app's main
				// process included.
				if (list.get(i).processName.equals(context.getPackageName())) {
					android.os.Process.killProcess(list.get(i).pid);// kill掉对应pid和processName的进程
				}
			}
		}
	}

	// 提取字符串中的电话号码
	public static String pickPhone(String sContent, boolean isReturnFirst) {
		Matcher matcher = patternphone.matcher(sContent);
		if (isReturnFirst) {
			// Returns the first match or "" when there is none.
			if (matcher.find())
				return matcher.group();
			return "";
		} else {
			StringBuffer buffer = new StringBuffer(64);
			while (matcher.find()) {
				buffer.append(matcher.group()).append(",");
			}
			int length = buffer.length();
			if (length > 0) {
				// Removes the trailing comma; with no matches the result is "".
				buffer.deleteCharAt(length - 1);
			}
			return buffer.toString();
		}
	}

	// 获取字符串的电话号码或者座机号码
	public static String pickTelOrPhone(String sContent) {
		// 提取座机号码与電話號碼
		Matcher matcher = pattern.matcher(sContent + " a");
		// Collects every mobile or landline match, comma-separated, in the order found.
		StringBuffer buffer = new StringBuffer(64);
		while (matcher.find()) {
			buffer.append(matcher.group()).append(",");
		}

		int length = buffer.length();
		if (length > 0) {
			buffer.deleteCharAt(length - 1);
		}
		return buffer.toString();
	}

	// 保存bitmap到本地磁盘文件上
	public static void saveBitmapToJPEG(Bitmap bitmap, String filePath) {
		// Uses quality 90 on the 0 to 100 JPEG scale.
		saveBitmapToJPEG(bitmap, filePath, 90);
	}

	// 保存bitmap到本地磁盘文件上
	public static void saveBitmapToJPEG(Bitmap bitmap, String filePath, int quality) {
		try {
			File file = new File(filePath);
			// Any existing file is removed before writing; failures are only printed.
			if (file.exists())
				file.delete();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 发送短信方法一:发送一条短信
	// 返回是否已交给系统发送
	public static boolean sendSMS(Context sContext, String sPhoneNumber, String sSendSMS, Class<?> sCls) {
		try {
			Intent mIntent = new Intent(sContext, sCls);
			// The pending intent opens sCls when the system reports the message as sent;
			// FLAG_IMMUTABLE stops receivers from changing it.
			PendingIntent mPI = PendingIntent.getActivity(sContext, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(sPhoneNumber, null, sSendSMS, mPI, null);
			return true;
		} catch (Exception e) {
			// Send errors are shown as a toast before false is returned.
			DisplayToast(sContext, e.getMessage());
			return false;
		}
	}

	// 发送短信方法二:对于系统里装有多个短信发送器来说，可以弹出短信发送界面，供用户选择
	public static void sendSmsMsg(Context sContext, String sPhoneNumber, String sSendMsg) {
		try {
			// Opens a compose screen addressed to the number, with the text in the sms_body extra,
			// so the user confirms the send.
			Uri uri = Uri.parse("smsto:" + sPhoneNumber);
			Intent mIntent = new Intent(Intent.ACTION_SENDTO, uri);
			mIntent.putExtra("sms_body", sSendMsg);
			sContext.startActivity(mIntent);
		} catch (Exception e) {
			DisplayToast(sContext, e.getMessage());
		}
	}

	// 转换整数为Hex格式的字符串;iLength：显示字符的长度
	public static String shortToHex(int i, int iLength) {
		String sResult;
		sResult = Integer.toHexString(0xffff & i);
		if (sResult.length() < iLength) {
			int iCount = iLength - sResult.length();
			for (int j = 0; j < iCount; j++) {
				sResult = "0" + sResult;
			}
		}
		return sResult;
	}

	// 启动相关APK
	public static boolean startAPK(Context context, String packageName) {
		boolean Result = false;
		PackageManager pm = context.getPackageManager();
		// Scans installed packages for an exact match before launching its launcher activity.
		List<PackageInfo> infos = pm.getInstalledPackages(0);
		for (int i = 0; i < infos.size(); i++) {
			PackageInfo info = infos.get(i);
			if (info.packageName.equals(packageName)) {
				context.startActivity(pm.getLaunchIntentForPackage(packageName));
				Result = true;
				break;
			}
		}
		return Result;
	}

	// 打开电话拨号
	public static void startDial(Context sContext, String phoneNumber) {
		try {
			// ACTION_CALL places the call at once and needs the CALL_PHONE permission; a refusal
			// shows up as a toast.
			Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
			sContext.startActivity(dialIntent);
		} catch (Exception e) {
			DisplayToast(sContext, e.getMessage());
		}
	}

	// 判断字符串是否是座机号码或者电话號碼
	public static boolean strIsTel(String content) {
		boolean Result = true;
		if (content == null || content.length() == 0)
			Result = false;
		else {
			int iChar;
			int iDigitCount;
			int iLength;
			boolean bIsChar;
			iLength = content.length();
			iDigitCount = 0;
			// Start positions run only while at least 7 characters remain; from each one the loop
			// counts the run of ASCII digits up to the first other character.
			for (int i = 0; i < iLength - 6; i++) {
				iDigitCount = 0;
				bIsChar = false;
				for (int j = i; j < iLength; j++) {
					iChar = content.charAt(j);
					switch (iChar) {
					case '0':
						iDigitCount++;
						break;
					case '1':
						iDigitCount++;
						break;
					case '2':
						iDigitCount++;
						break;
					case '3':
						iDigitCount++;
						break;
					case '4':
						iDigitCount++;
						break;
					case '5':
						iDigitCount++;
						break;
					case '6':
						iDigitCount++;
						break;
					case '7':
						iDigitCount++;
						break;
					case '8':
						iDigitCount++;
						break;
					case '9':
						iDigitCount++;
						break;
					default:
						bIsChar = true;
						break;
					}
					if (bIsChar)
						break;
				}
				// Stops at the first run of 7 or more digits, e.g. "tel:1234567" finds one
				// starting at index 4; strings shorter than 7 characters are never scanned and
				// give false.
				if (iDigitCount >= 7)
					break;
			}
			if (iDigitCount < 7)
				Result = false;
		}
		return Result;
	}

	// 转换数字为双精度浮点类型
	public static double strToDouble(String srcValue, double defValue) {
		try {
			// Null, empty or badly formed text returns defValue.
			defValue = Double.valueOf(srcValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	// 转换数字为浮点类型
	public static float strToFloat(String srcValue, float defValue) {
		try {
			defValue = Float.valueOf(srcValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	// 转换数字为整型类型
	public static int strToInt(String srcValue, int defValue) {
		try {
			// Accepts decimal text with an optional sign only; anything else, or a value outside
			// the int range, returns defValue.
			defValue = Integer.valueOf(srcValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	// 转换数字为长整形类型
	public static long strToInt(String srcValue, long defValue) {
		try {
			// Picked over the int overload by passing a long default, e.g. strToInt("5", 0L).
			defValue = Long.valueOf(srcValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	// 解压zip文件到指定目录
	public static int upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zf.entries();
		byte[] buf = new byte[1024];
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Each entry name is checked before anything is written for it, so a bad name stops
			// extraction with the zip closed; earlier entries stay on disk.
			if (!isRelativeEntryName(entry.getName())) {
				zf.close();
				throw new ZipException("Invalid zip entry name: " + entry.getName());
			}
			if (entry.isDirectory()) {
				// Directory entries are joined to folderPath by plain string concatenation, so
				// folderPath must end with "/"; mkdir creates one level only.
				String dirName = getStr8859ToGB2312(folderPath + entry.getName());
				new File(dirName).mkdir();
				continue;
			}
			// File entries go through getRealFileName, which creates any missing parent folders.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath, entry.getName())));
			InputStream in = new BufferedInputStream(zf.getInputStream(entry));
			int readLen;
			while ((readLen = in.read(buf, 0, 1024)) != -1) {
				out.write(buf, 0, readLen);
			}
			in.close();
			out.close();
		}
		zf.close();
		// Always 0 on success; failures are reported by exceptions.
		return 0;
	}

	// 压缩包内的路径必须是相对路径且不能包含上级目录
	private static boolean isRelativeEntryName(String entryName) {
		// Rejects null names and absolute ones starting with "/".
		if (entryName == null || entryName.startsWith("/"))
			return false;
		for (String part : entryName.split("/")) {
			// Only a whole ".." segment is refused, e.g. "a/../b" is rejected while "a/..b"
			// passes.
			if ("..".equals(part))
				return false;
		}
		return true;
	}

	/*
	 * 当前日期格式化
	 */
	public static class MsgDate {
		/**
		 * Same output as the outer getDate: the current local time as "HH:mm".
		 */
		public static String getDate() {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String str = formatter.format(curDate);
			return str;
		}

		// 格式化今日期(中文格式)
		public static String getDateCN() {
			// Current local time with Chinese date markers and two spaces before the time.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String str = formatter.format(curDate);
			return str;
		}

		// 格式化今日期（英文格式[标准]）
		public static String getDateEN() {
			// Current local time as "yyyy-MM-dd HH:mm:ss", e.g. "2020-03-04 05:06:07" for that
			// moment.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			return formatter.format(curDate);
		}
	}

	/*
	 * 缓存数据定义的参数信息
	 */
	// 加载缓存的函数
	public static interface OnLoadCacheListener {
		// 加载缓存[对象流]
		public void onLoadCache(ObjectInputStream sourceObjObj);
	}

	// 存储缓存的函数
	public static interface OnSaveCacheListener {
		// 存储缓存[对象流]
		public void onSaveCache(ObjectOutputStream sourceObjObj);
	}
}
