/*
 * Forwards a click from any view to the search dialog's place-search handler, ignoring which view
 * was clicked.
 */
package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.SearchPlaceDialog;

public class ActionClickListener implements View.OnClickListener {
    private final SearchPlaceDialog target;

    public ActionClickListener(SearchPlaceDialog target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.onEnterSearchPlaceClick();
    }
}
