/*
 * Builds and reads the messages of the car-management requests. Each request class fills a
 * MsgRequest in SetRequestValue with CRLF-separated parameter lines made by line, objLine and
 * carLines. It then reads its MsgResponse in ProcResponse, either as CRLF text lines or as a
 * binary record stream read by PtLbmpStreamReader. Results are written back into the request's own
 * fields and, for single-car requests, into the car passed in. IsOK from PtSessionRequest is
 * checked before any reply is parsed, and it is set to false when the reply is too short or cannot
 * be read.
 */
package phb.data;

import GalviZa.MsgRequest;
import GalviZa.MsgRequestType;
import GalviZa.MsgResponse;

import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phb.common.PtSessionRequest;

public class PtLbmpManage {

	/**
	 * One parameter line: null gives an empty line, and CR and LF inside a value become spaces so
	 * the value cannot split into extra lines and shift every later field; e.g. "a\nb" gives "a
	 * b\r\n".
	 */
	private static String line(Object v) {
		return v == null ? "\r\n" : v.toString().replace('\r', ' ').replace('\n', ' ') + "\r\n";
	}

	/**
	 * A null type goes out as -1, otherwise as the type's index.
	 */
	private static String objLine(PtLbmp.LBSObjectType t) {
		return line(t == null ? -1 : t.getIndex());
	}

	//车辆记录的参数行: 基本字段, 然后扩展标志及扩展字段
	static String carLines(PtLbmp.LbmpCarRec c) {
		// Field order is the wire order: the receiver counts lines, so adding or moving a field
		// here shifts every later line.
		StringBuilder s = new StringBuilder();
		for (Object v : new Object[] { c.id, c.uid, c.cityCode, c.stateCode, c.name, c.carType, c.length, c.cheKuan,
				c.cheGao, c.duWei, c.rongJi, c.path, c.driver, c.phone, c.username, c.usercompany, c.position })
			s.append(line(v));
		PtLbmp.LbmpCarMoreRec m = c.more;
		// Flag line: 0 when there is no extension record, 1 when the 22 extension lines follow it.
		s.append(line(m == null ? 0 : 1));
		if (m != null)
			for (Object v : new Object[] { m.Address, m.BaoXianKaHao, m.CheJiaHaoMa, m.DriverAddr, m.DriverIDCard,
					m.DriverOtherTel, m.DriverTel, m.DriverXB, m.FDJH, m.HuoYunZhuangTai, m.JiaShiZhiZhao, m.LinkAddr,
					m.LinkIDCard, m.LinkOtherTel, m.LinkPhone, m.LinkTel, m.Linkman, m.LinkmanXB, m.Remark, m.UserPhone,
					m.UserTel, m.YunYingZhengShu })
				s.append(line(v));
		return s.toString();
	}

	//读取二进制车辆记录
	public static class PtLbmpStreamReader extends MsgBase {
		/**
		 * Load and Save are empty: the class is used only for its typed read helpers on a stream
		 * passed in.
		 */
		@Override
		public void Load(MsgStream avIn) {
		}

		@Override
		public void Save(MsgStream avOut) {
		}

		/**
		 * Dates come as a double; values below 1, such as 0, mean no date and give null.
		 */
		private Date readDate(MsgStream avIn) throws IOException, ParseException {
			double d = ReadDouble(avIn);
			return d < 1 ? null : MsgCommon.PascalDateTimeToDate(d);
		}

		/**
		 * Reads one record strictly in this binary order, which differs from the text order of
		 * carLines; each read advances the stream, so one missing or extra read misaligns every
		 * later field. Latitude, longitude, autoLocId and both dates are read here but never sent
		 * by carLines.
		 */
		public PtLbmp.LbmpCarRec ReadCarRec(MsgStream avIn) throws IOException, ParseException {
			PtLbmp.LbmpCarRec c = new PtLbmp.LbmpCarRec();
			c.id = ReadInt(avIn);
			c.uid = ReadInt(avIn);
			c.latitude = ReadDouble(avIn);
			c.longitude = ReadDouble(avIn);
			c.autoLocId = ReadInt(avIn);
			c.cityCode = ReadInt(avIn);
			c.stateCode = ReadInt(avIn);
			c.lastLocateTime = readDate(avIn);
			c.createDate = readDate(avIn);
			c.length = ReadText(avIn);
			c.cheKuan = ReadText(avIn);
			c.cheGao = ReadText(avIn);
			c.duWei = ReadText(avIn);
			c.rongJi = ReadText(avIn);
			c.name = ReadText(avIn);
			c.carType = ReadText(avIn);
			c.path = ReadText(avIn);
			c.driver = ReadText(avIn);
			c.phone = ReadText(avIn);
			c.username = ReadText(avIn);
			c.usercompany = ReadText(avIn);
			c.position = ReadText(avIn);
			// The extension block is present only when this byte is 1; any other value leaves more
			// null.
			if (ReadByte(avIn) == 1) {
				PtLbmp.LbmpCarMoreRec m = c.more = new PtLbmp.LbmpCarMoreRec();
				m.Address = ReadText(avIn);
				m.BaoXianKaHao = ReadText(avIn);
				m.CheJiaHaoMa = ReadText(avIn);
				m.DriverAddr = ReadText(avIn);
				m.DriverIDCard = ReadText(avIn);
				m.DriverOtherTel = ReadText(avIn);
				m.DriverTel = ReadText(avIn);
				// DriverXB and LinkmanXB are single bytes, not text.
				m.DriverXB = ReadByte(avIn);
				m.FDJH = ReadText(avIn);
				m.HuoYunZhuangTai = ReadText(avIn);
				m.JiaShiZhiZhao = ReadText(avIn);
				m.LinkAddr = ReadText(avIn);
				m.LinkIDCard = ReadText(avIn);
				m.LinkOtherTel = ReadText(avIn);
				m.LinkPhone = ReadText(avIn);
				m.LinkTel = ReadText(avIn);
				m.Linkman = ReadText(avIn);
				m.LinkmanXB = ReadByte(avIn);
				m.Remark = ReadText(avIn);
				m.UserPhone = ReadText(avIn);
				m.UserTel = ReadText(avIn);
				m.YunYingZhengShu = ReadText(avIn);
			}
			return c;
		}

		/**
		 * A list: u8 1, i32 server total, i32 number of records, then the records. Returns the total.
		 */
		public int ReadList(MsgStream avIn, List<PtLbmp.LbmpCarRec> list) throws IOException, ParseException {
			// The list must start with marker 1; anything else fails the read.
			if (ReadByte(avIn) != 1)
				throw new IOException();
			int total = ReadInt(avIn);
			// The count is read once, so zero or a negative count adds nothing; records are
			// appended, so the caller empties the list first.
			for (int i = ReadInt(avIn); i > 0; i--)
				list.add(ReadCarRec(avIn));
			return total;
		}
	}

	/**
	 * Wraps the reply's result bytes; position is reset to 0 so reading starts at the first byte.
	 */
	private static MsgStream resultStream(MsgResponse avResponse) throws IOException {
		MsgStream ms = new MsgStream();
		ms.setBytes(avResponse.getResultBytes());
		ms.position = 0;
		return ms;
	}

	//取车辆列表
	public static class PtExecLbmpGetList extends PtSessionRequest {
		/**
		 * Paging: start and count are sent; after a reply, count holds the number of records
		 * received and maxCount the server's total.
		 */
		public int start = 0;
		public int count = 0;
		public int maxCount = 0;
		public PtLbmp.LbmpCarRec filter = null;
		public PtLbmp.LBSObjectType objtype = PtLbmp.LBSObjectType.otPrivate;
		/**
		 * City codes go out as one comma-joined line, e.g. {1, 2, 3} gives "1,2,3"; null gives an
		 * empty line.
		 */
		public int[] citycodes = null;
		public String sortcolumn = null;
		public boolean desc = true;
		public List<PtLbmp.LbmpCarRec> list = new ArrayList<PtLbmp.LbmpCarRec>();

		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_LBMP_Car_GetList.getIndex();
			StringBuilder cs = new StringBuilder();
			for (int i = 0; citycodes != null && i < citycodes.length; i++)
				cs.append(i > 0 ? "," : "").append(citycodes[i]);
			// Parameter lines: object type, start, count, sort column (null gives an empty line),
			// 1 or 0 for descending, city codes, then 0, or 1 followed by the filter's car lines.
			avRequest.RequestParam = objLine(objtype) + line(start) + line(count) + line(sortcolumn)
					+ line(desc ? 1 : 0) + line(cs) + (filter == null ? line(0) : line(1) + carLines(filter));
			avRequest.Zlib = true; // see PtLbmpCarRequest
		}

		// A reply that cannot be read counts as failed, so the caller's list is left as it was.
		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// The list is emptied before the status check, so after a failed or unreadable reply
			// it is empty.
			list.clear();
			if (!IsOK)
				return;
			try {
				// The binary reply gives the server total, kept as maxCount, while its records
				// fill list.
				maxCount = new PtLbmpStreamReader().ReadList(resultStream(avResponse), list);
				count = list.size();
			} catch (Exception e) {
				list.clear();
				IsOK = false;
			}
		}
	}

	/**
	 * A request about one car: the object type line, then the car's record lines.
	 */
	public static abstract class PtLbmpCarRequest extends PtSessionRequest {
		/**
		 * Must be set before sending: carLines reads its fields, and the reply handlers write into
		 * it.
		 */
		public PtLbmp.LbmpCarRec car = null;
		public PtLbmp.LBSObjectType ObjType = PtLbmp.LBSObjectType.otPrivate;

		protected abstract MsgRequestType getRequestType();

		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = getRequestType().getIndex();
			avRequest.RequestParam = objLine(ObjType) + carLines(car);
			// Always compressed, as the mileage report is: only the zlib form carries Chinese text
			// (plates, names) as GB2312; an uncompressed parameter goes out as ISO-8859-1.
			avRequest.Zlib = true;
		}

		/** The reply's CRLF lines when it is OK and has at least n lines; otherwise the request fails. */
		protected String[] lines(MsgResponse avResponse, int n) {
			// split drops trailing empty strings, so empty last lines do not count towards n:
			// "1\r\n\r\n" gives one line, which fails lines(r, 2).
			String[] s = IsOK && avResponse.ResultContent != null ? avResponse.ResultContent.split("\r\n") : null;
			if (s == null || s.length < n) {
				IsOK = false;
				return null;
			}
			return s;
		}
	}

	//取车辆扩展信息
	public static class PtExecLbmpGetCarEx extends PtLbmpCarRequest {
		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_GetEx;
		}

		// Reply: one binary record with its extension block; it is copied into car.
		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (!IsOK)
				return;
			try {
				// The record is read in full before clone runs, so a read failure leaves car as it
				// was.
				car.clone(new PtLbmpStreamReader().ReadCarRec(resultStream(avResponse)));
			} catch (Exception e) {
				IsOK = false;
			}
		}
	}

	//添加车辆
	public static class PtExecLbmpAddCar extends PtLbmpCarRequest {
		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_Add;
		}

		// Reply: the new car id, taken only for a car without one.
		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// PtExecLbmpUpdateCar inherits this handler, so an update of a car that has an id
			// keeps it; for a new car, a reply that does not parse sets the id to 0.
			if (IsOK && car.id < 1 && avResponse.ResultContent != null)
				car.id = MsgCommon.strToInt(avResponse.ResultContent.trim(), 0);
		}
	}

	//修改车辆
	public static class PtExecLbmpUpdateCar extends PtExecLbmpAddCar {
		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_Update;
		}
	}

	//删除车辆
	public static class PtExecLbmpDeleteCar extends PtSessionRequest {
		/**
		 * Sent as one comma-joined line; must be non-null when the request is built.
		 */
		public int[] CarIDs = null;
		public int[] Deleteds = null;
		public PtLbmp.LBSObjectType ObjType = PtLbmp.LBSObjectType.otPrivate;

		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_LBMP_Car_Delete.getIndex();
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < CarIDs.length; i++)
				s.append(i > 0 ? "," : "").append(CarIDs[i]);
			avRequest.RequestParam = objLine(ObjType) + line(s);
		}

		// Reply: the ids the server deleted, separated by commas.
		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (!IsOK)
				return;
			// An empty or missing body gives an empty Deleteds; entries are trimmed and any that
			// does not parse becomes 0, e.g. " 3, x " gives {3, 0}.
			String body = avResponse.ResultContent == null ? "" : avResponse.ResultContent.trim();
			String[] s = body.length() == 0 ? new String[0] : body.split(",");
			Deleteds = new int[s.length];
			for (int i = 0; i < s.length; i++)
				Deleteds[i] = MsgCommon.strToInt(s[i].trim(), 0);
		}
	}

	//开通定位: 回复新的报备状态
	public static class PtExecLbmpOpenLoc extends PtLbmpCarRequest {
		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_SvrReg;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// Only the first line is read; if it does not parse, the old state code is kept.
			// PtExecLbmpGetState uses this same handler.
			String[] s = lines(avResponse, 1);
			if (s != null)
				car.stateCode = MsgCommon.strToInt(s[0].trim(), car.stateCode);
		}
	}

	//刷新报备状态
	public static class PtExecLbmpGetState extends PtExecLbmpOpenLoc {
		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_SvrGetState;
		}
	}

	//地图定位: 回复 纬度, 经度, 定位时间, 位置, 剩余定位点数
	public static class PtExecLbmpMapLoc extends PtLbmpCarRequest {
		public double latitude = 0;
		public double longitude = 0;
		public int locatePoint = 0;

		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_SvrMapLoc;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// Needs five lines: latitude, longitude, time, position, points. A coordinate that
			// does not parse becomes 0, and results go both into these fields and into car.
			String[] s = lines(avResponse, 5);
			if (s == null)
				return;
			car.latitude = latitude = MsgCommon.strToDouble(s[0], 0);
			car.longitude = longitude = MsgCommon.strToDouble(s[1], 0);
			car.lastLocateTime = MsgCommon.StrToDate(s[2], MsgCommon.JAVADATETIMEFORMATEX);
			car.position = s[3];
			locatePoint = MsgCommon.strToInt(s[4].trim(), 0);
		}
	}

	//城市定位: 回复 位置, 剩余定位点数
	public static class PtExecLbmpCityLoc extends PtLbmpCarRequest {
		public String position = null;
		public int locatePoint = 0;

		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_SvrCityLoc;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// Needs two lines: position, then remaining points; the position goes both to the
			// field and to car.
			String[] s = lines(avResponse, 2);
			if (s == null)
				return;
			car.position = position = s[0];
			locatePoint = MsgCommon.strToInt(s[1].trim(), 0);
		}
	}

	//GPS定位: 回复 纬度, 经度, 上报时间[, 地址]
	public static class PtExecLbmpGpsLoc extends PtLbmpCarRequest {
		public PtCarBase.CarItem gpsrec = null;
		public String address = null;

		@Override
		protected MsgRequestType getRequestType() {
			return MsgRequestType.cs_LBMP_Car_SvrGpsLoc;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// Needs at least three lines, and a fourth, when present, is the address; the result
			// goes into a new gpsrec, and car is not changed.
			String[] s = lines(avResponse, 3);
			if (s == null)
				return;
			gpsrec = new PtCarBase.CarItem();
			gpsrec.latitude = MsgCommon.strToDouble(s[0], 0);
			gpsrec.longitude = MsgCommon.strToDouble(s[1], 0);
			gpsrec.reportTime = MsgCommon.StrToDate(s[2], MsgCommon.JAVADATETIMEFORMATEX);
			address = s.length > 3 ? s[3] : null;
		}
	}

	//发送短信: 回复剩余短信点数
	public static class PtExecLbmpSendSms extends PtSessionRequest {
		/**
		 * Must be non-null; the numbers go out as one comma-joined line.
		 */
		public String[] phones = null;
		public String msg = null;
		// Starts at the current balance: PtLbmp copies it back even when the request fails.
		public int smsPoint = PtUser.User == null || PtUser.User.Info == null ? 0 : PtUser.User.Info.SmsPoint;

		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_LBMP_Car_SvrSendSms.getIndex();
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < phones.length; i++)
				s.append(i > 0 ? "," : "").append(phones[i]);
			// msg is added as it is, not through line, so its own line breaks stay; it is the last
			// field, so nothing after it shifts.
			avRequest.RequestParam = line(s) + msg;
			avRequest.Zlib = true; // see PtLbmpCarRequest
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			// A reply that does not parse keeps the previous balance.
			if (IsOK && avResponse.ResultContent != null)
				smsPoint = MsgCommon.strToInt(avResponse.ResultContent.trim(), smsPoint);
		}
	}
}
