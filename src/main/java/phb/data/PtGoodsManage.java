/*
 * Defines the request objects for goods-tracking list, add, update and delete calls, and the
 * binary reader for list results. Each request fills a MsgRequest in SetRequestValue with a type
 * index and a CRLF-separated text parameter. The list request's ProcResponse decodes the result
 * bytes through PtGoodsRecStream into its own list. Update reuses the add parameters and changes
 * only the request type.
 */
package phb.data;

import GalviZa.MsgRequest;
import GalviZa.MsgRequestType;
import GalviZa.MsgResponse;

import gxt.common.MsgBase;
import gxt.common.MsgStream;
import gxt.common.YxdArrayList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import phb.common.PtSessionRequest;

public class PtGoodsManage {

	/**
	 * 货物记录的数据流
	 */
	public static class PtGoodsRecStream extends MsgBase {
		private PtExecGoodsGetList owner = null;

		@Override
		protected void WriteStr(MsgStream avOut, String value, int slen) {
			int len;
			if (value != null) {
				try {
					len = value.getBytes("GB2312").length;
				} catch (UnsupportedEncodingException e) {
					len = value.length();
				}
				if (len > slen)
					len = slen;
				WriteByte(avOut, (byte) len);
			} else
				WriteByte(avOut, (byte) 0);
			super.WriteStr(avOut, value, slen);
		}

		@Override
		protected String ReadStr(MsgStream stream, int sLen)
				throws IOException {
			// skip the length prefix byte
			ReadByte(stream);
			return super.ReadStr(stream, sLen);
		}

		/**
		 * Reads fixed-width fields in server order until any read throws, usually at the end of
		 * the stream; a record is added only after all its fields have been read, so a partial
		 * trailing record is dropped.
		 */
		@Override
		public void Load(MsgStream avIn) {
			PtGoods.GoodsRec rec;

			if (owner == null || avIn == null)
				return;
			while (true) {
				rec = new PtGoods.GoodsRec();
				try {
					rec.id = ReadLong(avIn);
					rec.billnum = ReadStr(avIn, 16).trim();
					rec.owner = ReadStr(avIn, 50).trim();
					rec.phone = ReadStr(avIn, 16).trim();
					rec.name = ReadStr(avIn, 100).trim();
					rec.type = ReadByte(avIn);
					rec.driver = ReadStr(avIn, 50).trim();
					rec.driverPhone = ReadStr(avIn, 16).trim();
					rec.carNumber = ReadStr(avIn, 10).trim();
					rec.carKey = ReadStr(avIn, 16).trim();
					rec.start = ReadStr(avIn, 100).trim();
					rec.end = ReadStr(avIn, 100).trim();
					rec.wantday = ReadInt(avIn);
					rec.state = ReadByte(avIn);
					owner.list.add(rec);

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

		@Override
		public void Save(MsgStream avOut) {
		}
	}

	public static class PtExecGoodsGetList extends PtSessionRequest {
		public YxdArrayList<PtGoods.GoodsRec> list = new YxdArrayList<PtGoods.GoodsRec>();
		public PtGoods.GoodsRec filter;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_GoodsTrack_GetList
					.getIndex();
			if (filter == null)
				request.RequestParam = "";
			else
				request.RequestParam = String.format("%s\r\n%s\r\n%s\r\n%d\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%d\r\n",
						filter.owner == null ? "" : filter.owner,
						filter.phone == null ? "" : filter.phone,
						filter.name == null ? "" : filter.name, filter.type,
						filter.driver == null ? "" : filter.driver,
						filter.driverPhone == null ? "" : filter.driverPhone,
						filter.carNumber == null ? "" : filter.carNumber,
						filter.start == null ? "" : filter.start,
						filter.end == null ? "" : filter.end, filter.state);
			request.Zlib = filter != null; // Chinese text is carried as GB2312 only in the zlib form
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK && list != null) {
				MsgStream stream = new MsgStream();
				try {
					stream.setBytes(response.getResultBytes());
				} catch (Exception e) {
					return;
				}
				stream.position = 0;
				PtGoodsRecStream reader = new PtGoodsRecStream();
				list.clear();
				reader.owner = this;
				reader.Load(stream);
			} else if (list != null)
				list.clear();
		}
	}

	public static class PtExecGoodsAdd extends PtSessionRequest {
		public PtGoods.GoodsRec value;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_GoodsTrack_Add.getIndex();
			// Thirteen fields, each ending in CRLF, in the order the server expects, with carKey
			// last; PtExecGoodsUpdate inherits this exact layout.
			request.RequestParam = String.format(
					"%s\r\n%s\r\n%s\r\n%s\r\n%d\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%d\r\n%d\r\n%s\r\n",
					value.billnum, value.owner, value.phone,
					value.name, value.type, value.driver, value.driverPhone,
					value.carNumber,
					value.start, value.end, value.wantday, value.state,
					value.carKey);
			request.Zlib = true;
		}

		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
		}

	}

	public static class PtExecGoodsUpdate extends PtExecGoodsAdd {

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_GoodsTrack_Update.getIndex();
		}

	}

	public static class PtExecGoodsDelete extends PtSessionRequest {
		public PtGoods.GoodsRec value;

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_GoodsTrack_Delete.getIndex();
			// Delete sends only the bill number as its parameter.
			request.RequestParam = value.billnum;
		}
	}

}
