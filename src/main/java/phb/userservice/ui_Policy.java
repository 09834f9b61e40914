/*
 * Customises ui_News only through its hooks: a fixed title, a larger tab font and three list tabs,
 * each tagged with a code string in its description, after which the first tab opens at page 1.
 */
package phb.userservice;

import com.ValraTix.R;

public class ui_Policy extends ui_News{
	
	@Override
	protected String getNewTitle(){
		return "法律法规";
	}
	
	@Override
	protected String getViewDataTitle(){
		return "资讯内容";
	}
	
	@Override
	protected int getPageHeadFontSize(){
		return this.getResourcesValue(R.dimen.LargerTextSize);
	}
	
	@Override
	protected void initHeader(){
		YxdPageTabItem page;
		page = addPage("法律法规", R.layout.ui_main_listview);
		page.setDescription("134283264");
		page = addPage("地方理政", R.layout.ui_main_listview);
		page.setDescription("134414336");
		page = addPage("交通运输", R.layout.ui_main_listview);
		page.setDescription("134676480");		
		addOK();
		initPage(0,1,true);
	}
	
}
