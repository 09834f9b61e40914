/*
 * Chat screen that gives ui_Chat_Base its own layout and keeps the base restart and UI setup
 * unchanged, while its send handler does nothing with the message or the callback.
 */
package phb.CxtGpsClient;

import com.ValraTix.R;

import gxt.common.INotifyEvent;

import phb.data.PtChatData;

public class ui_Chat_SysMsg extends ui_Chat_Base {

	/**
     * 获取当前Activity的layout
     */
	@Override
	protected int getContentViewResId() {
		return R.layout.ui_chat_sysmsg;
	}
	
    @Override
    public void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void initUI() {
    	super.initUI();
    }
	
	/**
	 * 处理发送消息
	 */
	@Override
	protected void doSend(PtChatData.MsgRec msgrec, final INotifyEvent callback)
	{
	}
	
}
