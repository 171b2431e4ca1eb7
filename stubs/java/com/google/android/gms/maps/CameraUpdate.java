// Stands in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move, made by
// CameraUpdateFactory and handed to GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    /** Where the camera points after the move. */
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
