/*
 * Runs one request and response exchange over TCP, where a subclass fills the request and the
 * result can come from or go to a file cache. Execute stamps the time and user and calls
 * SetRequestValue. It then tries readCacheData when isCacheRead is set and falls back to
 * getDataFormServer. ProcResponse copies the outcome into the inherited result fields, after which
 * writeCacheData may store it. The flag for the cache directory is static, so all instances share
 * it.
 */
package GalviZa;

import android.util.Log;

import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;
import gxt.common.YxdTCPExecuteObj;

import java.io.IOException;

public abstract class PtTCPRequestObj extends YxdTCPExecuteObj {
	private static final String TAG = "PtTcpRequestObj";
	protected static final String SRecvError = "接收数据失败.";
	public static final String NetCachePath = MsgCommon.getCachePath("phb")+"netcache"; 
	private static boolean CreateNetCacheDired = false;
	
	/**
	 * Applied to the connection only when positive, so 0 keeps the connection's own receive limit.
	 */
	public int maxRecvDataSize = 0;
	public boolean ZlibParam = false;
	public boolean isCacheRead = false; //是否使用缓存中的数据
	public boolean isCacheWrite = false;//是否缓存服务返回的数据
	public boolean isCacheToFile = true;//是否将服务数据缓存到本地
	public String UserName = ""; 
	
	public abstract void SetRequestValue(MsgRequest req);	
	
	private boolean getDataFormServer(MsgRequest req,MsgResponse resp){
		boolean result = false;
	    // A failed Prepare sets rq_NetError and skips the network entirely.
	    if(!this.Prepare()) {
	    	resp.ResultCode = MsgResponseCode.rq_NetError;
	    }else{
	    	try {
	    		MsgStream stream = new MsgStream();
				try {
					this.getTcp().send(req.getBytes());					
					if(maxRecvDataSize>0){
						this.getTcp().maxRecvDataSize = maxRecvDataSize;
					}
					this.getTcp().receive(stream);
				} finally {
					// The finally closes the connection even when send or receive throws. The
					// outer catch then stores the message in ErrorMessage and leaves resp's
					// ResultCode unchanged.
					this.getTcp().close();
				}
				// Rewinds the filled stream so Load parses from its first byte.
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
		// A RequestType of 0 is answered with an invalid-request error, without using the cache or
		// the network.
		if(msgReq.RequestType==0){
			msgResp.ResultCode = MsgResponseCode.rq_Error;
			msgResp.ResultContent = "无效请求";
			this.ProcResponse(msgResp);
		}else{
		    // Compression chosen by the subclass is kept. Otherwise it is enabled only with
		    // ZlibParam and a RequestParam over 80 characters: 81 gives true, 80 gives false.
		    if(!msgReq.Zlib){			
		    	msgReq.Zlib = this.ZlibParam && (msgReq.RequestParam.length()>80);
		    }
		    if(isCacheRead)
		    	idResp = this.readCacheData(msgReq, msgResp);
		    if(!idResp){ 
		    	   getDataFormServer(msgReq, msgResp);
		    }
			if(msgResp.ResultCode==MsgResponseCode.rq_Error){
				this.ErrorMessage = msgResp.ResultContent;
				if(this.ErrorMessage!=null)
					this.ErrorMessage = this.ErrorMessage.trim();
			}
			// Must run before writeCacheData, which checks the IsOK set here. Responses that came
			// from the cache are never written back.
			this.ProcResponse(msgResp);
			if(isCacheWrite&&!idResp)
				this.writeCacheData(msgReq, msgResp);
		}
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
		// The hash of user, type and parameter joined together can be negative, giving names such
		// as "-1234.cache".
		return (keyStr.hashCode()+".cache");
	}
	
	protected String getFileName(String fPath,String fName){
		if(fPath==null||fPath.length()==0){
			fPath = NetCachePath;
			// Creation is retried on later calls until CreateDir returns true.
			if(!CreateNetCacheDired)
				CreateNetCacheDired = MsgCommon.CreateDir(NetCachePath);
		}
		return fPath+"/"+fName;
	}
	
	protected boolean readCacheData(MsgRequest req,MsgResponse resp){
		boolean idResp = false;
		// Any failure, such as a missing file, is swallowed and returns false, so Execute falls
		// back to the server.
		try{
			String kStr = getCacheKey(req);
			if((kStr!=null)&&(kStr.length()!=0)){
				if(isCacheToFile){
					MsgStream stream = new MsgStream();
					stream.LoadFromFile(getFileName(null,kStr));
					stream.position = 0;
					resp.Load(stream);					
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
