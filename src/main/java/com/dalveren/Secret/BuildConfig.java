package com.dalveren.Secret;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
