package fr.zenbefen.blueeo.data;

/**
 * An utility class that provides direct access to all the resources in 
 * the android.data module.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 2131624101;
    }
}
