package phb.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GalviZa.MsgRequest;
import gxt.common.ContextCommon;
import gxt.common.MsgStream;

import java.util.Calendar;

/** What the car requests put on the wire (protocol-and-data.md §4.6-4.8). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextCommon.class)
public class PtCarManageTest {

	private static MsgRequest send(phb.common.PtSessionRequest req) {
		MsgRequest m = new MsgRequest();
		req.Session = "s";
		req.SetRequestValue(m);
		return m;
	}

	/** The record the car form saves reads back with its state, and a retry sends it unchanged. */
	@Test
	public void savedCarRecordReadsBackAsWrittenAndARetrySendsTheSamePassword() throws Exception {
		PtCarBase.CarRec car = new PtCarBase.CarRec();
		car.id = 101;
		car.carKey = "012345678901";
		car.devPwd = "123456";
		PtCarManage.PtExecGpsUpdateCar req = new PtCarManage.PtExecGpsUpdateCar();
		req.car = car;
		String first = send(req).RequestParam;
		assertEquals(first, send(req).RequestParam);
		assertEquals("123456", car.devPwd);

		for (PtCarBase.CarState state : PtCarBase.CarState.values()) {
			car.carState = state;
			MsgStream s = new MsgStream();
			s.setBytes(car.getData());
			s.position = 0;
			PtCarBase.CarRec back = new PtCarBase.CarRec();
			new PtCarManage.PtCarStreamReader().ReadCarRec(back, s, true);
			assertEquals(state, back.carState);
		}
	}

	/** Track requests send midnight as 00:00:00 of its day (kk would write 24:00:00). */
	@Test
	public void trackRequestsSendMidnightAsHourZero() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 5);
		PtCarManage.PtExecGpsGetDatasForMobile mobile = new PtCarManage.PtExecGpsGetDatasForMobile();
		mobile.carkey = "012345678901";
		mobile.startDate = c.getTimeInMillis();
		mobile.endDate = c.getTimeInMillis() + 86399000L;
		mobile.offsetMode = 1;
		assertEquals("012345678901\r\n2024-03-05 00:00:00\r\n2024-03-05 23:59:59\n1", send(mobile).RequestParam);
		PtCarManage.PtExecGpsGetDatas bin = new PtCarManage.PtExecGpsGetDatas();
		bin.carkey = mobile.carkey;
		bin.startDate = mobile.startDate;
		bin.endDate = mobile.endDate;
		assertEquals("012345678901\r\n2024-03-05 00:00:00\r\n2024-03-05 23:59:59", send(bin).RequestParam);
	}
}
