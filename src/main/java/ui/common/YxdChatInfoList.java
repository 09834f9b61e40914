/*
 * Binds the shared conversation list PtChatData.chat to a YxdListView. Nothing is copied: the
 * adapter reads PtChatData.chat on every call, so invalid must be called after the data changes to
 * redraw the rows. show must run first, since invalid does nothing until it has made the adapter.
 * show also installs the click handler that opens the right chat screen for the tapped entry.
 */
package ui.common;

import GalviZa.YxdEmojiManage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValraTix.R;

import phb.CxtGpsClient.ui_Chat;
import phb.CxtGpsClient.ui_Chat_SysMsg;
import phb.data.PtChatData;
import phb.data.PtChatData.MsgRec;
import phb.data.PtChatData.MsgType;
import phb.data.PtChatData.UserMsgRec;
import phb.data.PtChatData.UserType;

/**
 * The conversation list (PtChatData.chat): avatar, title, last message, its time and the unread
 * count; a tap opens the conversation. The row layout holds the ImageView image and the TextViews
 * title, value, time and newMsgCount.
 */
public class YxdChatInfoList {
	private Context context;
	private YxdListView lstView;
	private int layResID;
	private ListViewAdapter adapter = null;

	public YxdChatInfoList(Context context, YxdListView lstView, int layResID) {
		this.context = context;
		this.lstView = lstView;
		this.layResID = layResID;
	}

	/** The screen that shows a conversation of this type. */
	public static Class<?> getChatClass(UserType t) {
		// Only ut_User opens ui_Chat; every other type opens ui_Chat_SysMsg.
		return (t == UserType.ut_User) ? ui_Chat.class : ui_Chat_SysMsg.class;
	}

	private static UserMsgRec getUser(int position) {
		// Positions here are adapter positions: YxdListView's click wrapper has already taken off
		// the header row.
		return (PtChatData.chat == null) ? null : (UserMsgRec) PtChatData.chat.getItem(position);
	}

	public void show() {
		adapter = new ListViewAdapter();
		lstView.setAdapter(adapter);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserMsgRec u = getUser(position);
				if (u == null)
					return;
				// usertype is passed as its ordinal, so the receiving screen must map it back by
				// the enum's declaration order.
				Intent m = new Intent(context, getChatClass(u.usertype));
				m.putExtra("username", u.username);
				m.putExtra("nickname", u.nickname);
				m.putExtra("usericon", u.icon);
				m.putExtra("usertype", u.usertype.ordinal());
				context.startActivity(m);
			}
		});
	}

	public void invalid() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private static class ViewHolder {
		ImageView image;
		TextView title, value, time, newMsgCount;
	}

	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Missing chat data gives an empty list rather than an error.
			return (PtChatData.chat == null) ? 0 : PtChatData.chat.getCount();
		}

		@Override
		public Object getItem(int position) {
			return getUser(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused: the holder is made once per inflated view and kept in its tag, so
			// findViewById runs only for new views.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(layResID, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.newMsgCount = (TextView) convertView.findViewById(R.id.newMsgCount);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			UserMsgRec u = getUser(position);
			MsgRec rec = u.getLastMsg();
			String text = "";
			// wp 1 and 2 on a chat message show placeholders instead of text; a missing message or
			// text shows nothing.
			if (rec != null && rec.type == MsgType.msg_Chat && rec.wp == 1)
				text = "[声音]";
			else if (rec != null && rec.type == MsgType.msg_Chat && rec.wp == 2)
				text = "[图像]";
			else if (rec != null && rec.msg != null)
				text = rec.msg;
			holder.image.setImageBitmap(u.getImg(context));
			holder.title.setText(u.getTitle());
			holder.value.setText(YxdEmojiManage.getInstace(context).getExpressionString(context, text));
			holder.time.setText((rec == null) ? "" : rec.getTimeStr(false));
			holder.newMsgCount.setText(String.valueOf(u.unread));
			// The unread badge is hidden when the count is 0.
			holder.newMsgCount.setVisibility((u.unread > 0) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
