/*
 * Request classes for listing, adding, updating and deleting car groups, each filling a MsgRequest
 * with a type and a text parameter and reading the reply in ProcResponse. The list request hands
 * its binary reply to PtCarGroupStreamReader, which appends decoded records to the request's own
 * list for the caller to take.
 */
package phb.data;

import GalviZa.MsgRequest;
import GalviZa.MsgRequestType;
import GalviZa.MsgResponse;

import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phb.common.PtSessionRequest;

public class PtCarGroupManage {
	//刷新车组列表
	public static class PtExecGpsRefreshCarGroup extends PtSessionRequest {
		public List<PtCarBase.CarGroupRec> list = new ArrayList<PtCarBase.CarGroupRec>(0);
		//填充请求数据:请求类型与请求参数
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_CarGroup_GetList.getIndex();
			request.RequestParam = "";
		}
		//处理响应数据
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK) {
				MsgStream ms = new MsgStream();
				try {
					byte bytes[] = response.getResultBytes();
					ms.setBytes(bytes);
				} catch (Exception e) {
					e.printStackTrace();
					// If the bytes cannot be read, the list keeps its previous contents.
					return;
				}
				ms.position = 0;
				PtCarGroupStreamReader reader = new PtCarGroupStreamReader();
				// Cleared before decoding, so a reply replaces rather than extends earlier
				// results.
				list.clear();
				reader.CarGroup = this;
				reader.Load(ms);
			} else {
				if (list!=null) list.clear();
			}
		}
		public int getCount() {
			return (list==null)?0:list.size();
		}
	}
	//添加车组(车组编辑基类)
	public static class PtExecGpsAddCarGroup extends PtSessionRequest {
		public PtCarBase.CarGroupRec value;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_CarGroup_Add.getIndex();
			int child = 0; if (value.child) child = 1; //整数
			String encoding = "GB2312";
			// Lines joined by CRLF: id, parent, child as 1 or 0, then name; e.g. id 5, parent 1,
			// child true, name "A" gives "5\r\n1\r\n1\r\nA".
			String str = String.format("%d\r\n%d\r\n%d\r\n%s",value.id,value.parent,child,value.name);
			try {
				// Encoding to GB2312 and rewrapping the bytes as ISO-8859-1 gives one char per
				// byte, so the name's GB2312 bytes pass through unchanged.
				request.RequestParam = new String(str.getBytes(encoding),"ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// The reply text becomes the group id; if it does not parse, the id that was sent is
			// kept.
			if (IsOK) value.id = MsgCommon.strToInt(response.ResultContent, value.id);
		}
	}

	//修改车组(继承自添加车组)
	public static class PtExecGpsUpdateCarGroup extends PtExecGpsAddCarGroup {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			// Same body as an add; only the request type differs.
			request.RequestType = MsgRequestType.cs_CarGroup_Update.getIndex();
		}
	}
	
	//删除车组
	public static class PtExecGpsDeleteCarGroup extends PtSessionRequest {
		public int id;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_CarGroup_Delete.getIndex();
			// The parameter is just the decimal id.
			request.RequestParam = String.valueOf(id);
		}
	}
	
	//车组读取器
	public static class PtCarGroupStreamReader extends MsgBase {
		public PtExecGpsRefreshCarGroup CarGroup = null;
		//无需保存
		@Override
		public void Save(MsgStream avOut) {

		}
		//读取全部记录
		@Override
		public void Load(MsgStream avIn) {
			if (CarGroup==null) return;
			if (avIn==null) return;
			PtCarBase.CarGroupRec rec;
			try {
				// Records repeat until a negative count or an IOException ends the loop; each is
				// id, parent, child flag, an 8-byte Pascal date-time, a short count, one skipped
				// byte, a 24-char name and a tag.
				while (true) {
					rec = new PtCarBase.CarGroupRec();
					rec.id = ReadInt(avIn);
					rec.parent = ReadInt(avIn);
					rec.child = ReadBoolean(avIn);
					byte bytes[] = avIn.Read(8);
					double d = MsgCommon.BytesToDouble(bytes);
					Date date  = MsgCommon.PascalDateTimeToDate(d);
					// Stored as milliseconds since the epoch via Date.getTime.
					rec.createTime = date.getTime();
					rec.count = ReadShort(avIn);
					// A negative count is the end marker, and that record is discarded.
					if (rec.count>=0) { 
						ReadByte(avIn);
						rec.name = ReadStr(avIn, 24).trim();
						rec.tag = ReadInt(avIn);
						CarGroup.list.add(rec);
					} else break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
