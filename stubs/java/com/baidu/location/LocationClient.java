// Stand-in for the Baidu location SDK (no registry serves it): the device. After start(), and after
// requestLocation() while started, one fix goes to every registered listener on the main thread,
// read at that moment from the setting stub.location=lat,lng[,radius metres]: the system property,
// else that key in stubs/location.properties. With no setting the fix is null.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class LocationClient {
	private final Set<BDLocationListener> listeners = new LinkedHashSet<BDLocationListener>();
	private boolean started, pending;
	private BDLocation last;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	/** A listener registered twice still gets each fix once. */
	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			deliver();
		}
	}

	/**
	 * Only clears the flag here, so a fix already posted is dropped; the SDK's stop also shuts its
	 * location service down.
	 */
	public void stop() {
		started = false;
	}

	/** 0 when a fix is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) return 1;
		deliver();
		return 0;
	}

	public BDLocation getLastKnownLocation() {
		return last;
	}

	private void deliver() {
		if (pending) return;
		pending = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			pending = false;
			if (!started) return;
			last = read();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(last);
		});
	}

	private static BDLocation read() {
		String s = System.getProperty("stub.location");
		if (s == null) {
			Properties p = new Properties();
			try (Reader r = Files.newBufferedReader(Paths.get("stubs/location.properties"), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				return null;
			}
			s = p.getProperty("stub.location");
		}
		if (s == null) return null;
		String[] f = s.trim().split("\\s*,\\s*");
		return new BDLocation(Double.parseDouble(f[0]), Double.parseDouble(f[1]), f.length > 2 ? Float.parseFloat(f[2]) : 0);
	}
}
