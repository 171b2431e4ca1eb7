package helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.StoryFilterMemberDialog;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Posted when the group has no members to filter the story by: the member list is emptied and the
 * dialog says so.
 */
public class NoMembersRunnable implements Runnable {
    public final StoryFilterMemberDialog owner;

    public NoMembersRunnable(StoryFilterMemberDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.memberListLayout.removeAllViewsInLayout();
        owner.errorText.setText(owner.resources.getString(R.string.toast_no_members));
        owner.errorText.setVisibility(View.VISIBLE);
    }
}
