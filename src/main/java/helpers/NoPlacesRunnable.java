package helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.StoryFilterMemberDialog;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Posted when the group has no places to filter the story by: the places grid is emptied and the
 * dialog asks for places to be added.
 */
public class NoPlacesRunnable implements Runnable {
    public final StoryFilterMemberDialog owner;

    public NoPlacesRunnable(StoryFilterMemberDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.placesGrid.removeAllViewsInLayout();
        owner.errorText.setText(owner.resources.getString(R.string.places_add_some_places));
        owner.errorText.setVisibility(View.VISIBLE);
    }
}
