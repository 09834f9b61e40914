/*
 * Fetches one car's GPS records for a time range into the list field, then builds a time chart
 * from them and starts it as an activity. initData drives the sequence: it shows a progress
 * dialog, clears the list, requests the data, and from the reply calls execute to build the chart
 * intent. Every reply dismisses the progress dialog and fires the caller's callback. The x axis
 * opens on an 80-minute window the user can pan horizontally.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarManage;

import ui.common.YxdAbstractChart;

public class ui_Gps_OilChart extends YxdAbstractChart {
	
	/**
	 * These are passed to setMargins in top, left, bottom, right order, not in declaration order.
	 */
	private final int CHART_MARGINS_LEFT = 45;
	private final int CHART_MARGINS_TOP = 30;
	private final int CHART_MARGINS_RIGHT = 20;
	private final int CHART_MARGINS_BOTTOM = 2;
	
	@Override
	public String getName() {
		return "油耗折线图";
	}

	@Override
	public String getDesc() {
		return null;
	}

	@Override
	public Intent execute(Context context) { return null; }
	
	@Override
	public Intent execute(Context context, Date beginTime, Date endTime) {
		int length = 2;
		int[] colors = new int[length];
		colors[0] = Color.BLUE;
		colors[1] = Color.rgb(50, 205, 255);
		
		PointStyle[] styles = new PointStyle[length];
		styles[0] = PointStyle.CIRCLE;
		styles[1] = PointStyle.DIAMOND;
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		
		length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			r.setFillPoints(true);
		}
		
		// The y axis is fixed at 0 to 200. The x range starts at beginTime, but the visible end is
		// narrowed below.
		setChartSettings(renderer, "油耗折线图", "时间",
				"速度和油量", beginTime.getTime(), endTime.getTime(), 0, 200, Color.LTGRAY, Color.LTGRAY);
		renderer.setMargins(new int[]{CHART_MARGINS_TOP,CHART_MARGINS_LEFT,CHART_MARGINS_BOTTOM,CHART_MARGINS_RIGHT});
		renderer.setXLabels(8);
		renderer.setYLabels(10);
		renderer.setShowGrid(true);
		renderer.setPanEnabled(true, false);
		// 10 * MINUTE * 8 is 4,800,000 ms, so the first view spans 80 minutes. With 8 x labels
		// that is one label every 10 minutes, and the rest of the range is reached by horizontal
		// panning.
		renderer.setXAxisMax((renderer.getXAxisMin()+10*MINUTE*8));
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		
		length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
		    seriesRenderer.setDisplayChartValues(true);
		    seriesRenderer.setChartValuesTextSize(10);
		    seriesRenderer.setChartValuesSpacing(12);
		}
		
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setGridColor(Color.GRAY);
		renderer.setMarginsColor(Color.BLACK);
		
		// The x labels use month-day and hour:minute format.
		Intent intent2 = ChartFactory.getTimeChartIntent(context, buildCarRecDataset(list), renderer, "M-d k:mm");
		
		return intent2;
	}
	
	private static final long MINUTE = 60 * 1000;
	
	public List<PtCarBase.CarItem> list;
	private YxdProgressDialog proDlg;
	
	public ui_Gps_OilChart() {
		list = new ArrayList<PtCarBase.CarItem>(0);
		proDlg = null;
	}
	
	public void initData(final Context context, PtCarBase.CarRec car, final Date beginTime, final Date endTime, final INotifyEvent callback) {
		proDlg = new YxdProgressDialog(context, "正在努力获取数据...");
	    proDlg.show();
	    
	    // The list is cleared so a reused instance never mixes records from an earlier fetch into
	    // the new chart.
	    list.clear();
	    
		PtCar.Car.GetDataListForMobile(car, beginTime, endTime, 1, list, new INotifyEvent() {
			@Override
			public void exec(Object sender){
				// The class must match exactly, so a null or any other sender, including a
				// subclass, goes straight to the cleanup branch.
				if (sender != null && sender.getClass() == PtCarManage.PtExecGpsGetDatasForMobile.class)
				{
					PtCarManage.PtExecGpsGetDatasForMobile obj = (PtCarManage.PtExecGpsGetDatasForMobile)sender;
					try {
						if (obj.IsOK) {
							if (list.size() > 0) {
								proDlg.updateMsg("数据获取成功，正在加载...");
								// The chart starts at the first record's reportTime rather than
								// the requested beginTime, so the opening 80-minute window starts
								// on real data.
								Intent intent = execute(context, list.get(0).reportTime, endTime);
								context.startActivity(intent);
							} else {
								MsgCommon.DisplayToast(context, "没有数据");
							}
						} else {
							if (obj.ErrorMessage == null || obj.ErrorMessage.length() == 0)
								MsgCommon.DisplayToast(context, "获取数据失败!");
							else
								YxdAlertDialog.MsgBox(context, "提示", obj.ErrorMessage);
						}
					} 
					catch (Exception ex) {
						// Exceptions are only logged, and the finally block still dismisses the
						// dialog and fires the callback.
						Log.d("CXT DEBUG", String.valueOf(ex.getMessage()));
					}
					finally {
						proDlg.dismiss();
						// The callback receives this anonymous listener, not the chart object.
						if (callback != null) callback.exec(this);
					}
				}
				else
				{
					proDlg.dismiss();
					if (callback != null) callback.exec(this);
				}
			}
		});
	}
}
