package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.java.activity.PremiumConnectActivity;
import app.java.activity.SplashActivity;
import app.java.ang.dto.ServerConfig;
import app.java.ang.service.V2RayVpnService;
import app.java.ang.util.MmkvManager;
import app.java.service.KeepAliveService;
import app.java.vpn.R;
import app.utils.UserDefaults;

import apistandin.ApiServer;

import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** J6: connect through Shadowsocks on the V2Ray side from the connect button, and stop again. */
@RunWith(RobolectricTestRunner.class)
public class V2RayConnectTest {
    private ApiServer server;
    private ServiceController<?> openVpn;
    private ServiceController<V2RayVpnService> v2ray;

    /**
     * Runs after each test; services and server are null-checked because only the first test
     * creates them, and the static flag is restored because that test leaves it false.
     */
    @After
    public void reset() {
        if (v2ray != null) {
            v2ray.destroy();
        }
        if (openVpn != null) {
            openVpn.destroy();
        }
        if (server != null) {
            server.stop();
        }
        Application.isOpenConnect = true;
    }

    /**
     * Keeps the last match, so it returns the latest request with that action, or null.
     */
    private JSONObject request(String action) {
        JSONObject found = null;
        for (JSONObject r : server.requests()) {
            if (action.equals(r.optString("action"))) {
                found = r;
            }
        }
        return found;
    }

    /** The next intent of the queue for this class (others on the way are skipped), or null. */
    private static Intent next(Supplier<Intent> queue, Class<?> cls) {
        Intent intent;
        // Takes intents until one names cls; those skipped are gone from the queue, and null is
        // returned once it runs empty.
        while ((intent = queue.get()) != null && !cls.getName().equals(intent.getComponent().getClassName())) {
        }
        return intent;
    }

    private static Intent splash() {
        // An explicit ACTION_MAIN intent for SplashActivity, used twice so the second launch shows
        // the splash on the V2Ray side.
        return new Intent(Intent.ACTION_MAIN).setClassName(Application.getInstance(), SplashActivity.class.getName());
    }

    @Test
    public void connectsThroughShadowsocksAndStops() throws Exception {
        Application app = Application.getInstance();
        Application.isOpenConnect = true;
        server = Host.startServer();
        server.setInitField("isFreeOrTrialOrPremium", 3);
        server.setInitField("useSsOnly", true);
        openVpn = Host.openVpnService();
        Host.launch(splash());
        PremiumConnectActivity activity = Host.launch(Host.nextActivity());
        UserDefaults defaults = new UserDefaults(app);

        ShadowActivity screen = shadowOf(activity);
        // Empties the for-result queue so the next entry peeked is the one the tap starts.
        while (screen.getNextStartedActivityForResult() != null) {
            // the splash's start of this screen
        }
        activity.findViewById(R.id.ll_top_view).performClick();
        Host.waitFor(() -> screen.peekNextStartedActivityForResult() != null);
        // The pool sent in getSSNode must be the listPlaceNumber of the stored list entry at the
        // selected position.
        int pool = defaults.getServerList().get(defaults.getSelectedServerPosition()).getListPlaceNumber();
        assertEquals(pool, request("getSSNode").getJSONObject("userSelectedPoolObj").getInt("listPlaceNumber"));
        int nodePort = URI.create(server.baseUrl()).getPort();
        assertEquals("127.0.0.1", defaults.getNodeIP());
        assertEquals(nodePort, defaults.getNodePort());
        ServerConfig selected = MmkvManager.INSTANCE.decodeSelectedServerConfig();
        assertEquals(defaults.getPassword(), selected.getOutboundBean().getSettings().getServers().get(0).getPassword());

        // Android's part: the VPN permission is granted, the started service runs.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent started = next(shadowOf(app)::getNextStartedService, V2RayVpnService.class);
        // The intent the app started is given to buildService, with start ID 0.
        v2ray = Robolectric.buildService(V2RayVpnService.class, started).create().startCommand(0, 0);
        Host.waitFor(() -> request("successConnectCall") != null);
        assertTrue(V2RayVpnService.isRunning());
        assertNotNull(next(shadowOf(app)::getNextStartedService, KeepAliveService.class));

        // Traffic through the core reaches the screen as "up - down".
        byte[] reply;
        // The request is 18 bytes (14 for "GET / HTTP/1.0" and 4 for the blank line), which is the
        // up count expected; readAllBytes reads until the far side closes, and its length is the
        // expected down count.
        try (Socket socket = new Socket("127.0.0.1", v2ray.get().getSocksPort())) {
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            reply = socket.getInputStream().readAllBytes();
        }
        TextView down = activity.findViewById(R.id.tv_down_vol);
        Host.waitFor(() -> !"0 B".equals(down.getText().toString()));
        assertEquals("18 B", ((TextView) activity.findViewById(R.id.tv_up_vol)).getText().toString());
        assertEquals(reply.length + " B", down.getText().toString());

        // The splash, on the V2Ray side, goes straight back to the connect screen.
        assertFalse(Application.isOpenConnect);
        // Only requests made after this point are checked, so any init sent by the first splash
        // does not count.
        int before = server.requests().size();
        Host.launch(splash());
        assertEquals(PremiumConnectActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertFalse(server.requests().subList(before, server.requests().size()).stream()
                .anyMatch(r -> "init".equals(r.optString("action"))));

        // A second tap while running disconnects: the disconnect is reported, the service stops
        // and KeepAliveService is stopped.
        activity.findViewById(R.id.ll_top_view).performClick();
        Host.waitFor(() -> request("disconnectCall") != null);
        Host.waitFor(() -> !V2RayVpnService.isRunning());
        assertTrue(request("disconnectCall").getLong("totalConnectedTimeInSeconds") >= 0);
        assertNotNull(next(shadowOf(app)::getNextStoppedService, KeepAliveService.class));
    }

    /** saveServer's config, as the service hands it to the core. */
    @Test
    public void savedServerBecomesV2RayConfig() throws Exception {
        PremiumConnectActivity activity = Robolectric.buildActivity(PremiumConnectActivity.class).create().get();
        // After both calls the list holds one entry, and the selected config carries the second
        // call's values.
        activity.saveServer("old", "127.0.0.2", 1, "x", "chacha20");
        // The padded address and upper-case method come back trimmed and lower-case in the config,
        // as checked below.
        activity.saveServer("shadow_socks", " 127.0.0.1 ", 8388, "secret", "AES-256-GCM");
        assertEquals(1, MmkvManager.INSTANCE.decodeServerList().size());

        // Port 1080 given here becomes the SOCKS inbound's port on 127.0.0.1.
        JSONObject json = new JSONObject(V2RayVpnService.v2rayConfigJson(MmkvManager.INSTANCE.decodeSelectedServerConfig(), 1080));
        JSONObject in = json.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("socks 127.0.0.1 1080", in.getString("protocol") + " " + in.getString("listen") + " " + in.getInt("port"));
        assertEquals(1, json.getJSONArray("outbounds").length());
        JSONObject out = json.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy", out.getString("tag"));
        assertEquals("shadowsocks", out.getString("protocol"));
        // Shadowsocks settings use a servers array, not vnext, over plain TCP with empty security
        // and no TLS settings.
        assertFalse(out.getJSONObject("settings").has("vnext"));
        JSONObject ss = out.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        assertEquals("127.0.0.1 8388 aes-256-gcm secret", ss.getString("address") + " " + ss.getInt("port") + " "
                + ss.getString("method") + " " + ss.getString("password"));
        JSONObject stream = out.getJSONObject("streamSettings");
        assertEquals("tcp", stream.getString("network"));
        assertEquals("", stream.getString("security"));
        assertFalse(stream.has("tlsSettings"));
        assertEquals("none", stream.getJSONObject("tcpSettings").getJSONObject("header").getString("type"));
    }
}
