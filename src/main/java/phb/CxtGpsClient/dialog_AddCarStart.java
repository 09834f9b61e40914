/*
 * Dialog for entering a terminal number and a 6-character password and choosing a car group,
 * reporting the input through an INotifyEvent. init builds and wires the views and picks a default
 * group from the shared PtCarGroup.CarGroup list. Tapping the group row opens a chooser that
 * updates both the label and groupid. OK checks the number according to flags and checks the
 * password length. It then calls the callback with this dialog, from which the caller reads
 * getGroupId, getDevNo and getDevPwd, and dismisses.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarGroup;

public class dialog_AddCarStart extends YxdDialog
{
	private View laybubble;
	private PopViewHolder view;
	/**
	 * Set by the caller before OK is pressed: nonzero requires a number accepted by
	 * PtCar.deviceIsSmartPhone, while zero only requires at least 3 characters.
	 */
	public int flags = 0;

	public dialog_AddCarStart(Context context, String title, INotifyEvent confirmCallBack)
	{
		super(context);
		// init creates view, so it has to run before the title is set.
		init(context);
		if (title != null)
		{
			this.view.msgTitle.setText(title);
		}
		this.confirmCallBack = confirmCallBack;
	}

	public int getGroupId()
	{
		return groupid;
	}

	public String getDevNo()
	{
		return view.edtDevNo.getText().toString();
	}

	public String getDevPwd()
	{
		return view.edtDevPwd.getText().toString();
	}

	private void init(final Context context)
	{
		laybubble = super.getLayoutInflater().inflate(R.layout.msg_addcarstart_popview, null);
		view = initPopView(laybubble);
		view.msgClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		view.btnCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		view.laySelCarGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selCarGroup();
			}
		});
		// The default is the first group in the shared list. With no list or an empty one, groupid
		// 1 and a fixed label are used, so groupid has a value even if the chooser is never
		// opened.
		if (PtCarGroup.CarGroup != null && PtCarGroup.CarGroup.getCount() > 0)
		{
			PtCarBase.CarGroupRec car = PtCarGroup.CarGroup.getItem(0);
			view.tvCarGroup.setText(car.name);
			groupid = car.id;
		} else
		{
			groupid = 1;
			view.tvCarGroup.setText("我的车组");
		}
		view.btnOk.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// With flags 0, "12" is rejected for its length of 2 while "123" passes; with
				// flags 1, the same "123" passes only if deviceIsSmartPhone accepts it.
				if (flags != 0)
				{
					if (!PtCar.deviceIsSmartPhone(view.edtDevNo.getText().toString()))
					{
						MsgCommon.DisplayToast(context, "请输入有效的车信通终端号码");
						MsgCommon.SetFoucs(context, view.edtDevNo, true);
						return;
					}
				} else
				{
					if (view.edtDevNo.getText().length() < 3)
					{
						MsgCommon.DisplayToast(context, "请输入有效的终端号码");
						MsgCommon.SetFoucs(context, view.edtDevNo, true);
						return;
					}
				}
				// The password must be exactly 6 characters, so 5 or 7 are rejected with a toast
				// and focus on the field, and the dialog stays open.
				if (view.edtDevPwd.getText().length() != 6)
				{
					MsgCommon.DisplayToast(context, "请输入6位终端密码");
					MsgCommon.SetFoucs(context, view.edtDevPwd, true);
				} else
				{
					if (confirmCallBack != null)
					{
						// The callback runs before dismiss, so the caller can still read the
						// fields and groupid.
						confirmCallBack.exec(dialog_AddCarStart.this);
					}
					dismiss();
				}
			}
		});
		super.addContentView(laybubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void selCarGroup()
	{
		if (PtCarGroup.CarGroup != null)
		{
			final String[] cargroup = PtCarGroup.CarGroup.getNames();
			// If there are no names, no chooser is shown and the current group stays selected.
			if (cargroup == null)
			{
				return;
			}
			YxdAlertDialog.Builder b = new YxdAlertDialog.Builder(getContext()).setTitle("请选择车组");
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					view.tvCarGroup.setText(cargroup[which]);
					// which is used both as an index into the names array and in getItem, so this
					// relies on getNames listing groups in the same order as getItem.
					groupid = PtCarGroup.CarGroup.getItem(which).id;
				}
			};
			b.setItems(cargroup, listener).show();
		}
	}

	private PopViewHolder initPopView(View lay)
	{
		PopViewHolder view = new PopViewHolder();
		view.msgTitle = (TextView) lay.findViewById(R.id.msg_title);
		view.msgClose = (ImageView) lay.findViewById(R.id.msg_close);
		view.btnOk = (Button) lay.findViewById(R.id.msg_btnOK);
		view.btnCancel = (Button) lay.findViewById(R.id.msg_btnCancel);
		view.laySelCarGroup = (LinearLayout) lay.findViewById(R.id.laySelCarGroup);
		view.tvCarGroup = (TextView) lay.findViewById(R.id.tvCarGroup);
		view.edtDevNo = (EditText) lay.findViewById(R.id.edtDevNo);
		view.edtDevPwd = (EditText) lay.findViewById(R.id.edtDevPwd);
		return view;
	}

	private static final class PopViewHolder
	{
		public TextView msgTitle;
		public ImageView msgClose;
		public Button btnOk;
		public Button btnCancel;
		public LinearLayout laySelCarGroup;
		public TextView tvCarGroup;
		public EditText edtDevNo;
		public EditText edtDevPwd;
	}

	private int groupid;
	private INotifyEvent confirmCallBack;
}
