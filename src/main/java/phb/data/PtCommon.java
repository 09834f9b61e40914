/*
 * Holds app-wide constants and change flags, and starts and binds the background message service.
 * startSvr stops any earlier service, builds a fresh intent, starts the service and binds to it.
 * Once bound, the connection callback stores the IMsgService, starts it and puts it in background
 * mode. changeContext moves the chat and user singletons to a new Context and a new set of
 * handlers.
 */
package phb.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import gxt.common.INotifyEvent;

import phb.server.GetMsgService_CXT;
import phb.server.IMsgService;

public final class PtCommon {
	public static final String UpdateCheckFile = "http://update.example/PZTUpdate/android.cxt.ver.html";//升级文件
	public static final int DevType = 3;
	public static final String MsgSvrName = "phb.server.GetMsgService_CXT";
	public static final String BACKKEY_ACTION = "phb.client.backkey";

	public static boolean isGetMsg = true;
	public static boolean isMsgListChange = false;
	public static boolean isFriendChange = false;
	public static boolean isSelfDataChange = false;
	public static boolean locationChange = false;
	public static boolean isGpsCarListChange = false;
	public static String lastSellingCars = null;
	public static String lastJOB = null;
	public static String lastPORT_LISP = null;
	public static String lastCityName = null;
	public static int lastCityCode = 0;

	public static String mileagequeryResult = null;
	
	public static boolean isExitLogin = false;
	public static long lastLbsUser = 0;
	
	public static IMsgService msgSvr = null;
	public static Intent msgSvrIntent = null;
	
	/**
	 * msgSvr is non-null only between connect and disconnect.
	 */
	public static ServiceConnection MsgServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			msgSvr = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgSvr = (IMsgService)service;
			if(msgSvr != null){
				msgSvr.start();
				msgSvr.setbgMode(true);
			}
		}
	};

	public static void bindSvr(Context context){
		// Uses msgSvrIntent, so startSvr must have run first to set it.
		context.bindService(msgSvrIntent, MsgServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public static void unbindSvr(Context context){
		if(MsgServiceConnection != null)
			context.unbindService(MsgServiceConnection);
	}
	
	public static void startSvr(Context context)
	{
		// Stopping first keeps only one started instance tied to the stored intent.
		stopSvr(context);
		msgSvrIntent = new Intent(context, GetMsgService_CXT.class);
		context.startService(msgSvrIntent);
		bindSvr(context);
	}
	
	public static void stopSvr(Context context){
		if(msgSvrIntent != null)
			context.stopService(msgSvrIntent);
	}
	
	public static void changeContext(Context context,INotifyEvent onStateChange,
			INotifyEvent onInitFriend,INotifyEvent onExitLogin,INotifyEvent onLogin){
		if(PtChatData.chat != null)
		{
			PtChatData.chat.context = context;
			PtChatData.onChange = onStateChange;
		}
		if(PtUser.User != null){
			PtUser.User.context = context;
			PtUser.User.setOnInitFriend(onInitFriend);
			// The user is reloaded from its default file before onStateChange fires with the new
			// context, and the handlers are stored only after that first call.
			PtUser.User.loadFromFile(null);
			if(onStateChange != null)
				onStateChange.exec(context);
			
			PtUser.User.onExitLogin = onExitLogin;
			PtUser.User.OnLogin = onLogin;
			PtUser.User.OnStateChange = onStateChange;
		}
	}
}
