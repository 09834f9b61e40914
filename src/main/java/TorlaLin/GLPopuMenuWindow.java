/*
 * Builds a drop-down menu: a PopupWindow holding a ListView whose adapter draws each added entry
 * as a text row with an optional icon on its left. Callers construct it with PopMenuListView,
 * chain AddMenu calls, optionally set the background or width, then call showPop to anchor it
 * under a view. Clicking a row stores its name for GetLastSelName, runs its Runnable if one was
 * given, and then closes the popup. Only the PopMenuListView case creates the popup, list and
 * adapter that all the other methods use.
 */
package TorlaLin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class GLPopuMenuWindow {
	Context Owner;
	PopupWindow menu;
	ArrayList<String> MenuItem;
	LinearLayout layout;
	menuAdapter La;
	ListView LV = null;
	/**
	 * Name of the most recently clicked item; it stays null until the first click.
	 */
	String SelName;
	Drawable BackGround = null;

	public enum PopuType {
		PopMenuListView, PopLayout
	};

	/**
	 * One menu entry as held by the adapter; the icon and the runnable may each be null.
	 */
	public class MenuItemData {
		String itemName;
		Drawable icon;
		Runnable runnable;
	}

	public class menuAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<MenuItemData> Menus;

		public menuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			Menus = new ArrayList<GLPopuMenuWindow.MenuItemData>();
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
			// The list passes back a recycled row when it has one, so the built-in layout is
			// inflated only when no row can be reused.
			if (convertView == null) {
				convertView = inflater.inflate(
						android.R.layout.simple_expandable_list_item_1, null);
			}
			TextView TV = (TextView) convertView
					.findViewById(android.R.id.text1);
			TV.setText(Menus.get(position).itemName);
			TV.setPadding(5, 5, 5, 5);

			Drawable drawable = Menus.get(position).icon;// 这个是要显示的图片

			if (drawable != null) {
				// setCompoundDrawables draws nothing without bounds, so the icon is sized to its
				// own minimum width and height first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				TV.setCompoundDrawables(drawable, null, null, null);// 画在左边
			}

			// Every row is forced to the full list width and a fixed height of 70 pixels, whatever
			// the text length.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, 70);

			convertView.setLayoutParams(lp);
			return convertView;
		}

		public void Add(MenuItemData item) {
			Menus.add(item);
		}
	}

	public GLPopuMenuWindow(Context context, PopuType Pt) {
		Owner = context;
		MenuItem = new ArrayList<String>();

		switch (Pt) {
		case PopMenuListView:
			layout = new LinearLayout(Owner);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			layout.setLayoutParams(ll_params);

			LV = new ListView(Owner);
			LV.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			layout.addView(LV);

			La = new menuAdapter(Owner);
			LV.setAdapter(La);
			LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MenuItemData menuItemData = (MenuItemData) La
							.getItem(position);
					Runnable Rb = menuItemData.runnable;
					SelName = menuItemData.itemName;
					// The item's action runs before the popup is dismissed, and the name is
					// recorded first so the action can already read it through GetLastSelName.
					if (Rb != null)
						Rb.run();
					menu.dismiss();
				}
			});

			// The popup is created wrapping its content, but its width is then fixed at 300 pixels
			// until SetWidth changes it.
			menu = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			// These two settings let the popup take focus and receive touches made outside its
			// bounds.
			menu.setFocusable(true);
			menu.setOutsideTouchable(true);
			menu.setWidth(300);
			break;
		case PopLayout:

			break;
		}
	}

	public void SetBackGround(Drawable db) {
		BackGround = db;
		menu.setBackgroundDrawable(BackGround);
	}

	public String GetLastSelName() {
		return SelName;
	}

	public void SetBackGround(int res) {
		// The resource id is resolved through the context given to the constructor.
		BackGround = Owner.getResources().getDrawable(res);
		menu.setBackgroundDrawable(BackGround);
	}

	public void SetWidth(int w) {
		menu.setWidth(w);
	}

	/**
	 * Returns this so several AddMenu calls can be chained while building the menu.
	 */
	public GLPopuMenuWindow AddMenu(String item, Drawable icon,
			Runnable runnable) {
		MenuItemData menuItemData = new MenuItemData();
		menuItemData.itemName = item;
		menuItemData.icon = icon;
		menuItemData.runnable = runnable;
		La.Add(menuItemData);
		return this;
	}

	/**
	 * The context argument is used only to load the icon; the drawable then goes through the other
	 * AddMenu overload.
	 */
	public GLPopuMenuWindow AddMenu(Context context, String item, int ResID,
			Runnable runnable) {
		Drawable drawable = context.getResources().getDrawable(ResID);
		return AddMenu(item, drawable, runnable);
	}

	public void showPop(View v) {
		// The popup appears just below the anchor view, aligned to its left edge.
		menu.showAsDropDown(v);
	}
}
