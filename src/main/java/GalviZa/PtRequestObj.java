/*
 * Abstract request type that adds no members to YxdRequestObj.
 */
package GalviZa;

import gxt.common.YxdRequestObj;

public abstract class PtRequestObj extends YxdRequestObj
{
}
