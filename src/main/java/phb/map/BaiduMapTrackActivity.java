/*
 * Shows one vehicle's track on a Baidu map: a polyline, start, end and stop markers, and a movable
 * current-position view with its own bubble. The current-position view is inflated in initMapMan,
 * kept hidden, and then placed at a map point by updateCur, which reopens its bubble while isPop
 * stays true. Overlays follow a detach, fill, reattach cycle: addStart takes them off, callers
 * fill them, and addOk puts them back in the order track, stop, start, end.
 */
package phb.map;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;

import java.util.List;

import phb.data.PtCarBase;

public abstract class BaiduMapTrackActivity extends BaiduMapActivity {
	/**
	 * Current-position view added as a child of the map and positioned by geo point through
	 * MapView.LayoutParams.
	 */
	private View overCur = null;
	private ImageView curPopup = null;

	private Drawable markerPoint;
	/**
	 * Point, title and text of the current position, kept so onTap can rebuild the bubble; pt
	 * stays null until updateCur runs.
	 */
	private MPoint pt = null;

	private String curTitle;
	private String curDescribe;
	/**
	 * Whether updateCur reopens the current-position bubble; cleared by the bubble's close button.
	 */
	private boolean isPop = true;
	private TextView textView1;
	private TextView textView2;
	
	private Drawable mSt;
	private Drawable mEn;
	
	private BaiduMapCarActivity.OverItemCar overStop = null;
	private BaiduMapCarActivity.OverItemCar overStart = null;
	private BaiduMapCarActivity.OverItemCar overEnd = null;	
	private TrackOverlay overTrack = null;
	
	@Override
	protected void initMapMan(MapBase.OnOverItemPopup onPopupEvent){
		markerPoint = getResources().getDrawable(R.drawable.icon_marki);
		// 创建当前位置的View
		if (overCur != null) {
			// A repeat initialisation removes the earlier view first, so only one current-position
			// view is on the map.
			mMapView.removeViewInLayout(overCur);
			overCur = null;
		}

		overCur = super.getLayoutInflater().inflate(R.layout.map_track_curlocation, null);
		// Added with a null point and hidden; updateCur later supplies the point and shows it.
		mMapView.addView(overCur, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, Gravity.LEFT | Gravity.TOP));
		overCur.setVisibility(View.GONE);
		curPopup = (ImageView) overCur.findViewById(R.id.map_bubbleImage);
		curPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTap();
			}
		});
		Drawable marker1 = getResources().getDrawable(R.drawable.icon_marki);	
		overStop = new BaiduMapCarActivity.OverItemCar(this, marker1, mMapView);
		overStop.onPopup = onPopupEvent;
		mSt = getResources().getDrawable(R.drawable.icon_st);	
		overStart = new BaiduMapCarActivity.OverItemCar(this, mSt, mMapView);
		overStart.onPopup = onPopupEvent;
		mEn = getResources().getDrawable(R.drawable.icon_en);	
		overEnd = new BaiduMapCarActivity.OverItemCar(this, mEn, mMapView);		
		overEnd.onPopup = onPopupEvent;
		super.initMapMan(onPopupEvent);		
	}
	
	protected void onTap() {
		// Fills the shared popup view from the cached title and text; with no point yet the texts
		// change but no bubble is shown.
		textView1 = ((TextView) popView.findViewById(R.id.map_bubbleTitle));
		textView2 = ((TextView) popView.findViewById(R.id.map_bubbleText));
		textView1.setText(curTitle);
		textView2.setText(curDescribe);
		ImageView imageView = ((ImageView) popView.findViewById(R.id.map_bubbleImage));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
				isPop = false;
			}
		});
		isPop = true;
		if (pt != null) showPopup(popView, pt, 0);
	}
	
	public void addStart() {
		if(overStop != null){
			mMapView.getOverlays().remove(overStop);
		}
		if(overStart != null){
			mMapView.getOverlays().remove(overStart);
		}
		if(overEnd != null){
			mMapView.getOverlays().remove(overEnd);
		}
		if(overTrack != null){
			mMapView.getOverlays().remove(overTrack);
		}
	}

	public void addOk() {
		if(overTrack != null){
			overTrack. addOk();
			// Both ends of the polyline get the same marker drawable, while the start and end
			// overlays use their own icons.
			overTrack.setEnMarker(markerPoint);
			overTrack.setStMarker(markerPoint);
			mMapView.getOverlays().add(overTrack);
		}
		pushOverlay(overStop);
		pushOverlay(overStart);
		pushOverlay(overEnd);
		mMapView.refresh();
	}

	public void clearCar() {
		// Hides the current-position view and empties only the stop markers; start and end markers
		// are cleared by clearTrack.
		overCur.setVisibility(View.GONE);
		if(overStop != null){
			overStop.clear();
		}
		closePopup();
	}
	
	private void initoverTrack(){
		overTrack = new TrackOverlay(this, mMapView);
	}
	public void addTrack(List<PtCarBase.CarItem> list){
		if(list != null && list.size() != 0){
			if(overTrack == null){
				initoverTrack();
			}
			for(int i=0; i < list.size(); i++){
				PtCarBase.CarItem rec =list.get(i);
				// Points with a non-positive latitude or longitude are left out of the polyline.
				if(rec.latitude > 0 && rec.longitude > 0){
					overTrack.add(rec.latitude, rec.longitude);
				}
			}
		}
	}
	public void addTrack(PtCarBase.CarItem rec){
		if(rec != null  &&  !(rec.latitude <= 0) && !(rec.longitude <= 0)){
			if(overTrack == null){
				initoverTrack();
			}
			overTrack.add(rec.latitude, rec.longitude);			
			
		}		
	}
	public void clearTrack(){
		if(overEnd != null){
			overEnd.clear();
		}
		if(overStart != null){
			overStart.clear();
		}
		if(overTrack != null){
			overTrack.clear();
		}
		if (mMapView != null) 	mMapView.refresh();		
	}
	
	public int getTrackCount(){
		return overTrack == null ? 0 : overTrack.getCount();
	}
	
	public MPoint getTrack(int index){
		return overTrack == null ? null : overTrack.getPoint(index);
	}
	public void addStartPoint(double lat, double lng, String title, String describe) {
		overStart.add(lat, lng, title, describe);
		overStart.addOk();
	}
	
	public void addEndPoint(double lat, double lng, String title, String describe) {
		overEnd.add(lat, lng, title, describe);
		overEnd.addOk();
	}

	public void addStopPoint(double lat, double lng, String title, String describe) {
		overStop.add(lat, lng, title, describe);
		overStop.addOk();
	}

	/**
	 * A negative index pops the last stop point.
	 */
	public void popupStopPoint(int index) {
		if (index < 0)	overStop.onTap(overStop.size() - 1);
		else overStop.onTap(index);
	}
	
	public void popupEndPoint() {
		// Pops the first end marker, and does nothing when there is none.
		if(overEnd.size() > 0 ) overEnd.onTap(0);		
	}
	
	public void updateCur(MPoint p, String title, String describe) {
		pt = p;
		curTitle = title;
		curDescribe = describe;
		// Centre-bottom gravity puts the view's bottom centre on the position.
		mMapView.updateViewLayout(overCur, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, pt, Gravity.CENTER | Gravity.BOTTOM));
		overCur.setVisibility(View.VISIBLE);
		if(isPop){
			onTap();
		}
	}
	
	public void hideCur() {
		overCur.setVisibility(View.GONE);
	}
	
	public void updateCur(double lat, double lng, String title, String describe) {
		updateCur(MPoint.from(lat, lng), title, describe);
	}

	public void popupCur(){
		onTap();
	}
}
