/*
 * Web stand-in, traffic-violation query: cha.weiche.me/getcaptcha draws a new four-digit captcha
 * (PNG); chaxun.weiche.me/ (POST) checks it, then runs the query as a job: job_status 0 (captcha
 * wanted or wrong), 2 with a job_id (working; the app posts the job_id again) as many times as
 * "steps" says, then 1 with the plate's violations as HTML; 3 (vehicle numbers do not match the
 * plate or fields missing), 4 (unknown job). The app's captcha and query share no cookie, so the
 * last captcha drawn is the one checked; its text is also the system property stub.web.captcha
 * (what a person reads off the picture). Data: data/violations.json.
 */
package stub.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests share captcha, jobsLeft and jobsData: newCaptcha sets the one live code, query consumes
 * it and stores a job, and poll counts the job down and hands out its result once, after which the
 * same id gives status 4.
 */
final class Violation {
	/** 3x5 glyphs of the digits, rows top to bottom. */
	private static final String[] GLYPHS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111" };
	private static final int SCALE = 5;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, int[]> jobsLeft = new ConcurrentHashMap<>();
	private static final Map<String, String> jobsData = new ConcurrentHashMap<>();
	private static String captcha;

	static WebStub.Reply serve(WebStub.Req q) {
		if (q.host.equals("cha.weiche.me") && q.path.equals("/getcaptcha"))
			return WebStub.Reply.bytes("image/png", WebStub.encode(newCaptcha(), "png"));
		if (q.host.equals("chaxun.weiche.me") && q.path.equals("/") && q.method.equals("POST"))
			return WebStub.Reply.json(q.get("job_id") != null ? poll(q.get("job_id")) : query(q));
		return null;
	}

	private static synchronized BufferedImage newCaptcha() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 4; i++)
			s.append(random.nextInt(10));
		captcha = s.toString();
		System.setProperty("stub.web.captcha", captcha);
		BufferedImage img = WebStub.canvas(4 * 4 * SCALE + SCALE, 7 * SCALE, 0xF0E6C8);
		for (int i = 0; i < 4; i++) {
			String g = GLYPHS[captcha.charAt(i) - '0'];
			for (int b = 0; b < 15; b++)
				if (g.charAt(b) == '1')
					for (int y = 0; y < SCALE; y++)
						for (int x = 0; x < SCALE; x++)
							img.setRGB(SCALE + i * 4 * SCALE + (b % 3) * SCALE + x, SCALE + (b / 3) * SCALE + y, 0x1A237E);
		}
		return img;
	}

	/** A new query: the captcha (used once), the vehicle's numbers, then a job. */
	private static JSONObject query(WebStub.Req q) {
		synchronized (Violation.class) {
			if (captcha == null || !captcha.equals(String.valueOf(q.get("captcha")).trim()))
				return status(0);
			captcha = null;
		}
		String plate = q.get("car_province") + q.get("license_plate_num");
		if (q.get("car_province") == null || q.get("license_plate_num") == null)
			return status(3);
		JSONObject v = null;
		JSONObject data = WebStub.obj("violations");
		for (JSONObject r : WebStub.rows(data.getJSONArray("vehicles")))
			if (r.getString("plate").equalsIgnoreCase(plate))
				v = r;
		if (v != null && (!matches(v.getString("engine"), q.get("engine_num")) || !matches(v.getString("body"), q.get("body_num"))))
			return status(3);
		StringBuilder b = new StringBuilder();
		JSONArray list = v == null ? new JSONArray() : v.getJSONArray("violations");
		if (list.isEmpty())
			b.append("没有查询到违章记录。");
		else
			b.append("共").append(list.size()).append("条违章记录：");
		for (int i = 0; i < list.size(); i++) {
			JSONObject r = list.getJSONObject(i);
			b.append(String.format("<br>%d. %s %s %s，罚款%d元，扣%d分", i + 1, r.getString("time"), r.getString("place"),
					r.getString("act"), r.getIntValue("fine"), r.getIntValue("points")));
		}
		String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		jobsData.put(id, b.toString());
		jobsLeft.put(id, new int[] { data.getIntValue("steps") });
		return poll(id);
	}

	/** "选填" or nothing skips a number; otherwise it must be the tail of the vehicle's. */
	private static boolean matches(String real, String given) {
		return given == null || given.isEmpty() || given.equals("选填") || real.toUpperCase().endsWith(given.trim().toUpperCase());
	}

	private static JSONObject poll(String id) {
		int[] left = jobsLeft.get(id);
		if (left == null)
			return status(4);
		JSONObject o;
		synchronized (left) {
			// With steps = 2, the answer query returns and the next poll both give 2, and the poll
			// after that gives 1, so the app posts the job_id steps times.
			if (left[0]-- > 0) {
				o = status(2);
				o.put("job_id", id);
				return o;
			}
		}
		jobsLeft.remove(id);
		o = status(1);
		o.put("data", jobsData.remove(id));
		return o;
	}

	private static JSONObject status(int s) {
		JSONObject o = new JSONObject(true);
		o.put("job_status", s);
		return o;
	}
}
