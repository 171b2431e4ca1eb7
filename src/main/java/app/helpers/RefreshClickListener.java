package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupLinkDialog;

/**
 * Any click calls refresh() on the owning dialog's dialogHost.
 */
public class RefreshClickListener implements View.OnClickListener {
  public final GroupLinkDialog owner;

    @Override
    public void onClick(View v) {
        owner.dialogHost.refresh();
    }

    public RefreshClickListener(GroupLinkDialog groupLinkDialog) {
        this.owner = groupLinkDialog;

    }
}
