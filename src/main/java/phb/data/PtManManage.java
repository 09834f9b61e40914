/*
 * Builds session requests that list, add, update and delete person records with contact details.
 * Add, update and the list filter send fields as text, each followed by CRLF, while delete sends
 * only the bill number. A successful list reply is binary: PtManRecStream reads fixed-width
 * records from it into the owning request's list. Each string field there has a one-byte length
 * before its fixed-width bytes.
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

public class PtManManage
{
  /**
   * Reads the binary record layout of a list reply and appends each record to owner.list; owner
   * must be set before Load runs.
   */
  public static class PtManRecStream extends MsgBase
  {
    private PtExecManGetList owner = null;
    
    protected void WriteStr(MsgStream avOut, String value, int slen)
    {
      // The prefix is the GB2312 byte length, or the char count if that charset is missing, capped
      // at slen; for example "ab" with slen 16 gives 2, and null gives 0.
      int l = 0;
      if (value != null)
      {
        try
        {
          l = value.getBytes("GB2312").length;
        }
        catch (UnsupportedEncodingException e)
        {
          l = value.length();
        }
        if (l > slen) l = slen;
      }
      WriteByte(avOut, (byte)l);
      super.WriteStr(avOut, value, slen);
    }

    protected String ReadStr(MsgStream avIn, int slen) throws IOException
    {
      // skip the length prefix byte
      ReadByte(avIn);
      return super.ReadStr(avIn, slen);
    }   

    @Override
    public void Load(MsgStream avIn)
    {
      if (owner == null) return;
      if (avIn == null) return;
      // Records run back to back with no count, so reading goes on until a read throws; only a
      // record whose fields were all read is added.
      while (true)
      {
        PtMan.ManRec r = new PtMan.ManRec();
        try
        {
          r.id = this.ReadLong(avIn);
          r.billnum = this.ReadStr(avIn, 16).trim();
          r.username = this.ReadStr(avIn, 30).trim();
          r.sex = this.ReadByte(avIn);
          r.phone = this.ReadStr(avIn, 16).trim();
          r.carKey = this.ReadStr(avIn, 16).trim();
          r.age = this.ReadByte(avIn);
          r.linkman = this.ReadStr(avIn, 30).trim();
          r.linksex = this.ReadByte(avIn);
          r.linkage = this.ReadByte(avIn);
          r.relation = this.ReadStr(avIn, 50).trim();
          r.linkphone = this.ReadStr(avIn, 16).trim();
          r.linkaddr = this.ReadStr(avIn, 100).trim();
          owner.list.add(r);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          break;
        }
      }
    }

    @Override
    public void Save(MsgStream avOut)
    {
    }
  }
  /**
   * 获取用户信息的列表
   *
   */
  public static class PtExecManGetList extends PtSessionRequest
  {
    public PtMan.ManRec filter;
    public YxdArrayList<PtMan.ManRec> list = new YxdArrayList<PtMan.ManRec>();
    @Override
    public void SetRequestValue(MsgRequest request)
    {
      super.SetRequestValue(request);
      request.RequestType = MsgRequestType.cs_UsersTrack_GetList.getIndex();
      // With no filter the parameter is empty and zlib is off; otherwise six CRLF-terminated
      // fields are sent, with null as empty, so a filter with only username "a" gives "a" followed
      // by six CRLFs.
      if (filter == null)
        request.RequestParam = "";
      else
        request.RequestParam = String.format("%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n", 
            filter.username == null ? "" : filter.username,
            filter.phone == null ? "" : filter.phone,
            filter.carKey == null ? "" : filter.carKey,
            filter.linkman == null ? "" : filter.linkman,
            filter.linkphone == null ? "" : filter.linkphone,
            filter.linkaddr == null ? "" : filter.linkaddr
            );
      request.Zlib = filter != null; // Chinese text is carried as GB2312 only in the zlib form
    }   
    @Override
    public void ProcResponse(MsgResponse response)
    {
      super.ProcResponse(response);
      if (IsOK && list != null)
      {
        // If the result bytes cannot be set, the method returns before clearing, so the list keeps
        // its previous contents.
        MsgStream mIStream = new MsgStream();
        try
        {
          mIStream.setBytes(response.getResultBytes());
        }
        catch(Exception e)
        {
          return;
        }
        mIStream.position = 0;
        PtManRecStream s = new PtManRecStream();
        // Clearing before Load makes each reply replace the earlier results rather than add to
        // them.
        list.clear();
        s.owner = this;
        s.Load(mIStream);
      }
      else
      {
        // A failed reply empties the list so stale results are not shown.
        if (list != null)
          list.clear();
      }
    }
  }
  /**
   * 添加用户
   *
   */
  public static class PtExecManAdd extends PtSessionRequest
  {
    public PtMan.ManRec value;
    @Override
    public void SetRequestValue(MsgRequest request)
    {
      super.SetRequestValue(request);
      request.RequestType = MsgRequestType.cs_UsersTrack_Add.getIndex();
      // value must be set before the call; String.format prints null strings as "null", and sex,
      // age, linksex and linkage go out as decimal numbers.
      request.RequestParam = String.format(
          "%s\r\n%s\r\n%d\r\n%s\r\n%s\r\n%d\r\n%s\r\n%d\r\n%d\r\n%s\r\n%s\r\n%s\r\n",
          value.billnum, 
          value.username,
          value.sex,
          value.phone,
          value.carKey,
          value.age,
          value.linkman,
          value.linksex,
          value.linkage,
          value.relation,
          value.linkphone,
          value.linkaddr
          ); 
      request.Zlib = true;
    }
    
    @Override
    public void ProcResponse(MsgResponse response)
    {
      super.ProcResponse(response);
    }    
  }

  /**
   * Sends the same twelve fields as an add and changes only the request type.
   */
  public static class PtExecManUpdate extends PtExecManAdd
  {
    @Override
    public void SetRequestValue(MsgRequest request)
    {
      super.SetRequestValue(request);
      request.RequestType = MsgRequestType.cs_UsersTrack_Update.getIndex();
    } 
  }
  /**
   * 删除用户
   *
   */
  public static class PtExecManDelete extends PtSessionRequest
  {
    public PtMan.ManRec value;
    @Override
    public void SetRequestValue(MsgRequest request)
    {
      super.SetRequestValue(request);
      request.RequestType = MsgRequestType.cs_UsersTrack_Delete.getIndex();
      // The bill number alone identifies the record to delete.
      request.RequestParam = value.billnum;
    }    
  }
}
