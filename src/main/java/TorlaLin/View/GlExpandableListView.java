/*
 * Adds pull-to-refresh at both ends of an ExpandableListView by tracking raw touch events. The
 * header stays hidden above the list by a negative top margin, and dragging down from the first
 * row pulls it into view. Dragging past its full height and releasing pins it and asks the
 * listener to refresh. Dragging up at the last row attaches the footer and requests a footer
 * refresh. The caller ends each refresh with FinishHeaderFresh or FinishFooterFresh.
 */
package TorlaLin.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

public class GlExpandableListView extends ExpandableListView{
	private View HeaderView = null;
	/**
	 * True while a drag has pulled the header into view; only then do moves change its margin.
	 */
	private Boolean HeaderShow = false;
	private GLListView.GLListViewState HeaderState;
	/**
	 * Measured once in setHeaderLayout; the hidden margin and the refresh threshold both derive
	 * from it.
	 */
	private int HeaderViewHeight;
	/**
	 * Touch Y at ACTION_DOWN, from which every later drag distance is measured.
	 */
	private int Y_StartDown;
	
	private View FooterView = null;
	private GLListView.GLListViewState FooterState;
	
	private LayoutInflater inflater = null;

	private GLListView.OnfreshData onfreshData = null;

	public GlExpandableListView(Context context) {
		super(context);
		init();
	}

	public GlExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		}

	public GlExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public void  init(){
		inflater = LayoutInflater.from(getContext());
	}
	
	/**
	 * A positive fixed height is measured exactly; otherwise the height is left unspecified so the
	 * view reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private void setHeaderMargin(int margin) {
		if (HeaderView != null) {
			ViewGroup.MarginLayoutParams mlp = (MarginLayoutParams) HeaderView
					.getLayoutParams();
			// The cast relies on the margin layout params that setHeaderLayout gives the header.
			mlp.topMargin = margin;
			Log.d("setHeaderMargin", 	Integer.valueOf(mlp.topMargin).toString());
			HeaderView.setLayoutParams(mlp);
		}
	}
	
	private void ResetHeader(){
		if (HeaderView != null) {
		// Hides the header fully with 100 pixels to spare; for example, an 80 pixel header gets a
		// margin of -180.
		setHeaderMargin(-(HeaderViewHeight + 100));
		HeaderShow= false;
		HeaderState = GLListView.GLListViewState.HeaderNone;
		}
	}
	
	public GlExpandableListView setHeaderLayout(int layoutID) {
		HeaderView = inflater.inflate(layoutID, null,false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = -50;
		HeaderView.setLayoutParams(layoutParams);
		
		// The wrapping LinearLayout is what honours the header's top margin inside the list's
		// header slot.
		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		ll.addView(HeaderView);
		addHeaderView(ll);
		this.measureView(HeaderView);
		HeaderViewHeight = HeaderView.getMeasuredHeight();
		HeaderState = GLListView.GLListViewState.HeaderNone;
		ResetHeader();
		return this;
	}
	
	
	private void ResetFooter(){
		if(FooterView!=null){
			this.removeFooterView(FooterView);
			FooterState = GLListView.GLListViewState.FooterNone;
		}
	}
	
	
	public GlExpandableListView setFooterLayout(int layoutID) {
		FooterView = inflater.inflate(layoutID, null,false);
		addFooterView(FooterView);
		FooterState = GLListView.GLListViewState.FooterNone;
		// Removing the footer right after adding it keeps it out of the list until an upward drag
		// at the end shows it.
		ResetFooter();
		return this;
	}
	
	
	public GlExpandableListView setOnfreshData(GLListView.OnfreshData AonfreshData) {
		onfreshData = AonfreshData;
		return this;
	}
	
	
	/** 下拉时根据手指移动的距离调整头部的上边距并通知状态变化 */
	private void margeTop( MotionEvent event){
		
		// Moves are ignored while a refresh is pinned in HeaderUp, until FinishHeaderFresh resets
		// the state.
		if (HeaderView != null && HeaderState!=GLListView.GLListViewState.HeaderUp ) {
			int Y_Cur = (int) event.getY();
			int  Diff=Y_Cur-Y_StartDown;
			int Margin =- HeaderViewHeight;

			if(HeaderState != GLListView.GLListViewState.HeaderDown && HeaderState!=GLListView.GLListViewState.HeaderDown1 && Diff > 0)
			{	HeaderShow = true;	}
			
			// Dragging back to or above the start point hides the header and clears HeaderShow, so
			// the block below is skipped.
			if (HeaderShow && Diff<=0) 
			{	ResetHeader(); }
			
			if(HeaderShow)
			{
			// The margin follows the finger: an 80 pixel header dragged 30 pixels gets -50, and at
			// 80 pixels it reaches 0, which is the threshold.
			setHeaderMargin(Margin+Diff);
			
			if(Diff>=HeaderViewHeight ){
				// Each state is announced once per transition, not on every move.
				if(HeaderState!=GLListView.GLListViewState.HeaderDown1)
				{
					HeaderState = GLListView.GLListViewState.HeaderDown1;
					Log.d("margeTop", "GLListViewState.HeaderDown111111111  "+HeaderShow.toString());
					if (onfreshData != null) {
						onfreshData.DoStateChange(GLListView.GLListViewState.HeaderDown1, GLListView.FreshType.Headerfresh, HeaderView);
						
					}
				}
			} 
			else{
				if(HeaderState!=GLListView.GLListViewState.HeaderDown)
				{
				HeaderState = GLListView.GLListViewState.HeaderDown;
				Log.d("margeTop", "GLListViewState.HeaderDown  "+HeaderShow.toString());
				if (onfreshData != null) {
					onfreshData.DoStateChange(GLListView.GLListViewState.HeaderDown, GLListView.FreshType.Headerfresh, HeaderView);
				}
				
				}
			}
			}
		}
	}
	
	private void ShowFooter(){
		if(FooterView!=null){
			addFooterView(FooterView);
			FooterState = GLListView.GLListViewState.FooterShow;
		}
		
	}
	
	public void FinishHeaderFresh(){
	
		 ResetHeader();
		 
	}
	
	public void FinishFooterFresh(){
		
		 ResetFooter();
		 
	}
	

	@Override
	public boolean  onTouchEvent(MotionEvent ev){

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			Y_StartDown = (int) ev.getY();

					
			break;
		case MotionEvent.ACTION_MOVE:
			
			if(this.getFirstVisiblePosition()==0){
				margeTop(ev);
		
			}
			else if(this.getLastVisiblePosition()==getCount()-1){
					// Starts on an upward drag of more than 10 pixels. The state check makes one
					// drag start only one footer refresh.
					if(Y_StartDown-ev.getY()> 10	)
					{
							if(FooterState != GLListView.GLListViewState.FooterShow && onfreshData != null && FooterView!=null)
							{
								FooterState = GLListView.GLListViewState.FooterShow;
								ShowFooter();
								onfreshData.DoStateChange(FooterState, GLListView.FreshType.Footerfresh, FooterView);
								onfreshData.DofreshData(GLListView.FreshType.Footerfresh);
							}
					} 
			}
	
			break;
	

		case MotionEvent.ACTION_UP:
			// A release past the threshold pins the header at margin 0 and requests a refresh, and
			// a shorter release hides it again.
			if (HeaderShow){
				if(HeaderState==GLListView.GLListViewState.HeaderDown1)
				{
					if (onfreshData != null) {
						setHeaderMargin(0);
						HeaderState = GLListView.GLListViewState.HeaderUp;
						onfreshData.DoStateChange(HeaderState, GLListView.FreshType.Headerfresh, HeaderView);
						onfreshData.DofreshData(GLListView.FreshType.Headerfresh);
					}
				
				}
				else if (HeaderState != GLListView.GLListViewState.HeaderUp) ResetHeader();
				
			}
		
			break;
		}
		// The event is always passed on, so the list still scrolls while these drags are tracked.
		return super.onTouchEvent(ev);
	}


}
