/*
 * Shows a modal list of nearby devices in which the user ticks entries, then hands the whole
 * dialog to a confirm callback. Selection is stored on the caller's own NearDevicesItem objects: a
 * tag equal to 1 means chosen and any other value means not chosen. The row checkbox only mirrors
 * that tag. A row click flips one item, the reset button flips all items at once, and the adapter
 * redraws from the tags. The caller reads the tags from its list after the callback fires; the
 * dialog keeps no copy.
 */
package phb.CxtGpsClient;

import GalviZa.YxdDialog;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;

import java.util.ArrayList;
import java.util.List;

import phb.data.PtUser;

public class dialog_SelGpsUser extends YxdDialog {

	private PopViewHolder view;
	private View laybubble;
	
	/**
	 * This is the same list object the caller passed in, so tag changes made here are visible to
	 * the caller; null gives an empty list.
	 */
	private List<PtUser.NearDevicesItem> userlists=null;
	private INotifyEvent confirmCallBack;
	
	public dialog_SelGpsUser(Context context,String title,ArrayList<PtUser.NearDevicesItem> userlists,INotifyEvent confirmCallBack) {
		super(context);
		this.confirmCallBack = confirmCallBack;
		this.userlists=userlists;
		// init must run first because it inflates the layout and fills view, which the title line
		// below reads.
		init(context);
		if(title != null)
			view.msgTitle.setText(title);
	}
	
	private void init(final Context context){
		laybubble = super.getLayoutInflater().inflate(R.layout.msg_selgpsuser_popview, null);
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
		view.btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				view.lstView.invalidateViews();				
				// The button's tag records which way the next press goes: null means select all
				// and non-null means clear all, so presses alternate, starting with select all.
				if(view.btnReset.getTag()==null)
				{
					selall(true);
					view.btnReset.setTag(0);
				}
				else{
					selall(false);
					view.btnReset.setTag(null);
				}
			}
		});		
		
		view.btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The callback runs before dismiss, while the item tags still hold the user's
				// choice, and it receives this dialog as sender.
				if(confirmCallBack!=null)
					confirmCallBack.exec(dialog_SelGpsUser.this);
				dismiss();
			}
		});
		
		final ListViewAdapter adapter = new ListViewAdapter(context);
		view.lstView.setAdapter(adapter);	
		view.lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(userlists!=null){
					 PtUser.NearDevicesItem ch=userlists.get(position);
					 if(ch!=null){
						// Any tag other than 1, such as 0, becomes 1; only 1 goes back to 0.
						if(ch.tag!=1)
							 ch.tag=1;
						else
							ch.tag=0;
						adapter.notifyDataSetChanged();
					 }
				}
			}
		});				
		
		this.addContentView(laybubble, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void selall(boolean issel)
	{
		if(userlists!=null)
			if(issel)
			{
				for(int i=0;i<userlists.size();i++)
					userlists.get(i).tag=1;
			}
			else{
				for(int i=0;i<userlists.size();i++)
					userlists.get(i).tag=0;
			}
	}
	
	protected class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return userlists==null?0:userlists.size();
		}
		@Override
		public Object getItem(int position) {
			return userlists==null?null:userlists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(userlists!=null){
				ViewHolder holder = null;
				PtUser.NearDevicesItem item = userlists.get(position);
				// A recycled row is reused only if it carries a ViewHolder; otherwise a fresh row
				// is inflated and tagged.
				if (convertView != null && convertView.getTag() != null) {
					holder = (ViewHolder) convertView.getTag();
				}
				if (holder == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_firend_c_selecter_item, null);
					holder.imgIcon = (ImageView) convertView.findViewById(R.id.image);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.value = (TextView) convertView.findViewById(R.id.value);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.childCheckBox);
					convertView.setTag(holder);			
				}	
				// Title and subtitle depend on which fields are filled in. With name A and plate B
				// the title is "A (B)" with B coloured. With only a plate it is "(B)". With
				// neither, the device number moves into the title and the subtitle is blank.
				if(item.realName != null && item.realName.length() > 0) {
					if(item.carNumber == null || item.carNumber.length() == 0) {
						holder.title.setText(item.realName);
					} else {
						holder.title.setText(Html.fromHtml(item.realName + " <font color='#6666CC'>("+ item.carNumber + ")</font>"));
					}
					holder.value.setText("终端号码: " + item.deviceNo);
				} else if(item.carNumber != null && item.carNumber.length() != 0) {
					holder.title.setText(
							Html.fromHtml("<font color='#6666CC'>(" + item.carNumber + ")</font>"));
					holder.value.setText("终端号码: " + item.deviceNo);
				} else {
					holder.title.setText("终端号码: " + item.deviceNo);
					holder.value.setText("");
				}
				holder.imgIcon.setImageBitmap(PtUser.userIconToResId(getContext(), item.icon));
				// This is set on every bind so a reused row never keeps the previous item's check
				// state.
				holder.checkBox.setChecked(item.tag == 1);
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgIcon;
			public TextView title;
			public TextView value;
			public CheckBox checkBox;
		}
	}

	/**
	 * Looks up each popup control once; every listener in init works through the returned holder.
	 */
	private PopViewHolder initPopView (View lay){
		PopViewHolder view = new PopViewHolder();
    	view.msgTitle = (TextView) lay.findViewById(R.id.msg_title);
    	view.msgClose = (ImageView) lay.findViewById(R.id.msg_close);
    	view.btnOk = (Button) lay.findViewById(R.id.msg_btnOk);  
    	view.btnReset = (Button) lay.findViewById(R.id.msg_btnReset);    	
    	view.btnCancel = (Button) lay.findViewById(R.id.msg_btnCancel);
    	view.lstView =(ListView) lay.findViewById(R.id.lstView);
    	return view;
	}
	
    private final static class PopViewHolder {
    	public TextView msgTitle;
    	public ImageView msgClose;
    	public Button btnOk, btnCancel,btnReset;
    	public ListView lstView;
    }

}
