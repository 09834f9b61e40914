/*
 * Shows a titleless, slightly transparent dialog with a custom title bar (icon, caption and a
 * close button) above a grid of selectable items. Items are added through AddItem or AddItems into
 * the adapter, which draws each as a centered text cell with an optional icon above it. show
 * stores a callback, refreshes the grid, places the window using the anchor view's position and
 * shows it. Clicking a cell records its GridItemData for getLastSelectObj and runs that callback,
 * but does not close the dialog; the close button in the title bar does.
 */
package TorlaLin;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GLPopuSelWindow extends Dialog {
	/**
	 * One grid cell; either the name or the icon may be null, giving an icon-only or text-only
	 * cell.
	 */
	public class GridItemData {
		public String itemName;
		public Drawable icon;
	}

	private class PopuSelWindowAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<GridItemData> Menus;

		public PopuSelWindowAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			Menus = new ArrayList<GridItemData>();
		}

		@Override
		public int getCount() {
			return Menus.size();
		}

		@Override
		public Object getItem(int position) {
			return Menus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						android.R.layout.simple_expandable_list_item_1, null);
			}
			TextView TV = (TextView) convertView
					.findViewById(android.R.id.text1);
			String name=Menus.get(position).itemName;
			Drawable drawable = Menus.get(position).icon;// 这个是要显示的图片
			// When the name is null, the text is cleared, so an icon-only item has no text.
			if (name!=null)
				TV.setText(name);
			else
				TV.setText("");
			TV.setPadding(5, 5, 5, 5);
			TV.setGravity(Gravity.CENTER);
			// Each cell gets a solid background, and the 1-pixel spacing set on the grid lets
			// whatever lies behind the grid show as thin lines between cells.
			TV.setBackgroundResource(android.R.color.holo_blue_dark);

			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				// The icon is drawn above the text, at its own minimum size.
				TV.setCompoundDrawables(null, drawable, null, null);// 画在上边
			} else {
				// Clearing explicitly matters because a recycled cell may still carry the previous
				// item's icon.
				TV.setCompoundDrawables(null, null, null, null);
			}

			// The height is read from GridItemHeigth on each call, so setGridItemHeigth affects
			// cells drawn after it, for example on the next show.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, GridItemHeigth);

			convertView.setLayoutParams(lp);
			return convertView;
		}

		public void Add(GridItemData item) {
			Menus.add(item);
		}
	}

	// ===========================================提供自定义的Dialog功能===============================
	LinearLayout layout, layoutTitle;
	Context Owner;
	ImageView CusTitleIcon, CusCloseBtn;
	TextView CusTitleCaption;

	/**
	 * Builds the title bar and adds it to the given layout; the constructor calls it, and the
	 * title setters below rely on the views it creates.
	 */
	private void setCustomTitle(LinearLayout l) {
		layoutTitle = new LinearLayout(Owner);
		layoutTitle.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layoutTitle.setLayoutParams(ll_params);
		layoutTitle.setPadding(5, 5, 5, 5);

		CusTitleIcon = new ImageView(Owner);
		layoutTitle.addView(CusTitleIcon);

		CusTitleCaption = new TextView(Owner);
		CusTitleCaption.setTextSize(25);
		layoutTitle.addView(CusTitleCaption);

		// This inner layout fills the remaining width and aligns its content to the right, which
		// pushes the close button to the far end of the bar.
		LinearLayout linearLayouttem = new LinearLayout(Owner);
		linearLayouttem.setOrientation(LinearLayout.HORIZONTAL);
		ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		linearLayouttem.setLayoutParams(ll_params);
		linearLayouttem.setGravity(Gravity.RIGHT);

		CusCloseBtn = new ImageView(Owner);
		linearLayouttem.addView(CusCloseBtn);
		CusCloseBtn.setClickable(true);
		CusCloseBtn.setImageResource(android.R.drawable.btn_dialog);
		CusCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GLPopuSelWindow.this.dismiss();
			}
		});

		layoutTitle.addView(linearLayouttem);

		layoutTitle.setBackgroundResource(android.R.color.darker_gray);
		l.addView(layoutTitle);
	}

	/**
	 * 设置顶部标签（包括标题和关闭按钮）是否可见
	 **/
	public void setTitleVisible(int visible) {
		// The value goes straight to View.setVisibility, so it takes View.VISIBLE, View.INVISIBLE
		// or View.GONE.
		layoutTitle.setVisibility(visible);
	}

	public void setBackGround(int res) {
		gridView.setBackgroundResource(res);
	}

	public void setCusCloseBtn(Drawable img) {
		CusCloseBtn.setImageDrawable(img);
	}

	public void setCusCloseBtn(int res) {
		CusCloseBtn.setImageResource(res);
	}

	public void setCusTitleCaption(String title) {
		CusTitleCaption.setText(title);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setCusTitleBackGround(Drawable drawable) {
		// View.setBackground exists only from API 16, as the annotation marks; the resource-id
		// overload below works on older levels too.
		layoutTitle.setBackground(drawable);
	}

	public void setCusTitleBackGround(int res) {
		layoutTitle.setBackgroundResource(res);
	}

	public void setCusTitleIcon(Drawable img) {
		CusTitleIcon.setImageDrawable(img);
	}

	public void setCusTitleIcon(int res) {
		CusTitleIcon.setImageResource(res);
	}

	/**
	 * Field initializers run after super(context) and before the rest of the constructor body, so
	 * the null values here do not overwrite what the constructor assigns.
	 */
	GridView gridView = null;
	Runnable runnable = null;
	Object LastSelect = null;
	PopuSelWindowAdapter popuSelWindowAdapter = null;
	/**
	 * Default cell height in pixels, used until setGridItemHeigth is called.
	 */
	int GridItemHeigth = 30;

	/**
	 * The no-title feature is requested before setContentView, which happens last, after the whole
	 * layout is built.
	 */
	public GLPopuSelWindow(Context context) {
		super(context);
		Owner = context;

		// ---------------------提供无title的Dialog功能--------------------------
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ==================提供背景透明度====================================
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Alpha 0.9 makes the whole dialog window slightly see-through.
		lp.alpha = 0.9f;
		win.setAttributes(lp);
		// ---------------------设置Layout----------------------------------
		layout = new LinearLayout(Owner);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(ll_params);
		layout.setBackgroundResource(android.R.color.background_light);
		// ======================设置自定义标签==========================
		setCustomTitle(layout);
		gridView = new GridView(Owner);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// LastSelect holds the clicked GridItemData, so callers cast the result of
				// getLastSelectObj; it keeps the last pick even after the dialog is closed.
				LastSelect = popuSelWindowAdapter.getItem(position);
				if (runnable != null)
					runnable.run();

			}
		});
		layout.addView(gridView);

		// The adapter is created after the click listener is set, but before any click could
		// happen, so the listener always finds it.
		popuSelWindowAdapter = new PopuSelWindowAdapter(context);
		gridView.setAdapter(popuSelWindowAdapter);

		setContentView(layout);
	}

	public Object getLastSelectObj() {
		return LastSelect;
	}

	public void setGridItemHeigth(int heigth) {
		GridItemHeigth = heigth;
	}

	public void show(View v, Runnable run) {
		runnable = run;
		// Notifying the adapter makes the grid pick up items added since it was last shown.
		popuSelWindowAdapter.notifyDataSetChanged();
		Window win = getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// getLeft and getTop are relative to the anchor's parent, not the screen, and the window
		// interprets x and y according to its gravity.
		params.x = v.getLeft();
		params.y = v.getTop();
		win.setAttributes(params);
		super.show();
	}

	public void AddItem(String item, Drawable icon) {
		GridItemData menuItemData = new GridItemData();
		menuItemData.itemName = item;
		menuItemData.icon = icon;
		popuSelWindowAdapter.Add(menuItemData);
	}

	public void AddItem(String item, int resID) {
		Drawable drawable = Owner.getResources().getDrawable(resID);
		AddItem(item, drawable);// 这个是要显示的图片
	}

	/**
	 * Adds text-only cells, one per string, in array order.
	 */
	public void AddItems(String[] items) {
		for (int i = 0; i < items.length; i++) {
			AddItem(items[i], null);
		}
	}

	public void setColCount(int i) {
		// The column count goes straight to the GridView.
		gridView.setNumColumns(i);
	}
}
