// Stands in for androidx.core.graphics.drawable.RoundedBitmapDrawable (AndroidX Core): a Drawable
// that draws its bitmap through a BitmapShader into a rectangle with rounded corners.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class RoundedBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader mBitmapShader;
    private final Matrix mShaderMatrix = new Matrix();
    private final RectF mDstRectF = new RectF();
    private final int mTargetDensity;
    private float mCornerRadius;

    RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        int density = DisplayMetrics.DENSITY_DEFAULT;
        if (res != null) {
            density = res.getDisplayMetrics().densityDpi;
        }
        mTargetDensity = density;
        mBitmap = bitmap;
        if (bitmap != null) {
            mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(mBitmapShader);
        } else {
            mBitmapShader = null;
        }
    }

    public final Bitmap getBitmap() {
        return mBitmap;
    }

    /** The radius is in the drawable's own pixels, the same units as its bounds. */
    public void setCornerRadius(float cornerRadius) {
        if (mCornerRadius == cornerRadius) return;
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) return;
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        mDstRectF.set(bounds);
        // The whole bitmap is stretched over the bounds.
        mShaderMatrix.setScale(mDstRectF.width() / mBitmap.getWidth(), mDstRectF.height() / mBitmap.getHeight());
        mShaderMatrix.postTranslate(mDstRectF.left, mDstRectF.top);
        mBitmapShader.setLocalMatrix(mShaderMatrix);
        canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap == null ? -1 : mBitmap.getScaledWidth(mTargetDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? -1 : mBitmap.getScaledHeight(mTargetDensity);
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
