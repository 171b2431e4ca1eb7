package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.SearchPlaceDialog;

public class DismissClickListener2 implements View.OnClickListener {
    private final SearchPlaceDialog target;

    public DismissClickListener2(SearchPlaceDialog target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.modeToggle.setChecked(false);
        target.errorText.setVisibility(View.GONE);
        // The toggle is unchecked and the error hidden before the click is simulated on the host's
        // search button.
        target.dialogHost.positiveButton.performClick();
    }
}
