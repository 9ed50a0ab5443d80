/*
 * onCreate registers the command receiver, and onStartCommand starts the core once. stopV2Ray
 * tears everything down and stops the service; it is reached from MSG_STOP, onRevoke, a failed
 * start or onDestroy. A start reads the selected config from MMKV, picks a free loopback port,
 * builds the core from the generated JSON, opens the VPN interface, runs the core loop and records
 * the start time. The static running flag answers isRunning and makes sure the end time is
 * recorded once per run.
 */
package app.java.ang.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import app.java.ang.dto.ServerConfig;
import app.java.ang.dto.V2rayConfig;
import app.java.ang.util.MmkvManager;
import app.utils.UserDefaults;
import libv2ray.V2RayPoint;

/**
 * Runs the selected server config on the V2Ray core behind the VPN tunnel. Talks with the app by
 * broadcasts limited to this package: ACTION_SERVICE to it (MSG_QUERY_STATE, MSG_STOP), and
 * ACTION_ACTIVITY from it (MSG_RUNNING, MSG_STOPPED, and every STATS_PERIOD_MS while the speed
 * setting is on MSG_STATS with the bytes of the period in EXTRA_UP and EXTRA_DOWN).
 */
public class V2RayVpnService extends VpnService {
    public static final String ACTION_SERVICE = "app.java.ang.action.SERVICE";
    public static final String ACTION_ACTIVITY = "app.java.ang.action.ACTIVITY";
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_UP = "up";
    public static final String EXTRA_DOWN = "down";
    public static final int MSG_QUERY_STATE = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_RUNNING = 11;
    public static final int MSG_STOPPED = 12;
    public static final int MSG_STATS = 13;
    public static final long STATS_PERIOD_MS = 1000;
    private static final String TAG = "-this";

    /**
     * Static, so isRunning answers without an instance; it is set only after a start fully
     * succeeds.
     */
    private static boolean running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private V2RayPoint point;
    private ParcelFileDescriptor tunnel;
    private int socksPort;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the key reads as 0, which matches no message and is ignored.
            int key = intent.getIntExtra(EXTRA_KEY, 0);
            if (key == MSG_STOP) {
                stopV2Ray();
            } else if (key == MSG_QUERY_STATE && running) {
                sendBroadcast(message(MSG_RUNNING));
            }
        }
    };

    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper and reschedules itself until stopV2Ray removes it. point is
            // not null here, because the task is posted only after a successful start and removed
            // before point is cleared.
            sendBroadcast(message(MSG_STATS)
                    .putExtra(EXTRA_UP, point.queryStats(V2rayConfig.TAG_PROXY, "uplink"))
                    .putExtra(EXTRA_DOWN, point.queryStats(V2rayConfig.TAG_PROXY, "downlink")));
            handler.postDelayed(this, STATS_PERIOD_MS);
        }
    };

    public static boolean isRunning() {
        return running;
    }

    /**
     * The loopback port of the core's inbound, a free one taken at each start.
     */
    public int getSocksPort() {
        return socksPort;
    }

    /**
     * The core's config: a SOCKS inbound on loopback and the server config's outbound.
     */
    public static String v2rayConfigJson(ServerConfig config, int socksPort) {
        return new Gson().toJson(new V2rayConfig(
                Collections.singletonList(new V2rayConfig.InboundBean("socks", socksPort, "socks", "127.0.0.1")),
                Collections.singletonList(config.getOutboundBean())));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command while the core is up leaves it alone. START_STICKY asks the
        // system to recreate the service if it is killed.
        if (point == null) {
            startV2Ray();
        }
        return START_STICKY;
    }

    private void startV2Ray() {
        try {
            ServerConfig config = MmkvManager.INSTANCE.decodeSelectedServerConfig();
            // Binding port 0 on loopback lets the system pick a free port. The socket is closed at
            // once, so the core can bind that port itself.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                socksPort = free.getLocalPort();
            }
            V2RayPoint v2RayPoint = new V2RayPoint(v2rayConfigJson(config, socksPort));
            tunnel = new Builder().setSession(config.getRemarks()).setMtu(1500)
                    .addAddress(InetAddress.getByName("10.10.14.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish();
            v2RayPoint.runLoop();
            // Assigned only after runLoop returns without throwing, so a failed start leaves point
            // null.
            point = v2RayPoint;
        } catch (Exception e) {
            Log.wtf(TAG, "V2Ray start failed: " + e);
            // Any exception here closes a tunnel already established, broadcasts MSG_STOPPED and
            // stops the service.
            stopV2Ray();
            return;
        }
        running = true;
        UserDefaults defaults = new UserDefaults(this);
        defaults.setInitConnectionInMillis(System.currentTimeMillis());
        defaults.save();
        sendBroadcast(message(MSG_RUNNING));
        // The speed setting is read once per start; turning it on later starts no stats until the
        // next start.
        if (MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).decodeBool("pref_speed_enabled")) {
            handler.postDelayed(statsTask, STATS_PERIOD_MS);
        }
    }

    private void stopV2Ray() {
        handler.removeCallbacks(statsTask);
        if (point != null) {
            point.stopLoop();
            point = null;
        }
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                Log.wtf(TAG, "tunnel close: " + e);
            }
            tunnel = null;
        }
        // A stop with no successful run before it, as after a failed start, records no end time;
        // MSG_STOPPED is still sent.
        if (running) {
            running = false;
            UserDefaults defaults = new UserDefaults(this);
            defaults.setEndConnectionInMillis(System.currentTimeMillis());
            defaults.save();
        }
        sendBroadcast(message(MSG_STOPPED));
        stopSelf();
    }

    private Intent message(int key) {
        // setPackage keeps the broadcast inside this app.
        return new Intent(ACTION_ACTIVITY).setPackage(getPackageName()).putExtra(EXTRA_KEY, key);
    }

    @Override
    public void onRevoke() {
        stopV2Ray();
    }

    @Override
    public void onDestroy() {
        // Skipped when already stopped, so a destroy after MSG_STOP or onRevoke sends no second
        // MSG_STOPPED. The receiver is still unregistered in every case.
        if (point != null) {
            stopV2Ray();
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
