/*
 * Holds this app's custom permission name as a string constant.
 */
package com.rendavan.home.activity;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.rendavan.home.activity.permission.MIPUSH_RECEIVE";
  }
}
