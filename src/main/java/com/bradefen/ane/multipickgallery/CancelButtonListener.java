/*
 * Forwards a click on its view to the gallery activity's cancel handler, which sets a cancelled
 * result and finishes the activity.
 */
package com.bradefen.ane.multipickgallery;

import android.view.View;

class CancelButtonListener implements View.OnClickListener {

	final MultiPickGalleryActivity activity;
	CancelButtonListener(MultiPickGalleryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.cancelButtonClicked();
	}
}
