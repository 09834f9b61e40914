/*
 * Checks the multiple-city dialog. The initial comma-joined list keeps only known cities, and taps
 * on city rows toggle them. A province's group box selects or clears all its cities, and reset
 * followed by OK hands back an empty string. clickCity turns a province and city name into a flat
 * list position through CityManage, so any group it touches must be expanded first.
 */
package ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ValraTix.R;

import gxt.common.CityManage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The dialog needs no application of its own (the app's BMapApiApp waits for the map SDK stand-in).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YxdCityMultipleSelectTest {
	private ExpandableListView lst;

	private void clickCity(String province, String city) {
		int g = Arrays.asList(CityManage.provincelist).indexOf(province);
		int c = CityManage.CityList(province).indexOf(city);
		// The packed child position maps to a flat index only while its group is expanded.
		lst.performItemClick(null, lst.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
	}

	@Test
	public void picksCitiesAndProvincesAndGivesThemBackJoined() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] confirmed = { null };
		YxdCityMultipleSelect dlg = new YxdCityMultipleSelect(a, "上海,火星,北京",
				sender -> confirmed[0] = ((YxdCityMultipleSelect) sender).getSelectCityName());
		dlg.show();
		// The unknown name in the initial list is dropped.
		assertEquals("上海,北京", dlg.getSelectCityName());

		lst = (ExpandableListView) dlg.findViewById(R.id.lstView);
		int gd = Arrays.asList(CityManage.provincelist).indexOf("广东");
		lst.expandGroup(gd);
		lst.expandGroup(0);
		clickCity("广东", "深圳");
		// Tapping a city that is already selected clears it.
		clickCity("北京", "北京");
		// The remaining initial city comes first, followed by the new pick.
		assertEquals("上海,深圳", dlg.getSelectCityName());
		ExpandableListAdapter ad = lst.getExpandableListAdapter();
		int sz = CityManage.CityList("广东").indexOf("深圳");
		assertTrue(((CheckBox) ad.getChildView(gd, sz, false, null, lst).findViewById(R.id.childText)).isChecked());

		// The province box takes all its cities, and gives them all back.
		CheckBox all = (CheckBox) ad.getGroupView(gd, true, null, lst).findViewById(R.id.groupCheckBox);
		all.performClick();
		List<String> gdCities = CityManage.CityList("广东");
		// All Guangdong cities are appended in CityManage order, and the earlier 深圳 pick is not
		// repeated.
		assertEquals("上海," + String.join(",", gdCities), dlg.getSelectCityName());
		assertTrue(((CheckBox) ad.getGroupView(gd, true, null, lst).findViewById(R.id.groupCheckBox)).isChecked());
		all.performClick();
		assertEquals("上海", dlg.getSelectCityName());

		dlg.findViewById(R.id.msg_btnReset).performClick();
		dlg.findViewById(R.id.msg_btnOk).performClick();
		// Reset cleared everything, so the callback receives an empty string.
		assertEquals("", confirmed[0]);
		assertFalse(dlg.isShowing());
	}
}
