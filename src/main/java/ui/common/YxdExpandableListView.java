/*
 * Pull-to-refresh wrapper over GlExpandableListView: the base view's pull callbacks are turned
 * into onRefresh calls, and the header is drawn with YxdListView.showHeadState. head must be set
 * by addHeaderView before any state change, since both callbacks use it.
 */
package ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ValraTix.R;

import TorlaLin.View.GLListView;
import TorlaLin.View.GlExpandableListView;

/**
 * Pull-to-refresh expandable list (GlExpandableListView with the header
 * yxd_expandable_listview_head): pulling down at the top calls onRefresh while canDownRefresh is
 * set; onRefreshComplete puts the header away.
 */
public class YxdExpandableListView extends GlExpandableListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** Whether pulling down at the top asks for a refresh. */
	public boolean canDownRefresh = true;
	private OnRefreshListener onRefreshListener = null;
	private View head;

	public YxdExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHeaderLayout(R.layout.yxd_expandable_listview_head);
		setOnfreshData(new GLListView.OnfreshData() {
			@Override
			public void DofreshData(GLListView.FreshType type) {
				// With refresh off or no listener, the pull ends at once, so the header does not
				// stay in its refreshing state.
				if (canDownRefresh && onRefreshListener != null)
					onRefreshListener.onRefresh();
				else
					onRefreshComplete();
			}

			@Override
			public void DoStateChange(GLListView.GLListViewState state, GLListView.FreshType type, View view) {
				// While refresh is switched off, the header is hidden again on every state change.
				head.setVisibility(canDownRefresh ? View.VISIBLE : View.GONE);
				YxdListView.showHeadState(head, state);
			}
		});
	}

	/** GlExpandableListView puts its header layout into a wrapper row: keeps the layout itself. */
	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		head = ((ViewGroup) v).getChildAt(0);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		// Ends the base view's header refresh, then resets tips, arrow and progress to the idle
		// state.
		FinishHeaderFresh();
		YxdListView.showHeadState(head, GLListView.GLListViewState.HeaderNone);
	}

	/** Text in the header, e.g. the step a running refresh is at. */
	public void setTipsText(String text) {
		((TextView) head.findViewById(R.id.head_tipsTextView)).setText(text);
	}
}
