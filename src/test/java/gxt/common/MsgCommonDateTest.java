package gxt.common;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** The Delphi date conversions behind every request's Time and every binary date (native replacement). */
public class MsgCommonDateTest {
	private static long localMillis(int y, int m, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min, s);
		return c.getTimeInMillis();
	}

	@Test
	public void requestTimeIsTheLocalWallClockInUnixSeconds() {
		long t = MsgCommon.DateToUnixInt(localMillis(2024, 3, 5, 0, 7, 8));
		assertEquals(LocalDateTime.of(2024, 3, 5, 0, 7, 8).toEpochSecond(ZoneOffset.UTC), t);
	}

	@Test
	public void pascalDateTimeCountsDaysFrom1899AndRoundTrips() throws Exception {
		assertEquals(45356.5, MsgCommon.DateToPascalDateTime(2024, 3, 5, 12, 0, 0, 0), 1e-9);
		long millis = localMillis(2023, 12, 31, 23, 59, 58);
		assertEquals(new Date(millis), MsgCommon.PascalDateTimeToDate(MsgCommon.DateToPascalDateTime(millis)));
		assertEquals(new Date(millis), MsgCommon.UnixIntToDate(MsgCommon.DateToUnixInt(millis)));
	}
}
