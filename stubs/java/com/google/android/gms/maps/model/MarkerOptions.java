// Stands in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: what a new marker
// is made from. Callers set the values directly; the anchors are fractions of the icon (0,0 its
// top left), by default the bottom centre for the marker and the top centre for its info window.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public float alpha = 1.0f;
    public float anchorU = 0.5f;
    public float anchorV = 1.0f;
    public float infoWindowAnchorU = 0.5f;
    public float infoWindowAnchorV = 0.0f;
    public boolean visible = true;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        this.position = latlng;
        return this;
    }
}
