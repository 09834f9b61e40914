/*
 * Sends each response to PtExecBase.ProcessResponse with its context and ExecuteObj, and carries
 * three connection event hooks.
 */
package GalviZa;

import gxt.common.INotifyEvent;
import gxt.common.YxdExecuteProcBase;

public class PtRequestExecuteProc  extends YxdExecuteProcBase
{
	protected void ResponseProc()
	{
		PtExecBase.ProcessResponse(context, ExecuteObj);
	}
	
	public INotifyEvent OnOffLine = null;	//当前连接已经掉线
	public INotifyEvent OnReOnLine = null;	//重新登录成功
	public INotifyEvent OnSessionError = null;	//会话错误
	

}
