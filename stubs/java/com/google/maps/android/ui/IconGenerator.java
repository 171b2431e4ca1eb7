// Stands in for the Maps Utility Library's com.google.maps.android.ui.IconGenerator: draws a text
// label in a coloured bubble with a pointer at its bottom centre, for use as a marker icon. The
// content (the text) and the whole frame can each be turned by a multiple of 90 degrees; the
// anchor follows the pointer.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {

    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_WHITE = 2;
    public static final int STYLE_RED = 3;
    public static final int STYLE_BLUE = 4;
    public static final int STYLE_GREEN = 5;
    public static final int STYLE_PURPLE = 6;
    public static final int STYLE_ORANGE = 7;

    private final Context mContext;
    private int mRotation;
    private int mContentRotation;
    private int mColor = Color.WHITE;
    private int mTextColor = Color.BLACK;

    public IconGenerator(Context context) {
        mContext = context;
    }

    /** Turns the whole icon clockwise by degrees (a multiple of 90). */
    public void setRotation(int degrees) {
        mRotation = ((degrees + 360) % 360) / 90 * 90;
    }

    /** Turns the text inside the bubble clockwise by degrees (a multiple of 90). */
    public void setContentRotation(int degrees) {
        mContentRotation = ((degrees + 360) % 360) / 90 * 90;
    }

    public void setStyle(int style) {
        switch (style) {
            case STYLE_RED:
                mColor = 0xFFCC0000;
                break;
            case STYLE_BLUE:
                mColor = 0xFF0099CC;
                break;
            case STYLE_GREEN:
                mColor = 0xFF669900;
                break;
            case STYLE_PURPLE:
                mColor = 0xFF9933CC;
                break;
            case STYLE_ORANGE:
                mColor = 0xFFFF8800;
                break;
            case STYLE_WHITE:
            case STYLE_DEFAULT:
            default:
                mColor = Color.WHITE;
                break;
        }
        mTextColor = mColor == Color.WHITE ? Color.BLACK : Color.WHITE;
    }

    public Bitmap makeIcon(CharSequence text) {
        final float density = mContext.getResources().getDisplayMetrics().density;
        final int padding = (int) (6 * density);
        final int pointer = (int) (6 * density);

        final TextView textView = new TextView(mContext);
        textView.setText(text);
        textView.setTextColor(mTextColor);
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(unspecified, unspecified);
        final int textWidth = textView.getMeasuredWidth();
        final int textHeight = textView.getMeasuredHeight();
        textView.layout(0, 0, textWidth, textHeight);

        final boolean sideways = mContentRotation == 90 || mContentRotation == 270;
        final int contentWidth = sideways ? textHeight : textWidth;
        final int contentHeight = sideways ? textWidth : textHeight;
        final int width = Math.max(1, contentWidth + 2 * padding);
        final int bubbleHeight = Math.max(1, contentHeight + 2 * padding);
        final int height = bubbleHeight + pointer;

        final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(frame);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mColor);
        canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), padding, padding, paint);
        final Path arrow = new Path();
        arrow.moveTo(width / 2f - pointer, bubbleHeight);
        arrow.lineTo(width / 2f + pointer, bubbleHeight);
        arrow.lineTo(width / 2f, height);
        arrow.close();
        canvas.drawPath(arrow, paint);

        canvas.save();
        canvas.translate(padding + contentWidth / 2f, padding + contentHeight / 2f);
        canvas.rotate(mContentRotation);
        canvas.translate(-textWidth / 2f, -textHeight / 2f);
        textView.draw(canvas);
        canvas.restore();

        if (mRotation == 0) return frame;
        final Matrix matrix = new Matrix();
        matrix.setRotate(mRotation);
        return Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);
    }

    /** Where the pointer ends, as a fraction of the icon's width. */
    public float getAnchorU() {
        return rotateAnchor(0.5f, 1f)[0];
    }

    /** Where the pointer ends, as a fraction of the icon's height. */
    public float getAnchorV() {
        return rotateAnchor(0.5f, 1f)[1];
    }

    private float[] rotateAnchor(float u, float v) {
        switch (mRotation) {
            case 90:
                return new float[] {1f - v, u};
            case 180:
                return new float[] {1f - u, 1f - v};
            case 270:
                return new float[] {v, 1f - u};
            default:
                return new float[] {u, v};
        }
    }
}
