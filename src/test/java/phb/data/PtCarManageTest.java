/*
 * Checks two things about a car record: serialising an update request twice with the same record
 * gives identical parameters and leaves the record's device password as it was set, and every
 * CarState value survives a round trip through CarRec.getData and PtCarStreamReader.ReadCarRec.
 */
package phb.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GalviZa.MsgRequest;
import gxt.common.ContextCommon;
import gxt.common.MsgStream;

/** What the car form's requests put on the wire (protocol-and-data.md §4.7-4.8). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextCommon.class)
public class PtCarManageTest {

	/**
	 * Sets a fixed session on the request before serialising it, so two calls with the same
	 * request can differ only through the request's own fields, and returns the filled MsgRequest.
	 */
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
		// The first serialisation is kept, so the second call on the same request can be compared
		// with it string for string.
		String first = send(req).RequestParam;
		assertEquals(first, send(req).RequestParam);
		assertEquals("123456", car.devPwd);

		for (PtCarBase.CarState state : PtCarBase.CarState.values()) {
			car.carState = state;
			MsgStream s = new MsgStream();
			s.setBytes(car.getData());
			// The stream is rewound after being filled, so the reader starts at the record's first
			// byte.
			s.position = 0;
			PtCarBase.CarRec back = new PtCarBase.CarRec();
			new PtCarManage.PtCarStreamReader().ReadCarRec(back, s, true);
			assertEquals(state, back.carState);
		}
	}
}
