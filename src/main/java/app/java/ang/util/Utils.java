package app.java.ang.util;

import android.content.Context;
import android.content.Intent;

import app.java.ang.service.V2RayVpnService;
import app.utils.UserDefaults;

public class Utils {
    public static final Utils INSTANCE = new Utils();

    /**
     * Tells the running V2Ray service to stop. The session's end time is taken now, as the
     * callers report the disconnect right after asking, before the service has stopped.
     */
    public void stopVService(Context context) {
        if (V2RayVpnService.isRunning()) {
            UserDefaults defaults = new UserDefaults(context);
            defaults.setEndConnectionInMillis(System.currentTimeMillis());
            defaults.save();
        }
        sendMsg2Service(context, V2RayVpnService.MSG_STOP);
    }

    public void sendMsg2Service(Context context, int key) {
        context.sendBroadcast(new Intent(V2RayVpnService.ACTION_SERVICE).setPackage(context.getPackageName())
                .putExtra(V2RayVpnService.EXTRA_KEY, key));
    }
}
