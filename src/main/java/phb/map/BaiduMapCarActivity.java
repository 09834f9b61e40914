/*
 * Shows vehicles on a Baidu map by sorting each car record into one of four marker overlays by its
 * state, plus one polyline overlay for a track. Callers fill or clear the overlays, then addOk
 * puts them back on the map; addStart takes them off first so a refill does not leave them in the
 * overlay list twice. OverItemCar holds the marker items and, when one is tapped, builds the
 * bubble text from the car record, a looked-up address and the city weather. Car adding, selection
 * and popup calls go through the four OverItemCar instances made in initMapMan, so addCar and the
 * stop-point methods expect initMapMan to have run.
 */
package phb.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdWeather;

import java.util.List;

import phb.data.PtCarBase;

public abstract class BaiduMapCarActivity extends BaiduMapActivity implements IMapCarManager {
	/**
	 * Marker overlays, one per group of car states; created in initMapMan and null until then.
	 */
	private OverItemCar overOnLine = null;
	private OverItemCar overOffLine = null;
	private OverItemCar overStop = null;
	private OverItemCar overSpeed = null;
	/**
	 * Track polyline overlay, created by the first addTrack that has a usable point, so it stays
	 * null while no track exists.
	 */
	private TrackOverlay overTrack = null;
	@Override
	protected void initMapMan(MapBase.OnOverItemPopup onPopupEvent){
		Drawable marker1 = getResources().getDrawable(R.drawable.bubble_green);
		overOnLine = new OverItemCar(this, marker1, mMapView);
		overOnLine.onPopup = onPopupEvent;
		marker1 = getResources().getDrawable(R.drawable.bubble_red);
		overSpeed = new OverItemCar(this, marker1, mMapView);
		overSpeed.onPopup = onPopupEvent;
		marker1 = getResources().getDrawable(R.drawable.bubble_grey);
		overOffLine = new OverItemCar(this, marker1, mMapView);
		overOffLine.onPopup = onPopupEvent;
		marker1 = getResources().getDrawable(R.drawable.bubble_blue);
		overStop = new OverItemCar(this, marker1, mMapView);
		overStop.onPopup = onPopupEvent ;
		super.initMapMan(onPopupEvent);
	}

	
	@Override
	public void addStart() {
		if(overOffLine != null){
			mMapView.getOverlays().remove(overOffLine);
		}
		if(overSpeed != null){
			mMapView.getOverlays().remove(overSpeed);
		}
		if(overOnLine != null){
			mMapView.getOverlays().remove(overOnLine);
		}
		if(overStop != null){
			mMapView.getOverlays().remove(overStop);
		}
		if(overTrack != null){
			mMapView.getOverlays().remove(overTrack);
		}
	}
	@Override
	public void addOk() {
		if(overTrack != null){
			overTrack.addOk();
			// The track is completed with its own addOk and added to the list before the four
			// marker overlays, so the markers come after it in the overlay order.
			mMapView.getOverlays().add(overTrack);	
		}
		pushOverlay(overSpeed); 
		pushOverlay(overOnLine);
		pushOverlay(overOffLine);
		pushOverlay(overStop);
		mMapView.refresh();		
	}
	
	@Override
	public void clearCar() {
		if(overOffLine != null){
			overOffLine.clear();
		}
		if(overSpeed != null){
			overSpeed.clear();
		}
		if(overOnLine != null){
			overOnLine.clear();
		}
		if(overStop != null){
			overStop.clear();
		}
		closePopup();
	}
	@Override
	public void addCar(PtCarBase.CarRec car, String title, String describe){
		// Overlay choice by state: offline goes to the grey bubbles, overspeed to red, stop to
		// blue, and normal, base-station online or any other state to green.
		switch (car.carState) {
		case cs_Offline:
			overOffLine.add(car, title, describe);
			break;
		case cs_OverSpeed:
			overSpeed.add(car, title, describe);
			break;	
		case cs_Stop:
			overStop.add(car, title, describe);
			break;
		case cs_BSOnline:
		case cs_Normal:
		default:
			overOnLine.add(car, title, describe);
			break;		
		}
	}
	
	@Override
	public void addCar(double lat, double lng, String title, String describe) {
		// Both coordinate overloads put points that have no car record into the stop overlay.
		overStop.add(lat, lng, title, describe);
	}
	public void addCar(MPoint p, String title, String describe) {
		overStop.add(p, title, describe);
	}

	public void popCar(int index){
		try {
			 // Any exception from onTap, such as for an index outside the stop overlay, is
			 // swallowed and the call does nothing further.
			 overStop.onTap(index);
		} catch (Exception e) {
		}
	}

	@Override
	public void addStopPoint(double lat, double lng, String title, String describe) {
		overStop.add(lat, lng, title, describe);
		// Each stop point is followed by the overlay's own addOk, unlike addCar, which leaves that
		// to the activity's addOk.
		overStop.addOk();
	}

	@Override
	public void popupStopPoint(int index) {
		// A negative index pops the most recently added stop point, e.g. -1 with three stops taps
		// index 2.
		if (index < 0)
			overStop.onTap(overStop.size() - 1);
		else
			overStop.onTap(index);
	}
	
	private void initoverTrack(){
		overTrack = new TrackOverlay(this, mMapView);
	}
	@Override
	public void addTrack(List<PtCarBase.CarItem> list){
		// Points whose latitude or longitude is not positive are skipped, e.g. (0, 116.4) is
		// dropped; a null or empty list does nothing and does not create the overlay.
		if(list != null && list.size() != 0){
			if(overTrack == null){
				initoverTrack();
			}
			for(int i=0; i < list.size(); i++){
				PtCarBase.CarItem rec =list.get(i);
				if(rec.latitude > 0 && rec.longitude > 0){
					overTrack.add(rec.latitude, rec.longitude);
				}
			}
		}
	}
	@Override
	public void addTrack(PtCarBase.CarItem rec){
		// Same filter as the list version; a null record is ignored.
		if(rec != null  && !(rec.latitude <= 0) && !(rec.longitude <= 0)){
			if(overTrack == null){
				initoverTrack();
			}
			overTrack.add(rec.latitude, rec.longitude);			
			
		}		
	}
	@Override
	public void clearTrack(){
		if(overTrack != null){
			overTrack.clear();
		}		
	}
	
	@Override
	public int getTrackCount(){
		// Without a track overlay the count is 0 and getTrack gives null for any index.
		return overTrack == null ? 0 : overTrack.getCount();
	}
	
	@Override
	public MPoint getTrack(int index){
		return overTrack == null ? null : overTrack.getPoint(index);
	}
	
	@Override
	public void setCurCarId(int id) {
		// Overlays are searched in the order overspeed, offline, stop, online, and the search
		// stops at the first that holds the id, so only that overlay may pop its bubble.
		if(overSpeed != null     &&  overSpeed.setCurCarId(id)) return;
		if(overOffLine != null  &&  overOffLine.setCurCarId(id)) return;
		if(overStop != null       &&  overStop.setCurCarId(id)) return;
		if(overOnLine != null)  overOnLine.setCurCarId(id);
	}

	@Override
	public void setIsPop(boolean value) {
		// Sets the auto-popup flag on every marker overlay alike.
		if(overSpeed != null) overSpeed.setIsPop(value);
		if(overOffLine != null) overOffLine.setIsPop(value);
		if(overStop != null) overStop.setIsPop(value);
		if(overOnLine != null) overOnLine.setIsPop(value);
	}
	
	/**
	 * Map item that can carry the car record it was made for; items added from bare coordinates
	 * keep a null record, which OverItemCar treats as a plain point.
	 */
	public static class OverlayItemEx extends OverlayItem {
		private PtCarBase.CarRec rec = null;
		public OverlayItemEx(MPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public OverlayItemEx(MPoint point, PtCarBase.CarRec rec, String title, String snippet) {
			super(point, title, snippet);
			this.rec = rec;
		}

		public PtCarBase.CarRec getCarRec() {
			return rec;
		}
	}

	/**
	 * Marker overlay whose items are all OverlayItemEx, which the casts in setCurCarId, onTap, get
	 * and edit rely on. It caches the last address, its weather and the bubble's text views so
	 * that address and weather callbacks can redraw the open bubble.
	 */
	public static class OverItemCar extends OverItemCarBase {
		private TextView textView1;
		private TextView textView2;
		private String popInfo = "";
		private String addr;
		private String weather;
		/**
		 * Point of the last address lookup; since addr also starts null, the first car tap always
		 * requests an address.
		 */
		private MPoint lastPt = MPoint.from(0, 0);
	
		public OverItemCar(Context context, Drawable marker1, MapView mapView) {
			super(context, marker1, mapView);
		}

		private String getAddrStr() {
			// Empty when no address is known, otherwise a new line with the labelled address,
			// appended after popInfo.
			return ((addr == null || addr.length() == 0) ? "" : "\n当前位置: " + addr);
		}
		private String getWeatherStr() {
			return ((weather == null || weather.length() == 0) ? "" : "\n天气状况: " + weather);
		}
		
		@Override
		public boolean setCurCarId(int id){
			// Linear search by car id; returns true when the id is found even if isPop is false
			// and no bubble opens.
			for (int i = 0; i < GeoList.size(); i++) {
				OverlayItemEx item = (OverlayItemEx) GeoList.get(i);
				PtCarBase.CarRec rec = item.getCarRec();
				if(rec != null  &&  rec.id == id){
					if(isPop){
						onTap(i);
					}
					return true;
				}
			}
			return false;
		}
		
		private String getWeather(String cityname) {
			// The value YxdWeather.getWeather returns right away is handed back to the caller; the
			// callback may later overwrite weather from whichever result type it receives and
			// redraw the bubble text.
			String value = YxdWeather.getWeather(context, cityname, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					// Exact class checks, so a subclass of these result types falls through to
					// clearing weather.
					if (sender.getClass() == YxdWeather.WeatherRec.class) {
						weather = ((YxdWeather.WeatherRec) sender).getTodayWeater();
					} else if (sender.getClass() == YxdWeather.YxdGetWeatherObj.class) {
						YxdWeather.YxdGetWeatherObj obj1 = (YxdWeather.YxdGetWeatherObj) sender;
						if (obj1.result != null) {
							weather = obj1.result.getTodayWeater();
						} else if (obj1.w0 != null) {
							weather = YxdWeather.WeatherRec.getTodayWeater(obj1.w0, true);
						} else {
							weather = null;
						}
					} else if (sender.getClass() == YxdWeather.WeatherItem.class) {
						weather = YxdWeather.WeatherRec.getTodayWeater((YxdWeather.WeatherItem) sender, true);
					} else {
						weather = null;
					}
					if (textView2 != null) textView2.setText(popInfo + getAddrStr() + getWeatherStr());								
				}
			});
			
			return value;
		}
		
		@Override
		protected void doChangeAddr(String value) {
			// A new address (ignoring case) starts a weather lookup for the city parsed from it;
			// the same address or null only stores the value.
			if (value != null && !value.equalsIgnoreCase(addr)) {
				addr = value;
				weather = getWeather(MsgCommon.getCityInfoFromStr(addr));
			} else {
				addr = value;
			}
			if (textView2 != null) textView2.setText(popInfo + getAddrStr() + getWeatherStr());
		}
		
		@Override
		protected boolean onTap(View view, GeoPoint pt, OverlayItem item, int ItemIndex) {
			/*
			 * 弹出泡泡图层，浏览节点时使用
			 */
			textView1 = (TextView) view.findViewById(R.id.map_bubbleTitle);
			textView2 = (TextView) view.findViewById(R.id.map_bubbleText);
			PtCarBase.CarRec rec=((OverlayItemEx)item).getCarRec();
			String w;
			// Items without a car record show just their title and snippet and report -1 to
			// onPopup.
			if (rec == null) {
				textView1.setText(item.getTitle());
				textView2.setText(item.getSnippet());
				if(onPopup != null) {
					onPopup.onPopup(-1);
				}
			} else {
				// Reuses the cached address when one is known and the tapped point lies within 500
				// of the last lookup point by DistanceUtil, fetching only weather; e.g. a tap 300
				// away reuses it, one 800 away clears addr, moves lastPt and starts a new address
				// request.
				if (DistanceUtil.getDistance(pt, lastPt) < 500d && addr != null) {
					w = getWeather(rec.getCity(addr));
				} else {
					addr = null;
					lastPt = MPoint.from(pt);
					BaiduMapBase.getAddress(context, rec.location.latitude,	rec.location.longitude, new MyNotifyEvent());
					w = null;
				}
				// A null weather result keeps the previous weather text.
				if (w != null) weather = w; 
				textView1.setText(item.getTitle()+" ("+rec.getStateStr()+") "+rec.getOilStr());
				textView1.setTextColor(rec.getColor());
				// Offline and stopped cars show terminal, driver phone and report time; overspeed
				// and normal add speed with direction; base-station online shows only terminal and
				// phone; any other state keeps the previous popInfo.
				switch (rec.carState) {
				case cs_Offline:
					// GreyB
					popInfo = "终端号: " + item.getSnippet() + "\n司机电话: "+ rec.getDriverTel()+"\n定位时间: "+ DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
					break;
				case cs_Stop:
					// BlueB
					popInfo = "终端号: " + item.getSnippet() + "\n司机电话: "+ rec.getDriverTel() +"\n定位时间: "+ DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
					break;
				case cs_OverSpeed:
					// RedB
					popInfo = "终端号: " + item.getSnippet() + "\n司机电话: "+ rec.getDriverTel() + "\n速度: "+ String.format("%.2f km/h (%s)", rec.getSpeeding(), rec.getDirectionStr()) +  "\n定位时间: "+ DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
					break;
				case cs_Normal:
					// GreenB
					popInfo = "终端号: " + item.getSnippet() + "\n司机电话: "+ rec.getDriverTel() + "\n速度: "+ String.format("%.2f km/h (%s)", rec.getSpeeding(), rec.getDirectionStr()) +  "\n定位时间: "+ DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.location.reportTime);
					break;
				case cs_BSOnline:
					popInfo = "终端号: " + item.getSnippet() + "\n司机电话: "+ rec.getDriverTel();
					break;
				default:
					break;
				}
		
				textView2.setText(popInfo + getAddrStr() + getWeatherStr());
				if(onPopup != null) {
					onPopup.onPopup(rec.id);
				}
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.map_bubbleImage);
			// The close button hides the bubble and clears isPop, so later setCurCarId calls stop
			// opening bubbles until another tap sets it again.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.closePopup();
					isPop = false;
				}
			});
			isPop = true;
			context.showPopup(view, pt, 0);
			return true;
		}
	
		/**
		 * Index must lie within the item list; the cast holds because every add here creates an
		 * OverlayItemEx.
		 */
		public OverlayItemEx get(int ItemIndex) {
			return (OverlayItemEx) GeoList.get(ItemIndex);
		}
		
		public void add(PtCarBase.CarRec rec, String title, String describe) {
			MPoint p = MPoint.from(rec.location.latitude, rec.location.longitude);
			GeoList.add(new OverlayItemEx(p, rec, title, describe));
		}

		public void add(double lat, double lng, String title, String describe) {
			MPoint p = MPoint.from(lat, lng);
			GeoList.add(new OverlayItemEx(p, null, title, describe));
		}

		public void add(MPoint p, String title, String describe) {
			GeoList.add(new OverlayItemEx(p, null, title, describe));
		}
		
		/**
		 * Replaces position and texts of an existing item through the base class update.
		 */
		public void edit(int ItemIndex, MPoint p, String title, String describe) {
			OverlayItemEx item = (OverlayItemEx)GeoList.get(ItemIndex);
			update(item, p, title, describe);
		}
	}
}
