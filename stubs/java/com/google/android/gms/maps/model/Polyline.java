// Stands in for Google Maps' com.google.android.gms.maps.model.Polyline: a line through points on
// a GoogleMap, keeping its points and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final ArrayList<LatLng> mPoints;
    private final int mColor;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.points);
        mColor = options.color;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(mPoints);
    }

    public int getColor() {
        return mColor;
    }
}
