/*
 * Platform server stand-in: last data, track points, mileage and oil reports computed from the
 * stored track points, base-station locate and texts to a car's terminal (240-247). Not part of
 * the app.
 */
package stub.server;

import static stub.server.PlatformServer.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.server.PlatformData.Car;
import stub.server.PlatformData.Lbmp;
import stub.server.PlatformData.Point;
import stub.server.PlatformData.User;
import stub.server.PlatformServer.Out;
import stub.server.PlatformServer.Reply;
import stub.server.PlatformServer.Request;

final class TrackRequests {
	private TrackRequests() {
	}

	static Reply handle(PlatformData d, User u, Request r) {
		String[] l = r.lines();
		switch (r.type) {
		case 240:
		case 245:
			return lastData(d, u, l[0], r.type == 245);
		case 241:
		case 244: { // terminal, start, end (244: then the map offset mode, ignored)
			Car c = own(d, u, l[0]);
			if (c == null)
				return Reply.error("无权查看该车辆");
			List<Point> pts = range(d, c, clientDate(l[1]), clientDate(l[2]));
			if (r.type == 244) {
				List<String> s = new ArrayList<>();
				for (Point p : pts)
					s.add(point(p, false));
				return Reply.ok(String.join(";", s));
			}
			Out o = new Out();
			for (Point p : pts)
				o.date(p.time).i32((int) Math.round(p.lat * 3600000)).i32((int) Math.round(p.lng * 3600000))
						.i16(p.alt).i16(p.heading).i32((int) p.speed).u8(p.oil).u8(0).u8(0).u8(0);
			return Reply.ok(o.toByteArray());
		}
		case 242:
			return mileage(d, u, toInt(l[1], 0), l[2], clientDate(l[3]), clientDate(l[4]));
		case 246:
			return oil(d, u, l[1], clientDate(l[2]), clientDate(l[3]));
		case 243: { // plate: the user's base-station truck of that plate
			for (Lbmp t : d.lbmp)
				if (t.owner.equals(u.name) && t.name.equals(r.text().trim()) && !t.driver.isEmpty())
					return Reply.ok(t.id + "\r\n" + t.stateCode + "\r\n" + t.phone + "\r\n" + t.driver);
			return Reply.error("找不到匹配的基站车辆");
		}
		default: { // 247: type, terminal, text: kept as sent
			Car c = l.length < 3 ? null : own(d, u, l[1]);
			if (c == null)
				return Reply.error("无权操作该车辆");
			c.texts.add(l[0] + "\t" + l[2]);
			return Reply.ok("");
		}
	}
	}

	private static Car own(PlatformData d, User u, String key) {
		Car c = d.carByKey(key.trim());
		return c != null && u.name.equals(c.owner) ? c : null;
	}

	private static List<Point> range(PlatformData d, Car c, long start, long end) {
		List<Point> l = new ArrayList<>();
		for (Point p : d.pointsOf(c.carKey))
			if (p.time >= start && p.time <= end)
				l.add(p);
		return l;
	}

	/** "lat,lng,heading,speed,oil[,status],time". */
	private static String point(Point p, boolean status) {
		return String.format(Locale.US, "%.6f,%.6f,%d,%.1f,%d,%s%s", p.lat, p.lng, p.heading, p.speed, p.oil,
				status ? p.status + "," : "", fmt(p.time));
	}

	/**
	 * 240/245: the terminals ("key;key;") or one car id, then "bmap". Reply: server time, then each
	 * car's last point with its terminal ("...;"); 245 adds the status word.
	 */
	private static Reply lastData(PlatformData d, User u, String ids, boolean status) {
		StringBuilder s = new StringBuilder(fmt(System.currentTimeMillis())).append("\r\n");
		for (String id : ids.split(";")) {
			Car c = own(d, u, id);
			if (c == null && id.trim().matches("\\d{1,9}"))
				c = d.carOf(u, Integer.parseInt(id.trim()));
			Point p = c == null ? null : d.lastPoint(c.carKey);
			if (p != null) {
				String t = point(p, status);
				// the time goes before the terminal at the end: lat,lng,heading,speed,oil[,status],time,key
				s.append(t).append(',').append(c.carKey).append(';');
			}
		}
		return Reply.ok(s.toString());
	}

	/**
	 * 242: 0, mode (0 by day, 1 by month), terminals, start, end. By day:
	 * "km|first point|last point|key"; by month: "km,yyyy-MM-01|key". The distance is the sum over
	 * consecutive points of each day.
	 */
	private static Reply mileage(PlatformData d, User u, int mode, String keys, long start, long end) {
		List<String> out = new ArrayList<>();
		for (String key : keys.split("[;,]")) {
			Car c = own(d, u, key);
			if (c == null)
				continue;
			Map<String, List<Point>> days = new LinkedHashMap<>();
			for (Point p : range(d, c, start, end))
				days.computeIfAbsent(new SimpleDateFormat("yyyy-MM-dd").format(new Date(p.time)), k -> new ArrayList<>()).add(p);
			Map<String, Double> months = new LinkedHashMap<>();
			for (Map.Entry<String, List<Point>> e : days.entrySet()) {
				List<Point> ps = e.getValue();
				double km = 0;
				for (int i = 1; i < ps.size(); i++)
					km += distance(ps.get(i - 1).lat, ps.get(i - 1).lng, ps.get(i).lat, ps.get(i).lng) / 1000;
				if (mode == 0)
					out.add(String.format(Locale.US, "%.1f|%s|%s|%s", km, point(ps.get(0), false),
							point(ps.get(ps.size() - 1), false), c.carKey));
				else
					months.merge(e.getKey().substring(0, 7), km, Double::sum);
			}
			for (Map.Entry<String, Double> m : months.entrySet())
				out.add(String.format(Locale.US, "%.1f,%s-01|%s", m.getValue(), m.getKey(), c.carKey));
		}
		return Reply.ok(String.join(";", out));
	}

	/**
	 * 246: 0, terminals, start, end. One record per oil event: a run of points where the oil level
	 * rises (fuelling), or falls while the car stands (loss), by 5 or more:
	 * "oil,lat,lng,time|oil,lat,lng,time|key".
	 */
	private static Reply oil(PlatformData d, User u, String keys, long start, long end) {
		List<String> out = new ArrayList<>();
		for (String key : keys.split("[;,]")) {
			Car c = own(d, u, key);
			if (c == null)
				continue;
			List<Point> ps = range(d, c, start, end);
			int from = 0, dir = 0;
			for (int i = 1; i <= ps.size(); i++) {
				int nd = 0;
				if (i < ps.size()) {
					Point a = ps.get(i - 1), b = ps.get(i);
					nd = b.oil > a.oil ? 1 : b.oil < a.oil && a.speed < 5 && b.speed < 5 ? -1 : 0;
				}
				if (nd != dir) {
					Point a = ps.get(from), b = ps.get(i - 1);
					if (dir != 0 && Math.abs(b.oil - a.oil) >= 5)
						out.add(String.format(Locale.US, "%d,%.6f,%.6f,%s|%d,%.6f,%.6f,%s|%s", a.oil, a.lat, a.lng,
								fmt(a.time), b.oil, b.lat, b.lng, fmt(b.time), c.carKey));
					from = i - 1;
					dir = nd;
				}
			}
		}
		return Reply.ok(String.join(";", out));
	}
}
