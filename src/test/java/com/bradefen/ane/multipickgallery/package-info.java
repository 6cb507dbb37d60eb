/**
 * The gallery's tests run with Robolectric's native graphics, so that images are really decoded
 * and encoded: ContentResolver.loadThumbnail decodes through ImageDecoder, which only native
 * graphics can do from a file descriptor.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.bradefen.ane.multipickgallery;

import org.robolectric.annotation.GraphicsMode;
