// Stand-in for the Baidu map SDK (no registry serves it): the places a POI search found.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
	}

	/**
	 * Only the list here; the SDK's result also reports page counts and the page index.
	 */
	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}
}
