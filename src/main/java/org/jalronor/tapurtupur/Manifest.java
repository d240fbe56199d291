/*
 * Holds two custom permission names as string constants, each prefixed with the app's package
 * name.
 */
package org.jalronor.tapurtupur;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE =
                "org.jalronor.tapurtupur.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE =
                "org.jalronor.tapurtupur.permission.MAPS_RECEIVE";
    }
}
