// Stands in for Google Maps' com.google.android.gms.maps.GoogleMap: no map is rendered; the map
// keeps the markers and circles added to it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final ArrayList<Circle> mCircles = new ArrayList<>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** The circles added so far, oldest first. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }
}
