/*
 * Variant of the lorry share list that swaps in its own adapter type and returns a preset filter
 * record with carType "集装箱" and stateCode -1. All other behaviour comes from shareCars_Lorry.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.view.View;

import phb.data.PtLbmp;

public class shareCars_Trail extends shareCars_Lorry {
	public shareCars_Trail(Context context, View view) {
		super(context, view);
	}

	@Override
	protected AdapterLbmpCarListViewBase getListViewAdapter() {
		return new AdapterShareTrailCarListView(context);
	}

	@Override
	protected PtLbmp.LbmpCarRec getFilter() {
		PtLbmp.LbmpCarRec rec = new PtLbmp.LbmpCarRec();
		rec.carType = "集装箱";
		rec.stateCode = -1;
		return rec;
	}
	
	public static class AdapterShareTrailCarListView extends AdapterShareLorryCarListView {
		public AdapterShareTrailCarListView(Context context) {
			super(context);
		}
		
	}
}
