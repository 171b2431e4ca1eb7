/*
 * Binds the GotoPlaceDialog's current place to its toggle. It resets the place's order to 0, shows
 * its name in every toggle state and checks the toggle. It then links the place, toggle and layout
 * through view tags and re-renders the place fields. Errors, including a null place, are logged
 * with errorTag.
 */
package com.torrenia.mobility.levmobility;

public class ToggleBindRunnable implements Runnable {
    public final GotoPlaceDialog holder;
    public final String errorTag;

    @Override
    public void run() {
        DatabaseHelper.PlaceTable.PlaceRow gPlace = holder.place;
        try {
            holder.place = gPlace;
            gPlace.order = 0;
            holder.placeToggle.setText(gPlace.name);
            holder.placeToggle.setTextOn(gPlace.name);
            holder.placeToggle.setTextOff(gPlace.name);
            holder.placeToggle.setChecked(true);
            holder.placeToggle.setTag(gPlace);
            holder.placeLayout.setTag(holder.placeToggle);
            holder.renderSelectGotoPlaceFields();
        } catch (Exception e) {holder.app.logError(errorTag, e, null);}
    }

    public ToggleBindRunnable(final GotoPlaceDialog owner, String errorTag) {
        holder = owner;
        this.errorTag = errorTag;
    }
}
