/*
 * Holds the car data shared by the tracking screens: record types for cars, positions, groups,
 * trip mileage and fuel reports, the value tables that go with them, and a city lookup for
 * coordinates. Car positions ask CarItem.getCity, which reads a static coordinate-to-address cache
 * first and can otherwise fetch the address over HTTP, either blocking or in the background. That
 * cache is one static map shared by every instance; it is filled from the default cache file when
 * an instance is constructed and written back only when SaveCacheToFile is called.
 */
package phb.data;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import gxt.common.IHttpGetCallBack;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;
import gxt.common.YxdHttp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import phb.common.PtExecBase;

public class PtCarBase extends PtExecBase {
	/**
	 * Static map from a key built by CarItem.getMapKey to the fetched city or address text; every
	 * instance and every lookup shares it, and a load from file replaces the whole map.
	 */
	protected static HashMap<String, String> cache = new HashMap<String, String>();
	
	/**
	 * The setters below ignore their argument, so the user name and id always come from
	 * PtUser.User.
	 */
	@Override
	public String getUserName() {
		return PtUser.User.getUserName();
	}
	@Override
	public void setUserName(String value) { };
	
	@Override
	public int getUID() { return PtUser.User.getUID(); }
	@Override
	public void setUID(int value) { };
	
	public PtCarBase(Context context) {
		super(context);
		// Each construction reloads the static cache from the default file, so it replaces any
		// entries gathered in memory but not yet saved.
		LoadCacheFromFile(null);
	}
	
	public INotifyEvent OnRefresh = null;
	
	public void SaveCacheToFile(String fname) {
		// A null or empty name falls back to "carcache.db", the same default the load uses, so
		// saving and loading without a name round-trip.
		MsgCommon.SaveCacheToFile((fname == null || fname.length() == 0) ? "carcache.db" : fname, cache);
	}
	
	public void LoadCacheFromFile(String fname) {
		MsgCommon.LoadCacheFromFile((fname == null || fname.length() == 0) ? "carcache.db" : fname, new MsgCommon.OnLoadCacheListener() {
			@Override
			public void onLoadCache(ObjectInputStream in) {
				try {
					// On a failed read the exception is dropped and the previous map stays in use.
					cache = (HashMap<String, String>) in.readObject();
				} catch (Exception e) {
					// 读取缓存失败时忽略
				}
			}
		});
	}
	
	// 正在进行的异步地址请求数量
	private static int AsyncHttpGetRef = 0;
	
	/**
	 * Trip mileage between a first and a last fix; the city getters resolve the stored coordinates
	 * on demand.
	 */
	public final static class OdographRec {
		public int tag;
		public String carkey;
		public double mileage, sumMileage;
		public CarRec car;
		public Date firstTime;
		public double firstLat, firstLng; // 起始经纬度，使用getFirstCity方法可获得起始所在城市
		public Date lastTime;
		public double lastLat, lastLng; // 结束经纬度，使用getLastCity方法可获得结束所在城市
		
		public String getFirstCity() {
			// Uses accuracy 4 with a background download and no callback, so the first call
			// usually returns null while the fetch fills the cache, and a later call returns the
			// cached text.
			return CarItem.getCity(firstLat, firstLng, 4, true, true);
		}

		public String getLastCity() {
			return CarItem.getCity(lastLat, lastLng, 4, true, true);
		}
	}

	public final static class OilReportRec {
		public byte firstoil, lastoil; // 起始/结束油箱剩余量
		public Date firstTime; // 起始时间
		public double firstLat, firstLng; // 起始经纬度
		public Date lastTime; // 结束时间
		public double lastLat, lastLng; // 结束经纬度
		public String carkey; // 终端编号
		public CarRec car; // 车辆记录
	}
	
	/**
	 * Car entry listed with a distance from a search point, carrying both a city name and a raw
	 * address.
	 */
	public static class OverCarItem implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public int id;
		public byte dataSrc;		// 数据来源
		public int carState;
		public String carKey;
		public String carType;
		public String carNumber;
		public String driverTel;	// 司机电话
		public String driver;		// 司机姓名
		public int cityCode;		// 城市编码
		public String cityName;
		public double latitude;
		public double longitude;
		public int distance;		// 距离
		public int tag;
		public String address;		/** 地址 */
		public String userCompany;	/** 公司名称 */

		/**
		 * Chooses the city source in getCityName: 0 prefers the address, 1 prefers cityName; set
		 * to 1 by the first read and back to 0 by setAddres.
		 */
		private int flags = 0;
		
		/**
		 * Driver name first, then company, and null when both are null or empty.
		 */
		public String getTitleStr() {
			if (driver!=null && driver.length()>0) {
				return driver;
			} else if (userCompany!=null&&userCompany.length()>0) {
				return userCompany;
			} else {
				return null;
			}
		}
		
		/**
		 * With flags 0 the city parsed from address wins and flags becomes 1; with flags 1
		 * cityName wins. For example, with both filled, the first call gives the address city and
		 * the second gives cityName. Both empty gives "".
		 */
		public String getCityName() {
			if (flags==1) {
				if (cityName!=null && cityName.length()>0) {
					return cityName;
				} else if (address!=null && address.length()>0) {
					return MsgCommon.getCityInfoFromStr(address);
				}
			} else {
				flags = 1;
				if (address!=null && address.length()>0) {			
					return MsgCommon.getCityInfoFromStr(address);
				} else if (cityName!=null && cityName.length()>0) {
					return cityName;
				}
			}
			return "";
		}
		
		/**
		 * Resetting flags makes the next getCityName parse the new address before cityName.
		 */
		public void setAddres(String value) { address = value; flags = 0; };

		/**
		 * cityName and flags are not copied, so the copy keeps its own values for them.
		 */
		public void clone(OverCarItem source) {
			if (source != null) {
				this.id = source.id;
				this.dataSrc = source.dataSrc;
				this.carState = source.carState;
				this.carKey = source.carKey;
				this.carType = source.carType;
				this.carNumber = source.carNumber;
				this.driverTel = source.driverTel;
				this.driver = source.driver;
				this.tag = source.tag;
				this.latitude = source.latitude;
				this.longitude = source.longitude;
				this.cityCode = source.cityCode;
				this.carType = source.carType;
				this.address = source.address;
				this.userCompany = source.userCompany;
				this.distance = source.distance;
			}
		}
	}
	
	/**
	 * One reported position of a car, with a per-instance city cache layered over the static
	 * cache.
	 */
	public static class CarItem {
		public CarItem() {
		}

		/**
		 * 构造函数
		 * @param reportTime 上报时间
		 * @param lat 纬度
		 * @param lng 经度
		 * @param heading 行进方向
		 * @param speeding 当前速度
		 * @param oil 油箱剩余量
		 */
		public CarItem(Date reportTime, double lat, double lng, short heading,
				double speeding, byte oil) {
			this.reportTime = reportTime;
			this.latitude = lat;
			this.longitude = lng;
			this.heading = heading;
			this.speeding = speeding;
			this.oil = oil;
			this.city = null;
		}
		
		/**
		 * 构造函数
		 * @param reportTime 上报时间
		 * @param lat 纬度
		 * @param lng 经度
		 * @param heading 行进方向
		 * @param speeding 当前速度
		 * @param oil 油箱剩余量
		 * @param status OEM自定义部分
		 */
		public CarItem(Date reportTime, double lat, double lng, short heading,
				double speeding, byte oil, int status) {
			this.reportTime = reportTime;
			this.latitude = lat;
			this.longitude = lng;
			this.heading = heading;
			this.speeding = speeding;
			this.oil = oil;
			// The raw status word is wrapped so its bits can be read through the OEMStatus
			// getters.
			this.status = new OEMStatus(status);
			this.city = null;
		}
		
		public Date reportTime;
		public double latitude;
		public double longitude;
		public int altitude;	// 海拔
		public short heading;
		public double speeding;
		public byte oil;
		public OEMStatus status;
		public String getOilStr() {
			// oil is a signed byte read as a percentage; for example 75 gives "油量:75%", and zero
			// or a negative byte gives "".
			return (oil>0) ? "油量:" + (int)oil + "%" : "";
		}
		/**
		 * Holds only a non-empty lookup result; once set it is returned for every later call,
		 * whatever accuracy is asked.
		 */
		private String city;
		public String getCity(boolean canDown) {
			return getCity(1, canDown, null);
		}
		public String getCity(int accuracy, boolean canDown, INotifyEvent callback) {
			if (city != null && city.length() > 0) {
				return city;
			} else {
				// A non-null callback makes the lookup asynchronous, and then the value returned
				// is usually null with the text arriving later through the callback.
				String ret = getCity(latitude, longitude, accuracy, canDown, callback != null, callback);
				if (ret != null && ret.length() > 0) {
					city = ret;
				}
				return ret;
			}
		}
		
		public static String getCity(double lat, double lng, int accuracy, boolean canDown, boolean async) {
			return getCity(lat, lng, accuracy, canDown, async, null);
		}
		
		public static String getCity(double lat, double lng, int accuracy, boolean canDown, boolean async, INotifyEvent callback) {
			String ret = null;
			// Zero or negative latitude or longitude returns null without touching the cache or
			// the network.
			if (lat <= 0 || lng <= 0) {	// 无效坐标点
				return ret;
			}
			
			String key = getMapKey(lat, lng, accuracy);
			ret = cache.get(key);
			// An empty cached string counts as a miss and falls through to a download.
			if (ret != null && ret.length() > 0) {
				return ret;
			}
			
			// With canDown false only cached text can be returned.
			if (!canDown) {
				return null;
			}
			
			return getCity(key, accuracy, async, callback);
		}
		
		/** 获取地址，异步方式时结果通过callback返回；如果key无效或异常，则返回null */
		public static String getCity(String key, int accuracy, boolean async, final INotifyEvent callback) {
			// In async mode the return is null and the result comes through callback; in sync mode
			// it is the fetched text or null after an IOException.
			if (key != null && key.length() != 0) {
				String URL = "http://g.gpsoo.net/o.jsp?i=" + key;
				String ret = null;
				if (async) {
					// The counter rises once per started request and falls when its answer
					// arrives, so a new request is refused once six are pending.
					if (AsyncHttpGetRef > 5) { // 队列数量超过5个不继续获取数据
						return ret;
					}
					
					// The answer ends on the main thread (the application's looper): the callers'
					// callbacks draw map bubbles.
					YxdHttp.HttpGet(MsgCommon.getApplicationContext(), URL, new IHttpGetCallBack() {
						@Override
						public void resultData(Object sender, byte[] data, String contentEncode, String contentType) {
							AsyncHttpGetRef--;
							// Answers without data never call the callback, though the pending
							// count has already dropped.
							if (data != null && sender != null) {
								YxdHttp.YxdExecuteHttpReqObj obj = (YxdHttp.YxdExecuteHttpReqObj) sender;
								if (obj.URL != null && obj.URL.length() >= 10) {
									int i2 = obj.URL.indexOf("?i=");
									if (i2 > 0) {
										String ret;
										// Accuracy 1 keeps only the city part of the returned
										// text; any other accuracy stores the full text.
										if (accuracy == 1) { // 只提取城市名
											ret = MsgCommon.getCityInfoFromStr(obj.resultAsString());
										} else {
											ret = obj.resultAsString();
										}
										Log.d("HttpGet", String.valueOf(ret));
										// The result is stored under the key captured from the
										// outer call, not one parsed back from the URL.
										cache.put(key, ret);
										if (callback != null) {
											callback.exec(ret);
										}
									}
								}
							}
						}
					});

					// Counted only after the request has been handed off, so a refused request
					// never changes the count.
					AsyncHttpGetRef++;
				} else {
					try {
						// Blocks the calling thread until the response arrives.
						ret = YxdHttp.HttpGetStr(URL);
						if (accuracy == 1) { // 只提取城市名
							ret = MsgCommon.getCityInfoFromStr(ret);
						}

						// Reached only when the fetch did not throw, so a failed fetch leaves the
						// cache unchanged.
						cache.put(key, ret);
					} catch (IOException e) {
					}
				}
				return ret;
			} else {
				return null;
			}
		}

		public String getMapKey() {
			return getMapKey(latitude, longitude, 1);
		}
		
		/**
		 * Rounds longitude then latitude to accuracy decimals, clamped to 1 through 5; for example
		 * lat 31.234, lng 121.567 and accuracy 2 give "121.57,31.23", so nearby points share one
		 * cache entry.
		 */
		public static String getMapKey(double lat, double lng, int accuracy) {
			if (accuracy < 1) accuracy = 1;
			if (accuracy > 5) accuracy = 5;
			return String.format("%." + accuracy + "f,%." + accuracy + "f", lng, lat);
		}

		/**
		 * Copies the cached city too; the status is copied by value into this item's own
		 * OEMStatus, so the two items never share one.
		 */
		public void clone(CarItem source) {
			if (source != null) {
				this.city = source.city;
				this.reportTime = source.reportTime;
				this.latitude = source.latitude;
				this.longitude = source.longitude;
				this.altitude = source.altitude;
				this.heading = source.heading;
				this.speeding = source.speeding;
				this.oil = source.oil;
				if (source.status == null) {
					this.status = null;
				} else if (this.status == null) {
					this.status = new OEMStatus(source.status.value);
				} else {
					this.status.value = source.status.value;
				}
			}
		}
	}
	
	public enum CarState {
		cs_SvrTimeout,
		cs_Offline,		// 离线
		cs_BSOnline,	// 基站定位
		cs_Stop,		// 静止
		cs_Normal,		// 行驶
		cs_OverSpeed	// 超速
	}
	
	/**
	 * Twenty direction labels, indexed by the same position as the heading ranges in
	 * CarRec.getDirectionStr.
	 */
	public static final String[] carDirectionList = new String[] {
		"正北向", "北向", "东北向偏北", "东北向", "东北向偏东", "正东向", "东向", "东南向偏东", "东南向",
		"东南向偏南", "正南向", "南向", "西南向偏南", "西南向", "西南向偏西", "正西向", "西向", "西北向偏西",
		"西北向", "西北向偏北"									
	};

	public static final String[] CX_CSPP = new String[] {
		"中国重汽", "斯太尔", "一汽解放", "东风商用车", "东风柳汽", "东风日产柴", "陕西重汽", "北汽福田",
		"依维柯", "重庆重汽", "北方奔驰", "江淮格尔发", "安徽华菱", "湖北三环", "福建新龙马", "精功镇江",
		"春兰卡车", "上海汇众", "金华青年曼", "洛阳福德", "南汽凌野", "瑞典沃尔沃", "法国雷诺", "德国曼",
		"德国奔驰", "瑞典斯堪尼亚", "日本五十铃", "日本日野", "其他"
	};

	public static final String[] CX_HXJG = new String[] {
		"普通", "平板", "高低板", "厢式", "封闭", "开顶厢", "罐式", "集装箱", "自缷",
		"高低板高栏", "平板高栏", "笼子车", "其他"
	};

	public static final String[] CX_HYZT = new String[] {
		"", "空车", "途中", "已出发", "已到达", "故障", "解除故障", "回程"
	};

	public static final String[] CX_TGLZ = new String[] {
		"半挂一拖二", "半挂一拖三", "半挂二拖二", "半挂二拖三", "前四后四半挂", "前四后四", "前四后六",
		"前四后八", "前四后十", "后八轮", "五轮车", "单桥", "双桥", "四桥", "五桥", "六桥", "半挂", "全挂", "其他"
	};

	public static final String[] CX_TSGL = new String[] {
		"冷藏车", "危险品车", "邮政车", "棉被车", "起重车", "搅拌机", "推土机", "装载机", "挖掘机",
		"平地机", "压路机", "其他"
	};

	/**
	 * 车载终端状态位
	 */
	public static class OEMStatus {
		public int value;

		public OEMStatus() {
		}
		
		public OEMStatus(int value) {
			this.value = value;
		}

		/**
		 * Tests a single bit of value; for example index 4 gives mask 0x10, so value 0x13 reports
		 * true.
		 */
		private boolean GetValue(int index) {
			int v = 0x01 << index;
			return (value & v) == v;
		}

		public boolean isEmptyState() {
			return GetValue(4);
		}

		/** 离线提油报警 */
		public boolean isOffOil() {
			return GetValue(10);
		}

		public boolean isCircuitBreak() {
			return GetValue(11);
		}

		public boolean isCarDoorClose() {
			return GetValue(12);
		}

		/** 是否停止加油 */
		public boolean isOffOiling() {
			return GetValue(28);
		}

		/** 是否正在加油 */
		public boolean isOnOiling() {
			return GetValue(29);
		}
		
		public boolean isBSOnline() { // 是否基站在线
			return GetValue(31);
		}
	}

	public static class CarGroupRec {
		public int id;
		public int parent;
		public String name;
		public boolean child;
		public int count; // 车辆数量
		public int tag;
		public long createTime; // 创建时间
	}
	
	/**
	 * One car's settings, owner details and latest position, with display helpers derived from
	 * carState and location.
	 */
	public static class CarRec {
		public int uid, id, groupId;		// 父用户编号, 车辆编号, 分组号(可以为负数)
		public int puid;
		public CarState carState;			// 车辆状态
		public int minSpeed, maxSpeed;		// 车辆速度范围
		public int speedTime;				// 超速持续时间
		public int offlineTimeout;			// 终端离线时间
		public int stopTimeout;				// 车辆静止超时时间
		public int oilwear;					// 百公里的油耗
		public Date expirationDate;			// 车辆过期时间
		public long createDate;				// 车辆创建时间
		public String devPwd, carNumber, carKey;
		public String driverTel;			// 司机电话
		public String driver;				// 司机姓名
		public String carType;
		public String carLength, sim, tonnage;
		public String path;
		public String fdjh;
		public String linkman;				// 所有者联系人
		public String linkaddr;				// 所有者联系地址
		public String linktel;				// 所有者联系电话
		public String driveraddr, remark;	// 联系地点, 联系备注
		public double fuelTankCap; 			// 油箱容量
		public int tag;
		public int timeoutHours;
		public CarItem location;			// 车辆位置
		
		public String getStateStr() {
			String str = "未知";
			// The empty-car suffix is added only for the moving, stopped and overspeed states,
			// from the location status bit.
			switch (carState) {
				case cs_Offline:
					str =  "离线"; break;
				case cs_BSOnline:
					str =  "基站在线"; break;
				case cs_Normal:
					str =  "行驶" + ((getEmpty()) ? " (空车)" : ""); break;
				case cs_Stop:
					str =  "静止" + ((getEmpty()) ? " (空车)" : ""); break;
				case cs_OverSpeed:
					str =  "超速" + ((getEmpty()) ? " (空车)" : ""); break;
				case cs_SvrTimeout:
					str =  "服务过期"; break;
			}
			return str;
		}
		
		public String getOilStr() {
			if (location != null) {
				if (fuelTankCap > 0) {
					// With a tank capacity the percentage is turned into litres; for example
					// capacity 200 and oil 50 give "油量:100.0升 (50%)". With a capacity but oil at
					// zero or below, the result is "".
					if (location.oil > 0) return "油量:" + (fuelTankCap * (double)location.oil / 100.0d) + "升 (" + (int)location.oil + "%)";
				} else {
					return location.getOilStr();
				}
			}
			return "";
		}
		
		public int getImg() {
			// Maps the state to an image number: 1 for offline or expired, 3 moving, 4 overspeed,
			// 8 base-station fix, and 2 for stopped.
			int data = 1;
			switch (carState) {
			case cs_SvrTimeout:
			case cs_Offline:
				data = 1; break;
			case cs_Normal:
				data = 3; break;
			case cs_OverSpeed:
				data = 4; break;	
			case cs_BSOnline:
				data = 8; break;
			default:
				data = 2; break;
			}
			return data;
		}
		
		public int getColor() {
			// Offline falls to the default gray.
			int color = Color.GRAY;
			switch (carState) {
			case cs_BSOnline:
				color = Color.DKGRAY; break;
			case cs_Normal:
				color = Color.rgb(0, 128, 0); break;
			case cs_Stop:
				color = Color.BLACK; break;
			case cs_OverSpeed:
				color = Color.RED; break;
			case cs_SvrTimeout:
				color = Color.LTGRAY; break;
			}
			return color;
		}
		
		/**
		 * 判断当前实体服务是否过期
		 * @return true=过期 false=没过期
		 */
		public boolean isSvrTimeout() {
			// Expired either by the state reported for the car or because expirationDate is
			// earlier than the device clock.
			return carState==CarState.cs_SvrTimeout ||
					expirationDate!=null && expirationDate.getTime() < System.currentTimeMillis();
		}
		
		/**
		 * 按指定的服务器时间判断当前实体是否过期
		 * @param svrTime 服务器时间
		 * @return true=过期 false=没过期
		 */
		public boolean isSvrTimeout(Date svrTime) {
			// Same test as above, but against a given server time instead of the device clock.
			return carState==CarState.cs_SvrTimeout ||
					expirationDate!=null && expirationDate.getTime() < svrTime.getTime();
		}
		
		public double getSpeeding() {
			// Speed is reported only while moving or speeding; every other state, or no location,
			// gives 0.
			return (location != null && (carState == CarState.cs_Normal || carState == CarState.cs_OverSpeed)) ? location.speeding : 0;
		}
		
		public boolean getEmpty() {
			return location != null && location.status != null && location.status.isEmptyState();
		}
		
		public String getDirectionStr() {
			if (location == null) return "未知";
			int[] qujian1 = new int[] { 5, 10, 10, 30, 60, 85, 80, 100, 120, 150, 175, 170, 190, 210, 240, 265, 260, 280, 300, 330 };
			int[] qujian2 = new int[] { 355, 350, 30, 60, 80, 95, 100, 120, 150, 170, 185, 190, 210, 240, 260, 275, 280, 300, 330, 350 };
			
			// Each label i matches headings from qujian1[i] to qujian2[i], and the first match
			// wins; for example heading 45 fails entries 0 to 2 and matches entry 3, 30 to 60.
			for (int i = 0; i < qujian1.length; i++) {
				if (i <= 1) {
					// The first two ranges wrap past north, so they match headings at or above the
					// upper bound or at or below the lower bound; heading 2 matches entry 0.
					if (qujian2[i] <= location.heading || location.heading <= qujian1[i]) {
						return carDirectionList[i];
					}
				} else {
					if (qujian1[i] <= location.heading && location.heading <= qujian2[i]) {
						return carDirectionList[i];
					}
				}
			}
			
			return "未知";
		}
		
		public String getDriverTel() { return driverTel!=null&&driverTel.length()!=0?driverTel:"<未填写>"; }
		public String getDriver() { return driver!=null&&driver.length()!=0?driver:"<未填写>"; }
		
		public String getCity() { return getCity(true); }
		public String getCity(String cityinfo) {
			String city;
			if (cityinfo!=null && (city=MsgCommon.getCityInfoFromStr(cityinfo))!=null && city.length()>0) {
				return city;
			} else {
				return getCity(true);
			}
		}
		public String getCity(boolean canDown) {
			// Passing a do-nothing callback makes the lookup asynchronous, so an uncached position
			// gives null now and fills the caches for a later call.
			return (location == null) ? null : location.getCity(1, canDown, new INotifyEvent() {
				@Override
				public void exec(Object sender) { }
			});
		}
		public String getCity(int accuracy, boolean canDown, INotifyEvent callback) {
			// Accuracy 1 goes through the position's own city field; other accuracies go straight
			// to the static lookup in the background.
			return (location == null) ? null : (accuracy == 1 ? location.getCity(accuracy, canDown, callback) : CarItem.getCity(location.latitude, location.longitude, accuracy, canDown, true, callback));
		}
		
		public String getCarTypeStr() {
			return carType;
		}
		
		// 获取分组子节点
		public CarGroupRec getGroup() {
			// Negative group ids are never looked up, so such cars count as ungrouped.
			CarGroupRec linkRec = null;
			if (groupId >= 0 && PtCarGroup.CarGroup != null) {
				int linkRec_idx = PtCarGroup.CarGroup.indexOfId(groupId);
				if (linkRec_idx >= 0) {
					linkRec = PtCarGroup.CarGroup.getItem(linkRec_idx);
				}
			}
			return linkRec;
		}
		public String getGroupName() {
			CarGroupRec r = getGroup();
			// A missing group shows as the ungrouped label.
			return r == null ? "未分组车辆" : r.name;
		}
		
		/**
		 * Treats a positive creation date as a sign that the extra details have been loaded.
		 */
		public boolean hasMore() { return createDate > 0; }
		
		public void clone(CarRec source) {
			if (source != null) {
				this.uid = source.uid;
				this.id = source.id;
				this.groupId = source.groupId;
				this.puid = source.puid;
				this.carState = source.carState;
				this.minSpeed = source.minSpeed;
				this.maxSpeed = source.maxSpeed;
				this.speedTime = source.speedTime;
				this.offlineTimeout = source.offlineTimeout;
				this.stopTimeout = source.stopTimeout;
				this.oilwear = source.oilwear;
				this.expirationDate = source.expirationDate;
				this.createDate = source.createDate;
				this.devPwd = source.devPwd;
				this.carNumber = source.carNumber;
				this.carKey = source.carKey;
				this.driverTel = source.driverTel;
				this.driver = source.driver;
				this.carType = source.carType;
				this.carLength = source.carLength;
				this.sim = source.sim;
				this.tonnage = source.tonnage;
				this.path = source.path;
				this.fdjh = source.fdjh;
				this.linkman = source.linkman;
				this.linkaddr = source.linkaddr;
				this.linktel = source.linktel;
				this.driveraddr = source.driveraddr;
				this.remark = source.remark;
				this.fuelTankCap = source.fuelTankCap;
				this.tag = source.tag;
				this.timeoutHours = source.timeoutHours;
				
				// The position is copied into this car's own CarItem, reusing it when present, so
				// the two cars never share a location object.
				if (source.location != null) {
					if (this.location == null) {
						this.location = new CarItem();
					}
					
					this.location.clone(source.location);
				} else {
					this.location = null;
				}
			}
		}

		/**
		 * Serializes the record through PtCarManage.PtCarStreamReader.WriteCarRec into a
		 * MsgStream; any exception is printed and null is returned.
		 */
		public byte[] getData() {
			byte[] data = null;
			
			PtCarManage.PtCarStreamReader writer = new PtCarManage.PtCarStreamReader();
			MsgStream s = new MsgStream();;
			try {
				writer.WriteCarRec(CarRec.this, s, true);
				data = s.getBytes();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return data;
		}
	}
}
