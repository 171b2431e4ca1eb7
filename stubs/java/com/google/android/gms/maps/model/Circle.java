// Stands in for Google Maps' com.google.android.gms.maps.model.Circle: a circle on a GoogleMap,
// keeping its centre, radius and visibility. Its delegate a is the map-side object the circle's
// calls go through (Z(boolean) sets visibility).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class Circle {

    public interface Delegate {
        void Z(boolean visible) throws RemoteException;
    }

    public final Delegate a;

    private final LatLng mCenter;
    private final double mRadius;
    private boolean mVisible = true;

    public Circle(CircleOptions options) {
        mCenter = options.center;
        mRadius = options.radius;
        a = new Delegate() {
            @Override
            public void Z(boolean visible) {
                setVisible(visible);
            }
        };
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
