package helpers;

import android.view.LayoutInflater;
import android.view.View;

import com.torrenia.mobility.levmobility.SelectMemberDialog;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Posted when the selected group has no members to list: the list is emptied, the location row
 * is added as the row loader would outside route mode, and the dialog says there are no members.
 */
public class EmptyMemberRunnable implements Runnable {
    public final SelectMemberDialog owner;

    public EmptyMemberRunnable(SelectMemberDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.inflater = LayoutInflater.from(owner.context);
        owner.llListMembers.removeAllViewsInLayout();
        if (!owner.showRoute) owner.renderMember(null, null);
        owner.txtError.setText(owner.res.getString(R.string.toast_no_members));
        owner.txtError.setVisibility(View.VISIBLE);
    }
}
