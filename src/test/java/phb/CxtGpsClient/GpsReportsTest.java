/*
 * Opens the mileage and oil reports for car 101 from ui_Gps's car menu. It checks their rows, the
 * row detail dialog, month mode, the refuel location and the chart with its confirmation. open
 * checks that the intent carries carid 101 before building the screen from it, so a wrong menu
 * target fails early. date picks a date through the dialog a row opens. row flattens one list row
 * into four pipe-separated fields. Expected dates come from daysAgo when the test runs, so the
 * assertions hold on any day. ui_Gps_Oil is used through the ui_Gps_Odograph type and shares its
 * view ids.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.web.WebStub;

import java.util.Calendar;

/** The mileage report (ui_Gps_Odograph) and the oil report and chart (ui_Gps_Oil) of car 101. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsReportsTest {

	/**
	 * Today minus n days, at the current time of day; Calendar.add rolls the month and year, so
	 * two days before the 1st of a month land in the month before.
	 */
	private static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -n);
		return c;
	}

	/** Picks a date in the date dialog the row opens. */
	private static void date(ui_Gps_Odograph a, int row, Calendar c) {
		a.findViewById(row).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog takes the zero-based month the Calendar gives, so no adjustment is
		// needed.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// The positive button hands the date to the screen; updateDate alone only changes the
		// picker.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GpsFleet.idle();
	}

	/** Row i of the report: number, title, time, text. */
	private static String row(ui_Gps_Odograph a, int i) {
		ListView lst = (ListView) a.findViewById(R.id.lstView);
		View v = lst.getAdapter().getView(i, null, lst);
		String s = "";
		for (int id : new int[] { R.id.image, R.id.title, R.id.time, R.id.value })
			s += (v.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) v.findViewById(id)).getText() : "") + "|";
		return s;
	}

	/** The report screen as ui_Gps's car menu opens it for 沪A12345. */
	private static ui_Gps_Odograph open(String item, Class<? extends ui_Gps_Odograph> screen) throws Exception {
		Intent i = GpsFleet.carMenu(item, screen);
		assertEquals(101, i.getIntExtra("carid", 0));
		// setup() runs create, start and resume, so the views exist when the test reads them.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	@Test
	public void mileageByDayAndByMonth() throws Exception {
		WebStub.start();
		ui_Gps_Odograph a = open("里程统计", ui_Gps_Odograph.class);
		assertEquals("里程报告", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
		assertEquals("沪A12345", ((TextView) a.findViewById(R.id.tvCar)).getText().toString());
		assertEquals("按日查询", ((TextView) a.findViewById(R.id.tvMode)).getText().toString());
		date(a, R.id.laySelStartDate, daysAgo(2));
		a.findViewById(R.id.btnOK).performClick();
		GpsFleet.server(1);
		assertEquals("查询完成", ShadowToast.getTextOfLatestToast());
		// Row 0 is a header with car and driver phone, and day rows start at 1. Total mileage adds
		// up day by day: 43.40, then 43.40 + 163.90 = 207.30.
		assertEquals("|沪A12345||司机电话: 13800000001|", row(a, 0));
		assertEquals("1.|" + DateFormat.format("yyyy.MM.dd", daysAgo(2)) + "|08:00:00-17:00:00|里程: 43.40 km 油耗: 6.51 总里程: 43.40 km|", row(a, 1));
		assertEquals("2.|" + DateFormat.format("yyyy.MM.dd", daysAgo(1)) + "|08:00:00-18:00:00|里程: 163.90 km 油耗: 24.59 总里程: 207.30 km|", row(a, 2));

		// a day's start and end address, once looked up on the web
		ListView lst = (ListView) a.findViewById(R.id.lstView);
		String msg = "";
		// The addresses are looked up on the web, so the row is clicked again every 200 ms for up
		// to 10 seconds until the detail dialog holds the end address; msg stays "" while no
		// dialog is showing.
		for (long end = System.currentTimeMillis() + 10000; !msg.contains("结束地址") && System.currentTimeMillis() < end; Thread.sleep(200)) {
			lst.performItemClick(null, 1, 1);
			GpsFleet.idle();
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
				msg = GpsFleet.dialogText(R.id.tvMsg);
		}
		assertTrue(msg, msg.startsWith("所属车组: 冷链车队\n终端号码: 012345678901\n司机电话: 13800000001\n参考油耗: 15.0\n\n开始地址: \n上海市"));

		a.findViewById(R.id.laySelMode).performClick();
		GpsFleet.pick("按月查询");
		a.findViewById(R.id.btnOK).performClick();
		GpsFleet.server(1);
		// In month mode the row's title is the month and its time field is empty.
		assertTrue(row(a, 1), row(a, 1).startsWith("1.|" + DateFormat.format("yyyy年MM月", daysAgo(2)) + "||里程: "));
	}

	@Test
	public void oilEventsListedAndChartedOverDays() throws Exception {
		ui_Gps_Odograph a = open("油量查询", ui_Gps_Oil.class);
		assertEquals("油量查询", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
		// The oil screen hides the mode row and offers two buttons instead of btnOK: btnOK2 for
		// the list and btnOK3 for the chart.
		assertEquals(View.GONE, a.findViewById(R.id.laySelMode).getVisibility());
		View list = a.findViewById(R.id.btnOK2), chart = a.findViewById(R.id.btnOK3);
		date(a, R.id.laySelStartDate, daysAgo(2));
		list.performClick();
		GpsFleet.server(1);
		assertEquals("|沪A12345||车牌号码: 沪A12345  司机电话: 13800000001|", row(a, 0));
		assertTrue(row(a, 1), row(a, 1).startsWith("1.|" + DateFormat.format("yyyy.MM.dd", daysAgo(2)) + "|12:00:00-12:30:00|变化前油量: 66%"));
		assertTrue(row(a, 2), row(a, 2).startsWith("2.|" + DateFormat.format("yyyy.MM.dd", daysAgo(2)) + "|17:00:00-08:00:00|加油前油量: 55%"));
		assertTrue(row(a, 3), row(a, 3).startsWith("3.|" + DateFormat.format("yyyy.MM.dd", daysAgo(1)) + "|11:00:00-11:20:00|加油前油量: 70%　加油后油量: 95%"));
		((ListView) a.findViewById(R.id.lstView)).performItemClick(null, 3, 3);
		GpsFleet.click(R.id.btnPositive); // 加油位置
		Intent at = GpsFleet.next(ui_Phone_MapLoc.class);
		assertEquals("加油位置", at.getStringExtra("title"));
		assertEquals(31.5, at.getDoubleExtra("latitude", 0), 1e-9);

		// speed and oil over two days: the chart (achartengine), and the buttons come back
		chart.performClick();
		GpsFleet.server(1);
		// The chart opens achartengine's GraphicalActivity, which GpsFleet.next takes as the next
		// started activity.
		GpsFleet.next(org.achartengine.GraphicalActivity.class);
		assertTrue(list.isEnabled() && chart.isEnabled());

		// a month asks first; cancelling gives the buttons back
		Calendar monthAgo = daysAgo(1);
		// One day ago minus one month gives a range of over a month, which makes the chart ask for
		// confirmation first.
		monthAgo.add(Calendar.MONTH, -1);
		date(a, R.id.laySelStartDate, monthAgo);
		chart.performClick();
		GpsFleet.idle();
		// The dialog's text is checked, and then it is cancelled with btnNegative.
		assertTrue(GpsFleet.dialogText(R.id.tvMsg).startsWith("您正要查看多天的油耗折线表"));
		GpsFleet.click(R.id.btnNegative);
		assertTrue(list.isEnabled() && chart.isEnabled());

		// the last day of a month and the first of the next are two days, no question asked
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar last = (Calendar) first.clone();
		// The day before this month's 1st, so last and first lie in different months yet are only
		// two days apart, for example the 31st and the 1st.
		last.add(Calendar.DATE, -1);
		date(a, R.id.laySelStartDate, last);
		date(a, R.id.laySelEndDate, first);
		chart.performClick();
		GpsFleet.server(1); // the track points are asked for at once
		assertTrue(list.isEnabled() && chart.isEnabled());
	}
}
