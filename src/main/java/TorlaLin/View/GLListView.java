/*
 * Pull-to-refresh list: dragging down at the top reveals a header view by shrinking its negative
 * top margin, and dragging up at the last row shows a footer. The header moves through HeaderNone,
 * HeaderDown, HeaderDown1 and HeaderUp, and the footer through FooterNone and FooterShow. Each
 * transition is reported through OnfreshData.DoStateChange, followed by DofreshData when a refresh
 * starts. The header stays in HeaderUp, and the footer stays shown, until the owner calls
 * FinishHeaderFresh or FinishFooterFresh.
 */
package TorlaLin.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

/*
*  说明： 1. 添加完数据 要调用 FinishHeaderFresh 或 FinishFooterFresh 这两个方法
 */

public class GLListView extends ListView {
    /**
     * Y of the last ACTION_DOWN; header and footer drag distances are measured from it.
     */
    private int Y_StartDown; //开始下拉
    /**
     * Natural height of the header, measured once in setHeaderLayout; dragging at least this far
     * counts as enough to refresh.
     */
    private int HeaderViewHeight; //Header View 高度

    private View HeaderView = null; //HeaderView 公用
    private View FooterView = null; //FooterView 公用
    private LayoutInflater inflater = null;

    private GLListViewState HeaderState = GLListViewState.HeaderNone;
    private GLListViewState FooterState = GLListViewState.FooterNone;

    /**
     * True while a header drag is being shown; ResetHeader clears it.
     */
    private Boolean HeaderShow = false;//Header是否显示了


    public enum GLListViewState {
        HeaderNone, //无状态
        HeaderDown, //下拉 没达到刷新
        HeaderDown1, //下拉到 刷新
        HeaderUp, //上拉 正在刷新
        FooterNone, //普通状态
        FooterShow}; //Footer显示


    public enum FreshType { Headerfresh, Footerfresh }

    private OnfreshData onfreshData = null;


    public GLListView(Context context) {
        super(context);
        init();
    }

    public GLListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * Measures the header before layout so its height is known at setup time. A positive fixed
     * height is used exactly; otherwise UNSPECIFIED lets wrap_content report its natural height.
     */
    private void measureView(View child) {

        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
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

    /**
     *  用此方法设置 HeaderLayout
     *
     * @param layoutID //Header的布局 不要有root 尽量不要占满整个Header
     * @return GLListView本身
     */
    public  GLListView setHeaderLayout(int layoutID) {
        HeaderView = inflater.inflate(layoutID,null,false);

        LinearLayout.LayoutParams  layoutParams= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // Overwritten by ResetHeader below. The header sits inside a LinearLayout so its top
        // margin can push it above the wrapper's top.
        layoutParams.topMargin=-50;
        HeaderView.setLayoutParams(layoutParams);

        // The wrapper is what the list holds; changing HeaderView's margin shifts it inside the
        // wrapper.
        LinearLayout linearLayout = new LinearLayout(this.getContext());
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        linearLayout.addView(HeaderView);
        //解决只写一个Header布局 内容无法正常的居中的问题
        addHeaderView(linearLayout);

        measureView(HeaderView);
        HeaderViewHeight =  HeaderView.getMeasuredHeight();
        HeaderState = GLListViewState.HeaderNone;
        // Hides the header; for example, a measured height of 80 px gives a top margin of -180.
        ResetHeader();
        return this;
    }

    /**
     *  用此方法设置 FooterLayout
     *
     * @param layoutID // Footer的布局 不要有root
     * @return GLListView本身
     */
    public  GLListView setFooterLayout(int layoutID){
        FooterView = inflater.inflate(layoutID,null,false);
        // Added and then removed at once by ResetFooter; it only reappears while a bottom load is
        // running.
        addFooterView(FooterView);
        FooterState = GLListViewState.FooterNone;
        ResetFooter();
        return  this;
    }

    /**
     *  用此方法设置 OnfreshData
     *
     * @param AonfreshData // OnfreshData 数据源
     * @return GLListView本身
     */
    public  GLListView setOnfreshData(OnfreshData AonfreshData){
        onfreshData= AonfreshData;
        return  this;
    }

    private void setHeaderMargin(int margin){
        if (HeaderView!=null) {
            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) HeaderView.getLayoutParams();
            mlp.topMargin = margin; //UI 修改Header上边距
            Log.d("setHeaderMargin",Integer.valueOf(mlp.topMargin).toString());
           HeaderView.setLayoutParams(mlp);
        }
    }

    private  void margeTop(MotionEvent event){
        if (HeaderView == null) return;
        //在 Header上时
        if (HeaderState!=GLListViewState.HeaderUp) {// 不是 正在刷新时
            int Y_Cur = (int) event.getY();
            int Diff = Y_Cur - Y_StartDown;  //手指拖动的距离
            // Margin plus Diff places the header so it becomes fully visible exactly when Diff
            // equals its height.
            int Margin = -HeaderViewHeight; //原始 headerview margin 高度
            //在原始位 产生下拉
            if (HeaderState != GLListViewState.HeaderDown &&
                    HeaderState != GLListViewState.HeaderDown1 &&
                    Diff>0)
               { // 没有显示UI  Header中没有在下拉到 刷新 或下拉时 才允许 UI显示
                    // A new drag only starts from HeaderNone with a downward move.
                    HeaderShow = true;
                }



            // 没拖动 复位Margin UI
            if ((HeaderShow == true) && (Diff<=0)) {
                // Dragging back to or above the start point hides the header and clears
                // HeaderShow, so the block below is skipped.
                ResetHeader();
            }


            // UI 已显示
            if (HeaderShow==true) {

                // With a header height of 80, a 30 px drag gives margin -50 and HeaderDown, and a
                // 90 px drag gives margin 10 and HeaderDown1.
                setHeaderMargin(Margin+ Diff);
                //HeaderDown1 状态 下拉距离 到达了正常显示的高度
                // HeaderDown  状态 下拉距离 未到达了正常显示的高度

                if (Diff >= HeaderViewHeight) { //下拉距离 到达了 HeaderViewHeight 高 或更多
                    // The callback fires only on the transition, not on every move event.
                    if (HeaderState != GLListViewState.HeaderDown1) {
                        HeaderState = GLListViewState.HeaderDown1;
                        Log.d("margeTop", "GLListViewState.HeaderDown111111111  " + HeaderShow.toString());
                        if (onfreshData != null) {
                            onfreshData.DoStateChange(GLListViewState.HeaderDown1,FreshType.Headerfresh,HeaderView);
                        }
                    }
                } else {
                    if (HeaderState != GLListViewState.HeaderDown) {
                        HeaderState = GLListViewState.HeaderDown;
                        Log.d("margeTop", "GLListViewState.HeaderDown  " + HeaderShow.toString());
                        if (onfreshData != null) {
                            onfreshData.DoStateChange(GLListViewState.HeaderDown,FreshType.Headerfresh,HeaderView);
                        }
                    }
                }
            }
        }
    }

    private  void ResetHeader(){
            if (HeaderView!=null) {
                // The extra 100 px beyond the header's height keeps it fully off screen.
                setHeaderMargin( - (HeaderViewHeight+100));
                HeaderShow=false;
                HeaderState = GLListViewState.HeaderNone;
        }
    }

    /**
     * 添加 GLListView 数据源 完成要调用此方法  注意调用位置为主线程
     */
    public void FinishHeaderFresh(){
        // Also returns the state to HeaderNone, which lets margeTop start a new pull.
        ResetHeader();
    }

    private void ShowFooter(){
        if (FooterView!=null) {
            addFooterView(FooterView);
            FooterState =GLListViewState.FooterShow ;
        }
    }

    private void ResetFooter(){

        if (FooterView!=null) {
            removeFooterView(FooterView);
            FooterState =GLListViewState.FooterNone ;
        }
    }

    /**
     * 添加 GLListView 数据源 完成要调用此方法 注意调用位置为主线程
     */
    public void FinishFooterFresh(){
        // Setting FooterNone allows the next bottom swipe to trigger again.
        ResetFooter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Y_StartDown = (int)ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (HeaderShow == true) {
                    // Releasing past the header's height starts a refresh only when a listener
                    // exists; without one, nothing changes on release.
                    if (HeaderState == GLListViewState.HeaderDown1) {
                        if (onfreshData!=null) {
                            // Pinned fully visible, while HeaderUp blocks further drags.
                            setHeaderMargin(0);//归原位
                            HeaderState = GLListViewState.HeaderUp;
                            onfreshData.DoStateChange(HeaderState,FreshType.Headerfresh,HeaderView);
                            onfreshData.DofreshData(FreshType.Headerfresh);
                        }
                    } else if (HeaderState != GLListViewState.HeaderUp) {
                        // Released short of the threshold, so the header is hidden again.
                        ResetHeader();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // >> Header
                if (getFirstVisiblePosition()==0) {
                    // Header pulls are handled only while the first row is visible. A list whose
                    // first row is on screen therefore never reaches the footer branch.
                    margeTop(ev);
                }else{
                    //>> Footer
                    if (getLastVisiblePosition() == getCount() - 1 ) {
                       // Requires an upward drag of more than 10 px from the down point while the
                       // last row is visible.
                       if ((Y_StartDown-ev.getY())>10) {
                           // FooterShow blocks repeat triggers until FinishFooterFresh.
                           if (FooterState != GLListViewState.FooterShow) {
                               if (onfreshData != null) { //  底部滑动 执行刷新
                                   FooterState = GLListViewState.FooterShow;
                                   ShowFooter();
                                   onfreshData.DoStateChange(FooterState, FreshType.Footerfresh, FooterView);
                                   onfreshData.DofreshData(FreshType.Footerfresh);
                               }
                           }
                       }
                    }
                }
            break;
        }
        // The list's own scrolling still handles every event after this tracking.
        return  super.onTouchEvent(ev);
    }

    /**
     * Both callbacks run on the UI thread from onTouchEvent. After DofreshData, FinishHeaderFresh
     * or FinishFooterFresh must be called, or that end stays blocked.
     */
    public interface  OnfreshData  {
        void DofreshData(FreshType Atype); //刷新数据

        /**
         *  数据状态改变了 这里可以过改变 Header 或 Footer的文字之类
         * @param AType 当前状态 HeaderNone HeaderDown HeaderUp  FooterNone FooterShow
         * @param AfreshType 发起源 Headerfresh 或 Footerfresh
         * @param AViewFresh Header 或 Footer的View
         */
        void DoStateChange(GLListViewState AType,FreshType AfreshType, View AViewFresh);//状态改变
    }
}
