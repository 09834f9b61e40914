/*
 * Shows a form for adding a person-location record or editing an existing one, and sends it
 * through the shared Man list. onCreate reads the "flags", "id" and "billnum" extras and hands
 * them to setFlags, which looks the record up and picks add or edit mode. submit builds a ManRec
 * from the form, validates it with checkinputvalue, and calls Man.Add or Man.Update. The result
 * comes back through an INotifyEvent callback, which closes the progress dialog through cancelDlg.
 * In add mode, a successful add can lead to clear() for another entry.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtMan.ManRec;
import phb.data.PtManManage;
import phb.data.PtManManage.PtExecManAdd;
import phb.data.PtManManage.PtExecManUpdate;

import static gxt.common.MsgCommon.strToInt;
import static phb.data.PtMan.Man;

public class ui_Man_Info extends Activity
{
	/**
	 * Progress dialog shown while an add or update request is running; cancelDlg closes it and
	 * sets it back to null.
	 */
	private YxdProgressDialog dlg = null;
	/**
	 * Zero means add mode and any other value means edit mode; setFlags turns it back to zero when
	 * no matching record is found.
	 */
	private int flags = 0;
	private long id = -1;
	private String billnum;
	
	private TextView tvName;
	private Button btnSubmit;
	private LinearLayout laySysInfo;
	private RadioButton rboMan, rboWoMan, rboLinkMan, rboLinkWoMan;
	private TextView edtBillNum; 
	private EditText edtUserName, edtPhone, edtAge, edtDevID, edtLinkMan, edtLinkPhone, edtLinkAge, edtRelation, edtLinkAddr;
	public ui_Man_Info() 
	{

	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_man_info);
		((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		// Must run before btnSubmit gets its listener, because initUI is what assigns the field.
		initUI();
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submit();
			}
		});
		
		Intent intent = getIntent();
		flags = intent.getIntExtra("flags", 0);
		id = intent.getLongExtra("id", -1);
		billnum = intent.getStringExtra("billnum");
		// Runs after id and billnum are read from the intent, because setFlags uses both to look
		// up the record.
		setFlags(flags);
	}
	
	private void initUI()
	{
		tvName = (TextView)findViewById(R.id.tvName);
		
		btnSubmit = (Button)findViewById(R.id.btnSave);
		laySysInfo = (LinearLayout)findViewById(R.id.laySysInfo);
		rboMan = (RadioButton)findViewById(R.id.rboMan);
		rboWoMan = (RadioButton)findViewById(R.id.rboWoMan);
		rboLinkMan = (RadioButton)findViewById(R.id.rboLinkMan);
		rboLinkWoMan = (RadioButton)findViewById(R.id.rboLinkWoMan);
		
		edtBillNum = (TextView)findViewById(R.id.edtBillNum);
		edtUserName = (EditText)findViewById(R.id.edtUserName);
		edtPhone = (EditText)findViewById(R.id.edtPhone);
		edtAge = (EditText)findViewById(R.id.edtAge);
		edtDevID = (EditText)findViewById(R.id.edtDevID);
		edtLinkMan = (EditText)findViewById(R.id.edtLinkMan);
		edtLinkPhone = (EditText)findViewById(R.id.edtLinkPhone);
		edtLinkAge = (EditText)findViewById(R.id.edtLinkAge);
		edtRelation = (EditText)findViewById(R.id.edtRelation);
		edtLinkAddr = (EditText)findViewById(R.id.edtLinkAddr);
	}
	
	/**
	 * Edit mode needs a nonzero value plus either an id of zero or more or a non-empty billnum.
	 * The record is looked up by id first and then by billnum. If neither lookup finds it, the
	 * form falls back to an empty add form. Either way, every field is then filled from the chosen
	 * ManRec.
	 */
	public void setFlags(int value)
	{
		ManRec info;
		flags = value;
		if (flags != 0 && (id >= 0 || (billnum != null && billnum.length() != 0)))
		{
			int i = Man.indexOfId(id);
			if (i < 0)
				i = Man.indexOfBillnum(billnum);
			if (i < 0)
			{
				tvName.setText("添加人员定位");
				btnSubmit.setText("提交");
				laySysInfo.setVisibility(View.GONE);
				flags = 0;
				info = new ManRec();
			}
			else
			{
				info = Man.getItem(i);
				tvName.setText("人员定位信息");
				btnSubmit.setText("保存");
				laySysInfo.setVisibility(View.VISIBLE);
				edtBillNum.setText(info.billnum);
			}
		}
		else
		{
			id = -1;
			flags = 0;
			info = new ManRec();		
			tvName.setText("添加人员定位");
			btnSubmit.setText("提交");
			laySysInfo.setVisibility(View.GONE);
		}
		
		edtUserName.setText(info.username);
		edtPhone.setText(info.phone);
		// An age of zero or less leaves the field as it was, so a new record shows an empty age
		// box.
		if (info.age > 0)
			edtAge.setText(String.valueOf(info.age));
		edtDevID.setText(info.carKey);
		edtLinkMan.setText(info.linkman);
		edtLinkPhone.setText(info.linkphone);
		edtLinkAge.setText(String.valueOf(info.linkage));
		edtRelation.setText(info.relation);
		edtLinkAddr.setText(info.linkaddr);
		// Only the value 2 selects the second radio button; any other value, including an unset 0,
		// checks the first one.
		if (info.sex != 2)
			rboMan.setChecked(true);
		else
			rboWoMan.setChecked(true);
		
		if (info.linksex != 2)
			rboLinkMan.setChecked(true);
		else
			rboLinkWoMan.setChecked(true);
	}

	
	private void submit()
	{
		ManRec info = new ManRec();
		info.id = 0;
		// In edit mode the stored record is copied first, found by id and then by billnum, when it
		// is still in the list. Otherwise the new record starts with an empty billnum.
		if (flags != 0)
		{
			int i = Man.indexOfId(id);
			if (i < 0)
				i = Man.indexOfBillnum(billnum);
			if (i >= 0)
			{
				ManRec r = Man.getItem(i);
				info.clone(r);
			}
		}
		else
			info.billnum = "";
		// The stored sex codes are only 1 or 2, matching the two-value reading in setFlags.
		if (rboMan.isChecked())
			info.sex = 1;
		else
			info.sex = 2;
		if (rboLinkMan.isChecked())
			info.linksex = 1;
		else
			info.linksex = 2;
		info.username = edtUserName.getText().toString();
		info.phone = edtPhone.getText().toString();
		info.carKey = edtDevID.getText().toString();
		info.age = strToInt(edtAge.getText().toString(), 20);
		info.linkman = edtLinkMan.getText().toString();
		info.linkphone = edtLinkPhone.getText().toString();
		info.linkaddr = edtLinkAddr.getText().toString();
		info.linkage = strToInt(edtLinkAge.getText().toString(), 20);
		info.relation = edtRelation.getText().toString();
		// An empty string means every check passed; otherwise the collected messages are shown and
		// nothing is sent.
		String s = checkinputvalue(info);
		if (s != null && s.length() != 0)
			YxdAlertDialog.MsgBox(ui_Man_Info.this, tvName.getText().toString(), "您输入的信息不正确: \n\n" + s);
		else
		{
			// Disabled so the request cannot be sent twice; cancelDlg enables it again when the
			// callback runs.
			btnSubmit.setEnabled(false);
			if (this.flags == 0) 
			{			
				s = "正在提交数据，请稍候...";
				dlg = new YxdProgressDialog(ui_Man_Info.this, s);
				dlg.show();		
				Man.Add(info, new INotifyEvent()
				{
					@Override
					public void exec(Object sender)
					{			
						// The dialog is closed and the button re-enabled before the result is
						// checked, so every outcome leaves the form usable again.
						cancelDlg();	
						PtManManage.PtExecManAdd obj = (PtExecManAdd)sender;
						// A non-empty ErrorMessage is checked before IsOK, so the server text
						// takes priority over the generic failure toast.
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) 
							YxdAlertDialog.MsgBox(ui_Man_Info.this, tvName.getText().toString(), obj.ErrorMessage);
						else if (obj.IsOK)
						{
							Dialog dialog = new YxdAlertDialog.Builder(ui_Man_Info.this)
							.setTitle(tvName.getText().toString()).setMessage("恭喜，添加人员定位信息成功！")
							.setNegativeButton("返回", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									onBackPressed();
								}
							})
							.setPositiveButton("继续添加", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Resets the form to add mode so the user can enter the next
									// person.
									clear();
								}				
							}).create();
							dialog.show();	
						}
						else
							MsgCommon.DisplayToast(ui_Man_Info.this, "添加人员定位信息失败!");
					}
				});
			}
			else
			{
				s = "正在保存修改，请稍候...";
				dlg = new YxdProgressDialog(ui_Man_Info.this, s);
				dlg.show();		
				Man.Update(info, new INotifyEvent()
				{
					@Override
					public void exec(Object sender)
					{
						cancelDlg();
						PtExecManUpdate obj = (PtExecManUpdate)sender;
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) 
							YxdAlertDialog.MsgBox(ui_Man_Info.this, tvName.getText().toString(), obj.ErrorMessage);
						else if (obj.IsOK)
							MsgCommon.DisplayToast(ui_Man_Info.this, "保存人员定位信息成功");
						else
							MsgCommon.DisplayToast(ui_Man_Info.this, "保存人员定位信息失败");							
					}
				});
			}
		}
	}
	/**
	 * Collects one line per failed rule. Examples: a 9-character phone fails the length-10
	 * minimum. A device number or contact phone may be left empty, but if filled it needs at least
	 * 8 characters, so 7 fails. Both ages must fall within 1 to 300.
	 */
	private String checkinputvalue(ManRec info)
	{
		StringBuilder s = new StringBuilder();
		if (info.username == null || info.username.length() < 1)
			s.append(" ● 用户真实姓名无效!\n");
		if (info.phone == null || info.phone.length() < 10)
			s.append(" ● 随机手机填写不正确!\n");
		if (info.carKey != null && info.carKey.length() != 0 && info.carKey.length() < 8)
			s.append(" ● 终端号无效!\n");
		if (info.age < 1 || info.age > 300)
			s.append(" ● 用户年龄无效!\n");
		if (info.linkphone != null && info.linkphone.length() != 0 && info.linkphone.length() < 8)
			s.append(" ● 紧急联系人手机填写不正确!\n");
		if (info.linkage < 1 || info.linkage > 300)
			s.append(" ● 紧急联系人年龄无效!\n");
		return s.toString();
	}
	/**
	 * Clears id and billnum before calling setFlags(0), so the next submit takes the Man.Add path.
	 */
	private void clear()
	{
		flags = 0;
		id = -1;
		billnum = null;
		setFlags(0);
	}
	private void cancelDlg()
	{
		if (dlg != null)
		{
			dlg.cancel();
			dlg = null;
		}
		btnSubmit.setEnabled(true);
	}
}
