package hue;

/**
 * Part of the RGB to HSL hue sum.
 */
public final class HueMath
{
    private HueMath() {}

    /**
     * The hue, in sixths of the circle, when the largest channel is not red: (a - b) / delta plus
     * the sector offset (2 for green, 4 for blue).
     */
    public static float hueSegment(float a, float b, float delta, float offset)
    {
        return (a - b) / delta + offset;
    }
}
