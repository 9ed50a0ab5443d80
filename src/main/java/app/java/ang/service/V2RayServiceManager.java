package app.java.ang.service;

import android.content.Context;
import android.content.Intent;

public class V2RayServiceManager {
    public static final V2RayServiceManager INSTANCE = new V2RayServiceManager();

    /**
     * Starts the V2Ray VPN service, which connects to the selected server config. The caller
     * has VPN permission already.
     */
    public void startV2Ray(Context context) {
        context.startService(new Intent(context, V2RayVpnService.class));
    }
}
