/*
 * Web stand-in, places: auto.freight-portal.example's mileage between two cities (road distance
 * estimated from their coordinates), g.gpsoo.net/o.jsp (address text for a point),
 * maps.google.cn/maps/geo (address JSON for a point) and www.google.com/loc/json (Gears
 * base-station location). Data: data/cities.json, cells.json. The platform stand-in's LBMP locate
 * calls address() for the place text of a fix.
 */
package stub.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves four place lookups from one switch on host plus path, and every answer is built from the
 * city and cell tables rather than fetched anywhere; address() is the shared step that turns a
 * point into nearest-city text.
 */
public final class Geo {
	/** Roads run longer than the great circle by about this much. */
	private static final double ROAD_FACTOR = 1.2;
	private static final String[] DIRS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

	static WebStub.Reply serve(WebStub.Req q) {
		switch (q.host + q.path) {
		case "auto.freight-portal.example/service/QLC/QueryLiChengJson.asp":
			return mileage(q.get("fromCity"), q.get("toCity"));
		case "g.gpsoo.net/o.jsp": {
			double[] p = point(q.get("i"), true);
			return p == null ? null : WebStub.Reply.text(address(p[0], p[1]), "text/html", UTF_8);
		}
		case "maps.google.cn/maps/geo":
			return WebStub.Reply.json(placemark(q.get("q")));
		case "www.google.com/loc/json":
			return q.method.equals("POST") ? WebStub.Reply.json(gears(JSON.parseObject(new String(q.body, UTF_8)))) : null;
		}
		return null;
	}

	/** An HTML page whose body holds {"fromCity","ToCity","mileage"} (GB2312), or a message for an unknown city. */
	private static WebStub.Reply mileage(String from, String to) {
		JSONObject a = WebStub.city(from), b = WebStub.city(to);
		String body;
		if (a == null || b == null)
			body = "没有找到城市：" + (a == null ? from : to);
		else {
			JSONObject o = new JSONObject(true);
			o.put("fromCity", a.getString("name"));
			o.put("ToCity", b.getString("name"));
			o.put("mileage", String.valueOf(Math.round(WebStub.km(a.getDoubleValue("lat"), a.getDoubleValue("lng"), b) * ROAD_FACTOR)));
			body = o.toJSONString();
		}
		return WebStub.Reply.text("<html><head><title>里程查询</title></head><body>" + body + "</body></html>", "text/html", WebStub.GB2312);
	}

	/** "a,b" as {lat, lng}; lngFirst for gpsoo's "lng,lat". */
	private static double[] point(String s, boolean lngFirst) {
		try {
			String[] p = s.split(",");
			double x = Double.parseDouble(p[0].trim()), y = Double.parseDouble(p[1].trim());
			return lngFirst ? new double[] { y, x } : new double[] { x, y };
		} catch (Exception e) {
			return null;
		}
	}

	/** "广东省广州市，距市中心东北约3.2公里" from the nearest city. */
	public static String address(double lat, double lng) {
		JSONObject c = WebStub.nearestCity(lat, lng);
		String prov = c.getString("province"), name = c.getString("name") + "市";
		double km = WebStub.km(lat, lng, c);
		// The direction from the city centre to the point uses a flat approximation with longitude
		// shrunk by cos(lat): a point due east gives atan2(+, 0) = 90°, and 90 / 45 = 2 picks 东.
		double bearing = Math.toDegrees(Math.atan2((lng - c.getDoubleValue("lng")) * Math.cos(Math.toRadians(lat)), lat - c.getDoubleValue("lat")));
		String dir = DIRS[(int) Math.round((bearing + 360) % 360 / 45) % 8];
		return (prov.equals(name) ? "" : prov) + name + (km < 0.5 ? "市中心" : String.format("，距市中心%s约%.1f公里", dir, km));
	}

	private static JSONObject placemark(String q) {
		double[] p = point(q, false);
		JSONObject o = new JSONObject(true), st = new JSONObject(true);
		o.put("name", q);
		st.put("code", p == null ? 601 : 200);
		st.put("request", "geocode");
		o.put("Status", st);
		if (p != null) {
			JSONObject m = new JSONObject(true);
			m.put("id", "p1");
			m.put("address", address(p[0], p[1]));
			JSONObject pt = new JSONObject();
			pt.put("coordinates", new JSONArray(java.util.List.of(p[1], p[0], 0)));
			m.put("Point", pt);
			o.put("Placemark", new JSONArray(java.util.List.of(m)));
		}
		return o;
	}

	/**
	 * Gears: the towers found in cells.json (by mcc, mnc, lac, cell id), averaged with weight
	 * 1/range; accuracy is the smallest range. Towers not found but in a known area (lac) give the
	 * area's centre at 3000 m. Nothing known gives {}.
	 */
	private static JSONObject gears(JSONObject req) {
		double lat = 0, lng = 0, w = 0, acc = Double.MAX_VALUE;
		JSONArray towers = req == null ? null : req.getJSONArray("cell_towers");
		for (int pass = 0; pass < 2 && w == 0 && towers != null; pass++)
			for (int i = 0; i < towers.size(); i++) {
				JSONObject t = towers.getJSONObject(i);
				int cid = t.getIntValue("cell_id");
				for (JSONObject c : WebStub.rows((JSONArray) WebStub.data("cells")))
					if (c.getIntValue("mcc") == t.getIntValue("mobile_country_code") && c.getIntValue("mnc") == t.getIntValue("mobile_network_code")
							&& c.getIntValue("lac") == t.getIntValue("location_area_code") && (pass == 1 || c.getIntValue("cid") == cid)) {
						double r = pass == 0 ? c.getDoubleValue("range") : 3000;
						lat += c.getDoubleValue("lat") / r;
						lng += c.getDoubleValue("lng") / r;
						w += 1 / r;
						acc = Math.min(acc, r);
					}
			}
		JSONObject o = new JSONObject(true);
		if (w == 0)
			return o;
		JSONObject loc = new JSONObject(true);
		loc.put("latitude", Math.round(lat / w * 1e6) / 1e6);
		loc.put("longitude", Math.round(lng / w * 1e6) / 1e6);
		loc.put("accuracy", acc);
		if (req.getBooleanValue("request_address")) {
			JSONObject c = WebStub.nearestCity(lat / w, lng / w), a = new JSONObject(true);
			a.put("country", "中国");
			a.put("country_code", "CN");
			a.put("region", c.getString("province"));
			a.put("city", c.getString("name") + "市");
			loc.put("address", a);
		}
		o.put("location", loc);
		o.put("access_token", Integer.toHexString(WebStub.hash(req.getJSONArray("cell_towers"))));
		return o;
	}
}
