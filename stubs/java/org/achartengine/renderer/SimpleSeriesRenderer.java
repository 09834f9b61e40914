// Stand-in for achartengine (no registry serves it): how one series is drawn. The plain chart
// draws the colour only; the value labels are not drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

public class SimpleSeriesRenderer implements Serializable {
	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setDisplayChartValues(boolean on) {
	}

	public void setChartValuesTextSize(float size) {
	}

	public void setChartValuesSpacing(float spacing) {
	}
}
