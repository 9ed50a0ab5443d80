/*
 * Starts an OpenConnect session when started with a known profile UUID, and rebuilds the tunnel
 * when started with IS_NEED_UPDATE. The session thread walks the connection steps and posts each
 * state to the main thread. There the state, the stored connect and disconnect times, the
 * once-a-second stats poll and the optional session timer are kept. Bound connectors run as
 * listeners after each state and each poll. Ending the session by cancel, timer or failure passes
 * through state 6, which clears the session, closes the tunnel and stops the service.
 */
package app.java.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.db.VPNDatabase;
import app.java.model.InstalledApp;
import app.java.vpn.R;
import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * Runs one OpenConnect session at a time on its own thread, against the stored "address:port"
 * with the stored user name and password. States: 1 starting, 2 authenticating, 3 authenticated,
 * 4 connecting to the gateway and setting up the tunnel, 5 connected, 6 disconnected or failed.
 * States and stats reach the bound VPNConnectors on the main thread, in order.
 */
public class OpenVpnService extends VpnService {
    /**
     * When true, a start only rebuilds the running session's tunnel and never starts a session.
     */
    public static final String IS_NEED_UPDATE = "IS_NEED_UPDATE";
    private static final String TAG = "-this";
    private static final long STATS_INTERVAL_MS = 1000;

    /**
     * Bound connectors get the service object through this binder and call addListener and the
     * getters on it directly.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * Starts at 6, so a fresh service reads as disconnected.
     */
    private int connectionState = 6;
    private LibOpenConnect.VPNStats stats = new LibOpenConnect.VPNStats();
    private LibOpenConnect vpn;
    /**
     * Volatile because the session thread writes it while onStartCommand reads it on the main
     * thread.
     */
    private volatile LibOpenConnect.IPInfo ipInfo;
    private ParcelFileDescriptor tunnel;

    private final Runnable pollStats = new Runnable() {
        @Override
        public void run() {
            // Runs only while connected: it is scheduled at state 5 and removed at state 6.
            stats = vpn.getStats();
            notifyListeners();
            handler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    /**
     * Cancelling lets mainloop return, so a timed-out session ends through state 6 like a user
     * stop.
     */
    private final Runnable sessionTimeUp = this::stopVPN;

    @Override
    public IBinder onBind(Intent intent) {
        // System binds with SERVICE_INTERFACE get the platform's binder; all other binds get the
        // LocalBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra(IS_NEED_UPDATE, false)) {
            // New split-tunnel apps: the running session's tunnel is built again with them.
            if (vpn != null && ipInfo != null) {
                establishTunnel();
            }
        } else if (vpn == null && ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID")) != null) {
            startSession();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Totals of the current (or last) session. */
    public LibOpenConnect.VPNStats getStats() {
        return stats;
    }

    /**
     * Only asks the session to end; cleanup follows when runSession reaches state 6.
     */
    public void stopVPN() {
        if (vpn != null) {
            vpn.cancel();
        }
    }

    private void startSession() {
        UserDefaults defaults = new UserDefaults(this);
        String server = defaults.getAnyConnectServer();
        String userName = defaults.getUserName();
        String password = defaults.getPassword();
        LibOpenConnect session = new LibOpenConnect();
        // vpn is set before the thread starts, so a start arriving in between sees a session and
        // is ignored.
        vpn = session;
        stats = session.getStats();
        new Thread(() -> runSession(session, server, userName, password), "OpenConnect").start();
    }

    private void runSession(LibOpenConnect session, String server, String userName, String password) {
        setState(1);
        // Each step returns 0 on success; the first nonzero result skips the remaining steps and
        // goes straight to disconnect.
        boolean ok = session.parseURL(server) == 0;
        if (ok) {
            setState(2);
            session.setCredentials(userName, password);
            ok = session.obtainCookie() == 0;
        }
        if (ok) {
            setState(3);
            // Both are posted at once, so listeners see 3 and then 4 with no work between them.
            setState(4);
            ok = session.makeCSTPConnection() == 0;
        }
        if (ok) {
            // Set before establishTunnel, which reads the address, netmask and DNS from this
            // field.
            ipInfo = session.getIPInfo();
            establishTunnel();
            setState(5);
            session.mainloop();
        }
        Log.wtf(TAG, "OpenConnect session ended, connected: " + ok);
        // Reached on success and on failure, so each session that returns here ends in state 6.
        session.disconnect();
        setState(6);
    }

    /** The state changes on the main thread, then the connectors hear of it. */
    private void setState(int state) {
        // Posting keeps the states in order on the main thread, even though the session thread has
        // already moved on.
        handler.post(() -> {
            connectionState = state;
            UserDefaults defaults = new UserDefaults(this);
            if (state == 5) {
                // The stored connect time is the point elapsed connected time is measured from.
                defaults.setInitConnectionInMillis(System.currentTimeMillis());
                defaults.save();
                handler.postDelayed(pollStats, STATS_INTERVAL_MS);
                String maxSessionTime = defaults.getMaxSessionTime();
                // The stored text is used as milliseconds; empty, 0 or negative means no limit,
                // and "3600000" ends the session after one hour.
                if (!maxSessionTime.isEmpty() && Long.parseLong(maxSessionTime) > 0) {
                    handler.postDelayed(sessionTimeUp, Long.parseLong(maxSessionTime));
                }
            } else if (state == 6) {
                handler.removeCallbacks(pollStats);
                handler.removeCallbacks(sessionTimeUp);
                // The final totals are kept, so getStats still answers after vpn is cleared.
                stats = vpn.getStats();
                vpn = null;
                ipInfo = null;
                closeTunnel();
                defaults.setEndConnectionInMillis(System.currentTimeMillis());
                defaults.save();
            }
            notifyListeners();
            if (state == 6) {
                stopForeground(true);
                stopSelf();
            }
        });
    }

    private void notifyListeners() {
        // A copy, so a listener may remove itself while the list is being run.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    /**
     * Builds the tunnel from the session's address, netmask and DNS, with the split-tunnel apps
     * the user selected allowed through. establish() gives null when the system has no tunnel to
     * hand over (not prepared, or a host without one); the session goes on without it.
     */
    private void establishTunnel() {
        LibOpenConnect.IPInfo info = ipInfo;
        Builder builder = new Builder();
        try {
            int prefix = Integer.bitCount(ByteBuffer.wrap(InetAddress.getByName(info.netmask).getAddress()).getInt());
            builder.addAddress(InetAddress.getByName(info.addr), prefix);
            // A default route sends all IPv4 traffic into the tunnel.
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (String dns : info.DNS) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
        } catch (IOException e) {
            // Only logged; the builder is still established with whatever was added before the
            // failure.
            Log.wtf(TAG, "tunnel address: " + e);
        }
        // If no app is selected, no allowed application is added, and the platform then routes
        // every app through the tunnel.
        for (InstalledApp app : VPNDatabase.getDatabase(this).appDao().getAll()) {
            if (app.getSelected()) {
                try {
                    builder.addAllowedApplication(app.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    Log.wtf(TAG, "not installed: " + app.getPackageName());
                }
            }
        }
        ParcelFileDescriptor established = builder.establish();
        // The old tunnel is closed only after the new one is established, and it is replaced even
        // when establish gives null.
        closeTunnel();
        tunnel = established;
    }

    private void closeTunnel() {
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException e) {
            Log.wtf(TAG, "close tunnel: " + e);
        }
        tunnel = null;
    }

    public void displayForegroundNotification() {
        String channelId = "openconnect";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app))
                .setSmallIcon(R.mipmap.icon_connected)
                .setOngoing(true)
                .build();
        // Runs in the foreground under notification id 1; stopForeground(true) at state 6 removes
        // this notification.
        startForeground(1, notification);
    }

    public static String humanReadableByteCountSI(long bytes) {
        return humanReadableByteCount(bytes, true);
    }

    /** e.g. 1500 gives "1.5 kB" (si) or "1.5 KiB"; below one unit "999 B". */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the unit power: 2,500,000 with si gives a log ratio of 2.13, so exp is 2, the
        // prefix is M and the result is "2.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Binary prefixes add "i": 2048 gives "2.0 KiB".
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
