/*
 * A PtLbmp whose object type is otWebShare; indexOfId always returns -1, so no id lookup ever
 * succeeds.
 */
package phb.data;

import android.content.Context;

public class PtWebShareCar extends PtLbmp {
	
	public static PtWebShareCar Car = null;

	public PtWebShareCar(Context context) {
		super(context);
	}

	@Override
	protected LBSObjectType getObjType() {
		return LBSObjectType.otWebShare;
	}

	@Override
	public int indexOfId(int id) {
		return -1;
	}

}
