// Stand-in for the Baidu map SDK (no registry serves it): a layer of markers, each drawn as the
// layer's marker picture standing on its point (red dots when there is none); a tap on a marker
// calls onTap(index), any other tap onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private static final int DOT = 10;
	protected MapView mMapView;
	private final Drawable marker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mMapView = mapView;
		marker = defaultMarker;
	}

	/** An item already in the layer is not added twice, so tap indices stay those of the adds. */
	public void addItem(Item item) {
		if (!items.contains(item)) items.add(item);
	}

	public boolean removeItem(Item item) {
		return items.remove(item);
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	public int size() {
		return items.size();
	}

	protected Item createItem(int i) {
		return items.get(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}

	@Override
	void draw(Canvas canvas, MapView mapView, Paint paint) {
		paint.setColor(Color.RED);
		for (Item item : items) {
			if (item.getPoint() == null) continue;
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (marker == null) {
				canvas.drawCircle(p.x, p.y, DOT, paint);
				continue;
			}
			// Every marker is forced to 20 by 20 pixels with its bottom centre on the point, where
			// the SDK draws the picture at its own size.
			marker.setBounds(p.x - DOT, p.y - 2 * DOT, p.x + DOT, p.y);
			marker.draw(canvas);
		}
	}

	@Override
	boolean tap(float x, float y, MapView mapView) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getPoint() == null) continue;
			Point p = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			// A hit is a fixed 40-pixel square round the point, tried from the last-added item
			// back, not the marker picture's bounds as in the SDK.
			if (Math.abs(p.x - x) <= DOT * 2 && Math.abs(p.y - y) <= DOT * 2 && onTap(i)) return true;
		}
		return onTap(mapView.fromPixels((int) x, (int) y), mapView);
	}
}
