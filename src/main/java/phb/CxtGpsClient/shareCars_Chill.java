/*
 * A variant of the shareCars_Lorry screen that supplies a filter record with a fixed car type and
 * uses a list adapter that adds nothing to the lorry one.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.view.View;

import phb.data.PtLbmp;

public class shareCars_Chill extends shareCars_Lorry {

	public shareCars_Chill(Context context, View view) {
		super(context, view);
	}

	@Override
	protected AdapterLbmpCarListViewBase getListViewAdapter() {
		return new AdapterShareChillCarListView(context);
	}
	
	@Override
	protected PtLbmp.LbmpCarRec getFilter() {
		// Only carType and stateCode are set on the filter; the other fields keep their defaults.
		PtLbmp.LbmpCarRec rec = new PtLbmp.LbmpCarRec();
		rec.carType = "冷藏车";
		rec.stateCode = -1;
		return rec;
	}

	public static class AdapterShareChillCarListView extends shareCars_Lorry.AdapterShareLorryCarListView {

		public AdapterShareChillCarListView(Context context) {
			super(context);
		}
	}
	
}
