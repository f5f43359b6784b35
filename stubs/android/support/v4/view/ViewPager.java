// Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager), on android.view.ViewGroup: pages side by side, shown by scrolling.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.a.q;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ViewPager extends ViewGroup {
    // PageTransformer: transformPage(page, position)
    public interface g { void a(View page, float position); }

    private final int touchSlop;
    private q adapter;
    private g transformer;
    private boolean reverseDrawing;
    private int current, offscreenLimit = 1;
    private boolean[] built;
    private boolean dragging, fakeDragging;
    private float dragScroll, downX, downY, lastX;

    public ViewPager(Context context) { this(context, null); }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setAdapter(q adapter) {
        removeAllViews();
        this.adapter = adapter;
        current = 0;
        scrollTo(0, 0);
        if (adapter == null) return;
        int count = adapter.b();
        built = new boolean[count];
        for (int i = 0; i < count; i++) {
            FrameLayout page = new FrameLayout(getContext());
            // Clear of the small ids pages set by hand (IntroSlideFragment's colour buttons: 0 to 27)
            page.setId(View.generateViewId() + 0x10000);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        requestLayout();
    }

    // As the library's pager: pages are made once it is in a window, from its first measure on, as far as
    // offscreenLimit pages either side of the current one. Made pages are kept.
    private void populate() {
        if (adapter == null || getWindowToken() == null) return;
        for (int i = Math.max(0, current - offscreenLimit); i <= Math.min(built.length - 1, current + offscreenLimit); i++) {
            if (!built[i]) adapter.instantiateItem((ViewGroup) getChildAt(i), i);
            built[i] = true;
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = Math.max(1, limit);
        populate();
    }

    // setCurrentItem: jumps at once, also when smoothScroll is true.
    public void a(int item, boolean smoothScroll) {
        current = Math.max(0, Math.min(item, getChildCount() - 1));
        populate();
        scrollTo(current * getWidth(), 0);
    }

    public int getCurrentItem() { return current; }

    public void setPageTransformer(boolean reverseDrawingOrder, g transformer) {
        this.transformer = transformer;
        reverseDrawing = reverseDrawingOrder;
        setChildrenDrawingOrderEnabled(reverseDrawingOrder);
        applyTransformer();
        invalidate();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        return reverseDrawing ? childCount - 1 - drawingPosition : drawingPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec), h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        populate();
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(ws, hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(i * w, 0, i * w + w, h);
        if (!dragging) scrollTo(current * w, 0);
        applyTransformer();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyTransformer();
    }

    private void applyTransformer() {
        int w = getWidth();
        if (transformer == null || w == 0) return;
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            transformer.a(page, (page.getLeft() - getScrollX()) / (float) w);
        }
    }

    // Drag and settle, shared by touch and fake drag.
    private void startDrag() {
        dragging = true;
        dragScroll = getScrollX();
    }

    // A finger moving by dx pixels: positive dx moves towards the previous page.
    private void dragBy(float dx) {
        float max = Math.max(0, getChildCount() - 1) * getWidth();
        dragScroll = Math.max(0, Math.min(dragScroll - dx, max));
        scrollTo(Math.round(dragScroll), 0);
    }

    // Settles on the nearest page, turning a page once dragged past a third of the width away from the current one.
    private void endDrag(boolean turn) {
        dragging = false;
        int w = getWidth();
        int target = current;
        if (turn && w > 0) {
            float pos = getScrollX() / (float) w;
            target = pos > current ? (int) Math.floor(pos + 2f / 3) : (int) Math.ceil(pos - 2f / 3);
        }
        a(target, true);
    }

    // As the library's pager, touch handling takes no notice of isEnabled().
    private boolean canSwipe() { return !fakeDragging && getChildCount() > 0; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return false;
        follow(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (fakeDragging) return true;
        if (getChildCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragBy(ev.getX() - lastX);
                    endDrag(true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) endDrag(false);
                return true;
            default:
                follow(ev);
                return true;
        }
    }

    // A finger going down notes where; moving, it drags the pages once the move is horizontal.
    private void follow(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = x;
            downY = y;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (!dragging && isHorizontalDrag(x, y)) startDrag();
            if (dragging) {
                dragBy(x - lastX);
                lastX = x;
            }
        }
    }

    private boolean isHorizontalDrag(float x, float y) {
        float dx = Math.abs(x - downX), dy = Math.abs(y - downY);
        if (dx > touchSlop && dx > dy) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    public boolean beginFakeDrag() {
        if (dragging) return false;
        fakeDragging = true;
        startDrag();
        return true;
    }

    public void fakeDragBy(float xOffset) {
        if (!fakeDragging) throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        dragBy(xOffset);
    }

    public void endFakeDrag() {
        if (!fakeDragging) throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        fakeDragging = false;
        endDrag(true);
    }
}
