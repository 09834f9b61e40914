/*
 * Shared helpers for the car charts built with AChartEngine: buildRenderer makes one series
 * renderer per colour, setChartSettings sets titles, fixed axis ranges and colours, and
 * buildCarRecDataset turns car records into time series. Renderers and series are matched by
 * index, so the colours passed to buildRenderer must come in the order speed, oil.
 */
package ui.common;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import phb.data.PtCarBase;

/**
 * 图表基类: the renderer, axis settings and data set that the car charts share.
 */
public abstract class YxdAbstractChart implements IChart {

	/**
	 * One line renderer per colour, drawn with the point style at the same index.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		// Text sizes and point size are the same for every chart; only colours and point styles
		// vary per series.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setPointSize(5f);
		// styles must have at least as many entries as colors.
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * Two series over the report time, in the order of the renderers: speed, then oil.
	 */
	protected XYMultipleSeriesDataset buildCarRecDataset(List<PtCarBase.CarItem> list) {
		TimeSeries speed = new TimeSeries("速度");
		TimeSeries oil = new TimeSeries("油量");
		// Each record adds one point to both series at its reportTime, and the speed series takes
		// the speeding field; an empty list gives two empty series.
		for (PtCarBase.CarItem item : list) {
			speed.add(item.reportTime, item.speeding);
			oil.add(item.reportTime, item.oil);
		}
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(speed);
		dataset.addSeries(oil);
		return dataset;
	}
}
