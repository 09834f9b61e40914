/*
 * Checks the LBMP request classes in PtLbmpManage from both ends: the RequestType and the
 * CRLF-separated RequestParam that each one puts in a MsgRequest, and what ProcResponse makes of
 * reply frames built here. Reply writes a binary body with MsgBase's writers and wraps it, or a
 * GB2312 text, in a frame that MsgResponse.Load reads back, so the requests decode it as they
 * would a received reply. Failing or short replies are checked to leave IsOK false and to keep
 * earlier values.
 */
package phb.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import GalviZa.MsgRequest;
import GalviZa.MsgResponse;

import gxt.common.MsgCommon;
import gxt.common.MsgStream;

import java.nio.charset.Charset;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The LBMP requests' parameters and the replies they read, as the platform sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PtLbmpManageTest {
	/** Builds a reply frame with MsgBase's writers. */
	static class Reply extends MsgResponse {
		/**
		 * Body bytes collected by the chained writers; ok() wraps them in a frame.
		 */
		final MsgStream body = new MsgStream();

		Reply i32(int v) {
			WriteInt(body, v);
			return this;
		}

		Reply u8(int v) {
			WriteByte(body, (byte) v);
			return this;
		}

		Reply f64(double v) {
			WriteDouble(body, v);
			return this;
		}

		Reply text(String... v) {
			for (String t : v)
				WriteText(body, t);
			return this;
		}

		/** A car record: ids, place, state, times, 13 texts, then the extension block when given. */
		Reply car(int id, String name, String phone, Date located, String remark) {
			// Fixed numeric fields after the id, including the city code 40034 and state code 3,
			// which the list test expects to read back as lssReged.
			i32(id).i32(7).f64(31.25).f64(121.5).i32(0).i32(40034).i32(3);
			// The locate time as a Pascal date double, then a zero date, which the list test
			// expects to come back as a null createDate.
			f64(MsgCommon.DateToPascalDateTime(located)).f64(0);
			// Thirteen texts: the name is sixth, the path eighth, the phone tenth and the position
			// last; nulls are written as they are given.
			text("9.6", null, null, "30", null, name, "厢式", "上海,北京", "张三", phone, null, null, "浦东");
			// A 0 flag byte ends the record with no extension block, so the reader leaves more
			// null.
			if (remark == null)
				return u8(0);
			// Extension block: flag 1, seven texts with Address first and DriverTel last, then a
			// byte 1 read as DriverXB, nine texts ending with Linkman, a 0 byte and four texts led
			// by Remark.
			u8(1).text("上海浦东", null, null, null, null, null, "13911112222").u8(1);
			return text(null, null, null, null, null, null, null, null, "李四").u8(0).text(remark, null, null, null);
		}

		/**
		 * Frame layout: a header word, the result code, a false flag and the body length, then the
		 * body; it is rewound and read by MsgResponse.Load.
		 */
		MsgResponse frame(int code, byte[] b) {
			MsgStream f = new MsgStream();
			WriteWord(f, (short) 0x5688);
			WriteInt(f, code);
			WriteBoolean(f, false);
			// A null body is written as length 0 with no bytes.
			WriteInt(f, b == null ? 0 : b.length);
			if (b != null)
				f.Write(b, b.length);
			f.position = 0;
			MsgResponse r = new MsgResponse();
			r.Load(f);
			return r;
		}

		MsgResponse ok() {
			// Result code 1 is what these tests send for success.
			return frame(1, body.getBytes());
		}

		/**
		 * Text replies are encoded in GB2312, so the Chinese and numeric lines read back as
		 * written.
		 */
		MsgResponse ok(String text) {
			return frame(1, text.getBytes(Charset.forName("GB2312")));
		}
	}

	/**
	 * Fills a new MsgRequest from the request without setting a session and returns it; the tests
	 * compare only the type and the parameters.
	 */
	static MsgRequest request(phb.common.PtSessionRequest r) {
		MsgRequest req = new MsgRequest();
		r.SetRequestValue(req);
		return req;
	}

	@Test
	public void listRequestCarriesWindowCitiesAndFilterAndReadsThePage() throws Exception {
		PtLbmpManage.PtExecLbmpGetList obj = new PtLbmpManage.PtExecLbmpGetList();
		obj.objtype = PtLbmp.LBSObjectType.otShare;
		// start and count are both 18, so the request asks for a page of 18 rows starting at row
		// 18.
		obj.start = 18;
		obj.count = 18;
		obj.citycodes = new int[] { 40001, 40034 };
		obj.sortcolumn = "name";
		PtLbmp.LbmpCarRec filter = new PtLbmp.LbmpCarRec();
		filter.name = "沪A";
		filter.stateCode = 3;
		// The CRLF inside the path is expected to go out as two spaces, so it cannot split the
		// line-separated parameters.
		filter.path = "上海,\r\n北京";
		obj.filter = filter;
		MsgRequest req = request(obj);
		assertEquals(300, req.RequestType);
		// After start, count and the sort column come the city codes joined with commas, then the
		// filter's fields, with the state code, the name and the path with its line break turned
		// into spaces.
		assertEquals("1\r\n18\r\n18\r\nname\r\n1\r\n40001,40034\r\n1\r\n"
				+ "0\r\n0\r\n0\r\n3\r\n沪A\r\n\r\n\r\n\r\n\r\n\r\n\r\n上海,  北京\r\n\r\n\r\n\r\n\r\n\r\n0\r\n", req.RequestParam);

		// A fixed instant, compared exactly after its round trip through the Pascal date double.
		Date t = new Date(1704135845000L);
		Reply r = new Reply();
		// List reply: a 1 byte, a total of 40, a record count of 2, then two records without
		// extension blocks.
		r.u8(1).i32(40).i32(2).car(101, "沪A12345", "13800000000", t, null).car(102, "沪A54321", null, t, null);
		obj.ProcResponse(r.ok());
		assertTrue(obj.IsOK);
		assertEquals(40, obj.maxCount);
		// count is overwritten with the number of records read, while maxCount keeps the total of
		// 40.
		assertEquals(2, obj.count);
		PtLbmp.LbmpCarRec a = obj.list.get(0), b = obj.list.get(1);
		assertEquals("沪A12345", a.name);
		assertEquals("上海,北京", a.path);
		assertEquals(t, a.lastLocateTime);
		assertNull(a.createDate);
		assertNull(a.more);
		assertEquals(PtLbmp.LbmpState.lssReged, a.state());
		assertEquals(102, b.id);
		// The null phone written in the reply reads back as null.
		assertNull(b.phone);

		// A cut reply fails the request, so PtLbmp leaves its list alone.
		Reply cut = new Reply();
		// After the first record there is only an int 5 where the second should be, too short to
		// read as a car.
		cut.u8(1).i32(40).i32(2).car(101, "沪A12345", "13800000000", t, null).i32(5);
		obj.ProcResponse(cut.ok());
		assertFalse(obj.IsOK);
	}

	@Test
	public void carRequestsSendTheRecordAndReadTheirReplies() throws Exception {
		PtLbmp.LbmpCarRec car = new PtLbmp.LbmpCarRec();
		car.uid = -1;
		car.name = "沪A12345";
		car.phone = "13800000000";
		car.driver = "张三";
		PtLbmpManage.PtExecLbmpMapLoc loc = new PtLbmpManage.PtExecLbmpMapLoc();
		loc.car = car;
		loc.ObjType = PtLbmp.LBSObjectType.otWebShare;
		MsgRequest req = request(loc);
		assertEquals(307, req.RequestType);
		// Unset fields go out as empty lines between the fixed numeric lines, the name, the driver
		// and the phone.
		assertEquals("2\r\n0\r\n-1\r\n0\r\n0\r\n沪A12345\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n张三\r\n13800000000\r\n\r\n\r\n\r\n0\r\n",
				req.RequestParam);
		// A reply short of the five lines fails, so no screen reads a missing locate time.
		loc.ProcResponse(new Reply().ok("31.23456\r\n121.45678"));
		assertFalse(loc.IsOK);

		PtLbmpManage.PtExecLbmpGpsLoc gps = new PtLbmpManage.PtExecLbmpGpsLoc();
		gps.car = car;
		// Two coordinates and a time with no address line, so address stays null.
		gps.ProcResponse(new Reply().ok("39.9\r\n116.4\r\n2024-01-02 03:04:05"));
		assertEquals(116.4, gps.gpsrec.longitude, 1e-9);
		assertNull(gps.address);

		PtLbmpManage.PtExecLbmpOpenLoc open = new PtLbmpManage.PtExecLbmpOpenLoc();
		open.car = car;
		assertEquals(305, request(open).RequestType);
		// The reply's single number becomes the car's state code, and 2 reads back as lssPending.
		open.ProcResponse(new Reply().ok("2"));
		assertEquals(PtLbmp.LbmpState.lssPending, car.state());

		// The extension block comes with the record and lands in the caller's car.
		car.id = 101;
		PtLbmpManage.PtExecLbmpGetCarEx ex = new PtLbmpManage.PtExecLbmpGetCarEx();
		ex.car = car;
		ex.ProcResponse(new Reply().car(101, "沪A12345", "13800000000", new Date(), "要~冷链").ok());
		assertTrue(ex.IsOK);
		// position comes from the record's last text, and the extension fields fill car.more on
		// the same object that was passed in.
		assertEquals("浦东", car.position);
		assertEquals("上海浦东", car.more.Address);
		assertEquals("13911112222", car.more.DriverTel);
		assertEquals(1, car.more.DriverXB);
		assertEquals("李四", car.more.Linkman);
		assertEquals("要~冷链", car.more.Remark);

		PtLbmpManage.PtExecLbmpAddCar add = new PtLbmpManage.PtExecLbmpAddCar();
		add.car = new PtLbmp.LbmpCarRec();
		assertEquals(302, request(add).RequestType);
		// The number in an add reply is the new record's id, written into add.car.
		add.ProcResponse(new Reply().ok("55"));
		assertEquals(55, add.car.id);
		PtLbmpManage.PtExecLbmpUpdateCar upd = new PtLbmpManage.PtExecLbmpUpdateCar();
		upd.car = add.car;
		assertEquals(303, request(upd).RequestType);
	}

	@Test
	public void deleteAndSmsReadTheirNumbers() {
		PtLbmpManage.PtExecLbmpDeleteCar del = new PtLbmpManage.PtExecLbmpDeleteCar();
		del.CarIDs = new int[] { 3, 5, 7 };
		// A leading 0 line, then the ids joined by commas.
		assertEquals("0\r\n3,5,7\r\n", request(del).RequestParam);
		// The reply lists the ids actually deleted; 5 is absent, so Deleteds holds only 3 and 7.
		del.ProcResponse(new Reply().ok("3,7"));
		assertArrayEquals(new int[] { 3, 7 }, del.Deleteds);

		PtLbmpManage.PtExecLbmpSendSms sms = new PtLbmpManage.PtExecLbmpSendSms();
		sms.smsPoint = 12;
		sms.phones = new String[] { "13800000000", "13900000000" };
		sms.msg = "明天\r\n到货";
		MsgRequest req = request(sms);
		assertEquals(311, req.RequestType);
		// Phones are joined by commas, and the message keeps its own line breaks, unlike the path
		// in the list filter.
		assertEquals("13800000000,13900000000\r\n明天\r\n到货", req.RequestParam);
		// Code -1 with a text body is a failure, so smsPoint keeps 12; the OK reply that follows
		// replaces it with 10.
		sms.ProcResponse(new Reply().frame(-1, "余额不足".getBytes(Charset.forName("GB2312"))));
		assertEquals(12, sms.smsPoint);
		sms.ProcResponse(new Reply().ok("10"));
		assertEquals(10, sms.smsPoint);
	}
}
