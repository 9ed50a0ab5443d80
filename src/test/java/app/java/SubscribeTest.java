package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.java.activity.FreeConnectActivity;
import app.java.activity.PremiumActivity;
import app.java.activity.PremiumConnectActivity;
import app.java.activity.SubscribeActivity;
import app.java.vpn.R;
import app.utils.UserDefaults;

import apistandin.ApiServer;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: buying a plan from PremiumActivity's buy buttons, against the billing and API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    private ApiServer server;
    private UserDefaults defaults;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        defaults = new UserDefaults(Application.getInstance());
        defaults.setBase_url(server.baseUrl());
        defaults.setFirebaseDeviceID(4242L);
        // Tier 1 is the starting value the purchase test expects to become 3 and the refusal test
        // expects to keep.
        defaults.setIsFreeOrTrialOrPremium(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** PremiumActivity's three-month button, then the SubscribeActivity it starts, with its product shown. */
    private SubscribeActivity openThreeMonths() {
        PremiumActivity premium = Host.launch(new Intent(Application.getInstance(), PremiumActivity.class)
                .putExtra("RootPage", "PremiumConnectActivity"));
        premium.findViewById(R.id.item_three_month).performClick();
        SubscribeActivity subscribe = Host.launch(Host.nextActivity());
        TextView price = subscribe.findViewById(R.id.tv_one_price);
        // The price fills in after the launch returns, so it is polled until non-empty.
        Host.waitFor(() -> price.length() > 0);
        return subscribe;
    }

    /** The layout's Subscribe button (the last view under the terms). */
    private static void clickSubscribe(SubscribeActivity subscribe) {
        // Relies on layout order: a view added after the button in that parent would be clicked
        // instead.
        ViewGroup root = (ViewGroup) subscribe.findViewById(R.id.text_view_main).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    private JSONObject last() {
        // The latest recorded request; an empty log makes get(-1) throw.
        return server.requests().get(server.requests().size() - 1);
    }

    @Test
    public void purchaseIsAcknowledgedReportedVerifiedAndRouted() throws Exception {
        SubscribeActivity subscribe = openThreeMonths();
        assertEquals("$12.99", ((TextView) subscribe.findViewById(R.id.tv_one_price)).getText().toString());
        assertEquals("Premium access for three months", ((TextView) subscribe.findViewById(R.id.tv_one_title)).getText().toString());
        assertTrue(((TextView) subscribe.findViewById(R.id.text_view_main)).getText().toString().contains("three months subscription"));

        // An older token and the one-month SKU are stored first, so the checks below show the
        // purchase replaced both.
        defaults.setPurchaseToken("old-token");
        defaults.setSku("premium_one_month");
        BillingClient.approveNextPurchase();
        clickSubscribe(subscribe);
        // Awaiting the dialog lets the subscribe request reach the log before it is read.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        JSONObject receipt = last().getJSONObject("googleSubscriptionReceiptObj");
        assertEquals("subscribeDeviceToPremium", last().getString("action"));
        assertEquals("premium_three_months", receipt.getString("productId"));
        assertEquals(defaults.getPurchaseToken(), receipt.getString("purchaseToken"));
        assertFalse(receipt.getString("purchaseToken").equals("old-token"));
        assertEquals(defaults.getOrderId(), receipt.getString("orderId"));
        assertEquals("1", defaults.getPurchaseState());
        assertEquals("premium_three_months", defaults.getSku());
        assertEquals(3, defaults.getIsFreeOrTrialOrPremium());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Subscription Verified", ((TextView) dialog.findViewById(R.id.tv_message_dialog)).getText().toString());
        // Reset to 1 before OK, so tier 3 after the routing can only come from the init request
        // the OK sends.
        defaults.setIsFreeOrTrialOrPremium(1);
        dialog.findViewById(R.id.ok_btn).performClick();
        assertEquals(PremiumConnectActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertEquals("init", last().getString("action"));
        assertEquals(3, defaults.getIsFreeOrTrialOrPremium());
    }

    @Test
    public void cancelledOrAlreadySubscribedChangesNothing() {
        SubscribeActivity subscribe = openThreeMonths();
        clickSubscribe(subscribe);
        // Two seconds of clock without approval must leave no dialog, no token and no request.
        Host.idle(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", defaults.getPurchaseToken());
        assertTrue(server.requests().isEmpty());
        assertFalse(subscribe.isFinishing());

        // With the three-month SKU already stored, the click routes to FreeConnectActivity and
        // finishes the screen without buying.
        defaults.setSku("premium_three_months");
        clickSubscribe(subscribe);
        assertEquals(FreeConnectActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertTrue(subscribe.isFinishing());
        assertEquals("", defaults.getPurchaseToken());
    }

    @Test
    public void refusedSubscriptionShowsToastAndChangesNothing() throws Exception {
        // A separate loopback server on a free port that answers every path with success false.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"success\":false}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        SubscribeActivity subscribe = openThreeMonths();
        defaults.setBase_url("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        BillingClient.approveNextPurchase();
        clickSubscribe(subscribe);
        Host.waitFor(() -> "Subscription is not verified. Try again!".equals(ShadowToast.getTextOfLatestToast()));
        // stop(0) closes at once; the checks after it read only local state.
        refusing.stop(0);
        assertEquals(1, defaults.getIsFreeOrTrialOrPremium());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(subscribe.isFinishing());
    }
}
