/*
 * Shows a form for adding a new goods record or editing an existing one, and sends it through the
 * shared Goods list. onCreate must call initUI before it attaches listeners and before setFlags,
 * because until then every view field is null. setFlags chooses the mode from the intent's flags,
 * id and billnum, and fills the fields from the stored record or from a new GoodsRec. submit
 * rebuilds a record from the fields, checks it with checkinputvalue, then calls Goods.Add or
 * Goods.Update and waits for the callback. While a request runs the submit button stays disabled,
 * and cancelDlg enables it again.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtGoods;
import phb.data.PtGoods.GoodsRec;
import phb.data.PtGoodsManage.PtExecGoodsAdd;
import phb.data.PtGoodsManage.PtExecGoodsUpdate;

import static phb.data.PtGoods.Goods;

import ui.common.YxdCarNumberInput;

public class ui_Goods_Info extends Activity
{

	private TextView tvName, edtBillNum, tvCarNumber;
	private EditText edtDriver, edtDriverPhone, edtDevID, edtWantDay, edtOwner,
			edtPhone, edtName, edtStart, edtEnd;
	private Button btnSubmit;
	private LinearLayout laySysInfo, laySelCarNumber;

	private YxdProgressDialog dlg = null;

	/**
	 * 0 means add mode and any other value means edit mode; setFlags can force it back to 0.
	 */
	private int flags = 0;
	/**
	 * -1 means no record id was given.
	 */
	private long id = -1;
	private String billnum;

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
		this.setContentView(R.layout.ui_goods_info);

		Drawable color = getResources().getDrawable(R.color.bkcolor);
		this.getWindow().setBackgroundDrawable(color);

		Button btnBack = ((Button) findViewById(R.id.btnBack));
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		initUI();
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submit();
			}
		});

		laySelCarNumber.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selCarNumber();
			}
		});

		Intent intent = getIntent();
		flags = intent.getIntExtra("flags", 0);
		id = intent.getLongExtra("id", -1);
		billnum = intent.getStringExtra("billnum");
		// This call must come after id and billnum are read, because setFlags uses them to find
		// the record.
		setFlags(flags);
	}

	private void initUI()
	{
		tvName = (TextView) findViewById(R.id.tvName);
		btnSubmit = (Button) findViewById(R.id.btnSave);
		laySysInfo = (LinearLayout) findViewById(R.id.laySysInfo);
		laySelCarNumber = (LinearLayout) findViewById(R.id.laySelCarNumber);
		edtBillNum = (TextView) findViewById(R.id.edtBillNum);
		tvCarNumber = (TextView) findViewById(R.id.tvCarNumber);
		edtDriver = (EditText) findViewById(R.id.edtDriver);
		edtDriverPhone = (EditText) findViewById(R.id.edtDriverPhone);
		edtDevID = (EditText) findViewById(R.id.edtDevID);
		edtWantDay = (EditText) findViewById(R.id.edtWant);
		edtOwner = (EditText) findViewById(R.id.edtOwner);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtName = (EditText) findViewById(R.id.edtName);
		edtStart = (EditText) findViewById(R.id.edtStart);
		edtEnd = (EditText) findViewById(R.id.edtEnd);
	}

	/**
	 * Falls back to add mode when flags is 0, when there is neither an id nor a bill number, or
	 * when neither lookup finds a record. For example, flags=1 with id=-1 and billnum="" gives add
	 * mode and an empty form.
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
		GoodsRec info = null;
		if (flags == 0 || (id < 0 && (billnum == null || billnum.length() == 0)))
		{
			id = -1;
			this.flags = 0;
			info = new GoodsRec();
			tvName.setText("添加配货信息");
			btnSubmit.setText("提交");
			laySysInfo.setVisibility(View.GONE);
		}
		else
		{
			// Looks the record up by id first, and by bill number only when the id is not in the
			// list.
			int index = Goods.indexOfId(id);
			if (index < 0)
				index = Goods.indexOfBillnum(billnum);
			if (index < 0)
			{
				tvName.setText("添加配货信息");
				btnSubmit.setText("提交");
				laySysInfo.setVisibility(View.GONE);
				this.flags = 0;
				info = new GoodsRec();
			}
			else
			{
				info = Goods.getItem(index);
				tvName.setText("配货信息");
				btnSubmit.setText("保存");
				// The system-info block and the bill number are shown only when an existing record
				// is being edited.
				laySysInfo.setVisibility(View.VISIBLE);
				edtBillNum.setText(info.billnum);
			}
		}

		// In add mode the expected days always start at 3; in edit mode a stored value below 1 is
		// also shown as 3.
		if (this.flags == 0 || info.wantday < 1)
			info.wantday = 3;
		tvCarNumber.setText(info.carNumber);
		edtDevID.setText(info.carKey);
		edtDriver.setText(info.driver);
		edtDriverPhone.setText(info.driverPhone);
		edtWantDay.setText(String.valueOf(info.wantday));
		edtOwner.setText(info.owner);
		edtPhone.setText(info.phone);
		edtName.setText(info.name);
		edtStart.setText(info.start);
		edtEnd.setText(info.end);
	}

	private void selCarNumber()
	{
		// Opens the car-number picker with the current text, and its callback writes the chosen
		// number back into tvCarNumber.
		YxdCarNumberInput dlg = new YxdCarNumberInput(this,
				tvCarNumber.getText().toString(), new INotifyEvent()
				{
					public void exec(Object sender)
					{
						tvCarNumber
								.setText(((YxdCarNumberInput) sender).getCarNumber());
					}
				});
		dlg.show();
	}

	private void submit()
	{
		String s;
		final GoodsRec item = new GoodsRec();

		// In add mode the record goes out with id 0 and an empty bill number; in edit mode
		// item.clone is first given the stored record, and the form fields then overwrite it.
		item.id = 0;
		// Only add mode takes this branch; edit mode finds the record by id, then by billnum.
		if (flags == 0)
		{
			item.billnum = "";
		}
		else
		{
			int index = Goods.indexOfId(id);
			if (index < 0)
				index = Goods.indexOfBillnum(billnum);
			// When the record being edited is no longer in the list, the item keeps id 0 and still
			// goes to Update.
			if (index >= 0)
			{
				GoodsRec it = Goods.getItem(index);
				item.clone(it);
			}
		}

		item.carNumber = tvCarNumber.getText().toString();
		item.driver = edtDriver.getText().toString();
		item.driverPhone = edtDriverPhone.getText().toString();
		item.carKey = edtDevID.getText().toString();
		// 3 is the default value passed to strToInt for the expected-days text.
		item.wantday = MsgCommon.strToInt(edtWantDay.getText().toString(), 3);
		item.owner = edtOwner.getText().toString();
		item.phone = edtPhone.getText().toString();
		item.name = edtName.getText().toString();
		item.start = edtStart.getText().toString();
		item.end = edtEnd.getText().toString();

		s = checkinputvalue(item);
		// An empty result means every check passed; any other text lists each rule that failed,
		// and submission stops before the button is disabled.
		if (s != null && s.length() != 0)
		{
			YxdAlertDialog.MsgBox(this, tvName.getText().toString(),
					"您输入的信息不正确: \n\n" + s);
			return;
		}

		// The button stays disabled until cancelDlg runs in the result callback, so the same
		// record cannot be submitted twice while a request is pending.
		btnSubmit.setEnabled(false);

		if (flags == 0)
		{
			s = "正在提交数据，请稍候...";
			dlg = new YxdProgressDialog(this, s);
			dlg.show();

			PtGoods.Goods.Add(item, new INotifyEvent()
			{
				public void exec(Object sender)
				{
					// cancelDlg runs first so the progress dialog closes and the button works
					// again whatever the outcome.
					cancelDlg();

					PtExecGoodsAdd obj = (PtExecGoodsAdd) sender;

					// A non-empty error message is shown before IsOK is looked at.
					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
					{
						YxdAlertDialog.MsgBox(ui_Goods_Info.this, tvName.getText()
								.toString(), obj.ErrorMessage);
					}
					else if (obj.IsOK)
					{
						Dialog dlg = new YxdAlertDialog.Builder(ui_Goods_Info.this)
								.setTitle(tvName.getText().toString())
								.setMessage("恭喜，添加配货信息成功！")
								.setNegativeButton("返回", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										onBackPressed();
									}
								})
								.setPositiveButton("继续添加", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// "Continue" resets the form to add mode, so the next
										// submit creates a new record.
										clear();
									}
								}).create();

						dlg.show();
					}
					else
					{
						MsgCommon.DisplayToast(ui_Goods_Info.this, "添加配货信息失败!");
					}
				}
			});
		}
		else
		{
			s = "正在保存修改，请稍候...";
			dlg = new YxdProgressDialog(this, s);
			dlg.show();

			PtGoods.Goods.Update(item, new INotifyEvent()
			{
				public void exec(Object sender)
				{
					cancelDlg();

					PtExecGoodsUpdate obj = (PtExecGoodsUpdate) sender;
					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
						YxdAlertDialog.MsgBox(ui_Goods_Info.this, tvName.getText()
								.toString(), obj.ErrorMessage);
					else if (obj.IsOK)
						MsgCommon.DisplayToast(ui_Goods_Info.this, "保存配货辆信息成功");
					else
						MsgCommon.DisplayToast(ui_Goods_Info.this, "保存配货信息失败");
				}
			});
		}
	}

	/**
	 * Rules: car number length 7 to 8, driver name not empty, driver phone at least 10 characters,
	 * terminal number either empty or at least 8 characters, expected days at least 1. A
	 * 7-character car number with an empty terminal number passes the first and fourth checks.
	 */
	private String checkinputvalue(GoodsRec item)
	{
		StringBuilder s = new StringBuilder();
		if (item.carNumber == null || item.carNumber.length() > 8
				|| item.carNumber.length() < 7)
			s.append(" ● 车牌号码无效!\n");
		if (item.driver == null || item.driver.length() < 1)
			s.append(" ● 司机姓名未填写!\n");
		if (item.driverPhone == null || item.driverPhone.length() < 10)
			s.append(" ● 随机手机填写不正确!\n");

		if (item.carKey != null && item.carKey.length() != 0 && item.carKey.length() < 8)
			s.append(" ● 终端号无效!\n");
		if (item.wantday < 1)
			s.append(" ● 预计耗时不能小于1天!\n");
		return s.toString();
	}

	private void clear()
	{
		// Dropping id and billnum makes setFlags(0) refill every field from a new GoodsRec, with
		// expected days 3.
		flags = 0;
		id = -1;
		billnum = null;
		setFlags(flags);
	}

	private void cancelDlg()
	{
		// The null check covers calls made when no dialog is open; the submit button is re-enabled
		// in every case.
		if (dlg != null)
		{
			dlg.cancel();
			dlg = null;
		}
		btnSubmit.setEnabled(true);
	}

}
