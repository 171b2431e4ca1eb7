// Stands in for androidx.viewpager.widget.ViewPager: lays its adapter's pages side by side, one
// page wide each, shows the current one, follows horizontal swipes and settles on the nearest page
// (or the next one on a fling), and reports to its OnPageChangeListeners.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int MIN_FLING_DISTANCE = 25; // dp

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** Made when the first listener is added; null until then. */
    public List<OnPageChangeListener> mOnPageChangeListeners;

    private PagerAdapter mAdapter;
    private final ArrayList<Object> mItems = new ArrayList<>();
    private int mCurItem;
    private int mScrollState = SCROLL_STATE_IDLE;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final int mFlingDistance;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;

    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                pageScrolled(mScroller.getCurrX());
            }
            if (mScroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postOnAnimation(this);
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_FLING_DISTANCE * context.getResources().getDisplayMetrics().density);
    }

    /** Adds every page of the adapter and shows the first. */
    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, i, mItems.get(i));
            }
            mItems.clear();
        }
        mScroller.abortAnimation();
        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                mItems.add(adapter.instantiateItem(this, i));
            }
        }
        requestLayout();
    }

    /** Scrolls smoothly to the page; listeners hear onPageSelected when the page changes. */
    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, true, 0);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, int velocity) {
        if (mAdapter == null || mItems.isEmpty()) return;
        if (item < 0) item = 0;
        if (item >= mItems.size()) item = mItems.size() - 1;
        final boolean changed = mCurItem != item;
        mCurItem = item;
        if (changed) {
            dispatchOnPageSelected(item);
        }
        final int destX = item * getPageWidth();
        if (smoothScroll && getWidth() > 0) {
            smoothScrollTo(destX, velocity);
        } else {
            mScroller.abortAnimation();
            scrollTo(destX, 0);
            pageScrolled(destX);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void smoothScrollTo(int x, int velocity) {
        final int sx = getScrollX();
        final int dx = x - sx;
        if (dx == 0) {
            mScroller.abortAnimation();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs((float) dx / velocity));
        } else {
            duration = (int) ((Math.abs((float) dx) / getPageWidth() + 1) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        mScroller.abortAnimation();
        mScroller.startScroll(sx, 0, dx, 0, duration);
        setScrollState(SCROLL_STATE_SETTLING);
        removeCallbacks(mSettleRunnable);
        postOnAnimation(mSettleRunnable);
    }

    private int getPageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void setScrollState(int newState) {
        if (mScrollState == newState) return;
        mScrollState = newState;
        if (mOnPageChangeListeners != null) {
            for (int i = 0; i < mOnPageChangeListeners.size(); i++) {
                mOnPageChangeListeners.get(i).onPageScrollStateChanged(newState);
            }
        }
    }

    private void dispatchOnPageSelected(int position) {
        if (mOnPageChangeListeners != null) {
            for (int i = 0; i < mOnPageChangeListeners.size(); i++) {
                mOnPageChangeListeners.get(i).onPageSelected(position);
            }
        }
    }

    private void pageScrolled(int xpos) {
        final int width = getPageWidth();
        if (width <= 0 || mOnPageChangeListeners == null) return;
        final int position = xpos / width;
        final int offsetPixels = xpos - position * width;
        final float offset = (float) offsetPixels / width;
        for (int i = 0; i < mOnPageChangeListeners.size(); i++) {
            mOnPageChangeListeners.get(i).onPageScrolled(position, offset, offsetPixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(childHeight, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getPageWidth();
        final int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            final int position = positionOf(child);
            if (position < 0) continue;
            final int left = getPaddingLeft() + position * width;
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + height);
        }
        if (mScrollState == SCROLL_STATE_IDLE) {
            scrollTo(mCurItem * width, 0);
        }
    }

    private int positionOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.get(i))) return i;
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            resetTouch();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) return true;
            if (mIsUnableToDrag) return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = mInitialMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                mIsUnableToDrag = false;
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // Catch the settling page under the finger.
                    mScroller.abortAnimation();
                    mIsBeingDragged = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else {
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev.getX(), ev.getY());
                break;
        }
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mItems.isEmpty()) return false;
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mLastMotionX = mInitialMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(ev.getX(), ev.getY());
                }
                if (mIsBeingDragged) {
                    performDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int velocity = (int) mVelocityTracker.getXVelocity();
                    final int width = getPageWidth();
                    final int scrollX = getScrollX();
                    final int currentPage = width > 0 ? scrollX / width : mCurItem;
                    final float pageOffset = width > 0 ? (float) (scrollX - currentPage * width) / width : 0f;
                    final int totalDelta = (int) (ev.getX() - mInitialMotionX);
                    int nextPage;
                    if (Math.abs(totalDelta) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
                        nextPage = velocity > 0 ? currentPage : currentPage + 1;
                    } else {
                        nextPage = currentPage + (pageOffset >= 0.5f ? 1 : 0);
                    }
                    setCurrentItemInternal(nextPage, true, velocity);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    setCurrentItemInternal(mCurItem, true, 0);
                }
                resetTouch();
                break;
        }
        return true;
    }

    private void checkStartDrag(float x, float y) {
        final float dx = x - mLastMotionX;
        final float xDiff = Math.abs(x - mInitialMotionX);
        final float yDiff = Math.abs(y - mInitialMotionY);
        if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) y)) {
            // A child that scrolls sideways gets the swipe.
            mLastMotionX = x;
            mIsUnableToDrag = true;
            return;
        }
        if (xDiff > mTouchSlop && xDiff * 0.5f > yDiff) {
            mIsBeingDragged = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(SCROLL_STATE_DRAGGING);
            mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop;
        } else if (yDiff > mTouchSlop) {
            mIsUnableToDrag = true;
        }
    }

    private void performDrag(float x) {
        final float deltaX = mLastMotionX - x;
        mLastMotionX = x;
        final int width = getPageWidth();
        final int maxScroll = Math.max(0, (mItems.size() - 1) * width);
        int scrollX = (int) (getScrollX() + deltaX);
        if (scrollX < 0) scrollX = 0;
        if (scrollX > maxScroll) scrollX = maxScroll;
        scrollTo(scrollX, 0);
        pageScrolled(scrollX);
    }

    private boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void resetTouch() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
