/*
 * Shows a drop-down list in a PopupWindow anchored under a given view, with rows that are either
 * plain entries, which run a callback and close the popup, or checkbox entries, which toggle in
 * place and report their new state. Each dialog inflates its layout once in the constructor. On
 * every showList call, initData builds or reuses a YxdFuncMenuList over the layout's ListView,
 * lets the caller fill it, binds the adapter and sets the list width. The popup itself is kept in
 * a static field, so opening any dialog closes the one shown before it.
 */
package ui.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;

import java.util.ArrayList;

public class YxdDownListDialog {
	private View msgLayout;
	/**
	 * Static, so it is shared by every instance; showList replaces it, and the click and key
	 * handlers dismiss whatever popup it holds at that moment.
	 */
	private static PopupWindow dlg;
	private Context context;
	/**
	 * Created lazily on the first initData call and kept for the life of this dialog, so items
	 * added earlier stay unless the init callback calls clear().
	 */
	private YxdFuncMenuList list;
	private ListView lstView;
	/**
	 * With WRAP_CONTENT, initData measures the rows to choose a width; any other value is used as
	 * the list width directly.
	 */
	private int listWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private OnMultiChoiceClickListener multiListener;

	
	public YxdDownListDialog(Context ctx) {
		context = ctx;
		LayoutInflater _inflater = LayoutInflater.from(ctx);
		msgLayout = _inflater.inflate(R.layout.msg_downlist_popview, null);
		lstView = (ListView)msgLayout.findViewById(R.id.lstView);
	}	
	
	/**
	 * The width and multi-choice listener given here become the defaults for the showList
	 * overloads that omit them; the one-argument constructor leaves them at WRAP_CONTENT and null.
	 */
	public YxdDownListDialog(Context ctx, int width, OnMultiChoiceClickListener listener) {
		context = ctx;
		listWidth = width;
		multiListener = listener;
		LayoutInflater _inflater = LayoutInflater.from(ctx);
		msgLayout = _inflater.inflate(R.layout.msg_downlist_popview, null);
		lstView = (ListView)msgLayout.findViewById(R.id.lstView);
	}

	public static interface OnMultiChoiceClickListener {
		public abstract void onClick(int item, boolean isSelect);
	}
	
	public static interface OnInitMenuItem {
		public abstract void onInitItem(Context ctx, YxdFuncMenuList list);
	}
	
	/**
	 * Holds the item data and drives a ListView through its own adapter; invalid() has no effect
	 * until show() has run, because the adapter is only created there.
	 */
	public static class YxdFuncMenuList {
		protected ArrayList<ListItem> list = new ArrayList<ListItem>(0);
		protected ListView lstView;
		protected ListViewAdapter adapter;
		protected Context context;
		protected int layResID;
		private AdapterView.OnItemClickListener onClickItem;
		private OnMultiChoiceClickListener onMultiClick;
		
		protected class ListViewAdapter extends BaseAdapter {
	        protected LayoutInflater mInflater;

	        public ListViewAdapter(Context context) {
	            mInflater = LayoutInflater.from(context);
	        }

	        public int getCount() {
	            return list.size();
	        }

	        public Object getItem(int position) {
	            return list.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        /**
	         * Rows are recycled through the ViewHolder stored as the view's tag, so checkbox and
	         * icon visibility are set on every call; otherwise a recycled row would keep the state
	         * of the item it showed before.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            if (convertView == null) {
	                holder = new ViewHolder();
	                convertView = mInflater.inflate(layResID, null);
	                holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
	                holder.title = (TextView) convertView.findViewById(R.id.tvtitle);
	                holder.chkSelState = (CheckBox) convertView.findViewById(R.id.chkSelState);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            ListItem info = list.get(position);
	            holder.title.setText(info.title);
	            if (info.isMulti) {
	            	holder.chkSelState.setChecked(info.select);
	            	holder.chkSelState.setVisibility(View.VISIBLE);
	            } else {
		            holder.chkSelState.setVisibility(View.GONE);
	            }
	            // An icon id of 0, the default from the constructors without one, hides the image.
	            if (info.iconResId > 0) {
	            	holder.imgIcon.setImageResource(info.iconResId);
	            	holder.imgIcon.setVisibility(View.VISIBLE);
	            } else {
	            	holder.imgIcon.setVisibility(View.GONE);
	            }
	            return convertView;
	        }

	        private class ViewHolder {
	            public TextView title;
	            public ImageView imgIcon;
	            public CheckBox chkSelState;
	        }
		}
		
		/**
		 * The constructors taking a Boolean select mark the item multi-choice and never set a
		 * click event; the others make single-choice items with select false.
		 */
		public static class ListItem {
			String title;
			Boolean select, isMulti;
			INotifyEvent clickevent;
			int iconResId;
			
			public ListItem(String title) {
				this.title = title;
				this.select = false;
				this.isMulti = false;
				this.clickevent = null;
				this.iconResId = 0;
			}
			
			public ListItem(String title, INotifyEvent clickevent) {
				this.title = title;
				this.select = false;
				this.isMulti = false;
				this.clickevent = clickevent;
				this.iconResId = 0;
			}
			
			public ListItem(String title, int iconResId, INotifyEvent clickevent) {
				this.title = title;
				this.select = false;
				this.isMulti = false;
				this.clickevent = clickevent;
				this.iconResId = iconResId;
			}

			public ListItem(String title, Boolean select) {
				this.title = title;
				this.select = select;
				this.isMulti = true;
				this.clickevent = null;
				this.iconResId = 0;
			}	
			
			public ListItem(String title, Boolean select, int iconResId) {
				this.title = title;
				this.select = select;
				this.isMulti = true;
				this.clickevent = null;
				this.iconResId = iconResId;
			}	
		}
		
		public YxdFuncMenuList(Context context, ListView lstView, int layResID) {
			this.lstView = lstView;
			this.context = context;
			this.layResID = layResID;
		}	
		
		/**
		 * Each call replaces the adapter and the item-click handler, so calling it again after
		 * adding items rebinds the view.
		 */
		public void show() {
			adapter = new ListViewAdapter(this.context);
			lstView.setAdapter(adapter);
			
			lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	            	ListItem info = list.get(position);
	            	// A multi-choice row toggles its own flag and redraws before notifying, and
	            	// never calls the plain item listener, so the popup stays open; a
	            	// single-choice row calls the item listener first and then its own click event
	            	// with the item.
	            	if (info.isMulti) {
	            		info.select = !info.select;
	            		invalid();
	            		if (onMultiClick!=null)
	            			onMultiClick.onClick(position, info.select);
	            	} else {
	            		if (onClickItem!=null)
	            			onClickItem.onItemClick(arg0, arg1, position, arg3);
	            		if (info.clickevent!=null) 
	            			info.clickevent.exec(info);
	            	}
	            }
	        });
		}

		public void addItem(ListItem item) {
			list.add(item);
		}
		
		public void clear() {
			list.clear();
		}
		
		public void invalid() {
			if (adapter!=null)
				adapter.notifyDataSetChanged();
		}

		public void setOnItemClickListener(AdapterView.OnItemClickListener onListener) {
			onClickItem = onListener;
		}
		
		public void setOnMultiChoiceClickListener(OnMultiChoiceClickListener onListener) {
			onMultiClick = onListener;
		}
	}

	/**
	 * Order matters: the caller's callback fills the list before show() binds the adapter, and the
	 * width is measured only after that, since it reads rows from the bound adapter.
	 */
	protected void initData(OnInitMenuItem listener, int width) {
		lstView.setFocusable(false);
		if (list == null)
			list = new YxdFuncMenuList(context, lstView, R.layout.lst_downpopup_item);
		if ( listener!=null)
			listener.onInitItem(context, list);
		// Set on each call, replacing any earlier listener; closes the shared popup after a
		// single-choice row is tapped.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (dlg != null)
					dlg.dismiss();
			}
		});
		list.show();
				
        ViewGroup.LayoutParams lp = lstView.getLayoutParams();
        // Each row is built and measured with unspecified size specs (0, 0), the widest one wins,
        // and the result is kept at least 60 pixels; e.g. rows of 45 and 52 give 52, which is
        // raised to 60, and an empty list gives 0, also raised to 60.
        if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            list.invalid();
            int totalWidth = 0;
            ListAdapter listAdapter = lstView.getAdapter();
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, lstView);
                listItem.measure(0, 0);  
                if (listItem.getMeasuredWidth() > totalWidth)
                	totalWidth = listItem.getMeasuredWidth();
            }
            if (totalWidth<60)
            	totalWidth = 60;
            lp.width = totalWidth;
        } else
            lp.width = width;
        lstView.setLayoutParams(lp);
	}

	public void showList(View ctrl, YxdDownListDialog.OnInitMenuItem listener) {
		showList(ctrl, listWidth, listener, multiListener);
	}

	public void showList(View ctrl, YxdDownListDialog.OnInitMenuItem listener, YxdDownListDialog.OnMultiChoiceClickListener mlistener) {
		showList(ctrl, listWidth, listener, mlistener);
	}

	public void showList(View ctrl, int width, YxdDownListDialog.OnInitMenuItem listener) {
		showList(ctrl, width, listener, multiListener);
	}
	
	/**
	 * The multi-choice listener is set after initData so it lands on the list that exists by then;
	 * passing null removes any earlier one.
	 */
	public void showList(View ctrl, int width, YxdDownListDialog.OnInitMenuItem listener, YxdDownListDialog.OnMultiChoiceClickListener mlistener) {
		initData(listener, width);
		list.setOnMultiChoiceClickListener(mlistener);
			
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		// The focusable flag lets the popup take key events; the content view's key listener then
		// closes it on the Menu key.
		dlg = new PopupWindow(msgLayout, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		msgLayout.setOnKeyListener( new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bret = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dlg.dismiss();
					bret = true;
				}
				return bret;
					}
			});
		dlg.setContentView(msgLayout);
		dlg.setOutsideTouchable(true);
		// An empty background drawable is set so that, together with setOutsideTouchable, touches
		// outside the popup can dismiss it.
		dlg.setBackgroundDrawable(new BitmapDrawable());		
		dlg.showAsDropDown(ctrl);
		msgLayout.setFocusable(true);
	}	
}
