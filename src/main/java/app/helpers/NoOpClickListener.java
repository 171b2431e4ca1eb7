package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupLinkDialog;

/**
 * Consumes clicks without any action; owner is only stored.
 */
public class NoOpClickListener implements View.OnClickListener {
  public final GroupLinkDialog owner;

    @Override
    public void onClick(View v) {
    }

    public NoOpClickListener(GroupLinkDialog groupLinkDialog) {
        this.owner = groupLinkDialog;

    }
}
