package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Main;

/**
 * The right-hand page arrow: moves the pager one page on. setCurrentPage keeps the page within the
 * pager's range.
 */
public class NextPageClickListener implements View.OnClickListener {
    private final LevActivity_Main activity;

    public NextPageClickListener(LevActivity_Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setCurrentPage(activity.currentPage + 1);
    }
}
