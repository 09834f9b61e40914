/*
 * Checks the weather screen across its data sources, turning them off through the stub.web.down
 * system property, which lists the hosts the web stub refuses. The primary forecast loads first,
 * with four days and a real-time line, and then another city is chosen. With the primary host
 * down, a refresh falls back to the SOAP service and shows one day. With both hosts down, the
 * refresh only shows a failure toast.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static phb.userservice.Screens.until;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phb.data.PtConfig;

import stub.web.WebStub;

import ui.common.YxdSelectCity;

/** 天气预报 (grid page_014): Baidu's forecast with the real-time line, the icon pack, another city, the SOAP fallback, no source. */
@RunWith(RobolectricTestRunner.class)
public class ui_WeatherTest {
	private ui_Weather a;

	/**
	 * System properties outlive the test, so the down list is cleared to let later tests reach
	 * every host.
	 */
	@After
	public void up() {
		System.clearProperty("stub.web.down");
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int days() {
		return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount();
	}

	@Test
	public void showsTheForecastOfTheCityAndFallsBackToTheWebService() throws Exception {
		WebStub.start();
		PtConfig.Config.CityName = "广州";
		a = Robolectric.buildActivity(ui_Weather.class).setup().get();
		// Both the content layer and the weather icon must be present before the checks run.
		until(() -> a.findViewById(R.id.lay_content).getVisibility() == View.VISIBLE
				&& ((ImageView) a.findViewById(R.id.imgWeather)).getDrawable() != null);
		assertEquals("广州", text(R.id.tvWeatherCity));
		assertEquals(4, days());
		// A temperature range that allows minus signs, then two comma-separated fields, the last
		// being a wind level range.
		assertTrue(text(R.id.tvTempInfo), text(R.id.tvTempInfo).matches("-?\\d+ ~ -?\\d+℃, .+, .+风\\d-\\d级"));
		assertTrue(text(R.id.tvRealTime), text(R.id.tvRealTime).startsWith("实时温度"));
		assertTrue(new File(ui_Weather.getResPath(), "b0.png").isFile()); // the icon pack

		a.findViewById(R.id.btnChangeCity).performClick();
		YxdSelectCity dlg = (YxdSelectCity) ShadowDialog.getLatestDialog();
		dlg.setCity("河北-唐山");
		dlg.findViewById(R.id.msg_btnOk).performClick();
		until(() -> text(R.id.tvWeatherCity).equals("唐山"));

		// Without Baidu, the forecast comes from the SOAP web service: one day with its notes.
		System.setProperty("stub.web.down", "api.map.baidu.com");
		a.findViewById(R.id.btnRefresh).performClick();
		// A single day is the sign that the fallback source answered.
		until(() -> days() == 1);
		assertEquals("唐山", text(R.id.tvWeatherCity));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_content).getVisibility());
		assertTrue(text(R.id.tvNotes), text(R.id.tvNotes).contains("紫外线强度"));
		assertNotNull(((ImageView) a.findViewById(R.id.imgWeather)).getDrawable());

		// With no source left, a failure toast; the forecast on screen stays.
		System.setProperty("stub.web.down", "api.map.baidu.com,webservice.webxml.com.cn");
		a.findViewById(R.id.btnRefresh).performClick();
		until(() -> "获取天气信息失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_content).getVisibility());
		// The failed refresh keeps the SOAP day on screen.
		assertEquals(1, days());
	}
}
