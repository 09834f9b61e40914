/*
 * Request that runs one lookup on its owner, but only when the owner is exactly a
 * YxdLocationBasestation. mode chooses getLocation, getLocationInfo, or one of two address lookups
 * for itude, whose result is stored in LocationInfo.station.address.
 */
package gxt.common;

class YxdGetLocationBasestat extends YxdRequestObj {
	
	// mode 为 0 获取位置，为 1 获取位置信息，为 2、3 获取地址。
	public int mode = 0;	
	public YxdLocationInfo.SItude itude = null;
	
	@Override
	protected void Execute() {
		if (Owner != null) {
			// The class must match exactly, so an owner that is a subclass is skipped.
			if (Owner.getClass() == YxdLocationBasestation.class) {
				YxdLocationBasestation baselocal = (YxdLocationBasestation) Owner;
				switch ( mode ) {
				case 0:
					baselocal.getLocation();
					break;
				case 1:
					baselocal.getLocationInfo();
					break;
				case 2:
					try {
						// A failure here is dropped, and the previous address stays in place.
						baselocal.LocationInfo.station.address = baselocal.getAddress(itude);
					} catch (Exception e) {
					
					}					
					break;
				case 3:
					try {
						baselocal.LocationInfo.station.address = baselocal.getAddressFromGoogle(itude);
					} catch (Exception e) {
					
					}					
					break;
				}
			}
		}
	}
}
