package com.caldalia.republikofmancunia;

public final class Manifest {
    /**
     * Permission name that this app's GCM message broadcasts are restricted to.
     */
    public static final class permission {
        /**
         * Permission to receive C2D messages for this app.
         */
        public static final String C2D_MESSAGE = "com.caldalia.republikofmancunia.permission.C2D_MESSAGE";
    }
}
