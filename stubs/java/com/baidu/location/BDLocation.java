// Stand-in for the Baidu location SDK (no registry serves it): one position fix.
package com.baidu.location;

public class BDLocation {
	private final double latitude, longitude;
	private final float radius;

	BDLocation(double latitude, double longitude, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** Heading in degrees (the SDK's spelling); the stand-in device stands still. */
	public float getDerect() {
		return 0;
	}

	/**
	 * This and getSpeed always give 0 here; the SDK gives the fix's own values.
	 */
	public double getAltitude() {
		return 0;
	}

	public float getSpeed() {
		return 0;
	}
}
