/*
 * Base activity group for a tabbed pager screen: the subclass supplies the layout through
 * getContentView, onCreate finds the header, pager, cursor and hint views by resource name, then
 * the subclass calls addPage once per page and addOK once at the end. addPage builds a TextView
 * tab in the header and records the page view, and addOK creates the adapter by reflection, sizes
 * the tabs evenly, wires the page change listener and places the cursor image. Each page selection
 * slides the cursor and then calls doPageSelectedFinished. Toast and wait dialog helpers are
 * shared by subclasses.
 */
package GalviZa;

import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gxt.common.MsgCommon;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public abstract class YxdActivityGroup extends ActivityGroup{
	private ImageView cursor;
	private TextView tvNoData,tvName;
	private RelativeLayout layPageTabs;
	private LinearLayout tabHeader;
	private YxdViewPager mPager;
	public LayoutInflater inflater;
	
	//activity组的子页面
	private List<View> mListViews;
	//每个页签的item
	private List<YxdPageTabItem> pageTabs;
	private YxdViewPager.YxdPagerAdapter pagerAdapter;
	private int bmpW;
	
	private YxdProgressDialog dlg = null;
	
	/**
	 * Shows the message as a toast and always returns false; the overload below returns the flag
	 * it is given instead.
	 */
	public boolean DispMsg(String sMsg){
		MsgCommon.DisplayToast(this, sMsg);
		return false;
	}
	public boolean DispMsg(String sMsg,boolean bResult){
		MsgCommon.DisplayToast(this, sMsg);
		return bResult;
	}
	/**
	 * 获取当前 Activity 的布局 ID
	 * 子类必须实现此方法
	 * @return
	 */
	public abstract int getContentView();
	
	/**
	 * 响应页签的点击事件
	 * @param tabItem 点击的页签
	 * @param index 点击的页签所在的index
	 * @return 是否拦截该事件
	 */
	public abstract boolean onClickTab(YxdPageTabItem tabItem,int index);
	
	/**
	 * 页签页面的定义
	 *
	 */
	public static class YxdPageTabItem {
		public TextView view;
		public String title;
		public String description = null;
		public int tag = 0;
		
		public YxdPageTabItem setDescription(String description) {
			this.description = description;
			return this;
		}
		
		public YxdPageTabItem setTag(int tag) {
			this.tag = tag;
			return this;
		}
	}
	

	/**
	 * 添加完数据后,调用该方法，给当前Activity添加数据
	 */
	public void addOK(){
		try {
			// The adapter class must have a public constructor taking a List; if lookup or
			// construction fails, the trace is printed and pagerAdapter keeps its old value, null
			// on the first call, which is still passed to setAdapter below.
			Constructor<?> c = getPagerAdapterClass().getConstructor(List.class);
			pagerAdapter = (YxdViewPager.YxdPagerAdapter) c.newInstance(mListViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (getPageCount() > 0) {
			// Tab width is the screen width in dp less 8, turned into px and split evenly, e.g.
			// 360dp at density 2 with 3 pages gives 704px / 3 = 234px per tab by integer division.
			int width = MsgCommon.getScreenWidthAsDp(this) - 8;
			defaultHeaderItemWidth = MsgCommon.DpToPx(this, width);
			defaultHeaderItemWidth = defaultHeaderItemWidth / getPageCount();
			for (int i = 0; i < getPageCount(); i++) {
				YxdPageTabItem sTab = pageTabs.get(i);
				if(sTab.view != null){
					initHeaderItemView(sTab);
				}
			}
		}else{
			// Fallback width with no pages; initImageView also uses it as the cursor width.
			defaultHeaderItemWidth = 100;
		}

		mPager.owner = this;
		mPager.setAdapter(pagerAdapter);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new YxdOnPageChangeListener());
		mPager.setTouchIntercept(true);
		
		// Must run after defaultHeaderItemWidth is set, because the cursor width and offset are
		// derived from it.
		initImageView();
		
		mPager.invalidate();
	}
	
	/**
	 * 设置当前显示的 View
	 * @param item
	 */
	public void setCurrentItem(int item){
		// Does nothing before onCreate has found the pager, or for a negative index.
		if(mPager != null && item>=0 && item<=getPageCount()){
			mPager.setCurrentItem(item);
		}
	}
	
	public View getView(int index){
		return mListViews.get(index);
	}
	
	/**
	 * 添加一个页签页面的视图
	 * @param title 页签名称
	 * @param layoutResID 页签页面的布局 ID
	 * @return 刚刚添加的页签结构体
	 */
	public YxdPageTabItem addPage(String title,int layoutResID){
		// Returns null when inflation fails, including when inflater is still null because
		// onCreate has not run.
		try {
			return addPage(title, inflater.inflate(layoutResID, null));
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 添加一个页签页面的视图
	 * @param title 页签名称
	 * @param view 页签的视图
	 * @return 刚刚添加的页签结构体
	 */
	public YxdPageTabItem addPage(String title,View view){
		return addPage(title,view,-1);
	}
	/**
	 * 添加一个页签页面的视图
	 * @param title 页签名称
	 * @param view 页签的视图
	 * @param index 页签位置
	 * @return 刚刚添加的页签结构体
	 */
	public YxdPageTabItem addPage(String title,View view,int index){
		// Both lists are created on the first added page and grow together, one view per tab item.
		if(pageTabs == null){
			pageTabs = new ArrayList<YxdPageTabItem>();
		}
		if(mListViews == null){
			mListViews = new ArrayList<View>();
		}
		TextView textView = new TextView(this);
		// The style is looked up by name; 0 means it does not exist, and the TextView keeps its
		// default appearance.
		int style_id = MResource.getIdByName(getApplicationContext(), "style", "pagetab_bar_txt");
		if (style_id != 0) {
			textView.setTextAppearance(this, style_id);
		}
		textView.setText(title);
		// Set after the text appearance so this size overrides any size in the style.
		textView.setTextSize(getPageHeadFontSize());
		// The default index of -1 appends the tab at the end of the header; tabHeader must already
		// be set by onCreate.
		tabHeader.addView(textView,index);

		YxdPageTabItem retTab = new YxdPageTabItem();
		retTab.title = title;
		retTab.view = textView;
		retTab.tag = 0;
		retTab.description = null;
		pageTabs.add(retTab);
		mListViews.add(view);

		// The clicked tab is matched by view identity to get its index, onClickTab is called, then
		// the pager moves to that same index.
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < pageTabs.size(); i++) {
					if (v != pageTabs.get(i).view)
						continue;
					onClickTab(pageTabs.get(i), i);
					mPager.setCurrentItem(i);
					break;
				}
			}
		});
		return retTab;
	}
	
	public YxdPageTabItem getPageTab(int index) {
		return pageTabs.get(index);
	}

	/**
	 * 页签字体尺寸
	 */
	protected int getPageHeadFontSize(){
		// Uses 18 when the LargeTextSize dimen is not found; otherwise the dimen's pixel value
		// converted to sp.
		int textSize = 18;
		int textSize_id = MResource.getIdByName(getApplicationContext(), "dimen", "LargeTextSize");
		if(textSize_id!=0){
			textSize = getResourcesValue(textSize_id);
		}
		return textSize;
	}
	
	/**
	 * 标题显示和隐藏
	 * @param bShow
	 */
	protected void setPageTabsVisible(boolean bShow){
		if(bShow){
			layPageTabs.setVisibility(RelativeLayout.VISIBLE);
		}else{
			layPageTabs.setVisibility(RelativeLayout.GONE);
		}
	}
	
	/**
	 * 没有内容时显示和隐藏
	 * @param bShow
	 */
	protected void setNoDataHintVisible(boolean bShow){
		if(bShow){
			tvNoData.setVisibility(RelativeLayout.VISIBLE);
		}else{
			tvNoData.setVisibility(RelativeLayout.GONE);
		}
	}
	
	/**
	 * 这里可以强制指定使用的 YxdPagerAdapter 类
	 * @return
	 */
	protected Class<YxdViewPager.YxdPagerAdapter> getPagerAdapterClass(){
		return YxdViewPager.YxdPagerAdapter.class;
	}
	
	/**
	 * 指定每1个页签的默认宽度
	 */
	public int defaultHeaderItemWidth = 0;
	/**
	 * 初始化页签控件，在页签添加完毕后使用
	 * @param tabItem  每1个页签对应的 HeaderItem
	 */
	protected  void initHeaderItemView(YxdPageTabItem tabItem){
		// Relies on the layout params assigned when the TextView was added to tabHeader; only the
		// width changes.
		ViewGroup.LayoutParams lp = tabItem.view.getLayoutParams();
		lp.width = defaultHeaderItemWidth;
		tabItem.view.setLayoutParams(lp);
		tabItem.view.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	}
	
	protected int getResourcesValue(int tag){
		return MsgCommon.PxToSp(this,getResources().getDimension(tag));
	}
	
	/**
	 * 
	 * 页面切换时，子页面最上面的图片切换
	 * 
	 */
	protected void initImageView() {
		int style_id = MResource.getIdByName(getApplicationContext(), "id", "tab2_bg");
		if(style_id != 0){
			cursor = (ImageView) findViewById(style_id);
			if (getPageCount() > 0) {
				cursor.setVisibility(ViewGroup.VISIBLE);
			} else {
				cursor.setVisibility(ViewGroup.GONE);
			}
			bmpW = defaultHeaderItemWidth;
			ViewGroup.LayoutParams lp = cursor.getLayoutParams();
			lp.width = bmpW;
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Half the spare space in each slot, e.g. 1080px wide, 3 pages and bmpW 340 give (360
			// - 340) / 2 = 10.
			offset = getPageCount() > 0 ? (dm.widthPixels / getPageCount() - bmpW) / 2 : 0;
			Matrix matrix = new Matrix();
			// With the numbers above the image is shifted by 10 * 3 + 340 - 2 = 368px.
			matrix.postTranslate(offset * getPageCount() + bmpW - 2, 0);
			cursor.setImageMatrix(matrix);
		}
	}
	
	/**
	 * Shared with doPageSelected, which uses it to compute how far the cursor moves per page.
	 */
	private int offset = 0;

	public int currentIndex = 0;
	public int lastIndex = -1;

	protected void doPageSelected(int pageIndex) {
		// Each page is bmpW + 2 * offset - 2 px apart, 358px with the numbers above, so going from
		// page 0 to 2 animates x from 0 to 716.
		Animation animation = new TranslateAnimation((bmpW + offset * 2 - 2)*currentIndex, (bmpW + offset * 2 - 2)*pageIndex, 0, 0);
		lastIndex = currentIndex;
		currentIndex = pageIndex;
		// Keeps the cursor at its end position; the next animation starts from currentIndex, so
		// moves chain from where the last one stopped.
		animation.setFillAfter(true);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// currentIndex is read when the animation ends, so if another selection started
				// meanwhile, the hook gets the newest index.
				doPageSelectedFinished(currentIndex);
			}
		});
		cursor.startAnimation(animation);
	}
	
	/**
	 * Empty hook; subclasses override it to react once the cursor has finished moving.
	 */
	protected void doPageSelectedFinished(int index){
	}
	
	public class YxdOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageSelected(int position) {
			doPageSelected(position);
		}
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		public void onPageScrollStateChanged(int state) {}
	}
	
	public int getPageCount() {
		return mListViews == null ? 0 : mListViews.size();
	}
	
	/**
	 * 页面显示
	 * @param msg
	 */
	public void showHint(String msg){
		MsgCommon.DisplayToast(this, msg);
	}
	
	/**
	 * 判断等待对话框是否是已经取消
	 * @return
	 */
	public boolean isCancelWait(){
		// The dialog must have been created by showWaitDlg first, otherwise dlg is null.
		return !dlg.isShowing();
	}
	/**
	 * 等待对话框显示
	 * @param msg
	 */
	public void showWaitDlg(String msg){
		showWaitDlg(msg,null);
	}
	/**
	 * 等待对话框显示
	 * @param msg
	 * @param onDismissListener
	 */
	public void showWaitDlg(String msg,DialogInterface.OnDismissListener onDismissListener){
		// One dialog is reused across calls; later calls only change its message.
		if(dlg == null){
			dlg = new YxdProgressDialog(this,msg);
		}else{
			dlg.updateMsg(msg);
		}
		// Replaces the listener on each call, so the single-argument overload clears any earlier
		// one.
		dlg.setOnDismissListener(onDismissListener);
		if(!dlg.isShowing()){
			dlg.show();
		}
	}
	/**
	 * 等待对话框隐藏
	 */
	public void hideWaitDlg(){
		if(dlg != null)dlg.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentView());
		
		int id;
		// Each view is found by name; when the id does not exist the field stays null.
		id = MResource.getIdByName(getApplicationContext(), "id", "tvName");
		if(id != 0)tvName = (TextView) findViewById(id);
		
		id = MResource.getIdByName(getApplicationContext(), "id", "tvNoData");
		if(id != 0)tvNoData = (TextView) findViewById(id);
		
		id = MResource.getIdByName(getApplicationContext(), "id", "layPageTabs");
		if(id != 0)layPageTabs = (RelativeLayout) findViewById(id);
		
		id = MResource.getIdByName(getApplicationContext(), "id", "tabHeader");
		if(id != 0)tabHeader = (LinearLayout) findViewById(id);
		
		id = MResource.getIdByName(getApplicationContext(), "id", "viewPager");
		if(id != 0)mPager = (YxdViewPager) findViewById(id);

		// Set here, so addPage with a layout id only works after onCreate.
		inflater = LayoutInflater.from(this);
		
		id = MResource.getIdByName(getApplicationContext(), "id", "tab2_bg");
		if(id != 0)cursor = (ImageView) findViewById(id);
		// Hidden until initImageView shows it once pages exist.
		if(cursor != null)cursor.setVisibility(View.GONE); //隐藏滚动条
		
		id = MResource.getIdByName(getApplicationContext(), "id", "btnBack");
		if(id != 0 && findViewById(id) != null){
			findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// tvName is null when the layout has no such view, and then only the window title changes.
		if(tvName != null){
			tvName.setText(title);
		}
	}
}
