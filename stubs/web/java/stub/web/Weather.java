/*
 * Web stand-in, weather and traffic: www.weather.com.cn/data/sk/<wid>.html (real-time),
 * api.map.baidu.com/telematics/v3/weather (forecast by city) and .../trafficEvent (incidents by
 * city), and the SOAP 1.1 getWeather of webservice.webxml.com.cn/WebServices/WeatherWS.asmx.
 * A city's weather is computed from its latitude, the date and the hour (a seasonal curve and a
 * stable per-city-and-day draw). Data: data/cities.json, weather.json, traffic.json.
 */
package stub.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A Day is rebuilt on demand from the city row and a hash of its weather id and date, so the same
 * city and day always give the same high, low, sky and wind while the data files stay the same;
 * only tempAt and the update time move with the clock.
 */
final class Weather {
	private static final String WEEK = "一二三四五六日";

	/** One city's day: high and low, day and night kinds (weather.json), wind and humidity. */
	static final class Day {
		final LocalDate date;
		int high, low, force, humidity;
		JSONObject day, night;
		String wind;

		Day(JSONObject city, LocalDate d) {
			date = d;
			double lat = city.getDoubleValue("lat");
			double mean = 25.5 - 0.75 * (lat - 20), amp = 5 + 0.55 * (lat - 20);
			// For latitude 30 the mean is 18 and the swing 10.5, so mid-January (day 15) gives 18
			// − 10.5 = 7.5 and mid-July gives about 28.5.
			double t = mean - amp * Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.25);
			int h = WebStub.hash(city.getString("wid"), d);
			high = (int) Math.round(t + 3 + h % 4);
			low = (int) Math.round(t - 3 - (h >> 2) % 4);
			day = kind(h >> 4);
			night = kind(h >> 9);
			JSONArray winds = WebStub.obj("weather").getJSONArray("winds");
			wind = winds.getString((h >> 14) % winds.size());
			boolean wet = day.getIntValue("code") >= 3 && day.getIntValue("code") != 18;
			force = 1 + (h >> 17) % 3 + (wet ? 1 : 0);
			humidity = 30 + (h >> 20) % 35 + (wet ? 25 : 0);
		}

		/** A weighted draw among the kinds that fit the day's high (rain above 2℃, snow at 2℃ and below). */
		private JSONObject kind(int draw) {
			List<JSONObject> fit = new ArrayList<>();
			int sum = 0;
			for (JSONObject k : WebStub.rows(WebStub.obj("weather").getJSONArray("kinds")))
				if (high > 2 ? !k.getBooleanValue("cold") : !k.getBooleanValue("warm")) {
					fit.add(k);
					sum += k.getIntValue("weight");
				}
			int r = draw % sum;
			for (JSONObject k : fit)
				if ((r -= k.getIntValue("weight")) < 0)
					return k;
			return fit.get(0);
		}

		String sky() {
			return day.equals(night) ? day.getString("name") : day.getString("name") + "转" + night.getString("name");
		}

		String windText() {
			return wind + force + "-" + (force + 1) + "级";
		}

		/** The temperature at a time of day: lowest near 2 o'clock, highest near 14 o'clock. */
		int tempAt(LocalDateTime t) {
			// At 14:00 the cosine is 1 and the result is the high, and at 02:00 it is −1 and the
			// result is the low; with high 20 and low 10, 08:00 gives f = 0.5 and 15.
			double f = 0.5 + 0.5 * Math.cos(2 * Math.PI * (t.getHour() + t.getMinute() / 60.0 - 14) / 24);
			return (int) Math.round(low + (high - low) * f);
		}
	}

	static WebStub.Reply serve(WebStub.Req q) throws Exception {
		LocalDateTime now = LocalDateTime.now();
		if (q.host.equals("www.weather.com.cn") && q.path.matches("/data/sk/\\d+\\.html")) {
			JSONObject c = WebStub.city("wid", Integer.parseInt(q.path.replaceAll("\\D", "")));
			return c == null ? null : WebStub.Reply.text(realTime(c, now).toJSONString(), "text/html", UTF_8);
		}
		if (q.path.equals("/telematics/v3/weather"))
			return WebStub.Reply.json(forecast(WebStub.city(q.get("location")), now));
		if (q.path.equals("/telematics/v3/trafficEvent"))
			return WebStub.Reply.json(traffic(WebStub.city(q.get("location")), now.toLocalDate()));
		if (q.host.equals("webservice.webxml.com.cn") && q.path.equals("/WebServices/WeatherWS.asmx") && q.method.equals("POST"))
			return soap(q, now);
		return null;
	}

	private static JSONObject realTime(JSONObject c, LocalDateTime now) {
		Day d = new Day(c, now.toLocalDate());
		JSONObject w = new JSONObject(true);
		w.put("city", c.getString("name"));
		w.put("cityid", c.getString("wid"));
		w.put("temp", String.valueOf(d.tempAt(now)));
		w.put("WD", d.wind);
		w.put("WS", d.force + "级");
		w.put("SD", d.humidity + "%");
		w.put("time", now.minusMinutes(now.getMinute() % 10).format(DateTimeFormatter.ofPattern("HH:mm")));
		JSONObject o = new JSONObject();
		o.put("weatherinfo", w);
		return o;
	}

	private static JSONObject status(int error, String status, LocalDateTime now) {
		JSONObject o = new JSONObject(true);
		o.put("error", error);
		o.put("status", status);
		o.put("date", now.toLocalDate().toString());
		return o;
	}

	/** Baidu's forecast: today (with the temperature now) and the next three days. */
	private static JSONObject forecast(JSONObject c, LocalDateTime now) {
		if (c == null)
			return status(-3, "No result available", now);
		JSONArray days = new JSONArray();
		for (int i = 0; i < 4; i++) {
			Day d = new Day(c, now.toLocalDate().plusDays(i));
			JSONObject o = new JSONObject(true);
			String week = "周" + WEEK.charAt(d.date.getDayOfWeek().getValue() - 1);
			o.put("date", i > 0 ? week : String.format("%s %02d月%02d日 (实时：%d℃)", week, d.date.getMonthValue(), d.date.getDayOfMonth(), d.tempAt(now)));
			o.put("dayPictureUrl", "http://api.map.baidu.com/images/weather/day/" + d.day.getString("pic") + ".png");
			o.put("nightPictureUrl", "http://api.map.baidu.com/images/weather/night/" + d.night.getString("pic") + ".png");
			o.put("weather", d.sky());
			o.put("wind", d.windText());
			o.put("temperature", d.high + " ~ " + d.low + "℃");
			days.add(o);
		}
		JSONObject r = new JSONObject(true);
		r.put("currentCity", c.getString("name"));
		r.put("weather_data", days);
		JSONObject o = status(0, "success", now);
		o.put("results", new JSONArray(List.of(r)));
		return o;
	}

	/** Today's incidents on the city's roads (traffic.json): kind, hours and place drawn per road and day. */
	private static JSONObject traffic(JSONObject c, LocalDate day) {
		JSONObject t = WebStub.obj("traffic");
		JSONArray roads = c == null ? null : t.getJSONObject("roads").getJSONArray(c.getString("name"));
		if (roads == null)
			return status(-3, "No result available", day.atStartOfDay());
		JSONArray list = new JSONArray();
		for (int i = 0; i < roads.size(); i++) {
			int h = WebStub.hash(c.getString("name"), day, i);
			JSONObject type = t.getJSONArray("types").getJSONObject(h % 3);
			int start = 6 + (h >> 2) % 12, end = Math.min(23, start + 2 + (h >> 6) % 8);
			JSONObject o = new JSONObject(true);
			o.put("title", roads.getString(i));
			o.put("description", String.format(type.getString("text"), roads.getString(i)));
			o.put("startTime", String.format("%s %02d:00", day, start));
			o.put("endTime", String.format("%s %02d:00", day, end));
			o.put("type", type.getIntValue("type"));
			JSONObject at = new JSONObject(true);
			at.put("lat", Math.round((c.getDoubleValue("lat") + ((h >> 10) % 201 - 100) / 1000.0) * 1e6) / 1e6);
			at.put("lng", Math.round((c.getDoubleValue("lng") + ((h >> 18) % 201 - 100) / 1000.0) * 1e6) / 1e6);
			o.put("location", at);
			list.add(o);
		}
		JSONObject o = status(0, "success", day.atStartOfDay());
		o.put("results", list);
		return o;
	}

	/**
	 * getWeather(theCityCode: a city name or weather id) as WebXml's service answers it: a string
	 * array [province city, city, id, update time, now, indexes, clothing, then per day (3 days)
	 * "M月d日 sky", "low℃/high℃", wind, day icon "n.gif", night icon "n.gif"].
	 */
	private static WebStub.Reply soap(WebStub.Req q, LocalDateTime now) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		NodeList n = f.newDocumentBuilder().parse(new ByteArrayInputStream(q.body)).getElementsByTagNameNS("*", "theCityCode");
		if (n.getLength() == 0)
			return new WebStub.Reply(500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
					+ "<faultstring>theCityCode is missing</faultstring></soap:Fault>").getBytes(UTF_8));
		String key = n.item(0).getTextContent().trim();
		JSONObject c = key.matches("\\d+") ? WebStub.city("wid", Integer.parseInt(key)) : WebStub.city(key);
		List<String> s = new ArrayList<>();
		if (c == null)
			s.add("查询结果为空。");
		else {
			Day d = new Day(c, now.toLocalDate());
			s.add(c.getString("province") + " " + c.getString("name"));
			s.add(c.getString("name"));
			s.add(c.getString("wid"));
			s.add(now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")));
			s.add(String.format("今日天气实况：气温：%d℃；风向/风力：%s %d级；湿度：%d%%", d.tempAt(now), d.wind, d.force, d.humidity));
			int code = d.day.getIntValue("code");
			s.add("紫外线强度：" + (code == 0 ? "强" : code == 1 ? "中等" : "弱") + "。空气质量：" + (d.force >= 3 ? "优" : "良") + "。");
			s.add("穿衣指数：" + (d.high >= 28 ? "炎热，宜穿短袖。" : d.high >= 18 ? "舒适，宜穿长袖衬衫。" : d.high >= 8 ? "较冷，宜穿外套。" : "寒冷，宜穿棉衣。"));
			for (int i = 0; i < 3; i++) {
				Day e = i == 0 ? d : new Day(c, now.toLocalDate().plusDays(i));
				s.add(e.date.getMonthValue() + "月" + e.date.getDayOfMonth() + "日 " + e.sky());
				s.add(e.low + "℃/" + e.high + "℃");
				s.add(e.windText());
				s.add(e.day.getIntValue("code") + ".gif");
				s.add(e.night.getIntValue("code") + ".gif");
			}
		}
		StringBuilder b = new StringBuilder("<getWeatherResponse xmlns=\"http://WebXml.com.cn/\"><getWeatherResult>");
		for (String x : s)
			b.append("<string>").append(x.replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
		b.append("</getWeatherResult></getWeatherResponse>");
		return WebStub.Reply.text(envelope(b.toString()), "text/xml", UTF_8);
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}
}
