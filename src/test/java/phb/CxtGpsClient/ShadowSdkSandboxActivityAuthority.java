/*
 * Robolectric shadow that answers false to every sandbox-activity check, so an activity started
 * through LocalActivityManager is handled as one of the app's own; its Context and Intent
 * arguments are ignored.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no system context, which Android 15's ActivityThread asks whether an activity
 * started through LocalActivityManager (ui_Gps's map page) belongs to the SDK sandbox: on a device
 * the answer for an app's own activity is no.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
