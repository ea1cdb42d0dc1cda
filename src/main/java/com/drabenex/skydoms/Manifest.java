/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.drabenex.skydoms;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.drabenex.skydoms.permission.C2D_MESSAGE";
    }
}
