package com.elrevio.namaste;

public final class Manifest {
    public static final class permission {
        /**
         * Its prefix is com.ixteria.Gcm, not this class's package.
         */
        public static final String C2D_MESSAGE = "com.ixteria.Gcm.permission.C2D_MESSAGE";
    }
}
