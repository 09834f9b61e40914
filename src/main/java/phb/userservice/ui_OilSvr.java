/*
 * Runs a three-tab fuel service screen on top of the list activity it inherits from: tab 0 lists
 * fuel news, tab 1 shows a price grid, and tab 2 lists stations for the current city code. For
 * tabs 0 and 2 the inherited paging asks getPageItemUrl for each page's address and hands the
 * reply to initItemFromJson, which appends to that tab's shared ListViewAdapter. Tab 1 is filled
 * separately by initGridData into GridAdapter the first time the tab is selected. A tapped news
 * item becomes a detail view through gotoDataItemView, and a tapped station offers its phone
 * numbers for dialing.
 */
package phb.userservice;

import GalviZa.PtDownloadRes;
import GalviZa.YxdAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdCache;

import java.util.ArrayList;

public class ui_OilSvr extends ui_LogisticsPark {

	/**
	 * Format arguments in order are page number, category id as a string (taken from tab 0's
	 * description) and item count.
	 */
	private static final String item1Url = "http://www.logistics-info.example/MobileWeb/Json/NewsList.aspx?p=%d&cid=%s&num=%d&key=YOUR_API_KEY"; // newsList
	/**
	 * Here the category slot is the integer city code rather than a string.
	 */
	private static final String item3Url = "http://www.logistics-info.example/MobileWeb/Json/StationList.aspx?p=%d&cid=%d&num=%d&key=YOUR_API_KEY";// station;

	private GridView grid;
	private ArrayList<ui_News.ListItem> data = null;
	private GridAdapter gridAdapter;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeGridViewColumns();
	}

	private void changeGridViewColumns() {
		// Columns come from the width in dp: 400dp gives 400/120 = 3, exactly 480dp still uses 120
		// and gives 4, and 640dp switches to 160 and gives 4.
		int w = MsgCommon.getScreenWidthAsDp(this);
		int columns = w / 120;
		if (w > 480) {
			columns = w / 160;
		}
		grid.setNumColumns(columns);
	}

	protected LinearLayout lay_search;

	/**
	 * The search bar starts hidden and is shown only when the station tab is selected.
	 */
	protected void initUI() {
		super.initUI();
		lay_search = (LinearLayout) findViewById(R.id.lay_search);
		lay_search.setVisibility(View.GONE);
	}

	@Override
	protected String getNewTitle() {
		return "加油服务";
	}

	@Override
	protected String getViewDataTitle() {
		return "资讯内容";
	}

	@Override
	protected String getSelCityCenterBtnText() {
		return null;
	}

	/**
	 * Tab 1 has no list of its own, so its no-data hint is hidden and the grid is loaded, which
	 * initGridData skips once the grid already has rows.
	 */
	@Override
	protected void doPageSelectedFinished(int index) {
		if (index != 2) { // 0,1;
			lay_search.setVisibility(View.GONE);
		} else {
			lay_search.setVisibility(View.VISIBLE);
		}
		if (index == 1) {
			setNoDataHintVisible(false);
		}
		if (index == 1) {// 油价对比;
			initGridData();
		}
	}

	@Override
	protected void doViewDataItem(AdapterView<?> parent, int position) {
		// Tab 0 uses the inherited news viewer. For other tabs the item's id holds the station's
		// "tel" field, split on commas so that "a,b" offers two numbers to dial.
		if (currentIndex == 0) {
			super.doViewDataItem(parent, position);
		} else if (listAdapter.get(currentIndex) != null) {
			final ui_News.ListItem item = listAdapter.get(currentIndex).list.get(position);
			final String[] list = item.id.split(",");
			if (list == null || list.length == 0)
				return;

			YxdAlertDialog dlg = new YxdAlertDialog.Builder(this).setTitle("拨打电话").setItems(list, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					MsgCommon.startDial(ui_OilSvr.this, list[which]);
				}
			}).create();
			dlg.show();
		}
	}

	// 子类重载添加tab项;
	protected void initHeader() {
		// Pages are added in the order 0, 1, 2, which every index check in this class relies on,
		// and tab 0's description is the category id put into the news URL.
		addPage("燃油资讯", R.layout.ui_main_listview).setDescription("419693056");
		addPage("油价对比", R.layout.ui_main_gridview);
		addPage("加油站", R.layout.ui_main_listview);
		addOK();
		initPage(0, 1, true);

		// The grid is looked up only after the pages exist, because it lives inside page 1's
		// layout.
		grid = (GridView) getView(1).findViewById(R.id.grid_view);

		gridAdapter = new GridAdapter(this);
		grid.setAdapter(gridAdapter);
		changeGridViewColumns();
	}

	@Override
	protected String getPageItemUrl(int index, int page, int num) {
		String url = null;
		if (index == 0) { // 燃油资讯;
			url = String.format(item1Url, page, getPageTab(index).description, num);
		} else if (index == 2 && citycode >= 1) { // 加油站;
			url = String.format(item3Url, page, citycode, num);
		}
		return url;
	}

	@Override
	protected boolean initItemFromJson(int index, String json) {
		boolean ret = false;
		try {
			ui_News.ListViewAdapter adapter = listAdapter.get(index);
			ArrayList<ui_News.ListItem> list = adapter.list;
			// When isClear is set, the list and its page counter are reset before this page is
			// appended, and the flag is cleared so later pages append instead.
			if (isClear) {
				list.clear();
				adapter.curPageIndex = 0;
				adapter.notifyDataSetChanged();
				isClear = false;
			}

			// The reply must be an array whose first object holds a "List" array. An empty List
			// returns false without advancing the page, and any parse error also yields false.
			JSONArray ja = JSONArray.parseArray(json);
			ja = ja.getJSONObject(0).getJSONArray("List");
			if (ja.size() == 0)
				return false;
			if (index == 0) {
				for (int i = 0; i < ja.size(); i++) {
					JSONObject o = ja.getJSONObject(i);
					ui_News.ListItem item = new ui_News.ListItem();
					item.id = o.getString("ID");
					item.title = o.getString("NewsTitle");
					item.time = o.getString("CreatTime");
					// Rows with no title are dropped, so a page can add fewer rows than it
					// received.
					if (item.title != null && item.title.length() > 0)
						list.add(item);
				}
			} else {// 2
				for (int i = 0; i < ja.size(); i++) {
					JSONObject o = ja.getJSONObject(i);
					ui_News.ListItem item = new ui_News.ListItem();
					item.id = o.getString("tel");
					item.title = o.getString("Name");
					// The phone number is stored in id as well as shown here, so doViewDataItem
					// can later split it.
					item.time = "地址: " + o.getString("addr") + "\n联系电话: " + item.id;
					if (item.title != null && item.title.length() > 0)
						list.add(item);
				}
			}
			// curPageIndex counts only pages that parsed and held at least one entry.
			adapter.curPageIndex++;
			adapter.notifyDataSetChanged();

			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	protected String getDataItemURL(String id) {
		return String.format("http://www.logistics-info.example/MobileWeb/Json/NewsDetails.aspx?id=%s", id);
	}

	@Override
	protected void gotoDataItemView(String url, ui_News.ListItem item, String json) {
		String souce, content;
		// Only the first element of the detail array is read. An empty array or empty Content
		// aborts before caching, so only usable replies are stored under the detail URL.
		JSONArray ja = JSONArray.parseArray(json);
		if (ja.size() < 1)
			return;
		JSONObject o = ja.getJSONObject(0);

		souce = o.getString("Souce");
		content = o.getString("Content");
		if (content == null || content.length() == 0)
			return;
		YxdCache.put(url, json);

		// 资讯显示内容;
		Intent it = new Intent(this, ui_ViewDataItem.class);
		it.putExtra("title", getViewDataTitle());
		it.putExtra("itemtitle", item.title);
		it.putExtra("time", item.time);
		it.putExtra("id", item.id);
		it.putExtra("souce", souce);
		it.putExtra("content", content);
		startActivity(it);
	}

	private void initGridData() {
		// A failed or empty load leaves the grid empty, so selecting tab 1 again retries.
		if (gridAdapter.getCount() > 0)
			return;
		showWaitDlg("正在加载数据...");
		PtDownloadRes.httpGet(this, "http://www.logistics-info.example/MobileWeb/Json/OilPrice.aspx", true, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// The wait dialog is closed before the response is checked, so it goes away on
				// empty replies too.
				hideWaitDlg();
				String json = (String) sender;
				if (!TextUtils.isEmpty(json)) {
					//分析并保存缓存;
					String url = "http://www.logistics-info.example/MobileWeb/Json/OilPrice.aspx";
					YxdCache.put(url, json);
					try {
						data = new ArrayList<ui_News.ListItem>();
						// Each entry with a non-empty pname becomes one cell, and its four prices
						// are stored as HTML that getView renders with Html.fromHtml.
						JSONArray ja = JSONArray.parseArray(json);
						for (int i = 0; i < ja.size(); i++) {
							JSONObject o = ja.getJSONObject(i);
							String pname = o.getString("pname");
							if (TextUtils.isEmpty(pname))
								continue;
							String price90 = o.getString("price90");
							String price93 = o.getString("price93");
							String price97 = o.getString("price97");
							String price0 = o.getString("price0");
							ui_News.ListItem item = new ui_News.ListItem();
							item.title = pname;
							item.time = String.format(
									"90#汽油: <font color='green'>%s</font><br>"
											+ "93#汽油: <font color='green'>%s</font><br>" + "97#汽油: <font color='green'>%s</font><br>"
											+ "0#柴油: <font color='green'>%s</font><br>", price90, price93, price97, price0
							);

							data.add(item);
						}
						// The parsed list replaces the adapter's list as a whole rather than
						// appending.
						gridAdapter.datalist = data;
						gridAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						MsgCommon.DisplayToast(ui_OilSvr.this, "加载油价列表失败. " + ex.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Supplies grid cells from datalist, treating a null list as zero cells.
	 */
	private class GridAdapter extends BaseAdapter {
		public ArrayList<ui_News.ListItem> datalist = null;
		protected LayoutInflater inflater = null;

		public class Holder {
			public TextView city = null;
			public TextView tv = null;
		}

		public GridAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			// New cells are inflated only when no recycled view is given, and the Holder in the
			// tag saves repeated findViewById calls.
			if (view == null) {
				view = inflater.inflate(R.layout.ui_oilsvr_gridview_item, null);
				holder = new Holder();
				holder.city = (TextView) view.findViewById(R.id.cityname);
				holder.tv = (TextView) view.findViewById(R.id.gridview_text);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			ui_News.ListItem item = datalist.get(position);
			if (item != null) {
				holder.city.setText(item.title);
				holder.tv.setText(Html.fromHtml(item.time));
			} else {
				holder.city.setText("-");
			}
			return view;
		}

		@Override
		public int getCount() {
			return datalist == null ? 0 : datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist == null ? null : datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
