package de.belvevel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "it.belvevel.permission.C2D_MESSAGE";
  }
}
