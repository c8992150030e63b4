/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package nl.cyralor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "nl.cyralor.permission.C2D_MESSAGE";
    }
}
