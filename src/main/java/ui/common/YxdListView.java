/*
 * Pull-to-refresh and load-more wrapper over GLListView. Pulls arrive in DofreshData: header pulls
 * become onRefresh, and footer pulls become onLoadMore at most once per touch. loadAsked enforces
 * that limit, and onTouchEvent clears it on each new press. The caller ends a pull with
 * stopRefresh or stopLoadMore, while setPullRefreshEnable and setPullLoadEnable switch each part
 * and show or hide its view.
 */
package ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ValraTix.R;

import TorlaLin.View.GLListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pull-to-refresh list (GLListView with the header yxd_lstview_head and the footer
 * yxd_lstview_bottom): pulling down at the top calls onRefresh, pulling up at the end calls
 * onLoadMore, each only while switched on (both start off). Item click positions are those of the
 * adapter: the header row does not count.
 */
public class YxdListView extends GLListView {

	public interface OnLoadListener {
		void onRefresh();

		void onLoadMore();
	}

	private boolean pullRefresh = false;
	private boolean pullLoad = false;
	/**
	 * Set once onLoadMore has been called during the current touch; cleared on the next
	 * ACTION_DOWN.
	 */
	private boolean loadAsked = false;
	private OnLoadListener onLoadListener = null;
	private View head;
	private View foot;

	public YxdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHeaderLayout(R.layout.yxd_lstview_head);
		setFooterLayout(R.layout.yxd_lstview_bottom);
		setPullRefreshEnable(false);
		setPullLoadEnable(false);
		setOnfreshData(new OnfreshData() {
			@Override
			public void DofreshData(FreshType type) {
				// With refresh off or no listener, the header pull ends at once.
				if (type == FreshType.Headerfresh) {
					if (pullRefresh && onLoadListener != null)
						onLoadListener.onRefresh();
					else
						stopRefresh();
				} else if (loadAsked)
					stopLoadMore();
				else if (pullLoad && onLoadListener != null) {
					// One load per pull: GLListView asks again on every move once the footer
					// is stopped.
					loadAsked = true;
					onLoadListener.onLoadMore();
				}
				// Switched off, the footer stays in its (empty) shown state, so a further pull
				// does not ask again.
			}

			@Override
			public void DoStateChange(GLListViewState state, FreshType type, View view) {
				// Footer states are not drawn here; only the header shows tips.
				if (type == FreshType.Headerfresh)
					showHeadState(head, state);
			}
		});
	}

	/** GLListView puts its header layout into a wrapper row: keeps the layout itself. */
	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		head = ((ViewGroup) v).getChildAt(0);
	}

	@Override
	public void addFooterView(View v) {
		super.addFooterView(v);
		foot = v.findViewById(R.id.xlistview_footer_content);
	}

	/** Tips, arrow and progress of a pull header (yxd_lstview_head) for the pull state. */
	static void showHeadState(View head, GLListViewState state) {
		TextView tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		// HeaderUp is the refreshing state and HeaderDown1 means pulled far enough to release;
		// every other state shows the pull prompt.
		boolean refreshing = state == GLListViewState.HeaderUp;
		head.findViewById(R.id.head_arrowImageView).setVisibility(refreshing ? View.GONE : View.VISIBLE);
		head.findViewById(R.id.head_progressBar).setVisibility(refreshing ? View.VISIBLE : View.GONE);
		if (refreshing)
			tips.setText("正在刷新...");
		else if (state == GLListViewState.HeaderDown1)
			tips.setText("松开刷新");
		else
			tips.setText("下拉刷新");
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefresh = enable;
		// DofreshData checks pullRefresh; the header view is only hidden or shown here.
		head.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		foot.setVisibility(enable ? View.VISIBLE : View.GONE);
		// Any running footer load is ended on every switch.
		stopLoadMore();
	}

	public void setLoadMoreable(boolean enable) {
		setPullLoadEnable(enable);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void stopRefresh() {
		FinishHeaderFresh();
		// Then the last-updated line is stamped with the current time as HH:mm.
		showHeadState(head, GLListViewState.HeaderNone);
		((TextView) head.findViewById(R.id.head_lastUpdatedTextView))
				.setText("最后更新: " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
	}

	public void stopLoadMore() {
		FinishFooterFresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A new press allows one more load-more.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			loadAsked = false;
		return super.onTouchEvent(ev);
	}

	/** The listener gets adapter positions; clicks on the header or footer row are dropped. */
	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		// A null listener clears the click handler instead of wrapping it.
		super.setOnItemClickListener((listener == null) ? null : new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example with one header, one footer and ten items: getCount is 12, row 1 becomes
				// 0, and the footer at row 11 becomes 10, which is not below 10 and is dropped.
				position -= getHeaderViewsCount();
				if (position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount())
					listener.onItemClick(parent, view, position, id);
			}
		});
	}
}
