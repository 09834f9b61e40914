/*
 * Tabbed news reader: onCreate calls initData, which fetches a menu JSON through initHeader and
 * adds one list page per named menu entry, using its ID as the tab description. addOK then
 * attaches a ListViewAdapter to each page's list view. listviews and listAdapter are parallel
 * lists indexed like the pages. initPage fetches 20 rows of a page, and initItemFromJson appends
 * them to that page's adapter and advances its page counter. Selecting a tab loads it once,
 * scrolling to the end loads the next page, and tapping a row fetches its detail and opens
 * ui_ViewDataItem. The URL and JSON methods are protected hooks that subclasses replace.
 */
package phb.userservice;

import GalviZa.PtDownloadRes;
import GalviZa.YxdActivityGroup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.INotifyEvent;
import gxt.common.YxdCache;

import java.util.ArrayList;

import ui.common.YxdListView;

public class ui_News extends YxdActivityGroup {

	/**
	 * Row data; title may contain HTML and is rendered with Html.fromHtml.
	 */
	public static class ListItem
	{
		public String id;
		public String title;
		public String time;
		
		public ListItem(){
			
		}
		public ListItem(String id,String title,String time){
			this.id=id;
			this.title=title;
			this.time=time;
		}
	}
	
	protected class ListViewAdapter extends BaseAdapter {

		/**
		 * Number of pages already appended; 0 means the tab has not been loaded, and the next
		 * request asks for curPageIndex+1.
		 */
		public int	  curPageIndex=0;
		public ArrayList<ListItem> list=new ArrayList<ListItem>();
		protected LayoutInflater mInflater;
		public View moreView;

		final private class ViewHolder {
			public TextView context;
			public TextView time;
		}

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflated rows are reused through the ViewHolder tag, so findViewById runs only once
			// per row view.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.lst_item_newsinfo, null);

				holder.context = (TextView) convertView.findViewById(R.id.tvcontext);
				holder.time = (TextView) convertView.findViewById(R.id.tvtime);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ListItem listitem = list.get(position);
			// Null titles or times show as empty text, so recycled rows never keep stale content.
			if (listitem != null && listitem.title != null) {
				holder.context.setText(Html.fromHtml(listitem.title));
			} else {
				holder.context.setText("");
			}
			
			if (listitem != null && listitem.time != null) {
				holder.time.setText(listitem.time);
			} else {
				holder.time.setText("");
			}

			return convertView;
		}
	}


	/**
	 * Format arguments in order: page number, category ID taken from the tab description (as %s),
	 * rows per page.
	 */
	private static final String itemUrl="http://www.freight-portal.example/MobileWeb/Json/NewsList.aspx?p=%d&cid=%s&num=%d&key=YOUR_API_KEY";
	
	@Override
	public int getContentView() {
		return R.layout.ui_news;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, pending HTTP callbacks in initPage see listviews == null and return without
		// touching views.
		listviews.clear();
		this.listAdapter.clear();
		listviews = null;
		this.listAdapter = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the title is set, then subclass widgets are built in initUI, then
		// initData starts loading the tabs.
		this.setTitle(this.getNewTitle());

		this.initUI();
		
		this.initData();
	}
    
	protected String getNewTitle()
	{
		return "新闻资讯";
	}
	protected String getViewDataTitle()
	{
		return "新闻内容";
	}
    protected void initUI() {
    }

	protected ArrayList<YxdListView> listviews = new ArrayList<YxdListView>();
	/**
	 * One adapter per page, appended in page order by addOK so that a page index selects its
	 * adapter and list view.
	 */
	protected ArrayList<ListViewAdapter> listAdapter = new ArrayList<ui_News.ListViewAdapter>();

	/**
	 * Has to run after all addPage calls, because it walks getPageCount() pages and wires each
	 * page's list view.
	 */
	@Override
	public void addOK() {
		for(int i=0;i<this.getPageCount();i++)
		{
			View v=this.getView(i);
			if(v!=null)
			{
				YxdListView list=(YxdListView) v.findViewById(R.id.listview);
				// A page without a list view gets null placeholders, which keep later indexes
				// aligned with the page numbers.
				if(list==null){
					listviews.add(null);
					listAdapter.add(null);
				}
				else
				{

					ListViewAdapter adapter = new ListViewAdapter(this);

					list.setAdapter(adapter);
				
					// Load-more starts off; initPage turns it on only after a full page of 20 new
					// rows arrives.
					list.setPullRefreshEnable(false);
			    	list.setPullLoadEnable(false);
					list.setOnLoadListener(new YxdListView.OnLoadListener() {
						@Override
						public void onRefresh() {

						}

						@Override
						public void onLoadMore() {
							doLoadMore();
						}
					});

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							doViewDataItem(parent, position);
						}
					});

					listviews.add(list);
					listAdapter.add(adapter);
				}
			}
		}
		super.addOK();
	}
	@Override
	protected void doPageSelected(int index)
	{
		if(this.listAdapter.get(index)!=null)
		{
			// The first time a tab is shown (curPageIndex 0), page 1 is loaded, using the cache.
			if(this.listAdapter.get(index).curPageIndex<1)
			{
				this.initPage(index,1,true);
			}
			this.changeHintState(index);	
		}
		super.doPageSelected(index);
	}
	
	@Override
	public boolean onClickTab(YxdActivityGroup.YxdPageTabItem tabitem,int index)
	{
		return true;
	}
	private void changeHintState(int index)
	{
		ListViewAdapter adapter=this.listAdapter.get(index);
		// The no-data hint is visible exactly when the page has no rows.
		this.setNoDataHintVisible(adapter.list.size()==0);
	}

	protected void doLoadMore() {
		ListViewAdapter adapter=getCurAdapter();
		if(adapter!=null){
			// With curPageIndex 2, page 3 is requested. stopLoadMore runs right away, while the
			// request is still in flight.
			initPage(this.currentIndex,adapter.curPageIndex+1,true);
			listviews.get(currentIndex).stopLoadMore();
		}
	}

	protected ListViewAdapter getCurAdapter()
	{
		// Returns null when the lists were cleared in onDestroy or currentIndex is out of range.
		return  (listAdapter==null || this.currentIndex<0 || this.currentIndex>=listAdapter.size())?null:listAdapter.get(this.currentIndex);
	}

	protected String getDataItemURL(String id)
	{
		return String.format("http://www.freight-portal.example/MobileWeb/Json/NewsDetails.aspx?id=%s",id);
	}
	
	/**
	 * The detail must be a non-empty array whose first object has non-empty Content. The raw JSON
	 * is cached under the detail URL before the viewer starts.
	 */
	protected void gotoDataItemView(String url,ListItem item,String data) {
		JSONArray ja=JSONArray.parseArray(data);
		if(ja.size()>=1)
		{
			JSONObject json=ja.getJSONObject(0);
			String souce=json.getString("Souce");
			String content=json.getString("Content");
			if(content==null || content.length()==0) return;
			
			YxdCache.put(url, data);
			Intent intent=new Intent(this,ui_ViewDataItem.class);
			intent.putExtra("title", this.getViewDataTitle());
			intent.putExtra("itemtitle", item.title);
			intent.putExtra("time", item.time);
			intent.putExtra("id", item.id);
			intent.putExtra("souce", souce);
			intent.putExtra("content", content);
			startActivity(intent);
		}
	}
	protected void doViewDataItem(AdapterView<?> parent, int position) {

		ListViewAdapter adapter=getCurAdapter();
		// Out-of-range positions or a missing adapter do nothing, so no wait dialog is shown for
		// them.
		if(adapter==null || position<0 || position>=adapter.list.size()) return;

		final ListItem item=adapter.list.get(position);
		if(item==null) return;
		
		this.showWaitDlg("正在加载数据...");
		final String url=this.getDataItemURL(item.id);
		PtDownloadRes.httpGet(this,url,true,new INotifyEvent(){
			@Override
			public void exec(Object result) {
				hideWaitDlg();
				// A null result only closes the dialog. Parse or format exceptions from
				// gotoDataItemView are shown as a hint instead of crashing.
				if(result==null) return;
				try{
					gotoDataItemView(url,item,(String)result);
				}
				catch(Exception e){
					showHint(e.getMessage());
				}
			}
		});
	}

	protected void initData() {
		// The dialog stays up across the header fetch and is closed by the failure branch in
		// initHeader or by initPage's callback.
		this.showWaitDlg("正在加载数据...");
		this.initHeader();
	}
	protected String getHeaderUrl()
	{
		return "http://www.freight-portal.example/MobileWeb/Json/NewsMenu.aspx";
	}
	protected String getPageItemUrl(int index,int page,int num){
		return String.format(itemUrl, page,this.getPageTab(index).description,num); 
	}

	
	protected void initHeader() {
		final String url=this.getHeaderUrl();
		PtDownloadRes.httpGet(this,url,true,new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				String data=(String)sender;
				// A missing or unusable menu closes the dialog and leaves no tabs; on success the
				// menu is cached and page 1 of tab 0 is loaded.
				if(data==null || !initHeaderFromJson(data))
				{
					hideWaitDlg();
				}
				else
				{
					YxdCache.put(url, data);
					ui_News.this.initPage(0,1,true);
				}
			}
		});
	}
	
	protected void initPage(final int index,int page,boolean useCache){
		// Out-of-range indexes, including 0 when no pages exist, only close the dialog.
		if(index<0 || index>=this.getPageCount()){
			this.hideWaitDlg();
			return;
		}
				
		// The page size of 20 is the same threshold that the callback uses to decide whether more
		// pages may exist.
		final String url=this.getPageItemUrl(index, page, 20);
		if(TextUtils.isEmpty(url)){
			this.hideWaitDlg();
			this.changeHintState(index);
			return;
		}
		
		this.showWaitDlg("正在加载数据...");
		PtDownloadRes.httpGet(this,url,useCache,new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				if(listviews==null) return;
				String data=(String)sender;
				final YxdListView list=listviews.get(index);					
				// The row count before the append is kept so the number of new rows can be
				// measured. For example, 15 rows before and 35 after give 20, which enables
				// load-more; 15 before and 27 after give 12, which disables it.
				final int lastCount=list.getCount();
				
				if(data==null || !initItemFromJson(index,data)){
					list.setPullLoadEnable(false);
				}else
				{
					YxdCache.put(url, data);
					int n=list.getCount()-lastCount;
					if(n>=20)
						list.setPullLoadEnable(true);
					else
						list.setPullLoadEnable(false);
				}
				hideWaitDlg();
				changeHintState(index);
			}
		});
	}

	
	protected boolean initHeaderFromJson(String data){
		boolean ret=false;
		try{
			JSONArray ja=JSONArray.parseArray(data);
			// An empty menu returns false without calling addOK, so no pages are wired.
			if(ja.size()==0)
			{
				ret=false;
			}
			else
			{
				for(int i=0;i<ja.size();i++)
				{
					JSONObject json=ja.getJSONObject(i);
					String name=json.getString("Name");
					String id=json.getString("ID");
					// Entries without a name are skipped and create no tab.
					if(name != null && name.length() > 0)
					{
						this.addPage(name,R.layout.ui_main_listview).setDescription(id);
					}
				}
				this.addOK();
				ret=true;
			}
		}
		catch(Exception e)
		{
			ret=false;
		}
		return ret;
	}
	protected boolean initItemFromJson(int index,String data) {
		boolean ret=false;
		try{
			JSONArray ja=JSONArray.parseArray(data);
			JSONObject j=ja.getJSONObject(0);
			// Expected shape is an array whose first object holds a "List" array; anything else
			// throws and the method returns false.
			ja=j.getJSONArray("List");
			if(ja.size()==0)
			{
				ret=false;
			}
			else
			{
				ListViewAdapter adapter=this.listAdapter.get(index);
				ArrayList<ListItem> list=adapter.list;
				
				for(int i=0;i<ja.size();i++)
				{
					JSONObject json=ja.getJSONObject(i);
					ListItem listitem=new ListItem();
					listitem.id      =json.getString("ID");
					listitem.title   =json.getString("NewsTitle");
					listitem.time    =json.getString("CreatTime");
					// Rows without a title are dropped, but the page still counts as loaded below.
					if(listitem.title != null && listitem.title.length() > 0)
					{
						list.add(listitem);
					}
				}

				// The counter advances once per non-empty response, which doLoadMore uses to pick
				// the next page number.
				adapter.curPageIndex++;
				adapter.notifyDataSetChanged();
				ret=true;
			}
		}
		catch(Exception e)
		{
			ret=false;
		}
		return ret;
	}
}
