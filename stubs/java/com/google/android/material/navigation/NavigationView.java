// Stands in for Material's com.google.android.material.navigation.NavigationView: a scrolling
// panel whose child (given in the layout) is its header view. It shows no menu, so its item
// listener is kept but never called.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

public class NavigationView extends ScrollView {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private OnNavigationItemSelectedListener mListener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            // The panel is opaque, in the theme's background colour.
            TypedArray theme = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
            setBackgroundColor(theme.getColor(0, Color.WHITE));
            theme.recycle();
        }
    }

    public View getHeaderView(int index) {
        return getChildAt(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }
}
