package app.openconnect.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-process cache of the OpenConnect screens' state, made ready by Application.onCreate. No
 * screen of this app keeps anything in it, so init() only starts it empty.
 */
public class FragCache {
    private static final Map<String, Object> cache = new HashMap<>();

    public static void init() {
        cache.clear();
    }
}
