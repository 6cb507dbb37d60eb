/*
 * Callbacks fired when an AssetDescriptor's frame or size finishes loading.
 */
package com.bradefen.ane.multipickgallery;

interface DescriptorHandler {
    public void loadingFrameComplete(AssetDescriptor assetDescriptor);
    public void loadingSizeComplete(AssetDescriptor assetDescriptor);
}
