package GalviZa;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import org.robolectric.Shadows;

import gxt.common.MsgCommon;
import gxt.common.MsgEventHandler;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;
import gxt.common.YxdExecuteObj;
import gxt.common.YxdTcpClient;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.server.PlatformServer;

/**
 * Test helper: runs one of the app's request objects against the platform stand-in behind the
 * expiry check (NOTES.md). It does what PtTCPRequestObj.Execute does after Prepare, with the
 * app's own classes: SetRequestValue, the frame through MsgRequest and YxdTcpClient,
 * MsgResponse.Load, ProcResponse and the response cache; then DoEnd (CallBack, OnComplete) on
 * the main looper, as YxdExecuteProcBase.Synchronize hands it over. MsgCommon.endTime and
 * YxdTCPExecuteObj.Prepare stay untouched. PtExecBase.ProcessResponse (re-login and retry) is
 * not run: its retry goes through Prepare.
 */
public final class RequestRunner {
	private RequestRunner() {
	}

	/**
	 * Starts the platform stand-in and points the app at it through its own setting: the cached
	 * server config cxt.server.config, read by Common.initServerConfig.
	 */
	public static void useStandIn(Context context) throws IOException {
		PlatformServer.start();
		String json = "{\"defaultport\":" + PlatformServer.PORT + ",\"wlapp\":[{\"addr\":\"" + PlatformServer.HOST
				+ "\",\"port\":" + PlatformServer.PORT + "}]}";
		try (FileOutputStream o = new FileOutputStream(PtDownloadRes.getDownResSaveFileName("cxt.server.config"))) {
			o.write(json.getBytes(StandardCharsets.UTF_8));
		}
		Common.initServerConfig(context, null);
	}

	/**
	 * Runs req as owner.Execute(req, true) would (owner may be null), behind the expiry check; UDP
	 * requests run their own Execute.
	 */
	public static <T extends YxdExecuteObj> T run(PtExecBase owner, T req) {
		if (req.Owner == null)
			req.Owner = owner;
		if (req.context == null && owner != null)
			req.context = owner.context;
		fill(req);
		try {
			if (req instanceof PtTCPRequestObj)
				execute((PtTCPRequestObj) req);
			else
				req.DoExecute();
		} catch (Exception e) { // as YxdExecuteProcBase.ExecObj
			req.ErrorMessage = e.getMessage();
		}
		if (req.context != null) { // YxdExecuteProcBase.Synchronize
			Message m = new Message();
			m.obj = req;
			m.what = 1;
			// The queue is held while the callbacks run: a request they start ends after this
			// idle, so that the next runExpired finds it.
			synchronized (Looper.getMainLooper().getQueue()) {
				new MsgEventHandler(req.context.getMainLooper()).sendMessage(m);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
		} else
			req.DoEnd();
		return req;
	}

	/**
	 * A server job as the program starts it: the screen or data class builds its request and
	 * executes it, the request ends at the expiry check ("软件已经过期。") and its DoEnd waits on
	 * the main looper. This takes each such request off the looper before anything sees it and
	 * runs it again behind the check (run), so that its own CallBack and OnComplete get the
	 * stand-in's answer. Waits up to 10 s for the first one; returns the requests it ran.
	 */
	public static List<YxdExecuteObj> runExpired() throws Exception {
		List<YxdExecuteObj> done = new ArrayList<YxdExecuteObj>();
		for (long end = System.currentTimeMillis() + 10000; done.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (Message m : pendingEnds()) {
				YxdExecuteObj req = (YxdExecuteObj) m.obj;
				m.getTarget().removeMessages(1, req);
				req.ErrorMessage = "";
				req.ResultCode = MsgResponseCode.rq_Done.getIndex();
				run(req.Owner instanceof PtExecBase ? (PtExecBase) req.Owner : null, req);
				done.add(req);
			}
		}
		return done;
	}

	/** The DoEnd messages on the main looper of TCP requests that the expiry check refused. */
	private static List<Message> pendingEnds() throws Exception {
		List<Message> list = new ArrayList<Message>();
		MessageQueue queue = Looper.getMainLooper().getQueue();
		Field head = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		synchronized (queue) {
			for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m))
				if (m.what == 1 && m.obj instanceof PtTCPRequestObj
						&& "软件已经过期。".equals(((PtTCPRequestObj) m.obj).ErrorMessage))
					list.add(m);
		}
		return list;
	}

	/** What PtExecBase.InitExecObj and PtNotSessionRequestBase.Execute fill in, where the test left it empty. */
	private static void fill(YxdExecuteObj req) {
		String user = req.Owner instanceof PtExecBase ? ((PtExecBase) req.Owner).getUserName() : null;
		if (req instanceof PtTCPRequestObj) {
			PtTCPRequestObj r = (PtTCPRequestObj) req;
			if (r.UserName == null || r.UserName.length() == 0)
				r.UserName = user;
			if (r.RemoteAddr == null || r.RemoteAddr.length() == 0) {
				r.RemoteAddr = server().ip;
				r.RemotePort = server().port;
			}
		} else if (req instanceof PtUDPRequestObj) {
			PtUDPRequestObj r = (PtUDPRequestObj) req;
			if (r.UserName == null || r.UserName.length() == 0)
				r.UserName = user;
			if (r.RemoteAddr == null || r.RemoteAddr.length() == 0) {
				r.RemoteAddr = server().ip;
				r.RemotePort = server().port;
			}
		}
		if (req instanceof PtExecBase.PtSessionRequestObj && ((PtExecBase.PtSessionRequestObj) req).Session == null)
			((PtExecBase.PtSessionRequestObj) req).Session = PtRemoteAddr.SessionKey;
		if (req instanceof PtExecBase.PtUdpSessionRequestObj && ((PtExecBase.PtUdpSessionRequestObj) req).Session == null)
			((PtExecBase.PtUdpSessionRequestObj) req).Session = PtRemoteAddr.SessionKey;
	}

	private static PtExecBase.PtSvrItem server() {
		if (PtRemoteAddr.RemoteAddr != null && PtRemoteAddr.RemoteAddr.length() > 0)
			return new PtExecBase.PtSvrItem(PtRemoteAddr.RemoteAddr, PtRemoteAddr.RemotePort);
		return PtExecBase.SvrList.get(PtExecBase.SvrListIndex);
	}

	/** PtTCPRequestObj.Execute, with the connection made here instead of in Prepare. */
	private static void execute(PtTCPRequestObj req) {
		MsgRequest msgReq = new MsgRequest();
		MsgResponse msgResp = new MsgResponse();
		boolean idResp = false;
		msgReq.Time = (int) MsgCommon.DateToUnixInt(System.currentTimeMillis());
		msgReq.User = req.UserName;
		req.SetRequestValue(msgReq);
		if (msgReq.RequestType == 0) {
			msgResp.ResultCode = MsgResponseCode.rq_Error;
			msgResp.ResultContent = "无效请求";
			req.ProcResponse(msgResp);
			return;
		}
		if (!msgReq.Zlib)
			msgReq.Zlib = req.ZlibParam && (msgReq.RequestParam.length() > 80);
		if (req.isCacheRead)
			idResp = req.readCacheData(msgReq, msgResp);
		if (!idResp)
			fromServer(req, msgReq, msgResp);
		if (msgResp.ResultCode == MsgResponseCode.rq_Error) {
			req.ErrorMessage = msgResp.ResultContent;
			if (req.ErrorMessage != null)
				req.ErrorMessage = req.ErrorMessage.trim();
		}
		req.ProcResponse(msgResp);
		if (req.isCacheWrite && !idResp)
			req.writeCacheData(msgReq, msgResp);
	}

	/** PtTCPRequestObj.getDataFormServer after Prepare: one connection, send, receive, close. */
	private static void fromServer(PtTCPRequestObj req, MsgRequest msgReq, MsgResponse msgResp) {
		YxdTcpClient tcp = new YxdTcpClient(req.RemoteAddr, req.RemotePort);
		tcp.setTimeOut(req.timeout);
		if (!tcp.connect()) {
			req.ErrorMessage = "连接服务器失败。";
			msgResp.ResultCode = MsgResponseCode.rq_NetError;
			return;
		}
		try {
			MsgStream stream = new MsgStream();
			try {
				tcp.send(msgReq.getBytes());
				if (req.maxRecvDataSize > 0)
					tcp.maxRecvDataSize = req.maxRecvDataSize;
				tcp.receive(stream);
			} finally {
				tcp.close();
			}
			stream.position = 0;
			msgResp.Load(stream);
		} catch (Exception e) {
			req.ErrorMessage = e.getMessage();
		}
	}
}
