package com.miradex.mynote.grid.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image whose height follows its width (height = width x ratio when the ratio is above
 * 0), with corners that can be rounded.
 */
public class DynamicHeightImageView extends NetworkImageView {

    private double mHeightRatio;
    private boolean mRoundedCorner;
    private float[] mCornerRadius;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(double ratio) {
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    /**
     * Corners are clipped only while this is enabled.
     */
    public void enableRoundedCorner(boolean enable) {
        mRoundedCorner = enable;
        invalidate();
    }

    /**
     * Eight values, an x and y radius for each corner from the top left, clockwise.
     */
    public void setCornerRadius(float[] radius) {
        mCornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0.0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRoundedCorner && mCornerRadius != null) {
            mClipPath.reset();
            mRect.set(0, 0, getWidth(), getHeight());
            mClipPath.addRoundRect(mRect, mCornerRadius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
