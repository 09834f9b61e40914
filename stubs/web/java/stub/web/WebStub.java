/*
 * Stand-in for every outside web host the app names (README "Web stand-in"): one HTTP server on
 * 127.0.0.1:80, reached by host name through the hosts file stubs/hosts. It picks the site by the
 * Host header and computes each reply from the request and the plain data files in
 * stubs/web/data. Not part of the app: a test source root. Run by hand with main().
 */
package stub.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One HTTP server dispatches every request by its Host header to a Site after the stub.web.down
 * check; Req gathers query and form fields into one map, Reply carries status, type and bytes, and
 * the helpers read data files that are parsed once and cached for the life of the process.
 */
public final class WebStub {
	static final int PORT = 80;
	static final Charset GB2312 = Charset.forName("GB2312");
	private static final Charset GBK = Charset.forName("GB18030");
	private static HttpServer server;
	private static Path dataDir = findDataDir();
	private static final Map<String, Site> sites = new HashMap<>();
	private static final Map<String, Object> data = new ConcurrentHashMap<>();

	interface Site {
		Reply serve(Req q) throws Exception;
	}

	/** Starts the stand-in once; does nothing when 127.0.0.1:80 is already served (another loader). */
	public static synchronized void start() {
		if (server != null || served())
			return;
		System.setProperty("java.awt.headless", "true");
		for (String h : new String[] { "update.example", "appserver.example", "download.example" })
			sites.put(h, Update::serve);
		for (String h : new String[] { "www.freight-portal.example", "www.logistics-info.example", "www.tire-ads.example",
				"www.trade.example", "insurance.example", "feedback.example" })
			sites.put(h, Feeds::serve);
		for (String h : new String[] { "www.weather.com.cn", "api.map.baidu.com", "webservice.webxml.com.cn" })
			sites.put(h, Weather::serve);
		for (String h : new String[] { "auto.freight-portal.example", "g.gpsoo.net", "maps.google.cn", "www.google.com" })
			sites.put(h, Geo::serve);
		sites.put("chaxun.weiche.me", Violation::serve);
		sites.put("cha.weiche.me", Violation::serve);
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
			s.createContext("/", WebStub::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-web");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes the daemon state of the thread that starts it.
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			// Joining waits for the start call to return, so server is set only once the
			// dispatcher is running.
			t.join();
			server = s;
		} catch (BindException e) {
			// served by a copy in another class loader meanwhile
		} catch (Exception e) {
			throw new IllegalStateException("stub.web: cannot serve 127.0.0.1:" + PORT, e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub.web serving http://127.0.0.1:" + PORT + "/ from " + dataDir);
		Thread.currentThread().join();
	}

	private static boolean served() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** stubs/web/data under the working directory, else found from this class's place (target/test-classes). */
	private static Path findDataDir() {
		Path p = Paths.get(System.getProperty("stub.web.data", "stubs/web/data")).toAbsolutePath();
		if (Files.isDirectory(p))
			return p;
		try {
			Path classes = Paths.get(WebStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return classes.getParent().getParent().resolve("stubs/web/data");
		} catch (Exception e) {
			return p;
		}
	}

	/** The project's root (three levels above stubs/web/data). */
	static Path root() {
		return dataDir.getParent().getParent().getParent();
	}

	private static void handle(HttpExchange x) {
		try {
			Req q = new Req(x);
			Site site = sites.get(q.host);
			// The setting stub.web.down (host names, comma-separated) takes hosts out of service.
			if (("," + System.getProperty("stub.web.down", "") + ",").contains("," + q.host + ","))
				site = q2 -> new Reply(503, "text/plain; charset=utf-8", ("Service Unavailable: " + q2.host).getBytes(UTF_8));
			Reply r = site == null ? null : site.serve(q);
			if (r == null)
				r = new Reply(404, "text/plain; charset=utf-8", ("Not Found: " + q.host + q.path).getBytes(UTF_8));
			x.getResponseHeaders().set("Content-Type", r.type);
			// HttpServer reads a length of −1 as no body and 0 as chunked streaming, so an empty
			// reply must pass −1.
			x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0)
				try (OutputStream o = x.getResponseBody()) {
					o.write(r.body);
				}
		} catch (Exception e) {
			try {
				byte[] b = ("Error: " + e).getBytes(UTF_8);
				x.sendResponseHeaders(500, b.length);
				x.getResponseBody().write(b);
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	/** A request: host, path, and the query and form fields in one map. */
	static final class Req {
		final String method, host, path;
		final byte[] body;
		final String contentType;
		final Map<String, String> q = new LinkedHashMap<>();

		Req(HttpExchange x) throws IOException {
			method = x.getRequestMethod();
			String h = x.getRequestHeaders().getFirst("Host");
			h = h == null ? "" : h.toLowerCase();
			// Dropping the port lets "host:80" reach the same site as "host"; the test indexOf > 0
			// leaves a header that begins with ':' unchanged.
			host = h.indexOf(':') > 0 ? h.substring(0, h.indexOf(':')) : h;
			path = x.getRequestURI().getPath();
			body = x.getRequestBody().readAllBytes();
			contentType = x.getRequestHeaders().getFirst("Content-Type");
			parse(x.getRequestURI().getRawQuery(), null);
			if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, UTF_8), charsetOf(contentType));
		}

		String get(String k) {
			return q.get(k);
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(q.get(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** The charset a form was written in (from Content-Type), or null. */
		Charset formCharset() {
			return contentType == null ? null : charsetOf(contentType);
		}

		private void parse(String raw, Charset cs) {
			if (raw == null || raw.isEmpty())
				return;
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(decode(kv.substring(0, i), cs), decode(kv.substring(i + 1), cs));
			}
		}
	}

	private static Charset charsetOf(String contentType) {
		int i = contentType.toLowerCase().indexOf("charset=");
		try {
			return i < 0 ? null : Charset.forName(contentType.substring(i + 8).replace("\"", "").trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** Percent-decoding; without a charset the bytes are read as UTF-8 when valid, else as GB2312/GB18030. */
	static String decode(String s, Charset cs) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				b.write(' ');
			else if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				b.writeBytes(String.valueOf(c).getBytes(UTF_8));
		}
		byte[] raw = b.toByteArray();
		if (cs != null)
			return new String(raw, cs);
		try {
			return UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
		} catch (CharacterCodingException e) {
			return new String(raw, GBK);
		}
	}

	private static boolean isHex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}

	/** A reply: status, Content-Type and body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(String s, String mime, Charset cs) {
			return new Reply(200, mime + "; charset=" + cs.name().toLowerCase(), s.getBytes(cs));
		}

		static Reply json(Object o) {
			return text(JSON.toJSONString(o), "application/json", UTF_8);
		}

		static Reply bytes(String mime, byte[] b) {
			return new Reply(200, mime, b);
		}
	}

	/** A data file (stubs/web/data/NAME.json), parsed once, keys in file order. */
	static Object data(String name) {
		return data.computeIfAbsent(name, n -> {
			try {
				return JSON.parse(new String(Files.readAllBytes(dataDir.resolve(n + ".json")), UTF_8), Feature.OrderedField);
			} catch (IOException e) {
				throw new IllegalStateException("stub.web: data file " + n, e);
			}
		});
	}

	static JSONObject obj(String name) {
		return (JSONObject) data(name);
	}

	static List<JSONObject> rows(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.size(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	static List<JSONObject> cities() {
		return rows((JSONArray) data("cities"));
	}

	/** A city by name; a province part ("广东省-广州市") and a trailing 市/县 are dropped. */
	static JSONObject city(String name) {
		if (name == null)
			return null;
		name = name.substring(name.lastIndexOf('-') + 1).trim();
		if (name.length() > 2 && (name.endsWith("市") || name.endsWith("县")))
			name = name.substring(0, name.length() - 1);
		for (JSONObject c : cities())
			if (c.getString("name").equals(name))
				return c;
		return null;
	}

	/** A city by one of its number fields ("id": the app's city code, "wid": the weather station). */
	static JSONObject city(String field, int v) {
		for (JSONObject c : cities())
			if (c.getIntValue(field) == v)
				return c;
		return null;
	}

	static JSONObject nearestCity(double lat, double lng) {
		JSONObject best = null;
		for (JSONObject c : cities())
			if (best == null || km(lat, lng, c) < km(lat, lng, best))
				best = c;
		return best;
	}

	/** Great-circle distance in km from a point to a city. */
	static double km(double lat, double lng, JSONObject c) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.getDoubleValue("lat"));
		double dp = p2 - p1, dl = Math.toRadians(c.getDoubleValue("lng") - lng);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A stable non-negative number from the parts (so a city's weather holds for its day). */
	static int hash(Object... parts) {
		int h = 0x5f3759df;
		for (Object p : parts)
			for (char c : String.valueOf(p).toCharArray())
				h = (h ^ c) * 0x01000193;
		h ^= h >>> 15;
		return h & 0x7fffffff;
	}

	/** Page p (1-based) of num rows, as the feeds answer: [{"List":[...],"Total":n}]. */
	static JSONArray page(List<JSONObject> rows, int p, int num) {
		// num is clamped to 1..100, and a page past the end gives an empty List with the full
		// Total; 25 rows with p = 3 and num = 10 give rows 20 to 24.
		num = Math.max(1, Math.min(num, 100));
		int from = Math.max(0, (p - 1) * num);
		JSONObject o = new JSONObject(true);
		o.put("List", new JSONArray(new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + num, rows.size())))));
		o.put("Total", rows.size());
		JSONArray a = new JSONArray();
		a.add(o);
		return a;
	}

	/** A plain placeholder picture of one colour. */
	static BufferedImage canvas(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		return img;
	}

	/** The picture as PNG or JPEG ("png", "jpg"). */
	static byte[] encode(BufferedImage img, String fmt) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, fmt.equals("jpg") ? "jpeg" : fmt, b);
			return b.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
