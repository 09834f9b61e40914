/*
 * Feedback form screen: onCreate builds the form and wires the back and submit buttons, and submit
 * checks field lengths before posting the fields as a form through YxdHttp. The post's callback
 * hides the wait dialog, re-enables the submit button and reads the reply text. An empty reply, or
 * one starting with "Error", is reported as a failure; any other reply closes the screen and
 * reports success. The wait dialog is created on first use and reused by later submissions.
 */
package phb.CxtGpsClient;

import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import phb.data.PtUser;

public class ui_Feedback extends Activity{
	
   	private Button btnOk;   	
   	private EditText edtTitle;
   	private EditText edtPhone;
   	private EditText edtMail;
   	private EditText edtMsg;
   	/**
   	 * Created by the first showWaitDialog call and reused afterwards; it stays null until then,
   	 * which is why hideWaitDialog checks it.
   	 */
   	private YxdProgressDialog waitdlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消标题栏  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Comes after requestWindowFeature because Android requires window features to be
		// requested before content is set.
		setContentView(R.layout.ui_feedback);
		
		Drawable d = getResources().getDrawable(R.color.bkcolor);
		getWindow().setBackgroundDrawable(d);
		
		// back button
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btnOk = (Button)findViewById(R.id.btnSave);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		
		edtTitle = (EditText)findViewById(R.id.edtTitle);
		edtPhone = (EditText)findViewById(R.id.edtPhone);
		edtMail = (EditText)findViewById(R.id.edtMail);
		edtMsg = (EditText)findViewById(R.id.edtMsg);
	}

	private void submit() {
		
		// Checks run in order and stop at the first failure, so only one toast appears; for
		// example, a 2-character title reports the title even when the phone is empty too. The
		// mail field has no check and may be posted empty.
		if (edtTitle.getText().toString().length() < 3)
		{
			MsgCommon.DisplayToast(this, "请输入有效的反馈信息主题");
		}
		else if (edtPhone.getText().toString().length() < 10)
		{
			MsgCommon.DisplayToast(this, "请输入您的联系手机号码");
		}
		else if (edtMsg.getText().toString().length() < 5)
		{
			MsgCommon.DisplayToast(this, "您输入的信息内容太短或为空");
		}
		else
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Stays disabled until the post callback runs, so a second tap cannot send the same
			// feedback again while the request is pending.
			btnOk.setEnabled(false);
			params.add(new BasicNameValuePair("Title", edtTitle.getText().toString()));
			params.add(new BasicNameValuePair("Content", edtMsg.getText().toString()));
			params.add(new BasicNameValuePair("Tel", edtPhone.getText().toString()));
			params.add(new BasicNameValuePair("email", edtMail.getText().toString()));
			params.add(new BasicNameValuePair("user", PtUser.User.getUserName()));
			params.add(new BasicNameValuePair("addr", "203.0.113.10"));
			showWaitDialog("正在提交，请稍等...");
			// Posts the six fields with GB2312 encoding; the callback receives a sender object,
			// and only a YxdHttp.YxdHttpPostReqObj sender is examined.
			YxdHttp.httpPost(this, "http://feedback.example/admin/feedback/AddFeedback.asp", params, "GB2312", true, 0, new INotifyEvent() {
				@Override
				public void exec(final Object sender) {
					hideWaitDialog();
					btnOk.setEnabled(true);
					// Requires an exact class match, so any other sender gives no toast, although
					// the dialog has already been hidden and the button re-enabled.
					if (sender != null && sender.getClass() == YxdHttp.YxdHttpPostReqObj.class)
					{
						YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj)sender;
						if (obj.ResultContent == null || obj.ResultContent.length() == 0)
						{
							MsgCommon.DisplayToast(ui_Feedback.this, "很抱歉，提交反馈信息失败");
						}
						else if (obj.ResultContent.indexOf("Error") == 0)
						{
							MsgCommon.DisplayToast(ui_Feedback.this, "很抱歉，提交反馈信息失败");
						}
						else
						{
							finish();
							MsgCommon.DisplayToast(ui_Feedback.this, "您的反馈信息提交成功，感谢");
						}
					}
				}
			});
		}
	}
	
	/**
	 * Updates the text of the existing dialog rather than creating a second one, then shows it in
	 * both cases.
	 */
	public void showWaitDialog(String msg){
		if(null != waitdlg){
			waitdlg.updateMsg(msg);
		}else{
			waitdlg = new YxdProgressDialog(this,msg);
		}
		waitdlg.show();
	}
	
	public void hideWaitDialog(){
		if(null != waitdlg){
			waitdlg.dismiss();
		}
	}

}
