/*
 * Checks SplitTunnelingActivity's app list against two packages installed into Robolectric's
 * package manager, reading the saved choices back from VPNDatabase's appDao. Each test starts from
 * cleared tables, both packages installed and changes allowed; open launches the screen and waits
 * for rows, rows lays out the RecyclerView and keys each row's checkbox by its label, and save
 * clicks the save button beside the list. The last test also runs OpenVpnService and reads the app
 * lists that VpnBuilderShadow records for each established tunnel.
 */
package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.VPNDatabase;
import app.java.activity.FreeConnectActivity;
import app.java.activity.SplitTunnelingActivity;
import app.java.model.InstalledApp;
import app.java.service.OpenVpnService;
import app.java.vpn.R;
import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

import apistandin.ApiServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** J13: choosing the apps the tunnel carries, from SplitTunnelingActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplitTunnelingTest {
    private final Application app = Application.getInstance();
    private final UserDefaults defaults = new UserDefaults(app);
    private VPNDatabase database;

    @Before
    public void setUp() {
        // Clearing the tables keeps rows stored by earlier tests out of what selected reads.
        database = VPNDatabase.getDatabase(app);
        database.clearAllTables();
        install("com.example.maps", "Maps");
        install("com.example.chat", "Chat");
        defaults.setAllowToChangeSplitTunnelSettings(true);
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the text the rows map is keyed by, so the tests look rows up as "Maps" and
        // "Chat".
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private RecyclerView open() {
        SplitTunnelingActivity activity = Host.launch(new Intent(app, SplitTunnelingActivity.class));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list can fill after launch returns, so the adapter count is polled.
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The checks of the rows shown, by label. */
    private static Map<String, CheckBox> rows(RecyclerView list) {
        // A RecyclerView creates its child views only in layout, so it is measured and laid out at
        // a fixed 1000 by 4000 size, tall enough for both rows; rows that are filtered out are
        // absent from the map.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        Map<String, CheckBox> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.tv_app_name)).getText().toString(), row.findViewById(R.id.cb_selected));
        }
        return rows;
    }

    private static void save(RecyclerView list) {
        ((View) list.getParent()).findViewById(R.id.btn_save).performClick();
    }

    /**
     * Returns the stored flag of the first row with that package, and fails when the package was
     * never stored, so each check also proves the row exists.
     */
    private boolean selected(String packageName) {
        for (InstalledApp stored : database.appDao().getAll()) {
            if (stored.getPackageName().equals(packageName)) {
                return stored.getSelected();
            }
        }
        throw new AssertionError(packageName + " not stored");
    }

    @Test
    public void chosenAppsAreSearchedAndSaved() {
        RecyclerView list = open();
        int all = list.getAdapter().getItemCount();
        EditText search = ((View) list.getParent()).findViewById(R.id.et_search);
        // "MAPS" narrowing the list to one row shows the search ignores case; clearing it must
        // bring back every row.
        search.setText("MAPS");
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setText("");
        Host.waitFor(() -> list.getAdapter().getItemCount() == all);

        // Both apps start selected, so clicking Maps clears it while Chat stays chosen.
        rows(list).get("Maps").performClick();
        save(list);
        assertFalse(selected("com.example.maps"));
        assertTrue(selected("com.example.chat"));
        assertEquals(app.getString(R.string.settings_changed), ShadowToast.getTextOfLatestToast());
        // With no OpenVpnService in the running list, saving goes to the connect screen and starts
        // no service.
        assertEquals(FreeConnectActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void blacklistedAppsAreHiddenAndChangesRefusedWhenNotAllowed() {
        defaults.setBlackListedApps("[\"com.example.chat\"]");
        defaults.setAllowToChangeSplitTunnelSettings(false);
        RecyclerView list = open();
        Map<String, CheckBox> rows = rows(list);
        // The blacklisted app is hidden yet still stored as selected.
        assertFalse(rows.containsKey("Chat"));
        assertTrue(selected("com.example.chat"));
        // Changes are off, so the checkbox is disabled and the click plus save leave the stored
        // value, show no toast and start nothing.
        assertFalse(rows.get("Maps").isEnabled());
        rows.get("Maps").performClick();
        save(list);
        assertTrue(selected("com.example.maps"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Close goes back to the connect screen, once.
        ((SplitTunnelingActivity) list.getContext()).closeClicked(null);
        // Exactly one start: the second read finds the queue empty.
        assertEquals(FreeConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void runningServiceRebuildsTunnelWithSavedApps() throws Exception {
        ApiServer server = ApiServer.start();
        defaults.setAnyConnectServer(server.baseUrl().replaceAll("^http://|/$", ""));
        defaults.setUserName("user");
        defaults.setPassword("secret");
        RecyclerView list = open();
        ServiceController<OpenVpnService> service = Host.openVpnService();
        // Emptied so index 0 is this test's first tunnel and index 1 the rebuilt one.
        VpnBuilderShadow.established.clear();
        // The profile's UUID goes under the package name plus ".UUID", the key the service is
        // started with here.
        Intent start = new Intent(app, OpenVpnService.class)
                .putExtra(app.getPackageName() + ".UUID", ProfileManager.create("gateway").getUUID().toString());
        service.get().onStartCommand(start, 0, 1);
        Host.waitFor(() -> service.get().getConnectionState() == 5);
        assertTrue(VpnBuilderShadow.established.get(0).contains("com.example.maps"));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OpenVpnService.class);
        // Reporting OpenVpnService as running makes save start it with IS_NEED_UPDATE instead of
        // going to the connect screen as in the first test.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        rows(list).get("Maps").performClick();
        save(list);
        Intent update = shadowOf(app).getNextStartedService();
        assertTrue(update.getBooleanExtra(OpenVpnService.IS_NEED_UPDATE, false));
        // Delivered by hand with start ID 2, after which the rebuilt tunnel carries Chat but no
        // longer Maps.
        service.get().onStartCommand(update, 0, 2);
        List<String> rebuilt = VpnBuilderShadow.established.get(1);
        assertFalse(rebuilt.contains("com.example.maps"));
        assertTrue(rebuilt.contains("com.example.chat"));

        service.get().stopVPN();
        Host.waitFor(() -> service.get().getConnectionState() == 6);
        server.stop();
    }
}
