/*
 * Defines the app's custom permission name for receiving push messages.
 */
package com.rennolix.tjp;

public final class Manifest {
  public static final class permission {
    public static final String XGPUSH_RECEIVE = "com.dallalia.tjp.permission.XGPUSH_RECEIVE";
  }
}
