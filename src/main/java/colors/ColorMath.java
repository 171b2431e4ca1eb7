package colors;

import androidx.core.graphics.ColorUtils;

/**
 * Small colour sums for the HSL colour pickers.
 */
public final class ColorMath
{
    private ColorMath() {}

    public static float clamp(float value, float min, float max)
    {
        return value < min ? min : (value > max ? max : value);
    }

    /** hsl is {hue 0..360, saturation 0..1, lightness 0..1}; the result is an opaque ARGB colour. */
    public static int hslToColor(float[] hsl)
    {
        return ColorUtils.HSLToColor(hsl);
    }
}
