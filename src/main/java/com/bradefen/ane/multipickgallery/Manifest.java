/*
 * Empty final class with no fields or methods.
 */
package com.bradefen.ane.multipickgallery;

public final class Manifest {
}
