/*
 * Callback interface with one no-argument method signalling that a gesture was made.
 */
package com.bradefen.ane.multipickgallery;

public interface IGestureListener {
    void gestureMade();
}
