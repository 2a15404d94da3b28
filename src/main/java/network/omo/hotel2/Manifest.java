/*
 * Holds the app's custom permission name as a string constant.
 */
package network.omo.hotel2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "network.omo.hotel2.permission.C2D_MESSAGE";
  }
}
