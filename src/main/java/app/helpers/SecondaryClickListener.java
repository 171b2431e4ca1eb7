package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.SearchPlaceDialog;

/**
 * Clears the dialog's result rows. The clicked view is ignored.
 */
public class SecondaryClickListener implements View.OnClickListener {
    private final SearchPlaceDialog target;

    public SecondaryClickListener(SearchPlaceDialog target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.resultsLayout.removeAllViewsInLayout();
    }
}
