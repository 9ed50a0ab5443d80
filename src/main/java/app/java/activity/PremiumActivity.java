/*
 * Presents four subscription choices, highlights the one that matches the stored SKU for a premium
 * user, and hands a chosen SKU to SubscribeActivity. The RootPage extra read in onCreate decides
 * where back navigation goes and is forwarded with every purchase. Each navigation out of this
 * screen finishes it.
 */
package app.java.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.java.vpn.R;
import app.java.vpn.databinding.ActivityPremiumBinding;
import app.utils.UserDefaults;

public class PremiumActivity extends AppCompatActivity {
    private ActivityPremiumBinding binding;
    private View view;
    /**
     * Starts as the connect-screen route and is replaced in onCreate by the RootPage extra.
     */
    private String rootPage = "PremiumConnectActivity";


    /**
     * Only the text PremiumConnectActivity, in any letter case, leads to a connect screen picked
     * by tier. Any other value, such as AccountActivity, returns to the account screen.
     */
    private void goToRootPage() {
        Intent intent;
        if (rootPage.equalsIgnoreCase("PremiumConnectActivity")) {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            if (defaults.getIsFreeOrTrialOrPremium() == 3) {
                intent = new Intent(PremiumActivity.this, PremiumConnectActivity.class);
            } else {
                intent = new Intent(PremiumActivity.this, FreeConnectActivity.class);
            }
        } else {
            intent = new Intent(PremiumActivity.this, AccountActivity.class);

        }
        startActivity(intent);
        finish();
    }

    /**
     * Highlighting happens only for tier 3. The stored SKU is compared case-insensitively with the
     * four item string resources in order, and a SKU that matches none leaves every item
     * unhighlighted.
     */
    private void setupIAPView() {
        Log.wtf("-this", "199 SetupView");
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        String sku = defaults.getSku();
        if (defaults.getIsFreeOrTrialOrPremium() == 3) {
            Log.wtf("-this", "203 SetupView IF ");
            if (sku.equalsIgnoreCase(getString(R.string.item_one))) {
                Log.wtf("-this", "205 SetupView 1 month");
                binding.itemOneMonth.setBackground(getResources().getDrawable(R.drawable.purchased_background));
            } else if (sku.equalsIgnoreCase(getString(R.string.item_two))) {
                Log.wtf("-this", "208 SetupView 3 month");
                binding.itemThreeMonth.setBackground(getResources().getDrawable(R.drawable.purchased_background));
            } else if (sku.equalsIgnoreCase(getString(R.string.item_three))) {
                Log.wtf("-this", "211 SetupView 6 month");
                binding.itemSixMonth.setBackground(getResources().getDrawable(R.drawable.purchased_background));
            } else if (sku.equalsIgnoreCase(getString(R.string.item_four))) {
                Log.wtf("-this", "222 SetupView 12 month");
                binding.itemTwelveMonth.setBackground(getResources().getDrawable(R.drawable.purchased_background));
            }
        }
    }

    /**
     * The four buy methods differ only in the SKU resource they send. Each one passes rootPage
     * along and finishes this screen.
     */
    public void buyOneMonth(View view) {
        Log.wtf("-this", "Premium SKU Sent : " + getString(R.string.item_one));
        Intent intent = new Intent(PremiumActivity.this, SubscribeActivity.class);
        intent.putExtra("sku", getString(R.string.item_one));
        intent.putExtra("RootPage", rootPage);
        startActivity(intent);
        finish();
    }

    public void buyThreeMonth(View view) {
        Log.wtf("-this", "Premium SKU Sent : " + getString(R.string.item_two));
        Intent intent = new Intent(PremiumActivity.this, SubscribeActivity.class);
        intent.putExtra("sku", getString(R.string.item_two));
        intent.putExtra("RootPage", rootPage);
        startActivity(intent);
        finish();
    }

    public void buySixMonths(View view) {
        Log.wtf("-this", "Premium SKU Sent : " + getString(R.string.item_three));
        Intent intent = new Intent(PremiumActivity.this, SubscribeActivity.class);
        intent.putExtra("sku", getString(R.string.item_three));
        intent.putExtra("RootPage", rootPage);
        startActivity(intent);
        finish();
    }

    public void buyTwelveMonths(View view) {
        Log.wtf("-this", "Premium SKU Sent : " + getString(R.string.item_four));
        Intent intent = new Intent(PremiumActivity.this, SubscribeActivity.class);
        intent.putExtra("sku", getString(R.string.item_four));
        intent.putExtra("RootPage", rootPage);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPremiumBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);
        // setupIAPView does not read rootPage, so it may run before the extra is loaded.
        setupIAPView();
        try {
            rootPage = getIntent().getStringExtra("RootPage");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void goBack(View view) {
        goToRootPage();
    }

    @Override
    public void onBackPressed() {
        // The root page is started before the default back handling runs.
        goToRootPage();
        super.onBackPressed();
    }
}
