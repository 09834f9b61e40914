/*
 * Shows saved user accounts from PtConfig.Config.hisUserList in a drop-down popup under an anchor
 * view, where the user can pick one or delete one. Row clicks do not act directly: they post a
 * Message to a Handler bound to this object. handleMessage then either reports the chosen record
 * through OnSelectedHisUser and closes the popup, or removes the record, saves the config and
 * refreshes or closes the list. The popup sits in a static field, so one popup is shared across
 * all instances.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;

import phb.data.PtConfig;

public class dialog_HisUserList implements Handler.Callback
{
	private Context context;
	private Handler handler;
	/**
	 * Because this field is static and shared, opening a list from any instance first dismisses a
	 * popup that is still showing.
	 */
	private static PopupWindow dlg;
	private View msgLayout;
	private ListView lstView;
	private dataAdapter adapter;
	private OnSelectedHisUser onSelectedEvent;

	public interface OnSelectedHisUser
	{
		public void OnSelected(PtConfig.HisUserRec user);
	}

	public dialog_HisUserList(Context context, OnSelectedHisUser onSelectedHisUser)
	{
		this.context = context;
		this.onSelectedEvent = onSelectedHisUser;
	}

	public void showHisUserList(View anchor, final INotifyEvent callback)
	{
		// The Handler is created here, so row clicks reach handleMessage only after
		// showHisUserList has run; messages are handled on the looper of the calling thread.
		handler = new Handler(this);
		msgLayout = LayoutInflater.from(this.context).inflate(R.layout.msg_hisuserlist_popview, null);
		adapter = new dataAdapter();
		lstView = (ListView) msgLayout.findViewById(R.id.lstView);
		lstView.setFocusable(false);
		lstView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lstView.setAdapter(adapter);
		if (dlg != null && dlg.isShowing())
		{
			dlg.dismiss();
		}
		// The width matches the anchor so the list lines up under it, and the height wraps the
		// rows.
		dlg = new PopupWindow(msgLayout, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		dlg.setContentView(msgLayout);
		dlg.setOutsideTouchable(true);
		dlg.setFocusable(true);
		dlg.setBackgroundDrawable(new BitmapDrawable());
		// The callback runs on every dismissal: after a selection, after deleting the last entry,
		// on an outside touch, or through dismiss().
		dlg.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			public void onDismiss()
			{
				if (callback != null)
					callback.exec(this);
			}
		});
		dlg.showAsDropDown(anchor);
	}

	public void dismiss()
	{
		if (dlg != null && dlg.isShowing())
		{
			dlg.dismiss();
		}
	}

	public class dataAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// A null Config counts as an empty list.
			return (PtConfig.Config == null) ? 0 : PtConfig.Config.hisUserList.size();
		}

		public Object getItem(int position)
		{
			return (PtConfig.Config == null) ? null : PtConfig.Config.hisUserList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.lst_hisuser_item, null);
				holder.body = (LinearLayout) convertView.findViewById(R.id.lay_body);
				holder.text = (TextView) convertView.findViewById(R.id.tv_text);
				holder.delimage = (ImageView) convertView.findViewById(R.id.img_close);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			if (PtConfig.Config != null)
			{
				try
				{
					if (PtConfig.Config.hisUserList == null)
					{
						return convertView;
					}
					holder.text.setText(PtConfig.Config.hisUserList.get(position).name);
					// Listeners are replaced on each bind, so a recycled row always reports its
					// current position. What 1 means select and what 2 means delete, each carrying
					// the index in the Bundle.
					holder.text.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putInt("selIndex", position);
							msg.setData(data);
							msg.what = 1;
							handler.sendMessage(msg);
						}
					});
					holder.delimage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putInt("delIndex", position);
							msg.setData(data);
							msg.what = 2;
							handler.sendMessage(msg);
						}
					});
				} catch (Exception e)
				{
					holder.text.setText(e.getMessage());
				}
			}
			return convertView;
		}
	}

	public final static class ViewHolder
	{
		public LinearLayout body;
		public TextView text;
		public ImageView delimage;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		switch (msg.what)
		{
		case 1:
			int selIndex = data.getInt("selIndex");
			if (onSelectedEvent != null)
			{
				// The selection is reported before the popup closes.
				onSelectedEvent.OnSelected(PtConfig.Config.hisUserList.get(selIndex));
			}
			dismiss();
			break;
		case 2:
			int delIndex = data.getInt("delIndex");
			// With three saved users, deleting index 1 leaves two, which are saved and
			// redisplayed; deleting the only remaining user closes the popup.
			PtConfig.Config.hisUserList.remove(delIndex);
			PtConfig.Config.SaveToFile("");
			if (PtConfig.Config.hisUserList.size() <= 0)
			{
				dismiss();
			} else
			{
				adapter.notifyDataSetChanged();
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}
}
