/*
 * Job screen built on ui_SellingCars that adds two list tabs with descriptions "4" and "5", then
 * loads page 1 of tab 0.
 */
package phb.userservice;

import com.ValraTix.R;

public class ui_JOB extends ui_SellingCars {
	
	@Override
	protected String getNewTitle() {
		return "求职招聘";
	}
	
	@Override
	protected void initHeader() {
		addPage("求职信息", R.layout.ui_main_listview).setDescription("4");
		addPage("招聘信息", R.layout.ui_main_listview).setDescription("5");
		addOK();
		this.initPage(0, 1,true);			
	}
}
