/*
 * Builds a dialog showing a progress layout with one message text, which outside touches cannot
 * dismiss. The static factories return a dialog made with the three-argument constructor but do
 * not display it, so callers still call Dialog.show(). updateMsg later changes the same text view.
 */
package GalviZa;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class YxdProgressDialog extends Dialog {
    public Context context = null;
    private View msgLayout;
    public int tag = 0;

    public static YxdProgressDialog MsgWaitBox(Context context, String msg) {
        return show(context, msg, Boolean.valueOf(true));
    }

    public YxdProgressDialog(Context context, String msg) {
        // Style, layout and view ids are resolved from type and name strings through MResource.
        super(context, MResource.getIdByName(context, "style", "dialog"));
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.msgLayout = inflater.inflate(MResource.getIdByName(context, "layout", "msg_progress_popview"), null);
        TextView tv = (TextView) this.msgLayout.findViewById(MResource.getIdByName(context, "id", "tvText"));
        tv.setText(msg);
        // -2 is LayoutParams.WRAP_CONTENT, so the popup sizes to its content in both directions.
        addContentView(this.msgLayout, new LinearLayout.LayoutParams(-2, -2));
        setCanceledOnTouchOutside(false);
    }

    public YxdProgressDialog(Context context, String msg, Boolean pauseUI) {
        super(context, MResource.getIdByName(context, "style", "dialog"));
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.msgLayout = inflater.inflate(MResource.getIdByName(context, "layout", "msg_progress_popview"), null);
        TextView tv = (TextView) this.msgLayout.findViewById(MResource.getIdByName(context, "id", "tvText"));
        tv.setText(msg);
        addContentView(this.msgLayout, new LinearLayout.LayoutParams(-2, -2));
        setCanceledOnTouchOutside(false);
        // With true the back key can cancel the dialog, while outside touches still cannot.
        setCancelable(pauseUI.booleanValue());
    }

    public static YxdProgressDialog show(Context context, String msg, Boolean pauseUI) {
        return new YxdProgressDialog(context, msg, Boolean.valueOf(true));
    }

    public void updateMsg(String msg) {
        if (this.msgLayout != null) {
            // Looks the text view up again on each call and does nothing if the layout or view is
            // missing.
            TextView tv = (TextView) this.msgLayout.findViewById(MResource.getIdByName(this.context, "id", "tvText"));
            if (tv != null) {
                tv.setText(msg);
            }
        }
    }
}
