package com.torrenia.mobility.levmobility;

/**
 * Reads the place passed to the goto dialog again from the local place table, so the dialog shows
 * its stored name, address and contact, then renders the place fields.
 */
public class GotoPlaceLocalRunnable implements Runnable {
    public final GotoPlaceDialog owner;
    public final String logTag;

    public GotoPlaceLocalRunnable(GotoPlaceDialog owner, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            // A place no longer stored locally keeps the row the dialog was opened with.
            DatabaseHelper.PlaceTable.PlaceRow stored = owner.app.database.placeTable.findPlace(owner.group.groupId, owner.place.id);
            if (stored != null) owner.place = stored;
            owner.renderSelectGotoPlaceFields();
        } catch (Exception ex) {
            owner.app.logError(logTag, ex, null);
        }
    }
}
