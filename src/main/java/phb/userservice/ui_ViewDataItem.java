/*
 * Shows one news item as an HTML page generated in the inherited web view, with the bottom bar
 * hidden. The title, item title, time, source and body come from intent extras and are placed into
 * an XHTML template together with font sizes derived from sp values.
 */
package phb.userservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.ValraTix.R;

import gxt.common.MsgCommon;

import phb.CxtGpsClient.ui_WebBrowse;

public class ui_ViewDataItem extends phb.CxtGpsClient.ui_WebBrowse {

	@Override
	protected int getContentViewResId() {
		return R.layout.ui_webbrowse;
	}

	@Override
	protected void initUI() {
		// Only hides the bottom bar and does not call the inherited initUI.
		layBottom.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String itemtitle = intent.getStringExtra("itemtitle");
		String time = intent.getStringExtra("time");
		String souce = intent.getStringExtra("souce");
		String content = intent.getStringExtra("content");
		// Only itemtitle gets a fallback; any other missing extra is formatted by String.format as
		// the text "null".
		if (itemtitle==null) itemtitle = "";
		
		// Converting sp to px and back to dp gives sizes that follow the user's font scale, used
		// as CSS px. At scale 1, 16 sp gives 16, so the heading line height is 24.
		int f_title_size = MsgCommon.PxToDp(this, MsgCommon.SpToPx(this, 16));
		int f_time_size = MsgCommon.PxToDp(this, MsgCommon.SpToPx(this, 12));
		int f_content_size = MsgCommon.PxToDp(this, MsgCommon.SpToPx(this, 15));
		String data = String.format(							
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
				"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
				"<head>\n" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
				"<title>%s</title>\n" +
				"<style type=\"text/css\">\n" +
				"*{ margin:0; padding:1px;}\n" +
				"body{ background:#F8F8F8; color:#555;}\n" +
				"h1{ line-height:%dpx; border-bottom:1px solid #e8e8e8; padding:6px 13px;font-size:%dpx; color:#000000}\n" +
				"h1 sub{ font-size:%dpx; color:#6c6c6c}\n" +
				"#context{ padding:13px; font-size:%dpx; line-height:1.5;}\n" +
				"#context p{ margin:0 0 15px 0;}\n" +				
				"</style></head>\n" +
				"<body>\n" +
				"<h1 align=\"center\">%s<br><sub>%s&nbsp; %s </sub></h1>\n" +
				"<div id=\"context\">\n"+
				"%s\n"+		  
				"<br></body></html>\n",
				title, f_title_size+8, f_title_size, f_time_size, f_content_size, 
				itemtitle, time, souce, content);
			WebSettings webSettings = web.getSettings();
	        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	        // The page is passed as utf-8 text with no base URL, matching the charset declared in
	        // the template's meta tag.
	        web.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);	
	}
}
