package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.java.activity.GrantPermissionsActivity;
import app.java.activity.PremiumConnectActivity;
import app.java.model.CommonRequestModel;
import app.java.requestHandler.ApiUtils;
import app.java.service.KeepAliveService;
import app.java.service.OpenVpnService;
import app.java.vpn.R;
import app.utils.UserDefaults;

import apistandin.ApiServer;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4, J5 and J15: OpenConnect from the connect screen's button, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenConnectTest {
    private final Application app = Application.getInstance();
    private final UserDefaults defaults = new UserDefaults(app);
    private ApiServer server;
    private ServiceController<OpenVpnService> vpn;
    private PremiumConnectActivity screen;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        defaults.setBase_url(server.baseUrl());
        defaults.setRequestKey("test-request-key");
        byte[] data = ApiServer.class.getResourceAsStream("api-data.json").readAllBytes();
        defaults.setServerList(new JSONObject(new String(data)).getJSONArray("pools").toString());
        Application.isOpenConnect = true;
        // Bound before setupActivity so any bindService the screen makes while starting receives
        // this service's binder.
        vpn = Host.openVpnService();
        screen = Robolectric.setupActivity(PremiumConnectActivity.class);
        // Drops services the screen started while setting up, so getNextStartedService later
        // returns the ones the connect starts.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        vpn.destroy();
        server.stop();
    }

    /**
     * Keeps overwriting on each match, so it returns the latest request with that action, or null
     * when there is none.
     */
    private JSONObject last(String action) {
        JSONObject found = null;
        for (JSONObject request : server.requests()) {
            if (request.optString("action").equals(action)) {
                found = request;
            }
        }
        return found;
    }

    private long keepAlives() {
        return server.requests().stream().filter(r -> r.optString("action").equals("keepAlive")).count();
    }

    private View tapConnect(int pool) {
        defaults.setSelectedServerPosition(pool);
        View button = screen.findViewById(R.id.ll_top_view);
        screen.connectVPN(button);
        return button;
    }

    /** Android's part after the credentials: the permission dialog answered OK, the service started. */
    private void grantAndStart() {
        // The activity the connect starts is launched to resumed, and its own request for a result
        // is answered RESULT_OK.
        ShadowActivity grant = shadowOf((Activity) Host.launch(Host.nextActivity()));
        grant.receiveResult(grant.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Delivers the start intent to the service Host already created, with start ID 1, as the
        // system would after startService.
        vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    private TextView up() {
        return screen.findViewById(R.id.tv_up_vol);
    }

    private void connect() {
        View button = tapConnect(0);
        assertEquals(View.GONE, button.getVisibility());
        grantAndStart();
        Host.waitFor(() -> vpn.get().getConnectionState() == 5);
    }

    @Test
    public void connects() {
        connect();
        View button = screen.findViewById(R.id.ll_top_view);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.mipmap.icon_connected, shadowOf(button.getBackground()).getCreatedFromResId());
        Host.waitFor(() -> !up().getText().toString().equals("0 B"));
        Host.waitFor(() -> last("successConnectCall") != null);
        assertEquals(defaults.getUserName(), last("successConnectCall").optString("username"));
        assertNotNull(shadowOf(vpn.get()).getLastForegroundNotification());
        // grantAndStart already took the OpenVpnService intent from the queue, so the next started
        // service is the keep-alive one.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disconnects() {
        connect();
        screen.findViewById(R.id.ll_top_view).performClick();
        Host.waitFor(() -> last("disconnectCall") != null);
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        JSONObject report = last("disconnectCall");
        assertTrue(report.optLong("totalDataTransferInBytes") > 0);
        assertTrue(report.has("totalConnectedTimeInSeconds"));
        assertEquals(app.getString(R.string.demo_up_data_text), up().getText().toString());
    }

    @Test
    public void keepAliveCallsUntilStopped() throws Exception {
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        Duration delay = Duration.ofMillis(defaults.getKeepAliveApiCallDelayMS());
        // Each round moves the clock by one delay and waits for the count to reach n: one call
        // after the first delay, two after the second.
        for (int n = 1; n <= 2; n++) {
            int calls = n;
            Host.idle(delay);
            Host.waitFor(() -> keepAlives() == calls);
        }
        keepAlive.destroy();
        // After destroy, two more delays of clock plus 300 ms of real time leave room for any late
        // call, and the count must stay at 2.
        Host.idle(delay.multipliedBy(2));
        Thread.sleep(300);
        assertEquals(2, keepAlives());
    }

    private Dialog dialogAfter(Dialog before) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message_dialog)).getText().toString();
    }

    @Test
    public void failingBranches() throws Exception {
        // Posting successConnectCall for this device ID before any tap sets up the case the first
        // tap answers with a "session ended" dialog.
        CommonRequestModel openSession = new CommonRequestModel();
        openSession.setAction("successConnectCall");
        openSession.setDeviceID(new ApiUtils().getDeviceID(app));
        ApiUtils.post(app, openSession).execute();
        View button = tapConnect(0);
        Dialog reset = dialogAfter(null);
        assertTrue(message(reset).contains("session ended"));
        assertEquals(View.VISIBLE, button.getVisibility());

        server.setDeviceTier(new ApiUtils().getDeviceID(app), 3);
        tapConnect(3);
        assertTrue(message(dialogAfter(reset)).contains("maintenance"));
        assertEquals(View.VISIBLE, button.getVisibility());

        server.setDeviceTier(new ApiUtils().getDeviceID(app), 1);
        tapConnect(2);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server Error"));

        // Binding port 0 gives a free port, closed again when the try ends, so the node port
        // handed out has nothing listening and the tunnel connect fails.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        server.setNodePort(closed);
        tapConnect(0);
        grantAndStart();
        Host.waitFor(() -> last("failedConnectCall") != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VPN Server Connection Failed"));

        defaults.setServerList("[]");  // nothing stored to connect to
        // The latest toast before this tap starts with "VPN Server Connection Failed", so the
        // check proves a new toast, shown within the tap since nothing waits.
        tapConnect(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server Error"));
    }
}
