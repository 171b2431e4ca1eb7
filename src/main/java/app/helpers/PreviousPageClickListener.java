/*
 * Steps the main activity back one page per click by passing the current page minus one to
 * setCurrentPage, so page 3 becomes page 2.
 */
package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Main;

public class PreviousPageClickListener implements View.OnClickListener {
    private final LevActivity_Main activity;

    public PreviousPageClickListener(LevActivity_Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setCurrentPage(activity.currentPage - 1);
    }
}
