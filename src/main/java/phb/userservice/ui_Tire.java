/*
 * Tire-service news screen built on the news base, with a single page, hidden tabs and an image
 * banner above the body. initUI creates the banner and inserts it, and initHeader sets up the page
 * and starts the ad loop. In the loop, downloadAD fetches an ad list, caches the raw JSON, picks
 * one entry at random and downloads its picture. chageImageBmp then shows the picture, capped at a
 * fifth of the screen height, and schedules the next download. onDestroy nulls image, which stops
 * the loop and keeps late bitmaps from being applied.
 */
package phb.userservice;

import GalviZa.PtDownloadRes;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ValraTix.R;
import com.alibaba.fastjson.JSONArray;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdCache;

import phb.common.PtExecBase;

/**
 * 轮胎服务
 * */
public class ui_Tire extends ui_News{
	private ImageView image;
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		image = null;
	}

	@Override
	protected String getNewTitle() {
		return "轮胎服务";
	}
	
	@Override
	protected void initHeader() {	
	    addPage("轮胎资讯", R.layout.ui_main_listview).setDescription("654376960");
		addOK();
		setPageTabsVisible(false);
		initPage(0, 1, true);
		
		//下载广告
		downloadAD();
	}
	
	private void downloadAD(){
		// The loop continues only through chageImageBmp, so a null reply, an empty list, a missing
		// pic or a parse error ends it.
		PtDownloadRes.httpGet(this, "http://www.tire-ads.example/MobileWeb/Json/TireAd.aspx?p=1&num=10&key=YOUR_API_KEY", true , new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				String s = (String)sender;
				if (s!=null) {
					YxdCache.put("http://www.tire-ads.example/MobileWeb/Json/TireAd.aspx?p=1&num=10&key=YOUR_API_KEY", s);
					try {
						JSONArray ja = JSONArray.parseArray(s);
						if (ja.size()!=0){
							ja = ja.getJSONObject(0).getJSONArray("List");
							if (ja.size()!=0){
								// Math.random() lies in [0,1), so i runs from 1 to size and i-1 is
								// a valid index; with 4 entries, 0.9 gives i = 4 and entry 3.
								int i = (int)(Math.random()*ja.size()+1);
								String pic = ja.getJSONObject(i-1).getString("pic");
								if (pic!=null){
									PtDownloadRes.httpDownloadBmp(ui_Tire.this, pic, true, true, 
											new INotifyEvent(){
										@Override
										public void exec(Object sender) {
											if (sender==null) 
												chageImageBmp(null);
											else {
									          	Bitmap bmp = (Bitmap)sender;
									          	chageImageBmp(bmp);
											}
										}
									});
								}
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});		
	}
	
	private void chageImageBmp(Bitmap bmp){
		if (bmp!=null && image!=null){
			image.setImageBitmap(bmp);		
            // Measuring with unspecified specs gives the bitmap's natural height for the
            // comparison below.
            image.measure(0, 0);
            // maxh is 20% of the screen height in dp; a 640 dp screen gives 128 dp, which is
            // converted to pixels for both the check and the new height.
            int maxh = (int)(MsgCommon.getScreenHeightAsDp(this)*0.20f);
            if (image.getMeasuredHeight()>MsgCommon.DpToPx(this, maxh)){
            	android.view.ViewGroup.LayoutParams lp = image.getLayoutParams();
            	lp.height = MsgCommon.DpToPx(this, maxh);
            	image.setLayoutParams(lp);
            }
            image.invalidate();	
		}
		// The next download is scheduled even when the bitmap was null, as long as the screen is
		// still alive.
		if (image!=null) { //5秒后重新下载广告
			PtExecBase.delayedExec(this, 5000, new INotifyEvent() {					
				@Override
				public void exec(Object sender) {
					if (image!=null)
						downloadAD();	
				}
			});
		}
	}
	
	
	@Override
	protected void initUI(){
		super.initUI();
		
		image = new ImageView(this);
        image.setBackgroundColor(0xff666666);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT); 
        params.topMargin=0;
        params.bottomMargin=0;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; 
        image.setLayoutParams(params); 
        image.setVisibility(View.VISIBLE);
        image.setPadding(0, 0, 0, 1);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        LinearLayout root = (LinearLayout)findViewById(R.id.bodylayout);
        // Index 0 puts the banner above everything already in the body layout.
        root.addView(image,0);
	}
}
