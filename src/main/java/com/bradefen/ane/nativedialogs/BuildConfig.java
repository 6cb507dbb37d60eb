package com.bradefen.ane.nativedialogs;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
