// Stand-in for achartengine (no registry serves it): a named series of (x, y) values.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYSeries implements Serializable {
	private final String title;
	private final List<double[]> values = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		values.add(new double[] { x, y });
	}

	public String getTitle() {
		return title;
	}

	public int getItemCount() {
		return values.size();
	}

	public double getX(int i) {
		return values.get(i)[0];
	}

	public double getY(int i) {
		return values.get(i)[1];
	}
}
