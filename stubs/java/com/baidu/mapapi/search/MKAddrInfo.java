// Stand-in for the Baidu map SDK (no registry serves it): a reverse-geocoding result.
package com.baidu.mapapi.search;

public class MKAddrInfo {
	/**
	 * Only the text here; the SDK's result also holds the point and address parts.
	 */
	public String strAddr;
}
