/*
 * Builds and shows a custom-styled alert dialog from an inflated layout, with a builder API shaped
 * like the platform AlertDialog builder. Builder collects the title, message, buttons, items or a
 * custom view; create() constructs the dialog and calls apply(), which picks one layout path,
 * binds the views through PopViewHolder and adds the inflated tree as content. Lists are drawn by
 * ListViewAdapter, which holds the builder's own item and checked arrays, so toggling a
 * multi-choice row changes both. apply() must run before show(), setTitle() or updateMessage(),
 * because those read mBuilder and the holder that apply() sets up.
 */
package GalviZa;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gxt.common.MsgCommon;

/**
 * Dialog whose whole body comes from the "msg_list_popview" layout; layout and view ids are
 * resolved by name through MResource at run time.
 */
public class YxdAlertDialog extends Dialog implements DialogInterface 
{
	/**
	 * Set once by apply(); show(), setTitle() and updateMessage() all dereference it, so they need
	 * apply() to have run first.
	 */
	private Builder mBuilder;
	private PopViewHolder holder;
	/**
	 * Root of the inflated layout, added as content in apply() and exposed through getView().
	 */
	private View mLayBubble;
	private ListViewAdapter lstAdapter;
	
	/**
	 * Uses the style resource named "alertdialog", looked up by name rather than by a generated
	 * constant.
	 */
	protected YxdAlertDialog(Context context) {
		this(context, MResource.getIdByName(context, "style", "alertdialog"));
	}

	protected YxdAlertDialog(Context context, int style) 
	{
		super(context, style);
	}
	
	/**
	 * Cancel settings are applied after the styled constructor runs, so they land on the fully
	 * constructed dialog.
	 */
	protected YxdAlertDialog(Context context, boolean isCancel,OnCancelListener onCancelListener) 
	{
		this(context, MResource.getIdByName(context, "style", "alertdialog"));
		this.setCancelable(isCancel);
		this.setOnCancelListener(onCancelListener);
	}
	
	/**
	 * Shows a dialog with only a positive button that has no listener, so pressing it just
	 * dismisses.
	 */
	public static void MsgBox(Context ctx, String msgTitle,CharSequence msgText)
	{
		new Builder(ctx).setTitle(msgTitle).setMessage(msgText).setPositiveButton("确定", null).create().show();
	}
	
	/**
	 * okListener fires on every dismissal, whether from the button, the close icon, a cancel or a
	 * programmatic dismiss, and always with which set to 0.
	 */
	public static void MsgBox(Context ctx, String msgTitle,CharSequence msgText,final DialogInterface.OnClickListener okListener)
	{
		// the dismiss listener below invokes okListener; the button itself only closes the dialog
		Dialog yd = new Builder(ctx).setTitle(msgTitle).setMessage(msgText).setPositiveButton("确定", null).create();
		yd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (okListener != null) {
					okListener.onClick(dialog, 0);
				}
			}
		});
		yd.show();
	}

	/**
	 * Shows the title bar only for a non-null, non-empty title; an empty string hides it just as
	 * null does. show() also calls this, so a title changed after create() is applied when the
	 * dialog is next shown.
	 */
	private void applyTitle()
	{
		// 标题
		if (mBuilder.mTitle != null && mBuilder.mTitle.length() != 0) {
			holder.tvTitle.setText(mBuilder.mTitle);
			// The close icon exists only inside the title bar, so it is wired here and is never
			// reachable while the bar is hidden.
			holder.msgClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			holder.msg_titleBar.setVisibility(View.VISIBLE);
		} else {
			holder.msg_titleBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the layout and binds the title, message and up to three buttons from the builder. A
	 * layout id of 0 makes it return before inflating, which leaves holder and mLayBubble unset
	 * for the callers that follow.
	 */
	private void initDefaultPopView(int layId)
	{
		if(layId==0)return;
		mLayBubble = super.getLayoutInflater().inflate(layId, null);
		holder = PopViewHolder.create(mLayBubble);
		
		applyTitle();
		
		// mMessage
		if (mBuilder.mMessage != null) {
			holder.tvMsg.setText(mBuilder.mMessage);
			// Makes a long message scroll inside its TextView instead of stretching the dialog.
			holder.tvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
			holder.msg_BodyText.setVisibility(View.VISIBLE);
		} else {
			holder.msg_BodyText.setVisibility(View.GONE);
		}
		
		// 按钮
		int onCnt = 3;
		if (mBuilder.mNegativeButtonText != null) {
			holder.btnNegative.setText(mBuilder.mNegativeButtonText);
			holder.btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button dismisses before calling its listener, so the listener runs on a
					// dialog that is already closing. The which values passed are 0 for negative,
					// 1 for neutral and 2 for positive.
					dismiss();
					if (mBuilder.mNegativeButtonListener != null) {
						mBuilder.mNegativeButtonListener.onClick(YxdAlertDialog.this, 0);
					}
				}
			});
			holder.btnNegative.setVisibility(View.VISIBLE);
			onCnt--;
		} else {
			holder.btnNegative.setVisibility(View.GONE);
		}

		if (mBuilder.mNeutralButtonText != null) {
			holder.btnNeutral.setText(mBuilder.mNeutralButtonText);
			holder.btnNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mBuilder.mNeutralButtonListener != null) {
						mBuilder.mNeutralButtonListener.onClick(YxdAlertDialog.this, 1);
					}
				}
			});
			holder.btnNeutral.setVisibility(View.VISIBLE);
			onCnt--;
		} else {
			holder.btnNeutral.setVisibility(View.GONE);
		}

		if (mBuilder.mPositiveButtonText != null) {
			holder.btnPositive.setText(mBuilder.mPositiveButtonText);
			holder.btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mBuilder.mPositiveButtonListener != null) {
						mBuilder.mPositiveButtonListener.onClick(YxdAlertDialog.this, 2);
					}
				}
			});
			holder.btnPositive.setVisibility(View.VISIBLE);
			onCnt--;
		} else {
			holder.btnPositive.setVisibility(View.GONE);
		}
		
		// The null check allows a layout that has no bottom bar.
		if (holder.msg_Bottom != null) {
			if (onCnt == 3)
				holder.msg_Bottom.setVisibility(View.GONE);
			else
				holder.msg_Bottom.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reuses the standard layout for a caller-supplied view: the message text and the list are
	 * hidden and the custom view is appended to the body container, which is forced visible even
	 * when there is no message.
	 */
	private void initExtPopView()
	{
		initDefaultPopView(MResource.getIdByName(getContext(),"layout","msg_list_popview"));
		
		holder.msg_BodyText.setVisibility(View.VISIBLE);
		holder.tvMsg.setVisibility(View.GONE);
		holder.msg_BodyList.setVisibility(View.GONE);
		holder.msg_BodyText.addView(mBuilder.mView);
	}
	
	/**
	 * Adds a list under the default content only when mItems is non-empty; otherwise the list
	 * container stays hidden.
	 */
	private void initListPopView(int layId)
	{
		initDefaultPopView(layId);
		
		// 列表
		if (mBuilder.mItems != null && mBuilder.mItems.length > 0) {
			lstAdapter = new ListViewAdapter(super.getContext());
			// The adapter gets the builder's array references, not copies, so toggling entries in
			// mBuilder.mCheckedItems below changes what the adapter draws.
			lstAdapter.mItems = mBuilder.mItems;
			lstAdapter.mCheckedItems = mBuilder.mCheckedItems;
			lstAdapter.mItemSingleLine = mBuilder.mItemSingleLine;
			
			holder.msg_BodyList.setVisibility(View.VISIBLE);
			holder.lstView.setAdapter(lstAdapter);
			holder.lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Multi-choice flips the stored flag and redraws. If the checked array is null
					// or shorter than the list, nothing is stored and the listener receives false.
					// For example, a click on position 2 with {false,false,true} stores false and
					// reports false.
					if (mBuilder.mIsMultiChoice) {
						Boolean val = false;
						if (mBuilder.mCheckedItems != null && mBuilder.mCheckedItems.length>position) {
							mBuilder.mCheckedItems[position] = !mBuilder.mCheckedItems[position];
							val = mBuilder.mCheckedItems[position];
						}
						lstAdapter.notifyDataSetChanged();
						if (mBuilder.mOnCheckboxClickListener != null) {
							mBuilder.mOnCheckboxClickListener.onClick(YxdAlertDialog.this, position, val);
						}
					} else {
						// Only a plain item list closes on a click; a single-choice list stays
						// open and leaves closing to its caller. The listener runs after dismiss
						// in the plain case.
						if (!mBuilder.mIsMultiChoice&&!mBuilder.mIsSingleChoice)
							dismiss();
						if (mBuilder.mOnClickListener != null) {
							mBuilder.mOnClickListener.onClick(YxdAlertDialog.this, position);
						}
					}
				}
			});
		} else {
			holder.msg_BodyList.setVisibility(View.GONE);
		}
	}

	private void initMultiPopView()
	{
		initListPopView(MResource.getIdByName(getContext(),"layout","msg_list_popview"));
	}

	private void initSinglePopView()
	{
		initListPopView(MResource.getIdByName(getContext(),"layout","msg_list_popview"));
	}
	
	/**
	 * Chooses exactly one layout path in priority order: custom view, single choice, multi choice,
	 * plain items, then message and buttons only. Whichever path is taken, the result is added as
	 * content wrapped to its size.
	 */
	protected YxdAlertDialog apply(Builder builder)
	{
		this.mBuilder = builder;
		
		if (this.mBuilder.mView != null) {
			initExtPopView();
		} else if (this.mBuilder.mIsSingleChoice) {
			initSinglePopView();
		} else if (this.mBuilder.mIsMultiChoice) {
			initMultiPopView();
		} else if (this.mBuilder.mItems != null && this.mBuilder.mItems.length > 0) {
			initListPopView(MResource.getIdByName(getContext(),"layout","msg_list_popview"));
		}  else {
			initDefaultPopView(MResource.getIdByName(getContext(),"layout","msg_list_popview"));
			// The default path never builds a list, so the list container is hidden explicitly.
			holder.msg_BodyList.setVisibility(View.GONE);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		this.addContentView(mLayBubble,params);
		
		return this;
	}
	
	public View getView() {
		return mLayBubble;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		this.mBuilder.setTitle(title);
	}
	
	@Override
	public void show() {
		applyTitle();
		super.show();
		if (mBuilder.mIsMaxWidth) {
			WindowManager.LayoutParams layout = super.getWindow().getAttributes();
			layout.width = MsgCommon.getScreenWidth(super.getWindow()) - 16;
			super.getWindow().setAttributes(layout);
		}
	}
	
	// 更新提示信息
	public void updateMessage(CharSequence message) {
		this.mBuilder.setMessage(message);
		// mMessage
		if (holder.tvMsg != null) holder.tvMsg.setText(message);
		if (message != null) holder.msg_BodyText.setVisibility(View.VISIBLE);
	}

	/**
	 * 构造者维护数据和参数，若要扩展参数可在AlertDialog中加入新参数
	 */
	public static class Builder 
	{
		Context context;
		ListAdapter mAdapter;
		Drawable mIcon;
		boolean mIsMultiChoice;
		Cursor mCursor;
		/**
		 * Column names stored by the cursor-based setters; the dialog code shown builds its rows
		 * only from mItems.
		 */
		String mIsCheckedColumn;
		boolean mIsSingleChoice;
		CharSequence[] mItems;
		String mLabelColumn;
		boolean mCancelable;
		CharSequence mMessage;
		DialogInterface.OnClickListener mNegativeButtonListener;
		CharSequence mNegativeButtonText;
		DialogInterface.OnClickListener mNeutralButtonListener;
		CharSequence mNeutralButtonText;
		DialogInterface.OnCancelListener mOnCancelListener;
		DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
		DialogInterface.OnClickListener mOnClickListener;
		DialogInterface.OnKeyListener mOnKeyListener;
		AdapterView.OnItemSelectedListener mOnItemSelectedListener;
		DialogInterface.OnClickListener mPositiveButtonListener;
		CharSequence mPositiveButtonText;
		View mView;
		CharSequence mTitle;
		int mIconId;
		/**
		 * Defaults to true in the constructor, so dialogs are widened to nearly full screen unless
		 * turned off.
		 */
		boolean mIsMaxWidth;
		int mCheckedItem;
		/**
		 * Shared by reference with the list adapter and changed in place when rows are clicked, so
		 * the caller's array reflects the final selection.
		 */
		boolean[] mCheckedItems;
		/**
		 * Defaults to true, so each list row is held to one line unless turned off.
		 */
		boolean mItemSingleLine;

		public Builder(Context context) {
			this.mIconId = 0;
			this.mCancelable = true;
			this.mIsMultiChoice = false;
			this.mIsSingleChoice = false;
			this.mIsMaxWidth = true;
			this.context = context;
			this.mView = null;
			this.mItemSingleLine = true;
		}

		public Builder setIcon(Drawable drawable) {
			this.mIcon = drawable;
			return this;
		}

		public Builder setIcon(int id) {
			this.mIconId = id;
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.mTitle = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			// The id overloads resolve text through the stored context right away, so the context
			// must be set before they are called.
			this.mTitle = this.context.getText(titleId);
			return this;
		}

		public Builder setMessage(CharSequence cs) {
			this.mMessage = cs;
			return this;
		}

		public Builder setMessage(int id) {
			this.mMessage = this.context.getText(id);
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener listener) {
			this.mOnCancelListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.mCancelable = cancelable;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener onkeylistener) {
			this.mOnKeyListener = onkeylistener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text,
				DialogInterface.OnClickListener listener) {
			this.mPositiveButtonText = text;
			this.mPositiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			this.mPositiveButtonText = this.context.getText(textId);
			this.mPositiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text,
				DialogInterface.OnClickListener listener) {
			this.mNegativeButtonText = text;
			this.mNegativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			this.mNegativeButtonText = this.context.getText(textId);
			this.mNegativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.mNeutralButtonText = text;
			this.mNeutralButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			this.mNeutralButtonText = this.context.getText(textId);
			this.mNeutralButtonListener = listener;
			return this;
		}

		public Builder setItemSingleLine(boolean flag) {
			this.mItemSingleLine = flag;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
			this.mAdapter = adapter;
			this.mOnClickListener = listener;
			return this;
		}

		/**
		 * The single-choice setters record the initial index in mCheckedItem and set
		 * mIsSingleChoice, which decides both the layout path in apply() and whether an item click
		 * dismisses.
		 */
		public Builder setSingleChoiceItems(int arrayResId, int checkItemIdx,
				DialogInterface.OnClickListener listener) {
			this.mItems = this.context.getResources().getTextArray(arrayResId);
			this.mOnClickListener = listener;
			this.mCheckedItem = checkItemIdx;
			this.mIsSingleChoice = true;
			return this;
		}

		public Builder setSingleChoiceItems(Cursor cursor, int checkItemIdx, String labelStr,
				DialogInterface.OnClickListener listener) {
			this.mCursor = cursor;
			this.mOnClickListener = listener;
			this.mCheckedItem = checkItemIdx;
			this.mLabelColumn = labelStr;
			this.mIsSingleChoice = true;
			return this;
		}

		public Builder setSingleChoiceItems(ListAdapter adapter, int checkItemIdx,
				DialogInterface.OnClickListener listener) {
			this.mAdapter = adapter;
			this.mOnClickListener = listener;
			this.mCheckedItem = checkItemIdx;
			this.mIsSingleChoice = true;
			return this;
		}

		public Builder setSingleChoiceItems(CharSequence[] items, int checkItemIdx,
				DialogInterface.OnClickListener listener) {
			this.mItems = items;
			this.mOnClickListener = listener;
			this.mCheckedItem = checkItemIdx;
			this.mIsSingleChoice = true;
			return this;
		}

		/**
		 * The multi-choice setters set mIsMultiChoice, so item clicks toggle checked flags and
		 * call the checkbox listener in place of mOnClickListener.
		 */
		public Builder setMultiChoiceItems(int arrayResId, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			this.mItems = this.context.getResources().getTextArray(arrayResId);
			this.mOnCheckboxClickListener = listener;
			this.mCheckedItems = checkedItems;
			this.mIsMultiChoice = true;
			return this;
		}

		public Builder setMultiChoiceItems(Cursor cursor, String isCheckedStr, String labelStr,
				DialogInterface.OnMultiChoiceClickListener listener) {
			this.mCursor = cursor;
			this.mOnCheckboxClickListener = listener;
			this.mIsCheckedColumn = isCheckedStr;
			this.mLabelColumn = labelStr;
			this.mIsMultiChoice = true;
			return this;
		}

		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			this.mItems = items;
			this.mOnCheckboxClickListener = listener;
			this.mCheckedItems = checkedItems;
			this.mIsMultiChoice = true;
			return this;
		}

		public Builder setItems(int items, DialogInterface.OnClickListener listener) {
			this.mItems = this.context.getResources().getTextArray(items);
			this.mOnClickListener = listener;
			return this;
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.mItems = items;
			this.mOnClickListener = listener;
			return this;
		}

		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			this.mOnItemSelectedListener = listener;
			return this;
		}

		public Builder setView(View view) {
			this.mView = view;
			return this;
		}
		
		public Builder setIsMaxWidth(boolean isMaxWidth) {
			this.mIsMaxWidth = isMaxWidth;
			return this;
		}
		
		/**
		 * Builds the views through apply() before setting cancelable and the cancel listener; the
		 * key listener is set only when one was supplied, so an unset one is never passed on.
		 */
		public YxdAlertDialog create() {
			YxdAlertDialog alerter = new YxdAlertDialog(this.context);

			alerter.apply(this);
			alerter.setCancelable(this.mCancelable);
			alerter.setOnCancelListener(this.mOnCancelListener);

			if (this.mOnKeyListener != null) {
				alerter.setOnKeyListener(this.mOnKeyListener);
			}

			return alerter;
		}

		/**
		 * Creates and shows in one step and returns the dialog so the caller can dismiss it or
		 * update it later.
		 */
		public YxdAlertDialog show() {
			YxdAlertDialog alerter = create();
			alerter.show();
			return alerter;
		}
	}
	
	/**
	 * Holds the views of the dialog layout, each found by its resource name; findViewById gives
	 * null for any id the layout does not contain.
	 */
	protected static class PopViewHolder {
		public TextView tvTitle;
		public ImageView msgClose;
		public Button btnPositive;
		public Button btnNegative;
		public Button btnNeutral;
		public TextView tvMsg;
		public ListView lstView;
		public RelativeLayout msg_titleBar;
		public LinearLayout msg_Bottom;
		public LinearLayout msg_BodyText;
		public LinearLayout msg_BodyList;
		
		public static PopViewHolder create(View parentView){
			PopViewHolder holder = new PopViewHolder();
			
			Context ctx = parentView.getContext();
			holder.msgClose = (ImageView)parentView.findViewById(MResource.getIdByName(ctx, "id", "msg_close"));
			holder.btnPositive = (Button) parentView.findViewById(MResource.getIdByName(ctx, "id", "btnPositive"));
			holder.btnNegative = (Button) parentView.findViewById(MResource.getIdByName(ctx, "id", "btnNegative"));
			holder.btnNeutral = (Button) parentView.findViewById(MResource.getIdByName(ctx, "id", "btnNeutral"));
			holder.tvTitle = (TextView) parentView.findViewById(MResource.getIdByName(ctx, "id", "tvTitle"));
			holder.tvMsg = (TextView) parentView.findViewById(MResource.getIdByName(ctx, "id", "tvMsg"));
			holder.lstView = (ListView) parentView.findViewById(MResource.getIdByName(ctx, "id", "lstView"));
			holder.msg_Bottom = (LinearLayout) parentView.findViewById(MResource.getIdByName(ctx, "id", "msg_Bottom"));
			holder.msg_titleBar = (RelativeLayout) parentView.findViewById(MResource.getIdByName(ctx, "id", "msg_titleBar"));
			holder.msg_BodyText = (LinearLayout) parentView.findViewById(MResource.getIdByName(ctx, "id", "msg_BodyText"));
			holder.msg_BodyList = (LinearLayout) parentView.findViewById(MResource.getIdByName(ctx, "id", "msg_BodyList"));
			
			return holder;
		}
	}

	/**
	 * Draws each item from mItems as a row from the "msg_list_popview_item" layout. A row shows a
	 * checkbox only when a checked array was supplied.
	 */
	protected class ListViewAdapter extends BaseAdapter
	{
		CharSequence[] mItems;
		boolean[] mCheckedItems;
		protected LayoutInflater mInflater;
		boolean mItemSingleLine;

		private int resid;
		private int titleid;
		private int sseid;
		
		/**
		 * Resolves the row layout and its two view ids once, so getView() does no name lookups.
		 */
		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			resid = MResource.getIdByName(context,"layout","msg_list_popview_item");
			titleid = MResource.getIdByName(context,"id","tvtitle");
			sseid = MResource.getIdByName(context,"id","chkSelState");
		}

		@Override
		public int getCount() {
			// apply() creates this adapter only for a non-empty mItems, so the count is at least
			// 1.
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the ViewHolder kept in its tag, so the view lookups run
		 * only when a row is first inflated. Every field is then reset, because a recycled row
		 * still shows its old text and check state.
		 */
		@Override
		public View getView(int index, View convertView,ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resid, null);
				
				holder.title = (TextView) convertView.findViewById(titleid);
				holder.selState = (CheckBox) convertView.findViewById(sseid);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(mItems[index]);
			if (mCheckedItems == null) {
				holder.selState.setVisibility(View.GONE);
			} else {
				// Reads the checked flag at the same index, so when the checked array is present
				// it must have at least as many entries as mItems.
				holder.selState.setChecked(mCheckedItems[index]);
				holder.selState.setVisibility(View.VISIBLE);
			}
			holder.title.setSingleLine(mItemSingleLine);
			return convertView;
		}

		/**
		 * Caches the row's two child views on the row itself through setTag().
		 */
		private class ViewHolder {
			public CheckBox selState;
			public TextView title;
		}
		
	}

}
