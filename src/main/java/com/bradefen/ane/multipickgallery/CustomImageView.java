/*
 * ImageView that scales its image uniformly to fill its bounds, cropping the overflow.
 */
package com.bradefen.ane.multipickgallery;

import android.content.Context;
import android.widget.ImageView;

public class CustomImageView extends ImageView{
    public CustomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
