// Stands in for androidx.drawerlayout.widget.DrawerLayout: a FrameLayout whose children with a
// start/end (left/right) layout_gravity are side panels. A panel slides in over the content when
// opened and out when closed, with the content dimmed while one shows; a touch on the content
// closes the open panels. The listener hears the slide, opened/closed and the state changes
// (STATE_SETTLING while a panel moves, STATE_IDLE when it stops).
package androidx.drawerlayout.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

public class DrawerLayout extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    private static final int SCRIM_COLOR = 0x99000000;
    private static final long SLIDE_DURATION = 250; // ms

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private DrawerListener mListener;
    private int mDrawerState = STATE_IDLE;
    /** How far each panel is in: 0 closed, 1 open. */
    private final HashMap<View, Float> mOffsets = new HashMap<>();
    private final HashMap<View, ValueAnimator> mAnimators = new HashMap<>();
    private final Paint mScrimPaint = new Paint();
    private boolean mClosingOnTouch;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Replaces the listener (null removes it). */
    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void openDrawer(View drawerView, boolean animate) {
        if (!isDrawerView(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        moveDrawer(drawerView, 1f, animate);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child)) {
                moveDrawer(child, 0f, true);
            }
        }
    }

    /** The panel placed on that side (Gravity.START, LEFT, END or RIGHT), or null. */
    public View findDrawerWithGravity(int gravity) {
        final int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (drawerSide(child) == side) return child;
        }
        return null;
    }

    public static String gravityToString(int gravity) {
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) return "LEFT";
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) return "RIGHT";
        return Integer.toHexString(gravity);
    }

    private int drawerSide(View child) {
        final int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        final int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return (side == Gravity.LEFT || side == Gravity.RIGHT) ? side : 0;
    }

    private boolean isDrawerView(View child) {
        return child != null && child.getParent() == this && drawerSide(child) != 0;
    }

    private float offsetOf(View drawer) {
        final Float offset = mOffsets.get(drawer);
        return offset == null ? 0f : offset;
    }

    private void moveDrawer(final View drawer, final float target, boolean animate) {
        final ValueAnimator running = mAnimators.remove(drawer);
        if (running != null) running.cancel();
        final float start = offsetOf(drawer);
        if (start == target) {
            updateDrawerState();
            return;
        }
        if (!animate) {
            setOffset(drawer, target);
            finishMove(drawer, target);
            updateDrawerState();
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(start, target);
        animator.setDuration((long) (SLIDE_DURATION * Math.abs(target - start)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset(drawer, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) return;
                mAnimators.remove(drawer);
                setOffset(drawer, target);
                finishMove(drawer, target);
                updateDrawerState();
            }
        });
        mAnimators.put(drawer, animator);
        updateDrawerState();
        animator.start();
    }

    private void setOffset(View drawer, float offset) {
        mOffsets.put(drawer, offset);
        applyOffset(drawer, offset);
        if (mListener != null) mListener.onDrawerSlide(drawer, offset);
        invalidate();
    }

    private void applyOffset(View drawer, float offset) {
        final int width = drawer.getWidth();
        final float hidden = (1f - offset) * width;
        drawer.setTranslationX(drawerSide(drawer) == Gravity.LEFT ? -hidden : hidden);
        drawer.setVisibility(offset > 0f ? VISIBLE : INVISIBLE);
    }

    private void finishMove(View drawer, float target) {
        if (mListener == null) return;
        if (target == 1f) mListener.onDrawerOpened(drawer);
        else mListener.onDrawerClosed(drawer);
    }

    private void updateDrawerState() {
        final int state = mAnimators.isEmpty() ? STATE_IDLE : STATE_SETTLING;
        if (state != mDrawerState) {
            mDrawerState = state;
            if (mListener != null) mListener.onDrawerStateChanged(state);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child)) applyOffset(child, offsetOf(child));
        }
    }

    private View openDrawerAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child) && offsetOf(child) > 0f) {
                final float childLeft = child.getLeft() + child.getTranslationX();
                if (x >= childLeft && x < childLeft + child.getWidth() && y >= child.getTop() && y < child.getBottom()) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean anyDrawerShown() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child) && offsetOf(child) > 0f) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mClosingOnTouch = anyDrawerShown() && openDrawerAt(ev.getX(), ev.getY()) == null;
        }
        return mClosingOnTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mClosingOnTouch) return super.onTouchEvent(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            closeDrawers();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mClosingOnTouch = false;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child)) {
            float scrim = 0f;
            for (int i = 0; i < getChildCount(); i++) {
                final View other = getChildAt(i);
                if (isDrawerView(other)) scrim = Math.max(scrim, offsetOf(other));
            }
            if (scrim > 0f) {
                final int baseAlpha = (SCRIM_COLOR & 0xff000000) >>> 24;
                mScrimPaint.setColor(((int) (baseAlpha * scrim) << 24) | (SCRIM_COLOR & 0xffffff));
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mScrimPaint);
            }
        }
        return result;
    }
}
