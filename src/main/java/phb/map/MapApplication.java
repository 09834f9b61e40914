/*
 * Abstract application base that stores the running instance in a static field, has subclasses set
 * up a map engine and a location service when created, and stops location updates on termination;
 * activities reach it through getInstance.
 */
package phb.map;

import android.content.Context;
import android.location.Location;

import gxt.common.ContextCommon;

public abstract class MapApplication extends ContextCommon {
	private static MapApplication mInstance = null;
	public boolean m_bKeyRight = true;
	
	protected abstract void initEngineManager(Context context);
	protected abstract void initLocationSvr(Context context);
	
	public abstract void startLocation();
	
	public abstract void stopLocation();
	
	public abstract void requestLocation();
	
	public abstract MPoint getPoint();
	
	public abstract Location getLocation();
	
	public static interface OnLocationListenner {
		public void onLocationChange(Location loc, MPoint pt);
	}
	
	@Override
	 public void onCreate() {
		super.onCreate();
		// This is set before the init hooks run, so they can already call getInstance.
		mInstance = this;
		initEngineManager(this);
		initLocationSvr(this);
	}
	
	@Override
	public void onTerminate() {
		stopLocation();
		super.onTerminate();
	}
	
	public static MapApplication getInstance() {
		return mInstance;
	}
}
