// Stands in for androidx.viewpager.widget.PagerAdapter: what a ViewPager asks of its adapter.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /** Adds the page's view to container and returns the object that stands for the page. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
