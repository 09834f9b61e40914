/*
 * Car marker overlay on a Baidu MapView, where each marker is an OverlayItemEx holding a position,
 * title, snippet and, optionally, a car record. Tapping a marker fills the bubble's title and text
 * and appends the car's address, or asks BaiduMapActivity.getAddress to look it up. The tap then
 * reports the car id, or -1 for plain markers, to onPopup and stores the tapped index in curIndex.
 * doChangeAddr rebuilds the bubble text from the popInfo saved by the last tap plus a new address.
 * Markers can be added as given or after conversion to Baidu BD09 coordinates.
 */
package phb.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import gxt.common.INotifyEvent;

import phb.data.PtCarBase;
import phb.data.PtCarBase.OverCarItem;

public class OverMapItem extends BaiduMapActivity.OverItemCarBase {

	private TextView textView1; //标题
	private TextView textView2; //内容
	private String popInfo = ""; 
	private String addr = "";
	public int curIndex = -1;

	public OverMapItem(BaiduMapActivity context, Drawable marker, MapView mapView) {
		super(context, marker, mapView);
	}

	/**
	 * Overlay item that keeps the car record it was built from; getCarRec returns null for items
	 * added through the overloads that take no record.
	 */
	public static class OverlayItemEx extends OverlayItem{
		private OverCarItem rec = null;
		public OverlayItemEx(GeoPoint arg0, String arg1, String arg2) {
			super(arg0, arg1, arg2);
		}

		public OverlayItemEx(GeoPoint arg0, OverCarItem carRec, String arg1,	String arg2) {
			super(arg0, arg1, arg2);
			rec = carRec;
		}

		public OverCarItem getCarRec(){
			return rec;
		}
	}
	
	/*
	 * 查找指定车辆, 气泡已显示时弹出该车辆信息.
	 */
	public void setCurCarId(int carSrc, int id) {
		PtCarBase.OverCarItem rec;
		// Linear scan that matches on both id and data source. Only the first match counts, and it
		// is popped up only if a bubble is already showing.
		for (int i = 0; i < GeoList.size(); i++) {
			rec = get(i).getCarRec();
			if ((rec!=null) && (rec.id == id)&&(rec.dataSrc == carSrc)){
				if (isPop)
					onTap(i);
				break;
			}
		}
	}
	
	@Override
	protected void doChangeAddr(String value) {
		addr = "";
		// A null or empty value clears the address suffix, so the bubble shows popInfo alone.
		if ((value!=null) && (value != null) && (value.length() > 0)){
			addr = "\n位置: " + value;
		}
		
		if (textView2 != null)
			textView2.setText(popInfo + addr);
	}
	
	@Override
	protected boolean onTap(View pView, GeoPoint pt, OverlayItem item, int index) {
		String title =null;
		String describe = null;
		textView1 = ((TextView) pView.findViewById(R.id.map_bubbleTitle));
		textView2 = ((TextView) pView.findViewById(R.id.map_bubbleText));
		// The cast relies on every item in GeoList being an OverlayItemEx, which every add method
		// in this class ensures.
		final OverCarItem rec = ((OverlayItemEx)item).getCarRec();
		if (rec == null){
			title = item.getTitle();
			describe = item.getSnippet();
			textView1.setText(title);
			textView2.setText(describe);
			if (onPopup != null)
				onPopup.onPopup(-1);
		}else {
			if ((rec.address != null) && (rec.address.length() != 0)){
				addr = "\n位置: " + rec.address;
			}else{
				BaiduMapActivity.getAddress(context, pt, new MyNotifyEvent());
			}
			// If the record has no address, addr still holds whatever the previous tap or
			// doChangeAddr left in it.
			String tmpAddr = addr;
			title = item.getTitle();
			textView1.setText(title);
			if ((rec.carNumber!=null)&&(rec.carNumber.length() > 0))
				popInfo  = "车牌号码：" + rec.carNumber + '\n' + item.getSnippet();
			else
				popInfo = item.getSnippet();
			textView2.setText(popInfo + tmpAddr);
			if (onPopup != null)
				onPopup.onPopup(rec.id);
		}
		ImageView imgClose = (ImageView) context.findViewById(R.id.map_bubbleImage);
		imgClose.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View v) {
				context.popView.setVisibility(View.GONE);
				isPop = false;
			}
		});
		curIndex = index;
		return true;
	}

	public OverlayItemEx get(int index){
		return (OverlayItemEx)GeoList.get(index);
	}
	/**
	 * 添加车辆标注
	 * @param transCoordinate	true,将经度、纬度转换成Bd09坐标
	 */
	public void add(final OverCarItem rec, final String title, final String describe, boolean transCoordinate, final boolean immediatlyNotify) {
		// When converting, the item is added inside the callback, so it can appear after this
		// method returns. If the callback receives null, the unconverted point is used instead.
		// Both paths end with addOk(true).
		final MPoint p = MPoint.from(rec.latitude, rec.longitude);
		if (transCoordinate == true){
			MPoint.convertToBaidu09Coord(p, 0, new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					GeoPoint tmp = null;
					if (sender != null){
						tmp = (GeoPoint)sender;
						GeoList.add(new OverlayItemEx(tmp, rec, title, describe));
					}else{
						GeoList.add(new OverlayItemEx(p, rec, title, describe));
					}

					addOk(true);
				}});
		}else{
			GeoList.add(new OverlayItemEx(p, rec, title, describe));
			addOk(true);
		}

	}


	public void add(double lat, double lng, String title, String describe) {
		// Degrees are scaled to micro-degrees and truncated; for example, 39.9 becomes 39900000.
		GeoPoint p = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
		GeoList.add(new OverlayItemEx(p, null, title, describe));
	}
	
	//插入到指定位置
	public void add(GeoPoint p, String title, String describe, int index) {
		GeoList.add(index, new OverlayItemEx(p, null, title, describe));
	}

	public void add(GeoPoint p, String title, String describe) {
		GeoList.add(new OverlayItemEx(p, null, title, describe));
	}

	public void edit(int index, GeoPoint p, String title, String describe){
		OverlayItemEx item = get(index);
		update(item, p, title, describe);
	}

	@Override
	public void delete(int index){
		GeoList.remove(index);
	}

}
