// Stand-in for the support library's SwipeRefreshLayout (android.support.v4.widget.SwipeRefreshLayout), on android.widget.FrameLayout with a ProgressBar as indicator.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener { void onRefresh(); }

    private final ProgressBar indicator;
    private final int touchSlop, threshold;
    private OnRefreshListener listener;
    private boolean refreshing, pulling;
    private float downX, downY;

    public SwipeRefreshLayout(Context context) { this(context, null); }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = Math.round(64 * getResources().getDisplayMetrics().density);
        indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        indicator.setIndeterminate(true);
        indicator.setVisibility(View.GONE);
    }

    // Added after the inflated child, so it draws over it.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addIndicator();
    }

    private void addIndicator() {
        if (indicator.getParent() != null) return;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = threshold / 4;
        addView(indicator, lp);
    }

    public void setOnRefreshListener(OnRefreshListener listener) { this.listener = listener; }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) addIndicator();
        indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    // isRefreshing
    public boolean b() { return refreshing; }

    /**
     * Only the first colour tints this indicator, whereas the library's spinner cycles through all
     * the given colours.
     */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) indicator.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
    }

    private View child() {
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) != indicator) return getChildAt(i);
        return null;
    }

    private boolean canPull() {
        View child = child();
        return isEnabled() && !refreshing && child != null && !child.canScrollVertically(-1);
    }

    // A finger going down notes where; moving down past the touch slop, more down than sideways, it starts a pull.
    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            pulling = false;
            return;
        }
        float dx = Math.abs(ev.getX() - downX), dy = ev.getY() - downY;
        if (!pulling && dy > touchSlop && dy > dx && canPull()) pulling = true;
    }

    private void release(MotionEvent ev) {
        boolean refresh = pulling && ev.getY() - downY > threshold && canPull();
        pulling = false;
        // Nothing is shown while the finger pulls. The indicator appears only once the pull is
        // released past the threshold, whereas the library's spinner follows the finger.
        if (refresh) {
            setRefreshing(true);
            if (listener != null) listener.onRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                track(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                track(ev);
                return canPull();
            case MotionEvent.ACTION_MOVE:
                track(ev);
                return true;
            case MotionEvent.ACTION_UP:
                release(ev);
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
