/*
 * Variant of the lorry share list that swaps in its own adapter type and returns a preset filter
 * record with carType "U型斗" and stateCode -1. Everything else is inherited unchanged.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.view.View;

import phb.data.PtLbmp;

public class shareCars_MMS extends shareCars_Lorry {
	public shareCars_MMS(Context context, View view) {
		super(context, view);
	}

	@Override
	protected AdapterLbmpCarListViewBase getListViewAdapter() {
		return new AdapterShareMMSCarListView(context);
	}

	@Override
	protected PtLbmp.LbmpCarRec getFilter() {
		PtLbmp.LbmpCarRec rec = new PtLbmp.LbmpCarRec();
		rec.carType = "U型斗";
		rec.stateCode = -1;
		return rec;
	}
	
	public static class AdapterShareMMSCarListView extends AdapterShareLorryCarListView {
		public AdapterShareMMSCarListView(Context context) {
			super(context);
		}
		
	}
}
