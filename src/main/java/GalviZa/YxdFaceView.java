/*
 * Builds an emoji picker panel inside a given view: a pager of seven-column emoji grids, one grid
 * per list from YxdEmojiManage, with a dot indicator row beneath it. The page list is padded with
 * a blank transparent page at each end, and dot index always equals pager position. Whenever the
 * user lands on a blank page, the page listener snaps back to the neighbouring real page. Grid
 * clicks go to onItemClick, which looks up the emoji through the adapter of the current page. It
 * then either deletes text before the cursor or appends the emoji's span to the EditText.
 */
package GalviZa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import GalviZa.YxdEmojiManage.ChatEmoji;

import java.util.ArrayList;
import java.util.List;

public class YxdFaceView implements AdapterView.OnItemClickListener

{
	private YxdViewPager				vp_face;				// 表情主容器
	private ArrayList<View>				pageViews;				// 表情（GridView）
	private ArrayList<ImageView>		pointViews;				// 点
	/**
	 * One adapter per emoji page, in page order; onItemClick indexes it with current.
	 */
	private List<FaceAdapter>			faceAdapters;
	private List<List<ChatEmoji>>		emojis;					// 表情（图片）
	private LinearLayout				layout_point;			// 所有点的容器
	private int clearfilter_selector;
	private EditText		edit;						// 编辑框
	/**
	 * Drawable ids for the indicator dots: d2 is set on the dot of the selected page and d1 on the
	 * others.
	 */
	private int				d1;
	private int				d2;
	private int				grid_face_item;
	private int				item_iv_face;

	public int				tag			= 0;
	/**
	 * Index into faceAdapters, kept as pager position minus one because position 0 is the blank
	 * padding page.
	 */
	private int				current		= 0;
	public Context			context;
	private View			view;
	
	public boolean isShow() {
		return view.getVisibility()==View.VISIBLE;
	}
	
	public void show() {
		view.setVisibility(View.VISIBLE);
	}
	public void hide() {
		view.setVisibility(View.GONE);
	}

	public YxdFaceView(Context context, final View view, EditText editText) {
		this.context = context;
		this.edit = editText;
		// The panel root that show, hide and isShow toggle or read, found by resource name inside
		// the passed view.
		this.view=view.findViewById(MResource.getIdByName(context, "id", "ll_facechoose"));
		
		d1=MResource.getIdByName(context, "drawable", "d1");
		d2=MResource.getIdByName(context, "drawable", "d2");
		grid_face_item=MResource.getIdByName(context, "layout", "grid_face_item");
		item_iv_face=MResource.getIdByName(context, "id", "item_iv_face");
		clearfilter_selector=MResource.getIdByName(context, "drawable", "clearfilter_selector");
		

		vp_face = (YxdViewPager) view.findViewById(MResource.getIdByName(context, "id", "vp_contains"));
		layout_point = (LinearLayout) view.findViewById(MResource.getIdByName(context, "id", "iv_image"));
		emojis = YxdEmojiManage.getInstace(context).emojiLists;
		
		// Order matters: Init_Point sizes the dot row from pageViews, and Init_Data hands
		// pageViews to the pager adapter, so Init_viewPager must run first.
		Init_viewPager();
		Init_Point();
		Init_Data();
	}

	/**
	 * 表情绑定适配器，前后页绑定空表情View
	 */
	private void Init_Data() {

		vp_face.setAdapter(new ViewPagerAdapter(pageViews));

		current = 0;
		// Position 1 is the first emoji page; dot 1 is already highlighted by Init_Point to match.
		vp_face.setCurrentItem(1);

		vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				current = arg0 - 1;
				draw_Point(arg0);
				// Bounces off the padding pages. With 3 emoji pages there are 5 positions (0 to
				// 4); landing on 4 moves the pager to 3 and highlights dot 3, and landing on 0
				// moves it to 1.
				if (arg0 == pointViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						vp_face.setCurrentItem(arg0 + 1);
						pointViews.get(1).setBackgroundResource(d2);
					} else {
						vp_face.setCurrentItem(arg0 - 1);
						pointViews.get(arg0 - 1).setBackgroundResource(d2);
					}
				}
			}
		});

	}

	/**
	 * 添加表情中区域的各个点
	 */
	private void Init_Point() {
		pointViews = new ArrayList<ImageView>();
		// One dot per page, padding pages included, so a pager position can index pointViews
		// directly.
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(d1);

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// These margins and the 8 by 8 size are raw pixels, not density-scaled.
			layout.leftMargin = 10;
			layout.rightMargin = 10;
			layout.width = 8;
			layout.height = 8;
			layout_point.addView(imageView, layout);
			// Dots for the two padding pages are GONE, so only real pages show a dot.
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(d2);
			}
			pointViews.add(imageView);

		}
	}

	/**
	 * 表情中每一项的页面填充
	 */
	private void Init_viewPager() {
		pageViews = new ArrayList<View>();

		// 左侧添加空页面
		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);

		faceAdapters = new ArrayList<FaceAdapter>();
		// 中间添加表情页
		for (int i = 0; i < emojis.size(); i++) {
			// Each grid gets its own adapter but shares this object as click listener, which is
			// why onItemClick relies on current to find the right adapter.
			GridView view = new GridView(context);
			FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 4, 5, 4);
			view.setMinimumHeight(50);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		// 右侧添加空页面
		View nullView2 = new View(context);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	public void draw_Point(int index) {
		// Starts at 1, so dot 0 is never restyled; it is hidden anyway.
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(d2);
			} else {
				pointViews.get(i).setBackgroundResource(d1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		ChatEmoji cm = (ChatEmoji) (faceAdapters.get(current).getItem(arg2));
		if (cm.index == -1) {
			// An item with index -1 acts as backspace at the cursor; nothing is deleted when the
			// cursor is at position 0.
			int selection = edit.getSelectionStart();
			String text = edit.getText().toString();
			if (selection > 0) {
				// text2 runs from one before the cursor to the end of the text, so it equals "]"
				// only when the cursor sits at the very end right after a ']'. For "hi[smile]"
				// with the cursor at 9, start is 2 and [2, 9) is deleted, leaving "hi". start is
				// the last '[' anywhere in the text.
				String text2 = text.substring(selection - 1);
				int start = text.lastIndexOf("[");

				if ("]".equals(text2) && start >= 0) {
					int end = selection;
					edit.getText().delete(start, end);
					return;
				}
				// Otherwise only the single character before the cursor is removed.
				edit.getText().delete(selection - 1, selection);
			}
		}
		// The span built by addFace is appended at the end of the text, not inserted at the
		// cursor.
		if (!TextUtils.isEmpty(cm.getCharacter())) {
			SpannableString spannableString = YxdEmojiManage.getInstace(context).addFace(context, cm.id, cm.getCharacter());
			if (spannableString != null) {
				edit.append(spannableString);
			}
		}
	}

	/**
	 * Grid adapter over one page of emojis; it inflates grid_face_item cells and fills the
	 * item_iv_face image.
	 */
	public class FaceAdapter extends BaseAdapter {
		private LayoutInflater		inflater;
		private int					size		= 0;
		private List<ChatEmoji>		data;

		public FaceAdapter(Context ctx, List<ChatEmoji> data) {
			inflater = LayoutInflater.from(ctx);
			this.data = data;
			// The count is fixed here, so items added to the list later are not shown.
			size = data.size();
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			ChatEmoji emoji = data.get(position);
			// Recycled cells reuse the ViewHolder stored in their tag; every branch below resets
			// the image, so no old emoji carries over.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(grid_face_item, null);
				viewHolder.iv_face = (ImageView) convertView.findViewById(item_iv_face);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A null bitmap means the clearfilter_selector drawable is shown instead.
			if (emoji.id == null) {
				convertView.setBackgroundDrawable(null);
				viewHolder.iv_face.setImageResource(clearfilter_selector);
			} else {
				// An emoji with no character text renders as an empty cell.
				if (TextUtils.isEmpty(emoji.getCharacter())) {
					convertView.setBackgroundDrawable(null);
					viewHolder.iv_face.setImageDrawable(null);
				} else {
					viewHolder.iv_face.setTag(emoji);
					viewHolder.iv_face.setImageBitmap(emoji.id);
				}
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView	iv_face;
		}
	}

	/**
	 * Pager adapter over a fixed list of page views, each a single instance added to and removed
	 * from the pager as it comes into or leaves range.
	 */
	public static class ViewPagerAdapter extends PagerAdapter {

		private List<View>		pageViews;

		public ViewPagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * The page view itself serves as the key object, which is why isViewFromObject compares by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

}
