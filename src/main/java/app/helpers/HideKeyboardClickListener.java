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
        // toggleSoftInput flips the keyboard, so it is skipped when the input manager reports no
        // active input.
        if (imm.isActive())
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // The error text is hidden whether or not the keyboard was toggled.
        target.errorText.setVisibility(View.GONE);
    }
}
