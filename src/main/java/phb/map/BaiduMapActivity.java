/*
 * Supplies the map overlays and the city lookup that the concrete map screens share. OverItemBase
 * is the tappable marker layer. OverItemCarBase keeps its markers in its own GeoList, copies them
 * into the layer when addOk runs, and shows the activity's popup when a subclass's onTap hook
 * accepts a tap. TrackOverlay collects MPoints and turns them into one custom route. Each location
 * change starts a delayed reverse geocode whose address is reduced to a city name and saved into
 * PtConfig. Overlays must be filled before pushOverlay, which calls addOk and then adds the layer
 * to the map.
 */
package phb.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.ValraTix.R;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;
import java.util.List;

import phb.data.PtConfig;

public abstract class BaiduMapActivity extends BaiduMapBase {
	/**
	 * OverItemBase 覆盖物基类
	 */
	public static class OverItemBase extends ItemizedOverlay<OverlayItem> {
		/**
		 * Set by casting the constructor argument, so the overlay must be built with a
		 * BaiduMapActivity or the constructor throws ClassCastException.
		 */
		public BaiduMapActivity context;
		/**
		 * Gates doPopup; OverItemCarBase.onTap sets it back to true whenever it shows the popup.
		 */
		protected boolean isPop = true;
		public OnOverItemPopup onPopup;

		@Override
		protected boolean onTap(int i) {
			return false;
		}

		@Override
		public boolean onTap(GeoPoint arg0, MapView arg1) {
			return false;
		}

		public OverItemBase(Context context, Drawable defaultMarker,
				MapView mapView) {
			super(defaultMarker, mapView);
			this.context = (BaiduMapActivity) context;
		}

		public void setIsPop(boolean value) {
			isPop = value;
		}

		/**
		 * Calls onTap(int), which returns false and does nothing in this class; OverItemCarBase
		 * overrides it to show the popup.
		 */
		public void doPopup(int index) {
			if (isPop) {
				this.onTap(index);
			}
		}

		public void clear() {
			super.removeAll();
		}

		public void addOk() {
		}
	}

	/**
	 * OverItemCarBase 车辆覆盖物的基类
	 * 
	 */
	public static class OverItemCarBase extends OverItemBase {

		/**
		 * Backing list for createItem and size. Items go here first and reach the overlay only
		 * through addOk, so clear, delete and addOk each update both the list and the overlay.
		 */
		protected List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		public OverItemCarBase(Context context, Drawable defaultMarker,
				MapView mapView) {
			super(context, defaultMarker, mapView);
		}

		public boolean setCurCarId(int id) {
			return false;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}

		/**
		 * Adds every GeoList item to the overlay in list order.
		 */
		public void addOk() {
			for (int i = 0; i < GeoList.size(); i++)
				this.addItem(GeoList.get(i));
		}

		/**
		 * When invalid is true, the map is also refreshed so the new items are drawn right away.
		 */
		public void addOk(boolean invalid) {
			addOk();
			if (invalid) {
				mMapView.refresh();
			}
		}

		/**
		 * Hook for subclasses: fill the popup view for the tapped item and return true to have it
		 * shown; the default false shows nothing.
		 */
		protected boolean onTap(View v, GeoPoint pt, OverlayItem item, int index) {
			return false;
		}

		/**
		 * Always returns true, so the tap counts as handled whether or not the popup appears. When
		 * shown, the popup is anchored at the item's point with an x offset of -5.
		 */
		@Override
		public boolean onTap(int index) {
			GeoPoint pt = GeoList.get(index).getPoint();
			OverlayItem item = GeoList.get(index);
			if (onTap(context.popView, pt, item, index)) {
				isPop = true;
				context.showPopup(context.popView, pt, -5, 0);
			}
			return true;
		}

		/**
		 * Empties the overlay first, and only when it holds items, then empties the list.
		 */
		public void clear() {
			if (super.size() > 0) {
				super.removeAll();
			}
			GeoList.clear();
		}

		/**
		 * Removes the item from the overlay before removing it from the list, because the item is
		 * looked up in GeoList by index; an index out of range throws from GeoList.get.
		 */
		public void delete(int index) {
			super.removeItem(GeoList.get(index));
			GeoList.remove(index);
		}

		/**
		 * Changes the point, title and snippet of the given item in place without refreshing the
		 * map.
		 */
		protected void update(OverlayItem item, GeoPoint pt, String title,
				String describe) {
			item.setGeoPoint(pt);
			item.setTitle(title);
			item.setSnippet(describe);
		}

		protected void doChangeAddr(String value) {

		}

		/**
		 * Passes an address callback result to doChangeAddr and casts any non-null sender to
		 * String, so it matches the getAddress callbacks.
		 */
		public class MyNotifyEvent implements INotifyEvent {
			@Override
			public void exec(Object sender) {

				if (sender == null) {
					OverItemCarBase.this.doChangeAddr(null);
				} else
					OverItemCarBase.this.doChangeAddr((String) sender);
			}
		}
	}

	/**
	 * TrackOverlay 轨迹覆盖物
	 * 
	 */
	public static class TrackOverlay extends RouteOverlay {
		/**
		 * Track points in the order they were added; addOk uses the first as the route start and
		 * the last as the route end.
		 */
		private ArrayList<MPoint> GeoList = new ArrayList<MPoint>();
		public BaiduMapActivity context;

		public TrackOverlay(Activity context, MapView mapView) {
			super(context, mapView);
			this.context = (BaiduMapActivity) context;
		}

		/**
		 * addOk 用已添加的点生成轨迹
		 * 
		 */
		public void addOk() {
			// Needs at least one point, because with an empty list GeoList.get(0) throws; with a
			// single point, start and end are the same point.
			MKRoute m = new MKRoute();
			MPoint[] lst = new MPoint[GeoList.size()];
			MPoint[] lst1 = GeoList.toArray(lst);
			m.customizeRoute(GeoList.get(0), GeoList.get(GeoList.size() - 1),
					lst1);
			setData(m);
		}

		/**
		 * clear 清除
		 */
		public void clear() {
			// Clears the point list and removes the drawn route items when there are any.
			GeoList.clear();
			if (super.size() > 0) {
				super.removeAll();
			}
		}

		/**
		 * add 添加轨迹点
		 */
		public void add(MPoint value) {
			GeoList.add(value);
		}

		public void add(double lat, double lng) {
			add(MPoint.from(lat, lng));
		}

		/**
		 * getPoint 获取坐标
		 */
		public MPoint getPoint(int index) {
			return GeoList.get(index);
		}

		/**
		 * getCount 获取个数
		 */
		public int getCount() {
			return GeoList.size();
		}
	}

	/**
	 * 覆盖物点击Evnet
	 */
	@Override
	protected void onOverItemPopupEvnet(int id) {

	}

	/**
	 * Null locations are ignored; any other location starts the city-name lookup.
	 */
	@Override
	protected void onLocationChanged(Location l) {
		if (l != null)
			updateCurCityName(l);
	}

	@Override
	protected int getMapViewResId() {
		return R.id.bmapsView;
	}

	@Override
	protected abstract int getContentViewResId();

	@Override
	protected int getZoom() {
		// Default zoom that onCreate applies; subclasses may override it.
		return 15;
	}

	/**
	 * Reduces the address to a city name with MsgCommon.getCityInfoFromStr, then strips a trailing
	 * 市 or 县 when the name has at least two characters, so 杭州市 becomes 杭州 while 市 alone stays. The
	 * config is updated and saved only when the name differs from DefaultCityName or CityName is
	 * null. CityName is overwritten only when it is empty, so an existing CityName is kept.
	 */
	protected void getAddrResult(Location l, String addres) {
		String str = MsgCommon.getCityInfoFromStr(addres);
		if (str != null && str.length() > 0) {
			if (str != null && str.length() > 1) {
				char c = str.charAt(str.length() - 1);
				if (c == '市' || c == '县') {
					str = str.substring(0, str.length() - 1);
				}
			}
			if (str != null && str.length() > 0) {
				if (!str.equals(PtConfig.Config.DefaultCityName)
						|| PtConfig.Config.CityName == null) {
					PtConfig.Config.DefaultCityName = str;
	
					if (PtConfig.Config.CityName == null || PtConfig.Config.CityName.length() == 0) {
						PtConfig.Config.CityName = str;
					}
					PtConfig.Config.SaveToFile(null);
				}
			}
		}
	}

	protected void updateCurCityName(final Location l) {
		double latitude = l.getLatitude();
		double longitude = l.getLongitude();
		// Only positive latitude and longitude are looked up, so 0,0 and any point south of the
		// equator or west of the prime meridian is skipped; PtConfig.Config must also exist.
		if (latitude > 0 && longitude > 0 && PtConfig.Config != null) {
			INotifyEvent e = new INotifyEvent() {

				public void exec(Object sender) {
					if (sender != null) {
						getAddrResult(l, (String) sender);
					}
				}

			};
			// The 500 ms delay and true select the delayed MKSearch reverse-geocode path in
			// BaiduMapBase.getAddress.
			BaiduMapBase.getAddress(BaiduMapActivity.this,
					MPoint.from(latitude, longitude), e, 500, true);
		}
	}

	/**
	 * Unlike the base version, this also refreshes the map after hiding the bubble.
	 */
	public void closePopup() {
		popView.setVisibility(View.GONE);
		if (mMapView != null) {
			mMapView.refresh();
		}
	}

	/**
	 * addOk runs before the layer is added so its items are in place when it joins the map; the
	 * map is not refreshed here.
	 */
	protected void pushOverlay(OverItemBase v) {
		if (v != null) {
			v.addOk();
			mMapView.getOverlays().add(v);
		}
	}

	/**
	 * Returning false from the touch listener leaves the event unconsumed, so the map view handles
	 * it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

}
