/*
 * Tests ui_MileageQuery against WebStub. The start city comes from PtConfig.Config.CityName, and a
 * query without a destination only shows a toast. Each answered query adds a line at the top of
 * the result text, and a new instance of the screen shows those lines again.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phb.userservice.Screens.until;

import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phb.data.PtConfig;

import stub.web.WebStub;

import ui.common.YxdSelectCity;

/** 里程查询 (grid page_008): the km between two cities, newest first, kept while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class ui_MileageQueryTest {
	private ui_MileageQuery a;

	private String result() {
		return ((TextView) a.findViewById(R.id.tvResult)).getText().toString();
	}

	/**
	 * Picks the destination in the city dialog, confirms it, presses OK and waits for the result
	 * text to change; the old text is read before the click, so even a quick answer counts as a
	 * change.
	 */
	private void queryTo(String city) throws InterruptedException {
		a.findViewById(R.id.layTo).performClick();
		YxdSelectCity dlg = (YxdSelectCity) ShadowDialog.getLatestDialog();
		dlg.setCity(city);
		dlg.findViewById(R.id.msg_btnOk).performClick();
		String before = result();
		a.findViewById(R.id.btnOK).performClick();
		until(() -> !result().equals(before));
	}

	@Test
	public void givesTheKmBetweenTwoCitiesAndKeepsTheHistory() throws Exception {
		WebStub.start();
		PtConfig.Config.CityName = "广州"; // the located city is the start
		a = Robolectric.buildActivity(ui_MileageQuery.class).setup().get();
		assertEquals("广州", ((TextView) a.findViewById(R.id.tvFrom)).getText().toString());
		a.findViewById(R.id.btnOK).performClick();
		assertEquals("请选择目的城市", ShadowToast.getTextOfLatestToast());

		queryTo("河北-唐山");
		assertEquals("河北-唐山", ((TextView) a.findViewById(R.id.tvTo)).getText().toString());
		// The distance is checked only by its digit count: four digits to 唐山, two or three to 深圳.
		assertTrue(result(), result().matches("从 广州 到 唐山 里程为 \\d{4} km"));
		queryTo("广东-深圳");
		String[] lines = result().split("\n");
		// The newer query is on the first line and the earlier one below it.
		assertTrue(result(), lines[0].matches("从 广州 到 深圳 里程为 \\d{2,3} km") && lines[1].contains("到 唐山"));

		// Reopened, the screen shows the queries made so far.
		a = Robolectric.buildActivity(ui_MileageQuery.class).setup().get();
		// The history outlives the screen instance, so both lines are still shown.
		assertEquals(2, result().split("\n").length);
	}
}
