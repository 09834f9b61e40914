/*
 * Host stand-in: the device that starts the app (README "Start the app"). Not a test and not part
 * of the app: it starts the platform and web stand-ins, writes the app's cached server config
 * (cxt.server.config) pointing at the platform stand-in, puts the device on Wi-Fi, resolves the
 * manifest's MAIN/LAUNCHER activity through the PackageManager and starts it under Robolectric,
 * then lets the app run, following each activity it starts, and prints each screen, dialog and
 * toast it shows with its visible texts. A dialog left open when the app has gone quiet is closed
 * with Back, as a user declining it, so that the start sequence goes on.
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import GalviZa.PtDownloadRes;
import stub.server.PlatformServer;
import stub.web.WebStub;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** App time without a new screen, dialog or toast after which the run ends (ms). */
	private static final int QUIET = 6000;
	private static final int STEP = 50;

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(StartApp.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		PlatformServer.start();
		WebStub.start();
		Application app = RuntimeEnvironment.getApplication();
		try (FileOutputStream o = new FileOutputStream(PtDownloadRes.getDownResSaveFileName("cxt.server.config"))) {
			o.write(("{\"defaultport\":" + PlatformServer.PORT + ",\"wlapp\":[{\"addr\":\"" + PlatformServer.HOST
					+ "\",\"port\":" + PlatformServer.PORT + "}]}").getBytes(StandardCharsets.UTF_8));
		}
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo a = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		launch.setClassName(a.packageName, a.name);
		List<Activity> live = new ArrayList<Activity>();
		open(launch, live);

		Dialog shown = null, backed = null;
		int toasts = 0;
		for (int quiet = 0; quiet < QUIET; quiet += STEP) {
			Thread.sleep(STEP);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; quiet = 0)
				open(next, live);
			if (toasts < ShadowToast.shownToastCount()) {
				toasts = ShadowToast.shownToastCount();
				quiet = 0;
				System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
			}
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d != shown) {
				shown = d;
				quiet = 0;
				System.out.println("== dialog");
				print(d.getWindow().getDecorView());
			} else if (d != null && d.isShowing() && d != backed && quiet >= QUIET / 2) {
				System.out.println("   (Back)");
				backed = d;
				d.onBackPressed();
				quiet = 0;
			}
		}
		live.removeIf(Activity::isFinishing);
		System.out.println("== quiet; open: " + (live.isEmpty() ? "none" : live.get(live.size() - 1).getClass().getName()));
	}

	/** Starts the activity an intent names, as the system would, and prints its screen. */
	private static void open(Intent intent, List<Activity> live) {
		// An intent with no component is not resolved here: its text is taken as a class name, the
		// lookup fails and it is printed as not shown, where Android would find a matching
		// activity.
		String name = intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName();
		System.out.println("== " + name);
		try {
			Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
			// Every intent gets a new instance here, whatever its flags or the launch mode say,
			// and the earlier activity is not paused or stopped, whereas Android reuses, clears
			// and pauses activities by those rules.
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			live.add(a);
			shadowOf(Looper.getMainLooper()).idle();
			print(a.getWindow().getDecorView());
		} catch (Throwable e) {
			System.out.println("   (not shown: " + e + ")");
		}
	}

	/** The visible texts of a view tree, one a line (an empty field shows its hint in brackets). */
	private static void print(View root) {
		List<String> out = new ArrayList<String>();
		texts(root, out);
		if (out.isEmpty())
			out.add("(no text)");
		for (String s : out)
			System.out.println("   " + s);
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0)
				out.add(t.getText().toString());
			else if (t.getHint() != null && t.getHint().length() > 0)
				out.add("[" + t.getHint() + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
