/*
 * Supplies rows for a list of vehicle records held in a PtLbmp object, and subclasses provide only
 * the HTML info text through getItemInfo. getView reuses row views through a ViewHolder stored as
 * each view's tag. It fills each row with the record's name, position, info, title colour and
 * icon. For an empty slot it hides the row body and asks onReqDownData to fetch the record. Every
 * row's touch listener stores the touch point in x and y, so callers can read it after a click.
 */
package phb.CxtGpsClient;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import phb.data.PtLbmp;

public abstract class AdapterLbmpCarListViewBase extends BaseAdapter
{
	/**
	 * getView picks index 1 or 2 from this table, depending on the record's state.
	 */
	private final static int[] imgs = new int[] { R.drawable.f2, R.drawable.f1, R.drawable.f2, R.drawable.f3, R.drawable.f4 };
	private LayoutInflater mInflater;
	private PtLbmp car = null;
	/**
	 * Called by getView with the row view and position whenever the list slot at that position is
	 * null, so the owner can load that record and refresh.
	 */
	public OnReqDownDataListener onReqDownData = null;
	public int queryMode = 0;
	/**
	 * x and y hold the last touch point relative to the touched row, written by every row's touch
	 * listener.
	 */
	public int x = 0;
	public int y = 0;

	public interface OnReqDownDataListener
	{
		public void onDownData(AdapterLbmpCarListViewBase source, View convertView, int pos);
	}

	public AdapterLbmpCarListViewBase(Context context, PtLbmp car)
	{
		this.mInflater = LayoutInflater.from(context);
		this.car = car;
	}

	public int getCount()
	{
		// A null PtLbmp or a null list both count as an empty list, so getView is not asked for
		// rows in either case.
		return ((this.car == null) || (this.car.list == null)) ? 0 : this.car.list.size();
	}

	public Object getItem(int i)
	{
		return this.car.list != null ? this.car.list.get(i) : null;
	}

	public long getItemId(int i)
	{
		return i;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		PtLbmp.LbmpCarRec markRec;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.yxd_phonecar_listview_item, null);
			holder.layView = (RelativeLayout) convertView.findViewById(R.id.layView);
			holder.index = (TextView) convertView.findViewById(R.id.index);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.position = (TextView) convertView.findViewById(R.id.position);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Returning false leaves the event unconsumed, so clicks and scrolling still reach the
		// list; the listener only records where the row was touched.
		convertView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				x = (int) event.getX();
				y = (int) event.getY();
				return false;
			}
		});
		// Numbering is one-based, so position 0 shows "1.".
		holder.index.setText((position + 1) + ".");
		if (this.car != null)
		{
			try
			{
				if (this.car.list == null)
				{
					return convertView;
				}
				markRec = this.car.list.get(position);
				if (markRec == null)
				{
					// Only the body is hidden and the index text stays visible; because views are
					// recycled, the other branch has to make the body visible again.
					holder.layView.setVisibility(View.GONE);
					if (this.onReqDownData != null)
					{
						this.onReqDownData.onDownData(this, convertView, position);
					}
				} else
				{
					if (holder.layView.getVisibility() != View.VISIBLE)
					{
						holder.layView.setVisibility(View.VISIBLE);
					}
					holder.title.setText(markRec.name);
					holder.position.setText(markRec.position);
					holder.info.setText(Html.fromHtml(getItemInfo(markRec)));
					// Pending gives a red title and imgs[1], and registered gives a black title
					// and imgs[2]; any other state gets a gray title and, because img starts at 1,
					// also imgs[1].
					int img = 1;
					if (markRec.state() == PtLbmp.LbmpState.lssPending)
					{
						holder.title.setTextColor(Color.RED);
						img = 1;
					} else if (markRec.state() == PtLbmp.LbmpState.lssReged)
					{

						holder.title.setTextColor(Color.BLACK);
						img = 2;
					} else
					{
						holder.title.setTextColor(Color.GRAY);
					}
					holder.image.setImageResource(imgs[img]);
				}
			} catch (Exception e)
			{
				// Any exception while binding, such as a position past the end of the list, is
				// shown as the row title instead of stopping the list.
				holder.title.setText(e.getMessage());
			}
		}
		return convertView;
	}

	/**
	 * The returned string goes through Html.fromHtml, so any markup in it is rendered rather than
	 * shown as text.
	 */
	protected abstract String getItemInfo(PtLbmp.LbmpCarRec markRec);

	public final static class ViewHolder
	{
		public TextView index;
		public RelativeLayout layView;
		public TextView info;
		public ImageView image;
		public TextView title;
		public TextView position;
	}
}
