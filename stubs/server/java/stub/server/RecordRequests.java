/*
 * Platform server stand-in: goods tracking (320-323) and people tracking (330-333) records of the
 * logged-in user: list with filter, add (numbering the bill when the app sends none), update and
 * delete by bill number. Not part of the app.
 */
package stub.server;

import static stub.server.PlatformServer.*;

import java.util.List;

import stub.server.PlatformData.Goods;
import stub.server.PlatformData.Man;
import stub.server.PlatformData.User;
import stub.server.PlatformServer.Out;
import stub.server.PlatformServer.Reply;
import stub.server.PlatformServer.Request;

final class RecordRequests {
	private RecordRequests() {
	}

	static Reply handle(PlatformData d, User u, Request r) {
		String[] l = r.lines();
		for (int i = 0; i < l.length; i++)
			if (l[i].equals("null")) // a null field of the app's record
				l[i] = "";
		String bill = l[0].trim();
		Goods g = null;
		Man m = null;
		for (Goods x : d.goods)
			if (x.user.equals(u.name) && x.billnum.equals(bill))
				g = x;
		for (Man x : d.men)
			if (x.user.equals(u.name) && x.billnum.equals(bill))
				m = x;
		switch (r.type) {
		case 320: { // filter: owner, phone, name, type, driver, driver phone, plate, start, end, state
			boolean f = l.length >= 10;
			int state = f ? toInt(l[9], 0) : 0;
			Out o = new Out();
			for (Goods x : d.goods)
				if (x.user.equals(u.name) && (state == 0 ? x.state != 2 : x.state == state)
						&& (!f || has(x.owner, l[0]) && has(x.phone, l[1]) && has(x.name, l[2])
								&& (toInt(l[3], 0) == 0 || x.type == toInt(l[3], 0)) && has(x.driver, l[4])
								&& has(x.driverPhone, l[5]) && has(x.carNumber, l[6]) && has(x.start, l[7])
								&& has(x.end, l[8])))
					o.i64(x.id).pstr(x.billnum, 16).pstr(x.owner, 50).pstr(x.phone, 16).pstr(x.name, 100).u8(x.type)
							.pstr(x.driver, 50).pstr(x.driverPhone, 16).pstr(x.carNumber, 10).pstr(x.carKey, 16)
							.pstr(x.start, 100).pstr(x.end, 100).i32(x.wantday).u8(x.state);
			return Reply.ok(o.toByteArray());
		}
		case 321:
		case 322: {
			if (l.length < 13)
				return Reply.error("货物资料不完整");
			if (r.type == 321) {
				if (g != null)
					return Reply.error("运单号已存在");
				g = new Goods();
				g.user = u.name;
				g.id = PlatformData.nextId(d.goods, x -> x.id);
				if (bill.isEmpty()) // the add form sends none: the platform numbers the bill
					bill = String.format("HY%04d", g.id);
				d.goods.add(g);
			} else if (g == null)
				return Reply.error("运单不存在");
			g.billnum = bill;
			g.owner = l[1];
			g.phone = l[2];
			g.name = l[3];
			g.type = toInt(l[4], 0);
			g.driver = l[5];
			g.driverPhone = l[6];
			g.carNumber = l[7];
			g.start = l[8];
			g.end = l[9];
			g.wantday = toInt(l[10], 0);
			g.state = toInt(l[11], 0);
			g.carKey = l[12];
			return Reply.ok("" + g.id);
		}
		case 323:
			return remove(d.goods, g, "运单不存在");
		case 330: { // filter: name, phone, terminal, link man, link phone, link address
			boolean f = l.length >= 6;
			Out o = new Out();
			for (Man x : d.men)
				if (x.user.equals(u.name) && (!f || has(x.username, l[0]) && has(x.phone, l[1]) && has(x.carKey, l[2])
						&& has(x.linkman, l[3]) && has(x.linkphone, l[4]) && has(x.linkaddr, l[5])))
					o.i64(x.id).pstr(x.billnum, 16).pstr(x.username, 30).u8(x.sex).pstr(x.phone, 16).pstr(x.carKey, 16)
							.u8(x.age).pstr(x.linkman, 30).u8(x.linksex).u8(x.linkage).pstr(x.relation, 50)
							.pstr(x.linkphone, 16).pstr(x.linkaddr, 100);
			return Reply.ok(o.toByteArray());
		}
		case 331:
		case 332: {
			if (l.length < 12)
				return Reply.error("人员资料不完整");
			if (r.type == 331) {
				if (m != null)
					return Reply.error("编号已存在");
				m = new Man();
				m.user = u.name;
				m.id = PlatformData.nextId(d.men, x -> x.id);
				if (bill.isEmpty())
					bill = String.format("RY%04d", m.id);
				d.men.add(m);
			} else if (m == null)
				return Reply.error("人员不存在");
			m.billnum = bill;
			m.username = l[1];
			m.sex = toInt(l[2], 0);
			m.phone = l[3];
			m.carKey = l[4];
			m.age = toInt(l[5], 0);
			m.linkman = l[6];
			m.linksex = toInt(l[7], 0);
			m.linkage = toInt(l[8], 0);
			m.relation = l[9];
			m.linkphone = l[10];
			m.linkaddr = l[11];
			return Reply.ok("" + m.id);
		}
		default:
			return remove(d.men, m, "人员不存在");
		}
	}

	private static boolean has(String field, String filter) {
		return filter.isEmpty() || field.contains(filter);
	}

	private static <T> Reply remove(List<T> list, T rec, String missing) {
		if (rec == null)
			return Reply.error(missing);
		list.remove(rec);
		return Reply.ok("");
	}
}
