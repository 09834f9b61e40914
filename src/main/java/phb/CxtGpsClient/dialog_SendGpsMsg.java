/*
 * Shows a popup for writing a text message to one vehicle, with the record's car key and plate
 * number filled in. The user picks a message type from a fixed list and types the text. OK goes
 * through only with at least two characters. It then passes the dialog to the confirm callback,
 * which can read getMsg, getMsgType and the public rec before the dialog closes.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtCarBase;

public class dialog_SendGpsMsg extends YxdDialog {

	static final String[] GpsMsgType = new String[] { 
		"菜单类信息", "是否类信息", "广告类信息", "调度类信息", "公司类信息", "公众类信息" };

	private PopViewHolder view;
	private View laybubble;
	private INotifyEvent confirmCallBack;
	/**
	 * Index into GpsMsgType, starting at 3; the type picker overwrites it with the chosen
	 * position.
	 */
	private int mMsgType = 3;
	public PtCarBase.CarRec rec;
	
	public String getMsg() {
		return view.edtMsg.getText().toString();
	}
	
	public int getMsgType() {
		return mMsgType;
	}
	
	public dialog_SendGpsMsg(Context context, String title,
			PtCarBase.CarRec rec, INotifyEvent confirmCallBack) {
		super(context);
		this.rec = rec;
		init(context);
		if(title != null)
			view.msgTitle.setText(title);
		// Assigning this after init works because the OK listener reads the field only when
		// clicked.
		this.confirmCallBack = confirmCallBack;
	}
	
	private void init(final Context context){
		laybubble = super.getLayoutInflater().inflate(R.layout.msg_sendgpsmsg_popview, null);
		view = initPopView(laybubble);
    	   	
		view.msgClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view.btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view.btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fewer than two characters shows a toast, returns focus to the message box and
				// keeps the dialog open without calling back.
				if(view.edtMsg.getText().length() < 2) {
					MsgCommon.DisplayToast(context, "请输入消息内容");
					MsgCommon.SetFoucs(context, view.edtMsg, true);
				} else {
					if(confirmCallBack != null) {
						confirmCallBack.exec(dialog_SendGpsMsg.this);
					}
					dismiss();
				}
			}
		});

		view.laySelMsgType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new YxdAlertDialog.Builder(context)
				.setTitle("请选择信息类型")
				.setItems(GpsMsgType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The label and the stored index are updated together, so the shown type
						// matches what getMsgType returns.
						view.tvMsgType.setText(GpsMsgType[which]);
						mMsgType = which;
					}
				}).show();
			}
		});
		
		// The OK button from the layout is relabelled as the send button.
		view.btnOk.setText("发送");
		view.edtCarKey.setText(rec.carKey);
		view.edtCarNumber.setText(rec.carNumber);
		
		this.addContentView(laybubble, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private PopViewHolder initPopView (View lay){
		PopViewHolder view = new PopViewHolder();
    	view.msgTitle = (TextView) lay.findViewById(R.id.msg_title);
    	view.msgClose = (ImageView) lay.findViewById(R.id.msg_close);
    	view.btnOk = (Button) lay.findViewById(R.id.msg_btnOK);  
    	view.btnCancel = (Button) lay.findViewById(R.id.msg_btnCancel);
    	view.edtMsg = (EditText) lay.findViewById(R.id.edtMsg)	;
    	view.tvMsgType = (TextView) lay.findViewById(R.id.tvMsgType);
    	view.edtCarNumber = (TextView) lay.findViewById(R.id.edtCarNumber);
    	view.edtCarKey = (TextView) lay.findViewById(R.id.edtCarKey);
    	view.laySelMsgType = (LinearLayout) lay.findViewById(R.id.laySelMsgType);
    	return view;
	}
	
    private final static class PopViewHolder {
    	public TextView msgTitle;
    	public ImageView msgClose;
    	public Button btnOk, btnCancel;
    	public TextView tvMsgType;
    	public TextView edtCarNumber;
    	public TextView edtCarKey;
    	public EditText edtMsg;
    	public LinearLayout laySelMsgType;
    }
}
