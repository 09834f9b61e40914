// Stand-in for the Baidu map SDK (no registry serves it): the engine manager. Baidu's key check
// cannot be reached here, so no key passes: init starts as the SDK does, then refuses the key through
// the listener's onGetPermissionState with the key error (300) on the main thread. No network.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	/** The error the SDK reports for a refused key. */
	private static final int KEY_ERROR = 300;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.listener = listener;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (this.listener != null) this.listener.onGetPermissionState(KEY_ERROR);
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
