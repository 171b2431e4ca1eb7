package com.torrenia.mobility.levmobility;

import android.graphics.Bitmap;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.torrenia.mobility.trustedelderlycare.R;

import com.google.maps.android.ui.IconGenerator;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Runnable that puts one marker for a geocoded address on the map fragment's map and recentres the
 * map there. Any exception is logged under logTag and not rethrown.
 */
public class MapAddressMarkerTask implements Runnable {
    // Parameters passed by constructor
    public final LevActivityFrag_Map mapFragment;
    public final Address address;
    public final String logTag;
    public final String iconName;

    /**
     * Constructor
     */
    public MapAddressMarkerTask(LevActivityFrag_Map parentFragment, Address theAddress,
                String p_logTag, String p_iconName) {
        super();

        // Save the fragment instance variables
        mapFragment = parentFragment;

        // Save the address and the strings
        address = theAddress;
        logTag = p_logTag;
        iconName = p_iconName;
    }

    @Override
    public void run() {
        try {
            // Generate the new marker.
            // The marker icon factory provides the bitmap that will show on the map.
            // Set the rotation/style properties of the icon factory
            IconGenerator myBitmapFactory = new IconGenerator(
                    mapFragment.mapView.getContext());
            // The frame is turned 90 degrees and the content -90. Change the two together.
            myBitmapFactory.setRotation(90);
            myBitmapFactory.setContentRotation(-90);
            myBitmapFactory.setStyle(4);

            // Copy the location of the address to the global map center
            if (address != null) {
                // With a null address the previous mapCenter is kept, and the marker goes there.
                mapFragment.mapCenter =
                        new LatLng(address.getLatitude(), address.getLongitude());
            }
            // Fix the marker at the mapCenter coords
            MarkerOptions myNewMarkerOptions = new MarkerOptions();
            myNewMarkerOptions.position(mapFragment.mapCenter);
            // Drivers who do not own the current group get no snippet, so the marker shows no
            // add-place prompt.
            if ((mapFragment.app.isDriverApp) && (!mapFragment.app.mainActivity.currentGroup.isOwner))
                myNewMarkerOptions.snippet = null;
            else
                myNewMarkerOptions.snippet = " " + mapFragment.resources.getString(R.string.map_click_to_add_place_here);
            myNewMarkerOptions.title = (address != null) ? address.getAddressLine(0) : null;
            float alpha = 0.8f;
            myNewMarkerOptions.alpha = alpha;
            // create the bitmap icon from the icon name
            Bitmap bitmap = myBitmapFactory.makeIcon(iconName);
            myNewMarkerOptions.icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            // The marker anchor comes from the icon factory. The info window below is fixed at the
            // icon's centre, 0.5 by 0.5.
            float w = myBitmapFactory.getAnchorU();
            float h = myBitmapFactory.getAnchorV();
            myNewMarkerOptions.anchorU = w;
            myNewMarkerOptions.anchorV = h;
            myNewMarkerOptions.infoWindowAnchorU = 0.5f;
            myNewMarkerOptions.infoWindowAnchorV = 0.5f;
            myNewMarkerOptions.alpha += LevActivityFrag_Map.getPinOffset(mapFragment, 6);
            // The marker is added before recentring, so gotoMapCenterLocation moves to the same
            // mapCenter the marker uses.
            mapFragment.googleMap.addMarker(myNewMarkerOptions);
            // move the map to the map center
            mapFragment.gotoMapCenterLocation();
            mapFragment.mapView.invalidate();
        } catch (Exception e) {
            mapFragment.app.logError(logTag, e, null);
        }
    }
}
