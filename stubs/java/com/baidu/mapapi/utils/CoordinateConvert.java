// Stand-in for the Baidu map SDK (no registry serves it): converts WGS-84 and GCJ-02 points to
// Baidu's BD-09 with the published offset formulas (points outside China get no GCJ offset).
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordinateConvert {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double XPI = Math.PI * 3000.0 / 180.0;

	public static GeoPoint fromWgs84ToBaidu(GeoPoint p) {
		return fromGcjToBaidu(wgsToGcj(p));
	}

	public static GeoPoint fromGcjToBaidu(GeoPoint p) {
		double x = p.getLongitudeE6() / 1e6, y = p.getLatitudeE6() / 1e6;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * XPI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * XPI);
		return point(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	private static GeoPoint wgsToGcj(GeoPoint p) {
		double lat = p.getLatitudeE6() / 1e6, lng = p.getLongitudeE6() / 1e6;
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return p;
		double dLat = offsetLat(lng - 105.0, lat - 35.0), dLng = offsetLng(lng - 105.0, lat - 35.0);
		double radLat = Math.toRadians(lat);
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return point(lat + dLat, lng + dLng);
	}

	private static double offsetLat(double x, double y) {
		double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return r;
	}

	private static double offsetLng(double x, double y) {
		double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return r;
	}

	private static GeoPoint point(double lat, double lng) {
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}
}
