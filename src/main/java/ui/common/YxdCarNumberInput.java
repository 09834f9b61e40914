/*
 * Dialog for entering a vehicle plate in three parts: a first character and a second character,
 * each chosen from a grid, plus the remaining characters typed as text. Two checkboxes choose
 * which part the grid fills. Their listeners swap the grid's string array and keep at most one box
 * checked, and focusing the text field closes the grid. setCarNumber splits a plate into the three
 * parts and getCarNumber joins them again. OK passes the dialog itself to the callback only when
 * at least five characters were typed.
 */
package ui.common;

import GalviZa.YxdDialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;

/**
 * 输入车牌号码的弹出框
 */
public class YxdCarNumberInput extends YxdDialog {

	// 内部弹出框列表万能适配器
	public static class YxdGridViewAdapter extends BaseAdapter {
		/**
		 * When data is set it takes precedence over datalist; the check listeners set data and
		 * clear datalist.
		 */
		private String[] data = null;
		public ArrayList<String> datalist = null;
		public Context context = null;
		private LayoutInflater inflater = null;

		public YxdGridViewAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return data == null ? (datalist == null ? 0 : datalist.size()) : data.length;
		}

		/**
		 * Returns the position, not the text; callers use getdata to get the string.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns null when neither data nor datalist is set.
		 */
		public String getdata(int position) {
			String s = null;
			if (data == null) {
				if (datalist != null)
					s = datalist.get(position);
			} else {
				if (data != null && data.length >= position)
					s = data[position];
			}
			return s;
		}

		public static class Holder {
			public TextView tv = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.msg_popview_select_textitem, null);
				holder = new Holder();
				holder.tv = (TextView) convertView.findViewById(R.id.gridview_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (data == null) {
				if (datalist != null)
					holder.tv.setText(datalist.get(position));
				else
					holder.tv.setText(null);
			} else {
				holder.tv.setText(data[position]);
			}
			return convertView;
		}
	}

	private static final class PopViewHolder {
		public ImageView msgClose;
		public Button btnOk;
		public Button btnCancel;
		public CheckBox first;
		public CheckBox center;
		public EditText lastfive;
		public LinearLayout layGridView;
		public GridView gridView;
		public YxdGridViewAdapter gridadapter;
	}

	// 弹出窗口的布局
	private View laybubble;
	private PopViewHolder view;
	private INotifyEvent confirmCallBack;

	/**
	 * init must run before setCarNumber, because setCarNumber writes into the views that init
	 * creates.
	 */
	public YxdCarNumberInput(Context context, String carNumber, INotifyEvent confirmCallBack) {
		super(context);
		this.init(context);
		this.confirmCallBack = confirmCallBack;
		this.setCarNumber(carNumber);
	}

	public String getCarNumber() {
		String first = view.first.getText().toString();
		String center = view.center.getText().toString();
		String lastFive = view.lastfive.getText().toString();
		// For example 京, A and 12345 give 京A12345; lower-case input in the last part comes out
		// upper-case.
		String s = (first + center + lastFive).toUpperCase();
		return s;
	}

	/**
	 * The first character must match an entry of carnumberfirst and the second an entry of
	 * carnumbercenter, ignoring case. If there is no match, that part keeps its previous text (京
	 * and A by default). For example, 京b12345 gives 京, B (if B is listed) and 12345. Null or empty
	 * input clears only the last part, and a single character updates only the first part.
	 */
	public void setCarNumber(String value) {
		String s = null;
		String[] data;
		if (value == null || value.length() < 1)
			view.lastfive.setText(null);
		else if (value.length() > 0) {
			// 获取车牌号中的第一位
			s = value.substring(0, 1).toUpperCase();
			Resources res = this.getContext().getResources();
			data = res.getStringArray(R.array.carnumberfirst);
			for (int i = 0; i < data.length; i++) {
				if (data[i].equalsIgnoreCase(s)) {
					view.first.setText(data[i]);
					break;
				}
			}
			if (value.length() > 1) {
				s = value.substring(1, 2).toUpperCase();
				data = res.getStringArray(R.array.carnumbercenter);
				for (int i = 0; i < data.length; i++) {
					if (data[i].equalsIgnoreCase(s)) {
						view.center.setText(data[i]);
						break;
					}
				}
				// 显示最后5位
				view.lastfive.setText(value.substring(2).toUpperCase());
				// Places the cursor at the end of the last part.
				view.lastfive.setSelection(view.lastfive.getText().length());
			}
		}
	}

	// 初始化方法
	private void init(final Context context) {
		// 加载转换弹出的布局，对应找到布局中的对象
		laybubble = super.getLayoutInflater().inflate(R.layout.msg_inputcarnumber_popview, null);
		// initPopView reads the grid from laybubble, so laybubble must be assigned before this
		// call.
		view = initPopView(laybubble);

		view.msgClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		view.btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		// The callback runs before dismiss, while the fields still hold the input, so it can call
		// getCarNumber on the dialog it receives.
		view.btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				boolean result = false;
				// 判断输入
				if (view.lastfive.getText().length() < 5) {
					result = false;
					MsgCommon.DisplayToast(context, "请输入车牌号码后5位");
					// 焦点设置在相应位置等待输入
					MsgCommon.SetFoucs(context, view.lastfive, true);
				}
				else {
					result = true;
					if (confirmCallBack != null)
						confirmCallBack.exec(YxdCarNumberInput.this);
				}
				if (result)
					dismiss();
			}
		});

		view.gridadapter = new YxdGridViewAdapter(context);
		view.gridView.setAdapter(view.gridadapter);
		view.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Picking a first character then checks the center box. That box's listener
				// unchecks the first box, which briefly hides the grid, and then loads the
				// second-character array and shows the grid again, so the user moves straight on
				// to the next part.
				if (view.first.isChecked()) {
					view.first.setText(view.gridadapter.getdata(position));
					view.center.setChecked(true);
				} else if (view.center.isChecked()) {
					view.center.setText(view.gridadapter.getdata(position));
					// Unchecking hides the grid. Focus then moves to the text field, and all of
					// its text is selected so that typing replaces it.
					view.center.setChecked(false);
					MsgCommon.SetFoucs(context, view.lastfive, true);
					try {
						view.lastfive.setSelection(0, view.lastfive.getText().length());
					} catch (Exception e) {
					}
				}
			}
		});
		// Hidden at start and shown only while one of the two checkboxes is checked.
		view.layGridView.setVisibility(View.GONE);

		changeGridViewColumns();

		view.first.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == false) {
					view.layGridView.setVisibility(View.GONE); // 不可见
				} else {
					view.center.setChecked(false);
					view.gridadapter.datalist = null;
					view.gridadapter.data = context.getResources().getStringArray(R.array.carnumberfirst);
					// 刷新listview显示列表
					view.layGridView.setVisibility(View.VISIBLE);
					view.gridadapter.notifyDataSetChanged();
				}
			}
		});
		view.center.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == false) {
					view.layGridView.setVisibility(View.GONE); // 不可见
				} else {
					view.first.setChecked(false);
					view.gridadapter.datalist = null;
					view.gridadapter.data = context.getResources().getStringArray(R.array.carnumbercenter);
					// 刷新listview显示列表
					view.layGridView.setVisibility(View.VISIBLE);
					view.gridadapter.notifyDataSetChanged();
				}
			}
		});

		view.lastfive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					view.first.setChecked(false);
					view.center.setChecked(false);
					view.layGridView.setVisibility(View.GONE); // 不可见
				}
			}
		});

		// Default parts; setting a checkbox's text does not fire its check listener.
		view.first.setText("京");
		view.center.setText("A");

		// 加到dialog中
		addContentView(laybubble, new LinearLayout.LayoutParams(-2, -2));
	}

	// 改变按钮栏的列数
	private void changeGridViewColumns() {
		// One column per 120 pixels of screen width, using integer division: 720 gives 6 columns,
		// and a width under 120 gives 0.
		int w = MsgCommon.getScreenWidth(getWindow());
		int cw = w / 120;
		view.gridView.setNumColumns(cw);
	}

	// 获取所有的元素
	private PopViewHolder initPopView(View lay) {
		PopViewHolder view = new PopViewHolder();
		view.msgClose = (ImageView) lay.findViewById(R.id.msg_close);
		view.btnOk = (Button) lay.findViewById(R.id.msg_btnOk);
		view.btnCancel = (Button) lay.findViewById(R.id.msg_btnCancel);
		view.first = (CheckBox) lay.findViewById(R.id.carNumber_First);
		view.center = (CheckBox) lay.findViewById(R.id.carNumber_Center);
		view.lastfive = (EditText) lay.findViewById(R.id.editLastFive);
		view.layGridView = (LinearLayout) lay.findViewById(R.id.layGridView);
		view.gridView = (GridView) laybubble.findViewById(R.id.grid_view);
		return view;
	}

}
