/*
 * Builds a grouped, settings-style ListView. Callers append ListItem rows with addItem, mark group
 * breaks with addSeparate, then call show to attach a ListViewAdapter and a click listener. For
 * each row the adapter works out a layout type from the row's flags and its position, reuses a
 * recycled view only when it was built for the same type, and fills in the title, HTML value, more
 * indicator, icon and image. The outer object and the inner adapter share the same list and layout
 * ids, so changing rows after show needs invalid to redraw.
 */
package ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;

import java.util.ArrayList;

/// <summary>
/// 设置界面列表通用类
/// </summary>
public class YxdMoreList
{
    /// <summary>
    /// 列表Item
    /// </summary>
    public static class ListItem
    {
        /// <summary>
        /// 无方位圆角
        /// </summary>
        public static final int    FLAGS_NORMAL     = 0;
        /// <summary>
        /// 上面带圆角
        /// </summary>
        public static final int    FLAGS_TOP 	  = 1;
        /// <summary>
        /// 下面带圆角
        /// </summary>
        public static final int    FLAGS_BOTTOM     = 2;
        /// <summary>
        /// 四方位带圆角
        /// </summary>
        public static final int    FLAGS_ALONE      = 3;
        /// <summary>
        /// 图片条
        /// </summary>
        public static final int    FLAGS_IMAGE      = 4;

        /**
         * When null or empty, getView hides the title view and left-aligns the value instead of
         * using ValueViewGravity.
         */
        public  String              title;
        /**
         * Rendered through Html.fromHtml, so it may carry simple markup; null is shown as empty
         * text.
         */
        public  String              value;
        /**
         * getView compares this with true, which unboxes it, so it must not be null; only true
         * shows the indicator arrow.
         */
        public  Boolean             more;
        /**
         * Run by the click listener set in show, after any outer listener, and given this ListItem
         * as its argument.
         */
        public  INotifyEvent        clickevent;
        /**
         * Only a value above zero shows imgIcon; zero hides it.
         */
        public  int                 iconResId;
        /// <summary>
        /// 是否是Top,Boottom,Alone类
        /// </summary>
        private  int                flags;
        /// <summary>
        /// 附加数据
        /// </summary>
        public  int                 tag;
        public  int                 wp,lp;
        /// <summary>
        /// 图片
        /// </summary>
        public  Bitmap              bmp;

        /**
         * Every field other than the three given starts at zero or null, so the row's layout type
         * comes from its position alone until setFlags is called.
         */
        public ListItem(String title,String value,Boolean more)
        {
            this.title = title;
            this.value = value;
            this.more  = more;
            this.clickevent = null;
            this.iconResId  = 0;
            this.flags      = 0;
            this.tag        = 0;
            this.wp         = 0;
            this.lp = 0;
            this.bmp        = null;
        }

        public ListItem(String title,String value,Boolean more,int iconResId)
        {
            this.title = title;
            this.value = value;
            this.more  = more;
            this.clickevent = null;
            this.iconResId  = iconResId;
            this.flags      = 0;
            this.tag        = 0;
            this.wp         = 0;
            this.lp         = 0;
            this.bmp        = null;
        }

        /**
         * bmp is not assigned here and keeps Java's default null.
         */
        public ListItem(String title,String value,Boolean more,INotifyEvent clickevent)
        {
            this.title = title;
            this.value = value;
            this.more  = more;
            this.clickevent = clickevent;
            this.iconResId  = 0;
            this.flags      = 0;
            this.tag        = 0;
            this.wp         = 0;
            this.lp         = 0;
        }

        public ListItem(String title,String value,Boolean more,int iconResId,INotifyEvent clickevent)
        {
            this.title = title;
            this.value = value;
            this.more  = more;
            this.clickevent = clickevent;
            this.iconResId  = iconResId;
            this.flags      = 0;
            this.tag        = 0;
            this.wp         = 0;
            this.lp         = 0;
            this.bmp        = null;
        }

        /**
         * Returns this so calls can be chained. addItem overwrites the flags of the new item and
         * of the previous item while a separator is pending, so a value set before addItem may be
         * replaced.
         */
        public ListItem setFlags(int flags)
        {
            this.flags = flags;
            return this;
        }

        public ListItem setTag(int tag)
        {
            this.tag = tag;
            return this;
        }

        public ListItem setWP(int wp)
        {
            this.wp = wp;
            return this;
        }
        
        public ListItem setLP(int lp)
        {
            this.lp = lp;
            return this;
        }
        
        public ListItem setBmp(Bitmap bmp)
        {
        	this.bmp = bmp;
        	return this;
        }
    }



	/**
	 * Cached child views of one inflated row, stored as the row view's tag; flags records the
	 * layout type 0 to 4 the view was inflated for, so getView only reuses a view of the same
	 * type.
	 */
	public static class ListViewHolder
	{
		public ImageView     indicator;
		public ImageView     image;
		public ImageView     imgIcon;
		public TextView      title;
		public TextView      value;
		public LinearLayout  layTopMargin;    //边距布局
		public LinearLayout  layBottomMargin; //边距布局
		/// <summary>
		/// 界面类型
		/// </summary>
		protected int        flags;
	}
	
    /**
     * Optional outer listener, called before the item's own clickevent.
     */
    private AdapterView.OnItemClickListener onClickItem;
    protected YxdMoreList.ListViewAdapter adapter;
    /**
     * Set by addSeparate and cleared by the next addItem, which turns the pending break into
     * BOTTOM and TOP flags.
     */
    private   boolean isSeparate = false;   //是否增加分隔行
    protected Context context;
    protected ListView lstView;
    /**
     * Rows in display order. The adapter reads this list directly rather than copying it.
     */
    protected ArrayList<YxdMoreList.ListItem> list = new ArrayList<YxdMoreList.ListItem>(0);
    
    /// <summary>
    /// 布局，内部控件类型TextView必须用R.id.tvtitle和R.id.tvvalue控件ID标识
    /// 内部控件类型ImageView必须用R.id.indicator和R.id.imgIcon控件ID标识
    /// </summary>
    protected int layResID;
    /**
     * The constructor that takes one id uses layResID for all of these, so every row type inflates
     * the same layout.
     */
    protected int layTopResID;
    protected int layBottomResID;
    protected int layAloneResID;
    protected int layAloneImageResID;

    /**
     * Applied to the value view only on rows that have a title; title-less rows are always set to
     * Gravity.LEFT.
     */
    public    int     ValueViewGravity = Gravity.RIGHT;

    /**
     * The top, bottom, alone and alone-image layouts all fall back to layResID.
     */
    public    YxdMoreList(Context context,ListView lstView,int layResID)
    {
        this.lstView  = lstView;
        this.context  = context;
        this.layResID = layResID;
        this.layTopResID = layResID;
        this.layBottomResID = layResID;
        this.layAloneResID  = layResID;
        this.layAloneImageResID = layResID;
    }


    /**
     * The alone-image id reuses layAloneResID.
     */
    public YxdMoreList(Context context,ListView lstView,int layResID,
                       int layTopResID,int layBottomResID,int layAloneResID)
    {
        this.lstView  = lstView;
        this.context  = context;
        this.layResID = layResID;
        this.layTopResID    = layTopResID;
        this.layBottomResID = layBottomResID;
        this.layAloneResID  = layAloneResID;
        this.layAloneImageResID = layAloneResID;
    }


    public YxdMoreList(Context context,ListView lstView,int layResID,
                       int layTopResID,int layBottomResID,int layAloneResID,int layAloneImageResID)
    {
        this.lstView  = lstView;
        this.context  = context;
        this.layResID = layResID;
        this.layTopResID        = layTopResID;
        this.layBottomResID     = layBottomResID;
        this.layAloneResID      = layAloneResID;
        this.layAloneImageResID = layAloneImageResID;
    }


    /**
     * 可以修改的事件定义
     */
    public  interface OnItemGetViewEvent{
        /**
         * Called at the end of each getView, after the default binding, so it can override
         * anything set there; flags is the computed layout type 0 to 4, not item.flags.
         */
        public abstract void exec(View convertView,final ListViewHolder holder,YxdMoreList.ListItem listData,int flags);
    }
    public  OnItemGetViewEvent onItemGetViewEvent = null;    //在getview内部响应事件


    /// <summary>
    /// 显示数据
    /// </summary>
    public void show()
    {
        // A new adapter is built on every call, and its inflater takes the current context, so
        // calling show again after setContext picks up the new context.
        adapter = new ListViewAdapter(context);
        lstView.setAdapter(adapter);

        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // position indexes list directly, so the rows shown must match list one to one.
                if (onClickItem != null)
                    onClickItem.onItemClick(adapterView, view, position, l);

                if (list.get(position).clickevent != null)
                    list.get(position).clickevent.exec(list.get(position));
            }
        });
    }

    /// <summary>
    /// 增加数据
    /// </summary>
    /// <param name="item">行数据</param>
    public void addItem(YxdMoreList.ListItem item)
    {
        // A null item is ignored. Example: add A, add B, addSeparate, add C: B becomes
        // FLAGS_BOTTOM, C becomes FLAGS_TOP and the pending flag is cleared. If the list was
        // empty, only the new item is marked TOP.
        if (item != null)
        {
            if (isSeparate)
            {
                item.setFlags(ListItem.FLAGS_TOP);
                if (list.size() > 0) list.get(list.size()-1).setFlags(ListItem.FLAGS_BOTTOM);
                isSeparate = false;
            }
            list.add(item);
        }
    }

    /// <summary>
    /// 增加分隔行
    /// </summary>
    public void addSeparate()
    {
        // Several calls before the next addItem have the same effect as one.
        isSeparate = true;
    }
    /// <summary>
    /// 重新设置Context
    /// </summary>
    /// <param name="context"></param>
    public void setContext(Context context)
    {
        // Only adapters created afterwards by show use the new context.
        this.context = context;
    }


    /// <summary>
    /// 清空数据
    /// </summary>
    public void clear()
    {
        // The view is not refreshed here; call invalid afterwards if show has already run.
        list.clear();
    }

    /// <summary>
    /// 获取数据数量
    /// </summary>
    /// <returns></returns>
    public int size()
    {
        return list == null ? 0 : list.size();
    }

    /// <summary>
    /// 获取当前行数据
    /// </summary>
    /// <param name="index"></param>
    /// <returns></returns>
    public ListItem get(int index)
    {
        return list.get(index);
    }


    /// <summary>
    /// 数据重新加载
    /// </summary>
    public void invalid()
    {
        // Does nothing before show, because no adapter exists yet.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /// <summary>
    /// 外部在这里可以设置该控件的响应事件
    /// </summary>
    /// <param name="listener"></param>
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        onClickItem = listener;
    }

    /// <summary>
    /// adapter实现
    /// 默认对应的控件ID如下:
    /// TextView 必须用R.id.tvtitle和R.id.tvvalue控件ID标识
    /// ImageView必须用R.id.indicator和R.id.imgIcon控件ID标识
    /// </summary>
    public class ListViewAdapter extends BaseAdapter
    {
        protected LayoutInflater mInflater;

        public ListViewAdapter(Context context)
        {
            // The inflater stays bound to the context given here for the adapter's lifetime.
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            YxdMoreList.ListViewHolder holder = null;
            YxdMoreList.ListItem item = list.get(position);

            //按行数据的位置来判断类型
            //界面类型: 0普通 1单独 2顶部 3底部 4图片
            int size  = getCount() - 1;
            // Layout type codes are 0 normal, 1 alone, 2 top, 3 bottom and 4 image; they are not
            // the ListItem FLAGS values (for example FLAGS_TOP is 1 but gives type 2). Example
            // with four rows A, B(BOTTOM), C(TOP), D: A is 2 because it is at position 0, B is 3,
            // C is 2, and D is 3 because it is last. A one-row list gives 1 unless the row is an
            // image row, and a TOP row in the last position also gives 1.
            int flags = 0;

            if ((item.flags == ListItem.FLAGS_IMAGE) ||
                (item.flags == ListItem.FLAGS_ALONE) || (list.size() < 2) || (position == size && item.flags == ListItem.FLAGS_TOP))
            {
               flags = item.flags == ListItem.FLAGS_IMAGE ? 4 : 1;
            }
            else if((item.flags == ListItem.FLAGS_TOP) || (position == 0))
            {
               flags = 2;
            }
            else if((item.flags == ListItem.FLAGS_BOTTOM)||(position == size))
            {
               flags = 3;
            }

            //需要重建界面:1.类型改变 2 首次创建
            if ((convertView != null) &&
                (convertView.getTag() != null) &&
                (((YxdMoreList.ListViewHolder)convertView.getTag()).flags == flags))
            {
                // A recycled view is reused only when it carries a holder of the same layout type.
                // Otherwise a new row is inflated, because each type uses different margin views.
                holder = (YxdMoreList.ListViewHolder)convertView.getTag();
            }

            if (holder == null)
            {
                holder = new YxdMoreList.ListViewHolder();
                switch (flags)
                {
                    case 0: //普通
                    {
                        convertView = mInflater.inflate(layResID ,null);
                        break;
                    }

                    case 2: //顶部
                    {
                        convertView = mInflater.inflate(layTopResID ,null);
                        // Top and alone layouts must contain layTopMargin, because the margin step
                        // below calls setVisibility on it for types 1 and 2.
                        holder.layTopMargin = (LinearLayout) convertView.findViewById(R.id.layTopMargin);
                        break;
                    }

                    case 3: //底部
                    {
                        convertView = mInflater.inflate(layBottomResID ,null);
                        holder.layBottomMargin = (LinearLayout) convertView.findViewById(R.id.layBottomMargin);
                        break;
                    }

                    case 1: //单独
                    {
                        convertView = mInflater.inflate(layAloneResID ,null);
                        holder.layTopMargin = (LinearLayout) convertView.findViewById(R.id.layTopMargin);
                        holder.layBottomMargin = (LinearLayout) convertView.findViewById(R.id.layBottomMargin);
                        break;
                    }

                    case 4: //图片
                    {
                        // Image rows always inflate this fixed layout, which must also provide
                        // imgvalue for the bitmap.
                        convertView = mInflater.inflate(R.layout.lst_item_alone_image,null);
                        holder.layTopMargin    = (LinearLayout)convertView.findViewById(R.id.layTopMargin);
                        holder.layBottomMargin = (LinearLayout)convertView.findViewById(R.id.layBottomMargin);
                        holder.image           = (ImageView)convertView.findViewById(R.id.imgvalue);
                        break;
                    }
                }
                // Every layout must contain indicator, imgIcon, tvtitle and tvvalue, because the
                // binding below calls methods on them directly.
                holder.flags     = flags;
                holder.indicator = (ImageView)convertView.findViewById(R.id.indicator);
                holder.imgIcon   = (ImageView)convertView.findViewById(R.id.imgIcon);
                holder.title     = (TextView)convertView.findViewById(R.id.tvtitle);
                holder.value     = (TextView)convertView.findViewById(R.id.tvvalue);
                // The holder is stored as the tag so the reuse check above can read its type on
                // later calls.
                convertView.setTag(holder);
            }

            //刷新数据
            if ((item.title == null) || (item.title.length() == 0))//只有一个value
            {
                // A row without a title shows only its value, left-aligned.
                holder.title.setVisibility(View.GONE);
                holder.value.setGravity(Gravity.LEFT);
            }
            else
            {
                holder.value.setGravity(ValueViewGravity);
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(item.title);
            }

            if (item.value != null)
            {
                // Value text is parsed as HTML, so characters such as "<" and "&" in plain values
                // must be escaped by the caller.
                holder.value.setText(Html.fromHtml(item.value));
            }
            else
            {
                holder.value.setText("");
            }

            //more属性
            if (item.more == true)
                holder.indicator.setVisibility(View.VISIBLE);
            else
                holder.indicator.setVisibility(View.GONE);

            //左边图标处理
            if (item.iconResId > 0)
            {
                // The icon is set on every bind because recycled views keep the previous row's
                // image.
                holder.imgIcon.setImageResource(item.iconResId);
                holder.imgIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.imgIcon.setVisibility(View.GONE);
            }

            //非数据区,除阴影外
            switch (flags)
            {
                // For alone and top rows the top margin is shown only at position 0 and hidden for
                // every later row.
                case 1:
                case 2:
                {
                    if (position > 0)
                    {
                        holder.layTopMargin.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.layTopMargin.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

            //图片类型
            if (flags == ListItem.FLAGS_IMAGE)
            {
                // An image row shows its bitmap when one is set and hides the image view
                // otherwise.
                if (holder.image != null)
                {
                    if ((item.bmp != null) && (holder.image != null))
                    {
                        holder.image.setImageBitmap(item.bmp);
                        holder.image.setVisibility(View.VISIBLE);
                    }
                    else holder.image.setVisibility(View.GONE);
                }

                // An image row hides its value view when the value is null or empty, so the image
                // can stand alone.
                if ((item.value==null)||(item.value.length()==0))
                     holder.value.setVisibility(View.GONE);
                else
                     holder.value.setVisibility(View.VISIBLE);
            }

            //在View区响应自定事件
            if(onItemGetViewEvent != null)
                onItemGetViewEvent.exec(convertView,holder,item,flags);

            return convertView;
        }
    }   //ListViewAdapter end
}
