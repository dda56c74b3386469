package mx.weltalor.asert;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from the Google Play Services
         * notification framework
         */
        public static final String C2D_MESSAGE = "mx.weltalor.asert.permission.C2D_MESSAGE";
    }
}
