/*
 * Runnable that refreshes a group fragment's places selection, then selects its home place,
 * logging any exception under the given tag.
 */
package com.torrenia.mobility.levmobility;

public class RedrawGroupRunnable implements Runnable {
    public final TabPageGroupFragment mapFragment;
    public final String logTag;

    public RedrawGroupRunnable(TabPageGroupFragment mapFragment, String tag) {
        this.mapFragment = mapFragment;
        this.logTag = tag;

    }

    @Override
    public void run() {
        try {
            // Read on each run, so the header's current places section is used.
            GroupSectionRenderer.GroupPlacesSection placesController = mapFragment.groupHeader.placesSection;

            placesController.refreshSelection();

            placesController.selectPlace(placesController.homePlaceId);

        } catch (Exception ex) { mapFragment.app.logException(logTag + "vroot.post.run requestRedrawGroupDevices: ", ex, null); }
    }

}
