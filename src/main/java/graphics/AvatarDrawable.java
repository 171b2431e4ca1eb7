package graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.DrawableWrapper;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * The round avatar or icon of a member, place or group: a bitmap drawn with rounded corners.
 * ImageHelper makes every one of them (roundBitmap, getCircleImage) and sets the corner radius.
 */
public class AvatarDrawable extends DrawableWrapper
{
    private final RoundedBitmapDrawable rounded;

    public AvatarDrawable(Resources resources, Bitmap bitmap)
    {
        this(RoundedBitmapDrawableFactory.create(resources, bitmap));
    }

    private AvatarDrawable(RoundedBitmapDrawable rounded)
    {
        super(rounded);
        this.rounded = rounded;
    }

    /** The bitmap as it was given, without the rounding. */
    public Bitmap getBitmap()
    {
        return rounded.getBitmap();
    }

    public void setCornerRadius(float cornerRadius)
    {
        rounded.setCornerRadius(cornerRadius);
    }

    /**
     * Draws the avatar, rounded corners included, into a new bitmap of its own size, for views
     * that take bitmaps only (notification RemoteViews). Null when there is no bitmap.
     */
    public Bitmap toBitmap()
    {
        Bitmap source = getBitmap();
        if (source == null) return null;
        int width = getIntrinsicWidth() > 0 ? getIntrinsicWidth() : source.getWidth();
        int height = getIntrinsicHeight() > 0 ? getIntrinsicHeight() : source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        android.graphics.Rect oldBounds = copyBounds();
        setBounds(0, 0, width, height);
        draw(canvas);
        setBounds(oldBounds);
        return result;
    }
}
