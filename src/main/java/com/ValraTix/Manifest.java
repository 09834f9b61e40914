/*
 * Holds the names of custom permissions as string constants, grouped in a nested permission class.
 */
package com.ValraTix;

public final class Manifest {

    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String LOCATION_SERVICE = "android.permission.LOCATION_SERVICE";
        public static final String MESSAGE_SERVICE = "android.permission.MESSAGE_SERVICE";
    }
}
