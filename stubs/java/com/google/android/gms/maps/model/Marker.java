// Stands in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on a GoogleMap,
// keeping its position, title, snippet, visibility and whether its info window shows (one info
// window per map at a time). Its delegate a is the map-side object the marker's calls go through
// (e() shows the info window, o(boolean) sets visibility).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    public interface Delegate {
        void e() throws RemoteException;

        void o(boolean visible) throws RemoteException;
    }

    public final Delegate a;

    private final GoogleMap mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private boolean mVisible;
    private boolean mInfoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mVisible = options.visible;
        a = new Delegate() {
            @Override
            public void e() {
                showInfoWindow();
            }

            @Override
            public void o(boolean visible) {
                setVisible(visible);
            }
        };
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** Hiding the marker also hides its info window. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) mInfoWindowShown = false;
    }

    /** Shows only for a visible marker with a title; another marker's info window closes. */
    public void showInfoWindow() {
        if (!mVisible || mTitle == null) return;
        for (Marker other : mMap.getMarkers()) {
            other.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
