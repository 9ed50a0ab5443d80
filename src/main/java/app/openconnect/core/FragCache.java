package app.openconnect.core;

/**
 * Per-process cache of the OpenConnect screens' state, made ready by Application.onCreate. No
 * screen of this app keeps anything in it, so there is nothing to make ready.
 */
public class FragCache {

    public static void init() {
    }
}
