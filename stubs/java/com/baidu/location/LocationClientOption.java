// Stand-in for the Baidu location SDK (no registry serves it): client options, which the stand-in
// device ignores (it gives one bd09ll fix per start or request).
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean on) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int ms) {
	}
}
