/*
 * Web stand-in, information feeds: www.freight-portal.example, www.logistics-info.example and
 * www.tire-ads.example (MobileWeb/Json/*.aspx: news, messages, parks, stations, oil prices, tyre
 * adverts, with p/num paging and cid/city filters), the pages ui_WebBrowse opens
 * (www.trade.example/mobile, insurance.example/mobile) and feedback.example's AddFeedback.asp.
 * Data: data/news.json, messages.json, parks.json, stations.json, oilprice.json, ads.json,
 * pages.json, cities.json; stored feedback goes to target/stub-web/feedback.txt.
 */
package stub.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Feeds {
	/** Views of each park's details since the start, added to its hits. */
	private static final Map<String, Integer> parkViews = new ConcurrentHashMap<>();

	static WebStub.Reply serve(WebStub.Req q) throws IOException {
		switch (q.host) {
		case "www.trade.example":
		case "insurance.example":
			return q.path.startsWith("/mobile") ? page(q) : null;
		case "feedback.example":
			return q.path.equals("/admin/feedback/AddFeedback.asp") ? feedback(q) : null;
		}
		String api = q.path.startsWith("/MobileWeb/Json/") ? q.path.substring(16) : "";
		int p = q.num("p", 1), num = q.num("num", 20);
		switch (q.host + "/" + api) {
		case "www.freight-portal.example/NewsMenu.aspx":
			return WebStub.Reply.json(WebStub.obj("news").getJSONArray("menu"));
		case "www.freight-portal.example/NewsList.aspx":
		case "www.logistics-info.example/NewsList.aspx":
			return WebStub.Reply.json(WebStub.page(select(articles(), "CreatTime", a -> a.getString("cid").equals(q.get("cid")),
					"ID", "NewsTitle", "CreatTime"), p, num));
		case "www.freight-portal.example/NewsDetails.aspx":
		case "www.logistics-info.example/NewsDetails.aspx":
			return WebStub.Reply.json(byId(articles(), "ID", q.get("id")));
		case "www.logistics-info.example/MsgList.aspx": {
			String city = cityName(q.num("city", 0));
			return WebStub.Reply.json(WebStub.page(select(messages(), "Msg_AddTime",
					m -> m.getString("cid").equals(q.get("cid")) && (city == null || city.equals(m.getString("city"))),
					"Msg_Id", "Msg_CityCode", "Msg_Contents", "Msg_AddTime"), p, num));
		}
		case "www.logistics-info.example/Msg.aspx":
			return WebStub.Reply.json(byId(messages(), "Msg_Id", q.get("id")));
		case "www.freight-portal.example/ParkList.aspx": {
			String city = cityName(q.num("cid", 0));
			return WebStub.Reply.json(WebStub.page(select(parks(), null, k -> city == null || city.equals(k.getString("city")),
					"ID", "CompanyName", "ParkName", "hits"), p, num));
		}
		case "www.freight-portal.example/ParkDetails.aspx":
			parkViews.merge(String.valueOf(q.get("id")), 1, Integer::sum);
			return WebStub.Reply.json(byId(parks(), "ID", q.get("id")));
		case "www.logistics-info.example/StationList.aspx": {
			String city = cityName(q.num("cid", 0));
			return WebStub.Reply.json(WebStub.page(select(WebStub.rows((JSONArray) WebStub.data("stations")), null,
					s -> city != null && city.equals(s.getString("city")), "Name", "addr", "tel"), p, num));
		}
		case "www.logistics-info.example/OilPrice.aspx":
			return WebStub.Reply.json(oilPrices());
		case "www.tire-ads.example/TireAd.aspx": {
			List<JSONObject> ads = new ArrayList<>();
			for (JSONObject a : WebStub.rows((JSONArray) WebStub.data("ads"))) {
				JSONObject o = new JSONObject(true);
				o.put("ID", a.getString("id"));
				o.put("title", a.getString("title"));
				o.put("pic", "http://www.tire-ads.example/MobileWeb/ads/" + a.getString("id") + ".png");
				ads.add(o);
			}
			return WebStub.Reply.json(WebStub.page(ads, p, num));
		}
		}
		if (q.host.equals("www.tire-ads.example") && q.path.matches("/MobileWeb/ads/\\d+\\.png"))
			for (JSONObject a : WebStub.rows((JSONArray) WebStub.data("ads")))
				if (q.path.equals("/MobileWeb/ads/" + a.getString("id") + ".png"))
					return WebStub.Reply.bytes("image/png",
							WebStub.encode(WebStub.canvas(480, 120, Integer.parseInt(a.getString("color").substring(1), 16)), "png"));
		return null;
	}

	private static List<JSONObject> articles() {
		return WebStub.rows(WebStub.obj("news").getJSONArray("articles"));
	}

	/** The messages, each with its city name as Msg_CityCode and its kind (求购, 出售, ...) as Msg_Type. */
	private static List<JSONObject> messages() {
		JSONObject m = WebStub.obj("messages");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : WebStub.rows(m.getJSONArray("messages"))) {
			JSONObject o = new JSONObject(true);
			o.putAll(r);
			o.put("Msg_CityCode", r.getString("city"));
			o.put("Msg_Type", m.getJSONObject("types").getString(r.getString("cid")));
			l.add(o);
		}
		return l;
	}

	/** The parks, hits counting the detail views since the start. */
	private static List<JSONObject> parks() {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : WebStub.rows((JSONArray) WebStub.data("parks"))) {
			JSONObject o = new JSONObject(true);
			o.putAll(r);
			o.put("hits", String.valueOf(r.getIntValue("hits") + parkViews.getOrDefault(r.getString("ID"), 0)));
			l.add(o);
		}
		return l;
	}

	/** The rows that pass, newest first when a time field is named, cut to the named fields. */
	private static List<JSONObject> select(List<JSONObject> rows, String time, Predicate<JSONObject> keep, String... fields) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : rows)
			if (keep.test(r)) {
				JSONObject o = new JSONObject(true);
				for (String f : fields)
					o.put(f, r.getString(f));
				l.add(o);
			}
		if (time != null)
			l.sort((a, b) -> b.getString(time).compareTo(a.getString(time)));
		return l;
	}

	private static JSONArray byId(List<JSONObject> rows, String field, String id) {
		JSONArray a = new JSONArray();
		for (JSONObject r : rows)
			if (r.getString(field).equals(id))
				a.add(r);
		return a;
	}

	/** The city an app city code names; null for 0 and below (all cities), "" for an unknown code. */
	private static String cityName(int code) {
		if (code <= 0)
			return null;
		JSONObject c = WebStub.city("id", code);
		return c == null ? "" : c.getString("name");
	}

	/** Each province's prices: the base price plus the province's difference. */
	private static JSONArray oilPrices() {
		JSONObject o = WebStub.obj("oilprice"), base = o.getJSONObject("base");
		JSONArray a = new JSONArray();
		for (JSONObject p : WebStub.rows(o.getJSONArray("provinces"))) {
			JSONObject r = new JSONObject(true);
			r.put("pname", p.getString("pname"));
			for (String k : base.keySet())
				r.put(k, String.format("%.2f", base.getDoubleValue(k) + p.getDoubleValue("diff")));
			a.add(r);
		}
		return a;
	}

	/** /mobile lists the site's items (with its phone as a tel: link); /mobile?id=n shows item n. */
	private static WebStub.Reply page(WebStub.Req q) {
		JSONObject site = WebStub.obj("pages").getJSONObject(q.host);
		JSONArray items = site.getJSONArray("items");
		int id = q.num("id", 0);
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(site.getString("title"))
				.append("</title></head><body><h3>").append(site.getString("title")).append("</h3>");
		if (id >= 1 && id <= items.size())
			b.append("<h4>").append(items.getJSONObject(id - 1).getString("name")).append("</h4><p>")
					.append(items.getJSONObject(id - 1).getString("text")).append("</p><p><a href=\"/mobile\">返回</a></p>");
		else
			for (int i = 0; i < items.size(); i++)
				b.append("<p><a href=\"/mobile?id=").append(i + 1).append("\">").append(items.getJSONObject(i).getString("name")).append("</a></p>");
		b.append("<p>客服电话: <a href=\"tel:").append(site.getString("tel")).append("\">").append(site.getString("tel")).append("</a></p></body></html>");
		return WebStub.Reply.text(b.toString(), "text/html", UTF_8);
	}

	/** Stores the posted form as one JSON line; answers "OK n" in the form's charset, or "Error: ..." when Title or Content is missing. */
	private static synchronized WebStub.Reply feedback(WebStub.Req q) throws IOException {
		Charset cs = q.formCharset() == null ? UTF_8 : q.formCharset();
		if (!q.method.equals("POST") || isEmpty(q.get("Title")) || isEmpty(q.get("Content")))
			return WebStub.Reply.text("Error: 反馈主题和内容不能为空", "text/html", cs);
		Path f = WebStub.root().resolve("target/stub-web/feedback.txt");
		Files.createDirectories(f.getParent());
		long n = Files.exists(f) ? Files.readAllLines(f, UTF_8).size() + 1 : 1;
		JSONObject o = new JSONObject(true);
		o.put("no", n);
		o.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		o.putAll(q.q);
		Files.write(f, (o.toJSONString() + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return WebStub.Reply.text("OK " + n, "text/html", cs);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
