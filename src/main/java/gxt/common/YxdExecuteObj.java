/*
 * Base class for a command whose work a subclass writes in Execute. It carries the context, owner,
 * result code, result text and error text. After a run, DoEnd fires CallBack and then OnComplete,
 * and each is passed getSender(), which is the object itself unless a subclass overrides it.
 */
package gxt.common;

import android.content.Context;

// 可执行命令对象
public abstract class YxdExecuteObj {

	public Context context = null; //上下文。
	public Object Owner = null;// 请求所属主人的实例。

	public INotifyEvent CallBack = null;// 返回事件接口
	public INotifyEvent OnComplete = null;// 返回事件接口	
	
	public int TimeOut = 100;                      // 请求超时时的时间参数
	public int ResultCode = 0;   // 结果代码（相当于通讯中的rq_response）
	public String ResultContent = "";            // 返回的内容
	public String ErrorMessage = "";             // 错误信息
	
	public YxdExecuteObj() {
	}
	
	public YxdExecuteObj(Context ctx, Object owner) {
		context = ctx;
		Owner = owner;
	}	
	
	public YxdExecuteObj(Object owner) {
		Owner = owner;
	}
	
	// 执行后的结束事件
	public void DoEnd() {
		if (CallBack != null)
			CallBack.exec(getSender());
		if (OnComplete != null)
			OnComplete.exec(getSender());
	}

	// 公开执行
	public void DoExecute() {
		Execute();
	}
	
	// 是否成功
	public boolean getIsOK() {
		return ResultCode == MsgResponseCode.rq_OK.getIndex();
	}
	
	// 执行对象体。
	protected abstract void Execute();

	protected Object getSender() {
		return this;
	}

	// 写出错误信息
	public void setError(String err) {
		ResultCode = MsgResponseCode.rq_Error.getIndex();
		ErrorMessage = err;
	}

	// 设置是否成功
	public void setIsOK(boolean val) {
		if (val)
			ResultCode = MsgResponseCode.rq_OK.getIndex();
		else
			ResultCode = MsgResponseCode.rq_Done.getIndex();
	}
}
