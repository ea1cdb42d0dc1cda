package com.drabenex.skydoms;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
