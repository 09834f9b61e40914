/*
 * Runs socket requests against a failover list of servers and recovers from network and session
 * errors. loadFromJson fills the shared static SvrList and SvrListIndex, and requests with no
 * address fall back to that entry. Execute first stamps each request with the shared PtRemoteAddr
 * session and address. It then either hands the request to a PtRequestExecuteProc thread or runs
 * it inline, followed by ProcessResponse, DoEnd and the offline handlers. On a network error
 * ProcessResponse moves to the next server through changeServer and then logs in again through the
 * OnReLogin hook. The nested base classes fill in device type, session token and the HTTP proxy
 * payloads.
 */
package GalviZa;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.YxdExecBase;
import gxt.common.YxdExecuteObj;

import java.util.ArrayList;

public  abstract class PtExecBase extends YxdExecBase{
	public final static String SvrConfigCheckURL = "http://appserver.example/PZTUpdate/";
	public final static String SvrConfigCheckFile = "server.config.htm";
	public static String VerCheckURL = null;
	public static boolean inited = false;
	public static int DefaultPort = 7890;
	public static ArrayList<PtSvrItem> SvrList = new ArrayList<PtSvrItem>();
	public static int SvrListIndex = 0;
	protected static OnReLoginEvent OnReLogin = null;
	/**
	 * Throttle state for changeServer: the time of the last switch and the number of switches
	 * since the last quiet minute.
	 */
	private static long lastChangeSvr=0;
	private static int lastChageRef=0;
	public static String SvrAddr=null;
	protected INotifyEvent OnOffLine = null;
	protected INotifyEvent OnReOnLine = null;
	protected INotifyEvent OnSessionError = null;
	
	/**
	 * Wraps the request in a PtRequestExecuteProc thread that copies the owner's terminate and
	 * offline handlers. base may be null, in which case the request must already carry its own
	 * context.
	 */
	public static void ExecuteRequest(PtExecBase base,YxdExecuteObj req)
	{
		ExecuteRequest(base, req, 0); //第3个参数默认为0
	}
	
	public static void ExecuteRequest(PtExecBase base,YxdExecuteObj req, int delay)
	{
		if(req!=null)
		{
			if(req.Owner==null)
				req.Owner = base;
			if(req.context==null && base!=null)
				req.context = base.context;
			PtRequestExecuteProc t = new PtRequestExecuteProc();
			t.Owner = base;
			t.context = req.context;
			t.ExecuteObj = req;
			t.Delay = delay;
			if(base!=null){
				t.OnTerminate = base.getOnTerminate();
				t.OnOffLine = base.OnOffLine;
				t.OnReOnLine = base.OnReOnLine;
				t.OnSessionError = base.OnSessionError;
			}
			t.start();
		}
	}
	/**
	 * Copies the user name (only when it is empty), the UID and the shared session key into
	 * session requests, and always overwrites the remote address with PtRemoteAddr. Exceptions are
	 * swallowed, so a request can be left partly filled.
	 */
	private void InitExecObj(YxdExecuteObj req){
		if(req==null)
			return;
		try {
			if(req instanceof PtSessionRequestObj)
			{
				PtSessionRequestObj r = (PtSessionRequestObj)req;
				if(r.UserName==null || r.UserName.length()==0)
					r.UserName = getUserName();
				r.UID = getUID();
				r.Session = PtRemoteAddr.SessionKey;
			}
			if(req instanceof PtTCPRequestObj)
			{
				PtTCPRequestObj r = (PtTCPRequestObj)req;
				r.RemoteAddr = PtRemoteAddr.RemoteAddr;
				r.RemotePort = PtRemoteAddr.RemotePort;
			}		
			if(req instanceof PtUdpSessionRequestObj)
			{
				PtUdpSessionRequestObj r = (PtUdpSessionRequestObj)req;
				if(r.UserName==null || r.UserName.length()==0)
					r.UserName = getUserName();
				r.UID = getUID();
				r.Session = PtRemoteAddr.SessionKey;
			}
			if(req instanceof PtUDPRequestObj)
			{
				PtUDPRequestObj r = (PtUDPRequestObj)req;
				r.RemoteAddr = PtRemoteAddr.RemoteAddr;
				r.RemotePort = PtRemoteAddr.RemotePort;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Only the first non-null handler whose result code matches is fired, checked in this order:
	 * network error, then session error, then OK.
	 */
	protected void doOffLine(YxdExecuteObj req){
		if(req!=null){
			try {
				if(OnOffLine != null && req.ResultCode == MsgResponseCode.rq_NetError.getIndex()){
					OnOffLine.exec(req);
				}
				else if(OnSessionError != null && req.ResultCode == MsgResponseCode.rq_SessionError.getIndex()){
					OnSessionError.exec(req);
				}
				else if(OnReOnLine != null && req.ResultCode == MsgResponseCode.rq_OK.getIndex()){
					OnReOnLine.exec(req);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Only requests that need recovery are handled here. Switching servers is skipped when the
	 * device has no connection at all. Login requests are not re-run after a switch, since ReLogin
	 * already covers them. The session-error branch is tested afterwards, so a retried request
	 * that ends in a session error gets one more relogin.
	 */
	public static void ProcessResponse(Context ctxt,YxdExecuteObj req)
	{		
		if(req.ResultCode == MsgResponseCode.rq_NetError.getIndex()){
			if(!MsgCommon.existNetConnect(ctxt)){
				return; //没上网不改变服务器
			}
			if(req instanceof PtTCPRequestObj){
				PtTCPRequestObj r = (PtTCPRequestObj)req;
				PtSvrItem svr = changeServer();
				if(svr==null)
					return;
				r.RemoteAddr = svr.ip;
				r.RemotePort = svr.port;
				Log.d("PtExecBase", "改变服务器："+svr.ip);
				if(ReLogin(req)){
					try {
						if(!(req instanceof PtLoginRequestBase))
							req.DoExecute();
					} catch (Exception e) {
						req.ErrorMessage = e.getMessage();
					}
				}
			}
		}
		if(req.ResultCode == MsgResponseCode.rq_SessionError.getIndex()
				&& ReLogin(req))
		{
			try {
				// The result code is reset before the retry so that the outcome reflects only the
				// new attempt.
				req.ResultCode = MsgResponseCode.rq_Done.getIndex();
				req.DoExecute();
			} catch (Exception e) {
				req.ErrorMessage = e.getMessage();
			}
		}
	}	
	public static boolean ReLogin(YxdExecuteObj req)
	{
		if(OnReLogin!=null)
			return OnReLogin.DoRelogin(req);
		return false;
	}
	/**
	 * Allows at most one switch every 6 seconds and up to SvrList.size()+1 switches before a gap
	 * of more than 60 seconds resets the counter. Returns null when throttled, when that budget is
	 * used up or when the list is empty. For example, with 3 servers and index 2, the index steps
	 * to 3 and wraps to 0.
	 */
	public static PtSvrItem changeServer(){
		PtSvrItem svr = null;		
		int secs = MsgCommon.getDateSecond(System.currentTimeMillis(), lastChangeSvr);
		if(secs >= 6){//6s内只允许改变一次服务器
			if(secs>60)
				lastChageRef=0;
			if(lastChageRef<=SvrList.size() && SvrList.size()>0){
				lastChageRef++;
				SvrListIndex++;
				lastChangeSvr = System.currentTimeMillis();
				if(SvrListIndex>=SvrList.size())
					SvrListIndex=0;
				svr=SvrList.get(SvrListIndex);
			}
		}
		return svr;
	}
	/**
	 * Leaves the existing list untouched when the array is missing or empty. Ports of zero or less
	 * take DefaultPort as it stands at parse time.
	 */
	private static void initList(ArrayList<PtSvrItem> altList,JSONArray wlAppArr){
		if(wlAppArr!=null&&wlAppArr.size()>0)
		{
			altList.clear();
			for(int idx=0;idx<wlAppArr.size();idx++){
				JSONObject svr = wlAppArr.getJSONObject(idx);
				PtSvrItem item = new PtSvrItem(svr.getString("addr"),svr.getIntValue("port"));
				if(item.port<=0)
					item.port = DefaultPort;
				altList.add(item);
			}
		}
	}
	public static boolean loadFromJson(JSONObject jsonObj)
	{
		boolean flg = false;
		if(jsonObj!=null){
			try {
				Integer defPort = jsonObj.getInteger("defaultport");
				if(defPort!=null)
					DefaultPort = defPort;
				// Runs after defaultport is read, so entries without a port pick up the configured
				// default instead of the previous one.
				initList(SvrList, jsonObj.getJSONArray("wlapp"));
				
				String verUrl = jsonObj.getString("vercheck");
				if(verUrl == null)
					verUrl = "android.cxt.ver.html";
				if(verUrl.indexOf("http://")<0){
					verUrl = SvrConfigCheckURL+verUrl;
				}
				VerCheckURL = verUrl;
				
				inited = SvrList.size()>0;
				// Returns true whenever parsing did not throw, even with an empty list; inited
				// separately records whether any server is available.
				flg = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flg;
	}
	public PtExecBase(Context ctxt) {
		super(ctxt);
	}

	public abstract static class PtNotSessionRequestBase extends PtTCPRequestObj
	{
		public abstract byte getDevType();
		@Override
		public void SetRequestValue(MsgRequest req) {
			req.DevType = getDevType();
		}
		
		@Override
		protected void Execute() {
			// An empty address falls back to the current failover entry, which requires SvrList to
			// hold SvrListIndex.
			if(RemoteAddr==null || RemoteAddr.length()==0)
			{						 
				RemoteAddr= SvrList.get(SvrListIndex).ip;
				RemotePort = SvrList.get(SvrListIndex).port;					
			}
			super.Execute();
		}
	}
	public abstract static class PtSessionRequestObj extends PtNotSessionRequestBase
	{
		public int UID = 0;
		public String Session = null;
		@Override
		public void SetRequestValue(MsgRequest req) {
			// Does not call super; instead it derives the token from the request time and the
			// session key and sets DevType itself.
			req.ToKen = MsgCommon.CalSessionByte(req.Time, Session);
			req.DevType = getDevType();			
		}
	}
	public static class PtSvrItem{
		public String ip;
		public int port;
		public PtSvrItem(String ip,int port){
			this.ip = ip;
			this.port = port;
		}
	}
	public abstract static class PtLoginRequestBase extends PtNotSessionRequestBase
	{
		public String Password="";
		public String ComputerID = "";
		public String Session=null;
	}
	
	public abstract static class PtUdpNotSessionRequestBase extends PtUDPRequestObj
	{
		public abstract byte getDevType();
		@Override
		public void SetRequestValue(MsgRequest req) {
			req.DevType = getDevType();
		}
		@Override
		protected void Execute() {
			if(RemoteAddr==null || RemoteAddr.length()==0)
			{						 
				RemoteAddr= SvrList.get(SvrListIndex).ip;
				RemotePort = SvrList.get(SvrListIndex).port;					
			}
			super.Execute();
		}
	}
	public abstract static class PtUdpSessionRequestObj extends PtUdpNotSessionRequestBase
	{
		public int UID = 0;
		public String Session = null;
		@Override
		public void SetRequestValue(MsgRequest req) {
			req.ToKen = MsgCommon.CalSessionByte(req.Time, Session);
			req.DevType = getDevType();			
		}
	}
	
	public static interface OnReLoginEvent
	{
		public boolean DoRelogin(YxdExecuteObj req);
	}
	
	public abstract static class PtExecHttpPostProxyBase extends PtNotSessionRequestBase{
		public String url;
		public String params = null;
		public String charset;

		@Override
		public void SetRequestValue(MsgRequest req) {
			super.SetRequestValue(req);
			req.RequestType = MsgRequestType.cs_User_HttpPostProxy.getIndex();
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("url", url);
				if(params != null){
					jsonObj.put("params", params);
				}
				if(charset != null){
					jsonObj.put("charset", charset);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			req.RequestParam = jsonObj.toString();
		}
		@Override
		public void ProcResponse(MsgResponse result) {
			super.ProcResponse(result);
			// A proxied reply that starts with "HTTP" contains the status line and headers. For
			// example, "HTTP/1.1 200 OK\r\nA: b\r\n\r\nbody" becomes "body".
			if(IsOK){
				// strip the HTTP header block from the proxied response
				if(ResultContent != null && ResultContent.indexOf("HTTP") == 0){
					int idx = ResultContent.indexOf("\r\n\r\n");
					if(idx > 0){
						ResultContent = ResultContent.substring(idx+4);
					}
				}
			}
		}
	}

	public abstract static class PtExecHttpGetProxyBase extends PtNotSessionRequestBase{
		public String url;
		
		@Override
		public void SetRequestValue(MsgRequest req) {
			super.SetRequestValue(req);
			req.RequestType = MsgRequestType.cs_User_HttpGetProxy.getIndex();
			req.RequestParam = url;
		}
		@Override
		public void ProcResponse(MsgResponse result) {
			super.ProcResponse(result);
			if(IsOK){
				// strip the HTTP header block from the proxied response
				if(ResultContent != null && ResultContent.indexOf("HTTP") == 0){
					int idx = ResultContent.indexOf("\r\n\r\n");
					if(idx > 0){
						ResultContent = ResultContent.substring(idx+4);
					}
				}
			}
		}		
	}

	@Override
	public void Clear() {
		// Clears only the shared session key, so later session requests carry an empty session
		// until a login sets a new one.
		PtRemoteAddr.SessionKey="";
	}
 
	@Override
	protected void ExecObj(YxdExecuteObj req) {
		if(req!=null)
		{
			try {
				// Exceptions are stored in ErrorMessage instead of being thrown, so
				// ProcessResponse and DoEnd still run.
				req.DoExecute();
			} catch (Exception e) {
				req.ErrorMessage = e.getMessage();
			} 
		}
	}	 

	@Override
	protected void Execute(YxdExecuteObj req, boolean isAsyn) {
		InitExecObj(req);
		if(isAsyn)
		{
			ExecuteRequest(this, req);
		}else
		{
			if(req.Owner==null)
				req.Owner = this;
			if(req.context==null)
				req.context = context;			
			try {
				ExecObj(req);
				ProcessResponse(context, req);
			} finally{
				// DoEnd runs before the offline handlers, even when execution or recovery throws.
				req.DoEnd();
				doOffLine(req);
			}
		}
	}
	
	public void HttpPost(String url, String charset, String post,
			boolean isAsyn,final INotifyEvent callback){
		// URLs that are empty or longer than 1024 characters are rejected immediately with a null
		// callback and no request.
		if(url == null || url.length() == 0 || url.length() > 1024){
			if(callback != null){
				callback.exec(null);
			}
			return;
		}

		PtExecHttpPostProxyBase req = getNewHttpPostProxyExec();
		req.url = url;
		req.params = post;
		req.charset = charset;
		req.CallBack = callback;
		Execute(req, isAsyn);
	}
	
	public void HttpGet(String url, boolean isAsyn,final INotifyEvent callback){
		if(url == null || url.length() == 0 || url.length() > 1024){
			if(callback != null){
				callback.exec(null);
			}
			return;
		}
		// Without a callback no request is sent, since the result would have nowhere to go.
		if(callback != null){
			PtExecHttpGetProxyBase req = getNewHttpGetProxyExec();
			req.url = url;
			req.CallBack = callback;
			Execute(req, isAsyn);
		}
	}
	
	public abstract PtExecHttpGetProxyBase getNewHttpGetProxyExec();
	public abstract PtExecHttpPostProxyBase getNewHttpPostProxyExec();
	public abstract String getUserName();
	public abstract void setUserName(String name);
	public abstract int getUID();
	public abstract void setUID(int uid);
}
