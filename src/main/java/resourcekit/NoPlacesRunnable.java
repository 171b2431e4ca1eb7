package resourcekit;

import android.graphics.Color;

import com.torrenia.mobility.levmobility.GotoPlaceTask;

/**
 * Posted when the group has no places: the place radio is greyed and labelled instead of being
 * filled with place rows, as the journey dialog does.
 */
public class NoPlacesRunnable implements Runnable {
    public final GotoPlaceTask owner;

    public NoPlacesRunnable(GotoPlaceTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.placeListPanel.removeAllViewsInLayout();
        owner.placeRadio.setText("No places added to 'My Group'");
        owner.placeRadio.setTextColor(Color.GRAY);
    }
}
