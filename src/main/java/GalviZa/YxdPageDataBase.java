/*
 * Base for a page bound to a context and root view; it records the screen width in pixels, then
 * lets the subclass build its UI.
 */
package GalviZa;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public abstract class YxdPageDataBase {
    protected int ScreenWidth = 0;
    public Context context;
    public View view;

    public YxdPageDataBase(Context context, View view) {
        this.context = context;
        this.view = view;
        this.ScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Runs before subclass field initializers, so initUI cannot rely on values those fields
        // set.
        initUI();
    }

    protected abstract void initUI();

    public void startActivity(Intent intent) {
        if (this.context != null) {
            this.context.startActivity(intent);
        }
    }
}
