/*
 * Base activity that hosts the Baidu MapView, a my-location layer and a single popup bubble, and
 * ties them to the application's location service. onCreate finds the map view, adds the location
 * layer, sets the centre and zoom, builds the bubble and starts location. onResume installs a
 * listener that redraws the location layer and centres the map once on the first fix, and
 * onDestroy removes that listener and frees the view. getAddress turns a point into an address,
 * either through a delayed MKSearch reverse geocode or through PtCarBase.CarItem.getCity, and
 * reports it through an INotifyEvent. The projection helpers convert coordinates into screen
 * pixels.
 */
package phb.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdExecBase;
import gxt.common.YxdSyncExecObj;

import phb.data.PtCarBase;

public abstract class BaiduMapBase extends MapBase {

	public static final String TAG = "MapActivity";
	/**
	 * Static and set in each onCreate to the application object; getAddress does nothing while it
	 * is null.
	 */
	public static BMapApiApp app = null;
	/**
	 * Shared, lazily created search returned by getMKSearch; the onDestroy of any map activity
	 * destroys it and clears it for all of them.
	 */
	public static MKSearch mMKSearch = null;

	public MapController mMapController = null;
	public MapView mMapView = null; // 地图View
	public View popView = null; // 气泡View
	protected Projection projection = null; // 地图点转成点击点像素
	private MyLocationOverlay myLocationOverlay = null;
	/**
	 * True until the next location callback, which then centres the map without animation;
	 * setFirstLoc(true) re-arms it.
	 */
	private boolean isFirstLoc = true;

	protected abstract void onOverItemPopupEvnet(int id);

	protected void setFirstLoc(boolean v) {
		isFirstLoc = v;
	}

	protected void initMapMan(OnOverItemPopup onPopupEvent) {
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * 百度地图MyLocationListenner监听器
	 */
	public class MyOnLocationListenner implements MapApplication.OnLocationListenner {
		/**
		 * Reads the shared BMapApiApp.locData, which updateCurLocation has just filled, rather
		 * than the arguments. On the first call after isFirstLoc is set, it centres the map before
		 * subclasses receive the location through onLocationChanged.
		 */
		@Override
		public void onLocationChange(Location location, MPoint point) {
			myLocationOverlay.setData(BMapApiApp.locData);
			mMapView.refresh();// 手动刷新图层
			if (isFirstLoc) {
				isFirstLoc = false;
				setCenter(false);
			}
			onLocationChanged(location);
		}

	}

	@Override
	protected void onResume() {
		// A new listener is installed on every resume; BMapApiApp keeps only one, so this replaces
		// any earlier listener.
		app.setOnLocationListenner(new MyOnLocationListenner());
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Null removes the listener and also makes BMapApiApp stop the location client.
		app.setOnLocationListenner(null);
		mMapView.destroy();
		// With the controller set to null, later setCenter, setZoom and zoom clicks do nothing
		// because of their null checks.
		mMapView = null;
		mMapController = null;
		if (mMKSearch != null) {
			mMKSearch.destory();
			mMKSearch = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be a BMapApiApp, otherwise
		// ClassCastException is thrown.
		app = (BMapApiApp) getApplication();
		
		try {
			OnOverItemPopup onPopupEvent = new OnOverItemPopup() {

				@Override
				public void onPopup(int id) {
					onOverItemPopupEvnet(id);
				}

			};
			
			// The view id comes from the subclass through getMapViewResId.
			mMapView = (MapView) findViewById(getMapViewResId());
			mMapController = mMapView.getController();
			mMapView.setBuiltInZoomControls(false);
			projection = mMapView.getProjection();
			mMapView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent touch) {
					return onTouchEvent(touch, mMapView);
				}
			});
			// Subclass hook for adding its own overlays; it runs before the location layer is
			// added and before the bubble is built.
			initMapMan(onPopupEvent);
			// 定位图层初始化
			myLocationOverlay = new MyLocationOverlay(mMapView);
			// 设置定位数据
			myLocationOverlay.setData(BMapApiApp.locData);
			// 添加定位图层
			mMapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableCompass();
			mMapView.refresh();
			MPoint point = defaultCenter();
			mMapController.setCenter(point);
			mMapController.setZoom(getZoom());
			mMapController.enableClick(true);

			initPopview();

			// Location starts only after the location layer exists; fixes reach this screen
			// through the listener installed in onResume.
			app.startLocation();
		} catch (Exception e) {
		}

	}

	/**
	 * Removes any previous bubble before inflating a new one, so repeated calls leave one bubble
	 * on the map. The text width is capped at screen width minus 40, and the bubble starts hidden.
	 */
	protected void initPopview() {
		if (popView != null) {
			mMapView.removeViewInLayout(popView);
			popView = null;
		}
		popView = super.getLayoutInflater().inflate(R.layout.map_popview, null);
		TextView map_bubbleText = (TextView) popView.findViewById(R.id.map_bubbleText);
		map_bubbleText.setMaxWidth(MsgCommon.getScreenWidth(getWindow()) - 40);
		// 对齐方式 51：左上
		mMapView.addView(popView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, 51));
		popView.setVisibility(View.GONE);
	}

	/**
	 * A null point or a released controller leaves the map unchanged; animate chooses animateTo
	 * over an instant jump.
	 */
	@Override
	public void setCenter(final MPoint value, boolean animate) {
		if (mMapController != null && value != null) {
			if (animate) {
				mMapController.animateTo(value);
			} else {
				mMapController.setCenter(value);
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	@Override
	public void setZoom(int value) {
		if (mMapController != null) {
			mMapController.setZoom(value);
		}
	}

	/**
	 * Recentres with animation through the MapBase setCenter(boolean) overload.
	 */
	@Override
	protected void onClickBasestation(View v) {
		setCenter(true);
	}

	@Override
	protected void onClickZoomin(View v) {
		if (mMapController != null) {
			mMapController.zoomIn();
		}
	}

	@Override
	protected void onClickZoomout(View v) {
		if (mMapController != null) {
			mMapController.zoomOut();
		}
	}

	/**
	 * Delegates to BMapApiApp, which returns its cached Location.
	 */
	public static Location getLocation(Context context) {
		return BMapApiApp.getLocation(context);
	}

	@Override
	public Location getLocation() {
		return getLocation(this);
	}

	/**
	 * Only hides the bubble; BaiduMapActivity's override also refreshes the map.
	 */
	public void closePopup() {
		popView.setVisibility(View.GONE);
	}

	/**
	 * Creates the shared search on first use and returns the same one until onDestroy releases it;
	 * unlike getAddress, it does not call init on it.
	 */
	public static MKSearch getMKSearch() {
		if (mMKSearch == null) {
			mMKSearch = new MKSearch();
		}
		return mMKSearch;
	}

	// 对齐方式 81：底部居中
	public void showPopup(View v, GeoPoint pt, int yOffset) {
		// The layout is applied to v, but visibility is set on popView, so v should be popView, as
		// OverItemCarBase.onTap passes.
		v.setFocusable(true);
		mMapView.updateViewLayout(v, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, pt, 0, yOffset, 81));
		popView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same as the three-argument form with an added horizontal offset; OverItemCarBase.onTap
	 * passes -5.
	 */
	public void showPopup(View v, GeoPoint pt, int xOffset, int yOffset) {
		v.setFocusable(true);
		mMapView.updateViewLayout(v, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, pt, xOffset, yOffset, 81));
		popView.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取 地址信息
	 */
	public static void getAddress(Context context, double lat, double lng, final INotifyEvent callback) {
		// No delay; like every overload without useMapLoc, this ends in the getCity path.
		getAddress(context, lat, lng, callback, 0);
	}

	/**
	 * 根据 百度地址获取 地址信息
	 * 
	 * @param p
	 *            地址点
	 */
	public static void getAddress(Context context, final MPoint p, final INotifyEvent callback) {
		getAddress(context, p, callback, 0);
	}

	public static void getAddress(Context context, GeoPoint p, INotifyEvent callback) {
		getAddress(context, MPoint.from(p), callback, 0);
	}

	/**
	 * 根据 百度地址获取 地址信息
	 * 
	 * @param delay
	 *            延时毫秒
	 */
	public static void getAddress(Context context, double lat, double lng, final INotifyEvent callback, int delay) {
		getAddress(context, MPoint.from(lat, lng), callback, delay);
	}

	/**
	 * 根据 百度地址获取 地址信息
	 * 
	 * @param p
	 *            百度地址点
	 * @param delay
	 *            延时毫秒
	 **/
	public static void getAddress(Context context, MPoint p, final INotifyEvent callback, int delay) {
		// useMapLoc false selects the getCity branch, which does not use delay, so these overloads
		// return the result without waiting.
		getAddress(context, p, callback, delay, false);
	}

	/**
	 * Does nothing when p is null or no map activity has set app. With useMapLoc, a fresh MKSearch
	 * is bound to the application's map manager and to a listener that passes the result to
	 * callback and then destroys the search; YxdExecBase starts the reverse geocode after delay
	 * ms. Otherwise getCity is called directly. Only a non-empty string it returns at once is
	 * passed to callback here, and getCity also receives the callback.
	 */
	public static void getAddress(Context context, final MPoint p, final INotifyEvent callback, int delay,
			boolean useMapLoc) {
		if (p != null && BaiduMapBase.app != null) {
			if (useMapLoc) { // 使用百度地图定位
				final MKSearch mMKSearch = new MKSearch();
				MySearchListener mSearchListener = new MySearchListener();
				mMKSearch.init(BaiduMapBase.app.mBMapManager, mSearchListener);
				mSearchListener.callback = callback;
				mSearchListener.search = mMKSearch;
				YxdSyncExecObj execObj = new YxdSyncExecObj();
				execObj.execproc = new INotifyEvent() {
					public void exec(Object sender) {
						// The geocode starts only when there is a callback and the sender is the
						// YxdSyncExecObj. Otherwise the search is destroyed at once, because no
						// address result would arrive to release it.
						if (callback != null && sender != null && sender.getClass() == YxdSyncExecObj.class) {
							mMKSearch.reverseGeocode(p);
						} else {
							mMKSearch.destory();
						}
					}

				};
				execObj.context = context;
				YxdExecBase.ExecuteRequest(null, execObj, delay);
			} else {
				String s = PtCarBase.CarItem.getCity(p.getLatitude(), p.getLongitude(), 4, true, true, callback);
				if (s != null && callback != null && s.length() > 0) {
					callback.exec(s);
				}
			}
		}
	}

	/**
	 * Handles one reverse geocode: onGetAddrResult reports strAddr, or null when result is null,
	 * ignores iError, and then destroys and forgets its search so it is destroyed only once.
	 */
	public static class MySearchListener implements MKSearchListener {
		public INotifyEvent callback;
		MKSearch search;

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (callback != null) { // 地址信息
				if (result == null) {
					callback.exec(null);
				} else {
					callback.exec(result.strAddr);
				}
			}
			if (search != null) {
				search.destory();
				search = null;
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {

		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {

		}

		@Override
		public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {

		}

	}

	/**
	 * Uses the projection fetched in onCreate, so it must not be called before onCreate has run.
	 */
	@Override
	public Point getViewPoint(double lat, double lng) {
		return projection.toPixels(MPoint.from(lat, lng), null);
	}

	@Override
	public Point getViewPoint(MPoint value) {
		return projection.toPixels(value, null);
	}

	/**
	 * The bounds are inclusive, so a point exactly on an edge, for example x equal to getWidth(),
	 * counts as visible.
	 */
	private boolean pointIsVisible(Point point) {
		if (point.x >= mMapView.getLeft() && point.y >= mMapView.getTop() && point.x <= mMapView.getWidth()
				&& point.y <= mMapView.getHeight()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean pointIsVisible(double lat, double lng) {
		Point point = getViewPoint(lat, lng);
		return pointIsVisible(point);
	}

	@Override
	public boolean pointIsVisible(MPoint p) {
		Point point = getViewPoint(p);
		return pointIsVisible(point);
	}
}
