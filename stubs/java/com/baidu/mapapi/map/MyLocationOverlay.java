// Stand-in for the Baidu map SDK (no registry serves it): the device-position layer, drawn as a
// blue dot at the LocationData it was given (the object is read at each draw).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public boolean enableCompass() {
		return true;
	}

	@Override
	void draw(Canvas canvas, MapView mapView, Paint paint) {
		// Only the point is drawn here; the SDK also shows the accuracy circle and heading from
		// this data.
		if (data == null || (data.latitude == 0 && data.longitude == 0)) return;
		Point p = mapView.getProjection().toPixels(
				new GeoPoint((int) (data.latitude * 1e6), (int) (data.longitude * 1e6)), null);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
