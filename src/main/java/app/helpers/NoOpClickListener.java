/*
 * Click listener that does nothing on click but keeps the group link dialog it was created for in
 * owner.
 */
package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupLinkDetailDialog;

public class NoOpClickListener implements View.OnClickListener {
  public final GroupLinkDetailDialog owner;

    @Override
    public void onClick(View v) {
    }

    public NoOpClickListener(GroupLinkDetailDialog groupLinkDialog) {
        this.owner = groupLinkDialog;

    }
}
