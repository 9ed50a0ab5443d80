package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.java.service.OpenVpnService;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * Binds OpenVpnService and calls onUpdate (on the main thread) once when bound and on every state
 * or stats change after that. With create set, binding starts the service when it is not running;
 * without it, the connector waits for a running one.
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    public LibOpenConnect.VPNStats newStats;
    /** Change since the last update. */
    public LibOpenConnect.VPNStats deltaStats;

    private final Context context;
    private final Runnable listener = this::update;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that binds nothing hands over no binder; there is no service to follow then.
            if (binder == null) {
                return;
            }
            service = ((OpenVpnService.LocalBinder) binder).getService();
            newStats = service.getStats();
            service.addListener(listener);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean create) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, create ? Context.BIND_AUTO_CREATE : 0);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        LibOpenConnect.VPNStats stats = service.getStats();
        deltaStats = new LibOpenConnect.VPNStats();
        deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
        deltaStats.txBytes = stats.txBytes - newStats.txBytes;
        newStats = stats;
        onUpdate(service);
    }

    /** The connector opens no dialog of its own (credentials come from storage), so none is left to close. */
    public void stopActiveDialog() {
    }

    public void unbind() {
        if (service != null) {
            service.removeListener(listener);
            service = null;
        }
        context.unbindService(connection);
    }
}
