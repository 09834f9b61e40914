/*
 * Static facade that merges a GPS source and a base-station (cell) source into one location
 * provider, with all of its state shared process-wide. InitLocaction must run first to create both
 * sources; StartGPS then registers a GPS listener whose updates set the State code and are
 * forwarded to the callback registered through setOnLocationChanged. getLocation prefers a recent
 * GPS fix and otherwise falls back to the base station, using getIng as a re-entry flag and
 * lastLocation as the cached answer. FinalizeLocation releases both sources and resets State to 0.
 */
package gxt.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import java.util.Date;

public class YxdLocation {

    /**
     * Context from the last InitLocaction call with a non-null context; getTerminalNumber passes
     * it to the base-station helper.
     */
    public static Context context = null;
    /**
     * 获取GPS方式
     */
    private static YxdLocationGps Gps = null;
    /**
     * 基站定位
     */
    private static YxdLocationBasestation BaseStation = null;
    /**
     * gps或者基站变化的时候调用的函数
     */
    private static INotifyEvent CallBack_LocationChanged = null;

    /**
     * Status code read by getState and turned into text by getStateInfo: 0 not initialised, 2 init
     * ok, 4 init failed, 5/6 GPS start failed/ok, 7 paused, and 3/8/9 set from GPS updates.
     */
    private static int State = 0;

    /**
     * 0 means idle, 1 means getLocation is running, 2 means it is waiting for a base-station
     * callback; any non-zero value makes getLocation return lastLocation at once.
     */
    private static int getIng = 0;

    /**
     * Last position handed out, returned while another lookup is in progress.
     */
    private static Location lastLocation = null;

    /**
     * 获取定位的方式<br>
     * 0:GPS定位<br>
     * 1:基站定位
     */
    public static int LocMode = 0;

    /**
     * Refreshed by onLocationChanged on every GPS callback, including callbacks without a fix.
     */
    public static java.util.Date LastLocation = new Date(); // 最后一次位置更新时间

    /**
     * 0 makes base-station lookups use getLocationInfo; any other value uses getLocation.
     */
    public static int BaseStationMode = 0;
    /**
     * Passed to every base-station query; when false, getLocation clears getIng itself instead of
     * waiting for the base-station callback.
     */
    public static boolean Async = true;

    /**
     * 释放对象占有的资源，该函数在对象被回收之前被系统自动调用
     */
    public static void FinalizeLocation() {
        // The GPS listener is removed before the reference is dropped, so no updates keep
        // arriving.
        if (Gps != null) {
            Gps.closeGPSLocation();
            Gps = null;
        }
        if (BaseStation != null) {
            // The callback is detached and getIng is reset, so a base-station request that was in
            // progress cannot leave getLocation stuck returning the cached value.
            BaseStation.setOnLocationChanged(null);
            BaseStation = null;
            getIng = 0;
        }
        State = 0;
    }

    /**
     * 初始化定位对象
     *
     * @return 初始化是否成功
     */
    public static boolean InitLocaction(android.content.Context v_context) {
        boolean ret = false;
        if (v_context != null) {
            context = v_context;
            try {
                // Existing sources are reused, so a second call only replaces context; this first
                // callback is later replaced by the one installed in getLocation.
                if (BaseStation == null) {
                    BaseStation = new YxdLocationBasestation(v_context);
                    BaseStation.setOnLocationChanged(new INotifyEvent() {
                        @Override
                        public void exec(Object event) {
                            // 基站变化成功后回调
                            LocMode = 1;
                            if (CallBack_LocationChanged != null) {
                                CallBack_LocationChanged.exec(event);
                            }
                        }
                    });
                }
                if (Gps == null) {
                    Gps = new YxdLocationGps(v_context);
                }
                // A thrown exception skips this, leaving State 4 and showing its message as a
                // toast.
                State = 2;
                ret = true;

            } catch (Exception e) {
                State = 4;
                MsgCommon.DisplayToast(v_context, e.getMessage());
            }

        }
        return ret;
    }

    /**
     * Only unregisters the listener; the Gps object is kept, so StartGPS can reopen it.
     */
    public static void PasueGPS() {
        if (Gps != null) {
            Gps.closeGPSLocation();
            State = 7;
        }
    }

    /**
     * 启动GPS
     *
     * @return 是否启动成功
     */
    public static boolean StartGPS() {
        boolean ret = false;

        // A missing Gps or a disabled GPS provider gives State 5 without attempting to open.
        if (Gps != null && Gps.getGPSSettings()) {
            try {
                // 打开gps功能
                ret = Gps.openGPSLocation(new INotifyEvent() {
                    @Override
                    public void exec(Object event) {
                        // gps变化的时候进入
                        YxdLocation.LocMode = 0;
                        // Only exact Location instances are passed on; anything else is reported
                        // as null, which onLocationChanged treats as a lost fix.
                        if (event != null && event.getClass() == Location.class) {
                            onLocationChanged((Location) event);
                        } else {
                            onLocationChanged(null);
                        }
                    }
                });
                if (ret) {
                    State = 6;
                } else {
                    State = 5;
                }
            } catch (Exception gpsException) {
                State = 5;
            }
        } else {
            State = 5;
        }

        return ret;
    }

    public static boolean existGpsOpen() {
        return Gps != null ? Gps.getGPSSettings() : false;
    }

    public static YxdLocationBasestation getBaseStation() {
        return BaseStation;
    }

    /**
     * Queries the base station directly, with the method chosen by BaseStationMode, without
     * touching getIng or lastLocation.
     */
    public static Location getBaseStationLocation(boolean userNet) {
        Location location = null;
        if (BaseStation != null) {
            YxdLocationInfo info = null;
            if (YxdLocation.BaseStationMode == 0) {
                info = BaseStation.getLocationInfo(Async);
            } else {
                info = BaseStation.getLocation(Async);
            }
            if (info != null) {
                location = info.toLocation();
            }
        }
        return location;
    }

    /**
     * Gives the first cell of the last base-station result, or null when there is no result or the
     * list is empty.
     */
    public static YxdLocationInfo.CellIDInfo getCellInfo() {
        if (BaseStation != null && BaseStation.LocationInfo != null && BaseStation.LocationInfo.infoList != null && BaseStation.LocationInfo.infoList.size() > 0) {
            return BaseStation.LocationInfo.infoList.get(0);
        }
        return null;
    }

    public static YxdLocationGps getGps() {
        return Gps;
    }

    public static Location getGpsLocation() {
        return Gps != null ? Gps.getLocation() : null;
    }

    /**
     * 获取当前的经纬度
     */
    public static Location getLocation() {
        // A fresh GPS fix is returned directly; otherwise the base station is queried, and a stale
        // GPS fix is only the fallback.
        Location location = null;
        Location result = null;
        // Re-entry guard: while a lookup is running or awaiting its callback, callers get the
        // cached position.
        if (getIng != 0) {
            return YxdLocation.lastLocation;
        } else {
            getIng = 1;
        }
        try {
            // gps定位
            if (Gps != null) {
                location = Gps.getLocation();
                if (location != null) {
                    // Example: a fix stamped 700 s ago gives 700 > 600, so it moves to result and
                    // location becomes null, forcing a base-station query; abs also treats fixes
                    // dated in the future as stale.
                    if (Math.abs(location.getTime() - new Date().getTime()) / 1000 > 600) {
                        //超过600秒没有更新位置，基站定位无结果时仍返回该位置
                        result = location;
                        location = null;
                    }
                } else {
                    YxdLocation.LocMode = 0;
                }
            }
            if (location == null && BaseStation != null) {
                // 基站定位
                BaseStation.setOnLocationChanged(new INotifyEvent() {

                    @Override
                    public void exec(Object event) {
                        LocMode = 1;
                        try {
                            if (BaseStation.LocationInfo != null) {
                                lastLocation = BaseStation.LocationInfo.toLocation();
                            }
                            if (CallBack_LocationChanged != null) {
                                CallBack_LocationChanged.exec(event);
                            }
                        } finally {
                            getIng = 0;
                        }
                    }
                });

                // Marks the wait for the callback; in async mode getIng stays 2 until that
                // callback fires.
                getIng = 2;
                LocMode = 1;
                YxdLocationInfo info = null;
                if (YxdLocation.BaseStationMode == 0) {
                    info = BaseStation.getLocationInfo(Async);
                } else {
                    info = BaseStation.getLocation(Async);
                }

                // A null answer keeps the stale GPS fix in result, or null if there was none.
                if (info != null) {
                    result = info.toLocation();

                }
            } else {
                result = location;
            }
        } finally {
            // getIng is still 1 only when no base-station query was made; in synchronous mode it
            // is cleared even after a query.
            if (getIng == 1 || !Async) {
                getIng = 0;
            }
            // A fresh GPS fix is cached even if an exception ended the lookup early.
            if (location != null) {
                YxdLocation.lastLocation = location;
            }
        }
        if (result != null) {
            YxdLocation.lastLocation = result;
        }
        return result;
    }

    public static INotifyEvent getOnLocationChanged() {
        return CallBack_LocationChanged;
    }

    public static int getState() {
        return State;
    }

    public static String getStateInfo() {
        int ret = 0;
        ret = State;
        switch (ret) {
            case -1:
                return "未打开GPS功能";

            case 0:
                return "未初始化定位服务";

            case 1:
                return "正在初始化定位服务";

            case 2:
                return "初始化定位服务成功";

            case 3:
                return "正在定位中...";

            case 4:
                return "定位服务初始化失败";

            case 5:
                return "开启GPS失败";

            case 6:
                return "开启GPS成功";

            case 7:
                return "暂停GPS服务";

            case 8:
                // Calling this method can change State: continuous locating with a GPS fix older
                // than 60 s is downgraded to State 3.
                if (Gps.isLocTimeOut()) {
                    State = 3;
                    return "正在定位中...";
                }
                return "正在连续定位...";

            case 9:
                return "已经停止定位";

            default:
                return "未知";
        }
    }

    public static String getTerminalNumber() {
        return YxdLocationBasestation.getTerminalNumber(context);
    }

    /**
     * Null after continuous locating (8) means stopped (9); any other null means still locating
     * (3); a fix means continuous locating (8).
     */
    private static void onLocationChanged(Location loc) {
        if (State == 8 && loc == null) {
            State = 9;
        } else if (loc == null) {
            State = 3;
        } else {
            State = 8;
        }

        LastLocation = new Date();
        if (CallBack_LocationChanged != null) {
            CallBack_LocationChanged.exec(loc);
        }
    }

    /**
     * The dialog is built on act, and Gps.context is switched to act so that the positive button
     * starts the settings screen from it; nothing happens when Gps is null.
     */
    public static void openGPSSettings(android.content.Context act) {
        if (Gps != null) {
            Gps.context = act;
            new AlertDialog.Builder(act).setTitle("请打开GPS").setMessage("点击确定在位置设置中打开GPS")
                    .setPositiveButton("确定",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Gps.openGPSSettings();
                                }
                            })
                    .setNegativeButton("取消", null).create().show();
        }
    }

    /**
     * Stores the given position as the base-station result; ignored before initialisation.
     */
    public static void setBaseStationLocation(Location loc) {
        if (BaseStation != null) {
            BaseStation.setLocation(loc);
        }
    }

    public static void setOnLocationChanged(INotifyEvent value) {
        CallBack_LocationChanged = value;

    }

    /**
     * Because every field is static, collecting any instance releases the shared GPS and
     * base-station sources.
     */
    @Override
    protected void finalize() {
        FinalizeLocation();
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
