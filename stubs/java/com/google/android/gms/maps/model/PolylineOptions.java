// Stands in for Google Maps' com.google.android.gms.maps.model.PolylineOptions: what a new
// polyline is made from: its points in order and its colour (ARGB).
package com.google.android.gms.maps.model;

import java.util.ArrayList;

public final class PolylineOptions {

    final ArrayList<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
