/*
 * Variant of PtLbmp for shared objects: it reports type otShare, and indexOfId never finds an id.
 */
package phb.data;

import android.content.Context;

public class PtShareCar extends PtLbmp
{
  @Override
  public int indexOfId(int id)
  {
    return -1;
  }
  @Override
  protected LBSObjectType getObjType()
  {
    return LBSObjectType.otShare;
  }
  public PtShareCar(Context ctx)
  {
    super(ctx);
  }

  public static PtShareCar Car = null;  
}
