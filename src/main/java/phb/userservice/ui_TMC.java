/*
 * Shows traffic incidents for a chosen city on a map and in a pop-down list. A city name, taken
 * from config at creation or picked in a city dialog, is URL-encoded into a query to a
 * traffic-event web service. The JSON reply fills the static list data, which both the list
 * adapter and the map marker overlay read. After each successful load, initPopup rebuilds the
 * markers from data. The seraching flag is set when the wait dialog shows and cleared when it is
 * dismissed, so replies that arrive after that are ignored.
 */
package phb.userservice;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.IHttpGetCallBack;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdHttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import phb.CxtGpsClient.ui_MyLocation;
import phb.data.PtConfig;
import phb.map.BaiduMapCarActivity;
import phb.map.MPoint;
import phb.map.MapBase;

import ui.common.YxdSelectCity;

//交通路况
public class ui_TMC extends phb.CxtGpsClient.ui_MyLocation {
	private LinearLayout layList;
	private ListView listview;
	private Button btnRight,btnRefresh;
	private ListViewAdapter listAdapter;
	/**
	 * Static, so loaded incidents outlive this screen instance within the process; null means
	 * nothing has been loaded yet, which showList treats as a cue to fetch.
	 */
	private static List<TrafficIncidentItem> data = null;
	
	private YxdProgressDialog waitdlg = null;	
	private String cityname;
	private BaiduMapCarActivity.OverItemCar overItem = null;
	/**
	 * True while a request's wait dialog is showing; the dismiss listener clears it, and the HTTP
	 * callback drops any reply that comes after that.
	 */
	private boolean seraching = false;

	@Override
	protected int getContentViewResId() {
		return R.layout.ui_tmc;
	}
	
	@Override
	protected int getZoom() {
		return 16;
	}
		
	@Override
	protected void initMapMan(MapBase.OnOverItemPopup onPopupEvent) {			
		//--------------当前停的车
		Drawable marker_green = getResources().getDrawable(R.drawable.bubble_red);
		// Created before the base setup runs and given the same popup handler, so taps on incident
		// markers use the shared popup path.
		overItem = new BaiduMapCarActivity.OverItemCar(this, marker_green, mMapView);
		overItem.onPopup = onPopupEvent;		
		super.initMapMan(onPopupEvent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
	    // 单列页头标题
        tvName.setText("路况信息");    

        // Traffic starts on to match the checkbox set checked just below; the listener then keeps
        // the map and the box in step.
        mMapView.setTraffic(true);
	    CheckBox chkTraffic = (CheckBox)findViewById(R.id.chkTraffic); 
	    chkTraffic.setChecked(true); 
        chkTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                mMapView.setTraffic(isChecked);
            }  
        });  
        
        CheckBox chkSatellite = (CheckBox)findViewById(R.id.chkSatellite); 
        chkSatellite.setChecked(false);    
        chkSatellite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                mMapView.setSatellite(isChecked);                
            }  
        });  
       
	    //弹出
	    layList = (LinearLayout) findViewById(R.id.layList); 
	    layList.setVisibility(View.GONE); // 默认隐藏
	    
	    //列表
	    listview = (ListView) findViewById(R.id.listview); 	    
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);

		listAdapter = new ListViewAdapter(this);
		listview.setAdapter(listAdapter);
		
		//列表项单击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TrafficIncidentItem item = data.get(position);
				if (item!=null) {
					popup(position);
					setCenter(MPoint.from(item.lat, item.lng));
					hideList();
				}
			}
		});		
		
		//显示/隐藏列表
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layList.getVisibility() == View.GONE)
					showList();
				else
					hideList();
			}
		});
		
		//刷新
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getdata(false);
			}
		});
			
		//选择城市
		Button btnChangeCity = (Button) findViewById(R.id.btnChangeCity);
		btnChangeCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selcity();
			}
		});

		// City defaults to the configured name; initPopup then draws markers from any data kept in
		// the static list from an earlier visit.
		cityname = PtConfig.Config.CityName; 
		initPopup();
	}
	
	//-----------显示/隐藏列表，无数据时先加载
	private void showList(){
		// With no data yet this loads with isshowlist true, so the callback reopens the list after
		// parsing; otherwise it only makes the list visible.
		if (data==null)
			getdata(true);
		else
			layList.setVisibility(View.VISIBLE);
	}
	private void hideList(){
		layList.setVisibility(View.GONE);
	}
	
	//获取路况数据
	private void getdata(final boolean isshowlist){
		// With no city, the picker opens instead, and its callbacks set cityname and call getdata
		// again.
		if (cityname==null || cityname.length()==0)
			selcity();
		else {					
			// Showing the dialog sets seraching, which the reply handler checks first.
			showWaitDialog("正在加载，请稍等...");
			String url;
			try {
				url = String.format("http://api.map.baidu.com/telematics/v3/trafficEvent?location=%s&output=json&ak=YOUR_BAIDU_AK", 
						URLEncoder.encode(cityname, "GB2312"));
			} catch (UnsupportedEncodingException e1) {
				MsgCommon.DisplayToast(this, e1.getMessage());
				return;
			}
			YxdHttp.HttpGet(this, url, new IHttpGetCallBack() {
				@Override
				public void resultData(Object sender, byte[] buf, String contentCharset, String contentType) {
					// If the user dismissed the wait dialog, the reply is dropped; the dialog is
					// already gone, so there is nothing to hide.
					if (!seraching) return;
					if (buf!=null && buf.length!=0 && sender!=null) { 
						//解析json
						if (data==null){
							data = new ArrayList<TrafficIncidentItem>();
						}
						YxdHttp.YxdExecuteHttpReqObj obj = (YxdHttp.YxdExecuteHttpReqObj)sender;			
						try {
							JSONObject json = JSONObject.parseObject(obj.resultAsString());			
							if (json.getInteger("error").intValue()==0){
								// Clearing happens only once error is 0, so a city without the
								// service keeps the previous incidents and shows a toast.
								data.clear();
								JSONArray result = json.getJSONArray("results");
								if (result!=null && result.size()>0){						
									for (int i = 0; i < result.size(); i++) {
										json = result.getJSONObject(i);
										if (json!=null) {
											TrafficIncidentItem item = new TrafficIncidentItem();
											item.startTime = json.getString("startTime");
											item.endTime = json.getString("endTime");
											item.title = json.getString("title");
											item.description = json.getString("description");
											item.type = json.getIntValue("type");
											// A missing location becomes 0,0, which initPopup
											// leaves off the map because it draws only positive
											// coordinates.
											json = json.getJSONObject("location");
											if (json!=null) {
												item.lat = json.getDoubleValue("lat");
												item.lng = json.getDoubleValue("lng");	
											} else {
												item.lat = 0;
												item.lng = 0;
											}
											data.add(item);
										}
									}						 
								} 
								listAdapter.notifyDataSetChanged();
								initPopup();
								if (isshowlist)
									showList();
							} else {
								MsgCommon.DisplayToast(ui_TMC.this, "查询失败，查询的城市还没有提供此服务。");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached even when parsing throws, because the catch above only logs, so
						// the dialog never stays open after a reply.
						hideWaitDialog();	
					} else {
						hideWaitDialog();
						MsgCommon.DisplayToast(ui_TMC.this, "加载数据失败, 请稍候重试.");
					}
				}
			});
		}
	}
	
	/**
	 * Rebuilds the markers: it clears the overlay items and any open popup, and stops there if
	 * there is no data. Otherwise it removes the overlay from the map, adds one marker per
	 * drawable item, pushes the overlay back and refreshes. Example: with three items where item 2
	 * has no location, only markers "1. …" and "3. …" are added.
	 */
	private void initPopup(){
		clearCar();
		if (data==null || data.size()==0 ) return;
		addStart();
		for (int i = 0; i < data.size(); i++) {
			TrafficIncidentItem item = data.get(i);
			// Only strictly positive values pass, so the 0,0 placeholder for a missing location
			// never becomes a marker.
			if (item.lat>0 && item.lng>0 ) {
				addCar(item.lat, item.lng, 
						String.valueOf(i+1) + ". " +item.title,
						item.description);
			}
		}
		addOk();		
	}
	
	public void showWaitDialog(String msg){
		// One dialog is reused across requests, with only its message updated; the dismiss
		// listener is set again on each call.
		if (waitdlg != null)
			waitdlg.updateMsg(msg);
		else			
			waitdlg = new YxdProgressDialog(this, msg);
		
		waitdlg.setOnDismissListener(new DialogInterface.OnDismissListener(){			
			public void onDismiss(DialogInterface arg0) {				
				seraching = false;				
			}
		});
		
		seraching = true;
		waitdlg.show();
	}
	
	public void hideWaitDialog(){
		if (waitdlg != null)
			waitdlg.dismiss();
	}
	
	//选择城市
	private void selcity(){
		YxdSelectCity dlg = new YxdSelectCity(this, cityname, "当前城市", Boolean.valueOf(false), 
				new INotifyEvent(){
					public void exec(Object sender) {			
						cityname = ((YxdSelectCity)sender).getCity();
						getdata(true);
					}
				}, 
				new INotifyEvent(){			
					public void exec(Object arg0) {
						if (PtConfig.Config.DefaultCityName!=null && PtConfig.Config.DefaultCityName.length()!=0) {
							cityname = PtConfig.Config.DefaultCityName;
							getdata(true);
						} else {
							YxdAlertDialog.MsgBox(ui_TMC.this, "提示", "报歉，还没有定位到您的当前城市。");
						}
					}
				}
		); 
		dlg.show();
	}
	
	//---------------------------------------------------------------------------------
	//改写Activity
	@Override
	public void addStart(){	
		// Pairs with addOk: the overlay is taken off the map here and pushed back after the
		// markers are re-added.
		if (overItem!=null){
			mMapView.getOverlays().remove(overItem);
		}
	}
	@Override
	public void addOk(){		
		pushOverlay(overItem);	
		mMapView.refresh();
	}
	
	public void clearCar() {
		if (overItem!=null)
			overItem.clear();
		closePopup();
	}

	public void addCar(double lat, double lng, String title, String describe) {		
		overItem.add(lat, lng, title, describe);
	}
	
	// 弹出
	public void popup(int i) {
		// The list position is used directly as the overlay item index; initPopup adds items in
		// list order and skips those without positive coordinates.
		if (overItem != null)
		    overItem.onTap(i);
	}
	
	//------------------------------------------------------------
	protected class ListViewAdapter extends BaseAdapter{
		protected LayoutInflater mInflater;
		
		public ListViewAdapter(Context context) {		
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Zero rows before the first load, when data is still null.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {			
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored in a recycled view's tag and inflates a new row only when
			// there is none.
			ViewHolder viewHolder = null;
			final TrafficIncidentItem item = data.get(position);
			
			if(convertView != null)
				viewHolder = (ViewHolder) convertView.getTag();

			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lst_tmc_item, null);
				viewHolder.title = (TextView)convertView.findViewById(R.id.title);
				viewHolder.value = (TextView)convertView.findViewById(R.id.value);
				viewHolder.time = (TextView)convertView.findViewById(R.id.time);
				viewHolder.number = (TextView)convertView.findViewById(R.id.number);
				convertView.setTag(viewHolder);
			}		
			// The 1-based number matches the prefix on the map marker titles, so position 0 shows
			// "1.".
			viewHolder.number.setText(String.format("%d.", position+1));
			viewHolder.title.setText(item.title);			
			// The body is HTML, so the start and end times get bold labels on their own lines,
			// followed by the description.
			viewHolder.value.setText(Html.fromHtml("<b>开始时间:</b>" + item.startTime + "<br><b>结束时间:</b>" + item.endTime + 
					"<br>" + item.description));
			viewHolder.time.setText(item.typeToStr());			
			// Accidents (type 1) get a red title and every other type gets black; both branches
			// set a colour, so recycled rows never keep a previous row's colour.
			if (item.type == 1) 
				viewHolder.title.setTextColor(0xffff0000);
			else 
				viewHolder.title.setTextColor(0xff000000);			
	
			return convertView;
		}
		
		private class ViewHolder {
			public TextView title,value,time,number;
		}
		
	}
		
	//交通事故数据
	public static class TrafficIncidentItem {
		public double lat,lng;
		public String startTime;
		public String endTime;
		public String title;
		public String description;
		public int type; //0-管制，1-事故，2-施工
		
		/**
		 * An unknown type code falls back to the same label as type 0.
		 */
		public String typeToStr(){
			String ret;
			switch (type) {
			case 0:	ret = "管制";
				break;
			case 1:	ret = "事故";
				break;
			case 2:	ret = "施工";
				break;
			default: ret = "管制";
				break;
			}			
			return ret;
		}
	}


}
