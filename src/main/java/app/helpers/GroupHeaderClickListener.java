/*
 * Shows or hides the colour-group detail panel when its header is tapped, and logs the tap as a
 * user action before changing visibility.
 */
package app.helpers;

import android.view.View;

import app.database.AppLogger;
import com.torrenia.mobility.levmobility.SelectColourDialog;
import com.torrenia.mobility.trustedelderlycare.R;

public class GroupHeaderClickListener implements View.OnClickListener {
    private final SelectColourDialog owner;
    private final String tag;

    public GroupHeaderClickListener(SelectColourDialog owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        // Only VISIBLE counts as shown, so an INVISIBLE or GONE panel is made visible. For
        // example, a visible panel logs "pressed txtGroupColoursHeader HIDE" and then becomes
        // GONE.
        boolean hide = owner.groupColoursDetail.getVisibility() == View.VISIBLE;

        String actionName = "pressed txtGroupColoursHeader" + (hide ? " HIDE" : " SHOW");
        owner.app.logUserAction(
                tag,
                actionName,
                AppLogger.TYPE_USER_ACTION,
                R.id.txtGroupColoursHeader);

        owner.groupColoursDetail.setVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
