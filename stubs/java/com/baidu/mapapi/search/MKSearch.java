// Stand-in for Baidu's search server (no registry serves the SDK, and the server is out of reach):
// answers poiSearchNearBy and reverseGeocode from the place list in stubs/poi.txt (path overridable
// with -Dstub.poi=FILE), through the MKSearchListener callbacks posted to the main thread.
// Each line of the file: lat, lng, name, address, phone, post code, tags, separated by tabs.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MKSearch {
	/** The error a search that found nothing reports. */
	private static final int NOT_FOUND = 100;
	private static int pageCapacity = 10;
	private MKSearchListener listener;

	/** A place of the data file with its tags. */
	private static class Place {
		MKPoiInfo info = new MKPoiInfo();
		String tags;
	}

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public void destory() {
		listener = null;
	}

	public static void setPoiPageCapacity(int n) {
		pageCapacity = n;
	}

	/** Raises onGetAddrResult with the address of the nearest place, or (null, 100) when there is none. */
	public int reverseGeocode(GeoPoint pt) {
		Place nearest = null;
		for (Place p : places()) {
			if (nearest == null || DistanceUtil.getDistance(pt, p.info.pt) < DistanceUtil.getDistance(pt, nearest.info.pt))
				nearest = p;
		}
		final MKAddrInfo addr = nearest == null ? null : new MKAddrInfo();
		if (addr != null) addr.strAddr = nearest.info.address;
		post(() -> listener.onGetAddrResult(addr, addr == null ? NOT_FOUND : 0));
		return 0;
	}

	/**
	 * Raises onGetPoiResult with the places within radius metres whose name or tags contain one of
	 * the keywords (separated by commas or spaces), nearest first, at most the page capacity;
	 * (null, 100) when there is none.
	 */
	public int poiSearchNearBy(String key, final GeoPoint centre, int radius) {
		String[] words = key == null ? new String[0] : key.split("[,，\\s]+");
		ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
		for (Place p : places()) {
			if (DistanceUtil.getDistance(centre, p.info.pt) > radius) continue;
			for (String w : words) {
				if (w.length() > 0 && (p.info.name.contains(w) || p.tags.contains(w))) {
					found.add(p.info);
					break;
				}
			}
		}
		found.sort(Comparator.comparingDouble(i -> DistanceUtil.getDistance(centre, i.pt)));
		while (found.size() > pageCapacity) found.remove(found.size() - 1);
		final MKPoiResult res = found.isEmpty() ? null : new MKPoiResult(found);
		post(() -> listener.onGetPoiResult(res, 0, res == null ? NOT_FOUND : 0));
		return 0;
	}

	private void post(final Runnable r) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) r.run();
		});
	}

	private static List<Place> places() {
		List<Place> list = new ArrayList<Place>();
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("stub.poi", "stubs/poi.txt")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return list;
		}
		for (String line : lines) {
			String[] f = line.split("\t", -1);
			if (line.startsWith("#") || f.length < 7) continue;
			Place p = new Place();
			p.info.pt = new GeoPoint((int) (Double.parseDouble(f[0]) * 1e6), (int) (Double.parseDouble(f[1]) * 1e6));
			p.info.name = f[2];
			p.info.address = f[3];
			p.info.phoneNum = f[4];
			p.info.postCode = f[5];
			p.tags = f[6];
			list.add(p);
		}
		return list;
	}
}
