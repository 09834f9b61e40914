/*
 * Background service that polls for chat messages and posts a notification for unread ones. A
 * worker thread is started after a 5-second delay or by each start command, and it calls threadRun
 * in a loop. When a heartbeat is due, threadRun sends one for the logged-in user. A positive
 * heartbeat result triggers a GetMsg request, and its callback refreshes the notification when
 * messages arrive. The static flags isRun and isBgMode are set through the binder and the back-key
 * broadcast and decide how long the loop sleeps and how often it polls.
 */
package phb.server;

import static gxt.common.MsgCommon.getDateMillSecond;
import static gxt.common.MsgCommon.strToInt;
import static gxt.common.YxdExecBase.delayedExec;
import static phb.data.PtCommon.isExitLogin;
import static phb.data.PtUser.User;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.CxtGpsClient.ui_Login;
import phb.data.PtChatData;
import phb.data.PtChatData.MsgRec;
import phb.data.PtChatData.MsgType;
import phb.data.PtChatData.UserMsgRec;
import phb.data.PtUserManage;
import phb.data.PtUserManage.PtExecGetMsg;
import phb.data.PtUserManage.PtExecHeart;
import phb.data.PtUserManage.PtExecUdpHeart;

import ui.common.YxdChatInfoList;

public class GetMsgService_CXT extends Service {

	private static final String TAG = "GetmsgService";
	private Context context = this;
	private ServiceBinder serviceBinder = new ServiceBinder();
	private static NotificationManager mNotificationManager = null;
	private static Thread thread = null;
	private static String username = null;
	/**
	 * These fields are static, so they outlive any single service instance and are shared by the
	 * binder, the receiver and the worker thread.
	 */
	private static boolean isRun = true;
	private static boolean isBgMode = true;
	/**
	 * Time of the last heartbeat send or reply in milliseconds; the initial 0 lets the first check
	 * pass at once.
	 */
	private static long lastgettime = 0;
	/**
	 * Any broadcast with the action registered in onCreate switches polling to the slower
	 * background intervals.
	 */
	private BroadcastReceiver backKeyReceiver = new BroadcastReceiver() {
			
        @Override
        public void onReceive(Context context, Intent intent) {
        	isBgMode = true;
        }
    };
    
    public static void cancelNotification(){
    	if (mNotificationManager != null)
    		mNotificationManager.cancel(R.string.app_name);
	}
    
    public static void updateNotification(Context context){
		// Returns early when there is no newest message or the unread count is below 1.
		UserMsgRec newmsg = PtChatData.chat.newMsg();
		if (newmsg != null){
			int newmsgcount = PtChatData.chat.newMsgCount();
			if (newmsgcount < 1){
				return;
			}
			checkChatObj(context);
			MsgRec rec = null;
			rec = newmsg.getLastMsg();
			String content = "";
			if (rec != null){
				// For chat messages, wp 1 and wp 2 are shown as bracketed placeholder labels
				// instead of text; every other message shows its msg field.
				if (rec.type == MsgType.msg_Chat){
					if (rec.wp == 1)
						content = "[声音]";
					else if (rec.wp == 2)
						content = "[图像]";
					else
						content = rec.msg;
				} else
					content = rec.msg;
			}
			CharSequence tickerText = newmsg.getTitle() + ":" + content;//推送的消息内容
            Notification mNotification = new Notification();
            
            // set the icon
            mNotification.icon = R.drawable.ic_notification;
            // 通知之后的默认提醒，自动取消状态
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            
            // 声音
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            // 振动
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            
            // flashing led
            mNotification.ledARGB = Color.BLUE;
            mNotification.ledOnMS = 5000;
            // Tapping the notification opens the chat screen class for the sender's user type,
            // with username and the usertype ordinal as extras. FLAG_UPDATE_CURRENT replaces the
            // extras of an earlier pending intent.
            Intent intent = new Intent(context, YxdChatInfoList.getChatClass(newmsg.usertype));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // 清除操作
            // extra 
            intent.putExtra("username", newmsg.username);
            intent.putExtra("usertype", newmsg.usertype.ordinal());
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                                                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // set the info for the view that show in notification panel.
            mNotification.setLatestEventInfo(context, PtChatData.chat.getUserName() + " (" + String.valueOf(newmsgcount) + "条新消息)", tickerText, contentIntent);// 建立点击后的消息列表
			// Using R.string.app_name as the id means each update replaces the one notification,
			// and cancelNotification removes that same notification.
			mNotificationManager.notify(R.string.app_name, mNotification);
		}// end (newmsg != null).
    }
    
    @Override 
    public void onCreate() {
    	Log.d(TAG,"onCreate.");
    	super.onCreate();
    	
    	IntentFilter filter = new IntentFilter();
        filter.addAction("phb.client.backkey");
        registerReceiver(backKeyReceiver, filter);
        
        if (mNotificationManager == null)
    		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// Deferred by 5 seconds; the null check keeps a second thread from starting if onStart
    	// already started one.
    	delayedExec(context,5000,new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				  if (thread == null)
						startThread();
			}});
    }
     
    @Override
    public void onStart(Intent intent, int startId) { 
    	super.onStart(intent, startId); 
    	Log.d(TAG,"onStart: (startId: " + String.valueOf(startId));

    	startThread();
    }
    
    @Override
    public void onDestroy() {
    	stopThread();
    	super.onDestroy();
    	unregisterReceiver(backKeyReceiver);
    	mNotificationManager.cancel(R.string.app_name);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return serviceBinder; 		
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	return super.onUnbind(intent);
    }
    
    /**
     * The static thread field is both the handle and the stop signal. The loop runs only while the
     * field still refers to this thread, so stopThread ends it after the current sleep by clearing
     * the field. A later startThread then creates a new thread.
     */
    private void startThread() {
    	if (thread == null){
    		thread = new Thread(){
			    public void run() {
			    	Log.d(TAG,"服务线程开启成功.");
			    	while (thread == this){
		    			try{
		    				if (isRun){
		    					threadRun();
		       					// The loop sleeps 10 s with no network, 2 s in background mode and
		       					// 350 ms in the foreground. While stopped it only sleeps 10 s each
		       					// pass.
		       					if (MsgCommon.existNetConnect(context) == false)
		       						Thread.sleep(10 * 1000);
		       					else if (isBgMode == true)
		       						Thread.sleep(2000);
		       					else
		       						Thread.sleep(350);
		       					}
		    				else
		    					Thread.sleep(10 * 1000);
		       				}catch(InterruptedException e){
			    				// 中断后继续循环
			    			}
			    	}	
			    }
		    };
    		thread.start();
    		Log.d(TAG,"location service created.");
    	}
    }
    
    private void stopThread(){
    	thread = null;
    }
    
    private void threadRun(){
    	// Does nothing after logout. Otherwise a heartbeat is due once getDateMillSecond between
    	// now and lastgettime reaches 10000 in background mode or 2000 in the foreground.
    	boolean b = false;
		if (isExitLogin == false){
			if (isBgMode == true)
				b = getDateMillSecond(System.currentTimeMillis(), lastgettime) >= (10 * 1000);
			else 
				b = getDateMillSecond(System.currentTimeMillis(), lastgettime) >= (2 * 1000);
			if (b == true){
				checkChatObj(this);
				// The time is stamped before the heartbeat is sent, so a missing user or a failed
				// heartbeat still waits a full interval before the next try.
				lastgettime = System.currentTimeMillis();
				if (User != null){
					username = User.getUserName();
					if ((username != null) && (username.length() > 0))
						User.Heart(username, new MyHeartCallBack());
					lastgettime = System.currentTimeMillis();
					Log.d(TAG,"Heart.");
				}
			}
		}
    }
    
/////////////////工具函数///////////////////////////////////////////////////////////
	/**
	 * 如果聊天数据对象未创建，则创建一个。
	 */
	private static void checkChatObj(Context context) {
		// Creates and loads the chat store at most once, under PtChatData.syncLock. If there is no
		// logged-in user name, it falls back to offline login.
		if ((User != null)
				&& (User.getUserName() != null)
				&& (User.getUserName().length() != 0)) {
			synchronized (PtChatData.syncLock) {
				if (PtChatData.chat == null) {
					PtChatData.chat = new PtChatData(context, User.getUserName());
					PtChatData.chat.LoadFromFile(null);
				}
			}// end sync...
		} else
			ui_Login.OffLineLogin(context,null);
	}
   /////////////////内部类/////////////////////////////////////////////////////

    public class ServiceBinder extends Binder implements IMsgService {
    	
    	@Override
    	public void start(){
    		// This only controls the worker loop; the thread keeps running while stopped and
    		// sleeps 10 s each pass.
    		isRun = true;
    		Log.d(TAG,"开始工作.");
    	}
    	
    	public void stop(){
    		isRun = false;
    		Log.d(TAG,"停止工作.");
    	}
    	
    	public boolean isRun(){
    		return isRun;
    	}
    	
    	@Override
    	public void setbgMode(boolean bgMode){
    		isBgMode = bgMode;
    		// Entering background mode gives User this service's context if it has none.
    		if ((isBgMode == true) && (User != null) && (User.context == null))
    			User.context = context;
    	}
    }//..end ServiceBinder
    
    private class MyGetMsgCallBack implements INotifyEvent{

		public void exec(Object sender) {
			// Uses an exact class match, so subclasses of PtExecGetMsg are ignored.
			if ((sender != null) && (sender.getClass() == PtUserManage.PtExecGetMsg.class)){
				PtExecGetMsg obj = (PtExecGetMsg)sender;
				if (obj.recvCount > 0){
					updateNotification(context);
				}
			}
		}
    }

    private class MyHeartCallBack implements INotifyEvent{
    	public void exec(Object sender) {
    		if (sender != null){
    			if (sender.getClass() == PtExecHeart.class){
    				PtExecHeart obj = (PtExecHeart) sender;
    				// Both heartbeat kinds fetch messages only when the call succeeded and
    				// ResultContent parses to a positive number.
    				if (obj.IsOK && strToInt(obj.ResultContent,0) > 0){
    					User.GetMsg(username, new MyGetMsgCallBack());
    				}
    			}else if (sender.getClass() == PtExecUdpHeart.class){
					PtExecUdpHeart obj = (PtExecUdpHeart) sender;
					if (obj.IsOK && strToInt(obj.ResultContent,0) > 0){
						User.GetMsg(username, new MyGetMsgCallBack());
					}
    			}else
    				return;
    			// Reached for either heartbeat type, whether it succeeded or not, which pushes the
    			// next heartbeat back by a full interval.
    			lastgettime = System.currentTimeMillis();
			}
		}
    }
}
