package com.torrenia.mobility.levmobility;

import android.view.View;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Click handler of the tbPlaceStory ToggleButton.
 *
 * It unchecks the button, copies the selected place into the
 * story section's place filter and then opens the story section.
 */
public class PlaceStoryClickListener implements View.OnClickListener {
    public final String tag;
    public final GroupSectionRenderer.GroupPlacesSection section;

    @Override
    public void onClick(View v) {
        section.renderer.app.logEvent(tag, "pressed tbPlaceStory",
                AppLogger.PRESS, R.id.tbPlaceStory);
        // uncheck the button
        ((ToggleButton) v).setChecked(false);
        // set place filter
        section.renderer.storySection.placeFilterId =
                section.selectedItem.id;
        section.renderer.storySection.placeFilterName =
                section.selectedItem.name;
        section.renderer.storySection.placeFilterLabel2 =
                section.selectedItem.label;
        // show story for the selected place
        section.renderer.rootView.post(new PlaceStoryRunnable(this));
    }

    public PlaceStoryClickListener(GroupSectionRenderer.GroupPlacesSection section, GroupSectionRenderer renderer, String tag) {
        this.section = section;
        this.tag = tag;
    }
}
