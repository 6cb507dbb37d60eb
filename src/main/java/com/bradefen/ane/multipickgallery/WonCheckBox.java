/*
 * A checkbox whose indicator is the theme's default multiple-choice drawable wrapped in a
 * ScalingDrawable. Setting the view height scales that indicator and its left padding in the same
 * proportion.
 */
package com.bradefen.ane.multipickgallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.CheckBox;

public class WonCheckBox extends CheckBox {
	private float height;
	private int origHeight;
	private int origPadLeft;
	
	private ScalingDrawable checkImg;
	
	WonCheckBox( Context context ) {
		super( context );
		setBackgroundColor(Color.TRANSPARENT);
		Drawable defaultCbDrawable = getDefaultCheckBoxDrawable(context);
		// The drawable's intrinsic height is kept as the reference size for later scaling.
		origHeight = (int)(height = defaultCbDrawable.getIntrinsicHeight());		
		origPadLeft = getPaddingLeft();
		checkImg = new ScalingDrawable(defaultCbDrawable, 1);
		this.setButtonDrawable(checkImg);
	}
	
	private Drawable getDefaultCheckBoxDrawable(Context context){
	    int resource;
	    TypedValue typedValue = new TypedValue();
	    Resources.Theme theme = context.getApplicationContext().getTheme();
	    // Resolves the theme attribute, read from the application theme, to the resource id of the
	    // platform's multi-choice indicator.
	    theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, typedValue, true);
	    resource = typedValue.resourceId;

	    return getResources().getDrawable(resource);
	}
	
	@Override
	public void setHeight(int height) {
		this.height = height;
		// For example, an origHeight of 32 and a height of 48 give s = 1.5, so the original left
		// padding grows by half while the other padding is set to 0.
		float s = this.height / (float)origHeight;
		checkImg.setScale(s);
		this.setPadding((int)(s*origPadLeft), 0, 0, 0);
		super.setHeight( height );
	}
}
