/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant string.
 */
package cc.pathfinders.taskforce;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cc.pathfinders.taskforce.permission.C2D_MESSAGE";
    }
}
