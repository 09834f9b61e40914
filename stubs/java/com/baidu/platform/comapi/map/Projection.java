// Stand-in for the Baidu map SDK (no registry serves it): turns map points into view pixels.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
	/** Pixel position of the point in the map view; a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);
}
