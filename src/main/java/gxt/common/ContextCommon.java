/*
 * Keeps the one Application object in a static field once it is created.
 */
package gxt.common;

import android.app.Application;
import android.content.Context;

/** The application object, reachable from code that holds no Context. */
public class ContextCommon extends Application {
	private static ContextCommon instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}
}
