/*
 * Declares the Java side of a native client as static native methods whose bodies come from a
 * native library that this class never loads itself, so some other code must load it before the
 * first call here or the call fails with UnsatisfiedLinkError. The methods cover user login,
 * search setup and paging, result reading, message sending, location and site lookups, error text,
 * and date-time conversion. The synchronized methods all lock FmpClientC.class, so at most one of
 * them runs at a time.
 */
package com.cyderia.cet;

public final class FmpClientC {

		public native static void FmpcInit(Object contextCxt);
		public native static void FmpcSetSvr(String newSvr);
		public native static int FmpcUserLevel();
		public native static int FmpcUserDays();
		public native static String FmpcUserIdent();
		public native static int FmpcUserSite();
		public native static String FmpcUserTel();
		/**
		 * The lock serializes login with the search, item-detail and message calls. The
		 * unsynchronized getters, such as FmpcResultCount and FmpcResultItem, take no lock and can
		 * run while one of those calls is in progress.
		 */
		public native static synchronized int  FmpcUserLogin(String AUserName,  String AUserPass);
		public native static int FmpcResultReset();
		public native static int FmpcResultCount();
		public native static int FmpcResultVisualCount();
		public native static int FmpcResultMerge();
		/**
		 * The index is handed straight to native code. No range check is made on the Java side
		 * against FmpcResultCount or FmpcResultVisualCount.
		 */
		public native static String[] FmpcResultItem(int i);
		public native static synchronized String[] FmpcResultItemTelR(int i);
		public native static synchronized String FmpcResultItemUser(String enTel);
		public native static synchronized int FmpcSearchSetSite(int  AMsgSite);
		public native static synchronized int FmpcSearchSetAdv(int  ATimeOfDaysAgo,  int  AMsgSite,  boolean  AMyTelSite,  String  ATels,  String  AKeyword);
		public native static synchronized int FmpcSearchSetFast(int  ATimeOfDaysAgo,  boolean  AMyTelSite,  String  AKeyword);
		public native static synchronized int FmpcSearchMore();
		public native static synchronized int FmpcSearchRequery();
		public native static synchronized int FmpcPutMsgV( int  AMsgSite,  int  ALocId,  int  ATradeResource,  String  ASourceTel,  String  ASourceName,  String  ASourceFleet,  String  AFromTel,  String  AFromName,  String  ATime,  String  ATitle,  String  AContent,  String  ACarTel,  boolean  AVoiceMode);
		public native static int FmpcAgentSite();
		public native static String FmpcAgentTel();
		public native static String[] TelStrToArray(String ATelStr);
		public native static String[] ResStrGetArray(String enTelRStr);
		public native static int LocToMsgSite(int ALocId);
		public native static String[] LocGetChildren(String AParentLocName); 
		public native static int LocNameToId(String AName);
		public native static String LocIdToName(int  AId);
		public native static String[] MsgSiteGetChildren(String AParentMsgSiteName);
		public native static int MsgSiteNameToId(String  AMsgSiteName);
		public native static String MsgSiteIdToName(int  AId);
		public native static int ErrIsOutdated(int  AErrCode);
		public native static String ErrMsg(int  AErrCode);
		/**
		 * The double returned here is the same value type that DateTimeToUnix, DateTimeToStr and
		 * DateTimeToString accept and that UnixToDateTime returns. The long from DateTimeToUnix is
		 * the only other time representation these methods use.
		 */
		public native static double EncodeDateTime(int  AYear,  int  AMonth,  int  ADay,  int  AHour,  int  AMin,  int  ASec,   int  AMSec);
		public native static long DateTimeToUnix(double  ADateTime);
		public native static double UnixToDateTime(long  AUnixTime);
		public native static String DateTimeToStr(double  ADateTime);
		public native static String DateTimeToString(String  AFormat,  double  ADateTime);

}
