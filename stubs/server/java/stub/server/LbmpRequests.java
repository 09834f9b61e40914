/*
 * Platform server stand-in: the LBMP base-station service (300-312): phone-located trucks (object
 * type 0) and located people (3) of the logged-in user, shared and web-shared trucks (1, 2) of all
 * users; list, record, add, update, delete, open/close the service, map, city and GPS locate, SMS.
 * Formats as phb.data.PtLbmpManage writes and reads them: the object type line and the car's
 * record lines; binary records back. Not part of the app.
 */
package stub.server;

import static stub.server.PlatformServer.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stub.server.PlatformData.Car;
import stub.server.PlatformData.Lbmp;
import stub.server.PlatformData.Point;
import stub.server.PlatformData.User;
import stub.server.PlatformServer.Out;
import stub.server.PlatformServer.Reply;
import stub.server.PlatformServer.Request;
import stub.web.Geo;

final class LbmpRequests {
	private LbmpRequests() {
	}

	static Reply handle(PlatformData d, User u, Request r) {
		String[] l = r.lines();
		if (r.type == 311) { // phones "a,b", then the text: one SMS point each
			String[] phones = l[0].split(",");
			if (u.smsPoint < phones.length)
				return Reply.error("短信点数不足");
			u.smsPoint -= phones.length;
			return Reply.ok("" + u.smsPoint);
		}
		int obj = toInt(l[0], -1);
		if (r.type == 300)
			return list(d, u, obj, l);
		if (r.type == 304) { // ids "a,b": the reply names those deleted
			List<String> done = new ArrayList<>();
			for (String id : l[1].split(",")) {
				Lbmp x = find(d, u, toInt(id, 0), false);
				if (x != null && d.lbmp.remove(x))
					done.add("" + x.id);
			}
			return Reply.ok(String.join(",", done));
		}
		Lbmp c = record(l, 1);
		if (r.type == 302 || r.type == 303)
			return save(d, u, obj, c, r.type == 302);
		if (r.type == 309)
			return gpsLoc(d, c.name);
		Lbmp x = c.id > 0 ? find(d, u, c.id, true) : byPhone(d, u, c);
		if (x == null && (c.id > 0 || r.type != 307 && r.type != 312))
			return Reply.error("找不到该车辆");
		switch (r.type) {
		case 301:
			return Reply.ok(rec(d, new Out(), x, true).toByteArray());
		case 305: // open the service: unregistered or pending become registered
			if (x.stateCode <= 0 || x.stateCode == 2)
				x.stateCode = 1;
			return Reply.ok("" + x.stateCode);
		case 306:
			return Reply.ok("" + x.stateCode);
		case 310:
			x.stateCode = 0;
			return Reply.ok("0");
		default: // 307 map, 312 automatic and 308 city locate: one locate point each
			if (x != null && x.stateCode != 1 && x.stateCode != 3)
				return Reply.error("该车辆尚未开通定位服务");
			if (u.locPoint < 1)
				return Reply.error("定位点数不足");
			double[] fix = locate(d, x == null ? c.phone : x.phone, x);
			if (fix == null)
				return Reply.error("定位失败: 没有该号码的位置");
			u.locPoint--;
			String pos = Geo.address(fix[0], fix[1]);
			if (x != null) {
				x.lat = fix[0];
				x.lng = fix[1];
				x.locTime = (long) fix[2];
				x.position = pos;
			}
			if (r.type == 308)
				return Reply.ok(pos + "\r\n" + u.locPoint);
			return Reply.ok(String.format(Locale.US, "%.6f\r\n%.6f\r\n%s\r\n%s\r\n%d", fix[0], fix[1], fmt((long) fix[2]),
					pos, u.locPoint));
		}
	}

	/** Own records (types 0, 3) or any owner's shared ones (1, 2). */
	private static boolean visible(Lbmp x, User u, int obj) {
		return obj < 0 ? x.owner.equals(u.name) : x.objType == obj && (obj == 1 || obj == 2 || x.owner.equals(u.name));
	}

	private static Lbmp find(PlatformData d, User u, int id, boolean shared) {
		for (Lbmp x : d.lbmp)
			if (x.id == id && (x.owner.equals(u.name) || shared && (x.objType == 1 || x.objType == 2)))
				return x;
		return null;
	}

	/** A temporary record (id 0 or -1: goods, people, GPS cars) is matched by phone or plate. */
	private static Lbmp byPhone(PlatformData d, User u, Lbmp c) {
		for (Lbmp x : d.lbmp)
			if (visible(x, u, x.objType) && (!c.phone.isEmpty() && x.phone.equals(c.phone) || x.name.equals(c.name)))
				return x;
		return null;
	}

	/**
	 * 300: type, start, count, sort column, descending, city codes "a,b", filter flag and filter
	 * record (texts contained; sizes equal as numbers; car type by its picks; place in more.Address; locate state 3 locatable, 1 not, else any).
	 * Reply: 1, total, number, records.
	 */
	private static Reply list(PlatformData d, User u, int obj, String[] l) {
		Set<Integer> cities = new HashSet<>();
		for (String s : l[5].split(","))
			if (!s.trim().isEmpty())
				cities.add(toInt(s, 0));
		Lbmp f = l[6].equals("1") ? record(l, 7) : null;
		List<Lbmp> all = new ArrayList<>();
		for (Lbmp x : d.lbmp)
			if (visible(x, u, obj) && (cities.isEmpty() || cities.contains(x.city))
					&& (f == null || has(x.name, f.name) && has(x.phone, f.phone) && has(x.driver, f.driver)
							&& carType(x.carType, f.carType) && has(x.path, f.path) && has(x.username, f.username)
							&& size(x.length, f.length) && size(x.cheKuan, f.cheKuan) && size(x.cheGao, f.cheGao)
							&& size(x.tonnage, f.tonnage) && size(x.rongJi, f.rongJi) && (f.more == null || has(x.position, f.more[0]))
							&& (f.stateCode != 1 && f.stateCode != 3 || (x.stateCode == 1 || x.stateCode == 3) == (f.stateCode == 3))))
				all.add(x);
		Comparator<Lbmp> by = "name".equals(l[3]) ? Comparator.comparing(x -> x.name) : Comparator.comparingInt(x -> x.id);
		all.sort(l[4].equals("1") ? by.reversed() : by);
		int start = Math.max(toInt(l[1], 0), 0), count = toInt(l[2], 0);
		List<Lbmp> page = all.subList(Math.min(start, all.size()),
				count <= 0 ? all.size() : Math.min(start + count, all.size()));
		Out o = new Out();
		o.u8(1).i32(all.size()).i32(page.size());
		for (Lbmp x : page)
			rec(d, o, x, false);
		return Reply.ok(o.toByteArray());
	}

	private static boolean has(String field, String filter) {
		return filter.isEmpty() || field.contains(filter);
	}

	/** A size (length, width, height, tonnage, volume) matches when it equals the truck's as a number. */
	private static boolean size(String field, String filter) {
		try {
			return filter.isEmpty() || Double.parseDouble(field) == Double.parseDouble(filter);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The find form's car type: four picks joined by commas, 其他 for a pick not made. */
	private static boolean carType(String field, String filter) {
		for (String pick : filter.split(","))
			if (!pick.equals("其他") && !has(field, pick))
				return false;
		return true;
	}

	/** 302 add (a new, unregistered record) and 303 update (its own fields; state and place stay). */
	private static Reply save(PlatformData d, User u, int obj, Lbmp c, boolean add) {
		if (c.name.isEmpty() || c.phone.isEmpty())
			return Reply.error("车牌号码和手机号码不能为空");
		Lbmp x = add ? null : find(d, u, c.id, false);
		if (!add && x == null)
			return Reply.error("找不到该车辆");
		int type = add ? Math.max(obj, 0) : x.objType;
		for (Lbmp o : d.lbmp)
			if (o != x && o.owner.equals(u.name) && o.objType == type && o.phone.equals(c.phone))
				return Reply.error("该手机号码已经存在");
		if (add) {
			x = c;
			x.owner = u.name;
			x.objType = type;
			x.id = PlatformData.nextId(d.lbmp, o -> o.id);
			x.stateCode = 0;
			x.created = System.currentTimeMillis();
			d.lbmp.add(x);
			return Reply.ok("" + x.id);
		}
		x.city = c.city;
		x.name = c.name;
		x.carType = c.carType;
		x.length = c.length;
		x.cheKuan = c.cheKuan;
		x.cheGao = c.cheGao;
		x.tonnage = c.tonnage;
		x.rongJi = c.rongJi;
		x.path = c.path;
		x.driver = c.driver;
		x.phone = c.phone;
		x.username = c.username;
		x.company = c.company;
		x.position = c.position;
		if (c.more != null)
			x.more = c.more;
		return Reply.ok("" + x.id);
	}

	/** 309: the last GPS point of the terminal or plate: lat, lng, time (no address: the app looks it up). */
	private static Reply gpsLoc(PlatformData d, String key) {
		for (Car c : d.cars)
			if (c.carKey.equals(key) || c.plate.equals(key)) {
				Point p = d.lastPoint(c.carKey);
				if (p != null)
					return Reply.ok(String.format(Locale.US, "%.6f\r\n%.6f\r\n%s", p.lat, p.lng, fmt(p.time)));
			}
		return Reply.error("找不到该车辆的GPS数据");
	}

	/**
	 * Where the phone is: the newest of the place its user last reported (heartbeat), the last GPS
	 * point of a terminal with that number, and the record's last fix. {lat, lng, time} or null.
	 */
	private static double[] locate(PlatformData d, String phone, Lbmp x) {
		double[] best = x == null || x.locTime == 0 ? null : new double[] { x.lat, x.lng, x.locTime };
		for (User o : d.users.values())
			if (o.locTime > 0 && (o.mobile.equals(phone) || o.name.equals(phone)) && (best == null || o.locTime > best[2]))
				best = new double[] { o.lat, o.lng, o.locTime };
		Point p = d.lastPoint(phone);
		if (p != null && (best == null || p.time > best[2]))
			best = new double[] { p.lat, p.lng, p.time };
		return best;
	}

	/**
	 * The record lines from l[i]: id, uid, city, state, plate, car type, length, width, height,
	 * tonnage, volume, route, driver, phone, user, company, position; the extension flag and its 22
	 * fields.
	 */
	private static Lbmp record(String[] l, int i) {
		Lbmp c = new Lbmp();
		c.id = toInt(l[i], 0);
		c.city = toInt(l[i + 2], 0);
		c.stateCode = toInt(l[i + 3], 0);
		c.name = l[i + 4].trim();
		c.carType = l[i + 5];
		c.length = l[i + 6];
		c.cheKuan = l[i + 7];
		c.cheGao = l[i + 8];
		c.tonnage = l[i + 9];
		c.rongJi = l[i + 10];
		c.path = l[i + 11];
		c.driver = l[i + 12];
		c.phone = l[i + 13].trim();
		c.username = l[i + 14];
		c.company = l[i + 15];
		c.position = l[i + 16];
		if (l.length > i + 17 + 22 && l[i + 17].equals("1"))
			c.more = Arrays.copyOfRange(l, i + 18, i + 18 + 22);
		return c;
	}

	/** The binary record PtLbmpManage.PtLbmpStreamReader.ReadCarRec reads. */
	private static Out rec(PlatformData d, Out o, Lbmp x, boolean more) {
		User owner = d.user(x.owner);
		o.i32(x.id).i32(owner == null ? 0 : owner.uid).f64(x.lat).f64(x.lng).i32(x.autoLocId).i32(x.city)
				.i32(x.stateCode).date(x.locTime).date(x.created).text(x.length).text(x.cheKuan).text(x.cheGao)
				.text(x.tonnage).text(x.rongJi).text(x.name).text(x.carType).text(x.path).text(x.driver).text(x.phone)
				.text(x.username).text(x.company).text(x.position).u8(more ? 1 : 0);
		if (more) {
			String[] m = x.more;
			if (m == null) { // what the record itself knows: address, link man
				m = new String[22];
				Arrays.fill(m, "");
				m[0] = x.position;
				m[16] = x.username;
			}
			for (int i = 0; i < 22; i++)
				if (i == 7 || i == 17) // the driver's and the link man's sex are bytes
					o.u8(toInt(m[i], 0));
				else
					o.text(m[i]);
		}
		return o;
	}
}
