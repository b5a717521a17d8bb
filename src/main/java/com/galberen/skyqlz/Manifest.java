package com.galberen.skyqlz;

/**
 * Permission names in this class are prefixed with the application package, so they must change
 * together with it.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Allows an application to receive Google Cloud Messaging for Android (GCM) messages.
         * Note: Holding this permission does not mean you can receive GCM messages, just that registering
         * and sending messages through gcm is allowed. 
         */
        public static final String C2D_MESSAGE = "com.galberen.skyqlz.permission.C2D_MESSAGE";
    }
}
