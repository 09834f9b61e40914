/*
 * Holds one base-station query result: the list of observed cells and a single resolved position.
 * setLocation copies an Android Location into the position, and toLocation converts it back with
 * an empty provider name.
 */
package gxt.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义Location对象，用于处理基站位置定位
 *
 */
public final class YxdLocationInfo {

    public List<CellIDInfo> infoList = new ArrayList<CellIDInfo>();
    public SItude station = new SItude();

    public YxdLocationInfo() {
    }

    /**
     * 设置经纬度
     */
    public void setLocation(Location location) {
        // Null resets the position to a fresh record rather than null, so toLocation then returns
        // latitude 0, longitude 0 and time 0.
        if (location == null) {
            this.station = new SItude();
        } else {
            if (this.station == null) {
                this.station = new SItude();
            }
            this.station.latitude = location.getLatitude();// 设置纬度 double
            this.station.longitude = location.getLongitude();// 设置经度 double
            this.station.accuracy = location.getAccuracy(); // 精确位置
            this.station.time = location.getTime();
        }
    }

    public Location toLocation() {
        Location location = null;
        // station is null only if it was set to null from outside, since every path here assigns a
        // record.
        if (station != null) {
            location = new Location("");
            location.setLatitude(station.latitude);
            location.setLongitude(station.longitude);
            location.setAccuracy(station.accuracy);
            location.setTime(station.time);
        }
        return location;
    }

    /**
     * 经纬度纪录
     *
     */
    public static class SItude {
        public double latitude; // 纬度
        public double longitude; // 经度
        public float accuracy; // 精确度
        public String address = null; // 地址
        public String region = null; // 县
        public String city = null;// 城市
        /**
         * Fix time in milliseconds, copied to and from Location.getTime.
         */
        public long time = 0;
    }

    /**
     * 基站位置纪录
     */
    public static class CellIDInfo {
        public int cellId; // 基站id
        public int LAC; // 网络id
        public int MCC; // 国家代码或地区代码 中国460
        public int MNC; // 移动网络号码
        public String TYPE; // 网络类型
        /**
         * Integer.MAX_VALUE marks that no coordinate is known for the cell.
         */
        public int LAT = Integer.MAX_VALUE; //上传基站的纬度位置
        public int LNG = Integer.MAX_VALUE;  //上传基站的经度位置
    }

}
