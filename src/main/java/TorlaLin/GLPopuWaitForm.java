/*
 * Shows a titleless, slightly transparent dialog with a progress indicator above a centered
 * message line. The layout is built entirely in the constructor, and setTextViewText changes the
 * message and returns the dialog so it can be chained with show. Touches outside the window do not
 * close it.
 */
package TorlaLin;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GLPopuWaitForm extends Dialog {
	public enum WaitFormType {
		WaitOnly, WaitUpdate
	}

	LinearLayout layout;
	Context Owner;
	TextView textView;

	private void AddProgressbar(LinearLayout l, int ScrollbarStyle) {
		ProgressBar progressBar = new android.widget.ProgressBar(Owner);
		progressBar.setScrollBarStyle(ScrollbarStyle);
		l.addView(progressBar);
	}

	private void AddTextView(LinearLayout l) {
		textView = new TextView(Owner);
		textView.setGravity(Gravity.CENTER);
		// Weight 1 plus a 20-pixel top margin keeps the message apart from the progress bar above
		// it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(0, 20, 0, 0);
		textView.setLayoutParams(lp);
		l.addView(textView);
	}

	public GLPopuWaitForm(Context context) {
		super(context);
		Owner = context;

		// ---------------------提供无title的Dialog功能--------------------------
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ==================提供背景透明度====================================
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.alpha = 0.9f;
		win.setAttributes(lp);
		// ---------------------设置Layout----------------------------------

		WaitFormType waitFormType = WaitFormType.WaitOnly;
		layout = new LinearLayout(Owner);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(ll_params);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(55, 55, 55, 55);

		// waitFormType is fixed to WaitOnly just above, so this switch takes the first branch:
		// progress bar first, message below.
		switch (waitFormType) {
		case WaitOnly:
			AddProgressbar(layout, android.R.style.Widget_ProgressBar_Large);
			AddTextView(layout);
			break;
		case WaitUpdate:
			AddTextView(layout);
			AddProgressbar(layout,
					android.R.style.Widget_ProgressBar_Horizontal);
			break;
		}

		// Only outside touches are blocked; the dialog keeps the default cancelable setting for
		// the back key.
		setCanceledOnTouchOutside(false);
		setContentView(layout);
	}

	/**
	 * textView is created in the constructor, so the text can be set before or after the dialog is
	 * shown.
	 */
	public GLPopuWaitForm setTextViewText(String text) {
		textView.setText(text);
		return this;
	}

}
