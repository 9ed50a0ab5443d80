/*
 * Robolectric tests for the location list, the account screen and the plans screen. Each test
 * drives a real activity through taps, then checks what it stored in UserDefaults, which dialog or
 * toast it raised and which activity it asked to start next. Before each test the three-pool list
 * from FreeScreenTest is stored, so list sizes and positions refer to that list. The tier number
 * set with setIsFreeOrTrialOrPremium before launch changes each screen's behaviour; the assertions
 * show 3 as Premium User and 2 as Trial User. Activities get a RootPage extra, which the plans
 * screen uses to choose where back leads.
 */
package app.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.java.activity.AccountActivity;
import app.java.activity.FreeConnectActivity;
import app.java.activity.LocationActivity;
import app.java.activity.PremiumActivity;
import app.java.activity.PremiumConnectActivity;
import app.java.activity.SubscribeActivity;
import app.java.vpn.R;
import app.utils.UserDefaults;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 choose a location, J10 the account screen, J11 the plans screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The tests rely on this shared instance: the UserDefaults built on it reads and writes the
     * same stored settings the launched screens read.
     */
    private final Application app = Application.getInstance();
    private final UserDefaults defaults = new UserDefaults(app);

    @Before
    public void setUp() {
        // Auto and Germany are free and United States is premium, so the location list starts with
        // three rows in that order.
        defaults.setServerList(FreeScreenTest.POOLS);
    }

    /**
     * A null rootPage still puts the RootPage key, holding a null value that getStringExtra reads
     * back as null.
     */
    private <T extends Activity> T launch(Class<T> cls, String rootPage) {
        return Host.launch(new Intent(app, cls).putExtra("RootPage", rootPage));
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Compares by class name with the component of the next started intent, so the test fails if
     * the screen started another activity.
     */
    private static void assertNext(Class<?> cls) {
        assertEquals(cls.getName(), Host.nextActivity().getComponent().getClassName());
    }

    /** Taps row `position` of the list shown, once it is laid out. */
    private static void pick(LocationActivity screen, int position) {
        // Lets the main looper run 100 ms so the RecyclerView lays out its rows; before layout
        // findViewHolderForAdapterPosition can return null.
        Host.idle(Duration.ofMillis(100));
        RecyclerView list = screen.findViewById(R.id.rv_location);
        // position indexes the adapter as currently filtered, not the stored pool list.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void searchedLocationIsSavedAndOpensConnectScreenOfTier() {
        // Tier 3 lets the premium United States row be chosen without the upgrade dialog.
        defaults.setIsFreeOrTrialOrPremium(3);
        LocationActivity screen = launch(LocationActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.rv_location);
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) screen.findViewById(R.id.et_search)).setText("STATES");
        // Typing STATES leaves one row, so the filter matches regardless of case against the
        // stored name United States.
        assertEquals(1, list.getAdapter().getItemCount());
        pick(screen, 0);
        assertEquals(2, defaults.getSelectedServerPosition());  // its place in the stored list
        // The stored list position is the pool's listPlaceNumber, 3, kept apart from its index, 2.
        assertEquals(3, defaults.getServerListPosition());
        assertEquals("United States", defaults.getRoutePrefix());
        // A tier-3 user goes on to the premium connect screen.
        assertNext(PremiumConnectActivity.class);
    }

    @Test
    public void freeUserPickingPremiumServerGetsDialogAndStays() {
        // With no tier set the user is treated as free, so picking row 2, United States, is
        // refused.
        LocationActivity screen = launch(LocationActivity.class, null);
        pick(screen, 2);
        assertEquals("It is a premium server. please upgrade to premium...",
                text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_dialog)));
        // The refusal starts no activity and leaves the route prefix empty.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", defaults.getRoutePrefix());
        // Germany is a free pool, so the same screen accepts it and opens the free connect screen.
        pick(screen, 1);
        assertEquals("Germany", defaults.getRoutePrefix());
        assertNext(FreeConnectActivity.class);
    }

    @Test
    public void accountShowsPlanAndSixTapsOpenDeviceDialogs() {
        defaults.setIsFreeOrTrialOrPremium(3);
        defaults.setExpiryDate("2030-01-31");
        // Seeds the device ID, status ID, node IP and base URL that the two device dialogs read
        // back.
        defaults.setFirebaseDeviceID(11);
        defaults.setIntPkDeviceID("42");
        defaults.setIntPkBrandsStatusID(7);
        defaults.setNodeIP("127.0.0.1");
        defaults.setBase_url("http://127.0.0.1:8080/");
        AccountActivity screen = launch(AccountActivity.class, null);
        // Tier 3 shows as Premium User, and the stored expiry date is shown as it was stored.
        assertEquals("Premium User", text(screen.findViewById(R.id.tv_type)));
        assertEquals("2030-01-31", text(screen.findViewById(R.id.tv_expiry)));
        assertEquals("Upgrade Premium", text(screen.findViewById(R.id.btn_buy_premium)));

        for (int i = 0; i < 5; i++) {  // taps on either row count together
            screen.findViewById(i % 2 == 0 ? R.id.ll_account_type : R.id.ll_expiry).performClick();
        }
        // Five taps shared between the account-type and expiry rows are not yet enough to open a
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The sixth tap opens the short device dialog, which shows only the device ID.
        screen.findViewById(R.id.ll_expiry).performClick();
        Dialog deviceDialog = ShadowDialog.getLatestDialog();
        assertEquals("42", text(deviceDialog.findViewById(R.id.tvDeviceID)));
        // Six taps on the dialog's main layout close it and open a fuller dialog with status ID,
        // IP and base URL.
        for (int i = 0; i < 6; i++) {
            deviceDialog.findViewById(R.id.mainLayout).performClick();
        }
        assertFalse(deviceDialog.isShowing());
        Dialog full = ShadowDialog.getLatestDialog();
        assertEquals("42 7 127.0.0.1 http://127.0.0.1:8080/", text(full.findViewById(R.id.tvDeviceID)) + " "
                + text(full.findViewById(R.id.tvStatusID)) + " " + text(full.findViewById(R.id.tvIP)) + " "
                + text(full.findViewById(R.id.tvURL)));

        // The buy button opens the plans screen and names this screen as RootPage, which the plans
        // screen later uses for back.
        screen.findViewById(R.id.btn_buy_premium).performClick();
        Intent plans = Host.nextActivity();
        assertEquals(PremiumActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("AccountActivity", plans.getStringExtra("RootPage"));
    }

    @Test
    public void noDeviceIdGivesToastAndBackGoesToConnectScreen() {
        // Tier 2 with no device ID stored in this test.
        defaults.setIsFreeOrTrialOrPremium(2);
        AccountActivity screen = launch(AccountActivity.class, null);
        assertEquals("Trial User", text(screen.findViewById(R.id.tv_type)));
        for (int i = 0; i < 6; i++) {
            screen.findViewById(R.id.ll_account_type).performClick();
        }
        // Six taps on a single row reach the count, but without a device ID a toast replaces the
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Device ID not Found!", ShadowToast.getTextOfLatestToast());
        // For this tier-2 user, back leads to the free connect screen.
        screen.onBackPressed();
        assertNext(FreeConnectActivity.class);
    }

    @Test
    public void plansHighlightBoughtOneAndBuyButtonsOpenSubscribe() {
        defaults.setIsFreeOrTrialOrPremium(3);
        // The stored SKU is the second plan's, so only the three-month row should carry the
        // purchased background.
        defaults.setSku(app.getString(R.string.item_two));
        PremiumActivity screen = launch(PremiumActivity.class, "AccountActivity");
        // rows and skus are parallel: row i should open the subscribe screen with SKU i.
        int[] rows = {R.id.item_one_month, R.id.item_three_month, R.id.item_six_month, R.id.item_twelve_month};
        int[] skus = {R.string.item_one, R.string.item_two, R.string.item_three, R.string.item_four};
        for (int i = 0; i < rows.length; i++) {
            Drawable background = screen.findViewById(rows[i]).getBackground();
            // A row's background may be null or another drawable; only i == 1 must have been
            // created from purchased_background.
            assertEquals(i == 1, background != null
                    && shadowOf(background).getCreatedFromResId() == R.drawable.purchased_background);
            screen.findViewById(rows[i]).performClick();
            Intent subscribe = Host.nextActivity();
            assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
            assertEquals(app.getString(skus[i]), subscribe.getStringExtra("sku"));
            // Each subscribe intent passes on the RootPage the plans screen was launched with.
            assertEquals("AccountActivity", subscribe.getStringExtra("RootPage"));
        }
        // Launched with RootPage AccountActivity, back returns to the account screen.
        screen.onBackPressed();
        assertNext(AccountActivity.class);

        defaults.setIsFreeOrTrialOrPremium(1);
        // With tier 1 and RootPage PremiumConnectActivity, back goes to the free connect screen
        // rather than the premium one named in RootPage.
        launch(PremiumActivity.class, "PremiumConnectActivity").onBackPressed();
        assertNext(FreeConnectActivity.class);
    }
}
