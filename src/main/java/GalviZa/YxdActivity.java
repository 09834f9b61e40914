/*
 * Base activity that shows a layout without a title bar. It links optional name and back views
 * found by resource name, and manages one reusable waiting dialog. The dialog's tag is 1 while it
 * is open and 0 after it is dismissed, which isCancelWait reads.
 */
package GalviZa;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gxt.common.MsgCommon;

public abstract class YxdActivity extends Activity {
	private TextView tvName;
	/*等待窗口*/		
	private YxdProgressDialog dlg = null;
	
	public abstract int getContentView();
	
	/**
	 * Returns false so callers can write "return DispMsg(...)" in a check.
	 */
	public boolean DispMsg(String msg) {
		MsgCommon.DisplayToast(this, msg);
		return false;
	}

	public boolean DispMsg(String msg, boolean result) {
		MsgCommon.DisplayToast(this, msg);
		return result;
	}
	
	public boolean isCancelWait(){
		// True only after a dialog has been created and then dismissed: tag 0 from the dismiss
		// listener, not the 1 set on show.
		return (dlg!=null)&&(dlg.tag!=1);
	}
	public void hideWaitDlg(){
		if(dlg!=null)
			dlg.dismiss();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, or Android rejects the window
		// feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(this.getContentView());
		
		int viweId = 0;
		// A missing id gives 0, so layouts without these views still work.
		viweId = MResource.getIdByName(this.getApplicationContext(), "id", "tvName");
		if((viweId!=0)&&findViewById(viweId)!=null)
			this.tvName = (TextView)this.findViewById(viweId);
		else
			this.tvName = null;
		
		viweId = MResource.getIdByName(this.getApplicationContext(), "id", "btnBack");
		if((viweId!=0)&&findViewById(viweId)!=null)
			((Button)this.findViewById(viweId)).setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					YxdActivity.this.onBackPressed();
				}
			});
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Mirrors the title into the custom name view when the layout has one.
		super.setTitle(title);
		if(this.tvName!=null)
			this.tvName.setText(title);
	}
	
	public void showHint(final String msg) {
		MsgCommon.DisplayToast(this, msg);
	}
	
	/*打开等待窗口*/
	public void showWaitDlg(final String msg){
		showWaitDlg(msg, null);
	}
	
	/*打开等待窗口*/
	public void showWaitDlg(final String msg,DialogInterface.OnDismissListener listener){
		// One dialog is reused, and later calls only change its message.
		if(this.dlg==null)
			this.dlg = new YxdProgressDialog(this, msg);
		else
			this.dlg.updateMsg(msg);
		final DialogInterface.OnDismissListener mListener = listener;
		// Each call replaces the dismiss listener. The wrapper runs the caller's listener, if any,
		// and then resets tag to 0.
		this.dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mListener!=null)
					mListener.onDismiss(dialog);
				YxdActivity.this.dlg.tag=0;
			}
		});
		this.dlg.tag = 1;
		if(!this.dlg.isShowing())
			this.dlg.show();
	}
}
