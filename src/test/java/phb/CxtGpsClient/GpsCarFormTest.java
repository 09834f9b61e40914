/*
 * Tests ui_Gps_CarInfo for adding and editing a GPS car. Adding begins in ui_Gps's drop-down menu:
 * a terminal the server already knows is added straight into the chosen group, while an unknown
 * one opens ui_Gps_CarInfo with flags 0 so the rest can be filled in. Editing comes from a car's
 * row menu with flags 1, and the form first fetches the extended record. form() splits the
 * activity lifecycle so that requests sent during create are answered before start and resume.
 * Results are checked on PtCar.Car, on ui_Gps's lists, and by asking the server again through
 * RequestRunner.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GalviZa.RequestRunner;
import gxt.common.CityManage;
import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarManage;

import java.util.Date;

/**
 * A car added (a terminal the platform knows, or a new one completed on ui_Gps_CarInfo) and a
 * car's data edited. The plate picker YxdCarNumberInput has its own test: the new car's plate is
 * written into the field as it would return it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsCarFormTest {

	/**
	 * Reads any TextView's text by id, including the EditTexts of the form.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** ui_Gps_CarInfo started with the Intent ui_Gps gave; its server request (if any) answered. */
	private static ui_Gps_CarInfo form(Intent intent, int requests) throws Exception {
		// Only create runs here, so the form's own request is still waiting when server() answers
		// it.
		ActivityController<ui_Gps_CarInfo> c = Robolectric.buildActivity(ui_Gps_CarInfo.class, intent).create();
		// requests is 0 for a new car, which fetches nothing, and 1 for an edit, which fetches the
		// extended record.
		GpsFleet.server(requests);
		return c.start().resume().visible().get();
	}

	/** The route picked in YxdCityMultipleSelect: one city of a province. */
	private static void route(ui_Gps_CarInfo f, String province, String city) {
		// The route row opens the multiple-city dialog. The province group is expanded and the
		// city child clicked, then OK confirms.
		f.findViewById(R.id.laySelPath).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ExpandableListView lst = (ExpandableListView) d.findViewById(R.id.lstView);
		// The group index is the province's place in CityManage.provincelist; a province not in
		// that list gives -1 and the expand fails.
		int g = java.util.Arrays.asList(CityManage.provincelist).indexOf(province);
		lst.expandGroup(g);
		// The child's packed position is turned into a flat position, which only counts the city
		// after expandGroup has run.
		lst.performItemClick(null, lst.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g,
				CityManage.CityList(province).indexOf(city))), 0);
		d.findViewById(R.id.msg_btnOk).performClick();
	}

	private static void save(ui_Gps_CarInfo f) throws Exception {
		f.findViewById(R.id.btnSave).performClick();
		// The save sends one request, and one round answers it.
		GpsFleet.server(1);
	}

	@Test
	public void carAddedByATerminalTheServerKnowsOrCompletedOnTheForm() throws Exception {
		ui_Gps gps = GpsFleet.gps(GpsFleet.login());
		// btnDown opens the drop-down menu that holds "添加车辆".
		gps.findViewById(R.id.btnDown).performClick();
		GpsFleet.menu("添加车辆");
		Dialog start = ShadowDialog.getLatestDialog();
		assertEquals("我的车组", ((TextView) start.findViewById(R.id.tvCarGroup)).getText().toString());
		start.findViewById(R.id.laySelCarGroup).performClick();
		GpsFleet.pick("干线车队");
		((EditText) start.findViewById(R.id.edtDevNo)).setText("013800000003");
		((EditText) start.findViewById(R.id.edtDevPwd)).setText("888888");
		start.findViewById(R.id.msg_btnOK).performClick();
		GpsFleet.server(1);
		assertEquals("添加GPS车辆成功", ShadowToast.getTextOfLatestToast());
		// The known terminal comes back as car 103, with its plate filled by the server and placed
		// in group 12, the group picked above.
		PtCarBase.CarRec known = PtCar.Car.getItem(PtCar.Car.indexOfId(103));
		assertEquals("沪D24680", known.carNumber);
		assertEquals(12, known.groupId);
		ExpandableListView list = gps.carGroupView;
		int n = list.getExpandableListAdapter().getChildrenCount(2);
		// 干线车队 is group index 2 of the list, and the new car is appended as its last child.
		assertEquals(known, list.getExpandableListAdapter().getChild(2, n - 1)); // listed in 干线车队

		// a terminal the server does not know: the form completes the car
		gps.findViewById(R.id.btnDown).performClick();
		GpsFleet.menu("添加车辆");
		start = ShadowDialog.getLatestDialog();
		((EditText) start.findViewById(R.id.edtDevNo)).setText("013800000009");
		((EditText) start.findViewById(R.id.edtDevPwd)).setText("246810");
		start.findViewById(R.id.msg_btnOK).performClick();
		GpsFleet.server(1);
		Intent add = GpsFleet.next(ui_Gps_CarInfo.class);
		// flags tells the form apart: 0 here for adding, 1 in the edit test.
		assertEquals(0, add.getIntExtra("flags", -1));
		ui_Gps_CarInfo f = form(add, 0);
		assertEquals("添加GPS车辆", text(f, R.id.tvName));
		assertEquals("013800000009", text(f, R.id.edtDevNo));
		assertEquals("我的车组", text(f, R.id.tvCarGroup));
		((TextView) f.findViewById(R.id.tvCarNumber)).setText("沪F11223"); // as YxdCarNumberInput returns it
		f.findViewById(R.id.laySelCX_TGLZ).performClick();
		GpsFleet.pick("前四后八");
		route(f, "浙江", "杭州");
		type(f, R.id.edtSIM, "13800000019");
		type(f, R.id.edtCarLength, "9.6");
		type(f, R.id.edtCarTonnage, "18");
		type(f, R.id.edtDriverTel, "13800000029");
		type(f, R.id.edtOilwear, "12.5");
		save(f);
		assertEquals("恭喜，添加车辆成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
		PtCarBase.CarRec added = PtCar.Car.getItem(PtCar.Car.getCount() - 1);
		assertEquals("沪F11223", added.carNumber);
		assertEquals("杭州", added.path);
		// Fuel use is kept in hundredths: 12.5 typed becomes 1250, just as the stored 1500 shows
		// as "15.0" in the edit test.
		assertEquals(1250, added.oilwear);
		// Calling onRestart brings back the list with the new car; onPause then stops the refresh
		// countdown, as gps() does.
		gps.onRestart(); // back on ui_Gps: the new terminal has no position yet
		gps.onPause();
		ExpandableListView offline = GpsFleet.page(gps, R.id.tv_gps_tab_offline);
		// Without a position the car lands on the offline page, after 沪C11111 in group 0.
		assertEquals(added, offline.getExpandableListAdapter().getChild(0, 1));
		GpsFleet.tapCar(offline, 0, 1, 20); // its information: no expiry date yet
		String info = GpsFleet.dialogText(R.id.tvMsg);
		assertTrue(info, info.startsWith("所属车组: 我的车组\n终端号码: 013800000009\n司机电话: 13800000029\n"));
		assertFalse(info, info.contains("过期时间"));
		// no paid service time: the server lists the new car as expired (服务过期)
		PtCarManage.PtExecGpsRefreshCar cars = RequestRunner.run(PtCar.Car, new PtCarManage.PtExecGpsRefreshCar());
		PtCarBase.CarRec listed = cars.list.get(cars.list.size() - 1);
		assertEquals(added.id, listed.id);
		// With no paid service time the server marks the car cs_SvrTimeout.
		assertEquals(PtCarBase.CarState.cs_SvrTimeout, listed.carState);
	}

	@Test
	public void carDataEditedKeepsFuelUseAndNote() throws Exception {
		Intent edit = GpsFleet.carMenu("修改车辆", ui_Gps_CarInfo.class);
		// flags 1 opens the form in edit mode, which first fetches the extended record.
		assertEquals(1, edit.getIntExtra("flags", -1));
		ui_Gps_CarInfo f = form(edit, 1); // the extended record first
		assertEquals("GPS车辆资料", text(f, R.id.tvName));
		assertEquals("沪A12345", text(f, R.id.tvCarNumber));
		assertEquals("冷链车队", text(f, R.id.tvCarGroup));
		assertEquals("15.0", text(f, R.id.edtOilwear));
		assertEquals("冷藏", text(f, R.id.edtNote));
		assertEquals("上海-北京", text(f, R.id.tvPath));
		// The save button is visible in edit mode.
		assertEquals(View.VISIBLE, f.findViewById(R.id.btnSave).getVisibility());

		f.findViewById(R.id.laySelCarGroup).performClick();
		GpsFleet.pick("干线车队");
		f.findViewById(R.id.laySelCX_HXJG).performClick();
		GpsFleet.pick("高低板");
		route(f, "江苏", "苏州");
		type(f, R.id.edtDevPwd, "123456");
		// the service time is the server's: a date the app sends with the car is not taken
		((PtCarBase.CarRec) Screens.field(f, "car")).expirationDate = new Date(System.currentTimeMillis() - 86400000L);
		save(f);
		assertEquals("保存车辆信息成功", ShadowToast.getTextOfLatestToast());
		// The button is enabled again once the reply arrives, so the second save below can go out.
		assertTrue("Save again after a reply", f.findViewById(R.id.btnSave).isEnabled());
		type(f, R.id.edtMaxSpeed, "100");
		save(f);
		assertEquals("保存车辆信息成功", ShadowToast.getTextOfLatestToast());

		PtCarManage.PtExecGpsGetCarEx saved = new PtCarManage.PtExecGpsGetCarEx();
		saved.id = 101;
		saved.car = new PtCarBase.CarRec();
		RequestRunner.run(PtCar.Car, saved);
		assertEquals("冷藏", saved.car.remark);
		assertEquals("苏州", saved.car.path);
		// carType is four comma-joined parts: picking 高低板 replaced the second part, and the others
		// keep the record's values.
		assertEquals("厢式,高低板,其他,其他", saved.car.carType);
		PtCarManage.PtExecGpsRefreshCar cars = RequestRunner.run(PtCar.Car, new PtCarManage.PtExecGpsRefreshCar());
		PtCarBase.CarRec listed = cars.list.get(0);
		assertEquals(101, listed.id);
		// 1500 is the unchanged fuel use of 15.0 in hundredths, since the form sent back what it
		// showed.
		assertEquals(1500, listed.oilwear);
		assertEquals(12, listed.groupId);
		assertEquals(100, listed.maxSpeed);
		// The expiry stays the server's 2030-12-31, not the backdated date the form held.
		assertEquals("2030-12-31", DateFormat.format("yyyy-MM-dd", listed.expirationDate).toString());
	}
}
