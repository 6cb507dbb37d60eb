/*
 * Wraps one drawable as the single layer of a LayerDrawable. It reports the intrinsic width and
 * height multiplied by separate X and Y factors, truncated toward zero, and leaves drawing to
 * LayerDrawable.
 */
package com.bradefen.ane.multipickgallery;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ScalingDrawable extends LayerDrawable {

    float scaleX;
    float scaleY;

    ScalingDrawable(Drawable d, float scaleX, float scaleY) {
        super(new Drawable[] { d });
        setScale(scaleX, scaleY);
    }

    ScalingDrawable(Drawable d, float scale) {
        this(d, scale, scale);
    }

    void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    void setScale(float scale) {
        setScale(scale, scale);
    }

    @Override
    public int getIntrinsicWidth() {
        // The cast truncates: an intrinsic width of 99 with scaleX 0.5 gives 49.5, which returns
        // 49.
        return (int)(super.getIntrinsicWidth() * scaleX);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)(super.getIntrinsicHeight() * scaleY);
    }
}
