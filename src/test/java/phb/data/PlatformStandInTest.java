/*
 * Runs the data layer's request objects directly against the stubbed platform through
 * RequestRunner. setUp points RequestRunner at the stub and creates the PtUser and PtCar
 * singletons only if they do not exist yet. Each test logs in first, so later requests carry the
 * session that login records. Helpers build requests as the app does, with callbacks into the
 * singletons, and compute times relative to today so that they line up with the stub's day-based
 * data. Tests then check what the request objects and singletons hold afterwards.
 */
package phb.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import GalviZa.PtRemoteAddr;
import GalviZa.RequestRunner;
import gxt.common.ContextCommon;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.YxdExecuteObj;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import stub.web.Geo;

/**
 * The data layer's own request classes against the platform stand-in (stubs/server), run behind
 * the expiry check by RequestRunner; one test per request family, checking what the app's
 * objects hold afterwards. The figures come from stubs/server/platform-data.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextCommon.class) // the data layer needs no map application
public class PlatformStandInTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		RequestRunner.useStandIn(context);
		// built before the login, as ui_Logon.Init does: their constructors clear the session key;
		// made once, as in the app (a dropped one's finalizer clears the session key at a random
		// time)
		if (PtUser.User == null)
			PtUser.User = new PtUser(context);
		if (PtCar.Car == null)
			PtCar.Car = new PtCar(context);
	}

	/**
	 * User, goods and lbmp requests run under PtUser.User, and car requests under PtCar.Car.
	 */
	private static <T extends YxdExecuteObj> T run(T req) {
		return RequestRunner.run(PtUser.User, req);
	}

	private static <T extends YxdExecuteObj> T runCar(T req) {
		return RequestRunner.run(PtCar.Car, req);
	}

	/** As PtUser.Login builds it, with PtUser.DoLogin as CallBack. */
	private PtUserManage.PtExecLogin login(String name, String password) {
		PtUserManage.PtExecLogin obj = new PtUserManage.PtExecLogin();
		obj.UserName = name;
		obj.Password = password;
		// ComputerID is built from the device MID with an Android: prefix.
		obj.ComputerID = "Android:" + MsgCommon.GetDeviceMID(context);
		obj.CallBack = sender -> PtUser.User.DoLogin(sender);
		return run(obj);
	}

	/** The given hour n days before today. */
	private static Date day(int n, int hour) {
		// Works in local time: day(1, 8), for example, is yesterday at 08:00:00.000. Clearing
		// minute, second and millisecond lets Date equality match report times exactly.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -n);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@Test
	public void loginIssuesTheSessionKeyThatSessionRequestsMustCarry() {
		// A wrong password returns the user-error code and leaves the user logged out.
		PtUserManage.PtExecLogin bad = login("fleet", "654321");
		assertEquals(MsgResponseCode.rq_UesrError.getIndex(), bad.ResultCode);
		assertEquals("用户名或密码错误", bad.ErrorMessage);
		assertFalse(PtUser.User.Logined);

		PtUserManage.PtExecLogin ok = login("fleet", "123456");
		assertTrue(PtUser.User.Logined);
		assertEquals(1001, PtUser.User.Info.UID);
		assertEquals("测试物流", PtUser.User.Info.CorpName);
		assertEquals(40034, PtUser.User.Info.CityCode);
		// The good login's session becomes PtRemoteAddr.SessionKey. The heartbeat below sets no
		// Session and still succeeds, while one given a stale session gets the session-error code.
		assertEquals(ok.Session, PtRemoteAddr.SessionKey);

		PtUserManage.PtExecHeart heart = new PtUserManage.PtExecHeart();
		heart.UserName = "fleet";
		assertTrue(run(heart).IsOK);
		assertEquals("0", heart.ResultContent);
		PtUserManage.PtExecHeart stale = new PtUserManage.PtExecHeart();
		stale.UserName = "fleet";
		stale.Session = "stale";
		assertEquals(MsgResponseCode.rq_SessionError.getIndex(), run(stale).ResultCode);
	}

	@Test
	public void carListFillsTheCarsOfTheUser() {
		login("fleet", "123456");
		PtCarManage.PtExecGpsRefreshCar obj = new PtCarManage.PtExecGpsRefreshCar();
		obj.isCacheWrite = true;
		// DoRefresh fills PtCar.Car.list from the reply; the first car's fields are then checked,
		// with its expiry formatted as a date string.
		obj.CallBack = sender -> PtCar.Car.DoRefresh(sender);
		runCar(obj);
		assertEquals("", obj.ErrorMessage);
		assertEquals(2, PtCar.Car.list.size());
		PtCarBase.CarRec car = PtCar.Car.list.get(0);
		assertEquals("012345678901", car.carKey);
		assertEquals("沪A12345", car.carNumber);
		assertEquals(11, car.groupId);
		assertEquals(80, car.maxSpeed);
		assertEquals("2030-12-31", DateFormat.format("yyyy-MM-dd", car.expirationDate).toString());
		assertEquals(PtCarBase.CarState.cs_Offline, car.carState);
	}

	/** protocol-and-data.md 4.11: an OK reply with an empty body to a request whose reply is cached. */
	@Test
	public void emptyCarListIsNoError() {
		// The empty account has no cars; isCacheWrite sends the empty body down the cache path,
		// and the request must still end OK with an empty list.
		login("empty", "000000");
		PtCarManage.PtExecGpsRefreshCar obj = new PtCarManage.PtExecGpsRefreshCar();
		obj.isCacheWrite = true;
		runCar(obj);
		assertTrue(obj.IsOK);
		assertEquals("", obj.ErrorMessage);
		assertEquals(0, obj.list.size());
	}

	@Test
	public void trackPointsOfADayComeInBothForms() {
		login("fleet", "123456");
		PtCarManage.PtExecGpsGetDatas bin = new PtCarManage.PtExecGpsGetDatas();
		bin.carkey = "012345678901";
		bin.startDate = day(1, 0).getTime();
		// Covers the whole of yesterday, from its midnight to one second before today's midnight.
		bin.endDate = day(0, 0).getTime() - 1000;
		// The binary form reads and writes the cache; the text form below, with offsetMode 1 and
		// its own empty list, must give the same seven points, checked on the last one.
		bin.isCacheRead = bin.isCacheWrite = true;
		runCar(bin);
		assertEquals(7, bin.list.size());
		PtCarBase.CarItem first = bin.list.get(0);
		assertEquals(day(1, 8), first.reportTime);
		assertEquals(31.23, first.latitude, 1e-6);
		assertEquals(121.47, first.longitude, 1e-6);
		assertEquals(80, first.oil);
		assertEquals(60, bin.list.get(1).speeding, 1e-9);

		PtCarManage.PtExecGpsGetDatasForMobile text = new PtCarManage.PtExecGpsGetDatasForMobile();
		text.carkey = bin.carkey;
		text.startDate = bin.startDate;
		text.endDate = bin.endDate;
		text.offsetMode = 1;
		text.list = new ArrayList<>();
		runCar(text);
		assertEquals(7, text.list.size());
		assertEquals(day(1, 18), text.list.get(6).reportTime);
		assertEquals(32.0, text.list.get(6).latitude, 1e-6);
		assertEquals(290, text.list.get(6).heading);
	}

	@Test
	public void mileageReportSumsTheDistanceOfEachDay() {
		login("fleet", "123456");
		PtCarManage.PtExecGpsRefreshCar cars = new PtCarManage.PtExecGpsRefreshCar();
		cars.CallBack = sender -> PtCar.Car.DoRefresh(sender);
		// The car list is loaded first, because the report rows refer to a loaded car record, as
		// d1.car shows.
		runCar(cars);
		PtCarManage.PtExecGpsMileageReport obj = new PtCarManage.PtExecGpsMileageReport();
		obj.carKeys = "012345678901";
		obj.queryMode = 0;
		obj.start = day(2, 0);
		obj.end = day(1, 0);
		obj.list = new ArrayList<>();
		// Two days are queried, giving one row each; row 1 is yesterday, and its sumMileage adds
		// the previous day's 43.4 to its own 163.9, giving 207.3.
		runCar(obj);
		assertEquals(2, obj.list.size());
		PtCarBase.OdographRec d1 = obj.list.get(1);
		assertEquals(163.9, d1.mileage, 1e-9);
		assertEquals(43.4 + 163.9, d1.sumMileage, 1e-9);
		assertEquals(day(1, 8), d1.firstTime);
		assertEquals(day(1, 18), d1.lastTime);
		assertEquals(32.0, d1.lastLat, 1e-6);
		assertEquals("沪A12345", d1.car.carNumber);
	}

	@Test
	public void messageGoesToAnotherUserAndBack() {
		// Each session is kept and passed explicitly, because each login replaces the shared
		// session key.
		String fleet = login("fleet", "123456").Session;
		String u2 = login("u2", "654321").Session;
		send("fleet", fleet, "u2", "明天八点到货");

		PtUserManage.PtExecHeart heart = new PtUserManage.PtExecHeart();
		heart.UserName = "u2";
		heart.Session = u2;
		// With one message waiting for u2, the heartbeat's ResultContent is 1 instead of 0.
		assertEquals("1", run(heart).ResultContent);
		PtChatData.MsgRec got = receive("u2", u2, "fleet");
		assertEquals("明天八点到货", got.msg);
		assertEquals(0, got.wp);
		assertTrue(got.isrecv);

		send("u2", u2, "fleet", "收到");
		assertEquals("收到", receive("fleet", fleet, "u2").msg);
	}

	private void send(String from, String session, String to, String text) {
		PtUserManage.PtExecSendMsg obj = new PtUserManage.PtExecSendMsg();
		obj.UserName = from;
		obj.Session = session;
		obj.toUserName = to;
		obj.msg = text;
		run(obj);
		assertTrue(obj.ErrorMessage, obj.IsOK);
	}

	/** As PtUser.GetMsg: the reply goes into the user's chat store. */
	private PtChatData.MsgRec receive(String user, String session, String from) {
		// A fresh chat store for the receiving user makes the message found at index 0 the one
		// just received.
		PtChatData.chat = new PtChatData(context, user);
		PtUserManage.PtExecGetMsg obj = new PtUserManage.PtExecGetMsg();
		obj.UserName = user;
		obj.Session = session;
		run(obj);
		assertEquals(1, obj.recvCount);
		return PtChatData.chat.getValue(from, PtChatData.UserType.ut_User).list.get(0);
	}

	@Test
	public void goodsAreAddedListedAndDeleted() {
		login("fleet", "123456");
		PtGoods.GoodsRec rec = new PtGoods.GoodsRec();
		rec.billnum = "HY0100";
		rec.owner = "Zhang";
		rec.phone = "13800000000";
		rec.name = "steel";
		rec.type = 1;
		rec.carNumber = "A12345";
		rec.carKey = "012345678901";
		rec.start = "Shanghai";
		rec.end = "Beijing";
		rec.wantday = 3;
		PtGoodsManage.PtExecGoodsAdd add = new PtGoodsManage.PtExecGoodsAdd();
		add.value = rec;
		// Sent compressed. The list then holds two existing goods plus this one at index 2, whose
		// unset driver comes back as an empty string; deleting it brings the count back to 2.
		add.ZlibParam = true;
		assertTrue(run(add).IsOK);

		PtGoodsManage.PtExecGoodsGetList list = new PtGoodsManage.PtExecGoodsGetList();
		run(list);
		assertEquals(3, list.list.size());
		PtGoods.GoodsRec got = list.list.get(2);
		assertEquals("HY0100", got.billnum);
		assertEquals("steel", got.name);
		assertEquals("Beijing", got.end);
		assertEquals("", got.driver);
		assertEquals(3, got.wantday);

		PtGoodsManage.PtExecGoodsDelete del = new PtGoodsManage.PtExecGoodsDelete();
		del.value = got;
		assertTrue(run(del).IsOK);
		assertEquals(2, run(new PtGoodsManage.PtExecGoodsGetList()).list.size());
	}

	@Test
	public void lbmpListAndMapLocateSpendALocatePoint() {
		// LocPoint from the login is the balance before locating. Map locate spends one point and
		// fills the car's position with the same Geo.address value the stub computes.
		int points = login("fleet", "123456").Info.LocPoint;
		PtLbmpManage.PtExecLbmpGetList list = new PtLbmpManage.PtExecLbmpGetList();
		list.objtype = PtLbmp.LBSObjectType.otPrivate;
		list.count = 18;
		run(list);
		assertEquals(2, list.maxCount);
		PtLbmp.LbmpCarRec car = list.list.get(1);
		assertEquals("沪C11111", car.name);
		assertEquals("13900000001", car.phone);

		PtLbmpManage.PtExecLbmpMapLoc loc = new PtLbmpManage.PtExecLbmpMapLoc();
		loc.car = car;
		run(loc);
		assertTrue(loc.ErrorMessage, loc.IsOK);
		assertEquals(31.3, car.latitude, 1e-6);
		assertNotNull(car.lastLocateTime);
		assertEquals(Geo.address(31.3, 121.5), car.position);
		assertEquals(points - 1, loc.locatePoint);
	}
}
