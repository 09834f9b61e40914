/*
 * Lets the user pick one of 60 numbered avatar icons from a grid and saves the choice to the
 * server. The selection starts from the "icon" extra, and tapping a cell stores that cell's
 * 1-based icon number in curicon and redraws the grid. GridViewAdapter reads curicon to draw the
 * highlight. The save button sends curicon through PtUser.User.UpdateIcon while a wait dialog is
 * shown. The callback hides the dialog and closes the screen only when the server confirms the
 * change.
 */
package phb.CxtGpsClient;

import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

public class ui_SelIcon extends Activity {
	private static final int iconCount = 60;
	/**
	 * 1-based icon number of the current choice, shared by the click listener, the adapter and the
	 * save call; 0 (the default extra) matches no cell, so nothing is highlighted.
	 */
	private int curicon = 0;
	private GridView grid;
	private GridViewAdapter grid_Adapter;
	private YxdProgressDialog waitdlg = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_selicon);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		curicon = this.getIntent().getIntExtra("icon", 0);
		
		Button btnOk = (Button) findViewById(R.id.btnSave);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				upadteicon();
			}
		});
		
		grid = (GridView) this.findViewById(R.id.grid_view);  
		grid_Adapter = new GridViewAdapter(this);
		grid.setAdapter(grid_Adapter);
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions are 0-based but icon numbers start at 1, so position 0 selects
				// icon 1; notifyDataSetChanged makes getView move the highlight.
				curicon = position+1;
				grid_Adapter.notifyDataSetChanged();
			}
			
		});
		
		// Runs after the adapter is attached so that grid is set when the column count is applied;
		// onConfigurationChanged repeats it after rotation.
		changeGridViewColumns();
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
        changeGridViewColumns();
    }
	
	private void changeGridViewColumns(){ 
		int w = MsgCommon.getScreenWidth(getWindow());
		DisplayMetrics metrics = new DisplayMetrics();
	    Display display = getWindowManager().getDefaultDisplay();
	    display.getMetrics(metrics);
	    float density = metrics.density;
	    // Converts the pixel width to dp and allows 84 dp per column, truncating; for example 1080
	    // px at density 3.0 gives 360 dp, and 360 / 84 = 4 columns.
	    w= (int) ((w / density) / 84F);			
		grid.setNumColumns(w);
	} 
	
	public class GridViewAdapter extends BaseAdapter{
		public Context context = null;
		private LayoutInflater inflater = null;  
		public GridViewAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return iconCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			
			// Reuses recycled cells through the Holder tag, so every call must reset both the
			// image and the highlight visibility.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_icon_item, null);
				holder = new Holder();
				holder.img = (ImageView)convertView.findViewById(R.id.item_iv_icon);
				holder.sel = (LinearLayout)convertView.findViewById(R.id.item_sel);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
				}
			
			// Uses the same position+1 mapping as the click listener, so cell n shows icon n+1.
			holder.img.setImageBitmap(PtUser.userIconToResId(ui_SelIcon.this,position+1));
			if(position+1==curicon)
				holder.sel.setVisibility(View.VISIBLE);
			else
				holder.sel.setVisibility(View.GONE);
			
			return convertView;
		}
		
		public class Holder{
			ImageView img = null;
			LinearLayout sel = null;
		}
	
	}
	
	private void upadteicon() {
		showWaitDialog("正在保存...");
		PtUser.User.UpdateIcon(curicon, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				ui_SelIcon.this.hideWaitDialog();
				// A null sender or a network error returns silently after the dialog is hidden,
				// and the screen stays open for another try.
				if (sender == null)
					return;
				PtUserManage.PtExecModifIcon obj = (PtUserManage.PtExecModifIcon) sender;
				if (obj.isNetError()) {
					return;
				}

				if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
					MsgCommon.DisplayToast(ui_SelIcon.this, obj.ErrorMessage);
					return;
				}

				if (obj.IsOK) {
					// Stores the icon number the server sent back, not curicon, in the shared
					// config before the screen closes.
					PtConfig.Config.UserIcon = obj.newIcon;
					MsgCommon.DisplayToast(ui_SelIcon.this, "修改头像成功");
					finish();
				} else {
					MsgCommon.DisplayToast(ui_SelIcon.this, "修改头像失败，请稍候再试.");
				}
			}
		});
	}

	public void showWaitDialog(String msg) {
		// Keeps a single dialog per activity; a second call only changes its text instead of
		// stacking dialogs.
		if(waitdlg != null){
			waitdlg.updateMsg(msg);
		}else {
			waitdlg = new YxdProgressDialog(this, msg);
		}
		waitdlg.show();	
	}
	
	public void hideWaitDialog(){
		if(waitdlg != null){
			waitdlg.dismiss();
		}
	}
}
