/*
 * Reads the elevation overlay theme settings once from the context: whether the overlay is on, its
 * color and the surface color, passing false and 0 as the defaults. It also keeps the display
 * density.
 */
package app.colorHelper;

import android.content.Context;

import com.torrenia.mobility.trustedelderlycare.R;

import app.attrs.AttributeResolver;
import compat.ColorResolver;

public class ElevationOverlayConfig {
  public final boolean elevationOverlayEnabled;
  public final int elevationOverlayColor;
  public final int surfaceColor;

  public final float displayDensity;

  public ElevationOverlayConfig(Context context) {
    elevationOverlayEnabled =
        AttributeResolver.resolveBoolean(context, R.attr.elevationOverlayEnabled, false /* defaultValue */);
    elevationOverlayColor =
        ColorResolver.getColor(context, R.attr.elevationOverlayColor, 0 /* defaultValue */);
    surfaceColor = ColorResolver.getColor(context, R.attr.colorSurface, 0 /* defaultValue */);
    displayDensity = context.getResources().getDisplayMetrics().density;
  }
}
