// Stand-in for achartengine (no registry serves it): a series over time; x is milliseconds since 1970.
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {
	public TimeSeries(String title) {
		super(title);
	}

	public void add(Date x, double y) {
		add(x.getTime(), y);
	}
}
