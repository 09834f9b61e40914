/*
 * Reads the serving cell's identifiers from TelephonyManager into an LBMLocInfo. The country and
 * network codes are parsed from the network operator string. The area code and cell id come from a
 * GSM or CDMA cell location, chosen by the caller's PhoneType. Missing or unusable input returns
 * null instead of a partially filled object.
 */
package TorlaLin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * 获取MNC、MCC、LAC、CID
 * 移动   460 00,02,04,07
 * 联通   460 01,06,09
 * 电信   460 03,05,12
 */
public class GLGetLBMInfo {

    //网络提供商类型
    public enum PhoneType {
        yidong,     //移动
        liantong,   //联通
        dianxing,   //电信
        Error
    }

    //LBM位置信息对象，分别为国家、运营商、基站区域、基站id
    public static class LBMLocInfo {
        public int MCC;     //移动国别标识 中国为460
        public int MNC;     //移动网号 中国移动为00 中国联通为01
        public int LAC;     //基站区域码
        public int CID;     //基站标志码
    }

    private static final String TAG = "GSMCellLocationActivity";
    /*获取LBM信息*/
    public static LBMLocInfo Get(Context context,PhoneType phonetype){
        LBMLocInfo result = new LBMLocInfo();
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 返回移动网络运营商的MCC+MNC(移动网络代码)
        String operator = mTelephonyManager.getNetworkOperator();
        // At least four characters are needed because the first three are the country code and the
        // rest is the network code. For example, "12305" gives MCC 123 and MNC 5, since parseInt
        // drops the leading zero. Non-digit characters throw NumberFormatException.
        if (operator == null || operator.length() <= 3) {
            return null;
        }
        // 移动国别标识 中国为460
        int mcc = Integer.parseInt(operator.substring(0, 3));
        // 移动网号 中国移动为00 中国联通为01
        int mnc = Integer.parseInt(operator.substring(3));
        /**
         * 移动
         * MCC 460        国别标识
         * MNC 00,02,04   运营商编号
         * LAC 0 - 65535  数据网络地区码
         * Cell 0 - 65535 基站ID            GsmCellLocation.getCid()
         *
         * 电信
         * MCC 460        国别标识
         * MNC 03,05,12   运营商变化
         * BID 0 - 65535  基站ID
         * SID 0 - 32767  Cell所在区域号    CdmaCellLocation.getNetworkId()
         *
         * 联通
         * MCC 460        国别标识
         * MNC 01,06,09   运营商变化
         * LAC 0 - 65535  数据网络地区码
         * Cell 0 - 65535 基站ID            GsmCellLocation.getCid()
         *
         * 判断网络提供商并获取基站号
         */
        int LAC,CID;
        // The caller's PhoneType chooses the cast, not the device. If the device reports the other
        // kind of cell location, the cast throws ClassCastException, and a null phonetype throws
        // NullPointerException at this switch.
        switch (phonetype) {
            case yidong:
            case liantong:
                GsmCellLocation location = (GsmCellLocation) mTelephonyManager.getCellLocation();
                if (location == null) {
                    return null;
                }
                 // 数据网络地区码
                LAC = location.getLac();
                // 基站ID
                CID = location.getCid();
                break;
            case dianxing:
                CdmaCellLocation cdmaLocation = (CdmaCellLocation)mTelephonyManager.getCellLocation();
                if (cdmaLocation == null) {
                    return null;
                }
                // For CDMA, the network id fills LAC and the base station id divided by 16 fills
                // CID. With integer division, a station id of 100 gives 6.
                LAC = cdmaLocation.getNetworkId();
                CID = cdmaLocation.getBaseStationId() / 16;
                break;
            default:
                // Error, the only remaining constant, returns null.
                return null;
        }
        result.MCC = mcc;
        result.MNC = mnc;
        result.LAC = LAC;
        result.CID = CID;
        return result;
    }
}
