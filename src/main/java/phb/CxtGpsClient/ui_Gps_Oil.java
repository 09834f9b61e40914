/*
 * Runs the oil-level query screen on top of the odograph screen: mode 0 fills the list adapter's
 * record list from an oil report request, and mode 1 opens a speed-and-oil time chart for one car.
 * Both modes end in callbacks that hide the wait dialog and re-enable the three query buttons
 * through dlgDismiss. The adapter shows the records under a header row built from the first
 * record's car, so a list position p maps to record p - 1. Tapping a record opens a dialog whose
 * two buttons pass the record's first or last point to the map screen.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.YxdAlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarManage;

public class ui_Gps_Oil extends ui_Gps_Odograph {

	@Override
	public String getViewTitle() {
		return "油量查询";
	}
	
	@Override
	protected void initAdapter() {
		adapter = new YxdOilListViewAdapter(this);
	}
	
	@Override
	public void submitExec(int selectedItem, final int queryMode, Date beginTime, Date endTime) {
		if(queryMode == 0){
			Common.showWaitDlg(this, "正在查询...", dlgDismiss);
			// The report is written straight into the adapter's mData list, so the list only has
			// to be redrawn afterwards, not rebound.
			PtCar.Car.OilReport(PtCar.Car.getItem(selectedItem).carKey, beginTime, endTime, ((YxdOilListViewAdapter)adapter).mData, new INotifyEvent() {
				@Override
				public void exec(Object sender){
					Common.hideWaitDlg();
					PtCarManage.PtExecGpsOilReport obj = (PtCarManage.PtExecGpsOilReport)sender;
					if(obj.IsOK){
						lstView.invalidateViews();
						MsgCommon.DisplayToast(ui_Gps_Oil.this, "查询完成");
						// If the tools panel is open when results arrive, showTools() is called
						// again.
						if(layTools.getVisibility() == View.VISIBLE){
							showTools();
						}
					}else{
						// A null or empty error message only gets a generic toast. A non-empty one
						// is shown in a modal message box.
						if(obj.ErrorMessage == null || obj.ErrorMessage.length() == 0) MsgCommon.DisplayToast(ui_Gps_Oil.this, "查询失败");
						else 	YxdAlertDialog.MsgBox(ui_Gps_Oil.this, "提示", obj.ErrorMessage);
					}
				}
			});
			
		}else if(queryMode==1){
			// This path shows no wait dialog of its own. The callback runs after the chart fetch
			// finishes, fails, or the user cancels the multi-day prompt.
			showOilChart(selectedItem, beginTime, endTime, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					Common.hideWaitDlg();
					dlgDismiss.onDismiss(null); // no wait dialog here: the query buttons come back
                }
			});
		}
	}
	
	@Override
	public void listItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row built from the car, not a record, so it opens nothing.
		// Position 3 opens mData.get(2).
		if(position < 1) return;
		
		showLocMsg(((YxdOilListViewAdapter)adapter).mData.get(position - 1));
	}

	private void showOilChart(int selectedItem, final Date beginTime, final Date endTime, final INotifyEvent callback) {
		final int carindex = selectedItem;
		int gapDays = MsgCommon.getDateGapDays(beginTime, endTime);
		// A span longer than one day asks for confirmation before downloading. For example, a
		// begin to end gap of 3 days prompts, while a gap of 1 day goes straight to the chart.
		if (gapDays > 1) {
			Dialog dlg = new YxdAlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您正要查看多天的油耗折线表，此操作将会使用较多的流量和内存，也需要更长的时间下载数据。如果您的手机内存不够，可能会导致程序崩溃，要继续吗？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling still fires the callback, so the query buttons are re-enabled
						// even though nothing is loaded.
						if (callback != null) callback.exec(null);   
					}
				})
				.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ui_Gps_OilChart oilchart = new ui_Gps_OilChart();
						oilchart.initData(ui_Gps_Oil.this, PtCar.Car.getItem(carindex), beginTime, endTime, callback);
					}
				}).create();
			dlg.show();
		} else {
			ui_Gps_OilChart oilchart = new ui_Gps_OilChart();
			oilchart.initData(ui_Gps_Oil.this, PtCar.Car.getItem(carindex), beginTime, endTime, callback);
		}
	}

	private void showLocMsg(final PtCarBase.OilReportRec rec) {
		// A record with no car attached opens no dialog, because the title and showMap both read
		// rec.car.
		if(rec == null || rec.car == null) return;
		
		YxdAlertDialog.Builder dlgBuilder = new YxdAlertDialog.Builder(this)
		.setTitle(rec.car.carNumber);
		
		// A drop in level (first above last, e.g. 80% to 35%) gets the abnormal-change labels. A
		// rise or an equal level gets the refuelling labels. The percentages are cast to int, so
		// 35.7 shows as 35.
		if(rec.firstoil > rec.lastoil)
		{
			dlgBuilder
				.setMessage("终端号：" + rec.carkey + "\n"
					+ "异常时间：" + DateFormat.format("yyyy.M.d kk:mm:ss", rec.firstTime)
					+ " - " + DateFormat.format("kk:mm:ss", rec.lastTime) + "\n"
					+ "油量变化：" + (int)rec.firstoil + "% ~ " + (int)rec.lastoil + "%\n"
					+ "\n" + "点击下面的按钮在地图上显示位置。")
				.setNegativeButton("变化前位置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The left button always maps the record's first point (flags 0), and the
						// right button maps its last point.
						showMap(rec, 0, "变化前位置");
					}
				})
				.setPositiveButton("变化后位置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMap(rec, 1, "变化后位置");
					}
				});
		}
		else
		{
			dlgBuilder
				.setMessage("终端号：" + rec.carkey + "\n"
					+ "加油时间：" + DateFormat.format("yyyy.M.d kk:mm:ss", rec.firstTime)
					+ " - " + DateFormat.format("kk:mm:ss", rec.lastTime) + "\n"
					+ "油量变化：" + (int)rec.firstoil + "% ~ " + (int)rec.lastoil + "%\n"
					+ "\n" + "点击下面的按钮在地图上显示位置。")
				.setNegativeButton("加油前位置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMap(rec, 0, "加油前位置");
					}
				})
				.setPositiveButton("加油位置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMap(rec, 1, "加油位置");
					}
				});
		}
		Dialog dlg = dlgBuilder.create();
		dlg.show();
	}
	
	private void showMap(PtCarBase.OilReportRec rec, int flags, String title) {
		Intent intent = new Intent(ui_Gps_Oil.this, ui_Phone_MapLoc.class);
		// Any flags value other than 0 selects the last point. The time is sent as epoch
		// milliseconds.
		if(flags == 0)
		{
			intent.putExtra("latitude", rec.firstLat);
			intent.putExtra("longitude", rec.firstLng);
			intent.putExtra("caroil", rec.firstoil);
			intent.putExtra("time", rec.firstTime.getTime());
		}
		else
		{
	    	intent.putExtra("latitude", rec.lastLat);
	    	intent.putExtra("longitude", rec.lastLng);
			intent.putExtra("caroil", rec.lastoil);
	    	intent.putExtra("time", rec.lastTime.getTime());
		}
    	intent.putExtra("title", title);
    	intent.putExtra("carkey", rec.carkey);
    	// Driver, number and phone come from rec.car, which showLocMsg has already checked is not
    	// null.
    	intent.putExtra("driver", rec.car.driver);
    	intent.putExtra("name", rec.car.carNumber);
    	intent.putExtra("phone", rec.car.driverTel);
    	intent.putExtra("convertCoord", true);
    	
    	startActivity(intent);
	}
	
	//等待框关闭后恢复查询按钮
	private DialogInterface.OnDismissListener dlgDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// This is also called directly with a null dialog from the chart path, so it must not
			// use its dialog argument.
			btnOK.setEnabled(true);
			btnOK2.setEnabled(true);
			btnOK3.setEnabled(true);
		}
    };
    
	/**
	 * The adapter reads the records from the public mData list, which callers fill in place. Row 0
	 * is a header built from the first record's car, and each later row i shows record i - 1.
	 */
	public static class YxdOilListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A non-empty list gets one extra row for the header. For example, 3 records give 4
			// rows, while an empty or null list gives 0, so no header shows alone.
			return (mData == null || mData.size() == 0) ? 0 : mData.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The header position and a null list both return null, so callers can't mistake the
			// header for a record.
			return (mData == null || position <= 0) ? null : mData.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		public List<PtCarBase.OilReportRec> mData = new ArrayList<PtCarBase.OilReportRec>();
		public int queryMode = 0;//0-按天显示 1-按月显示
		private LayoutInflater mInflater;
				
		protected static final class ViewHolder {
			public RelativeLayout layView;
			public TextView index;
	        public TextView title;
	        public TextView data;
	        public TextView time;
	    }
		
		public YxdOilListViewAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Recycled rows carry their ViewHolder as the tag, so the findViewById lookups run
			// only when a row is first inflated.
			Object tag = convertView == null ? null : convertView.getTag();
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lst_odograph_item, null);
				
				holder.layView = (RelativeLayout)convertView.findViewById(R.id.layView);
	            holder.index = (TextView)convertView.findViewById(R.id.image);
	        	holder.title = (TextView)convertView.findViewById(R.id.title);
	        	holder.data = (TextView)convertView.findViewById(R.id.value);
	        	holder.time = (TextView)convertView.findViewById(R.id.time);
	            
	        	convertView.setTag(holder);
	        }
	        else
	        {
	        	holder = (ViewHolder) tag;
	        }	
			
	        try {
				PtCarBase.OilReportRec val = null;
				// With no data the row is hidden and returned as is. Row 0 borrows record 0 only
				// to read its car or terminal key.
				if(mData == null || mData.size() <= 0)
					val = null;
				else
				{
					if(i == 0)
						val = mData.get(0);
					else
						val = mData.get(i - 1);
				}
				
				if (val != null) {
					if (holder.layView.getVisibility() !=  View.VISIBLE)
						holder.layView.setVisibility(View.VISIBLE);
				} else {
					holder.layView.setVisibility(View.GONE);
					return convertView;
				}
				
				if(i == 0)
				{
					// When the first record has a car, the title shows the plate number and the
					// detail line shows plate, driver and phone, skipping any that are empty.
					// Without a car, the terminal key is the title and the detail line is hidden.
					if(val.car != null)
					{
			        	holder.title.setText(val.car.carNumber);
			        	holder.data.setVisibility(View.VISIBLE);
			        	
			        	StringBuilder sb = new StringBuilder(100);
				        if (val.car.carNumber != null && val.car.carNumber.length() > 0)
				            sb.append("车牌号码: " + val.car.carNumber + "  ");
				        if (val.car.driver != null && val.car.driver.length() > 0)
				            sb.append("司机姓名: " + val.car.driver + "  ");
				        if (val.car.driverTel != null && val.car.driverTel.length() > 0)
				            sb.append("司机电话: " + val.car.driverTel + "  ");
				        holder.data.setText(sb.toString().trim());
					}
					else
			        {
						holder.title.setText(val.carkey);
						holder.data.setVisibility(View.GONE);
						
						StringBuilder sb = new StringBuilder(100);
				        if (val.carkey != null && val.carkey.length() > 0)
				            sb.append("终端号码: " + val.carkey);
				        holder.data.setText(sb.toString().trim());
			        }
					
					holder.data.setTextColor(Color.BLACK);
					holder.time.setText("");
					holder.index.setVisibility(View.GONE);
					holder.title.setTextColor(Color.RED);
		        }
				else
				{
					holder.index.setVisibility(View.VISIBLE);
					holder.data.setVisibility(View.VISIBLE);
					holder.index.setText(String.valueOf(i) + ".");
					//按查询模式显示时间
					if(queryMode == 0)
					{
						// In day mode the title is the date and the time column shows the
						// first-to-last time range. A missing or non-positive time blanks the
						// title or shows only the start time.
						if(val.firstTime == null || val.firstTime.getTime() <= 0)
						{
							holder.title.setText("");
						}
						else
						{
							holder.title.setText(DateFormat.format("yyyy.MM.dd", val.firstTime));
							if(val.lastTime != null && val.lastTime.getTime() > 0)
								holder.time.setText(DateFormat.format("kk:mm:ss", val.firstTime) + "-" + DateFormat.format("kk:mm:ss", val.lastTime));
							else
								holder.time.setText(DateFormat.format("kk:mm:ss", val.firstTime));
						}
					}else{
						// In month mode only year and month are shown, and the time column is
						// cleared.
						if(val.firstTime == null || val.firstTime.getTime() <= 0)
						{
							;
						}
						else
							holder.title.setText(DateFormat.format("yyyy年MM月", val.firstTime));
						holder.time.setText(null);
					}
					
					holder.data.setTextColor(Color.DKGRAY);
					holder.data.setText(Html.fromHtml(getOilInfo(val)));
					// A level that rose is treated as refuelling and shown in black. Drops and
					// unchanged levels are shown in red.
					if(val.lastoil > val.firstoil){
						holder.title.setTextColor(Color.BLACK);
					}else{
						holder.title.setTextColor(Color.RED);
					}
				}
	        }
			catch(Exception ex)
			{
				// Any exception while filling a row replaces the title with the exception message
				// instead of failing the list.
				holder.title.setText(ex.getMessage());
			}
	        // This runs for every row, including the header, whose index view was hidden above.
	        holder.index.setText(String.valueOf(i) + ".");
			return convertView;
		}
		
		private String getOilInfo(PtCarBase.OilReportRec val)
		{
			StringBuilder sb = new StringBuilder();
			// The HTML is rendered through Html.fromHtml. Only a strict rise uses the
			// before/after-refuelling labels, so equal levels get the change labels.
			if(val.lastoil > val.firstoil){
				sb.append("加油前油量: ").append("<font color='#669999'>").append(val.firstoil).append("%</font>")
					.append("　").append("加油后油量: ").append("<font color='#669999'>").append(val.lastoil).append("%</font>");
			}else{
				sb.append("变化前油量: ").append("<font color='#669999'>").append(val.firstoil).append("%</font>")
					.append("　").append("变化后油量: ").append("<font color='#669999'>").append(val.lastoil).append("%</font>");
			}
			return sb.toString();
        }
	}
}
