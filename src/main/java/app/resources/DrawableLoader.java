package app.resources;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads a drawable resource for a theme (null for none), as ResourcesCompat does. The three names
 * are the ones the callers use.
 */
public final class DrawableLoader
{
    private DrawableLoader() {}

    public static Drawable load(Resources resources, int id, Resources.Theme theme)
    {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }

    public static Drawable loadDrawable(Resources resources, int id, Resources.Theme theme)
    {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }

    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme)
    {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }
}
