// Stand-in for achartengine (no registry serves it): the marker shape of a series' points.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * achartengine also has X, TRIANGLE, SQUARE and POINT.
	 */
	CIRCLE, DIAMOND
}
