/*
 * Lets the user choose which internet-using apps the VPN tunnel covers. onCreate opens the
 * database, wires the buttons and builds the adapter. After a short delay it collects qualifying
 * installed apps, copies their stored selection state from the database, rewrites the table, and
 * shows them without any blacklisted packages. Saving writes the adapter's list back to the
 * database and, when OpenVpnService is running, sends it an update intent before returning to the
 * tier-specific connect screen. initDB and addRecyclerView must run before the delayed scan
 * reaches checkDB, because it uses both the database and the adapter.
 */
package app.java.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.db.VPNDatabase;
import app.java.Application;
import app.java.adapter.SplitTunnelingAdapter;
import app.java.model.InstalledApp;
import app.java.service.OpenVpnService;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivitySplitTunnelingSettingsBinding;
import app.utils.UserDefaults;

import java.util.ArrayList;
import java.util.List;

public class SplitTunnelingActivity extends AppCompatActivity {
    private ActivitySplitTunnelingSettingsBinding binding;
    private View view;
    SplitTunnelingAdapter adapter;
    VPNDatabase database;

    /**
     * When the stored setting allows changes, the adapter gets a listener that sets the save
     * button's selected state. Otherwise no listener updates the button, and the click handler
     * saves only while the button is selected.
     */
    private void addRecyclerView() {
        Application app = Application.getInstance();

        if (app.defaults.getAllowToChangeSplitTunnelSettings()) {
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new SplitTunnelingAdapter(new ArrayList<InstalledApp>(), new SplitTunnelingAdapter.ChangeStateListener() {
                @Override
                public void onChangeState(boolean isEnable) {
                    binding.btnSave.setSelected(isEnable);
                }
            });

        } else {
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new SplitTunnelingAdapter(new ArrayList<InstalledApp>());
        }
        binding.recyclerView.setAdapter(adapter);

    }

    private void checkDB(ArrayList<InstalledApp> installedAppArrayList) {


        if (!database.appDao().getAll().isEmpty()) {

            List<InstalledApp> dbAppList = database.appDao().getAll();

            // Carry over the stored selection state of apps already in the database
            for (InstalledApp installapp : installedAppArrayList) {
                for (InstalledApp db : dbAppList) {

                    if (db.getPackageName().equals(installapp.getPackageName())) {
                        installapp.setSelected(db.getSelected());
                        installapp.setAdminSelected(db.getAdminSelected());
                        installapp.setUserInteracted(db.getUserInteracted());
                    }
                }
            }

            // The table is cleared only after the old state has been copied onto the new objects.
            // It is then refilled with the full scanned list, so apps that are no longer installed
            // drop out of the database.
            database.clearAllTables();

        }


        // Blacklisted apps are still stored in the database; they are removed only from the list
        // handed to the adapter.
        database.appDao().insertAll(installedAppArrayList);


        Log.wtf("-split", "120 InstallApps size Before BL filter : " + installedAppArrayList.size());

        ArrayList<String> blackListedAppsList = new ArrayList<>();
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        blackListedAppsList = defaults.getBlackListedAppsList();

        // Each blacklist entry is compared case-insensitively with every package name in the
        // scanned list.
        if (blackListedAppsList != null && blackListedAppsList.size() > 0) {

            for (int i = 0; i < blackListedAppsList.size(); i++) {
                for (int j = 0; j < installedAppArrayList.size(); j++) {
                    if (blackListedAppsList.get(i).equalsIgnoreCase(installedAppArrayList.get(j).getPackageName()))
                        installedAppArrayList.remove(installedAppArrayList.get(j));
                }
            }
        }

        Log.wtf("-split", "133 InstallApps size After BL filter : " + installedAppArrayList.size());

        adapter.addData(installedAppArrayList);
    }


    private void goToMainPage() {
        Intent intent;
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getIsFreeOrTrialOrPremium() == 3) {
            intent = new Intent(SplitTunnelingActivity.this, PremiumConnectActivity.class);
        } else {
            intent = new Intent(SplitTunnelingActivity.this, FreeConnectActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initDB() {
        database = VPNDatabase.getDatabase(getApplicationContext());
    }

    private void setInstalledApps() {

        // The scan is posted to run 500 ms later on the Handler's thread, which is the main thread
        // because onCreate calls this method.
        new Handler().postDelayed(() -> {
            PackageManager packageManager = Application.getInstance().getApplicationContext().getPackageManager();

            // Only packages that hold the INTERNET permission are scanned.
            List<PackageInfo> packages = packageManager.getPackagesHoldingPermissions(new String[]{Manifest.permission.INTERNET}, 0);
            ArrayList<InstalledApp> installedAppArrayList = new ArrayList<>();
            for (PackageInfo packageInfo : packages) {
                if (packageInfo != null && packageInfo.applicationInfo != null &&
                        packageInfo.applicationInfo.packageName != null) {

                    // Non-system apps, plus Chrome and YouTube
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                            || packageInfo.applicationInfo.packageName.contains("com.android.chrome")
                            || packageInfo.applicationInfo.packageName.contains("com.google.android.youtube")
                    ) {

                        // New entries start with the flags true, true, false. checkDB overwrites
                        // them with stored values for packages already in the database.
                        installedAppArrayList.add(new InstalledApp(packageInfo.applicationInfo.packageName
                                , packageInfo.applicationInfo.loadLabel(packageManager).toString(), true, true, false));

                    }
                }
            }
            checkDB(installedAppArrayList);
        }, 500);
    }

    private void setOnClickListeners() {
        binding.btnSave.setOnClickListener(view -> {
                    // Saving is allowed only while the button is selected, a state set through the
                    // adapter's change listener.
                    if (binding.btnSave.isSelected()) {
                        saveUnselectedApps(adapter.getInstalledAppList());
                    }
                }
        );

        binding.ivClearFocus.setOnClickListener(view -> {
            binding.clSearch.clearFocus();
            hideKeyboardFrom(getApplicationContext(), binding.clSearch);
        });

    }

    /**
     * Writes every app in the adapter's list with its current flags, not only unchecked ones. A
     * running OpenVpnService then receives IS_NEED_UPDATE set to true, and the user sees a toast
     * before leaving for the connect screen.
     */
    private void saveUnselectedApps(ArrayList<InstalledApp> disabledList) {
        Log.wtf("-Split", "155 saveUnselectedApps called ");
        database.appDao().insertAll(disabledList);

        if (isVpnServiceRunning()) {
            Intent intent = new Intent(getApplicationContext(), OpenVpnService.class);
            intent.putExtra("IS_NEED_UPDATE", true);
            startService(intent);
        }
        Toast.makeText(getApplicationContext(), R.string.settings_changed, Toast.LENGTH_LONG).show();
        goToMainPage();
    }

    private void setupSearch() {
        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The filter is run once on every change and again after it, both times with the
                // same text.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                adapter.getFilter().filter(editable);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must exist before setInstalledApps schedules checkDB.
        initDB();
        binding = ActivitySplitTunnelingSettingsBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);

        setOnClickListeners();
        addRecyclerView();
        setInstalledApps();
        setupSearch();

    }

    public void closeClicked(View view) {
        Log.wtf("-thiss", " Close Clicked");
        onBackPressed();
    }

    /**
     * Reports true when a service with OpenVpnService's class name appears among the running
     * services listed by ActivityManager.
     */
    boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OpenVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the tier-specific connect screen opens.
        super.onBackPressed();
        goToMainPage();
        finish();
    }
}
