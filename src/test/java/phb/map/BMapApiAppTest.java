/*
 * Drives the application class's location path under Robolectric. The system property
 * stub.location supplies each fix, and startLocation and requestLocation each deliver one fix to
 * the registered listener once the main looper runs. The app keeps the last Location and its
 * MPoint for getLocation and getPoint, and it records whether the map key was accepted in
 * m_bKeyRight.
 */
package phb.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The application (manifest: phb.map.BMapApiApp) locates the device for the map screens. */
@RunWith(RobolectricTestRunner.class)
public class BMapApiAppTest {

	@After
	public void clearSetting() {
		// The fix is read from this system property, so it is cleared after each test to keep it
		// away from later tests.
		System.clearProperty("stub.location");
	}

	@Test
	public void startedAppDeliversOneFixPerRequestToItsListener() {
		// Latitude, longitude and accuracy, comma-separated; the second fix below leaves out the
		// accuracy.
		System.setProperty("stub.location", "31.2304,121.4737,25");
		BMapApiApp app = (BMapApiApp) RuntimeEnvironment.getApplication();
		final List<Location> fixes = new ArrayList<Location>();
		final List<MPoint> points = new ArrayList<MPoint>();
		app.setOnLocationListenner(new MapApplication.OnLocationListenner() {
			@Override
			public void onLocationChange(Location loc, MPoint pt) {
				fixes.add(loc);
				points.add(pt);
			}
		});

		app.startLocation();
		// Fixes arrive through the main looper, so nothing reaches the listener until the looper
		// is idled.
		shadowOf(getMainLooper()).idle();
		// The map key is refused (the stand-in passes no key), which the app tells and notes.
		assertEquals("请在 DemoApplication.java文件输入正确的授权Key！", ShadowToast.getTextOfLatestToast());
		assertFalse(app.m_bKeyRight);
		assertEquals(1, fixes.size());
		assertEquals(31.2304, fixes.get(0).getLatitude(), 1e-9);
		assertEquals(121.4737, fixes.get(0).getLongitude(), 1e-9);
		assertEquals(25f, fixes.get(0).getAccuracy(), 0);
		assertSame(points.get(0), app.getPoint());
		// E6 values are degrees times one million: 121.4737 gives 121473700, with a tolerance of 1
		// for rounding.
		assertEquals(121473700, app.getPoint().getLongitudeE6(), 1);
		assertSame(fixes.get(0), app.getLocation());

		// The client stopped after the fix; a request starts it again for one new fix.
		System.setProperty("stub.location", "39.9151,116.4039");
		app.requestLocation();
		// requestLocation shows its toast at once, before the fix is delivered on the looper.
		assertEquals("正在定位……", ShadowToast.getTextOfLatestToast());
		shadowOf(getMainLooper()).idle();
		assertEquals(2, fixes.size());
		assertEquals(39.9151, app.getLocation().getLatitude(), 1e-9);
		assertEquals(39915100, app.getPoint().getLatitudeE6(), 1);
	}
}
