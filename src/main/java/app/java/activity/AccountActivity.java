/*
 * Shows the user's account tier and expiry date from UserDefaults, and leaves either for a connect
 * screen chosen by tier or for the premium purchase screen. Two tap counters, shared by the row
 * listeners and the dialog listeners, gate hidden dialogs. Taps on the account rows open a dialog
 * with the stored device ID. Taps inside that dialog open a second dialog showing device ID,
 * status ID, node IP and base URL. Each dialog appears only when ApiUtils returns a non-empty
 * device ID, and each counter is reset when its dialog closes or the ID is missing.
 */
package app.java.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.java.Application;
import app.java.requestHandler.ApiUtils;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivityAccountBinding;
import app.utils.StringChecker;
import app.utils.UserDefaults;

public class AccountActivity extends AppCompatActivity {
    private ActivityAccountBinding binding;
    private View view;
    /**
     * Both rows add to the same accountClickCount, so three taps on each row reach 6, pass the
     * greater-than-five check and open the device ID dialog.
     */
    int accountClickCount = 0, fullAlertClickCount = 0;

    // More than five taps on the account type or expiry row reveal the device ID dialog
    private void HandleMultiClick() {
        binding.llAccountType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountClickCount++;
                if (accountClickCount > 5) {
                    displayDeviceIDAlert();
                }
            }
        });
        binding.llExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountClickCount++;
                if (accountClickCount > 5) {
                    displayDeviceIDAlert();
                }
            }
        });
    }

    /**
     * The ApiUtils device ID only decides whether the dialog appears. The number shown is the
     * integer device key from the application-wide defaults, turned into text by concatenation.
     */
    private void displayDeviceIDAlert() {
        ApiUtils apiUtils = new ApiUtils();
        String deviceId = apiUtils.getDeviceID(getApplicationContext());

        if (!StringChecker.isEmpty(deviceId)) {
            Dialog mDialog = new Dialog(AccountActivity.this);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With back and outside taps disabled, the dialog closes only through its yes button
            // or the hidden tap sequence on its main layout.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setContentView(R.layout.dialog_device_id_layout);
            AppCompatButton yesBtn = mDialog.findViewById(R.id.yes_btn);
            TextView tvDeviceID = mDialog.findViewById(R.id.tvDeviceID);
            RelativeLayout mainLayout = mDialog.findViewById(R.id.mainLayout);


            tvDeviceID.setText(Application.getInstance().defaults.getIntPkDeviceID() + "");

            yesBtn.setOnClickListener(view -> {
                mDialog.dismiss();
                // Resetting here means six fresh taps on the account rows are needed to open the
                // dialog again.
                accountClickCount = 0;

            });
            // More than five taps inside the dialog open the full device data dialog
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fullAlertClickCount++;

                    // fullAlertClickCount is not reset on this path. It keeps its value until the
                    // full dialog's yes button or its missing-ID branch clears it.
                    if (fullAlertClickCount > 5) {
                        mDialog.dismiss();
                        accountClickCount = 0;
                        displayFullAlert();
                    }
                }
            });


            mDialog.show();
        } else {
            Toast.makeText(this, "Device ID not Found!", Toast.LENGTH_SHORT).show();
            accountClickCount = 0;
        }

    }

    /**
     * Repeats the device ID check and builds a second non-cancelable dialog. Each of the four
     * values is turned into text by concatenation, so a null object value shows as the text null.
     */
    private void displayFullAlert() {
        ApiUtils apiUtils = new ApiUtils();
        String deviceId = apiUtils.getDeviceID(getApplicationContext());

        if (!StringChecker.isEmpty(deviceId)) {
            Dialog mDialog = new Dialog(AccountActivity.this);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setContentView(R.layout.dialog_data_layout);

            AppCompatButton yesBtn = mDialog.findViewById(R.id.yes_btn);


            TextView tvDeviceID = mDialog.findViewById(R.id.tvDeviceID);
            TextView tvStatusID = mDialog.findViewById(R.id.tvStatusID);
            TextView tvIP = mDialog.findViewById(R.id.tvIP);
            TextView tvURL = mDialog.findViewById(R.id.tvURL);

            String deviceID = Application.getInstance().defaults.getIntPkDeviceID() + "";
            String statusID = Application.getInstance().defaults.getIntPkBrandsStatusID() + "";
            String ip = Application.getInstance().defaults.getNodeIP() + "";
            String url = Application.getInstance().defaults.getBase_url() + "";

            tvDeviceID.setText(deviceID);
            tvStatusID.setText(statusID);
            tvIP.setText(ip);
            tvURL.setText(url);


            yesBtn.setOnClickListener(view -> {
                mDialog.dismiss();
                fullAlertClickCount = 0;
            });
            mDialog.show();
        } else {
            Toast.makeText(this, "Device ID not Found!", Toast.LENGTH_SHORT).show();
            fullAlertClickCount = 0;
        }

    }

    /**
     * Tier value 3 counts as premium and opens PremiumConnectActivity; every other value opens
     * FreeConnectActivity. This screen is then finished.
     */
    private void goToMainPage() {

        Intent intent;
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getIsFreeOrTrialOrPremium() == 3) {
            intent = new Intent(AccountActivity.this, PremiumConnectActivity.class);
        } else {
            intent = new Intent(AccountActivity.this, FreeConnectActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void setupView() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        // The default branch labels tier 1 and any unknown value as free. Tier 2 is trial, and
        // tier 3 is premium, whose button offers an upgrade instead of a purchase.
        switch (defaults.getIsFreeOrTrialOrPremium()) {
            default:
                binding.tvType.setText(getString(R.string.free_user));
                binding.btnBuyPremium.setText(getString(R.string.buy_premium));
                break;
            case 2:
                binding.tvType.setText(getString(R.string.trial_user));
                binding.btnBuyPremium.setText(getString(R.string.buy_premium));
                break;
            case 3:
                binding.tvType.setText(getString(R.string.premium_user));
                binding.btnBuyPremium.setText(getString(R.string.upgrade_premium));
                break;
        }

        binding.tvExpiry.setText(defaults.getExpiryDate());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupView and HandleMultiClick both read binding, so the layout must be inflated and set
        // before they run.
        binding = ActivityAccountBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);
        setupView();
        HandleMultiClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    public void goBack(View view) {
        goToMainPage();
    }

    public void goToPremiumPage(View view) {

        Intent intent = new Intent(AccountActivity.this, PremiumActivity.class);
        // With RootPage set to AccountActivity, PremiumActivity's back navigation returns here
        // instead of to a connect screen.
        intent.putExtra("RootPage", "AccountActivity");
        startActivity(intent);
        finish();

    }

    @Override
    public void onBackPressed() {
        // The tier-specific connect screen is started and this activity finished before the
        // default back handling runs.
        goToMainPage();
        super.onBackPressed();
    }
}
