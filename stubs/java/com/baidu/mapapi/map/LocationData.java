// Stand-in for the Baidu map SDK (no registry serves it): the data the my-location layer draws.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
}
