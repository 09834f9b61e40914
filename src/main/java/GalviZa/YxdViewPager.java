/*
 * A ViewPager whose swipe handling can be switched off, plus an adapter that pages over a fixed
 * list of prebuilt views. The adapter adds and removes those same view objects on the pager and
 * returns each view as its page key, so isViewFromObject matches by identity.
 */
package GalviZa;

import android.app.ActivityGroup;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class YxdViewPager extends ViewPager {
    public ActivityGroup owner;
    private boolean enabledSlide = true;

    public YxdViewPager(Context context) {
        super(context);
    }

    public YxdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, returning false never takes the gesture, so the pager does not start a
        // drag and child views keep their touches.
        if (this.enabledSlide) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setTouchIntercept(boolean pin) {
        this.enabledSlide = pin;
    }

    public static class YxdPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public YxdPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        public int getCount() {
            // A null list counts as empty, giving zero pages.
            if (this.mListViews == null) {
                return 0;
            }
            return this.mListViews.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(this.mListViews.get(position));
        }

        public void finishUpdate(View container) {
        }

        public Object instantiateItem(View container, int position) {
            if (this.mListViews == null) {
                return null;
            }
            ((ViewPager) container).addView(this.mListViews.get(position), 0);
            return this.mListViews.get(position);
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {
        }
    }
}
