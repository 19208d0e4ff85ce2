/*
 * Declares the package's C2D_MESSAGE permission name as a constant string.
 */
package tk.welrimex.onlinetvchannel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tk.welrimex.onlinetvchannel.permission.C2D_MESSAGE";
    }
}
