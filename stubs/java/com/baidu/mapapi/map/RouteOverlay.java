// Stand-in for the Baidu map SDK (no registry serves it): a route layer, drawn as a line through
// the route's points with its start and end as dots.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class RouteOverlay extends ItemizedOverlay<OverlayItem> {
	private GeoPoint[] points = new GeoPoint[0];

	public RouteOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	public void setData(MKRoute route) {
		removeAll();
		points = route.getPoints();
		addItem(new OverlayItem(route.getStart(), "起点", null));
		addItem(new OverlayItem(route.getEnd(), "终点", null));
	}

	/**
	 * This and setEnMarker are ignored here; start and end stay red dots, where the SDK draws the
	 * given picture.
	 */
	public void setStMarker(Drawable marker) {
	}

	public void setEnMarker(Drawable marker) {
	}

	@Override
	public boolean removeAll() {
		points = new GeoPoint[0];
		return super.removeAll();
	}

	@Override
	void draw(Canvas canvas, MapView mapView, Paint paint) {
		paint.setColor(Color.rgb(30, 60, 200));
		Point last = null;
		for (GeoPoint g : points) {
			Point p = mapView.getProjection().toPixels(g, null);
			if (last != null) canvas.drawLine(last.x, last.y, p.x, p.y, paint);
			last = p;
		}
		super.draw(canvas, mapView, paint);
	}
}
