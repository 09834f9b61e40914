/*
 * Web stand-in, update hosts (update.example, appserver.example, download.example): the server
 * list server.config.htm, the version file android.cxt.ver.html, the APK download and the
 * resource packs weather_icon.zip, headportrait.zip, emojidefault.zip. Data: data/update.json.
 */
package stub.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes each update path by prefix and file name to the server list, the newest release record, a
 * generated resource pack or the app's own built package; each pack is built once per name and
 * then kept in packs for the life of the process.
 */
final class Update {
	private static final Map<String, byte[]> packs = new ConcurrentHashMap<>();

	static WebStub.Reply serve(WebStub.Req q) throws IOException {
		JSONObject u = WebStub.obj("update");
		String p = q.path, name = p.substring(p.lastIndexOf('/') + 1);
		if (p.equals("/PZTUpdate/server.config.htm"))
			// the app reads this file as GB2312
			return WebStub.Reply.text(u.getJSONObject("servers").toJSONString(), "text/html", WebStub.GB2312);
		if (p.startsWith("/PZTUpdate/") && name.endsWith(".ver.html"))
			return WebStub.Reply.text(newest(u).toJSONString(), "text/html", UTF_8);
		if (p.startsWith("/download/res/") && name.endsWith(".zip")) {
			JSONObject pack = u.getJSONObject("packs").getJSONObject(name.substring(0, name.length() - 4));
			return pack == null ? null : WebStub.Reply.bytes("application/zip", packs.computeIfAbsent(name, n -> zip(pack)));
		}
		if (p.startsWith("/download/") || p.startsWith("/PZTUpdate/"))
			return apk(u, name.endsWith(".apk") ? name.substring(0, name.length() - 4) : name);
		return null;
	}

	/** The newest release (by version number) in the form of the version file. */
	private static JSONObject newest(JSONObject u) {
		JSONObject best = null;
		for (JSONObject r : WebStub.rows(u.getJSONArray("releases")))
			if (best == null || older(best.getString("version"), r.getString("version")))
				best = r;
		return best;
	}

	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? Integer.parseInt(x[i]) : 0, n = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (m != n)
				return m < n;
		}
		return false;
	}

	/** The app's package (the build's target/app.ap_) under a released name or the app's own name. */
	private static WebStub.Reply apk(JSONObject u, String name) throws IOException {
		boolean known = name.equals(u.getString("package"));
		for (JSONObject r : WebStub.rows(u.getJSONArray("releases")))
			known |= name.equals(r.getString("apkname"));
		Path f = WebStub.root().resolve(u.getString("apkfile"));
		return known && Files.isRegularFile(f) ? WebStub.Reply.bytes("application/vnd.android.package-archive", Files.readAllBytes(f)) : null;
	}

	/** A pack: each file name pattern over its number range, one plain picture each, colours spread over the hues. */
	private static byte[] zip(JSONObject pack) {
		int size = pack.getIntValue("size");
		JSONArray files = pack.getJSONArray("files");
		int total = 0;
		for (int i = 0; i < files.size(); i++)
			total += files.getJSONArray(i).size() == 3 ? files.getJSONArray(i).getIntValue(2) - files.getJSONArray(i).getIntValue(1) + 1 : 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			int k = 0;
			for (int i = 0; i < files.size(); i++) {
				JSONArray f = files.getJSONArray(i);
				int from = f.size() == 3 ? f.getIntValue(1) : 0, to = f.size() == 3 ? f.getIntValue(2) : 0;
				for (int n = from; n <= to; n++, k++) {
					String fn = String.format(f.getString(0), n);
					// Each picture in a pack is one flat colour, with its hue stepped by k/total
					// so that neighbouring files differ.
					int rgb = Color.HSBtoRGB(k / (float) total, 0.6f, 0.85f) & 0xffffff;
					z.putNextEntry(new ZipEntry(fn));
					z.write(WebStub.encode(WebStub.canvas(size, size, rgb), fn.substring(fn.lastIndexOf('.') + 1)));
					z.closeEntry();
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}
}
