// Stand-in for the Baidu map SDK (no registry serves it): the engine manager. There is no key
// check and no network, so init always succeeds and raises no listener callback.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.listener = listener;
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
