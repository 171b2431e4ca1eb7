package widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Interface for a Button widget whose button drawable can be tinted.
 */
public interface ButtonTintable {

    /**
     * Applies a tint to the button drawable.
     *
     * @param tint the tint to apply
     */
    void setSupportButtonTintList(ColorStateList tint);
    /**
     * Returns the tint applied to the button drawable, if specified.
     *
     * @return the tint applied to the button drawable
     */
    ColorStateList getSupportButtonTintList();

    /**
     * Specifies the blending mode used to apply the tint specified by
     * {@link #setSupportButtonTintList(ColorStateList)} to the button
     * drawable.
     *
     * @param tintMode the blending mode used to apply the tint
     */
    void setSupportButtonTintMode(PorterDuff.Mode tintMode);
}
