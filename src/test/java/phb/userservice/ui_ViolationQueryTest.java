/*
 * Walks the traffic-violation query from place selection to the result. Provinces and cities share
 * one GridView, and the pick helper finds a cell by its label and taps it. The form fields that
 * follow change with the chosen city. The query needs a captcha round trip: the first submission
 * reveals the captcha row, the test types the code the web stub publishes in a system property,
 * and the second submission starts the job whose result fills tvResult.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phb.userservice.Screens.cell;
import static phb.userservice.Screens.until;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.web.WebStub;

/** 违章查询 (grid page_012): place, plate, the numbers the city asks for, the captcha, the result. */
@RunWith(RobolectricTestRunner.class)
public class ui_ViolationQueryTest {
	private ui_ViolationQuery a;

	/**
	 * Searches whatever the grid shows at the moment, so the matching box must be open; an unknown
	 * label fails the test with that label as the message.
	 */
	private void pick(String name) {
		GridView grid = (GridView) a.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (cell(grid, i, R.id.gridview_text).equals(name)) {
				grid.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(name);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String hint(int id) {
		return ((TextView) a.findViewById(id)).getHint().toString();
	}

	@Test
	public void queriesAPlateThroughTheCaptchaStep() throws Exception {
		WebStub.start();
		a = Robolectric.buildActivity(ui_ViolationQuery.class).setup().get();
		// The first province of the list is chosen, with its first city and plate prefix.
		assertEquals("北京", text(R.id.chkbtn_province));
		assertEquals("北京", text(R.id.chkbtn_city));
		assertEquals("京", text(R.id.tvCarNo));

		((CheckBox) a.findViewById(R.id.chkbtn_province)).setChecked(true);
		assertEquals(31, ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount());
		pick("广东");
		assertEquals("粤", text(R.id.tvCarNo));
		// After a province, the grid turns to its cities at once, so no box needs checking before
		// the city pick.
		pick("深圳");
		assertEquals(View.GONE, a.findViewById(R.id.layGridView).getVisibility());
		// Shenzhen asks for the last six frame digits and the full engine number; Guangzhou below
		// drops the frame field and asks for the last six engine digits.
		assertEquals("输入后6位车架号码", hint(R.id.edtCJHM));
		assertEquals("输入全部发动机号", hint(R.id.edtFDJH));
		((CheckBox) a.findViewById(R.id.chkbtn_city)).setChecked(true);
		pick("广州");
		assertEquals(View.GONE, a.findViewById(R.id.layCJHM).getVisibility());
		assertEquals("输入后6位发动机号", hint(R.id.edtFDJH));

		a.findViewById(R.id.layCarNo).performClick();
		Dialog plate = ShadowDialog.getLatestDialog();
		((EditText) plate.findViewById(R.id.editLastFive)).setText("12345");
		plate.findViewById(R.id.msg_btnOk).performClick();
		// The dialog keeps the plate prefix and appends the typed digits.
		assertEquals("粤A12345", text(R.id.tvCarNo));

		((EditText) a.findViewById(R.id.edtFDJH)).setText("12345");
		a.findViewById(R.id.btnOK).performClick();
		// Five engine digits are refused before any request, and the toast names the six that are
		// required.
		assertEquals("请输入后6位发动机号.", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edtFDJH)).setText("123456");
		a.findViewById(R.id.btnOK).performClick();
		// The site wants its captcha: the row opens with the picture.
		until(() -> a.findViewById(R.id.layCaptcha).getVisibility() == View.VISIBLE && System.getProperty("stub.web.captcha") != null);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edtCaptcha)).setText(System.getProperty("stub.web.captcha"));
		a.findViewById(R.id.btnOK).performClick();
		// The query runs as a job the screen polls until its result.
		until(() -> text(R.id.tvResult).length() > 0);
		assertTrue(text(R.id.tvResult), text(R.id.tvResult).startsWith("粤A12345的违章信息: 共2条违章记录："));
		// The button is enabled again once the job ends, so another query can be sent.
		assertTrue(a.findViewById(R.id.btnOK).isEnabled());
	}
}
