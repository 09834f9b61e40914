/*
 * Dialog that asks for a car group name, optionally prefilled, and reports it through an
 * INotifyEvent. init inflates the layout and wires close, cancel and OK, and the constructor then
 * applies the title and the initial name. OK refuses an empty name with a toast and moves focus to
 * the field. Otherwise it calls the callback with the dialog itself, from which the caller reads
 * getCarGroupName, and then dismisses.
 */
package phb.CxtGpsClient;

import GalviZa.YxdDialog;

import android.content.Context;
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

public class dialog_AddCarGroup extends YxdDialog
{
	private View laybubble;
	private PopViewHolder view;

	public dialog_AddCarGroup(Context context, String title, String cargroupName, INotifyEvent confirmCallBack)
	{
		super(context);
		// init must run first because it creates view, which the title and name lines below use.
		init(context);
		if (title != null)
		{
			this.view.msgTitle.setText(title);
		}
		if (cargroupName != null)
		{
			view.edtCarGroupName.setText(cargroupName);
		}
		// Assigning this after init is fine, since the OK listener reads the field only when
		// clicked.
		this.confirmCallBack = confirmCallBack;
	}

	public String getCarGroupName()
	{
		// Reads the live field text, so it returns what the user typed when the callback fires.
		return this.view.edtCarGroupName.getText().toString();
	}

	private void init(final Context context)
	{
		laybubble = super.getLayoutInflater().inflate(R.layout.msg_addcargroup_popview, null);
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
		view.btnOk.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Only an empty name is rejected; a name made only of spaces passes.
				if (view.edtCarGroupName.getText().length() < 1)
				{
					MsgCommon.DisplayToast(context, "请输入车组名称");
					MsgCommon.SetFoucs(context, view.edtCarGroupName, true);
				} else
				{
					if (confirmCallBack != null)
					{
						// The callback runs before dismiss, so the caller can still read the text
						// field.
						confirmCallBack.exec(dialog_AddCarGroup.this);
					}
					dismiss();
				}
			}
		});
		super.addContentView(laybubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private PopViewHolder initPopView(View lay)
	{
		PopViewHolder view = new PopViewHolder();
		view.msgTitle = (TextView) lay.findViewById(R.id.msg_title);
		view.msgClose = (ImageView) lay.findViewById(R.id.msg_close);
		view.btnOk = (Button) lay.findViewById(R.id.msg_btnOK);
		view.btnCancel = (Button) lay.findViewById(R.id.msg_btnCancel);
		view.edtCarGroupName = (EditText) lay.findViewById(R.id.edtCarGroupName);
		return view;
	}

	private static final class PopViewHolder
	{
		public TextView msgTitle;
		public ImageView msgClose;
		public Button btnOk;
		public Button btnCancel;
		public EditText edtCarGroupName;
	}

	private INotifyEvent confirmCallBack;
}
