/*
 * Drives the city dialog under Robolectric through its grids and buttons and checks what it
 * reports back. The helpers all read the one grid inside the dialog: cells turns every adapter row
 * into its label, and pick clicks the row with a given label, so a name only works while it is in
 * the grid on show. Each test builds a bare activity, opens the dialog, then checks visibility,
 * toasts, names, codes and which callback ran.
 */
package ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The city picker: province, city and county grids, and what it gives back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YxdSelectCityTest {
	/**
	 * Set by each test before any helper is called; grid, cells and pick all look views up in it.
	 */
	private YxdSelectCity dlg;

	private GridView grid() {
		return (GridView) dlg.findViewById(R.id.grid_view);
	}

	/**
	 * Builds every adapter row with a null convertView and reads its text view, so the list
	 * follows whatever data the adapter holds at that moment.
	 */
	private List<String> cells() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++)
			l.add(((TextView) grid().getAdapter().getView(i, null, grid()).findViewById(R.id.gridview_text)).getText().toString());
		return l;
	}

	private void pick(String name) {
		int i = cells().indexOf(name);
		// A name not in the grid gives position -1, so the assertion that then fails is a later
		// one, not this click.
		grid().performItemClick(null, i, i);
	}

	@Test
	public void picksProvinceCityAndCountyFromTheGrids() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-slot array lets the lambda store the callback's result, because a lambda can only
		// capture effectively final locals.
		final String[] got = { null };
		dlg = new YxdSelectCity(a, null, sender -> got[0] = ((YxdSelectCity) sender).getCityName());
		dlg.show();
		assertEquals(View.GONE, dlg.findViewById(R.id.msg_btnFunction).getVisibility());
		// Ok with nothing chosen must keep the dialog open and show a toast rather than call back.
		dlg.findViewById(R.id.msg_btnOk).performClick();
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());

		((CheckBox) dlg.findViewById(R.id.chkbtn_province)).setChecked(true);
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layGridView).getVisibility());
		assertEquals(CityManage.provincelist.length, cells().size());
		pick("广东");
		// A province moves on to its cities.
		assertTrue(((CheckBox) dlg.findViewById(R.id.chkbtn_city)).isChecked());
		assertEquals(CityManage.CityList("广东"), cells());
		pick("深圳");
		assertEquals("广东-深圳", dlg.getCityName());
		assertEquals(CityManage.CityNameToCityCode("深圳"), dlg.getCityCode());

		// setCity replaces the grid choice; the county grid opened next must list the counties of
		// that city.
		dlg.setCity("北京");
		assertEquals("北京-北京", dlg.getCityName());
		((CheckBox) dlg.findViewById(R.id.chkbtn_county)).setChecked(true);
		assertEquals(CityManage.CountysList("北京"), cells());
		pick("海淀");
		assertEquals("海淀", dlg.getCity());
		dlg.findViewById(R.id.msg_btnOk).performClick();
		assertEquals("北京-北京-海淀", got[0]);
		assertFalse(dlg.isShowing());
	}

	@Test
	public void extraButtonOnlyWithItsHandlerAndNoCounties() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] calls = { 0, 0 };
		// As this test uses them: preset city, the extra button's label, false (which hides the
		// county box), then two handlers, of which the extra button must call only the second.
		dlg = new YxdSelectCity(a, "广东-广州", "全部城市", false, s -> calls[0]++, s -> calls[1]++);
		dlg.show();
		assertEquals(View.GONE, dlg.findViewById(R.id.chkbtn_county).getVisibility());
		assertEquals(40091, dlg.getCityCode());
		TextView func = (TextView) dlg.findViewById(R.id.msg_btnFunction);
		assertEquals("全部城市", func.getText().toString());
		func.performClick();
		assertEquals(0, calls[0]);
		assertEquals(1, calls[1]);
		assertFalse(dlg.isShowing());
	}
}
