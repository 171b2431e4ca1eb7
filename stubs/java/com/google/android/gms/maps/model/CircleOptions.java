// Stands in for Google Maps' com.google.android.gms.maps.model.CircleOptions: what a new circle
// is made from.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }
}
