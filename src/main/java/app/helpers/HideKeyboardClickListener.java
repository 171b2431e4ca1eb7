package app.helpers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torrenia.mobility.levmobility.SearchPlaceDialog;

public class HideKeyboardClickListener implements View.OnClickListener {
    private final com.torrenia.mobility.levmobility.SearchPlaceDialog target;

    public HideKeyboardClickListener(SearchPlaceDialog target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm =
                (InputMethodManager) target.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is only hidden, never shown, and this is skipped when the input manager
        // reports no active input.
        if (imm.isActive())
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // The error text is hidden whether or not the keyboard was hidden.
        target.errorText.setVisibility(View.GONE);
    }
}
