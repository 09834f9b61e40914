/*
 * Builds an AlertDialog with the same progress-bar-and-message content as a wait dialog, using
 * AlertDialog.Builder's setView. The builder keeps the dialog returned by show, so its own dismiss
 * can close it later. The dialog cannot be cancelled in the usual way; a key listener consumes
 * every key and closes the dialog only on Back.
 */
package TorlaLin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GLPopuWaitFormExtendBuilder extends AlertDialog.Builder {
	public enum WaitFormType {
		WaitOnly, WaitUpdate
	}

	LinearLayout layout;
	Context Owner;
	TextView textView;
	/**
	 * Holds the dialog returned by show; it stays null until show has been called.
	 */
	AlertDialog alertDialog = null;

	private void AddProgressbar(LinearLayout l, int ScrollbarStyle) {
		ProgressBar progressBar = new android.widget.ProgressBar(Owner);
		progressBar.setScrollBarStyle(ScrollbarStyle);
		l.addView(progressBar);
	}

	private void AddTextView(LinearLayout l) {
		textView = new TextView(Owner);
		textView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(0, 20, 0, 0);
		textView.setLayoutParams(lp);
		l.addView(textView);
	}

	public GLPopuWaitFormExtendBuilder(Context context) {
		super(context);
		Owner = context;

		WaitFormType waitFormType = WaitFormType.WaitOnly;
		layout = new LinearLayout(Owner);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(ll_params);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(55, 55, 55, 55);

		// waitFormType is fixed to WaitOnly just above, so the progress bar is placed above the
		// message.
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
		// Turning off cancel stops Back from closing the dialog on its own, which is why the key
		// listener below handles that key.
		this.setCancelable(false);
		this.setView(layout);
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true for every key means all key events are consumed; Back closes the
				// dialog, and this runs for both the press and the release.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
	}

	public GLPopuWaitFormExtendBuilder setTextViewText(String text) {
		textView.setText(text);
		return this;
	}

	/**
	 * Does nothing before show, because alertDialog is still null then.
	 */
	public void dismiss() {
		if (alertDialog != null)
			alertDialog.dismiss();
	}

	@Override
	public AlertDialog show() {
		// super.show creates and shows the dialog; the reference is kept so dismiss can reach it.
		alertDialog = super.show();
		return alertDialog;
	}
}
