/*
 * Shows one vehicle or phone location from Intent extras on a Baidu map, with a bubble listing
 * driver, terminal, time and address. onCreate fills the shared CarRec from the extras. It may
 * convert the coordinates to Baidu09, then asks for a reverse-geocoded address. The address
 * callback redraws the marker and opens its bubble. Each redraw runs clearCar, addStart, addCar,
 * addOk on the overOnLine overlay that initMapMan creates.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtCarBase;
import phb.data.PtLbmp;
import phb.data.PtPhoneCar;
import phb.map.BaiduMapActivity;
import phb.map.BaiduMapBase;
import phb.map.MPoint;
import phb.map.MapBase;

public class ui_Phone_MapLoc extends BaiduMapActivity {
	/**
	 * Built from the extras. Id -1 means it does not come from a list; after conversion, location
	 * holds Baidu coordinates.
	 */
	private final PtCarBase.CarRec rec=new PtCarBase.CarRec();
 	/**
 	 * Set only when the "carid" extra is positive and PtPhoneCar.Car holds that id; its position
 	 * is then updated with the address.
 	 */
 	private PtLbmp.LbmpCarRec car=null;
	private String position,timestr,wndtitle;
	/**
	 * A value of -2 selects the driver-first text in getInfo; any other value gives the
	 * plate-first text.
	 */
	private int flag=0;
	private boolean convertCoord=false;

	@Override
	protected int getContentViewResId() {
		return R.layout.lbmp_maploc;
	}

	@Override
	protected void initControlsVisible() {
		setChangeIndexVisible(false);
		setToolbarVisible(false);
		setLocationVisible(true);
		setBasestationVisible(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFirstLoc(false);
		
		Intent intent= getIntent();
		// The default -1 fails the positive check, so no lookup is done.
		int id=intent.getIntExtra("carid", -1);
		if(id > 0){
			int i=PtPhoneCar.Car.indexOfId(id);
			if(i >= 0)
				car=PtPhoneCar.Car.getItem(i);
		}
		
		wndtitle=intent.getStringExtra("title");
		flag=intent.getIntExtra("flag", 0);
		if((wndtitle == null) || (wndtitle.length() == 0))
			wndtitle="基站定位";
		convertCoord=intent.getBooleanExtra("convertCoord", true);
		rec.carNumber=intent.getStringExtra("name");
		rec.carKey=intent.getStringExtra("carkey");
		rec.driver=intent.getStringExtra("driver");
		rec.driverTel=intent.getStringExtra("phone");
		
		rec.id		= -1;
		rec.location= new PtCarBase.CarItem();
		rec.carState = PtCarBase.CarState.cs_Stop;
		rec.location.latitude = intent.getDoubleExtra("latitude", 0);
		rec.location.longitude = intent.getDoubleExtra("longitude", 0);
		// Falls back to string extras when both double extras are non-positive. A missing or
		// non-numeric string throws, and the exception is ignored; the coordinate check below then
		// stops setup.
		if(rec.location.latitude <=0 && rec.location.longitude <=0 ) {
			try {
				rec.location.latitude = Float.valueOf( intent.getStringExtra("latitude") );
				rec.location.longitude = Float.valueOf( intent.getStringExtra("longitude") );
			} catch (Exception e) {}
		}
		// A byte of -1 is stored when no oil extra is given.
		rec.location.oil = intent.getByteExtra("caroil", (byte)-1);		
		timestr=intent.getStringExtra("timestr");
		if((timestr == null) || (timestr.length() == 0)){
			long tm=intent.getLongExtra("time", 0);
			if(tm > 0)
				timestr=DateFormat.format("yyyy-MM-dd kk:mm:ss", tm).toString();
			else
				timestr=null;
		}
		 
		position=intent.getStringExtra("position");
		if(car != null)
			if((position != null) && (position.length() > 0))
				car.position=position;
		
		// A coordinate below 1 degree on either axis ends setup here, so the title, buttons and
		// marker are never set; a latitude of 0.5 stops, 39.9 continues.
		if(rec.location.latitude<1 || rec.location.longitude<1) 
			return;
				
		TextView tvTitle=(TextView)findViewById(R.id.tvName);
		if((rec.carNumber == null) || (rec.carNumber.length() <= 0)){
			if((wndtitle != null) && (wndtitle.length() > 0))
				tvTitle.setText(wndtitle);
		}
		else
			tvTitle.setText(rec.carNumber);


		Button btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageView imgloc=(ImageView)findViewById(R.id.imglocation);
		imgloc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-centers on rec.location, which holds the converted coordinates when
				// conversion ran.
				setCenter( MPoint.from(rec.location.latitude,rec.location.longitude) );
			}
		});
		
		
		// convertCoord defaults to true when the extra is absent.
		if(convertCoord)
			delayedShowCar();					//百度自动转换坐标
		else{
			getLocationInfo();					//GPS不进行坐标转换
			showCar(MPoint.from(rec.location.latitude,rec.location.longitude));
			popCar(0);
		}
	}


    private void getLocationInfo(){
		// Geocodes only when no position extra was supplied; otherwise it does nothing, and the
		// supplied position appears in the bubble text.
		if((position == null) || (position.length() < 1))
			BaiduMapBase.getAddress(ui_Phone_MapLoc.this, rec.location.latitude,rec.location.longitude,new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					// A null result gives failure text; otherwise car.position keeps only the city
					// info extracted from the address.
					if(sender == null)
						position="获取地名失败。";
					else{
						position=(String)sender;
						if(car != null)
							if(position != null)
								car.position= MsgCommon.getCityInfoFromStr(position);
					}
					
					// Redraws so getInfo picks up the new position, then opens the bubble of item
					// 0.
					showCar(MPoint.from(rec.location.latitude,rec.location.longitude));
	
					// 显示车辆信息到气泡
					popCar(0);
				}
			}
		);
	}


    private void delayedShowCar(){
	    //百度坐标转换
		MPoint pt=MPoint.convertToBaidu09Coord(MPoint.from(rec.location.latitude,rec.location.longitude), 0);
		// E6 integers are divided back to degrees, e.g. 39915000 gives 39.915. Storing them in rec
		// keeps geocoding and re-centering on Baidu coordinates.
		rec.location.latitude=pt.getLatitudeE6() / 1E6;
		rec.location.longitude=pt.getLongitudeE6() / 1E6;
		getLocationInfo();
		// On this path popCar runs only from the geocode callback, so a supplied position opens no
		// bubble.
		showCar(pt);
    }

	private void showCar(MPoint loc){
		// The text is built at draw time, so it shows whatever position holds at that moment.
		String s=getInfo() + "\n\n此位置信息仅供参考，无任何法律效力";
		// Clears items and the popup, detaches the overlay, adds the single item, then re-attaches
		// it and refreshes.
		clearCar();
	
		addStart();
		addCar(loc, wndtitle, s);
		addOk();
		setCenter(loc);

	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	private String getInfo(){
		String s="";
		if(rec == null)
			return s;
		
		// The -2 layout leads with the driver; the default layout leads with the plate number and
		// oil text.
		if(flag == -2){
			s=rec.driver;

			if((rec.driverTel != null) && (rec.driverTel.length() > 0))
				s=s + "　(" + rec.driverTel + ")";

			if((rec.carKey != null) && (rec.carKey.length() > 0))
				s= s + "\n终端号码: " + rec.carKey;
			
			if((position != null) && (position.length() > 0))
				s= s + "\n位置: " + position;
			else
				s= s+"\n位置: 正在获取...";
			if((timestr != null) && (timestr.length() > 0))
				s= s + "\n定位时间: " + timestr;
		}else {
			if((rec.carNumber != null) && (rec.carNumber.length() != 0))
				s="车牌号码: " + rec.carNumber + "  " + rec.getOilStr();
			
			if((rec.carKey != null) && (rec.carKey.length() > 0))
				s= s + "\n终端号码: " + rec.carKey;
			
			if((rec.driver != null) && (rec.driver.length() > 0))
				s= s + "\n司机姓名: " + rec.driver;
			
			if((rec.driverTel != null) && (rec.driverTel.length() > 0))
				s= s + "\n随车手机: " + rec.driverTel;
				
			if((timestr != null) && (timestr.length() > 0))
				s= s + "\n定位时间: " + timestr;
				
			if((position != null) && (position.length() > 0))
				s= s + "\n位置: " + position;
			else
				s= s + "\n位置: 正在获取...";
		}
		return s;
	}


	public static class OverlayItemEx extends OverlayItem {
		public OverlayItemEx(GeoPoint point, String title, String describe) {
			super(point, title, describe);
		}
	}

	private OverItemCar overOnLine=null;




	@Override
	protected void initMapMan(MapBase.OnOverItemPopup onPopupEvent){
		Drawable markerGreen=getResources().getDrawable(R.drawable.bubble_blue);
		// The overlay must exist before addCar, which uses it without a null check.
		overOnLine=new OverItemCar(this, markerGreen, mMapView);
		overOnLine.onPopup = onPopupEvent;
		super.initMapMan(onPopupEvent);
	}


	public static class OverItemCar extends OverItemCarBase{

		private TextView textView1,textView2;

		public OverItemCar(Context context, Drawable defaultMarker, MapView mapView) {
			super(context, defaultMarker, mapView);
		}

		@Override
		protected boolean onTap(View v, GeoPoint pt, OverlayItem item, int index) {
				textView1=(TextView) v.findViewById(R.id.map_bubbleTitle);
				textView2=(TextView) v.findViewById(R.id.map_bubbleText);
				textView1.setText(item.getTitle());
				textView2.setText(item.getSnippet());

			if(onPopup != null)
				onPopup.onPopup(-1);
			
			
			ImageView imageView = (ImageView) v.findViewById(R.id.map_bubbleImage);					// 点×走
			imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// 收起气泡
				context.closePopup();
				isPop=false;
				}
			});
			isPop = true;	
			context.showPopup(v, pt, 0);
			return true;
		}

		public void add(MPoint loc,String title,String describe){
			// Items accumulate until clear is called, which clearCar does before each add.
			GeoList.add(new OverlayItemEx(loc, title, describe));
		}		
		
	}

	public void addStart(){
		if(overOnLine != null)
			mMapView.getOverlays().remove(overOnLine);
	}


	public void addOk(){
		// Re-attaches the overlay that addStart detached, and refreshes so the change is drawn.
		pushOverlay(overOnLine);
		mMapView.refresh();
	}

	public void clearCar(){
		if(overOnLine != null)
			overOnLine.clear();
		closePopup();
	}
	public void addCar(MPoint loc, String title, String describe) {
		overOnLine.add(loc, title, describe);
	}

	public void popCar(int i){
		try	{
			// Any exception from onTap, such as having no item at index i, is ignored.
			overOnLine.onTap(i);
		}catch (Exception e){}
	}

}
