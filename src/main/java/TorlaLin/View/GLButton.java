/*
 * Button that runs caller-supplied Runnables on touch down, on touch up, on dragging above the
 * button and on dragging back. A single touch listener reads each event's action and Y coordinate.
 * A MoveOut flag links the outside and back-in callbacks, and each setter returns this for
 * chaining.
 */
package TorlaLin.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * 多点触发 Button
 */
public class GLButton extends Button {
    private OnTouchListener onTouchListener;
    private Runnable runnableDown = null;
    private Runnable runnableUp = null;
    private Runnable runnableOutside = null;
    private Runnable runnableIn = null;

    private boolean MoveOut = false; //是否外出


    public GLButton(Context context) {
        super(context);
        // Skipped in the layout editor preview, where the callbacks are not needed.
        if (!this.isInEditMode()) {
            initTouchListener();
            this.setOnTouchListener(onTouchListener);
        }
    }

    public GLButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            initTouchListener();
            this.setOnTouchListener(onTouchListener);
        }
    }

    public GLButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!this.isInEditMode()) {
            initTouchListener();
            this.setOnTouchListener(onTouchListener);
        }
    }

    private void initTouchListener() {
        // Returns false for every event, so the Button's own pressed state and click handling
        // still run after these callbacks.
        onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (runnableDown != null) {
                            runnableDown.run();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (runnableUp != null) {
                            runnableUp.run();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (runnableOutside != null) {
                            // Y is relative to the button's top, so this means more than 50 px
                            // above it. runnableOutside runs on every move event while the finger
                            // stays there, not just once.
                            if (event.getY() < -50) { //移到按键外
                                MoveOut = true;
                                runnableOutside.run();
                            }
                        }

                        // MoveOut is set only when runnableOutside exists, so runnableIn never
                        // fires without it.
                        if (runnableIn != null) {
                            if (MoveOut) {
                                // The gap between -50 and -10 keeps the callbacks from flapping.
                                // Dragging to -60 runs outside, dragging to -30 does nothing, and
                                // dragging to -5 runs in and clears MoveOut.
                                if (event.getY() > -10) { //回到按键内
                                    MoveOut = false;
                                    runnableIn.run();
                                }
                            }
                        }

                        break;

                }
                return false;
            }
        };
    }

    //region 对应 触发方法属性

    public GLButton setRunnableDown(Runnable runnable) {
        runnableDown = runnable;
        return this;
    }

    public GLButton setRunnableUp(Runnable runnableUp) {
        this.runnableUp = runnableUp;
        return this;
    }

    public GLButton setRunnableOutside(Runnable runnableOutside) {
        this.runnableOutside = runnableOutside;
        return this;
    }

    public GLButton setRunnableIn(Runnable runnableIn) {
        this.runnableIn = runnableIn;
        return this;
    }

    //endregion
}
