/*
 * Runs a nearby point-of-interest search around the user's position for the keyword from the
 * launching intent, then shows the hits as a map overlay and as a numbered list. onCreate and
 * onLocationChanged schedule search after a delay. search starts the map SDK request and shows a
 * wait dialog, and MySearchListener.onGetPoiResult takes the answer, replaces the overlay and
 * opens the list. The poiOverlay field is the shared store: the list adapter, list taps and
 * overlay taps all read POIs from it by index, and onTapView fills the one popup view for both
 * paths. The seraching flag and lasttime throttle the requests.
 */
package phb.userservice;

import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PoiOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdExecBase;

import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.map.BaiduMapActivity;
import phb.map.BaiduMapBase;
import phb.map.MPoint;

public class ui_PoiSearch extends BaiduMapActivity {

    private ListView listview;
    private Button btnRight;
    private RelativeLayout layList;
    
	private MKSearch mMKSearch = null;
	private YxdProgressDialog waitdlg = null;
	/**
	 * True while a request is outstanding. search sets it, and it is cleared when a result arrives
	 * or when the wait dialog is dismissed, so a reply that comes after the user dismisses the
	 * dialog is ignored.
	 */
	private boolean seraching = false;
	/**
	 * Time in milliseconds when the last search started; search refuses a new one within 2000 ms
	 * of it.
	 */
	private long lasttime = 0;
	
	@Override
    protected int getContentViewResId() {
        return R.layout.ui_map_poisearch;
    }
	
	@Override
	protected int getZoom() {
		return 13;
	}

	@Override
	protected void onDestroy() {
		if (mMKSearch != null) {
			// Releases the search engine before the activity goes; setting it to null keeps it
			// from being released a second time.
			mMKSearch.destory();
			mMKSearch = null;
		}

		super.onDestroy();
	}
		
	  @Override
	    public void onBackPressed(){
	    	// Back first closes the result list when it is open; only a second back leaves the
	    	// screen.
	    	if (layList.getVisibility() == View.VISIBLE)
	    		hideList();
	    	else
	    		super.onBackPressed();	    		
	    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Button btnBack=(Button)findViewById(R.id.btnBack);
        if (btnBack != null)
        	btnBack.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {onBackPressed();}});
        
        btnRight=(Button)findViewById(R.id.btnRight);
        if (btnRight != null)
        	btnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (layList.getVisibility() == View.VISIBLE)
						hideList();
						else
							showList();
					}});
		
		Intent intent = getIntent();
		// Search keyword; search(MPoint) reuses it for every automatic search.
		poikey = intent.getStringExtra("poikey");
		TextView tvName = (TextView)findViewById(R.id.tvName);
		tvName.setText(intent.getStringExtra("title"));
		
        layList = (RelativeLayout)findViewById(R.id.layList);
        listview = (ListView)findViewById(R.id.listview);
        layList.setVisibility(View.GONE);
        listAdapter = new ListViewAdapter(this);
        listview.setAdapter(listAdapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// List rows are in overlay order, so the row position picks the same POI from
            	// poiOverlay; the popup is shown and the list closed only when onTapView could
            	// fill the bubble.
            	MKPoiInfo item = poiOverlay.getPoi(position);
            	if (onTapView(popView, item.pt, item, position))
            	{
            		showPopup(popView, item.pt, -5, 0);
            		setCenter(MPoint.from(item.pt));
            		hideList();
            	}
            }
        });

		setCenter(true);
        
		mMKSearch = new MKSearch();
		// The first search runs one second after creation around the application's current point;
		// if that point is null, search does nothing.
		YxdExecBase.delayedExec(this, 1000, new INotifyEvent(){
			@Override
			public void exec(Object sender){
				search(BaiduMapBase.app.getPoint());
			}});
	}	
	
    @Override
    public void onLocationChanged(Location l) {
    	if (l != null)
    	{
    		setCenter(true);
    		updateCurCityName(l); 

    		PtConfig.Config.latitude = l.getLatitude();
    		PtConfig.Config.longitude = l.getLongitude();
    		PtCommon.locationChange = true;
    		// Each location fix schedules another search 500 ms later; search drops it if one is
    		// pending or the last one started under 2000 ms ago.
    		YxdExecBase.delayedExec(this, 500, new INotifyEvent(){
    			@Override
    			public void exec(Object sender){
    				search(BaiduMapBase.app.getPoint());
    			}}
   			);
    	}
    }
    
    
	// 接收POI检索结果，显示到地图图层和列表中
	public class MySearchListener implements MKSearchListener {
		public INotifyEvent callback;
		
		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
				int arg1) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// Results are handled only while a search is pending, so a reply after the dialog was
			// dismissed is thrown away.
			if(seraching)
			{
				seraching = false;
				hideWaitDialog();
				// 错误号可参考MKEvent中的定义，100 表示未找到结果
				if (error == 100) {
					MsgCommon.DisplayToast(ui_PoiSearch.this, "抱歉，未找到结果");
				} else if (error != 0 || res == null) {
					MsgCommon.DisplayToast(ui_PoiSearch.this, "搜索出错啦..");
				} else {
					// On success a fresh overlay replaces every overlay on the map, and it is also
					// the data source the list adapter reads.
					poiOverlay = new MyPoiOverlay(ui_PoiSearch.this, mMapView);
					poiOverlay.setData(res.getAllPoi());
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(poiOverlay);
					mMapView.refresh();
					// 将地图移动到第一个POI中心点
					for (MKPoiInfo info : res.getAllPoi()) {
						// Centres on the first POI that has a coordinate; if none has one, the map
						// stays where it is.
						if (info.pt != null) {
							mMapView.getController().animateTo(info.pt);
							break;
						}
					}
					// The adapter's count comes from poiOverlay.size(), so notifying after the
					// overlay swap makes the list show the new hits.
					listAdapter.notifyDataSetChanged();
					showList();
					return;
					}					
				}
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0,
				int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
				int arg1) {
		}

		
	}	
	
	// 将POI信息填入气泡View
	protected boolean onTapView(View v, GeoPoint pt, MKPoiInfo item, int index) {
		// Fills the shared bubble for the POI at index and returns false only when item is null,
		// leaving the view untouched. For index 0 the title reads "1. " plus the name, and phone
		// and postcode lines are added under the address only when they are non-empty.
		boolean ret = false;
		if (item != null) {
			TextView textArea1 = (TextView) v.findViewById(R.id.map_bubbleTitle);
			TextView textArea2 = (TextView) v.findViewById(R.id.map_bubbleText);
			ImageView imageView = (ImageView)v.findViewById(R.id.map_bubbleImage);
			// Tapping the bubble image hides the popup; the listener is set again on every fill.
			imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					popView.setVisibility(View.GONE);
				}});

			String smsg = item.address;				                
            if (item.phoneNum != null && item.phoneNum.length() > 0) smsg += "\n联系电话: "+item.phoneNum;
            if (item.postCode != null && item.postCode.length() > 0) smsg += "\n邮政编码: "+item.postCode;
            
			textArea1.setText(String.format("%d. %s", index+1, item.name));
			textArea2.setText(smsg);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Map overlay whose marker taps open the same popup as a list tap, and which falls back to the
	 * default PoiOverlay handling when onTapView returns false.
	 */
	public class MyPoiOverlay extends PoiOverlay
	{
		public MyPoiOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
		}
		
		@Override
		protected boolean onTap(int i) {
			boolean ret = false;
			// Reads through the activity's poiOverlay field, which onGetPoiResult sets to this
			// same overlay when it installs it.
			MKPoiInfo info = poiOverlay.getPoi(i);
			if (onTapView(popView, info.pt, info, i))
			{
				ret = true;
				showPopup(popView, info.pt, -5, 0);
			}
			else
				ret = super.onTap(i);
			return ret;
		}
	}
	
	private ListViewAdapter listAdapter;
	/**
	 * Turns the POIs in poiOverlay into list rows. It keeps no list of its own, so it must be
	 * notified whenever poiOverlay is replaced.
	 */
	protected class ListViewAdapter extends BaseAdapter{
		private Context context;
		protected LayoutInflater mInflater;
		
		public ListViewAdapter(Context context) {
	        this.context = context;
	        mInflater = LayoutInflater.from(context);
		}
		
	    private class ViewHolder {
	        public ImageView rightimage;
	        public TextView number,title,value,time;
	    }
		
	    @Override
	    public int getCount() {
	    	// Zero until the first successful search, while poiOverlay is still null.
	    	return (poiOverlay != null) ? poiOverlay.size():0;
	    }

	    @Override
	    public Object getItem(int position) {
	    	return poiOverlay.getPoi(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        ViewHolder holder = null;
	    	final MKPoiInfo item = poiOverlay.getPoi(position);
	        // Reuses the holder tagged on a recycled row; a row without one is inflated fresh and
	        // tagged.
	        if(convertView != null){
	            holder = (ViewHolder)convertView.getTag();
	        }
	        if(holder == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.lst_poisearch_item, null);
	            holder.rightimage = (ImageView)convertView.findViewById(R.id.rightimage);
	            holder.title = (TextView)convertView.findViewById(R.id.title);
	            holder.value = (TextView)convertView.findViewById(R.id.value);
	            holder.time = (TextView)convertView.findViewById(R.id.time);
	            holder.number = (TextView)convertView.findViewById(R.id.number);
	            convertView.setTag(holder);
	        }
	        holder.number.setText(String.format("%d.", position+1));
	        holder.title.setText(item.name);
	        // The dial icon is shown and wired only for POIs with a phone number. The else branch
	        // hides it, so a recycled row does not keep the button of an earlier POI.
	        if (item.phoneNum != null && item.phoneNum.length() > 0)
	        {
	        	holder.value.setText(item.address+"\n联系电话: "+item.phoneNum);
	        	// Copied into a final local so the click handler dials this row's number.
	        	final String phoneNum = item.phoneNum;
	        	holder.rightimage.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		MsgCommon.startDial(context, phoneNum);
	        		}
	        	});
	        	holder.rightimage.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	holder.value.setText(item.address);
	        	holder.rightimage.setVisibility(View.GONE);
	        }
	        
	        // Distance is measured from the point the search was made around, not from the live
	        // position. Under 1000 metres it prints whole metres (850.4 gives 850米); otherwise it
	        // prints kilometres to one decimal (3200 gives 3.2千米).
	        if (curpoint != null)
	        {
		        double distance = DistanceUtil.getDistance(curpoint, item.pt);
		        if (distance < 1000)
		        	holder.time.setText(String.format("%.0f米", distance));
		        else
		        	holder.time.setText(String.format("%.1f千米", distance/1000));
	        }
	        return convertView;
	    }
	
	}
	
	/**
	 * One dialog is reused across searches, with its message updated. Dismissing it, through
	 * hideWaitDialog or by the user, clears seraching.
	 */
	public void showWaitDialog(String msg) {
		if(waitdlg != null) {
			waitdlg.updateMsg(msg);
		} else {
			waitdlg = new YxdProgressDialog(this,  msg);
		}
		waitdlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				seraching = false;
			}});
		waitdlg.show();
	}
	
	public void hideWaitDialog() {
		if(waitdlg != null) {
			waitdlg.dismiss();
		}
	}	
	
	public void showList(){
		layList.setVisibility(View.VISIBLE);
	}

	public void hideList(){
		layList.setVisibility(View.GONE);
	}

	private MyPoiOverlay poiOverlay = null;
	private String poikey = null;
	public MPoint curpoint = null;
	
	public void search(final MPoint point){
		search(point, poikey);
	}
    /**
     * Starts only when a point is given, no search is pending and at least 2000 ms have passed
     * since the last start; a call 1500 ms after the previous one is dropped silently. It stores
     * curpoint for the list's distances, asks for 20 results per page within radius 10000 of the
     * point, and sets up the engine with a new listener each time.
     */
    public void search(final MPoint point, final String key){
		if (point != null && !seraching &&
				((System.currentTimeMillis() - lasttime) >= 2000))
		{
			lasttime = System.currentTimeMillis();
			curpoint = point;
			
			showWaitDialog("正在搜索，请稍等...");
			MKSearch.setPoiPageCapacity(20);
			mMKSearch.init(app.mBMapManager, new MySearchListener());
			mMKSearch.poiSearchNearBy(key, point, 10000);
			seraching = true;
		}
	}

	
}
