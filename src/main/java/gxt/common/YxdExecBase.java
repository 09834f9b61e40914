/*
 * Base class for objects that run YxdExecuteObj commands, either on the calling thread or on a new
 * YxdExecuteProc thread. A synchronous run fills in the command's owner and context, runs it, and
 * stores any exception message in ErrorMessage. It then calls DoEnd, which fires the command's
 * callbacks. An asynchronous run hands the command, its context and this object's terminate
 * listener to a started thread, which can wait a delay first. Subclasses implement Clear, which
 * the constructor and finalize both call.
 */
package gxt.common;

import android.content.Context;
import android.os.Handler;

// 可以异步执行的基类

public abstract class YxdExecBase {
	public Context context = null;
	
	private INotifyEvent OnTerminate = null;// 线程结束后的执行
	
	public YxdExecBase(Context _contect) {
		context = _contect;
		Clear();
	}
	
	///执行请求。
	public static void ExecuteRequest(YxdExecBase sender, YxdExecuteObj eo) {
		ExecuteRequest(sender, eo, 0);
	}
	
	// 执行请求。
	public static void ExecuteRequest(YxdExecBase sender, YxdExecuteObj eo, int delaytime) {
		if (eo != null) {
			if ( (eo.Owner == null) )
				eo.Owner = sender;
			if ( (eo.context == null) && (sender != null) )
				eo.context = sender.context;
			YxdExecuteProc ep = new YxdExecuteProc();
			ep.Owner = sender;
			ep.context = eo.context;
			ep.ExecuteObj = eo;
			// With a delay of 0 the thread starts work at once, because it sleeps only when the
			// delay is positive.
			ep.Delay = delaytime;
			if (sender != null)
				ep.OnTerminate = sender.getOnTerminate();
			ep.start();				
		}
	}
	
	// 清理对象
	public abstract void Clear();
	
	public static void delayedExec( Context contxt, int delaytime, final INotifyEvent exe ) {
		try {
			// A delay of zero or less becomes 20 ms, so the event always runs on a later pass of
			// the looper.
			if ( delaytime <= 0 )
				delaytime = 20;	
			
			// new Handler() binds to the calling thread's looper. On a thread without a looper it
			// throws, and the catch shows a toast instead.
			Handler han = new Handler();
			han.postDelayed( new Runnable() {
				
				@Override
				public void run() {
					if( exe != null )
						exe.exec(this);
				}
			}, delaytime );
		}
		catch( Exception e ) {
			MsgCommon.DisplayToast(contxt, "错误：" + e.getMessage());
			e.printStackTrace(); 			
		}
	}

	protected void DoTerminate(Object sender) {
		if (OnTerminate != null)
			OnTerminate.exec(sender);
	}

	// 执行命令
	public void DoExecute( YxdExecuteObj eo, boolean isasync ) {
		if ( eo != null )
			Execute( eo, isasync );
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

	// 执行命令
	protected void Execute( YxdExecuteObj eo, boolean isasync) {
		if ( isasync ) {
			ExecuteRequest( this, eo );
		}
		else {
			if ( eo.Owner == null )
				eo.Owner = this;
			if ( eo.context == null )
				eo.context = context;
			try {
				ExecObj(eo);
			} finally {
				// DoEnd runs even if an Error escapes ExecObj, which itself catches only
				// Exception.
				eo.DoEnd();
			}
		}
	}
	
	@Override
	protected void finalize() {
	    Clear();
	    try {
	        super.finalize();
	    } catch (Throwable e) {
	    }
	}

	public INotifyEvent getOnTerminate() {
		return OnTerminate;
	}

	public void setOnTerminate(INotifyEvent onTerminate) {
		OnTerminate = onTerminate;
	}
}
