/*
 * Robolectric tests for the free connect screen, the drawer shared by both connect screens, and
 * the tic-tac-toe screen. Before each test a local ApiServer is started and its address stored as
 * the base URL, so the app's calls are recorded and can be read back as action names. connect()
 * plays the system's part in starting the VPN: it taps connect, returns RESULT_OK to the
 * permission request, then feeds the last started service intent to an OpenVpnService controller.
 * Tests then advance time with Host.idle and wait on the recorded actions for calls that arrive
 * later.
 */
package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.java.activity.AccountActivity;
import app.java.activity.FreeConnectActivity;
import app.java.activity.LocationActivity;
import app.java.activity.PremiumActivity;
import app.java.activity.PremiumConnectActivity;
import app.java.activity.SplitTunnelingActivity;
import app.java.activity.TicTacToeActivity;
import app.java.service.OpenVpnService;
import app.java.vpn.R;
import app.utils.UserDefaults;

import apistandin.ApiServer;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 the free connect screen, J8 the drawer on both connect screens, J14 tic-tac-toe. */
@RunWith(RobolectricTestRunner.class)
public class FreeScreenTest {
    /** Pools as the init reply gives them: Auto and Germany free, United States premium. */
    static final String POOLS = "[{listPlaceNumber:1,displayString:Auto,isFreeOrTrialOrPremium:1,flagImageUrl:''},"
            + "{listPlaceNumber:2,displayString:Germany,isFreeOrTrialOrPremium:1,flagImageUrl:''},"
            + "{listPlaceNumber:3,displayString:'United States',isFreeOrTrialOrPremium:3,flagImageUrl:''}]";
    private final Application app = Application.getInstance();
    private final UserDefaults defaults = new UserDefaults(app);
    /**
     * Started in setUp and stopped in tearDown, so each test sees only its own requests.
     */
    private ApiServer server;
    private ServiceController<OpenVpnService> vpn;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        defaults.setBase_url(server.baseUrl());
        defaults.setFirebaseDeviceID(11);
        defaults.setServerList(POOLS);
        // Selects the OpenConnect path for the connect button, which connect() relies on.
        Application.isOpenConnect = true;
        // connect() hands the start intent to this controller, and the tests read the connection
        // state from it.
        vpn = Host.openVpnService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reduces each recorded request to its action field; a request without one maps to an empty
     * string.
     */
    private List<String> actions() {
        return server.requests().stream().map(r -> r.optString("action")).collect(Collectors.toList());
    }

    private <T extends Activity> T launch(Class<T> cls) {
        return Host.launch(new Intent(app, cls));
    }

    /** Connects through OpenConnect from the connect button, playing Android's part. */
    private FreeConnectActivity connect() {
        FreeConnectActivity screen = launch(FreeConnectActivity.class);
        screen.findViewById(R.id.ll_top_view).performClick();
        Activity grant = Host.launch(Host.nextActivity());  // GrantPermissionsActivity: the user allows the VPN
        // Returns RESULT_OK for the request the grant activity started, as if the user allowed the
        // VPN.
        shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivity(), Activity.RESULT_OK, null);
        List<Intent> started = shadowOf(app).getAllStartedServices();  // the last is its OpenVpnService start
        // Runs the service's start command with that intent, which Android would otherwise do.
        vpn.withIntent(started.get(started.size() - 1)).startCommand(0, 1);
        Host.waitFor(() -> actions().contains("successConnectCall"));
        // Checks that no other call came before the success call and none came in between.
        assertEquals(List.of("getPremiumUserpass", "successConnectCall"), actions());
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void freeUserConnectsAndDisconnectsWithBanner() {
        // With the banner flag on, a free user sees the middle banner.
        defaults.setDisplayMainScreenBannerAdd(true);
        FreeConnectActivity screen = connect();
        assertEquals("Free User", text(screen, R.id.tv_user_type));
        View banner = screen.findViewById(R.id.ad_view_middle);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A second tap while connected disconnects; the test waits until the server has recorded
        // it.
        screen.findViewById(R.id.ll_top_view).performClick();
        Host.waitFor(() -> actions().contains("disconnectCall"));
        assertEquals(6, vpn.get().getConnectionState());
        // A disconnect the user asked for raises no dialog, unlike the session end in the next
        // test.
        assertNull("asked for: no dialog", ShadowDialog.getLatestDialog());

        defaults.setServerList("[]");  // nothing stored to connect to
        screen.findViewById(R.id.ll_top_view).performClick();
        // With no stored pool the tap stops at this toast instead of starting the VPN.
        assertEquals("Server Error, Please Choose other server and try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionEndingOnItsOwnShowsDisconnectedDialog() {
        defaults.setIsFreeOrTrialOrPremium(2);
        FreeConnectActivity screen = connect();
        // Tier 2 shows as Trial User, and the middle banner is hidden.
        assertEquals("Trial User", text(screen, R.id.tv_user_type));
        assertEquals(View.GONE, screen.findViewById(R.id.ad_view_middle).getVisibility());

        // Split tunneling can't change while connected.
        screen.findViewById(R.id.rl_split_tunneling).performClick();
        // While connected, the split tunneling row shows this dialog and starts nothing.
        assertEquals("Please disconnect the VPN to change the setting.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMain)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        Host.idle(Duration.ofHours(1));  // the session time of the reply runs out
        // A session that ends on its own still reports the disconnect to the server, then shows
        // the session-ended dialog.
        Host.waitFor(() -> actions().contains("disconnectCall"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.session_ended),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

        // A later screen's session end shows it on that screen, not on this one.
        dialog.findViewById(R.id.ok_btn).performClick();
        // After the dialog is closed, showDisconnectedDialog for a newer screen must attach the
        // dialog to that screen and show it there.
        FreeConnectActivity later = launch(FreeConnectActivity.class);
        app.showDisconnectedDialog(later, app.getString(R.string.session_ended));
        assertEquals(later, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerRowsReachTheirScreensOnBothConnectScreens() {
        // The split tunneling row must be visible for the drawer loop to tap it.
        defaults.setDisplaySplitTunnelButton(true);
        // The same rows must reach the same screens on both connect screens.
        for (Class<? extends Activity> cls : List.of(FreeConnectActivity.class, PremiumConnectActivity.class)) {
            Activity screen = launch(cls);
            int[] rows = {R.id.rl_my_account, R.id.rl_tic_tac_toe, R.id.rl_split_tunneling};
            Class<?>[] next = {AccountActivity.class, TicTacToeActivity.class, SplitTunnelingActivity.class};
            for (int i = 0; i < rows.length; i++) {
                screen.findViewById(rows[i]).performClick();
                assertEquals(next[i].getName(), Host.nextActivity().getComponent().getClassName());
            }
            screen.findViewById(R.id.rl_like_us).performClick();
            Intent like = Host.nextActivity();
            assertEquals(Intent.ACTION_VIEW, like.getAction());
            // The like-us row opens the store page for the app's own package.
            assertEquals("market://details?id=app.java.vpn", like.getDataString());
        }
        FreeConnectActivity free = launch(FreeConnectActivity.class);
        // Upgrade on the free screen opens the plans screen with PremiumConnectActivity as
        // RootPage.
        free.findViewById(R.id.ll_upgrade).performClick();
        Intent plans = Host.nextActivity();
        assertEquals(PremiumActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("PremiumConnectActivity", plans.getStringExtra("RootPage"));
        free.findViewById(R.id.ll_location).performClick();
        assertEquals(LocationActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
    }

    @Test
    public void splitTunnelingRowHiddenWhenSwitchedOff() {
        defaults.setDisplaySplitTunnelButton(false);
        Activity screen = launch(FreeConnectActivity.class);
        // Turning the flag off hides both the row and its divider.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_split_tunneling).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.dividerSplitTunneling).getVisibility());
    }

    @Test
    public void ticTacToeWonThenDrawnThenBackToConnectScreen() {
        TicTacToeActivity game = launch(TicTacToeActivity.class);
        ViewGroup board = game.findViewById(R.id.grid_board);
        for (int cell : new int[] {0, 3, 1, 4, 2, 5}) {  // X takes the top row; O's last move is refused
            board.getChildAt(cell).performClick();
        }
        assertEquals("Player X wins!", text(game, R.id.tv_status));
        // Cell 5 stays empty because the game ended on X's third move, at cell 2.
        assertEquals("", ((TextView) board.getChildAt(5)).getText().toString());

        // New game clears the board; the nine moves that follow fill every cell without three in a
        // line.
        game.findViewById(R.id.btn_new_game).performClick();
        for (int cell : new int[] {0, 1, 2, 4, 3, 5, 7, 6, 8}) {
            board.getChildAt(cell).performClick();
        }
        assertEquals("It's a draw!", text(game, R.id.tv_status));

        // Back from the game goes to the connect screen for the stored tier, and tier 3 leads to
        // the premium one.
        defaults.setIsFreeOrTrialOrPremium(3);
        game.findViewById(R.id.tv_back).performClick();
        assertEquals(PremiumConnectActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
    }
}
