// Stand-in for Baidu's search server (no registry serves the SDK, and the server is out of reach):
// answers poiSearchNearBy and reverseGeocode from the place list in stubs/poi.txt (path overridable
// with -Dstub.poi=FILE), reverseGeocode far from every place from the cities of the app's table in
// stubs/web/data/cities.json, through the MKSearchListener callbacks posted to the main thread.
// Each line of the place file: lat, lng, name, address, phone, post code, tags, separated by tabs.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
	/** Metres within which a place answers with its own address. */
	private static final double PLACE_REACH = 5000;
	/** Metres from a city's centre that its name answers for (a prefecture reaches about this far). */
	private static final double CITY_REACH = 100000;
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

	/**
	 * Raises onGetAddrResult with the address of the nearest place within PLACE_REACH, else the
	 * province and city of the nearest city within CITY_REACH, or (null, 100) when there is none.
	 */
	public int reverseGeocode(GeoPoint pt) {
		Place nearest = null;
		for (Place p : places()) {
			if (nearest == null || DistanceUtil.getDistance(pt, p.info.pt) < DistanceUtil.getDistance(pt, nearest.info.pt))
				nearest = p;
		}
		String s = nearest != null && DistanceUtil.getDistance(pt, nearest.info.pt) <= PLACE_REACH ? nearest.info.address : city(pt);
		final MKAddrInfo addr = s == null ? null : new MKAddrInfo();
		if (addr != null) addr.strAddr = s;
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
		// Nearest first, then cut to the page capacity: in this stub only this first page exists,
		// while the SDK reports the total and can serve later pages.
		found.sort(Comparator.comparingDouble(i -> DistanceUtil.getDistance(centre, i.pt)));
		while (found.size() > pageCapacity) found.remove(found.size() - 1);
		final MKPoiResult res = found.isEmpty() ? null : new MKPoiResult(found);
		// The type argument is always 0 here, where the SDK passes a code for the kind of result.
		post(() -> listener.onGetPoiResult(res, 0, res == null ? NOT_FOUND : 0));
		return 0;
	}

	/** "四川省成都市" ("北京市" for a municipality) of the nearest city within CITY_REACH; null when none. */
	private static String city(GeoPoint pt) {
		JSONObject best = null;
		double d = CITY_REACH;
		try {
			for (Object o : JSON.parseArray(new String(Files.readAllBytes(Paths.get("stubs/web/data/cities.json")), StandardCharsets.UTF_8))) {
				JSONObject c = (JSONObject) o;
				double m = DistanceUtil.getDistance(pt, new GeoPoint((int) (c.getDoubleValue("lat") * 1e6), (int) (c.getDoubleValue("lng") * 1e6)));
				if (m <= d) {
					d = m;
					best = c;
				}
			}
		} catch (IOException e) {
			return null;
		}
		if (best == null) return null;
		String prov = best.getString("province"), name = best.getString("name") + "市";
		return prov.equals(name) ? name : prov + name;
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
