/*
 * Shows a full-screen dialog that steps through a sequence of guide bitmaps, one at a time, drawn
 * on a transparent SurfaceView on top of the dialog. Builder collects DataItems, and each item is
 * placed at the screen centre, at fixed coordinates, or relative to an anchor view. create hands
 * the items to apply, which shows the first. Each tap asks the optional OnClickListener whether to
 * move on, and the dialog dismisses itself after the last item. The static StatusBarHeight, set
 * when a Builder is constructed, converts window coordinates into dialog coordinates.
 */
package GalviZa;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import gxt.common.MsgCommon;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class YxdHelpView extends Dialog {

	// 如果内容以外的区域还包含有状态栏，则要获取它的高度
	public static int	StatusBarHeight	= -1;

	protected Builder	mBuilder;
	protected Context	context;
	/**
	 * Index of the item currently drawn; advanced only by the surface click handler.
	 */
	private int			curIndex		= 0;
	private YxdScreen laybubble;

	protected YxdHelpView(Context context) {
		super(context, MResource.getIdByName(context, "style", "helpdialog"));
	}

	protected YxdHelpView(Context context, int theme) {
		super(context, theme);
	}

	protected YxdHelpView(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, MResource.getIdByName(context, "style", "helpdialog"));
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
	}

	/**
	 * Returns the top-left corner at which to draw bmp. For a centred item on a 1080-wide screen
	 * with a 400-wide bitmap, x is (1080 - 400) / 2 = 340. The vertical centring also subtracts
	 * the status bar height.
	 */
	protected static Point calcXY(Bitmap bmp, DataItem data, Window window) {
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		Point p = new Point();

		if (data.isScreenCenter) {
			int w = MsgCommon.getScreenWidth(window);
			int h = MsgCommon.getScreenHeight(window);
			p.x = (w - bmpW) / 2;
			p.y = (h - bmpH - StatusBarHeight) / 2;
		} else {

			p.x = 0;
			p.y = 0;
			Rect r = getAnchorRect(data.anchor, data.offsetX, data.offsetY);
			if (r == null) {
				p.x = data.x;
				p.y = data.y;
			} else {
				// isLeft aligns the bitmap's right edge with the anchor's right edge, so the
				// bitmap extends leftward. For an anchor spanning 100..300 and a 150-wide bitmap,
				// x is 150. Otherwise the left edges align. isTop works the same way vertically,
				// with bottom edges.
				if (data.isLeft)
					p.x = r.right - bmpW;
				else
					p.x = r.left;
				if (data.isTop)
					p.y = r.bottom - bmpH;
				else
					p.y = r.top;
			}
		}

		return p;
	}

	/**
	 * Uses measured sizes, so the anchor must already have been laid out. Returns null without an
	 * anchor, which calcXY treats as a fixed x,y item.
	 */
	public static Rect getAnchorRect(View anchor, int offsetX, int offsetY) {
		if (anchor == null)
			return null;

		Rect r = new Rect();
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);
		r.left = pos[0]+offsetX;
		r.top = pos[1] - StatusBarHeight + offsetY;	// Windows -> Dialog 的偏移量
		r.right = r.left + anchor.getMeasuredWidth();
		r.bottom = r.top + anchor.getMeasuredHeight();

		return r;
	}

	/**
	 * Reads the platform's internal status_bar_height dimension by reflection; if any step throws,
	 * the stack trace is printed and 0 is returned.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void setData(DataItem item, YxdScreen bubble) {
		Bitmap bmp = null;
		// When bmpResId is not positive or decoding yields null, the surface is left untouched and
		// keeps the previous bitmap.
		if (item.bmpResId > 0) {
			Resources res = context.getResources();
			bmp = BitmapFactory.decodeResource(res, item.bmpResId);
		}

		if (bmp != null)
			bubble.setBitmap(bmp, item);
	}

	/**
	 * The builder must hold at least one item, since item 0 is read and drawn here before the
	 * surface is added as content.
	 */
	protected void apply(Builder builder) {
		context = builder.context;
		mBuilder = builder;

		laybubble=new YxdScreen(context, this);
		laybubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataItem item = mBuilder.getItem(curIndex);

				// A listener returning false keeps the current bubble on screen; with no listener
				// every tap advances.
				if (mBuilder.onClickItem == null
						|| mBuilder.onClickItem.onClick(YxdHelpView.this, curIndex, item.bmpResId)) {
					// effect the event here.
					curIndex++;
					if (curIndex < mBuilder.size()) {
						item = mBuilder.getItem(curIndex);
						setData(item, laybubble);
					} else {
						// After the last item the click listener is cleared before dismissing, so
						// further taps do nothing.
						laybubble.setOnClickListener(null);
						YxdHelpView.this.dismiss();
					}
				}
			}
		});

		DataItem data1 = mBuilder.getItem(curIndex);
		setData(data1, laybubble);
		addContentView(laybubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Resizes the window to the full screen size after showing, so the surface and calcXY share
	 * full-screen coordinates.
	 */
	@Override
	public void show() {
		super.show();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = MsgCommon.getScreenWidth(getWindow());
		p.height = MsgCommon.getScreenHeight(getWindow());
		getWindow().setAttributes(p);
	}

	/**
	 * Collects items and dialog options; the add and set methods return this for chaining.
	 */
	public static class Builder {
		Context		context;
		boolean		mCancelable		= true;
		OnCancelListener		mOnCancelListener;
		OnKeyListener			mOnKeyListener;
		ArrayList<DataItem>		list			= null;
		public OnClickListener	onClickItem		= null;	// 返回true时显示下一个提示，返回false则停留在当前提示。

		public Builder(Context context) {
			this.context = context;
			// Side effect: sets the shared static status bar height used by every YxdHelpView.
			YxdHelpView.StatusBarHeight = YxdHelpView.getStatusBarHeight(context);
		}

		public Builder addItem(int x, int y, int bmpResId) {
			return addItem(new DataItem(null, x, y, false, false, false, false, false, 0, 0, bmpResId));
		}

		public Builder addItem(DataItem item) {
			if (list == null)
				list = new ArrayList<DataItem>(0);
			list.add(item);
			return this;

		}

		/**
		 * Anchored item with isLeft and isTop false, so the bitmap's top-left corner sits at the
		 * anchor's top-left plus the offsets.
		 */
		public Builder addItem(View anchor, int offsetX, int offsetY, int bmpResId) {
			return addItem(new DataItem(anchor, 0, 0, false, false, false, false, false, offsetX, offsetY, bmpResId));
		}

		public Builder addItem(View anchor, boolean isLeft, boolean isTop, int offsetX, int offsetY, int bmpResId) {
			return addItem(new DataItem(anchor, 0, 0, false, isLeft, false, isTop, false, offsetX, offsetY, bmpResId));
		}

		public Builder addItemAsDown(View anchor, boolean isLeft, boolean isTop, int offsetX, int offsetY, int bmpResId) {
			return addItem(new DataItem(anchor, 0, 0, false, isLeft, false, isTop, false, offsetX, offsetY, bmpResId));
		}

		public Builder addItemAsScreenCenter(int bmpResId) {
			return addItem(new DataItem(null, 0, 0, true, false, false, false, false, 0, 0, bmpResId));
		}

		/**
		 * apply runs before the cancel and key settings are copied, so the first bubble is drawn
		 * during create.
		 */
		public YxdHelpView create() {
			YxdHelpView dialog = new YxdHelpView(context);
			dialog.apply(this);
			dialog.setCancelable(mCancelable);
			dialog.setOnCancelListener(mOnCancelListener);
			if (mOnKeyListener != null) {
				dialog.setOnKeyListener(mOnKeyListener);
			}
			return dialog;
		}

		/**
		 * Returns null when no item was ever added; an index out of range throws from the list.
		 */
		public DataItem getItem(int index) {
			DataItem item = null;
			if (list == null) {
			} else {
				item = list.get(index);
			}
			return item;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener cancelListener) {
			mOnCancelListener = cancelListener;
			return this;
		}

		public Builder setOnClick(OnClickListener onClickItem) {
			this.onClickItem = onClickItem;
			return this;
		}

		public Builder setOnKeyListener(OnKeyListener onKeyListener) {
			mOnKeyListener = onKeyListener;
			return this;
		}

		public YxdHelpView show() {
			YxdHelpView dialog = create();
			dialog.show();
			return dialog;
		}

		public int size() {
			return (list == null ? 0 : list.size());
		}
	};//end of Class Builder.

	/**
	 * Placement and image for one guide step; calcXY decides which fields apply.
	 */
	public static class DataItem {
		public DataItem(View anchor, int x, int y, boolean isScreenCenter, boolean isLeft, boolean isRight, boolean isTop,
				boolean isBottom, int offsetX, int offsetY, int bmpResId) {
			this.anchor = anchor;
			this.bmpResId = bmpResId;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.x = x;
			this.y = y;
			this.isScreenCenter = isScreenCenter;
			this.isBottom = isBottom;
			this.isLeft = isLeft;
			this.isTop = isTop;
			this.isRight = isRight;
		}

		View	anchor;
		int		bmpResId;
		int		offsetX, offsetY;
		int		x,y;
		boolean	isScreenCenter;
		boolean isLeft,isTop,isRight,isBottom; 
	}

	/**
	 * Transparent surface stacked above the window that draws one bitmap at a cached position.
	 * Drawing happens only once the holder exists, after surfaceCreated.
	 */
	public static class YxdScreen extends SurfaceView implements SurfaceHolder.Callback {

		protected SurfaceHolder	holder;
		private Paint			paint;
		protected Canvas		canvas;

		private Bitmap			bmp;
		private DataItem		data;
		private Dialog			mDialog; // used to getWindow
		private int				x, y;	// 保存上次调用的数据，以让surface各个阶段都能拿到同一个x,y
		/**
		 * When true, the next update recomputes x,y; setBitmap sets it, so the position is
		 * computed once per bitmap and later surface callbacks redraw at the same spot.
		 */
		private boolean			isCalcXY = true;

		public YxdScreen(Context context, Dialog dialog) {
			super(context);
			mDialog = dialog;
			this.paint = new Paint();
			getHolder().addCallback(this);

			// 下面2行就似一个“透明”的背景，可以看到后面绘制图案
			this.setZOrderOnTop(true);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		private void update() {
			if (holder != null) {
				canvas = holder.lockCanvas();

				// The canvas is cleared with CLEAR mode before each draw, so the previous step's
				// bitmap does not remain visible behind the new one.
				if (canvas != null) {
					if (isCalcXY) {
						Point p = YxdHelpView.calcXY(bmp, data, mDialog.getWindow());
						if (p != null) {
							x = p.x;
							y = p.y;
						}
						isCalcXY = false;
					}

					// draw my stuff
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(bmp, x, y, paint);

					// unlock the canvas and post the new frame to the surface
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		public View getView() {
			return this;
		}

		/**
		 * Called before the surface exists, this only stores the bitmap and data; surfaceCreated
		 * then draws them.
		 */
		public void setBitmap(Bitmap bitmap, DataItem data) {
			bmp = bitmap;
			this.data = data;
			isCalcXY = true;
			update();
		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
			update();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Until this runs, holder is null and update does nothing.
			this.holder = getHolder();
			update();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {

		}
	}

	//**********************************************************

	public interface OnClickListener {
		/**
		 * This method will be invoked when the help bubble is clicked.
		 * 
		 * @param dialog the dialog that received the click
		 * @param which the index of the current item
		 * @param bmpResId data of item.
		 * 
		 * return true if you wish to continue displaying next bubble.
		 * 
		 */
		public boolean onClick(Object dialog, int which, int bmpResId);
	}
}
