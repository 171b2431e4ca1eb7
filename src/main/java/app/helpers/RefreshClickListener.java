package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupLinkDetailDialog;

/**
 * Any click calls refresh() on the owning dialog's dialogHost.
 */
public class RefreshClickListener implements View.OnClickListener {
  public final GroupLinkDetailDialog owner;

    @Override
    public void onClick(View v) {
        owner.dialogHost.refresh();
    }

    public RefreshClickListener(GroupLinkDetailDialog groupLinkDialog) {
        this.owner = groupLinkDialog;

    }
}
