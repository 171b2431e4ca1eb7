/*
 * Walks the first count place items of the map fragment and puts each marker and its circle into a
 * selected or unselected state, then invalidates the map view so the change is drawn. With no
 * place picked in showPlace, an item is selected when its timestamp lies strictly between lowBound
 * and highBound. With a place picked, only the item whose id matches it is selected. Any
 * exception, including a wrapped RemoteException, is logged with tag and ends the loop, leaving
 * later items as they were.
 */
package com.torrenia.mobility.levmobility;

import android.os.RemoteException;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public class MarkerUpdateRunnable implements Runnable {
    public final LevActivityFrag_Map map;
    public final int count, lowBound, highBound;
    public final String tag;

    @Override
    public void run() {
        try {
            boolean isSelected;
            for (int iPlace = 0; iPlace < count; iPlace++) {
                LevActivityFrag_Map.PlaceItem item = map.placeItems[iPlace];
                if (map.showPlace==null) {
                    // Both bounds are exclusive: with lowBound 100 and highBound 200, a timestamp
                    // of 100 or 200 is unselected, while 150 is selected.
                    if (item.place.timestamp>lowBound && item.place.timestamp<highBound) {
                        isSelected = true;
                    }
                    else {
                        isSelected = false;
                    }
                }
                else {
                    // Ids are compared as long values, so two distinct Long objects that hold the
                    // same id still match.
                    if (item.place.id.longValue() == map.showPlace.place.id.longValue()) {
                        isSelected = true;
                        if (map.editPlaceName != null) {
                            try {
                                item.marker.a.e();
                            } catch (RemoteException e) {
                                throw new RuntimeRemoteException(e);
                            }
                        }
                    }
                    else {
                        isSelected = false;
                    }
                }
                try {
                    item.marker.a.o(isSelected);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
                try {
                    item.circle.a.Z(isSelected);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            }
            map.mapView.invalidate();
        } catch(Exception e) {
            map.app.logError(tag, e, null);
        }
    } //run
    public MarkerUpdateRunnable(LevActivityFrag_Map map, final int count, final int lowBound, final int highBound, final String tag) {
        this.map = map;
        this.count = count;
        this.lowBound = lowBound;
        this.highBound = highBound;
        this.tag = tag;
    } //endof MarkerUpdateRunnable constructor
} // endof class MarkerUpdateRunnable
