package app.java.activity;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.java.service.OpenVpnService;

/**
 * Asks for VPN permission (the system dialog, when VpnService.prepare says it is needed), then
 * starts OpenVpnService for the profile named by the "<packageName>.UUID" extra. A refusal starts
 * nothing.
 */
public class GrantPermissionsActivity extends ComponentActivity {
    private String uuid;

    private final ActivityResultLauncher<Intent> askPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            startVPN();
        }
        finish();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            askPermission.launch(intent);
        } else {
            startVPN();
            finish();
        }
    }

    private void startVPN() {
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.putExtra(getPackageName() + ".UUID", uuid);
        startService(intent);
    }
}
