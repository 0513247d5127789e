/*
 * Keeps the app's C2D_MESSAGE permission name as a constant.
 */
package com.norneto.crazypanda;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.norneto.crazypanda.permission.C2D_MESSAGE";
  }
}
