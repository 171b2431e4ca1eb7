// Stands in for Google Maps' com.google.android.gms.maps.MapView: a view that draws a plain
// background in place of map tiles and holds one GoogleMap, handed to getMapAsync's callback.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE5E3DF;

    private final GoogleMap mMap = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    // The lifecycle calls that a map view is handed: the stand-in loads no tiles, so there is
    // nothing to start, stop or release.
    public void onCreate(android.os.Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** The callback runs later on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
