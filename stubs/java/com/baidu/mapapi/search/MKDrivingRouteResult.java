// Stand-in for the Baidu map SDK (no registry serves it): a search result type the app only names
// in MKSearchListener; the stand-in search never produces one.
package com.baidu.mapapi.search;

/**
 * Empty here; the SDK's result carries the route plans found.
 */
public class MKDrivingRouteResult {
}
