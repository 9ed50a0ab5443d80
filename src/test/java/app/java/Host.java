package app.java;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.java.service.OpenVpnService;

import apistandin.ApiServer;

import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The part of the host that Robolectric leaves to the test: the brand-API stand-in on loopback, the
 * Firestore documents that name it, and a clock that moves while background work finishes.
 */
public final class Host {
    private Host() {}

    /** Starts the API stand-in and writes the documents SplashActivity reads. */
    public static ApiServer startServer() throws java.io.IOException {
        ApiServer server = ApiServer.start();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> api = new HashMap<>();
        api.put("base_url", server.baseUrl());
        api.put("requestKey", "test-request-key");
        db.collection("vezcoreAPI").document(Application.getInstance().getString(app.java.vpn.R.string.flavour)).set(api);
        Map<String, Object> rate = new HashMap<>();
        rate.put("repeatInAppRatePopupDaysDelay", 3L);
        rate.put("showInAppRatePopupToFreshUserAfterDays", 2L);
        db.collection("configurations").document("rateUsConfigs").set(rate);
        Map<String, Object> ads = new HashMap<>();
        ads.put("maxDaysDelayForDisplayAdsForFreshUser", 0L);
        db.collection("configurations").document("globalAdsConfigs").set(ads);
        return server;
    }

    /** Runs the main looper, 50 ms of clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on. */
    public static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Waits until the app starts an activity, and returns its intent. */
    public static Intent nextActivity() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(Application.getInstance()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the way the system would for this intent, up to resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Android's part of binding: creates OpenVpnService and hands its binder to every
     * bindService of the app, as the system would.
     */
    public static ServiceController<OpenVpnService> openVpnService() {
        Application app = Application.getInstance();
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.get().onBind(new Intent(app, OpenVpnService.class)));
        return service;
    }
}
