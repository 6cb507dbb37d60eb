package com.bradefen.ane.multipickgallery;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
