// Stands in for Google Maps' com.google.android.gms.maps.GoogleMap: no map is rendered; the map
// keeps the markers, circles and polylines added to it, its camera position and its listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final ArrayList<Circle> mCircles = new ArrayList<>();
    private final ArrayList<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0d, 0d), 2f);
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraIdleListener mOnCameraIdleListener;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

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

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and polyline. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
    }

    /** Moves the camera at once; the camera-idle listener is told when it has stopped. */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.position;
        if (mOnCameraIdleListener != null) mOnCameraIdleListener.onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** The circles added so far, oldest first. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }

    /** The polylines added so far, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }
}
