/*
 * Single-tab list of logistics park companies for one city, built on ui_SellingCars. initUI takes
 * the city from the configured city name, and getPageItemUrl builds every page request from that
 * city code. initItemFromJson turns each returned page into rows of company name plus hit count.
 * Tapping a row fetches its detail JSON through getDataItemURL, and gotoDataItemView formats it as
 * HTML for ui_ViewDataItem.
 */
package phb.userservice;

import android.content.Intent;
import android.text.TextUtils;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.YxdCache;

import java.util.ArrayList;

import phb.data.PtConfig;

public class ui_LogisticsPark extends ui_SellingCars{
	/**
	 * Format arguments in order: page number, numeric city code, rows per page.
	 */
	private static final String itemUrl="http://www.freight-portal.example/MobileWeb/Json/ParkList.aspx?p=%d&cid=%d&num=%d&key=YOUR_API_KEY";

	
	@Override
	protected String getNewTitle() {
		return "物流园区";
	}
	
	@Override
	protected String getSelCityCenterBtnText() {
		return null;
	}

	@Override
	protected INotifyEvent getSelCityCenterBtnClick() {
		return null;
	}
	
	@Override
	protected int getPageHeadFontSize() {
		return getResourcesValue(R.dimen.LargerTextSize);
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		// With no configured city name, citycode and the button text keep whatever the base initUI
		// set.
		if(!TextUtils.isEmpty(PtConfig.Config.CityName))
		{
			citycode=CityManage.CityNameToCityCode(PtConfig.Config.CityName);
			btn_selcity.setText(PtConfig.Config.CityName);
		}
	}
	
	@Override
	protected void initHeader() {
		addPage("物流园区",R.layout.ui_main_listview);  
		addOK();
		//隐藏TAB页部件
		this.setPageTabsVisible(false);

		this.initPage(0, 1,true);			
	}
	
	@Override
	protected String getPageItemUrl(int index, int page, int num) {
		
		// The tab index is ignored; every request is filtered only by citycode.
		return String.format(itemUrl, page,citycode,num);
	}
	
	@Override
	protected boolean initItemFromJson(int index,String data) {
		boolean ret=false;
		try{
			ListViewAdapter adapter=this.listAdapter.get(index);
			ArrayList<ListItem> list=adapter.list;
			
			// When isClear is set, the rows and the page counter are reset before this response is
			// appended, and the flag is cleared so later pages append normally.
			if(this.isClear)
			{
				list.clear();
				adapter.curPageIndex=0;
				adapter.notifyDataSetChanged();
				this.isClear=false;
			}
			// The response must be an array whose first object holds a "List" array; any other
			// shape throws and the method returns false.
			JSONArray ja=JSONArray.parseArray(data);
			JSONObject j=ja.getJSONObject(0);
			ja=j.getJSONArray("List");
			if(ja.size()==0)
			{
				ret=false;
			}
			else
			{
				for(int i=0;i<ja.size();i++)
				{
					JSONObject json=ja.getJSONObject(i);
					ListItem listitem=new ListItem();
					listitem.id      =json.getString("ID");
					
					String CompanyName =json.getString("CompanyName");
					// Rows without a company name are dropped, because the name is the row title.
					if(TextUtils.isEmpty(CompanyName)) continue;
					String ParkName =json.getString("ParkName");
					String hits =json.getString("hits");
					
					listitem.title=CompanyName;
					// For example hits "12" and ParkName "A" give "点击数：12 [A]"; without a park
					// name only "点击数：12" is shown.
					if(TextUtils.isEmpty(ParkName))
						listitem.time="点击数："+hits;
					else
						listitem.time="点击数："+hits+" ["+ParkName+"]";
					
					if(listitem.title != null && listitem.title.length() > 0)
					{
						list.add(listitem);
					}
				}

				// The page counter advances whenever "List" was non-empty, even if every row was
				// skipped.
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
	
	@Override
	protected String getDataItemURL(String id) {
		return String.format("http://www.freight-portal.example/MobileWeb/Json/ParkDetails.aspx?id=%s",id);
	}
	
	@Override
	protected void gotoDataItemView(String url,ListItem item,String data) {
		// An empty detail array opens nothing. Otherwise the raw JSON is cached under the detail
		// URL, and the fields are laid out as labelled HTML sections.
		JSONArray ja=JSONArray.parseArray(data);
		if(ja.size()>=1)
		{
			JSONObject json=ja.getJSONObject(0);
			String tel=json.getString("Telephone");
			String addres=json.getString("Address");
			String RoadLine=json.getString("RoadLine");
			String CompanyContent=json.getString("CompanyContent");
			String ParkName =json.getString("ParkName");
			String hits =json.getString("hits");
			
			YxdCache.put(url, data);
			Intent intent=new Intent(this,ui_ViewDataItem.class);
			intent.putExtra("title", "园区信息");
			intent.putExtra("itemtitle", item.title);
			intent.putExtra("time",  "点击数: "+hits);
			intent.putExtra("id", item.id);
			intent.putExtra("souce", "货运资讯平台");
			intent.putExtra("content", String.format("【公司名称】<br>%s<br>【所属园区】<br>%s<br>【公司地址】<br>%s<br>【联系电话】<br>%s<br>【主营路线】<br>%s<br>【公司简介】<br>%s<br>",item.title,ParkName,addres,tel,RoadLine,CompanyContent));
			startActivity(intent);
		}
	}

}
