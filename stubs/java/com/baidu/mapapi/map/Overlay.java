// Stand-in for the Baidu map SDK (no registry serves it): a layer of the map; MapView draws each
// layer in list order and hands taps to them.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Overlay {
	/** Draws the layer on the map (plain shapes). */
	abstract void draw(Canvas canvas, MapView mapView, Paint paint);

	/** A tap at view pixel (x, y); true when the layer took it. */
	boolean tap(float x, float y, MapView mapView) {
		return false;
	}
}
