// Stand-in for achartengine (no registry serves it): makes the Intent that opens the plain chart
// activity GraphicalActivity on the given series.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	static final String DATASET = "dataset", RENDERER = "renderer", FORMAT = "format";

	/** A time chart: x values are milliseconds, labelled with the SimpleDateFormat pattern format. */
	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		// Mismatched series counts in dataset and renderer pass unchecked here, while achartengine
		// throws IllegalArgumentException.
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(DATASET, dataset);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(FORMAT, format);
		return intent;
	}
}
