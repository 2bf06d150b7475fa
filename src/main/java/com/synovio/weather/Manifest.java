/*
 * Holds the app's own permission names as string constants, each prefixed with the application
 * package.
 */
package com.synovio.weather;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.synovio.weather.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.synovio.weather.permission.MAPS_RECEIVE";
    }
}
