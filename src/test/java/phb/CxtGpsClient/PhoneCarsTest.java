/*
 * Exercises ui_Phone as user u2: list rows and balances, paging, the city filter, search, three
 * ways to locate, the car form, SMS and calling. setUp logs in, starts the screen, lets server()
 * answer its list request and keeps the list view. A test that logs in as another user starts a
 * second screen and rebinds phone and list. row looks up a car's index in PtPhoneCar.Car by plate,
 * and the same index is used on the adapter, so the list and the data have to agree. Balances are
 * kept in points and shown in yuan at 100 points to the yuan.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phb.CxtGpsClient.Screens.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.ValraTix.R;

import GalviZa.RequestRunner;
import gxt.common.CityManage;
import phb.data.PtLbmp;
import phb.data.PtLbmpManage;
import phb.data.PtPhoneCar;
import phb.data.PtUser;
import stub.web.Geo;
import stub.web.WebStub;

/**
 * ui_Phone (home btn002, 手机定位) and its car form, as user u2 of the platform stand-in sees
 * them: phone cars 沪A12345 (registered, 上海), 沪E33333 (unregistered, 上海), 浙A44444 (pending,
 * 杭州); stubs/server/platform-data.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCarsTest {
	private ui_Phone phone;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Logs in before the screen starts, so the screen loads u2's cars.
		login("u2", "654321");
		phone = start(ui_Phone.class, null);
		// Answers the list request before the list is read; until then the data isn't filled.
		server();
		list = phone.findViewById(R.id.lstView);
	}

	private String shown(int id) {
		return ((TextView) phone.findViewById(id)).getText().toString();
	}

	private static String yuan(int points) {
		// Divides by 100 and keeps two decimals in the default locale: 1234 points gives "12.34
		// 元".
		return String.format("%.2f 元", points / 100.0);
	}

	/** Taps the car's row at its right edge: the locate dialog. */
	private Dialog locate(String plate) {
		// A tap 20 pixels short of the right edge opens the locate dialog; a tap in the middle
		// opens the car form, as addEditAndDeleteACar shows.
		tapRow(list, row(PtPhoneCar.Car, plate), screenWidth() - 20);
		return dialog();
	}

	@Test
	public void listShowsMyPhoneCarsWithTheirStateAndTheBalances() {
		int reged = row(PtPhoneCar.Car, "沪A12345");
		View r = list.getAdapter().getView(reged, null, list);
		assertTrue(text(r), text(r).contains("上海市徐汇区\n随车手机: 13900000002 姓名: 赵师傅 车辆类型: 厢式"));
		// The title's text colour shows the service state: black for registered, red for pending,
		// gray for unregistered.
		assertEquals(Color.BLACK, ((TextView) r.findViewById(R.id.title)).getCurrentTextColor());
		View pending = list.getAdapter().getView(row(PtPhoneCar.Car, "浙A44444"), null, list);
		assertEquals(Color.RED, ((TextView) pending.findViewById(R.id.title)).getCurrentTextColor());
		View unreged = list.getAdapter().getView(row(PtPhoneCar.Car, "沪E33333"), null, list);
		assertEquals(Color.GRAY, ((TextView) unreged.findViewById(R.id.title)).getCurrentTextColor());
		// Both balances must show the user's points converted with yuan.
		assertEquals(yuan(PtUser.User.Info.LocPoint), shown(R.id.tvLocPoint));
		assertEquals(yuan(PtUser.User.Info.SmsPoint), shown(R.id.tvSmsPoint));
	}

	/** Pages of 18: a row of the next page that comes into view fetches that page. */
	@Test
	public void longListLoadsTheNextPageWhenItsRowsAreShown() throws Exception {
		// Logging in as fleet gives 2 phone cars; the 18 added here make 20, more than one page.
		login("fleet", "123456"); // 2 phone cars, and 18 more added here
		for (int i = 0; i < 18; i++) {
			PtLbmpManage.PtExecLbmpAddCar add = new PtLbmpManage.PtExecLbmpAddCar();
			add.car = new PtLbmp.LbmpCarRec();
			add.car.name = String.format("沪P%05d", i);
			add.car.phone = String.valueOf(13600000000L + i);
			// Each add goes through RequestRunner.run and must succeed before the screen starts,
			// so the first fetch already counts all 20.
			assertTrue(RequestRunner.run(PtPhoneCar.Car, add).IsOK);
		}
		phone = start(ui_Phone.class, null);
		server();
		list = phone.findViewById(R.id.lstView);
		// The adapter counts all 20 rows while the data holds only the first page, so item 18 is
		// still null.
		assertEquals(20, list.getAdapter().getCount());
		assertNull(PtPhoneCar.Car.getItem(18));
		// Building the view of row 19, which belongs to the second page, asks for that page; the
		// next server() answers it and fills items 18 and 19.
		list.getAdapter().getView(19, null, list);
		server();
		assertEquals("沪B67890", PtPhoneCar.Car.getItem(18).name);
		assertEquals("沪C11111", PtPhoneCar.Car.getItem(19).name);
	}

	/**
	 * The city picker (YxdSelectCity) hands its city to doCityFilterChange; it has its own test,
	 * so this one hands over the city as the picker's OK does.
	 */
	@Test
	public void cityFilterListsTheCityWithItsWeatherAndAllCitiesClearsIt() throws Exception {
		WebStub.start();
		((ui_Phone.PhoneCarData) field(phone, "datas")).doCityFilterChange("上海", CityManage.CityNameToCityCode("上海"));
		server();
		assertTrue(row(PtPhoneCar.Car, "沪A12345") >= 0);
		// Under the 上海 filter, the 杭州 car drops out while the 上海 car stays.
		assertEquals(-1, row(PtPhoneCar.Car, "浙A44444"));
		assertEquals(View.VISIBLE, phone.findViewById(R.id.layCity).getVisibility());
		assertEquals("上海", shown(R.id.tvCityName));
		// The weather is fetched from the web, so the test waits until the temperature label
		// appears.
		waitFor(() -> shown(R.id.tvCityInfo).contains("温度:"));

		phone.findViewById(R.id.imgAllCity).performClick();
		server();
		assertTrue(row(PtPhoneCar.Car, "浙A44444") >= 0);
		// All-cities refetches the list, brings back the 杭州 car and hides the city bar.
		assertEquals(View.GONE, phone.findViewById(R.id.layCity).getVisibility());
	}

	@Test
	public void searchListsTheCarsOfADriverOrTheLocatableOnes() throws Exception {
		menu(phone, "搜索车辆");
		Dialog find = dialog();
		assertEquals(View.VISIBLE, view(find, R.id.layBaseInfo).getVisibility());
		((EditText) view(find, R.id.edtDriver)).setText("孙师傅");
		click(find, "查找");
		server();
		// Searching by the pending car's driver returns only that car.
		assertEquals(1, PtPhoneCar.Car.getCount());
		assertEquals("浙A44444", PtPhoneCar.Car.getItem(0).name);

		menu(phone, "搜索车辆");
		find = dialog();
		((EditText) view(find, R.id.edtDriver)).setText("");
		view(find, R.id.laySelLocState).performClick();
		click(dialog(), "可定位");
		click(find, "查找");
		server();
		assertEquals(1, PtPhoneCar.Car.getCount());
		assertEquals("沪A12345", PtPhoneCar.Car.getItem(0).name);
	}

	@Test
	public void mapCityAndGpsLocateShowThePlaceAndTheNewBalance() throws Exception {
		// Map locate costs one point, city locate one more, and GPS locate none, so the balance
		// drops from points to points - 2.
		int points = PtUser.User.Info.LocPoint;
		Dialog d = locate("沪A12345");
		assertTrue(text(d), text(d).contains("当前状态：已经开通定位服务"));
		click(d, "地图定位");
		server();
		Intent map = shadowOf(phone).getNextStartedActivity();
		assertEquals(ui_Phone_MapLoc.class.getName(), map.getComponent().getClassName());
		assertEquals("沪A12345", map.getStringExtra("name"));
		// Geo.address of the fix's coordinates gives the expected place.
		assertEquals(Geo.address(31.2, 121.4), map.getStringExtra("position")); // the place of the fix
		assertEquals(31.2, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(points - 1, PtUser.User.Info.LocPoint);
		// The shown balance is updated too: points - 1 formatted by yuan.
		assertEquals(yuan(points - 1), shown(R.id.tvLocPoint));

		click(locate("沪A12345"), "城市定位");
		server();
		assertTrue(text(dialog()).contains("沪A12345 目前位于" + Geo.address(31.2, 121.4) + "。"));
		assertEquals(yuan(points - 2), shown(R.id.tvLocPoint));

		// GPS locate: the last point of the GPS car with this plate, free of charge
		click(locate("沪A12345"), "GPS定位");
		server();
		map = shadowOf(phone).getNextStartedActivity();
		assertEquals("GPS定位", map.getStringExtra("title"));
		// The latitude 32.0 is the GPS car's last point, not the 31.2 of the phone fix.
		assertEquals(32.0, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(points - 2, PtUser.User.Info.LocPoint);
	}

	@Test
	public void pendingAndUnregisteredCarsOfferTheServiceAndItsState() throws Exception {
		Dialog d = locate("浙A44444");
		assertTrue(text(d), text(d).contains("当前状态：正在开通中定位服务"));
		click(d, "GPS定位");
		server();
		// The pending car has no GPS data, so GPS locate ends in a message, not a map.
		assertTrue(text(dialog()).contains("找不到该车辆的GPS数据"));

		d = locate("沪E33333");
		assertTrue(text(d).contains("当前状态：未开通定位服务"));
		// Refreshing leaves the car unregistered, and the state dialog then offers to enable
		// locating.
		click(d, "刷新状态");
		server();
		d = dialog();
		assertTrue(text(d).contains("当前状态：未开通定位服务"));
		click(d, "开通定位");
		server();
		// Enabling sends the setup SMS to the car's phone; after that the locate dialog reports
		// the service as enabled.
		assertTrue(text(dialog()), text(dialog()).contains("手机号码：13900000003\n定位开通短信已发送。"));
		assertTrue(text(locate("沪E33333")).contains("当前状态：已经开通定位服务"));
	}

	@Test
	public void addEditAndDeleteACar() throws Exception {
		menu(phone, "添加车辆");
		ui_Phone_CarInfo form = start(ui_Phone_CarInfo.class, shadowOf(phone).getNextStartedActivity());
		assertEquals("添加车辆", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		// plate and route come from their pickers (YxdCarNumberInput, YxdCityMultipleSelect)
		((TextView) form.findViewById(R.id.tvCarNumber)).setText("沪H88888");
		((TextView) form.findViewById(R.id.tvPath)).setText("上海,南京");
		((EditText) form.findViewById(R.id.edtDriver)).setText("冯师傅");
		((EditText) form.findViewById(R.id.edtPhone)).setText("13900000008");
		((EditText) form.findViewById(R.id.edtCarLength)).setText("9.6");
		((EditText) form.findViewById(R.id.edtCarTonnage)).setText("20");
		((EditText) form.findViewById(R.id.edtLinkman)).setText("褚经理");
		// In add mode the save button reads "提交"; in edit mode it reads "保存".
		click(form.findViewById(R.id.btnSave), "提交");
		server();
		assertTrue(text(dialog()).contains("恭喜，添加车辆成功！"));
		// A second server() answers the list refetch that follows a successful add.
		server(); // the list is fetched again
		int pos = row(PtPhoneCar.Car, "沪H88888");
		assertTrue(pos >= 0);
		// Continuing to add starts a new form; the contact field is empty again.
		click(dialog(), "继续添加"); // the next car starts without this one's extended data
		assertEquals("", ((EditText) form.findViewById(R.id.edtLinkman)).getText().toString());

		// tapping the middle of the row opens the form with the car and its extended data
		tapRow(list, pos, screenWidth() / 2);
		form = start(ui_Phone_CarInfo.class, shadowOf(phone).getNextStartedActivity());
		// Answers the request for the car's extended data, which fills the contact field.
		server();
		assertEquals("车辆信息", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		assertEquals("褚经理", ((EditText) form.findViewById(R.id.edtLinkman)).getText().toString());
		((EditText) form.findViewById(R.id.edtDriver)).setText("卫师傅");
		click(form.findViewById(R.id.btnSave), "保存");
		server();
		assertEquals("保存车辆信息成功", ShadowToast.getTextOfLatestToast());
		// The saved driver is in the list item at the same index.
		assertEquals("卫师傅", PtPhoneCar.Car.getItem(pos).driver);

		// a car that is no longer listed: the form adds one
		Intent gone = new Intent(phone, ui_Phone_CarInfo.class).putExtra("flags", 1).putExtra("carid", 99999);
		form = start(ui_Phone_CarInfo.class, gone);
		assertEquals("添加车辆", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		assertEquals("提交", ((TextView) form.findViewById(R.id.btnSave)).getText().toString());

		// A long press opens the row menu; deleting asks once more before the request goes out.
		pressRow(list, pos);
		click(dialog(), "删除车辆");
		click(dialog(), "删除");
		server();
		assertEquals("删除车辆成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, row(PtPhoneCar.Car, "沪H88888"));
	}

	@Test
	public void smsThroughTheServerOrTheOwnPhoneAndCallTheDriver() throws Exception {
		// A server SMS costs one point; an SMS sent from the device's own phone costs none, so the
		// balance stays at points - 1.
		int points = PtUser.User.Info.SmsPoint;
		int pos = row(PtPhoneCar.Car, "沪A12345");
		pressRow(list, pos);
		click(dialog(), "发送短信");
		Dialog sms = dialog();
		// The SMS dialog is pre-filled with the car's phone number.
		assertEquals("13900000002", ((TextView) view(sms, R.id.edtPhone)).getText().toString());
		((EditText) view(sms, R.id.edtMsg)).setText("明天八点装货");
		click(sms, "发送");
		server();
		assertEquals("发送信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals(points - 1, PtUser.User.Info.SmsPoint);

		pressRow(list, pos);
		click(dialog(), "发送短信");
		sms = dialog();
		((CheckBox) view(sms, R.id.chkSelfSms)).setChecked(true);
		((EditText) view(sms, R.id.edtMsg)).setText("请回电");
		click(sms, "发送");
		// With the own-phone box checked, the message goes through SmsManager, and Robolectric's
		// ShadowSmsManager records it.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900000002", sent.getDestinationAddress());
		assertEquals("请回电", sent.getText());
		// the sent-report goes back to the screen, an Activity
		assertEquals(ui_Phone.class.getName(), shadowOf(sent.getSentIntent()).getSavedIntent().getComponent().getClassName());
		assertEquals("信息已发送", ShadowToast.getTextOfLatestToast());
		assertEquals(points - 1, PtUser.User.Info.SmsPoint);

		pressRow(list, pos);
		click(dialog(), "拨打电话“13900000002”");
		Intent call = shadowOf(phone).getNextStartedActivity();
		// Calling starts ACTION_CALL with a tel: URI of the car's phone.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());
	}
}
