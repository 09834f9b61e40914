// Stand-in for achartengine (no registry serves it): how one line series and its points are drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	/**
	 * achartengine defaults to PointStyle.POINT instead.
	 */
	private PointStyle pointStyle = PointStyle.CIRCLE;
	private boolean fillPoints;

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}
}
