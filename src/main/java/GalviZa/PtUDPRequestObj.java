/*
 * Does the same request flow as the TCP version over UDP: the subclass fills the request, the
 * cache is optionally read, and the server is asked otherwise. ProcResponse records the result and
 * writeCacheData may store it. Unlike the TCP version, there is no RequestType 0 check and no
 * receive-size limit, and ErrorMessage is not trimmed.
 */
package GalviZa;

import android.util.Log;

import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;
import gxt.common.YxdUDPExecuteObj;

import java.io.IOException;

public abstract class PtUDPRequestObj extends YxdUDPExecuteObj {
	private static final String TAG = "PtTcpRequestObj";
	protected static final String SRecvError = "接收数据失败.";
	public static final String NetCachePath = MsgCommon.getCachePath("phb")+"netcache"; 
	private static boolean CreateNetCacheDired = false;
	
	public boolean ZlibParam = false;
	public boolean isCacheRead = false; //是否使用缓存中的数据
	public boolean isCacheWrite = false;//是否缓存服务返回的数据
	public boolean isCacheToFile = true;//是否将服务数据缓存到本地
	public String UserName = ""; 
	
	public abstract void SetRequestValue(MsgRequest req);	
	

	private boolean getDataFormServer(MsgRequest req,MsgResponse resp){
		boolean result = false;
	    if(!this.Prepare()) {
	    	resp.ResultCode = MsgResponseCode.rq_NetError;
	    }else{
	    	try {
	    		MsgStream stream = new MsgStream();
				try {
					// When send returns false nothing is received, and Load then runs on the empty
					// stream.
					if(send(req.getBytes()))
					  receive(stream);
				} finally {
					// The finally closes the socket even when send or receive throws; the catch
					// below keeps only the message.
					close();
				}
				stream.position = 0;
				resp.Load(stream);
				result = true;
			} catch (Exception e) {
				this.ErrorMessage = e.getMessage();
				e.printStackTrace();
			}  					 					
	    }
	    return result;
	}
	
	@Override
	public void DoEnd() {
		if((Owner != null)&&(Owner instanceof PtExecBase)){
			((PtExecBase)Owner).doOffLine(this);
		}
		super.DoEnd();
	}

	@Override
	protected void Execute() {
		MsgRequest msgReq = new MsgRequest();
		MsgResponse msgResp = new MsgResponse();
		boolean idResp = false;		
		msgReq.Time = (int) MsgCommon.DateToUnixInt(System.currentTimeMillis());
		msgReq.User = this.UserName;
		this.SetRequestValue(msgReq);
	    // With ZlibParam true, RequestParam must be non-null here, because its length is read.
	    if(!msgReq.Zlib){			
	    	msgReq.Zlib = this.ZlibParam && (msgReq.RequestParam.length()>80);
	    }
	    if(isCacheRead)
	    	idResp = this.readCacheData(msgReq, msgResp);
	    // A cache hit skips the server; a miss or a read failure goes to the network.
	    if(!idResp){ 
	    	   getDataFormServer(msgReq, msgResp);
	    }
		if(msgResp.ResultCode==MsgResponseCode.rq_Error){
			this.ErrorMessage = msgResp.ResultContent;
		}
		this.ProcResponse(msgResp);
		// Relies on ProcResponse having set IsOK just before, because writeCacheData saves only
		// successful replies.
		if(isCacheWrite&&!idResp)
			this.writeCacheData(msgReq, msgResp);
	}
	public void ProcResponse(MsgResponse resp){
		this.ResultCode = resp.ResultCode.getIndex();
		this.IsOK = resp.ResultCode==MsgResponseCode.rq_OK;
		if(this.IsOK)
			this.ResultContent = resp.ResultContent;
	}
	public String getCacheKey(MsgRequest req){
		if(req==null)
			return null;
		String keyStr = req.User+req.RequestType+req.RequestParam;
		if((keyStr==null)||(keyStr.length()==0))
			return null;
		// The key joins user, type and parameter, so a different user gives a different cache
		// file.
		return (keyStr.hashCode()+".cache");
	}
	
	protected String getFileName(String fPath,String fName){
		if(fPath==null||fPath.length()==0){
			fPath = NetCachePath;
			if(!CreateNetCacheDired)
				CreateNetCacheDired = MsgCommon.CreateDir(NetCachePath);
		}
		return fPath+"/"+fName;
	}
	
	protected boolean readCacheData(MsgRequest req,MsgResponse resp){
		boolean idResp = false;
		try{
			String kStr = getCacheKey(req);
			if((kStr!=null)&&(kStr.length()!=0)){
				if(isCacheToFile){
					MsgStream stream = new MsgStream();
					stream.LoadFromFile(getFileName(null,kStr));
					stream.position = 0;
					resp.Load(stream);					
					// Only a stored response whose OK flag is set counts as a hit.
					idResp = resp.OK;
				}
			}
		}catch (Exception e) {}
		return idResp;
	}
	
	protected void writeCacheData(MsgRequest req,MsgResponse resp){		
		if(this.IsOK){
			String kStr = getCacheKey(req);
			if((kStr!=null)&&(kStr.length()!=0)){
				try {
					if(isCacheToFile){
						MsgStream stream = new MsgStream();
						stream.position = 0;
						resp.Save(stream);
						stream.SaveToFile(getFileName(null,kStr));					
					}	
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}	
			}
		}
	}
		
}
