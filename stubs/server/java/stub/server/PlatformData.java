/*
 * Platform server stand-in: the in-memory state of stub.server.PlatformServer, loaded from the
 * plain data file beside it (stubs/server/platform-data.txt, described in that file's header and
 * in the README). Not part of the app.
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlatformData {
	static final class User {
		String name, password, corp, realName, nick, tel, mobile, agentTel, computerId, session;
		int uid, parentUid, utype, city, group, smsPoint, locPoint, autoLocateTime, state, clickSpeed, clickQty, icon;
		double lat, lng;
		long locTime, loginTime;
		final List<Msg> inbox = new ArrayList<>();
	}

	static final class Group {
		String owner, name;
		int id, parent, tag;
		boolean child;
		long created;
	}

	static final class Car {
		String owner, devPwd, carKey, plate, driverTel;
		int id, groupId, minSpeed, maxSpeed, speedTime, offline, stop, oilwear;
		double tank;
		long expires, created;
		/** carType, carLength, tonnage, path, fdjh, remark, sim, driver, driveraddr, linkman, linkaddr, linktel */
		String[] ext = new String[12];
		/** Texts sent to the terminal (request 247), as sent: "msgType\tmsg". */
		final List<String> texts = new ArrayList<>();
	}

	static final class Point {
		long time;
		double lat, lng, speed;
		int alt, heading, oil, status;
	}

	static final class Msg {
		int id, type, wp, lp, flags;
		long time;
		String body;
	}

	static final class Goods {
		String user, billnum, owner, phone, name, driver, driverPhone, carNumber, carKey, start, end;
		long id;
		int type, wantday, state;
	}

	static final class Man {
		String user, billnum, username, phone, carKey, linkman, relation, linkphone, linkaddr;
		long id;
		int sex, age, linksex, linkage;
	}

	/** A phone-located, shared or web-shared truck, or a located person (LBMP, object types 0..3). */
	static final class Lbmp {
		String owner, name, phone, driver, username, company, carType, length, cheKuan = "", cheGao = "", tonnage,
				rongJi = "", path, position;
		int id, objType, stateCode, city, autoLocId;
		double lat, lng;
		long locTime, created;
		/** The 22 extended fields of the app's LbmpCarMoreRec, in its order; null until a client sends them. */
		String[] more;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final List<Group> groups = new ArrayList<>();
	final List<Car> cars = new ArrayList<>();
	final Map<String, List<Point>> points = new LinkedHashMap<>();
	final List<Goods> goods = new ArrayList<>();
	final List<Man> men = new ArrayList<>();
	final List<Lbmp> lbmp = new ArrayList<>();
	int nextMsgId = 1;

	User user(String name) {
		return name == null ? null : users.get(name);
	}

	Car carByKey(String key) {
		for (Car c : cars)
			if (c.carKey != null && c.carKey.equals(key))
				return c;
		return null;
	}

	Car carOf(User u, int id) {
		for (Car c : cars)
			if (c.id == id && u.name.equals(c.owner))
				return c;
		return null;
	}

	List<Car> carsOf(User u) {
		List<Car> l = new ArrayList<>();
		for (Car c : cars)
			if (u.name.equals(c.owner))
				l.add(c);
		return l;
	}

	List<Point> pointsOf(String carKey) {
		return points.computeIfAbsent(carKey, k -> new ArrayList<>());
	}

	Point lastPoint(String carKey) {
		List<Point> l = points.get(carKey);
		return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
	}

	void queue(User to, int type, int wp, int lp, int flags, long time, String body) {
		Msg m = new Msg();
		m.id = nextMsgId++;
		m.type = type;
		m.wp = wp;
		m.lp = lp;
		m.flags = flags;
		m.time = time;
		m.body = body;
		to.inbox.add(m);
	}

	static <T> int nextId(List<T> l, java.util.function.ToLongFunction<T> id) {
		long n = 0;
		for (T t : l)
			n = Math.max(n, id.applyAsLong(t));
		return (int) n + 1;
	}

	// ---- loading ----

	static PlatformData load(Path file) throws IOException {
		PlatformData d = new PlatformData();
		int no = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			no++;
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			try {
				d.add(new Fields(line.split("\\|", -1)));
			} catch (RuntimeException | ParseException e) {
				throw new IOException(file + ":" + no + ": " + e.getMessage(), e);
			}
		}
		for (List<Point> l : d.points.values())
			l.sort((a, b) -> Long.compare(a.time, b.time));
		return d;
	}

	private void add(Fields f) throws ParseException {
		switch (f.s()) {
		case "user": {
			User u = new User();
			u.name = f.s();
			u.password = f.s();
			u.uid = f.i();
			u.parentUid = f.i();
			u.corp = f.s();
			u.utype = f.i();
			u.realName = f.s();
			u.nick = f.s();
			u.city = f.i();
			u.tel = f.s();
			u.mobile = f.s();
			u.group = f.i();
			u.smsPoint = f.i();
			u.locPoint = f.i();
			u.autoLocateTime = f.i();
			u.agentTel = f.s();
			u.state = f.i();
			u.clickSpeed = f.i();
			u.clickQty = f.i();
			u.icon = f.i();
			u.lat = f.d();
			u.lng = f.d();
			u.locTime = f.t();
			users.put(u.name, u);
			break;
		}
		case "group": {
			Group g = new Group();
			g.owner = f.s();
			g.id = f.i();
			g.parent = f.i();
			g.child = f.i() != 0;
			g.created = f.t();
			g.name = f.s();
			g.tag = f.i();
			groups.add(g);
			break;
		}
		case "car": {
			Car c = new Car();
			c.owner = f.s();
			c.id = f.i();
			c.groupId = f.i();
			c.minSpeed = f.i();
			c.maxSpeed = f.i();
			c.speedTime = f.i();
			c.offline = f.i();
			c.stop = f.i();
			c.oilwear = f.i();
			c.tank = f.d();
			c.expires = f.t();
			c.created = f.t();
			c.devPwd = f.s();
			c.carKey = f.s();
			c.plate = f.s();
			c.driverTel = f.s();
			for (int i = 0; i < 12; i++)
				c.ext[i] = f.s();
			cars.add(c);
			break;
		}
		case "point": {
			String key = f.s();
			Point p = new Point();
			p.time = f.t();
			p.lat = f.d();
			p.lng = f.d();
			p.alt = f.i();
			p.heading = f.i();
			p.speed = f.d();
			p.oil = f.i();
			p.status = f.i();
			pointsOf(key).add(p);
			break;
		}
		case "msg": {
			User to = users.get(f.s());
			int type = f.i();
			String from = f.s();
			long time = f.t();
			int wp = f.i(), lp = f.i(), flags = f.i();
			String text = PlatformServer.base64Gb(f.s());
			queue(to, type, wp, lp, flags, time, from.isEmpty() ? text : "@" + from + ":" + text);
			break;
		}
		case "goods": {
			Goods g = new Goods();
			g.user = f.s();
			g.id = f.i();
			g.billnum = f.s();
			g.owner = f.s();
			g.phone = f.s();
			g.name = f.s();
			g.type = f.i();
			g.driver = f.s();
			g.driverPhone = f.s();
			g.carNumber = f.s();
			g.carKey = f.s();
			g.start = f.s();
			g.end = f.s();
			g.wantday = f.i();
			g.state = f.i();
			goods.add(g);
			break;
		}
		case "man": {
			Man m = new Man();
			m.user = f.s();
			m.id = f.i();
			m.billnum = f.s();
			m.username = f.s();
			m.sex = f.i();
			m.phone = f.s();
			m.carKey = f.s();
			m.age = f.i();
			m.linkman = f.s();
			m.linksex = f.i();
			m.linkage = f.i();
			m.relation = f.s();
			m.linkphone = f.s();
			m.linkaddr = f.s();
			men.add(m);
			break;
		}
		case "lbmp": {
			Lbmp l = new Lbmp();
			l.owner = f.s();
			l.objType = f.i();
			l.id = f.i();
			l.name = f.s();
			l.phone = f.s();
			l.driver = f.s();
			l.username = f.s();
			l.company = f.s();
			l.carType = f.s();
			l.length = f.s();
			l.tonnage = f.s();
			l.path = f.s();
			l.stateCode = f.i();
			l.city = f.i();
			l.lat = f.d();
			l.lng = f.d();
			l.locTime = f.t();
			l.created = f.t();
			l.position = f.s();
			lbmp.add(l);
			break;
		}
		default:
			throw new IllegalArgumentException("unknown record kind");
		}
	}

	/** Reads the fields of one line in order. */
	private static final class Fields {
		private final String[] v;
		private int n = 0;

		Fields(String[] v) {
			this.v = v;
		}

		String s() {
			return v[n++].trim();
		}

		int i() {
			String s = s();
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		}

		double d() {
			String s = s();
			return s.isEmpty() ? 0 : Double.parseDouble(s);
		}

		/** "yyyy-MM-dd HH:mm:ss", "-N HH:mm:ss" (N days before today) or empty (0). */
		long t() throws ParseException {
			String s = s();
			if (s.isEmpty())
				return 0;
			if (s.startsWith("-")) {
				String[] p = s.substring(1).split(" ");
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, -Integer.parseInt(p[0]));
				String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
				s = day + " " + p[1];
			}
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		}
	}
}
