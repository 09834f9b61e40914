/*
 * Drives ui_Gps's car-group list through adding, renaming and deleting a group, then deleting a
 * car. After each step it checks the toast, the dialog texts and the adapter's group order. Every
 * step keeps one order: open a menu or dialog, fill it, confirm, let GpsFleet.server(1) answer,
 * then read the latest toast and the list. groupNames turns the whole group order into one string
 * for a single assertion. longPress hands the list's long-click listener a real group row. Each
 * test logs in afresh through GpsFleet, so the two share no group state.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gxt.common.MsgCommon;
import phb.data.PtCar;
import ui.common.YxdExpandableListView;

/** Car groups added, renamed and deleted, and a car deleted, from ui_Gps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsGroupsTest {

	/**
	 * Joins the adapter's groups with commas and adds none after the last; groups A, B, C give
	 * "A,B,C", and an empty adapter gives "".
	 */
	private static String groupNames(YxdExpandableListView v) {
		ExpandableListAdapter a = v.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++)
			s.append(a.getGroup(g)).append(g + 1 < a.getGroupCount() ? "," : "");
		return s.toString();
	}

	/** A long press on a group's row, as the list hands it on. */
	private static void longPress(YxdExpandableListView v, int group) {
		// The row comes from the adapter's own getGroupView, so the listener gets the kind of view
		// a touch would pass; position and id are both the group index.
		View row = v.getExpandableListAdapter().getGroupView(group, false, null, v);
		v.getOnItemLongClickListener().onItemLongClick(v, row, group, group);
		GpsFleet.idle();
	}

	/**
	 * Works on whatever dialog was shown last, so it must be called while the group-name dialog is
	 * the latest one.
	 */
	private static void name(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtCarGroupName)).setText(text);
		d.findViewById(R.id.msg_btnOK).performClick();
	}

	@Test
	public void groupAddedRenamedAndDeleted() throws Exception {
		ui_Gps gps = GpsFleet.gps(GpsFleet.login());
		YxdExpandableListView v = gps.carGroupView;
		gps.findViewById(R.id.btnDown).performClick();
		GpsFleet.menu("添加车组");
		assertEquals("添加车组", GpsFleet.dialogText(R.id.msg_title));
		name("城配车队");
		GpsFleet.server(1);
		assertEquals("添加车组成功", ShadowToast.getTextOfLatestToast());
		// The new group lands fourth, ahead of the two trailing groups, which is why the later
		// long presses use index 3.
		assertEquals("我的车组,冷链车队,干线车队,城配车队,未分组车辆,服务即将到期车辆", groupNames(v));

		longPress(v, 3);
		assertEquals("城配车队", GpsFleet.dialogText(R.id.tvTitle));
		GpsFleet.pick("编辑车组");
		// The edit dialog is checked to open pre-filled with the group's current name before it is
		// overwritten.
		assertEquals("城配车队", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtCarGroupName)).getText().toString());
		name("城配二队");
		GpsFleet.server(1);
		assertEquals("更新车组信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals("我的车组,冷链车队,干线车队,城配二队,未分组车辆,服务即将到期车辆", groupNames(v));

		longPress(v, 3);
		GpsFleet.pick("删除车组");
		// Deleting asks for confirmation first; the request only goes out after btnPositive.
		assertEquals("是要删除车组“城配二队”吗?\n注:此操作不可撤消，删除后该车组的所有车辆会显示在未分组车辆中.", GpsFleet.dialogText(R.id.tvMsg));
		GpsFleet.click(R.id.btnPositive);
		GpsFleet.server(1);
		assertEquals("删除车组城配二队成功", ShadowToast.getTextOfLatestToast());
		assertEquals("我的车组,冷链车队,干线车队,未分组车辆,服务即将到期车辆", groupNames(v));
	}

	@Test
	public void carDeletedFromItsMenu() throws Exception {
		ui_Gps gps = GpsFleet.gps(GpsFleet.login());
		YxdExpandableListView v = gps.carGroupView;
		// Group 3 holds exactly one car before the delete, so the count of 0 afterwards shows that
		// car was removed.
		assertEquals(1, v.getExpandableListAdapter().getChildrenCount(3));
		// The tap lands 20 pixels short of the right edge, which brings up the car's menu here;
		// GpsMapTest taps the middle of a row to follow the car instead.
		GpsFleet.tapCar(v, 3, 0, MsgCommon.getScreenWidth(gps.getWindow()) - 20);
		GpsFleet.pick("删除车辆");
		assertEquals("是要删除车辆“沪E13579”吗?\n注:此操作不可撤消.", GpsFleet.dialogText(R.id.tvMsg));
		GpsFleet.click(R.id.btnPositive);
		GpsFleet.server(1);
		assertEquals("删除车辆沪E13579成功", ShadowToast.getTextOfLatestToast());
		// The car is gone from PtCar.Car as well as from the list: indexOfId gives -1 for id 104.
		assertEquals(-1, PtCar.Car.indexOfId(104));
		assertEquals(0, v.getExpandableListAdapter().getChildrenCount(3));
		// The confirmation dialog must be closed once the delete has succeeded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
