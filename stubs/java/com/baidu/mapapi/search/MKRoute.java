// Stand-in for the Baidu map SDK (no registry serves it): a route built from given points, which
// RouteOverlay draws.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {
	private GeoPoint start, end;
	private GeoPoint[] points = new GeoPoint[0];

	public void customizeRoute(GeoPoint start, GeoPoint end, GeoPoint[] points) {
		this.start = start;
		this.end = end;
		this.points = points.clone();
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}

	public GeoPoint[] getPoints() {
		return points;
	}
}
