// Stand-in for achartengine (no registry serves it): how an XY chart is drawn: its series
// renderers, titles, axis ranges (unset: NaN, taken from the data), labels, grid, colours and
// margins {top, left, bottom, right}. One text size serves every text; label alignment is not used.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private String chartTitle = "", xTitle = "", yTitle = "";
	private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
	private int[] margins = { 20, 30, 10, 20 };
	private int xLabels = 5, yLabels = 5;
	private boolean showGrid, panX = true;
	private int backgroundColor = Color.BLACK, marginsColor = Color.BLACK, gridColor = Color.DKGRAY;
	private int axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
	private float textSize = 10, pointSize = 3;

	public void addSeriesRenderer(SimpleSeriesRenderer r) {
		renderers.add(r);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int i) {
		return renderers.get(i);
	}

	public void setChartTitle(String t) {
		chartTitle = t;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setXTitle(String t) {
		xTitle = t;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setYTitle(String t) {
		yTitle = t;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setXAxisMin(double v) {
		xMin = v;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMax(double v) {
		xMax = v;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setYAxisMin(double v) {
		yMin = v;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMax(double v) {
		yMax = v;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setMargins(int[] m) {
		margins = m;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setXLabels(int n) {
		xLabels = n;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setYLabels(int n) {
		yLabels = n;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setXLabelsAlign(Paint.Align align) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setShowGrid(boolean on) {
		showGrid = on;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setPanEnabled(boolean x, boolean y) {
		// The y flag is dropped, unlike achartengine, which keeps it for vertical panning.
		panX = x;
	}

	public boolean isPanXEnabled() {
		return panX;
	}

	public void setBackgroundColor(int c) {
		backgroundColor = c;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setMarginsColor(int c) {
		marginsColor = c;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setGridColor(int c) {
		gridColor = c;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setAxesColor(int c) {
		axesColor = c;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setLabelsColor(int c) {
		labelsColor = c;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsTextSize(float s) {
		textSize = s;
	}

	public float getLabelsTextSize() {
		return textSize;
	}

	public void setAxisTitleTextSize(float s) {
	}

	public void setChartTitleTextSize(float s) {
	}

	public void setLegendTextSize(float s) {
	}

	public void setPointSize(float s) {
		pointSize = s;
	}

	public float getPointSize() {
		return pointSize;
	}
}
