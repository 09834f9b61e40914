/*
 * Checks the nearby-users screen under Robolectric with a fixed device position, supplied through
 * the stub.location system property. The test logs in, builds the activity, then polls the main
 * looper until the refresh button is enabled. It then taps refresh, runs the queued request
 * through RequestRunner, and checks the toast, the hidden loading layout, the laid-out list rows
 * and the Intent that a row tap starts. The @After hook removes the property so that later tests
 * in the same JVM do not inherit the position.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import GalviZa.RequestRunner;

/** ui_LbsUser: the users near the device's own place, from the stand-in, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class ui_LbsUserTest {
	@After
	public void clearSetting() {
		System.clearProperty("stub.location");
	}

	/**
	 * Casts without checking, so an id that is missing from the row, or that is not a TextView,
	 * fails with an exception rather than an assertion.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void nearUsersAroundTheOwnPlaceAreListed() throws Exception {
		System.setProperty("stub.location", "31.2304,121.4737,25"); // the device is in Shanghai
		ChatLogin.login(RuntimeEnvironment.getApplication(), "fleet", "123456");
		ui_LbsUser lbs = Robolectric.buildActivity(ui_LbsUser.class).setup().get();
		// the location fix asks for the near users; from the app's start that request ends at the
		// expiry check, then 刷新 asks again
		Button refresh = lbs.findViewById(R.id.btnRefresh);
		// Polls at most 250 rounds of 20 ms, about 5 s, because the first request answers off the
		// main thread and posts back. Each round idles the main looper so that the posted result
		// is applied and the button can become enabled.
		for (int i = 0; i < 250 && !refresh.isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("软件已经过期。", ((TextView) lbs.findViewById(R.id.tvProgress)).getText().toString());
		refresh.performClick();
		assertEquals("正在搜寻附近的人...", ((TextView) lbs.findViewById(R.id.tvProgress)).getText().toString());
		// The refresh must have queued exactly one request for runExpired to complete; the toast,
		// the hidden loading layout and the rows below all depend on its answer.
		assertEquals(1, RequestRunner.runExpired().size());
		assertEquals("发现了2个附近的人", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, lbs.findViewById(R.id.layLoading).getVisibility());

		ListView list = lbs.findViewById(R.id.listview);
		// A ListView creates child views only once it is laid out, so it is measured and laid out
		// at 480 by 800 first; otherwise getChildAt would find no rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals("沪A88888", text(list.getChildAt(0), R.id.title)); // u2, about 1 km away
		assertEquals("u2", text(list.getChildAt(0), R.id.value));
		// The second row is checked by its value text only; child 2 has a tvtitle view holding the
		// total count, so it uses a different layout from the user rows.
		assertEquals("900000000001", text(list.getChildAt(1), R.id.value));
		assertEquals("附近共有2个人", text(list.getChildAt(2), R.id.tvtitle));

		// Tapping position 1 opens the second user's card; utype is read with 0 as the default, so
		// a missing extra fails the check.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent card = shadowOf(lbs).getNextStartedActivity();
		assertEquals(ui_ChatUserInfo.class.getName(), card.getComponent().getClassName());
		assertEquals("900000000001", card.getStringExtra("name"));
		assertEquals(2, card.getIntExtra("utype", 0)); // a smartphone terminal
	}
}
