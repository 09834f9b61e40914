/*
 * Shows the user's own position on a Baidu map. Each location update recenters the map and stores
 * the coordinates in PtConfig.Config. When a reverse-geocoded address arrives, the single overSelf
 * marker is rebuilt at that point, labelled with the address, and its popup is opened. The first
 * recentering is run after a 200 ms delay in onCreate.
 */
package phb.CxtGpsClient;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;
import gxt.common.YxdExecBase;

import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.map.BaiduMapActivity;
import phb.map.MPoint;
import phb.map.MapBase;
import phb.map.OverMapItem;

public class ui_MyLocation extends BaiduMapActivity
{
	public static class OverlayItemEx extends OverlayItem
	{
		public OverlayItemEx(GeoPoint arg0, String title, String describe)
		{
			super(arg0, title, describe);
		}
	}
	private String position;
	/**
	 * Location callback that only recenters the map on the current position.
	 */
	public class AutoLocEvent implements INotifyEvent
	{
		@Override
		public void exec(Object sender)
		{
			// The true argument is passed to setCenter unchanged.
			setCenter(true);
		}
	}
	protected OverMapItem overSelf = null;
	protected TextView tvName;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		Button btnBack = (Button)findViewById(R.id.btnBack);
		if (btnBack != null)
		{
			btnBack.setOnClickListener(new View.OnClickListener()
			{					
				@Override
				public void onClick(View arg0)
				{
					onBackPressed();
				}
			});
		}
		tvName = (TextView)findViewById(R.id.tvName);
		tvName.setText("我的位置");
		// initUI is delayed 200 ms instead of being called directly in onCreate.
		YxdExecBase.delayedExec(this, 200, new INotifyEvent()
		{			
			@Override
			public void exec(Object sender)
			{
				initUI();
			}
		});
	}
	
	@Override
	public void onLocationChanged(Location l)
	{
		if (l != null)
		{
			setCenter(true);
			updateCurCityName(l);
			PtConfig.Config.latitude = l.getLatitude();
			PtConfig.Config.longitude = l.getLongitude();
			// Flags the shared location as changed after the new latitude and longitude are
			// stored.
			PtCommon.locationChange = true;
		}
	}
	
	@Override
	protected void getAddrResult(Location gp, String address) 
	{
		super.getAddrResult(gp, address);
		onAddrResult(gp, address);
	}
	public ui_MyLocation()
	{

	}
	public void initUI()
	{
		setCenter(true);
	}
	
	@Override
	protected void onOverItemPopupEvnet(int index) {
		
	}
	/**
	 * Removes the marker overlay from the map before it is changed; addOk puts it back.
	 */
	public void addStart()
	{
		if (overSelf != null)
			mMapView.getOverlays().remove(overSelf);
	}
	public void addOk()
	{
		if (overSelf != null)
		{
			overSelf.addOk();
			mMapView.getOverlays().add(overSelf);
		}
	}
	@Override
	protected void initMapMan(MapBase.OnOverItemPopup onPopupEvent)
	 {
		 Drawable markerRed = getResources().getDrawable(R.drawable.bubble_red);
		 // Created and given the popup handler before the base class runs its own map setup.
		 overSelf = new OverMapItem(this, markerRed, mMapView); 
		 overSelf.onPopup = onPopupEvent;
		 super.initMapMan(onPopupEvent);
	 }
	/**
	 * Keeps exactly one marker: the first call adds it, and later calls delete item 0 and insert
	 * the new one at index 0.
	 */
	public void setSelfLocation(GeoPoint p, String title, String describe)
	{
		if (overSelf.size() == 0)
			overSelf.add(p, title, describe);
		else
		{
			overSelf.delete(0);
			overSelf.add(p, title, describe, 0);
		}
	}
	public void popupSelf()
	{
		// Opens the popup of the only marker, if there is one.
		if (overSelf.size() != 0) overSelf.onTap(0);
	}
	public void removeSelf()
	{
		if (overSelf != null) overSelf.clear();
	}
	public void clear()
	{
		removeSelf();
	}
	@Override
	protected int getContentViewResId() 
	{
		return R.layout.lbmp_maploc;
	}
	
	
	public void onAddrResult(Location l, String addres) 
	{
		// The address is stored first because showSelf uses it as the marker's description.
		position = addres;
		PtConfig.Config.latitude = l.getLatitude();
		PtConfig.Config.longitude = l.getLongitude();
		showSelf(MPoint.from(l));
	}
	
	/**
	 * Runs in order: clear the marker, detach the overlay, place the new point, reattach, then
	 * open its popup. Any exception is printed and the marker state is left as it was at that
	 * point.
	 */
	private void showSelf(MPoint p)
	{
		try
		{
			clear();
			addStart();
			setSelfLocation(p, "我的位置:", position);		
			addOk();
			popupSelf();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
