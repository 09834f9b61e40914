/*
 * Lists buy-car and sell-car messages in two tabs, filtered by a city the user picks. initHeader
 * adds the tabs, and their descriptions fill the category slot of the list request that
 * getPageItemUrl builds together with citycode. Picking a city only updates citycode and the
 * shared last city in PtCommon. The list reloads when OK is pressed or when all cities is chosen,
 * both through search, which sets isClear so initItemFromJson empties the tab before it adds the
 * new page. gotoDataItemView caches a detail reply and opens ui_ViewDataItem with it.
 */
package phb.userservice;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.INotifyEvent;
import gxt.common.YxdCache;

import java.util.ArrayList;

import phb.data.PtCommon;

import ui.common.YxdSelectCity;

public class ui_SellingCars extends ui_News{
	
	@Override
	public int getContentView(){
		return R.layout.ui_sellingcars;
	}
	
	/**
	 * Format arguments in order: page number, tab description, items per page and city code (0 for
	 * all cities).
	 */
	private static final String itemUrl = "http://www.logistics-info.example/MobileWeb/Json/MsgList.aspx?p=%d&cid=%s&num=%d&city=%d&key=YOUR_API_KEY";
	protected Button btn_selcity,btn_Ok;
	/**
	 * 0 means no city filter, which is what the all-cities button sets.
	 */
	protected int citycode=0;
	protected boolean isClear=false;
	@Override
	protected void initUI() {
		btn_selcity=(Button)findViewById(R.id.btn_selcity);
		// 加入button点击事件:在选择城市的界面再加一个模块，可以添加不同的按钮点击事件
		btn_selcity.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				selcity(getSelCityCenterBtnText(),getSelCityCenterBtnClick());			
			}
		});
		btn_Ok=(Button)findViewById(R.id.btn_Ok);
		btn_Ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				search(citycode);			
			}
		});
		// Restores the city chosen earlier in the app, so requests use it without a new pick.
		if(PtCommon.lastCityName!=null&&PtCommon.lastCityName.length()>0&&PtCommon.lastCityCode>0){
			btn_selcity.setText(PtCommon.lastCityName);
			citycode=PtCommon.lastCityCode;
		}
	}
	
	protected String getSelCityCenterBtnText(){
		return "全部城市";
	}
	
	/**
	 * Handler for the extra button in the city dialog: it clears the stored city everywhere and
	 * reloads with no filter.
	 */
	protected INotifyEvent getSelCityCenterBtnClick(){
		return new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				PtCommon.lastCityName=null;
				PtCommon.lastCityCode=0;
				citycode = 0;
				btn_selcity.setText("");
				search(0);
			}
		};
	}
	
	
	@Override
	protected String getNewTitle(){
		return "买车卖车";
	}
	
	protected void selcity(String btnName,INotifyEvent btnclick){
		INotifyEvent click=new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				YxdSelectCity obj1 = (YxdSelectCity)sender;
				btn_selcity.setText(obj1.getCityName());
				citycode=obj1.getCityCode();
				PtCommon.lastCityName=obj1.getCityName();
				PtCommon.lastCityCode=citycode;
			}
		};
		YxdSelectCity mydlg;
		// Without a button label or a handler, the dialog is built with no extra button.
		if(TextUtils.isEmpty(btnName)||(btnclick==null)){
			mydlg=new YxdSelectCity(this,btn_selcity.getText().toString(), false, click);
		}else{
			mydlg=new YxdSelectCity(this,btn_selcity.getText().toString(),btnName, false,click, btnclick);
		}
		
		mydlg.show();
	}
	
	/**
	 * The request URL takes the citycode field when the page is built. isClear makes the next
	 * parsed reply replace the tab's rows instead of adding to them.
	 */
	private void search(int citycode){
		isClear=true;
		initPage(currentIndex,1,true);
	}
	
	@Override
	protected int getPageHeadFontSize(){
		return this.getResourcesValue(R.dimen.LargerTextSize);
	}
	
	@Override
	protected void initHeader(){
		YxdPageTabItem page;
		page = addPage("买车信息", R.layout.ui_main_listview);
		page.setDescription("2");
		page = addPage("卖车信息", R.layout.ui_main_listview);
		page.setDescription("3");
		addOK();
		initPage(0,1,true);
	}
	
	@Override
	protected String getPageItemUrl(int index, int page, int num){
		return String.format(itemUrl, page, getPageTab(index).description,
				num,citycode);
	}
	
	@Override
	protected boolean initItemFromJson(int index, String json) {
		boolean ret = false;
		try {
			ListViewAdapter adapter = listAdapter.get(index);
			ArrayList<ListItem> list = adapter.list;			
			// After a new search, drops the current rows and resets paging before adding this
			// reply's items; isClear is reset so later pages add to the list.
			if(isClear){
				list.clear();
				adapter.curPageIndex = 0;
				adapter.notifyDataSetChanged();
				isClear=false;
			}
			// The reply is an array whose first object holds the messages under List; any parse
			// failure goes to the catch and returns false.
			JSONArray objs = JSONArray.parseArray(json).getJSONObject(0).getJSONArray("List");
			// An empty page returns false without advancing curPageIndex.
			if(objs.size() ==0){
				return ret;
			}
			for (int i = 0; i < objs.size(); i++) {
				JSONObject obj = objs.getJSONObject(i);
				ListItem item = new ListItem();
				item.id = obj.getString("Msg_Id");
				String city=obj.getString("Msg_CityCode");
				if(TextUtils.isEmpty(city)){
					item.title = obj.getString("Msg_Contents");
				}else{
					// City code "X" with contents "abc" gives the title "[X] abc"; only a row with
					// no city and empty contents is skipped below.
					item.title = "["+city+"] "+obj.getString("Msg_Contents");
				}				
				item.time = obj.getString("Msg_AddTime");
				if (item.title != null && item.title.length() > 0) {
					list.add(item);
				}
			}
			// Counts the page as read even when every item in it was skipped.
			adapter.curPageIndex++;
			adapter.notifyDataSetChanged();
			ret = true;
		} catch (Exception ex) {
		}
		return ret;
	}
	
	@Override
	protected String getDataItemURL(String id){
		return String.format("http://www.logistics-info.example/MobileWeb/Json/Msg.aspx?id=%s", id);
	}
	
	@Override
	protected void gotoDataItemView(String url, ListItem li, String json) {
		// Only a non-empty reply is cached under its URL and opened. The title is the message type
		// followed by 信息, while content and time come from the list row.
		JSONArray obj1 = JSONArray.parseArray(json);
		if (obj1.size() >= 1) {
			JSONObject obj = obj1.getJSONObject(0);
			YxdCache.put(url, json);
			Intent intent = new Intent(this, ui_ViewDataItem.class);
			intent.putExtra("title", obj.getString("Msg_Type")+"信息");
			intent.putExtra("time", li.time);
			intent.putExtra("id", li.id);
			intent.putExtra("souce", "示例资讯平台");
			intent.putExtra("content", li.title);
			startActivity(intent);
		}
	}
}
