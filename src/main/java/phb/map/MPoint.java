/*
 * GeoPoint subclass storing coordinates as integer microdegrees, with factories from degrees,
 * other GeoPoints and Android Locations, and conversion into Baidu's coordinate system. The
 * synchronous converter picks the source system by an int code; the callback variant runs the same
 * conversion through YxdExecBase and passes the result to the supplied callback.
 */
package phb.map;

import android.location.Location;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;
import gxt.common.YxdExecBase;
import gxt.common.YxdSyncExecObj;

import phb.data.PtConfig;

public class MPoint extends GeoPoint {
	public MPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}

	public Location toLocation(){
		// Copies only latitude and longitude into a Location with an empty provider name.
		Location l = new Location("");
		l.setLatitude(getLatitude());
		l.setLongitude(getLongitude());
		return l;
	}

	public static MPoint from(Location l){
		// A null Location falls back to the configured point when both its coordinates are
		// positive, otherwise to a fixed default coordinate.
		return l != null  ?  new MPoint((int)(l.getLatitude() * 1e6),(int)(l.getLongitude() * 1e6)) 
				: (PtConfig.Config != null && PtConfig.Config.latitude > 0 && PtConfig.Config.longitude > 0) ? 
						from(PtConfig.Config.latitude, PtConfig.Config.longitude) :  
							from(39.915000915527344, 116.40399932861328);
	}
	
	public static MPoint from(double lat, double lng)
	{
		// The int cast truncates toward zero past the sixth decimal, e.g. 31.2345678 becomes
		// 31234567 microdegrees.
		return new MPoint((int)(lat * 1e6),(int)(lng * 1e6));
	}
	
	public static MPoint from(GeoPoint point)
	{
		return new MPoint(point.getLatitudeE6(), point.getLongitudeE6());
	}
	
	public double getLatitude(){
		return getLatitudeE6()/1e6d;
	}
	public double getLongitude(){
		return getLongitudeE6()/1e6d;
	}
	
	// 转换为标准坐标(WGS84)，当前不做转换，直接返回原坐标
	public static MPoint convertBaidu09CoordToWGS84(MPoint mPt) {
		return mPt;
	}

	//转换为百度地图偏转坐标(BaiduCoord)
	public static MPoint convertToBaidu09Coord(MPoint mPt, int coordType) {
		MPoint pt = null;
		// Code 0 treats the input as WGS84 and 1 as GCJ-02; any other code returns the same
		// instance unconverted.
		switch (coordType) {
		case 0:
			pt = from(CoordinateConvert.fromWgs84ToBaidu(mPt));
			break;
		case 1:		
			pt = from(CoordinateConvert.fromGcjToBaidu(mPt));
			break;
		default:
			pt = mPt;
			break;
		}
		return pt;
	}
	
	public static MPoint convertToBaidu09Coord(GeoPoint geoPt, int coordType) {
		return convertToBaidu09Coord(MPoint.from(geoPt), coordType);
	}
	
	public static void convertToBaidu09Coord(final MPoint geoPt, final int coordType, final INotifyEvent callback) {
		YxdSyncExecObj execObj = new YxdSyncExecObj();
		// execproc stores the converted point in the exec object's result and CallBack hands that
		// result to callback; both skip a null callback or sender.
		execObj.execproc = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (callback == null || sender == null) return;
				if (sender.getClass() == YxdSyncExecObj.class) {
					((YxdSyncExecObj) sender).result = convertToBaidu09Coord(geoPt, coordType);
				}
		}
		};
		execObj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (callback == null || sender == null) return;
				if (sender.getClass() == YxdSyncExecObj.class) {
					callback.exec(((YxdSyncExecObj) sender).result);
				}
			}
		};		
		YxdExecBase.ExecuteRequest(null, execObj, 0);
	}
}
