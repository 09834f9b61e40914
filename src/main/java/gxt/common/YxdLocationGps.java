/*
 * Wraps the Android LocationManager as a listener-based fix source. openGPSLocation removes any
 * earlier listener and registers a new one on the best enabled provider for fine accuracy at low
 * power, with a minimum interval of 2000 ms. Each fix is stored in mobileLocation and passed to
 * the callback, and disabling the provider clears the fix and passes null. getLocation and
 * isLocTimeOut read the cached fix; the manager is fetched lazily from context.
 */
package gxt.common;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * GPS定位实现类
 */
public class YxdLocationGps {

    /**
     * Fetched lazily by getGPSSettings or openGPSLocation.
     */
    private android.location.LocationManager locManager;
    private Location mobileLocation;
    /**
     * Receives each fix, or null when the provider is disabled.
     */
    private INotifyEvent CallBack_LocationChanged = null;
    private android.location.LocationListener mListener;
    public android.content.Context context;

    public YxdLocationGps(android.content.Context v_context) {
        context = v_context;
    }

    /**
     * 关闭GPS定位
     */
    public void closeGPSLocation() {
        // Does nothing before the first successful open; the cached fix is kept.
        if (locManager != null && mListener != null) {
            locManager.removeUpdates(mListener);
        }
    }

    /**
     * 获取GPS开启状态
     *
     * @return gps是否正常开启
     */
    public boolean getGPSSettings() {
        // Requires a non-null context on the first call.
        if (locManager == null) {
            locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Checks only the GPS provider, although openGPSLocation may register with a different
        // best provider.
        return locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

    }

    public Location getLocation() {
        return mobileLocation;

    }

    public INotifyEvent getOnLocationChanged() {
        return CallBack_LocationChanged;
    }

    /**
     * Uses a default limit of 60 seconds.
     */
    public boolean isLocTimeOut() {
        return this.isLocTimeOut(60);
    }

    /**
     * 位置是否持续过超时
     *
     * @param timeOut 超时秒数
     * @return 是否超时
     */
    public boolean isLocTimeOut(int timeOut) {
        // Having no fix yet counts as not timed out.
        if (mobileLocation != null && MsgCommon.getDateSecond(System.currentTimeMillis(), mobileLocation.getTime()) > timeOut) {
            return true;
        }
        return false;
    }

    /**
     * 打开GPS，进入此功能需先打开位置服务
     *
     * @return 是否打开成功
     */
    public boolean openGPSLocation() {
        boolean ret = false;
        try {
            // Removes any previous listener first, so repeated calls never leave two listeners
            // registered.
            closeGPSLocation();

            if (this.context == null) {
                return false;
            }

            if (locManager == null) {
                locManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }

            // Fails when the GPS provider is disabled, even if other providers are enabled.
            if (!getGPSSettings()) {
                return false;
            }

            mListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // The fix is cached before the callback runs, so the callback can read it
                    // through getLocation.
                    mobileLocation = location;
                    if (CallBack_LocationChanged != null) {
                        CallBack_LocationChanged.exec(mobileLocation);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    mobileLocation = null;
                    if (CallBack_LocationChanged != null) {
                        CallBack_LocationChanged.exec(null);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

            };

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            // Only enabled providers are considered; updates are requested every 2000 ms with no
            // minimum distance.
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // 得到最佳位置提供者
            String bestProve = locManager.getBestProvider(criteria, true);
            // 变换后，监听位置提供者

            locManager.requestLocationUpdates(bestProve, 2000, 0, mListener);

            // Reached only if the registration did not throw; any exception is swallowed and false
            // is returned.
            ret = true;

        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * 打开GPS，进入此功能需先打开位置服务
     *
     * @param v_OnLocationChanged 定位时回调函数
     * @return 是否打开成功
     */
    public boolean openGPSLocation(INotifyEvent v_OnLocationChanged) {
        // The callback is stored before opening, so the first fix already reaches it.
        CallBack_LocationChanged = v_OnLocationChanged;

        return openGPSLocation();

    }

    /**
     * 打开位置服务设置窗体
     */
    public void openGPSSettings() {
        // 进入位置服务设置窗体
        final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Uses whatever context is current, which YxdLocation.openGPSSettings replaces with the
        // dialog's context.
        context.startActivity(intent);
    }

    public void setOnLocationChanged(INotifyEvent v_IOnLocationChanged) {
        CallBack_LocationChanged = v_IOnLocationChanged;
    }
}
