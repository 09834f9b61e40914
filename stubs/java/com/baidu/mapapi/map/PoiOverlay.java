// Stand-in for the Baidu map SDK (no registry serves it): a marker layer for search results, one
// item per MKPoiInfo in the order given.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKPoiInfo;

import java.util.ArrayList;

public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		// No marker picture here, so results show as red dots, not the SDK's POI icons.
		super(null, mapView);
	}

	public void setData(ArrayList<MKPoiInfo> data) {
		removeAll();
		pois = data != null ? data : new ArrayList<MKPoiInfo>();
		for (MKPoiInfo p : pois) addItem(new OverlayItem(p.pt, p.name, p.address));
	}

	public MKPoiInfo getPoi(int i) {
		return pois.get(i);
	}

	@Override
	protected boolean onTap(int i) {
		return false;
	}
}
