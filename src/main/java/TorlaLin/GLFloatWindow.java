/*
 * Adds a view to the window manager as an overlay that takes no focus and is anchored at the top
 * left. The view starts hidden, and the class then toggles its visibility and moves it below a
 * given anchor view. Once removeFloatWindow runs, floatView is null and every later call does
 * nothing.
 */
package TorlaLin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 浮动窗体
 */
public class GLFloatWindow {
    private WindowManager wm;//窗口管理
    private LayoutParams wmlp;//窗口参数
    private View floatView;//窗口view

    public GLFloatWindow(Context context, View view) {
        // When this runs, floatView is still null, so the call only clears the field and removes
        // nothing.
        removeFloatWindow();
        floatView = view;
        wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wmlp = new LayoutParams();
        // 设置窗口的类型
        wmlp.type = LayoutParams.TYPE_PHONE;
        // 设置窗口的效果
        wmlp.format = PixelFormat.RGBA_8888;
        // 设置窗口行为方式
        wmlp.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置对齐
        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
        // 设置宽高
        wmlp.width = LayoutParams.WRAP_CONTENT;
        wmlp.height = LayoutParams.WRAP_CONTENT;
        // TYPE_PHONE overlays need the platform's draw-over-other-apps permission, and addView
        // fails without it.
        wm.addView(floatView, wmlp);
        hideFloatWindow();
    }

    /**
     * 移除浮动窗口
     */
    public void removeFloatWindow() {
        if (floatView != null) {
            wm.removeViewImmediate(floatView);
        }
        floatView = null;
    }

    /**
     * 显示浮动窗口
     */
    public void showFloatWindow(View v) {
        if (floatView != null) {
            if (v != null) {
                wmlp.x = v.getLeft();
                // Sets the overlay's top to the anchor's bottom plus the overlay's own height. For
                // example, an anchor bottom of 200 and a height of 40 give y = 240. getLeft and
                // getBottom are measured relative to the anchor's parent.
                wmlp.y = v.getBottom() + floatView.getHeight();
                wm.updateViewLayout(floatView, wmlp);
            }
            floatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏浮动窗口
     */
    public void hideFloatWindow() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    /**
     * 正在显示
     */
    public boolean isShowing() {
        if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
            // isShown also requires the view to be attached and every ancestor to be visible.
            return floatView.isShown();
        }
        return false;
    }
}
