/*
 * Platform server stand-in: car groups (220-223) and cars (230-236) of the logged-in user, read
 * from and written to the stand-in's state. Not part of the app.
 */
package stub.server;

import static stub.server.PlatformServer.*;

import java.util.List;

import stub.server.PlatformData.Car;
import stub.server.PlatformData.Group;
import stub.server.PlatformData.Point;
import stub.server.PlatformData.User;
import stub.server.PlatformServer.In;
import stub.server.PlatformServer.Out;
import stub.server.PlatformServer.Reply;
import stub.server.PlatformServer.Request;

final class CarRequests {
	private CarRequests() {
	}

	/** 220 add, 221 update (id, parent, child, name), 222 delete (id), 223 list (48-byte records). */
	static Reply group(PlatformData d, User u, Request r) {
		String[] l = r.lines();
		Group g = null;
		for (Group x : d.groups)
			if (x.owner.equals(u.name) && x.id == toInt(l[0], -1))
				g = x;
		switch (r.type) {
		case 223: {
			Out o = new Out();
			for (Group x : d.groups)
				if (x.owner.equals(u.name)) {
					int count = 0;
					for (Car c : d.carsOf(u))
						if (c.groupId == x.id)
							count++;
					o.i32(x.id).i32(x.parent).u8(x.child ? 1 : 0).date(x.created).i16(count).u8(0).str(x.name, 24).i32(x.tag);
				}
			return Reply.ok(o.toByteArray());
		}
		case 222:
			if (g == null)
				return Reply.error("车组不存在");
			d.groups.remove(g);
			for (Car c : d.carsOf(u))
				if (c.groupId == g.id)
					c.groupId = 0;
			return Reply.ok("");
		default:
			if (l.length < 4 || l[3].trim().isEmpty())
				return Reply.error("车组名称不能为空");
			if (r.type == 220) {
				g = new Group();
				g.owner = u.name;
				// 1, 0 and -1 are the app's own fixed groups
				g.id = Math.max(PlatformData.nextId(d.groups, x -> x.id), 2);
				g.created = System.currentTimeMillis();
				d.groups.add(g);
			} else if (g == null)
				return Reply.error("车组不存在");
			g.parent = toInt(l[1], 0);
			g.child = toInt(l[2], 0) != 0;
			g.name = l[3].trim();
			return Reply.ok("" + g.id);
		}
	}

	/** 230 add, 231 update (binary record), 232 delete, 233 info lines, 234 record, 235 list, 236 add by terminal. */
	static Reply car(PlatformData d, User u, Request r) {
		String[] l = r.lines();
		switch (r.type) {
		case 235: {
			List<Car> list = d.carsOf(u);
			if (!r.text().isEmpty())
				list.removeIf(c -> !c.carKey.equals(r.text().trim()));
			if (list.isEmpty())
				return Reply.ok(new byte[0]);
			Out o = new Out();
			o.u8(1).i32(list.size());
			for (int i = 0; i < list.size(); i++)
				carRec(d, o.i32(i).u8(1), list.get(i), false);
			return Reply.ok(o.toByteArray());
		}
		case 233: {
			Car c = d.carByKey(r.text().trim());
			if (c == null)
				return Reply.error("找不到该终端的车辆");
			String[] e = c.ext;
			return Reply.ok(String.join("\r\n", "" + c.id, c.plate, e[0], e[1], e[2], e[7], c.driverTel, e[6], e[9],
					e[11], e[3]));
		}
		case 234: {
			Car c = d.carOf(u, toInt(l[0], 0));
			if (c == null)
				return Reply.error("车辆不存在");
			return Reply.ok(carRec(d, new Out().u8(1), c, true).toByteArray());
		}
		case 236: { // group, terminal, password: a known terminal joins the user's cars
			if (l.length < 3)
				return Reply.error("参数错误");
			Car c = d.carByKey(l[1].trim());
			if (c == null)
				return Reply.ok(new byte[0]); // unknown terminal: the app completes it with 230
			if (u.name.equals(c.owner))
				return Reply.error("该车辆已在您的车辆列表中");
			if (!c.owner.isEmpty())
				return Reply.error("该终端已被其他用户添加");
			if (!c.devPwd.equals(fromUnicodeBase64(l[2])))
				return Reply.error("终端密码错误");
			c.owner = u.name;
			c.groupId = toInt(l[0], 0);
			return Reply.ok(carRec(d, new Out().u8(1), c, true).toByteArray());
		}
		case 232: {
			Car c = d.carOf(u, toInt(l[0], 0));
			if (c == null)
				return Reply.error("车辆不存在");
			c.owner = ""; // the terminal stays known and can be added again
			c.groupId = 0;
			return Reply.ok("");
		}
		default:
			return saveCar(d, u, r);
		}
	}

	/** 230/231: presence byte 1 and a car record, as the app's WriteCarRec writes it. */
	private static Reply saveCar(PlatformData d, User u, Request r) {
		In in = new In(r.param);
		if (in.u8() != 1)
			return Reply.error("车辆数据错误");
		Car n = new Car();
		in.i32(); // uid
		n.id = in.i32();
		n.groupId = Math.max(in.i32(), 0);
		in.i16(); // state: the server's own
		in.u8();
		n.minSpeed = in.i32();
		n.maxSpeed = in.i32();
		n.speedTime = in.i32();
		n.offline = in.i32();
		n.stop = in.i32();
		n.oilwear = in.i32();
		n.tank = in.f64();
		in.date(); // expiry: the server's own
		n.created = in.date();
		String pwd = in.text();
		n.devPwd = pwd.isEmpty() ? "" : fromUnicodeBase64(pwd);
		n.carKey = in.text().trim();
		n.plate = in.text();
		n.driverTel = in.text();
		boolean ext = in.u8() == 1;
		for (int i = 0; ext && i < 12; i++)
			n.ext[i] = in.text();
		if (n.carKey.isEmpty() || n.plate.trim().isEmpty())
			return Reply.error("终端号和车牌号不能为空");
		Car same = d.carByKey(n.carKey);
		Car c;
		if (r.type == 230) {
			if (same != null && !same.owner.isEmpty())
				return Reply.error("该终端已被添加");
			c = same;
			if (c == null) {
				c = n;
				c.id = PlatformData.nextId(d.cars, x -> x.id);
				c.expires = c.created = System.currentTimeMillis(); // no paid service time
				d.cars.add(c);
			}
			c.owner = u.name;
		} else {
			c = d.carOf(u, n.id);
			if (c == null)
				return Reply.error("车辆不存在");
			if (same != null && same != c)
				return Reply.error("该终端已被添加");
		}
		c.carKey = n.carKey;
		c.groupId = n.groupId;
		c.minSpeed = n.minSpeed;
		c.maxSpeed = n.maxSpeed;
		c.speedTime = n.speedTime;
		c.offline = n.offline;
		c.stop = n.stop;
		c.oilwear = n.oilwear;
		c.tank = n.tank;
		if (!n.devPwd.isEmpty())
			c.devPwd = n.devPwd;
		c.plate = n.plate;
		c.driverTel = n.driverTel;
		if (ext)
			c.ext = n.ext;
		for (int i = 0; i < 12; i++)
			if (c.ext[i] == null)
				c.ext[i] = "";
		return Reply.ok("" + c.id);
	}

	/** The car record the app's PtCarStreamReader.ReadCarRec reads (without the presence byte). */
	static Out carRec(PlatformData d, Out o, Car c, boolean ext) {
		User owner = d.user(c.owner);
		o.i32(owner == null ? 0 : owner.uid).i32(c.id).i32(c.groupId).i16(state(d, c)).u8(1).i32(c.minSpeed)
				.i32(c.maxSpeed).i32(c.speedTime).i32(c.offline).i32(c.stop).i32(c.oilwear).f64(c.tank)
				.date(c.expires).date(ext ? c.created : 0).text(c.devPwd).text(c.carKey).text(c.plate)
				.text(c.driverTel).u8(ext ? 1 : 0);
		for (int i = 0; ext && i < 12; i++)
			o.text(c.ext[i]);
		return o;
	}

	/**
	 * State code from the last point: 5 expired, 0 offline (no point within the offline time), 6
	 * base-station fix (status bit 31), 4 over the speed limit, 2 moving, 1 standing.
	 */
	static int state(PlatformData d, Car c) {
		long now = System.currentTimeMillis();
		if (c.expires > 0 && c.expires < now)
			return 5;
		Point p = d.lastPoint(c.carKey);
		if (p == null || now - p.time > (c.offline > 0 ? c.offline : 900) * 1000L)
			return 0;
		if (p.status < 0)
			return 6;
		if (c.maxSpeed > 0 && p.speed >= c.maxSpeed)
			return 4;
		return p.speed >= 5 ? 2 : 1;
	}
}
