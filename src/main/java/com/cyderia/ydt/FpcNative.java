/*
 * Exposes an expression evaluator and date-time conversions from the native library commonnative.
 * The static initializer loads that library when the class is first initialized, so a missing
 * library fails on first use.
 */
package com.cyderia.ydt;

public final class FpcNative {

	  static {
		  System.loadLibrary("commonnative");
	  }
	public native static String CalcExp(String AExp);
 
	public native static double EncodeDateTime(int  AYear,  int  AMonth,  int  ADay,  int  AHour,  int  AMin,  int  ASec,   int  AMSec);
	public native static long DateTimeToUnix(double  ADateTime);
	public native static double UnixToDateTime(long  AUnixTime);
	public native static String DateTimeToStr(double AdoleTime);
	public native static String DateTimeToString(String  AFormat,  double  ADateTime);
	

}
