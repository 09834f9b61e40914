/*
 * Platform server stand-in: the user requests (check, login, register, profile, password, icon,
 * heartbeats, messages, find and near users, location) and the HTTP proxies 105/107, answered
 * from the stand-in's state. Not part of the app.
 */
package stub.server;

import static stub.server.PlatformServer.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stub.server.PlatformData.Msg;
import stub.server.PlatformData.User;
import stub.server.PlatformServer.Reply;
import stub.server.PlatformServer.Request;

final class UserRequests {
	/** Message type byte of a chat message (the ordinal of PtChatData.MsgType.msg_Chat). */
	static final int MSG_CHAT = 1;
	/** Near users are looked for within this many metres. */
	static final double NEAR_RADIUS = 50000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private UserRequests() {
	}

	/** 100: OK when the name is taken, else rq_Done. */
	static Reply checkUser(PlatformData d, Request r) {
		return new Reply(d.user(r.user) != null ? OK : DONE, new byte[0]);
	}

	/** 101: name and password (Base64 of UTF-16BE); the reply's 20 lines end with a new session key. */
	static Reply login(PlatformData d, Request r) {
		User u = d.user(r.user);
		if (u == null || !unicodeBase64(u.password).equals(r.passText()))
			return new Reply(USER_ERROR, ("用户名或密码错误\r\n" + (u == null ? "" : u.agentTel)).getBytes(GB));
		long last = u.loginTime;
		u.loginTime = System.currentTimeMillis();
		u.computerId = r.lines()[0];
		byte[] key = new byte[8];
		RANDOM.nextBytes(key);
		u.session = Base64.getEncoder().encodeToString(key);
		return Reply.ok(String.join("\r\n", "" + u.uid, "" + u.parentUid, u.corp, "" + u.utype, u.realName,
				u.nick, "" + u.city, u.tel, u.mobile, "" + u.group, "" + u.smsPoint, "" + u.locPoint,
				"" + u.autoLocateTime, u.agentTel, last == 0 ? "" : fmt(last), "" + u.state, "" + u.clickSpeed,
				"" + u.clickQty, "" + u.icon, u.session));
	}

	/** 102: a new user from the 8 lines corp, type, real name, nick, city, tel, mobile, computer id. */
	static Reply register(PlatformData d, Request r) {
		String[] l = r.lines();
		if (r.user.isEmpty() || l.length < 8)
			return Reply.error("注册资料不完整");
		if (d.user(r.user) != null)
			return Reply.error("用户名已存在");
		User u = new User();
		try {
			u.password = fromUnicodeBase64(r.passText());
		} catch (IllegalArgumentException e) {
			return Reply.error("密码无效");
		}
		if (u.password.isEmpty())
			return Reply.error("密码无效");
		u.name = r.user;
		u.corp = l[0];
		u.utype = toInt(l[1], 0);
		u.realName = l[2];
		u.nick = l[3];
		u.city = toInt(l[4], 0);
		u.tel = l[5];
		u.mobile = l[6];
		u.computerId = l[7];
		u.agentTel = "";
		u.state = 1;
		u.icon = 1;
		int uid = 0;
		for (User o : d.users.values())
			uid = Math.max(uid, o.uid);
		u.uid = uid + 1;
		d.users.put(u.name, u);
		return Reply.ok("" + u.uid);
	}

	/** The session requests of one logged-in user. */
	static Reply session(PlatformData d, User u, Request r) {
		String[] l = r.lines();
		switch (r.type) {
		case 200: // update: corp, real name, nick, tel, mobile, "", uid, user name
			if (l.length < 8 || !l[7].equals(u.name))
				return Reply.error("只能修改自己的资料");
			u.corp = l[0];
			u.realName = l[1];
			u.nick = l[2];
			u.tel = l[3];
			u.mobile = l[4];
			return Reply.ok("");
		case 201: {
			String pwd;
			try {
				pwd = fromUnicodeBase64(r.text());
			} catch (IllegalArgumentException e) {
				pwd = "";
			}
			if (pwd.isEmpty())
				return Reply.error("密码无效");
			u.password = pwd;
			return Reply.ok("");
		}
		case 203: // heartbeats: "" or "lat,lng"; the reply is the number of waiting messages
		case 207: {
			String[] p = r.text().split(",");
			if (p.length == 2) {
				u.lat = Double.parseDouble(p[0]);
				u.lng = Double.parseDouble(p[1]);
				u.locTime = System.currentTimeMillis();
			}
			return Reply.ok("" + u.inbox.size());
		}
		case 204:
			return sendMsg(d, u, l);
		case 205:
			return getMsg(u);
		case 206:
			return findUser(d, r.text().trim());
		case 210:
			u.session = null;
			return Reply.ok("");
		case 211: { // city, tel, user, text: a goods request to another user
			User to = l.length < 4 ? null : d.user(l[2]);
			if (to == null)
				return Reply.error("用户不存在");
			d.queue(to, MSG_CHAT, 4, toInt(l[0], u.city), 0, System.currentTimeMillis(),
					"@" + u.name + ":" + base64Gb(l[3]));
			return Reply.ok("");
		}
		case 213: {
			int icon = toInt(r.text(), 0);
			if (icon < 1)
				return Reply.error("图标无效");
			u.icon = icon;
			return Reply.ok("");
		}
		case 214: { // device, icon, nick: "add me to your GPS" to another user
			User to = l.length < 3 ? null : d.user(l[0]);
			if (to == null)
				return Reply.error("用户不存在");
			d.queue(to, MSG_CHAT, 6, toInt(l[1], u.icon), 0, System.currentTimeMillis(),
					"@" + u.name + ":" + base64Gb(l[2]));
			return Reply.ok("");
		}
		case 216:
			return location(d, r.text().trim());
		case 251:
			return nearUsers(d, u, Double.parseDouble(l[0]), Double.parseDouble(l[1]));
		default:
			return Reply.error("不支持的请求: " + r.type);
		}
	}

	/**
	 * 204: nick, recipient, kind (wp), icon, payload. Text: Base64 of GB2312, relayed as is with the
	 * sender's icon in lp. Media: Base64 of 4 hex chars (lp) and the file; the recipient gets the
	 * file alone and lp.
	 */
	private static Reply sendMsg(PlatformData d, User u, String[] l) {
		if (l.length < 5)
			return Reply.error("消息格式错误");
		User to = d.user(l[1]);
		if (to == null)
			return Reply.error("用户不存在: " + l[1]);
		int wp = toInt(l[2], 0), lp = toInt(l[3], 0);
		String payload = l[4];
		if (wp != 0) {
			byte[] b = Base64.getDecoder().decode(payload);
			lp = Integer.parseInt(new String(b, 0, 4, StandardCharsets.US_ASCII), 16);
			payload = Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(b, 4, b.length));
		}
		d.queue(to, MSG_CHAT, wp, lp, 0, System.currentTimeMillis(), "@" + u.name + ":" + payload);
		return Reply.ok("");
	}

	/** 205: version 1, count, then each waiting message; the queue is emptied. */
	private static Reply getMsg(User u) {
		Out o = new Out();
		o.u8(1).i32(u.inbox.size());
		int i = 0;
		for (Msg m : u.inbox) {
			byte[] body = m.body.getBytes(GB);
			o.i32(i++).u8(1).u8(m.type).date(m.time).i32(m.id).i32(m.wp).i32(m.lp).i32(m.flags).i32(body.length);
			o.write(body, 0, body.length);
		}
		u.inbox.clear();
		return Reply.ok(o.toByteArray());
	}

	/** 206: tag 1, city, name, real name, nick, uid, icon, type, praise x3, corp, tel, mobile, last time. */
	private static Reply findUser(PlatformData d, String name) {
		User f = d.user(name);
		if (f == null)
			return Reply.error("找不到用户: " + name);
		long t = Math.max(f.locTime, f.loginTime);
		return Reply.ok(String.join("\r\n", "1", "" + f.city, f.name, f.realName, f.nick, "" + f.uid, "" + f.icon,
				"" + f.utype, "0", "0", "0", f.corp, f.tel, f.mobile, t == 0 ? "" : fmt(t)));
	}

	/** 216: "source,lat,lng,time" of a user (source 0) or a car terminal (source 1). */
	private static Reply location(PlatformData d, String key) {
		User f = d.user(key);
		if (f != null && f.locTime > 0)
			return Reply.ok(String.format(java.util.Locale.US, "0,%.6f,%.6f,%s", f.lat, f.lng, fmt(f.locTime)));
		PlatformData.Point p = d.lastPoint(key);
		if (p != null)
			return Reply.ok(String.format(java.util.Locale.US, "1,%.6f,%.6f,%s", p.lat, p.lng, fmt(p.time)));
		return Reply.error("没有找到该设备的位置");
	}

	/** 251: the other users with a known place within NEAR_RADIUS of lat/lng, nearest first. */
	private static Reply nearUsers(PlatformData d, User u, double lat, double lng) {
		List<User> near = new ArrayList<>();
		for (User o : d.users.values())
			if (o != u && o.locTime > 0 && distance(lat, lng, o.lat, o.lng) <= NEAR_RADIUS)
				near.add(o);
		near.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
		JSONArray a = new JSONArray();
		for (User o : near) {
			JSONObject j = new JSONObject(true);
			j.put("uname", o.name);
			j.put("utype", o.utype);
			j.put("icon", o.icon);
			j.put("city", o.city);
			j.put("rna", !o.realName.isEmpty());
			j.put("lat", o.lat);
			j.put("lng", o.lng);
			j.put("time", fmt(o.locTime));
			j.put("distance", (int) Math.round(distance(lat, lng, o.lat, o.lng)));
			j.put("realname", o.realName);
			j.put("nick", o.nick);
			j.put("corp", o.corp);
			j.put("phone", o.mobile);
			j.put("tel", o.tel);
			a.add(j);
		}
		return near.isEmpty() ? Reply.ok(new byte[0]) : Reply.ok(a.toJSONString());
	}

	/**
	 * 105 (parameter: the URL) and 107 (JSON url, params, charset: a form POST): the URL is fetched
	 * and its status line, headers and body are relayed.
	 */
	static Reply httpProxy(Request r) {
		String url = r.text().trim(), post = null, charset = "UTF-8";
		if (r.type == 107) {
			JSONObject j = JSONObject.parseObject(url);
			url = j.getString("url");
			post = j.getString("params");
			if (j.getString("charset") != null)
				charset = j.getString("charset");
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			if (post != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				try (OutputStream o = c.getOutputStream()) {
					o.write(post.getBytes(charset));
				}
			}
			int code = c.getResponseCode();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			StringBuilder head = new StringBuilder(c.getHeaderField(0)).append("\r\n");
			for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
				head.append(c.getHeaderFieldKey(i)).append(": ").append(c.getHeaderField(i)).append("\r\n");
			o.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
				if (in != null)
					in.transferTo(o);
			}
			return Reply.ok(o.toByteArray());
		} catch (IOException | RuntimeException e) {
			return Reply.error("代理请求失败: " + e.getMessage());
		}
	}
}
