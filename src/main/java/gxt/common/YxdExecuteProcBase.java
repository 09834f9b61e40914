/*
 * Thread that runs one YxdExecuteObj. run waits Delay ms if that is positive, runs the command,
 * calls the subclass's ResponseProc, and then ends the command. With a context, ending is posted
 * to a MsgEventHandler on the main looper as a message with what 1 and the command in obj. Without
 * a context, DoEnd runs on this worker thread. Exceptions from the command go into its
 * ErrorMessage, and others are swallowed.
 */
package gxt.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

// 可执行事件的线程。
public abstract class YxdExecuteProcBase extends Thread {
	public Context context = null;
	public Object Owner = null;
	public int Delay = 0; //延时时间
	
	public INotifyEvent OnTerminate = null;// 线程结束后的执行
	public YxdExecuteObj ExecuteObj = null;
	
	public YxdExecuteProcBase() {
	}	
	
	public YxdExecuteProcBase(Context ctx, Object owner) {
		context = ctx;
		Owner = owner;
	}	
	
	public YxdExecuteProcBase(Object owner) {
		Owner = owner;
	}
	
	// 执行对象。
    protected void ExecObj(YxdExecuteObj eo) {
		if (eo != null) {
			try {
				eo.Execute();
			} catch (Exception e) {
				eo.ErrorMessage = e.getMessage();
			}
		}
    }
	
	// 执行命令。
	protected void Execute() {
		try {
			try {
				ExecObj(ExecuteObj);
				ResponseProc();
			}
			finally {
				// Without this check, Synchronize with no context would call DoEnd on a null
				// command.
				if (ExecuteObj != null) {
					Synchronize(1);
				}
			}
		} catch (Exception e) {
				
		}
	}

	// 处理响应。
	protected abstract void ResponseProc();

	// 通过主线程消息结束执行对象，无上下文时直接结束。
	protected void Synchronize(int msgid) {
		if ( context != null ) {
			Handler mh = new MsgEventHandler(context.getMainLooper());
			Message ms = new Message();
			ms.obj = ExecuteObj;
			ms.what = msgid;
			mh.sendMessage(ms);
		}
		else
			ExecuteObj.DoEnd();
	}

	@Override
	public void run() {
		try {
			if ( Delay > 0 )
				sleep( Delay );
			Execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
