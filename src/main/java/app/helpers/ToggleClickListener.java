/*
 * Passes the clicked toggle button to the app's toggle handler. The view must be a ToggleButton,
 * or the cast throws ClassCastException.
 */
package app.helpers;

import android.view.View;
import android.widget.ToggleButton;

import com.torrenia.mobility.levmobility.SearchPlaceDialog;

public class ToggleClickListener implements View.OnClickListener {
    private final SearchPlaceDialog target;

    public ToggleClickListener(SearchPlaceDialog target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        ToggleButton b = (ToggleButton) v;
        target.app.onToggleClicked(b);
    }
}
