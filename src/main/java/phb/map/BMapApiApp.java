/*
 * Wraps the Baidu map engine and location client for the whole application, and keeps the latest
 * fix in static fields that all map screens share. initEngineManager starts the map manager with
 * the key, and initLocationSvr builds the single LocationClient. startLocation or requestLocation
 * registers the shared listener and starts the client. Each fix reaches MyLocationListenner, which
 * copies it into locData and point through updateCurLocation, stops the client, and, when a screen
 * has set an OnLocationListenner, converts the fix to an android Location and forwards it.
 * getBDLocation and getLocation return the cached fix and ask for a new one only when none is
 * cached.
 */
package phb.map;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.LocationData;

import gxt.common.MsgCommon;

public class BMapApiApp extends MapApplication {

	// 地图授权key
	private static final String strKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Created in initEngineManager and released in onTerminate; BaiduMapBase.getAddress passes it
	 * to init each MKSearch it builds.
	 */
	public BMapManager mBMapManager = null;

	/**
	 * Static, so one client serves every activity; it is null until initLocationSvr runs, and
	 * every method that uses it checks for null, so location calls do nothing before then.
	 */
	protected static LocationClient mLocClient;
	/**
	 * Filled by updateCurLocation and passed to MyLocationOverlay.setData by the map screens; it
	 * is created together with the client, so it stays null before initLocationSvr.
	 */
	public static LocationData locData = null;
	protected static MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * getLocation fills this once and then keeps returning it; it is replaced only when a fix
	 * arrives while a screen listener is set.
	 */
	protected static Location lastLocation = null;
	
	/**
	 * Set only from a non-null fix and never cleared, so once a fix has arrived getBDLocation
	 * stops issuing requests.
	 */
	private static BDLocation location = null;
	/**
	 * Coordinates of the last fix scaled to integer microdegrees.
	 */
	private static MPoint point = null;
	private static OnLocationListenner onLocationListenner = null;
	/**
	 * Set when a request starts and cleared when a fix arrives or the client is stopped, so repeated
	 * calls while one is pending do nothing and show no toast.
	 */
	private static boolean isRequest  = false;

	@Override
	public void onTerminate() {
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onTerminate();
	}

	@Override
	protected void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init(strKey, new MyGeneralListener())) {
			MsgCommon.DisplayToast(getInstance().getApplicationContext(), "BMapManager  初始化错误!");
		}
	}

	@Override
	protected void initLocationSvr(Context context) {
		if (mLocClient == null) {
			// 定位初始化
			mLocClient = new LocationClient(context);
			locData = new LocationData();
			
			// The 1000 ms scan span asks for repeated reports, but the listener stops the client
			// on every fix it receives.
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(1000);
			mLocClient.setLocOption(option);
		}

	}
	
	/**
	 * Clears isRequest even for a null fix so the next requestLocation can start; a null fix
	 * leaves the cached location, locData and point as they were.
	 */
	private static void updateCurLocation(BDLocation location) {
		isRequest = false;
		if (location != null) {
			BMapApiApp.location = location;
			
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			// 如果不显示定位精度圈，将accuracy赋值为0即可
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			// Scales degrees by 1e6 and truncates to int; for example, latitude 30.5 becomes
			// 30500000.
			point = new MPoint((int) (locData.latitude * 1e6), (int)(locData.longitude * 1e6));
		}
	}
	@Override
	public void startLocation() {
		if (mLocClient != null) {
			mLocClient.registerLocationListener(myListener);
			mLocClient.start();// 开启定位
		}
	}
	@Override
	public void stopLocation() {
		// Clearing the pending flag here keeps a stopped request from blocking later requests.
		isRequest = false;
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}
	
	@Override
	public void requestLocation() {
		requestLocation(getInstance().getApplicationContext());
	}

	/**
	 * Does nothing while a request is pending. isRequest is set only when a client exists, so
	 * without a client each call shows the toast again. The toast falls back to the application
	 * context when context is null.
	 */
	public static void requestLocation(Context context) {
		if (!isRequest) {
			if (mLocClient != null) {
				isRequest = true;
				mLocClient.registerLocationListener(myListener);
				mLocClient.start();// 开启定位
				mLocClient.requestLocation();
			}
			if (context == null) {
				MsgCommon.DisplayToast(getInstance().getApplicationContext(), "正在定位……");
			} else {
				MsgCommon.DisplayToast(context, "正在定位……");
			}
		}
	}

	public BDLocation getBDLocation() {
		return getBDLocation(getInstance().getApplicationContext());
	}

	/**
	 * Returns the cached fix when there is one. Otherwise it starts a request and returns whatever
	 * getLastKnownLocation gives at that moment, and the requested fix arrives later through the
	 * listener. With no cache and no client it returns null.
	 */
	public static BDLocation getBDLocation(Context context) {
		BDLocation location = null;
		if (BMapApiApp.location != null) {
			location = BMapApiApp.location;
		} else if (mLocClient != null) {
			requestLocation(context);
			location = mLocClient.getLastKnownLocation();
		}
		return location;
	}
	
	@Override
	public Location getLocation() {
		return getLocation(getInstance().getApplicationContext());
	}
	
	/**
	 * Copies radius as accuracy, plus altitude, latitude, longitude and speed, into a Location
	 * with provider "baidu"; direction is not copied, and null input gives null.
	 */
	public static Location BDLocationToLocation(BDLocation loc) {
		Location result = null;
		if (loc != null) {
			result = new Location("baidu");
			result.setAccuracy(loc.getRadius());
			result.setAltitude(loc.getAltitude());
			result.setLatitude(loc.getLatitude());
			result.setLongitude(loc.getLongitude());
			result.setSpeed(loc.getSpeed());
		}
		return result;
	}
	
	/**
	 * Computes only while lastLocation is null; a null result leaves it null, so the next call
	 * tries again.
	 */
	public static Location getLocation(Context context) {
		if (lastLocation == null) {
			BDLocation loc = BMapApiApp.getBDLocation(context);
			lastLocation = BDLocationToLocation(loc);
		}
		return lastLocation;
	}
	

	@Override
	public MPoint getPoint() {
		return point;
	}

	/**
	 * Passing null, as BaiduMapBase.onDestroy does, also stops the client and clears the pending
	 * flag.
	 */
	public void setOnLocationListenner(OnLocationListenner listener) {
		BMapApiApp.onLocationListenner = listener;
		if (listener == null) {
			stopLocation();
		}
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	private static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			if (iError == 2) { // 网络连接错误
				MsgCommon.DisplayToast(getInstance().getApplicationContext(), "您的网络出错啦！");
			} else if (iError == 3) { // 网络数据错误
				MsgCommon.DisplayToast(getInstance().getApplicationContext(), "输入正确的检索条件！");
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
				MsgCommon.DisplayToast(getInstance().getApplicationContext(), "请在 DemoApplication.java文件输入正确的授权Key！");
				// Records the rejected key on the application instance through m_bKeyRight.
				getInstance().m_bKeyRight = false;
			}
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public static class MyLocationListenner implements BDLocationListener {

		/**
		 * The fix is cached first so that point is current when it is forwarded. The client is
		 * stopped after every fix, so the next fix needs a new start or request. lastLocation is
		 * refreshed here only when a screen listener is set.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			BMapApiApp.updateCurLocation(location);
			if (BMapApiApp.mLocClient != null) {
				BMapApiApp.mLocClient.stop();
			}
			if (onLocationListenner != null) {
				lastLocation = BDLocationToLocation(location);
				onLocationListenner.onLocationChange(lastLocation, point);
			}
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
}
