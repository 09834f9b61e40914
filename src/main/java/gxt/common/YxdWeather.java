/*
 * Fetches weather for a city name from three remote sources, parses the replies into serializable
 * records, and caches them in memory and in files. getWeather strips a trailing 市 or 县 and answers
 * from the static cache maps while entries are fresh. Otherwise it calls getWeatherByCity, which
 * either runs the fetch inline or queues a YxdGetWeatherObj whose Execute does it later. A
 * wrapping callback stores the results in cache and curcache before passing them to the caller.
 * LoadCacheFromFile and SaveCacheToFile move both maps to and from cache files through MsgCommon.
 */
package gxt.common;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class YxdWeather {
	
	static private final String SERVICE_NS = "http://WebXml.com.cn/";// 命名空间
	static private final String SERVICE_URL = "http://webservice.webxml.com.cn/WebServices/WeatherWS.asmx";// WebService服务地址
	
	/**
	 * One day's forecast or one real-time reading; which fields are filled depends on the parser
	 * that built it.
	 */
	public static class WeatherItem implements Serializable {
		private static final long serialVersionUID = 3666817529817084844L;
		
		public String date;
		public String weather;
		public String temp;
		public String wind;
		/**
		 * Icon codes for day and night; zero when the source gave none.
		 */
		public int img;
		public int img2;
		/**
		 * For real-time items from JsonToCur this holds the observation time string, which
		 * getRealTimeData prints as the update time.
		 */
		public String index;
		public String indexNotes;
		/**
		 * getWeather reads this as the item's age when deciding whether a curcache entry is still
		 * fresh.
		 */
		public long time;
	}
	
	/**
	 * Forecast for one city: wlist holds the days in source order, and w0 holds optional current
	 * conditions that YxdGetWeatherObj.Execute attaches.
	 */
	public static class WeatherRec implements Serializable {
		private static final long serialVersionUID = 8125547011356595288L;
		
		/**
		 * Filled on the first call to BaiduImageToResId and reused after that.
		 */
		private static HashMap<String, Integer> BaiduImageCacle = null;
		
		public String cityname;
		/**
		 * Epoch milliseconds taken when a parser built this record; getWeather uses it to age
		 * forecast cache entries.
		 */
		public long lastUpdate = 0;
		public WeatherItem w0;
		public List<WeatherItem> wlist = null;
		
		public WeatherItem get(int i){
			// Returns null when there is no list or i is past the end.
			if(wlist == null || i > wlist.size() - 1) return null;
			return wlist.get(i);
		}
		
		public String getRealTimeData(){
			if(w0 == null) return null;
			return String.format("实时温度: %s℃, %s, %s, 更新时间: %s", w0.temp, w0.wind, w0.weather, w0.index);
		}
		
		public static int BaiduImageToResId(String url){
			int ret = -1;
			if(url == null || url.length() == 0) return ret;
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);
			String key = url.toLowerCase();
			if(BaiduImageCacle == null){
				BaiduImageCacle = new HashMap<String, Integer>();
				BaiduImageCacle.put("duoyun.png", 1);
				BaiduImageCacle.put("leizhenyu.png", 4);
				BaiduImageCacle.put("zhongyu.png", 8);
				BaiduImageCacle.put("yin.png", 2);
				BaiduImageCacle.put("zhenyu.png", 3);
				BaiduImageCacle.put("qing.png", 0);
				BaiduImageCacle.put("yujiaxue.png", 19);
				BaiduImageCacle.put("xiaoyu.png", 7);
				BaiduImageCacle.put("dayu.png", 9);
				BaiduImageCacle.put("baoyu.png", 10);
				BaiduImageCacle.put("dabaoyu.png", 11);
				BaiduImageCacle.put("tedabaoyu.png", 12);
				BaiduImageCacle.put("zhenxue.png", 13);
				BaiduImageCacle.put("xiaoxue.png", 14);
				BaiduImageCacle.put("zhongxue.png", 15);
				BaiduImageCacle.put("daxue.png", 16);
				BaiduImageCacle.put("baoxue.png", 17);
				// Two file names share the same code.
				BaiduImageCacle.put("wu.png", 18);
				BaiduImageCacle.put("dongyu.png", 21);
				BaiduImageCacle.put("shachenbao.png", 20);
				BaiduImageCacle.put("qiangshachenbao.png", 32);
				BaiduImageCacle.put("mai.png", 18);
			}
			Integer p = BaiduImageCacle.get(key);
			if(p != null){
				ret = p;
			}else {
				ret = 2;
			}
			return ret;
		}
		
		public int size(){
			return wlist == null ? 0 : wlist.size();
		}
		
		/**
		 * Prefers the attached current conditions and falls back to the first forecast day.
		 */
		public String getTodayWeater(){
			if(w0 != null){
				return getTodayWeater(w0, false);
			}
			return getTodayWeater(get(0), false);
		}
		
		public static String getTodayWeater(WeatherItem w, boolean showTitle){
			String ret;
			if(w == null) ret = null;
			else {
				// With weather "晴", temp "25" and wind "东风", showTitle gives "晴,温度:25℃,东风" and
				// plain gives "晴,25,东风".
				ret = showTitle ? String.format("%s,温度:%s℃,%s", w.weather, w.temp, w.wind) : String.format("%s,%s,%s", w.weather, w.temp, w.wind);
			}
			return ret;
		}
		
		/**
		 * Parses a real-time reply nested under "weatherinfo". A missing city or any parse
		 * exception returns null.
		 */
		public static WeatherItem JsonToCur(JSONObject json){
			WeatherItem ret = null;
			if(json == null) return ret;
			ret = new WeatherItem();
			try {
				JSONObject jsonObj = json.getJSONObject("weatherinfo");
				if(jsonObj.getString("city") == null) return null;
				ret.temp = jsonObj.getString("temp");
				String ws = jsonObj.getString("WS");
				if(ws != null && ws.length() > 0){
					// Wind becomes direction plus force, for example "东风, 风力3级"; with no force
					// only the direction is kept.
					ret.wind = jsonObj.getString("WD") + ", 风力" + ws;
				}else {
					ret.wind = jsonObj.getString("WD");
				}
				ret.weather = "湿度: " + jsonObj.getString("SD");
				ret.index = jsonObj.getString("time");
				if(ws != null && ws.length() > 0) ret.weather = ret.weather;
			} catch (Exception e) {
				return null;
			}
			return ret;
		}
		
		/**
		 * Reads exactly six days from keys numbered 1 to 6 under "weatherinfo". Day n takes its
		 * icon pair from img(2n-1) and img(2n), so day 2 uses img3 and img4. Only day 1 carries
		 * the date and index text.
		 */
		public static WeatherRec JsonToRec(JSONObject json){
			WeatherRec ret = null;
			if(json == null) return ret;
			ret = new WeatherRec();
			ret.lastUpdate = System.currentTimeMillis();
			try {
				JSONObject jsonObj = json.getJSONObject("weatherinfo");
				ret.cityname = jsonObj.getString("city");
				if(ret.cityname == null) return null;
				ret.wlist = new ArrayList<YxdWeather.WeatherItem>();
				WeatherItem w = new WeatherItem();
				w.date = jsonObj.getString("date_y");
				// fastjson's getIntValue yields 0 for an absent key, so missing icons become 0 and
				// do not throw.
				w.img = jsonObj.getIntValue("img1");
				w.img2 = jsonObj.getIntValue("img2");
				w.index = jsonObj.getString("index");
				w.indexNotes = jsonObj.getString("index_d");
				w.temp = jsonObj.getString("temp1");
				w.weather = jsonObj.getString("weather1");
				w.wind = jsonObj.getString("wind1");
				ret.wlist.add(w);
				
				w = new WeatherItem();
				w.img = jsonObj.getIntValue("img3");
				w.img2 = jsonObj.getIntValue("img4");
				w.temp = jsonObj.getString("temp2");
				w.weather = jsonObj.getString("weather2");
				w.wind = jsonObj.getString("wind2");
				ret.wlist.add(w);
				
				w = new WeatherItem();
				w.img = jsonObj.getIntValue("img5");
				w.img2 = jsonObj.getIntValue("img6");
				w.temp = jsonObj.getString("temp3");
				w.weather = jsonObj.getString("weather3");
				w.wind = jsonObj.getString("wind3");
				ret.wlist.add(w);
				
				w = new WeatherItem();
				w.img = jsonObj.getIntValue("img7");
				w.img2 = jsonObj.getIntValue("img8");
				w.temp = jsonObj.getString("temp4");
				w.weather = jsonObj.getString("weather4");
				w.wind = jsonObj.getString("wind4");
				ret.wlist.add(w);
				
				w = new WeatherItem();
				w.img = jsonObj.getIntValue("img9");
				w.img2 = jsonObj.getIntValue("img10");
				w.temp = jsonObj.getString("temp5");
				w.weather = jsonObj.getString("weather5");
				w.wind = jsonObj.getString("wind5");
				ret.wlist.add(w);
				
				w = new WeatherItem();
				w.img = jsonObj.getIntValue("img11");
				w.img2 = jsonObj.getIntValue("img12");
				w.temp = jsonObj.getString("temp6");
				w.weather = jsonObj.getString("weather6");
				w.wind = jsonObj.getString("wind6");
				ret.wlist.add(w);
			} catch (Exception e) {
				return null;
			}
			return ret;
		}

		/**
		 * Accepts only a reply whose "error" is 0, and uses just the first entry in "results".
		 * Every element of its "weather_data" becomes one day. An empty or missing array gives
		 * null rather than an empty record.
		 */
		public static WeatherRec BaiduJsonToRec(JSONObject json) {
			WeatherRec ret = null;
			if(json == null) return ret;
			try {
				int error = json.getIntValue("error");
				if(error != 0) return null;
				JSONArray jsonWs = json.getJSONArray("results");
				if(jsonWs == null || jsonWs.size() == 0) return null;
				JSONObject jsonObj = jsonWs.getJSONObject(0);
				JSONArray jsonItems = jsonObj.getJSONArray("weather_data");
				if(jsonItems == null || jsonItems.size() == 0) return null;
				ret = new WeatherRec();
				ret.cityname = jsonObj.getString("currentCity");
				ret.lastUpdate = System.currentTimeMillis();
				ret.wlist = new ArrayList<YxdWeather.WeatherItem>();
				for(int i = 0; i < jsonItems.size(); i++){
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					WeatherItem w = new WeatherItem();
					w.date = jsonItem.getString("date");
					// Picture URLs are reduced to icon codes so these days use the same img scheme
					// as the other sources.
					w.img = BaiduImageToResId(jsonItem.getString("dayPictureUrl"));
					w.img2 = BaiduImageToResId(jsonItem.getString("nightPictureUrl"));
					w.weather = jsonItem.getString("weather");
					w.wind = jsonItem.getString("wind");
					w.temp = jsonItem.getString("temperature");
					ret.wlist.add(w);
				}
			} catch (Exception e) {
				return null;
			}
			return ret;
		}

		/**
		 * Reads the SOAP result by position: 1 is the city, 5 the notes, 7 the weather, 8 the
		 * temperature, 9 the wind, and 10 the icon. Any exception, such as too few properties,
		 * returns null.
		 */
		public static WeatherRec SoapToRec(SoapObject json) {
			WeatherRec ret = null;
			if(json == null) return ret;
			ret = new WeatherRec();
			ret.lastUpdate = System.currentTimeMillis();
			try {
				ret.cityname = json.getProperty(1).toString();
				if(ret.cityname == null) return null;
				ret.wlist = new ArrayList<YxdWeather.WeatherItem>();
				WeatherItem w = new WeatherItem();
				// The date is the local time of parsing, not a time taken from the reply.
				w.date = DateFormat.format("yyyy/MM/dd kk:mm:ss", System
						.currentTimeMillis()).toString();
				// The weather is the second space-separated token of property 7. A value with no
				// space throws and leads to null.
				String[] date7 = json.getProperty(7).toString().split(" ");
				w.weather = date7[1];
				if(w.weather == null || w.weather.length() == 0) return null;
				w.temp = json.getProperty(8).toString();
				w.wind = json.getProperty(9).toString();
				String img = json.getProperty(10).toString();
				// An icon name such as "1.gif" becomes "1" and then 1; text that does not parse
				// falls back to 0.
				if (img != null) img = img.replace(".gif", "");
				w.img = MsgCommon.strToInt(img, 0);
				w.indexNotes = json.getProperty(5).toString();
				ret.wlist.add(w);
			} catch (Exception e) {
				return null;
			}
			return ret;
		}
		
	}
	
	/**
	 * Forecasts and real-time items keyed by city name with any trailing 市 or 县 removed. Both are
	 * created lazily by initCache or replaced wholesale by LoadCacheFromFile.
	 */
	static protected HashMap<String, WeatherRec> cache = null;
	static protected HashMap<String, WeatherItem> curcache = null;
	static protected void initCache(){
		if(cache == null){
			cache = new HashMap<String, WeatherRec>();
		}
		if(curcache == null){
			curcache = new HashMap<String, WeatherItem>();
		}
	}
	
	/**
	 * Deletes each file MsgCommon.getFiles returns for the name pattern, skipping one whose name
	 * equals keepFile ignoring case. A null or empty keepFile keeps nothing.
	 */
	public static void ClearCacheFile(String keepFile){
		List<String> fileList = MsgCommon.getFiles(MsgCommon
				.getCachePath(), "weathercache.db");
		if(fileList != null){
			for(int i = 0; i < fileList.size(); i++){
				if(keepFile != null){
					if(keepFile.length() > 0){
						if(fileList.get(i).equalsIgnoreCase(keepFile)) continue;
					}
				}
				if(MsgCommon.DeleteCacheFile(fileList.get(i))){
					Log.d("GXT DEBUG", "YxdWeather.LoadCacheFromFile -> " +
	    					"DeleteCacheFile " + fileList.get(i));
				}
			}
		}
	}
	
	public static void LoadCacheFromFile(String filename){
		if(filename == null || filename.length() == 0){
			// The default name is today's date as yyyyMMdd followed by "weathercache.db". Older
			// dated files are cleared only on this default path.
			filename = DateFormat.format("yyyyMMdd", new Date()).toString() + "weathercache.db";
			ClearCacheFile(filename);
		}
		MsgCommon.LoadCacheFromFile(filename,
				new MsgCommon.OnLoadCacheListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onLoadCache(ObjectInputStream s) {
				try {
					// A failed read is swallowed and leaves the current map unchanged.
					cache = (HashMap<String, YxdWeather.WeatherRec>) s.readObject();
				} catch (Exception e) {
				}
			}
		});
		// Real-time readings always use one fixed file, whatever name was given for forecasts.
		MsgCommon.LoadCacheFromFile("nowweathercache.db",
				new MsgCommon.OnLoadCacheListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onLoadCache(ObjectInputStream s) {
				try {
					curcache = (HashMap<String, YxdWeather.WeatherItem>) s.readObject();
				} catch (Exception e) {
				}
			}
		});
	}
	
	public static void SaveCacheToFile(String filename){
		// With no forecast cache, neither file is written, so curcache is not saved either.
		if(cache == null) return;
		if(filename == null || filename.length() == 0){
			filename = DateFormat.format("yyyyMMdd", new Date()).toString() + "weathercache.db";
		}
		MsgCommon.SaveCacheToFile(filename,
				new MsgCommon.OnSaveCacheListener() {
			@Override
			public void onSaveCache(ObjectOutputStream s) {
				try {
					s.writeObject(cache);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("CXT DEBUG", "YxdWeather SaveCacheToFile Error.");
				}
			}
		});
		MsgCommon.SaveCacheToFile("nowweathercache.db",
				new MsgCommon.OnSaveCacheListener() {
			@Override
			public void onSaveCache(ObjectOutputStream s) {
				try {
					s.writeObject(curcache);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("CXT DEBUG", "YxdWeather SaveCacheToFile Error.");
				}
			}
		});
	}
	
	/**
	 * Asks for real-time conditions, not the forecast.
	 */
	public static String getWeather(Context context, String cityName, INotifyEvent eventCallBack){
		return getWeather(context, cityName, 0, false, true, eventCallBack);
	}
	
	public static String getWeather(Context context, String cityName, boolean returnRealTime, INotifyEvent eventCallBack){
		return getWeather(context, cityName, 0, false, returnRealTime, eventCallBack);
	}
	
	public static String getWeather(final Context context, final String cityName, final int level, 
			boolean forceUpdate, final boolean returnRealTime, final INotifyEvent eventCallBack){
		if(cityName == null || cityName.length() == 0) return null;
		// A trailing 市 or 县 is dropped, so "杭州市" and "杭州" share the key "杭州".
		char end = cityName.charAt(cityName.length() - 1);
		String cn = end == '市' || end == '县' ? cityName.substring(0, cityName.length() - 1) : cityName;
		if(!forceUpdate){
			if(returnRealTime){
				if(curcache != null){
					WeatherItem val = curcache.get(cn);
					if(val != null){
						// Real-time entries count as fresh for 1800 seconds. An expired entry is
						// removed, so the fetch below replaces it.
						if(MsgCommon.getDateSecond(val.time, System.currentTimeMillis()) <= (60 * 30)){
							if(eventCallBack != null) eventCallBack.exec(val);
							return WeatherRec.getTodayWeater(val, true);
						}
						curcache.remove(cn);
					}
				}
			}else {
				if(cache != null){
					WeatherRec val = cache.get(cn);
					if(val != null){
						// Forecast entries count as fresh only while MsgCommon.getDateDays reports
						// zero or fewer days since lastUpdate.
						if(MsgCommon.getDateDays(val.lastUpdate, System.currentTimeMillis()) <= 0){
							if(eventCallBack != null) eventCallBack.exec(val);
							return val.getTodayWeater();
						}
						cache.remove(cn);
					}
				}
			}
		}
		final String cn1 = cn;
		// Passing eventCallBack != null as async makes a call with a callback queue its fetch and
		// return null at once. Without a callback the fetch runs inline and its text is returned.
		return getWeatherByCity(context, cn1, returnRealTime, eventCallBack != null, level, 
				new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// Only YxdGetWeatherObj results are stored; they are keyed by the stripped name
				// carried in the request object.
				if(sender != null && sender.getClass() == YxdGetWeatherObj.class){
					YxdGetWeatherObj obj = (YxdGetWeatherObj) sender;
					initCache();
					if(obj.result != null) cache.put(obj.cityName, obj.result);
					if(obj.w0 != null) curcache.put(obj.cityName, obj.w0);
					if(eventCallBack != null){
						eventCallBack.exec(obj);
					}
				}
			}
		});
	}
	
	
	public static String getWeather(String cityName){
		return getWeather(null, cityName, null);
	}
	
	/**
	 * The city is first mapped to a numeric id by CityManage; an id of 0 or less skips the
	 * request. A reply shorter than 3 characters, a network error or a parse error gives null.
	 */
	public static JSONObject getWeatherByCity(String cityName, boolean returnRealTime) {
		JSONObject ret = null;
		int cn = CityManage.CityNameToCitWid(cityName);
		if(cn > 0){
			String url = returnRealTime ? 
					String.format("http://www.weather.com.cn/data/sk/%d.html", cn) 
					: String.format("http://m.weather.com.cn/data/%d.html", cn);
			try {
				String resp = YxdHttp.HttpGetStr(url);
				if(resp != null && resp.length() >= 3){
					try {
						ret = JSONObject.parseObject(resp);
					} catch (JSONException e) {
						ret = null;
					}
				}
			} catch (IOException e) {
				ret = null;
			}
		}
		return ret;
	}
	
	public static String getWeatherByCity(Context context, String cityName, boolean async, int level, INotifyEvent eventCallBack){
		return getWeatherByCity(context, cityName, false, async, level, eventCallBack);
	}
	
	/**
	 * On the async path the work is handed to YxdExecBase and null is returned. The result arrives
	 * through eventCallBack once Execute has run. On the inline path the same callback runs before
	 * returning, with obj holding either w0 or result.
	 */
	public static String getWeatherByCity(Context context, String cityName, boolean returnRealTime, boolean async, int level, INotifyEvent eventCallBack){
		if(cityName == null) return null;
		String ret = null;
		YxdGetWeatherObj obj = new YxdGetWeatherObj();;
		if(async && eventCallBack != null){
			obj.cityName = cityName;
			obj.isCur = returnRealTime;
			obj.CallBack = eventCallBack;
			obj.context = null;
			obj.Owner = null;
			obj.context = context;
			YxdExecBase.ExecuteRequest(null, obj, level);
		}else {
			if(returnRealTime){
				obj.w0 = WeatherRec.JsonToCur(
						getWeatherByCity(cityName, returnRealTime));
				ret = WeatherRec.getTodayWeater(obj.w0, true);
			}else {
				obj.result = WeatherRec.BaiduJsonToRec(getWeatherByCityFromBaidu(cityName));
				// The web service is tried only when the map service reply fails to parse into a
				// record.
				if(obj.result == null) obj.result = WeatherRec.SoapToRec(getWeatherByCityFromWebService(cityName));
				ret = obj.result != null ? obj.result.getTodayWeater() : null;
			}
			if(eventCallBack != null) eventCallBack.exec(obj);
		}
		return ret;
	}
	
	/**
	 * Carries the request inputs and the fetched outputs between the queue and the callback. isCur
	 * selects the real-time only fetch.
	 */
	public static class YxdGetWeatherObj extends YxdRequestObj {
		public String cityName;
		public boolean isCur;
		public WeatherRec result = null;
		public WeatherItem w0 = null;
		
		public YxdGetWeatherObj(){
		}
		
		@Override
		protected void Execute() {
			if(cityName == null || cityName.length() == 0) return;
			if(isCur){
				w0 = WeatherRec.JsonToCur(
						getWeatherByCity(cityName, true));
				if(result != null) result.w0 = w0;
			}else {
				// A forecast fetch also fetches current conditions so they can be attached as
				// result.w0.
				w0 = WeatherRec.JsonToCur(
						getWeatherByCity(cityName, true));
				result = WeatherRec.BaiduJsonToRec(getWeatherByCityFromBaidu(cityName));
				if(result == null) result = WeatherRec.SoapToRec(getWeatherByCityFromWebService(cityName));
				if(result != null) result.w0 = w0;
			}
			// Success means the object that the chosen mode needs is present.
			setIsOK(isCur ? w0 != null : result != null);
		}
		
		public String getDesc(){
			String ret = null;
			if(isCur){
				if(w0 != null) ret = WeatherRec.getTodayWeater(w0, true);
			}else {
				if(result != null) ret = result.getTodayWeater();
			}
			return ret;
		}
	}
	
	public static JSONObject getWeatherByCityFromBaidu(String cityName) {
		JSONObject ret = null;
		try {
			// If encoding fails, the raw name is sent unchanged.
			cityName = URLEncoder.encode(cityName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		String url = String.format("http://api.map.baidu.com/telematics/v3/weather?location=%s&output=json&ak=YOUR_BAIDU_AK", cityName);
		try {
			String resp = YxdHttp.HttpGetStr(url);
			if(resp != null && resp.length() >= 3){
				try {
					ret = JSONObject.parseObject(resp);
				} catch (Exception e) {
					e.printStackTrace();
					ret = null;
				}
			}
		} catch (IOException e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Sends a SOAP 1.1 getWeather call in the .NET style, with the SOAP action built as namespace
	 * plus method name. The reply's getWeatherResult child is returned for SoapToRec. A call
	 * failure or an empty response returns null.
	 */
	public static SoapObject getWeatherByCityFromWebService(String strCityWeatherInfo) {
		final String MET_NAME = "getWeather";
		// SOAP Action
		final String SOAP_ACTION = SERVICE_NS + MET_NAME;
		HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
		// ksoap2 keeps request and response dumps on the transport when debug is set.
		ht.debug = true;
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);
		SoapObject soapObject = new SoapObject(SERVICE_NS, MET_NAME);
		soapObject.addProperty("theCityCode", strCityWeatherInfo);
		soapEnvelope.bodyOut = soapObject;
		soapEnvelope.dotNet = true;
		try {
			ht.call(SOAP_ACTION, soapEnvelope);
			if (soapEnvelope.getResponse() != null) {
				SoapObject result = (SoapObject) soapEnvelope.bodyIn;
				result = (SoapObject) result.getProperty(MET_NAME + "Result");
				return result;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
