/*
 * Runs SplashActivity under Robolectric against an in-process ApiServer and checks what startup
 * stores in UserDefaults and in the app database, and which connect screen it opens. Each test
 * first shapes the server's replies (init fields, HTTP status, raw body, device tier), then
 * launches the activity and reads the server's recorded requests. A fresh server is started before
 * every test and stopped after it. The tests cover the init reply stored by tier, the retry button
 * after failed init calls on both VPN sides, and how the split-tunnel policy sets the stored app
 * selection.
 */
package app.java.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import app.db.VPNDatabase;
import app.java.Application;
import app.java.Host;
import app.java.ang.service.V2RayVpnService;
import app.java.model.InstalledApp;
import app.java.vpn.R;
import app.utils.UserDefaults;

import apistandin.ApiServer;

import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J2 and J3: SplashActivity from the launcher to the connect screen of the tier. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private UserDefaults defaults;
    /**
     * Reassigned by the retry test when it starts a new server, so tearDown stops whichever server
     * is current.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = Application.getInstance();
        defaults = new UserDefaults(app);
        // Most tests run the OpenConnect side; the V2Ray retry test clears this flag before
        // launching.
        Application.isOpenConnect = true;
        server = Host.startServer();
        Host.openVpnService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SplashActivity launch() {
        return Host.launch(new Intent(app, SplashActivity.class));
    }

    private String next() {
        // Class name of the activity SplashActivity started next, compared with the expected
        // connect screen.
        return Host.nextActivity().getComponent().getClassName();
    }

    /** 24 proxies, one an hour, each naming its hour. */
    private static JSONArray proxies(String url) {
        JSONArray proxies = new JSONArray();
        for (int i = 0; i < 24; i++) {
            proxies.put(url + i + "/");
        }
        return proxies;
    }

    @Test
    public void firstLaunchStoresTheConfigAndRoutesByTier() throws Exception {
        // An older build's proxies (a closed port) are dropped on the version change, not made the base URL.
        defaults.setVersionCode(0);
        // Entries on port 1 are stored under versionCode 0, which differs from the installed
        // build.
        defaults.setProxyArray(proxies("http://127.0.0.1:1/").toString());
        // The value 5 here is what getAdsAfterDays must return after startup.
        FirebaseFirestore.getInstance().collection("configurations").document("globalAdsConfigs")
                .set(Map.of("maxDaysDelayForDisplayAdsForFreshUser", 5L));
        server.setInitField("proxyArray", proxies(server.baseUrl()));

        // The hour is read before and after launch because it may roll over while startup runs;
        // either URL is accepted below.
        String hourBefore = server.baseUrl() + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "/";
        launch();
        assertEquals(FreeConnectActivity.class.getName(), next());
        assertEquals("Opened", ShadowLog.getLogsForTag("-this startup ad : ").get(0).msg);
        String hourAfter = server.baseUrl() + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "/";
        assertNotEquals(0, defaults.getFirebaseDeviceID());
        assertTrue(defaults.getInstallUnixTime() > 0);
        assertFalse(defaults.isFirstTime());
        assertEquals(3, defaults.getPopupPeriod());
        assertEquals(2, defaults.getInAppRatePopup());
        assertEquals(5, defaults.getAdsAfterDays());

        List<JSONObject> requests = server.requests();
        // Only the init call reaches the server on this path.
        assertEquals(1, requests.size());
        JSONObject init = requests.get(0);
        assertEquals("init", init.getString("action"));
        assertEquals("test-request-key", init.getString("requestKey"));
        // The stored numeric device ID is sent in its string form.
        assertEquals("" + defaults.getFirebaseDeviceID(), init.getString("deviceID"));
        assertEquals("android", init.getString("devicePlatform"));
        assertEquals(app.getPackageName(), init.getString("brandCode"));

        assertEquals(4, defaults.getServerList().size());
        // The server reports the connection's remote address, which is loopback here.
        assertEquals("127.0.0.1", defaults.getUserRequestSourceIPv4());
        // The server numbers devices from 1, and this is the first device it has seen.
        assertEquals("1", defaults.getIntPkDeviceID());
        assertEquals("", defaults.getSku());
        // A device the server has not been told about answers as tier 1.
        assertEquals(1, defaults.getIsFreeOrTrialOrPremium());
        assertEquals(6000, defaults.getKeepAliveApiCallDelayMS());
        assertTrue(defaults.getBase_url(), List.of(hourBefore, hourAfter).contains(defaults.getBase_url()));

        // Premium: the SKU is kept, the keep-alive delay falls back to 4500 when not sent.
        server.setDeviceTier(init.getString("deviceID"), 3, "premium_one_month");
        // A null value removes the field from every later init reply.
        server.setInitField("keepAliveApiCallDelayMS", null);
        launch();
        assertEquals(PremiumConnectActivity.class.getName(), next());
        assertEquals("premium_one_month", defaults.getSku());
        assertEquals(3, defaults.getIsFreeOrTrialOrPremium());
        assertEquals(4500, defaults.getKeepAliveApiCallDelayMS());
    }

    @Test
    public void failedInitShowsRetryWhichFetchesTheBaseUrlAgain() throws Exception {
        // Same build: the stored proxies stay, and the hour's one is the base URL.
        defaults.setVersionCode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        defaults.setProxyArray(proxies(server.baseUrl()).toString());
        server.setInitStatus(500);
        View retry = launch().findViewById(R.id.tv_retry);
        // The three failures are: HTTP 500, then a 200 whose body is HTML rather than JSON, then a
        // refused connection once the server is stopped. After each one, the base URL and the
        // proxy list are empty. The third click succeeds against a server started on a new port.
        for (int failure = 0; failure < 3; failure++) {
            Host.waitFor(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals("", defaults.getBase_url());
            assertTrue(defaults.getProxyArrayList().isEmpty());
            if (failure == 0) {
                server.setInitStatus(200);
                server.setInitBody("<html>busy</html>");
            } else if (failure == 1) {
                server.stop();
            } else {
                server = Host.startServer();
            }
            retry.performClick();
        }
        assertEquals(FreeConnectActivity.class.getName(), next());
        // The base URL is the new server's, so the last retry looked it up again rather than
        // reusing the old one.
        assertEquals(server.baseUrl(), defaults.getBase_url());
        assertEquals("init", server.requests().get(0).getString("action"));
    }

    @Test
    public void retryOnTheV2RaySideAsksOnceForEachRunningFlag() throws Exception {
        Application.isOpenConnect = false;
        server.setInitStatus(500);
        View retry = launch().findViewById(R.id.tv_retry);
        Host.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        // Two init requests so far: one from the launch and one from the retry.
        Host.waitFor(() -> server.requests().size() == 2 && retry.getVisibility() == View.VISIBLE);
        // The V2Ray service reports stopped: one init request, not one for each earlier start.
        app.sendBroadcast(new Intent(V2RayVpnService.ACTION_ACTIVITY).setPackage(app.getPackageName())
                .putExtra(V2RayVpnService.EXTRA_KEY, V2RayVpnService.MSG_STOPPED));
        // Idling lets the broadcast be handled and any init call it starts be logged.
        Host.idle(Duration.ofSeconds(1));
        // Three log lines: the launch, the retry and exactly one for the stopped broadcast.
        assertEquals(3, ShadowLog.getLogsForTag("-this").stream()
                .filter(log -> log.msg.endsWith("getDetailFromInitAPI called")).count());
    }

    private static void install(String packageName, int flags, String... permissions) {
        // Registers a package with Robolectric's package manager with the given flags (for example
        // FLAG_SYSTEM) and requested permissions. With no permissions, the app requests no
        // INTERNET.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(Application.getInstance().getPackageManager()).installPackage(info);
    }

    /** Starts up with this split-tunnel policy and gives the stored apps as package=selected. */
    private String startWithPolicy(String policy) throws Exception {
        // The policy object becomes a top-level field of every init reply.
        server.setInitField("splitTunnelPolicy", new JSONObject(policy));
        launch();
        // Consumes the started activity so the next launch is checked on its own.
        next();
        // Gives startup time to write the app list before the database is read.
        Host.idle(Duration.ofSeconds(1));
        // A TreeMap sorts the packages, so the string form compared below is stable.
        Map<String, Boolean> apps = new TreeMap<>();
        for (InstalledApp installed : VPNDatabase.getDatabase(app).appDao().getAll()) {
            apps.put(installed.getPackageName(), installed.getSelected());
        }
        return apps.toString();
    }

    @Test
    public void splitTunnelRulesKeepTheUsersChoiceUnlessEnforced() throws Exception {
        String internet = Manifest.permission.INTERNET;
        install("com.user.a", 0, internet);
        install("com.user.b", 0, internet);
        install("com.user.c", 0, internet);
        install("com.user.offline", 0);
        install("com.vendor.system", ApplicationInfo.FLAG_SYSTEM, internet);
        install("com.android.chrome", ApplicationInfo.FLAG_SYSTEM, internet);
        VPNDatabase database = VPNDatabase.getDatabase(app);
        // Only the two rows inserted next exist before startup.
        database.clearAllTables();
        // com.user.a is stored as chosen; com.user.gone is stored but not installed, and it is
        // missing from both results.
        database.appDao().insertAll(List.of(new InstalledApp("com.user.a", "A", true, false, true),
                new InstalledApp("com.user.gone", "Gone", true, true, false)));

        // Not enforced: com.user.a keeps its stored true and com.user.b is true. com.user.c is
        // false, although its name appears upper-cased in the except list and it is also
        // blacklisted. The app without INTERNET and com.vendor.system are left out, while
        // com.android.chrome and the app's own package are kept.
        assertEquals("{app.java.vpn=false, com.android.chrome=false, com.user.a=true, com.user.b=true, com.user.c=false}",
                startWithPolicy("{enforceSplitTunnelPolicy: false, disallowAllAppsInSplitTunnelExcept:"
                        + " ['com.user.b', 'COM.USER.C'], allowAllAppsInSplitTunnelExcept: ['none'],"
                        + " blackListedApps: ['com.user.c']}"));
        // Enforced: the allow rule, applied after the disallow one, overrides the user's choice.
        assertEquals("{app.java.vpn=true, com.android.chrome=true, com.user.a=false, com.user.b=true, com.user.c=false}",
                startWithPolicy("{enforceSplitTunnelPolicy: true, disallowAllAppsInSplitTunnelExcept:"
                        + " ['com.user.b'], allowAllAppsInSplitTunnelExcept: ['com.user.a', 'com.user.c'],"
                        + " blackListedApps: []}"));
    }
}
