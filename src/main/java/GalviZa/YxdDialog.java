/*
 * A Dialog themed by the style named alertdialog and widened when shown.
 */
package GalviZa;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import gxt.common.MsgCommon;

/** The title-less popup dialog: its user adds its own bubble layout with addContentView. */
public class YxdDialog extends Dialog {
	public YxdDialog(Context context) {
		super(context, MResource.getIdByName(context, "style", "alertdialog"));
	}

	@Override
	public void show() {
		super.show();
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// Set after super.show so it applies to the shown window: the width
		// MsgCommon.getScreenWidth reports, less 16 pixels.
		layout.width = MsgCommon.getScreenWidth(getWindow()) - 16;
		getWindow().setAttributes(layout);
	}
}
