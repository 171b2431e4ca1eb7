package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupLinkDetailDialog;

/**
 * Any click dismisses the owning dialog's dialogHost, as the title row does in the other dialogs.
 */
public class RefreshClickListener implements View.OnClickListener {
  public final GroupLinkDetailDialog owner;

    @Override
    public void onClick(View v) {
        owner.dialogHost.dismiss();
    }

    public RefreshClickListener(GroupLinkDetailDialog groupLinkDialog) {
        this.owner = groupLinkDialog;

    }
}
