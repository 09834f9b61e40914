/*
 * Builds car-related session requests for a server and turns the replies into car records, track
 * points and report rows. Each nested request class fills a MsgRequest in SetRequestValue. It
 * first lets PtSessionRequest set the shared fields, then sets RequestType and a RequestParam,
 * which is either CRLF-separated text or a binary car record. ProcResponse calls the base first
 * and then checks IsOK before parsing. Binary replies are copied into a MsgStream and read by
 * PtCarStreamReader or PtCarDatasStreamReader, which append into the owning request's list; text
 * replies are split on ';' and ','. The report parsers look up each row's car key in PtCar.Car, so
 * that collection must already be loaded.
 */
package phb.data;

import GalviZa.MsgRequest;
import GalviZa.MsgRequestType;
import GalviZa.MsgResponse;

import android.text.format.DateFormat;

import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phb.common.PtSessionRequest;

/**
 * Holds only static nested classes and has no state of its own.
 */
public class PtCarManage {
	//同步车辆
	public static class PtExecGpsRefreshCar extends PtSessionRequest {
		/**
		 * Filled by PtCarStreamReader.Load through its Owner link. It is cleared before each
		 * successful reload and on a failed reply.
		 */
		public List<PtCarBase.CarRec> list = new ArrayList<PtCarBase.CarRec>(0);
		public String carKey = null;
		
		/**
		 * Treats a null list as zero entries, since list is a public field a caller may replace.
		 */
		public int getCount(){
			return (list==null) ? 0 : list.size();
		}

		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_GetList.getIndex();
			// Null and empty keys both go out as an empty parameter; any other key is sent as is.
			if (carKey == null || carKey.length() == 0)
			{
				avRequest.RequestParam = "";
			}
			else
			{
				avRequest.RequestParam = carKey;
			}
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			
			if (IsOK)
			{
				MsgStream ms = new MsgStream();
				// If the result bytes cannot be loaded, the method returns before list.clear(), so
				// the previous list stays in place.
				try {
					ms.setBytes(avResponse.getResultBytes());
				} catch (Exception e) {
					return;
				}
				// Rewinds after setBytes so that Load starts at the flag byte it checks first.
				ms.position = 0;
				
				PtCarStreamReader if2 = new PtCarStreamReader();
				// Cleared before Load because Load only appends; a stream that stops partway
				// leaves just the records read so far.
				list.clear();
				if2.Owner = this;
				if2.Load(ms);
			}
			else
			{
				if (list != null)
				{
					list.clear();
				}
			}
		}
	}
	
	/**
	 * Reads and writes the binary car record layout. Load fills Owner.list from a list reply,
	 * while the single-car requests call ReadCarRec directly.
	 */
	public static class PtCarStreamReader extends MsgBase {
		public PtExecGpsRefreshCar Owner = null;

		@Override
		public void Save(MsgStream avOut){
			if (Owner != null && avOut == null)
				return;
		}

		/**
		 * The field order must mirror WriteCarRec exactly, since the stream carries no field tags.
		 * With returnKey true, a marker byte comes first: 1 means a record follows, and any other
		 * value (WriteCarRec writes 0xFF for a null record) reads nothing and returns false. With
		 * returnKey false no marker is read; Load uses this form after checking its own per-entry
		 * byte.
		 */
		public boolean ReadCarRec(PtCarBase.CarRec crec, MsgStream avIn, boolean returnKey) throws IOException, ParseException{
			boolean rt = false;
			if (!returnKey || ReadByte(avIn) == 1)
			{
				rt = true;
				crec.uid = ReadInt(avIn);
				crec.id = ReadInt(avIn);
				crec.groupId = ReadInt(avIn);

				// Negative group ids are clamped, e.g. -1 becomes 0.
				if (crec.groupId < 0)
					crec.groupId = 0;

				crec.carState = byteToState(ReadWord(avIn));
				// Read and discarded; it only keeps the stream aligned with the boolean that
				// WriteCarRec always writes as true.
				ReadBoolean(avIn);
				crec.minSpeed = ReadInt(avIn);
				crec.maxSpeed = ReadInt(avIn);
				crec.speedTime = ReadInt(avIn);
				crec.offlineTimeout = ReadInt(avIn);
				crec.stopTimeout = ReadInt(avIn);
				crec.oilwear = ReadInt(avIn);
				crec.fuelTankCap = ReadDouble(avIn);

				// Dates travel as 8-byte Pascal date-time doubles. Any value below 1 means no
				// expiration date and maps to null.
				double tmpdbl = MsgCommon.BytesToDouble(avIn.Read(8));
				if (tmpdbl < 1)
					crec.expirationDate = null;
				else
					crec.expirationDate = MsgCommon.PascalDateTimeToDate(tmpdbl);

				// createDate is kept as epoch milliseconds. A double of 1 or less maps to 0,
				// matching the 0 that WriteCarRec writes for an unset date.
				tmpdbl = MsgCommon.BytesToDouble(avIn.Read(8));
					if (tmpdbl <= 1)
						crec.createDate = 0;
					else
						crec.createDate = MsgCommon.PascalDateTimeToDate(tmpdbl).getTime();

				crec.devPwd = ReadText(avIn);
				crec.carKey  = ReadText(avIn);
				crec.carNumber = ReadText(avIn);
				crec.driverTel = ReadText(avIn);
				// Only a flag of 1 is followed by the twelve extended text fields. Otherwise those
				// fields keep the values the record already had.
				if (ReadByte(avIn) == 1)
				{
					crec.carType = ReadText(avIn);
					crec.carLength = ReadText(avIn);
					crec.tonnage = ReadText(avIn);
					crec.path = ReadText(avIn);
					crec.fdjh = ReadText(avIn);
					crec.remark = ReadText(avIn);
					crec.sim = ReadText(avIn);
					crec.driver = ReadText(avIn);
					crec.driveraddr = ReadText(avIn);
					crec.linkman = ReadText(avIn);
					crec.linkaddr = ReadText(avIn);
					crec.linktel = ReadText(avIn);
				}
			}
			return rt;
		}

		/** The state codes byteToState reads, by CarState ordinal. */
		private static final short[] stateCodes = { 5, 0, 6, 1, 2, 4 };

		/**
		 * Writes the layout that ReadCarRec expects; with a null stream nothing is written and
		 * false is returned. A null record writes only the 0xFF marker when returnKey is set, and
		 * still returns true.
		 */
		public boolean WriteCarRec(PtCarBase.CarRec crec, MsgStream avOut, boolean returnKey) throws IOException, ParseException{
			boolean rt = false;
			if (avOut != null)
			{
				if (crec == null)
				{
					if (returnKey)
						WriteByte(avOut, (byte) 0xFF);
					rt = true;
				}
				else
				{
					if (returnKey)
						WriteByte(avOut, (byte) 1);
					WriteInt(avOut, crec.uid);
					WriteInt(avOut,crec.id);
					WriteInt(avOut,crec.groupId);
					// A null state is written as code 0, which byteToState reads back as
					// cs_Offline, so null does not survive a round trip.
					if (crec.carState == null)
						WriteWord(avOut,(short) 0);
					else
						WriteWord(avOut, stateCodes[crec.carState.ordinal()]);
					WriteBoolean(avOut,true);
					WriteInt(avOut,crec.minSpeed);
					WriteInt(avOut,crec.maxSpeed);
					WriteInt(avOut,crec.speedTime);
					WriteInt(avOut,crec.offlineTimeout);
					WriteInt(avOut,crec.stopTimeout);
					WriteInt(avOut,crec.oilwear);
					WriteDouble(avOut,crec.fuelTankCap);

					// 0 stands for no date; ReadCarRec maps it back to null.
					if (crec.expirationDate == null)
						WriteDouble(avOut, 0);
					else
						WriteDouble(avOut, MsgCommon.DateToPascalDateTime(crec.expirationDate));

			        if (crec.createDate == 0)
			        	WriteDouble(avOut, 0);
			        else
						WriteDouble(avOut, MsgCommon.DateToPascalDateTime(crec.createDate));

					WriteText(avOut,crec.devPwd);
					WriteText(avOut,crec.carKey);
					WriteText(avOut,crec.carNumber);
					WriteText(avOut,crec.driverTel);

					// hasMore decides whether the twelve extended fields are sent; a 0 flag tells
					// the reader to skip them.
					if (crec.hasMore())
					{
						WriteByte(avOut,(byte) 1);
						WriteText(avOut,crec.carType);
						WriteText(avOut,crec.carLength);
						WriteText(avOut,crec.tonnage);
						WriteText(avOut,crec.path);
						WriteText(avOut,crec.fdjh);
						WriteText(avOut,crec.remark);
						WriteText(avOut,crec.sim);
						WriteText(avOut,crec.driver);
						WriteText(avOut,crec.driveraddr);
						WriteText(avOut,crec.linkman);
						WriteText(avOut,crec.linkaddr);
						WriteText(avOut,crec.linktel);
					}
					else
						WriteByte(avOut,(byte) 0);
					rt = true;
				}
				}

			return rt;
		}

		/**
		 * Expects a leading byte of 1 and an int count from 1 to 89999. Each entry then has its
		 * index, a presence byte and, if that byte is 1, a record without its own marker. Any
		 * other leading byte or count leaves the list untouched. An index that does not match its
		 * position (e.g. 3 arriving at position 2) stops reading, keeping the records appended so
		 * far.
		 */
		@Override
		public void Load(MsgStream avIn){
			if (Owner == null || avIn == null)
				return;
			try
			{
				if (ReadByte(avIn) == 1)
				{
					int count = ReadInt(avIn);
					if (count <= 0 || count >= 90000)
						return;
					for (int i = 0; i < count; i++)
					{
						int tmp = ReadInt(avIn);
						if (tmp != i)
							return;

						// An entry whose presence byte is not 1 carries no record and adds
						// nothing.
						if (ReadByte(avIn) == 1)
						{
							PtCarBase.CarRec crec = new PtCarBase.CarRec();
							if (!ReadCarRec(crec, avIn, false))
								return;
							Owner.list.add(crec);
						}
					}
				}
			}
			catch(Exception e)
			{
				// Read errors are printed and swallowed, so a truncated stream yields a partial
				// list instead of an exception to the caller.
				e.printStackTrace();
			}
		}
		
		/**
		 * Maps a wire state code to a CarState. Codes not listed, such as 3, fall back to
		 * cs_SvrTimeout, the same result as code 5.
		 */
		private PtCarBase.CarState byteToState(int b){
			PtCarBase.CarState rt = PtCarBase.CarState.cs_SvrTimeout;
			switch (b)
			{
			case 1:
				rt = PtCarBase.CarState.cs_Stop;
				break;
			case 0:
				rt = PtCarBase.CarState.cs_Offline;
				break;
			case 2:
				rt = PtCarBase.CarState.cs_Normal;
				break;
			case 4:
				rt = PtCarBase.CarState.cs_OverSpeed;
				break;
			case 6:
				rt = PtCarBase.CarState.cs_BSOnline;
				break;
			case 5:
				rt = PtCarBase.CarState.cs_SvrTimeout;
				break;
			}
			return rt;
		}
	}
	
	//获取单车
	public static class PtExecGetCarInfo extends PtSessionRequest {
		/**
		 * Sent unchanged as the parameter. This class does not override ProcResponse, so only
		 * PtSessionRequest handles the reply.
		 */
		public String devNo = null;
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_Get.getIndex();
			avRequest.RequestParam = devNo;
		}
	}
	//删除车辆
	public static class PtExecGpsDeleteCar extends PtSessionRequest {
		/**
		 * Sent as decimal text, e.g. 42 becomes "42".
		 */
		public int id = 0;
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_Delete.getIndex();
			avRequest.RequestParam = String.valueOf(id);
		}
	}
	
	//添加车辆2
	public static class PtExecGpsAddCarStart extends PtSessionRequest {
		public int groupId;
		public String devNo;
		public String devPwd;
		/**
		 * Null until a reply is parsed. It is reset to null on a failed or empty reply or when the
		 * record marker is not 1.
		 */
		private PtCarBase.CarRec car = null;
		
		public PtCarBase.CarRec getCar(){
			return car;
		}
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_AddStart.getIndex();
			// Three CRLF-terminated lines: the group id, the device number, and the password
			// passed through StrToUnicodeBase64.
			avRequest.RequestParam = String.format("%d\r\n%s\r\n%s\r\n",
					groupId, devNo, MsgCommon.StrToUnicodeBase64(devPwd));
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK && avResponse.ResultContent != null && avResponse.ResultContent.length() > 0)
			{
				try
				{
					MsgStream ms = new MsgStream();
					ms.setBytes(avResponse.getResultBytes());
					PtCarStreamReader if2 = new PtCarStreamReader();
					// car is created before reading. An exception in ReadCarRec is swallowed, and
					// car then keeps whichever fields were read.
					car = new PtCarBase.CarRec();
					ms.position = 0;
					// The reply begins with a marker byte, so returnKey is true. A marker other
					// than 1 turns the response into rq_Error, with a message asking the user to
					// check for a newer version.
					if (!if2.ReadCarRec(car, ms, true))
					{
						car = null;
						ResultCode = MsgResponseCode.rq_Error.getIndex();
						ErrorMessage = "车辆数据读取失败，请检查是否有新版本.";
					}
				}
				catch (Exception e) { }
			}
			else
				car = null;
		}
		
	}
	
	//添加车辆
	public static class PtExecGpsAddCar extends PtSessionRequest {
		/**
		 * Must be set before SetRequestValue. Its id is taken from the reply when it was below 1.
		 */
		public PtCarBase.CarRec car;
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_Add.getIndex();
			// The record carries the encoded password; the car keeps the plain one, so that a
			// retry does not encode it twice.
			String pwd = car.devPwd;
			car.devPwd = MsgCommon.StrToUnicodeBase64(pwd);
			final byte[] b = car.getData();
			car.devPwd = pwd;
			if (b != null){
				try {
					// ISO-8859-1 maps each byte 0-255 to one char of the same value, so the binary
					// record passes through a String without loss. If getData returns null, this
					// method leaves RequestParam unchanged.
					avRequest.RequestParam = new String(b, "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Both compression flags are cleared, so the record bytes are sent exactly as getData
			// built them.
			avRequest.Zlib = false;
			ZlibParam = false;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			
			// Only a car with an id below 1 takes its id from the reply; a non-numeric reply gives
			// 0 through strToInt's default. An update of a car that already has an id keeps it.
			if (IsOK &&(car.id < 1) && avResponse.ResultContent != null)
			{
				car.id = MsgCommon.strToInt(avResponse.ResultContent,0);
			}
		}
	}
	//修改车辆
	public static class PtExecGpsUpdateCar extends PtExecGpsAddCar {
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			// Set after super so it replaces the cs_Car_Add type that the parent writes; the
			// record encoding and reply handling are inherited unchanged.
			avRequest.RequestType = MsgRequestType.cs_Car_Update.getIndex();
		}
	}
	
	//获取实时数据
	public static class PtExecGpsGetLastDatasEx extends PtSessionRequest {
		public String id;
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_GetLastDataEX.getIndex();
			// The id and the fixed text bmap, each on its own line.
			avRequest.RequestParam = id + "\r\n" + "bmap";
		}
	}
	
	//获取实时数据
	public static class PtExecGpsGetLastDatas extends PtSessionRequest {
		public String id;
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_GetLastData.getIndex();
			// Same parameter layout as PtExecGpsGetLastDatasEx; only the request type differs.
			avRequest.RequestParam = id + "\r\n" + "bmap";
		}
	}
	
	//接受车辆数据
	public static class PtCarDatasStreamReader extends MsgBase {
		/**
		 * The request whose list receives each decoded point.
		 */
		public PtExecGpsGetDatas Owner = null;
		@Override
		public void Save(MsgStream avOut){
		}

		@Override
		public void Load(MsgStream avIn){
			if (Owner == null || avIn == null)
				return;
			try
			{
				// The loop has no exit condition of its own and ends only when a read throws. The
				// points appended before that stay in Owner.list.
				while(true){
					PtCarBase.CarItem cs = new PtCarBase.CarItem();
					double t = ReadDouble(avIn);
					cs.reportTime = MsgCommon.PascalDateTimeToDate(t);
					// Coordinates arrive as ints scaled by 3600000, e.g. 112320000 gives 31.2.
					cs.latitude = ReadInt(avIn) / 3600000d;
					cs.longitude = ReadInt(avIn) / 3600000d;
					cs.altitude = ReadShort(avIn);
					cs.heading = ReadWord(avIn);
					cs.speeding = ReadInt(avIn);
					cs.oil = ReadByte(avIn);
					// Three trailing bytes are skipped to reach the next point.
					avIn.Read(3);
					
					Owner.list.add(cs);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//获取车辆移动轨迹
	public static class PtExecGpsGetDatas extends PtSessionRequest {
		public String carkey;
		/**
		 * Epoch milliseconds, formatted as yyyy-MM-dd HH:mm:ss text for the request.
		 */
		public long startDate, endDate;
		
		/**
		 * Replaced on each successful reply through PtCarDatasStreamReader, and emptied on a
		 * failed one.
		 */
		public List<PtCarBase.CarItem> list = new ArrayList<PtCarBase.CarItem>(0);
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_GetDatas.getIndex();
			avRequest.RequestParam = String.format("%s\r\n%s\r\n%s",
					carkey, 
					DateFormat.format("yyyy-MM-dd HH:mm:ss", startDate),
					DateFormat.format("yyyy-MM-dd HH:mm:ss", endDate));
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK)
			{
				MsgStream ms = new MsgStream();
				try {
					// A failure here returns before list.clear(), leaving the previous track in
					// place.
					ms.setBytes(avResponse.getResultBytes());
				} catch (Exception e) {
					return;
				}
				ms.position = 0;
				
				PtCarDatasStreamReader if2 = new PtCarDatasStreamReader();
				list.clear();
				if2.Owner = this;
				if2.Load(ms);
			}
			else
			{
				if (list != null)
				{
					list.clear();
				}
			}
		}
	}
	
	//获取车辆移动轨迹（mobile）
	public static class PtExecGpsGetDatasForMobile extends PtSessionRequest {
		public String carkey;
		public long startDate, endDate;
		public int offsetMode;
		
		/**
		 * Not created here; the caller must supply it, and if it is null a successful reply is
		 * ignored. Successful replies append without clearing first.
		 */
		public List<PtCarBase.CarItem> list;
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_GetDatasForMobile.getIndex();
			// carkey, start and end on CRLF lines, then offsetMode after a bare LF.
			avRequest.RequestParam = String.format("%s\r\n%s\r\n%s\n%d",
					carkey, 
					DateFormat.format("yyyy-MM-dd HH:mm:ss", startDate),
					DateFormat.format("yyyy-MM-dd HH:mm:ss", endDate),
					offsetMode);
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK && list != null)
			{
				// Points are separated by ';' and each has six ','-separated fields: latitude,
				// longitude, heading, speed, oil and report time. Entries with another field count
				// are skipped, as are points with a negative coordinate. A field that fails to
				// parse ends the loop and keeps the points already added; for example, an oil
				// value of 200 is outside the byte range, so Byte.valueOf throws.
				String[] s = avResponse.ResultContent.split(";");
				for (int i=0; i<s.length; i++){
					String[] items = s[i].split(",");
					if (items.length == 6)
					{
						try
						{
							double lat = Double.valueOf(items[0]);
							double lng = Double.valueOf(items[1]);
							if (lat < 0 || lng < 0)
								continue;				
							short heading = Short.valueOf(items[2]);
							double speeding = Double.valueOf(items[3]);
							byte oil = Byte.valueOf(items[4]);
							Date reportTime = MsgCommon.StrToDate(items[5], "yyyy-MM-dd kk:mm:ss");

							list.add(new PtCarBase.CarItem(reportTime, lat, lng, heading, speeding, oil));
						}
						catch (Exception ex){
							return;
						}
					}
				}
			}
			else
			{
				if (list != null)
				{
					list.clear();
				}
			}
		}
	}
	
	//获取车辆信息
	public static class PtExecGpsGetCarEx extends PtSessionRequest {
		public int id;
		/**
		 * Must already hold a record. A successful reply copies into it only the extended fields,
		 * driverTel and createDate; id, key, state and the other base fields stay as they were.
		 */
		public PtCarBase.CarRec car;
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_GetEx.getIndex();
			avRequest.RequestParam = String.valueOf(id);
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK)
			{
				try
				{
					MsgStream ms = new MsgStream();
					ms.setBytes(avResponse.getResultBytes());
					PtCarStreamReader if2 = new PtCarStreamReader();
					PtCarBase.CarRec tmpCar = new PtCarBase.CarRec();
					ms.position = 0;
					
					// The reply starts with a marker byte. A marker other than 1, or any
					// exception, leaves car unchanged.
					if (if2.ReadCarRec(tmpCar, ms, true))
					{
						car.carType = tmpCar.carType;
						car.carLength = tmpCar.carLength;
						car.tonnage = tmpCar.tonnage;
						car.path = tmpCar.path;
						car.fdjh = tmpCar.fdjh;
						car.remark = tmpCar.remark;
						car.sim = tmpCar.sim;
						car.driver = tmpCar.driver;
						car.driverTel = tmpCar.driverTel;
						car.driveraddr = tmpCar.driveraddr;
						car.linkman = tmpCar.linkman;
						car.linktel = tmpCar.linktel;
						car.linkaddr = tmpCar.linkaddr;
						car.createDate = tmpCar.createDate;
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	//基站定位
	public static class PtExecGpsLbmpLoc extends PtSessionRequest {
		public String CarNo;
		/**
		 * Set only when the reply has exactly four lines; otherwise it keeps its previous value.
		 */
		public PtLbmp.LbmpCarRec rec;
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_LBMPLoc.getIndex();
			avRequest.RequestParam = CarNo;
			// Only a compressed parameter travels as GB2312; a plain one loses the plate's 沪, 京...
			avRequest.Zlib = true;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK)
			{
				// split takes a regular expression, and this pattern matches each CRLF pair. The
				// lines are id, state code, phone and driver.
				String[] s = avResponse.ResultContent.split("\\r\\n");
				if (s.length == 4)
				{
					try
					{
						rec = new PtLbmp.LbmpCarRec();
						rec.id = Integer.valueOf(s[0]);
						rec.stateCode = Integer.valueOf(s[1]);
						rec.phone = s[2];
						rec.driver = s[3];
						rec.name = CarNo;
					}
					catch(Exception e){
						// A number that fails to parse returns without setting ErrorMessage,
						// leaving rec partly filled.
						return ;
					}
					return;
				}
			}

			// Reached when the reply failed or had a line count other than four. The message lists
			// likely causes for the user.
			ErrorMessage = "无法定位车辆(" + CarNo + ")."
					+ "\n\n错误的原因可能是："
					+ "\n1. 找不到匹配的基站车辆(请在车辆页面添加)."
					+ "\n2. 网络异常."
					+ "\n3. 软件版本过低(请升级后再试).";
		}
	}
	
	//发送短信
	public static class PtExecGpsSendMsg extends PtSessionRequest {
		public String carKey;
		public String msg;
		public int msgType;

		/**
		 * Line breaks would break up the CRLF-separated parameter, so each one becomes a space.
		 * CRLF is replaced first so that it yields one space, not two; e.g. "a\r\nb\nc" becomes "a
		 * b c". It also rewrites the msg field itself.
		 */
		private String getMsg(){
			if (msg == null)
				return null;
			
			msg = msg.replace("\r\n", " ");
			msg = msg.replace("\r", " ");
			msg = msg.replace("\n", " ");
			return msg;
		}
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_Cmd_SendMsg.getIndex();
			avRequest.RequestParam = String.format("%d\r\n%s\r\n%s",
					msgType, carKey, getMsg());
			avRequest.Zlib = true;
		}
	}
	
	//油量报表移动端
	public static class PtExecGpsOilReport extends PtSessionRequest {
		public String carKeys;
		public Date start, end;
		/**
		 * Supplied by the caller. It is cleared and refilled on a successful reply, and left alone
		 * when it is null or the reply failed.
		 */
		public List<PtCarBase.OilReportRec> list;
		
		/**
		 * Parses one row of the form oil,lat,lng,time|oil,lat,lng,time|carkey into first and last
		 * readings. A separator that is missing or at position 0 (an empty field) makes it return
		 * null. For example, 50,31.2,121.5,<time>|40,31.3,121.6,<time>|K1 gives firstoil 50,
		 * lastoil 40 and carkey K1.
		 */
		private PtCarBase.OilReportRec analyzer(String data){
			int i;
			PtCarBase.OilReportRec rt = null;
			String tmp;
			
			i = data.indexOf(",");
			if (i < 1)
				return rt;
			
			rt = new PtCarBase.OilReportRec();
			// The byte cast wraps values above 127, e.g. 200 becomes -56.
			rt.firstoil = (byte)MsgCommon.strToInt(data.substring(0, i), 0);
			tmp = data.substring(i+1);

			i = tmp.indexOf(",");
			if (i < 1)
				return null;
			
			rt.firstLat = MsgCommon.strToDouble(tmp.substring(0, i), 0);
			tmp = tmp.substring(i + 1);
			i = tmp.indexOf(",");
			if (i < 1)
				return null;
			rt.firstLng = MsgCommon.strToDouble(tmp.substring(0, i), 0);

			tmp = tmp.substring(i + 1);
			i = tmp.indexOf("|");
			if (i < 1)
				return null;
			rt.firstTime = MsgCommon.StrToDate(tmp.substring(0, i), "yyyy-MM-dd kk:mm:ss");
			
			tmp = tmp.substring(i + 1);
			i = tmp.indexOf(",");
			if (i < 1)
				return null;
			rt.lastoil = (byte)MsgCommon.strToInt(tmp.substring(0, i), 0);
			tmp = tmp.substring(i + 1);

			i = tmp.indexOf(",");
			if (i < 1)
				return null;
			
			rt.lastLat = MsgCommon.strToDouble(tmp.substring(0, i), 0);
			tmp = tmp.substring(i + 1);
			i = tmp.indexOf(",");
			if (i < 1)
				return null;
			rt.lastLng = MsgCommon.strToDouble(tmp.substring(0, i), 0);

			tmp = tmp.substring(i + 1);
			i = tmp.indexOf("|");
			if (i < 1)
				return null;
			rt.lastTime = MsgCommon.StrToDate(tmp.substring(0, i), "yyyy-MM-dd kk:mm:ss");
			rt.carkey = tmp.substring(i + 1);

			return rt;
		}	

		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_OilReport.getIndex();
			// A fixed leading 0, the car keys, and dates widened to whole days, from 00:00:00 on
			// start to 23:59:59 on end.
			avRequest.RequestParam = String.format("%d\r\n%s\r\n%s\r\n%s", 0, carKeys,
					DateFormat.format("yyyy-MM-dd 00:00:00", start),
					DateFormat.format("yyyy-MM-dd 23:59:59", end));	
			avRequest.Zlib = true;
		}

		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK && list != null)
			{
				list.clear();
				// An empty reply splits into one empty string, which analyzer rejects, so the list
				// stays empty. String.split drops trailing empty strings, so a trailing ';' adds
				// no row.
				String[] s = avResponse.ResultContent.split(";");
				PtCarBase.OilReportRec rec;
				for (int i=0; i<s.length; i++){
					rec = analyzer(s[i]);
					// A malformed row or a car key not found in PtCar.Car stops the loop; rows
					// already added are kept.
					if (rec == null)
						return;	
					
					int car = PtCar.Car.indexOfCarKey(rec.carkey);
					if (car < 0)
						return;
					
					rec.car = PtCar.Car.getItem(car);
					list.add(rec);
				}
			}
		}
	}
	
	//里程统计移动端
	public static class PtExecGpsMileageReport extends PtSessionRequest {
		public String carKeys;
		/**
		 * Sent to the server. In analyzer, it also decides whether the text before the first '|'
		 * is read as mileage.
		 */
		public int queryMode;
		public Date start, end;
		public List<PtCarBase.OdographRec> list;
		
		/**
		 * Accepts two shapes. Short: mileage|carkey, or mileage,day|carkey with a yyyy-MM-dd day
		 * stored as firstTime. Full: mileage|lat,lng,f,f,f,time|lat,lng,f,f,f,time|carkey, where
		 * the three fields after each longitude are passed over without being stored. Any required
		 * separator that is missing or at position 0 returns null.
		 */
		private PtCarBase.OdographRec analyzer(String data){
			int i, j;
			PtCarBase.OdographRec rt = null;
			String tmp;
			
			i = data.indexOf("|");
			if (i < 1)
				return rt;
			
			rt = new PtCarBase.OdographRec();
			
			if (queryMode == 0)
				rt.mileage = MsgCommon.strToDouble(data.substring(0, i), 0);
			
			tmp = data.substring(i+1);
			j = tmp.indexOf("|");

			// A missing second '|' selects the short shape. Tracing 12.5,<day>|K1: j is the comma
			// at 4, the day is the i-j-1 characters between the comma and the '|', and
			// tmp.substring(i-j) leaves K1 as the car key. Without a comma, as in 12.5|K1, tmp
			// already holds K1.
			if (j < 1)
			{
				j = data.indexOf(",");
				if (j >= 0)
				{
					rt.mileage = MsgCommon.strToDouble(data.substring(0, j), 0);
					tmp = data.substring(j+1);
					rt.firstTime = MsgCommon.StrToDate(tmp.substring(0, i-j-1), "yyyy-MM-dd");
					tmp = tmp.substring(i-j);
				}
				rt.carkey = tmp;
				return rt;
			}
			

			j = tmp.indexOf(",");
			if (j < 1)
				return null;
			
			rt.firstLat = MsgCommon.strToDouble(tmp.substring(0, j), 0);
			tmp = tmp.substring(j + 1);
			j = tmp.indexOf(",");
			if (j < 1)
				return null;
			rt.firstLng = MsgCommon.strToDouble(tmp.substring(0, j), 0);
			
			tmp = tmp.substring(j + 1);
			// The three comma hops pass over fields that are not stored; the time is the text
			// between the third comma and the next '|'.
			j = tmp.indexOf(",");
			if (j < 1)
				return null;

			j = tmp.indexOf(",", j + 1);
			if (j < 1)
				return null;

			j = tmp.indexOf(",", j + 1);
			if (j < 1)
				return null;
			i = tmp.indexOf("|", j + 1);
			if (i < 1)
				return null;
			rt.firstTime = MsgCommon.StrToDate(tmp.substring(j + 1, i), "yyyy-MM-dd kk:mm:ss");

			tmp = tmp.substring(i + 1);
			j = tmp.indexOf(",");
			if (j < 1)
				return null;
			rt.lastLat = MsgCommon.strToDouble(tmp.substring(0, j),0);
			tmp = tmp.substring(j + 1);
			j = tmp.indexOf(",");
			if (j < 1)
				return null;
			rt.lastLng = MsgCommon.strToDouble(tmp.substring(0, j),0);

			tmp = tmp.substring(j + 1);
			j = tmp.indexOf(",");
			if (j < 1)
				return null;

			j = tmp.indexOf(",", j + 1);
			if (j < 1)
				return null;

			j = tmp.indexOf(",", j + 1);
			if (j < 1)
				return null;
			i = tmp.indexOf("|", j + 1);
			if (i < 1)
				return null;
			rt.lastTime = MsgCommon.StrToDate(tmp.substring(j + 1, i),"yyyy-MM-dd kk:mm:ss");
			tmp = tmp.substring(i + 1);
			rt.carkey = tmp;

			return rt;
		}
		
		@Override
		public void SetRequestValue(MsgRequest avRequest) {
			super.SetRequestValue(avRequest);
			avRequest.RequestType = MsgRequestType.cs_Car_MileageReport.getIndex();
			// A fixed leading 0, then queryMode, the car keys and a whole-day date range, one per
			// CRLF line.
			avRequest.RequestParam = String.format("%d\r\n%d\r\n%s\r\n%s\r\n%s",
					0, queryMode, carKeys,
					DateFormat.format("yyyy-MM-dd 00:00:00", start),
					DateFormat.format("yyyy-MM-dd 23:59:59", end));	
			avRequest.Zlib = true;
		}
		
		@Override
		public void ProcResponse(MsgResponse avResponse) {
			super.ProcResponse(avResponse);
			if (IsOK && list != null)
			{
				list.clear();
				PtCarBase.OdographRec lastRec = null;
				String[] s = avResponse.ResultContent.split(";");
				PtCarBase.OdographRec rec;
				
				for (int i=0; i<s.length; i++){					
					rec = analyzer(s[i]);
					if (rec == null)
						return;					
					// A malformed row or an unknown car key stops the loop, keeping the rows and
					// totals added so far.
					int car = PtCar.Car.indexOfCarKey(rec.carkey);
					if (car < 0)
						return;
					
					rec.car = PtCar.Car.getItem(car);
					// Running total: mileages 10, 5.5 and 2 give sumMileage values of 10, 15.5 and
					// 17.5. lastRec is always set when i > 0, because any rejected row returns
					// before this point.
					if (i > 0){
						rec.sumMileage = lastRec.sumMileage + rec.mileage;
					}
					else
					{
						rec.sumMileage = rec.mileage;
					}
					
					list.add(rec);
					lastRec = rec;
				}
			}
		}
	}
}
