// Stand-in for the Baidu map SDK (no registry serves it): moves and zooms a MapView (levels 3 to
// 19); animateTo moves at once.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint pt) {
		if (pt == null) return;
		view.center = new GeoPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
		view.refresh();
	}

	public void animateTo(GeoPoint pt) {
		setCenter(pt);
	}

	public float setZoom(float level) {
		view.zoom = Math.max(3, Math.min(19, level));
		view.refresh();
		return view.zoom;
	}

	public boolean zoomIn() {
		float z = view.zoom;
		return setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		float z = view.zoom;
		return setZoom(z - 1) != z;
	}

	/**
	 * Ignored here, so taps always reach the overlays, whereas the SDK can turn map clicks off.
	 */
	public void enableClick(boolean on) {
	}
}
