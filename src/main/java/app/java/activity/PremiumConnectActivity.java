/*
 * Runs the main connect screen, with two tunnel paths chosen by stored settings: an OpenConnect
 * path and a Shadowsocks path that runs through the V2Ray service. On either path, a request goes
 * to the backend through a view model, and the reply is written into UserDefaults before the
 * tunnel is started. OpenConnect state arrives through the VPNConnector built in onResume, and
 * V2Ray state arrives through ConnectViewModel's LiveData. Both paths update the isConnected and
 * isConnecting flags and redraw through setupView. Success, failure and disconnect are reported
 * back to the backend. The static Application.isOpenConnect flag is set when a connect starts and
 * read on the next onResume, and setupViewModels must run in onCreate before any observer or
 * request is used.
 */
package app.java.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.ViewModelProvider;

import app.java.Application;
import app.java.ang.api.repository.AppRepository;
import app.java.ang.dto.EConfigType;
import app.java.ang.dto.ServerConfig;
import app.java.ang.dto.V2rayConfig;
import app.java.ang.service.V2RayServiceManager;
import app.java.ang.util.AngConfigManager;
import app.java.ang.util.MmkvManager;
import app.java.ang.util.Utils;
import app.java.ang.viewmodel.ConnectViewModel;
import app.java.ang.viewmodel.ViewModelProviderFactory;
import app.java.fragment.DrawerFragment;
import app.java.model.CommonRequestModel;
import app.java.model.Server;
import app.java.networks.ApiResponse;
import app.java.networks.Status;
import app.java.requestHandler.ApiUtils;
import app.java.service.KeepAliveService;
import app.java.service.OpenVpnService;
import app.java.viewModels.DisconnectCallViewModel;
import app.java.viewModels.FailedConnectCallViewModel;
import app.java.viewModels.GetGSSNodeViewModel;
import app.java.viewModels.SuccessConnectCallViewModel;
import app.java.viewModels.VpnUserPassViewModel;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivityPremiumConnectBinding;
import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.StringChecker;
import app.utils.UserDefaults;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.infradead.libopenconnect.LibOpenConnect;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Receives drawer menu taps through onDrawerListener. All connection state lives in the two flags
 * below plus the shared UserDefaults store.
 */
public class PremiumConnectActivity extends AppCompatActivity implements DrawerFragment.DrawerListener {
    private ActivityPremiumConnectBinding binding;
    private View view;
    /**
     * Together with isConnecting this gives three screen states in setupView. Connected shows the
     * top view with the connected background; connecting hides it and shows the animation; neither
     * shows the disconnected background.
     */
    private boolean isConnected = false;
    private boolean isConnecting = false;
    /**
     * Log tag used by most of the Log.wtf calls below.
     */
    public static final String TAG = "-this";
    private VpnUserPassViewModel vpnUserPassViewModel;
    /**
     * Each of these view models gets exactly one observer, registered in setupViewModels, and is
     * then reused for every request of its kind.
     */
    SuccessConnectCallViewModel successConnectViewModel;
    FailedConnectCallViewModel failedConnectViewModel;
    DisconnectCallViewModel disconnectViewModel;
    GetGSSNodeViewModel getSSNodeViewModel;
    ConnectViewModel connectViewModel;
    /**
     * Set to the current time just before a credential or node request.
     * getVPNUserPassObserveViewModel subtracts it from finResponseDelay to store the request
     * delay.
     */
    private long initResponseDelay = 0;
    /**
     * Reset to 0 whenever a request starts, so a value from an earlier reply is never paired with
     * a new start time.
     */
    private long finResponseDelay = 0;
    /**
     * Built only in onResume when the OpenConnect path is active and unbound in onPause. Every use
     * is null-checked because the V2Ray path never creates it.
     */
    private VPNConnector mConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPremiumConnectBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);
        // Observers must exist before onResume reads connectViewModel and before any request is
        // sent, so this runs right after the layout is set.
        setupViewModels();

        // Picks a base URL by the current hour, which is 0 to 23. With 24 or more proxies, hour 14
        // selects index 14. With only 10 proxies, index 14 is out of range and the stored base URL
        // stays as it was.
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        int HOUR_OF_DAY = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if(Application.getInstance().defaults.getProxyArrayList().size() > 0){
            if(Application.getInstance().defaults.getProxyArrayList().size() > HOUR_OF_DAY ){
                String base_url = Application.getInstance().defaults.getProxyArrayList().get(HOUR_OF_DAY);
                defaults.setBase_url(base_url);
                defaults.save();
            }
        }

        // The toggle keeps the drawer state in step. The menu icon opens the drawer from the start
        // edge, so left-to-right and right-to-left layouts both work.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, binding.drawerLayout, R.string.open, R.string.close);
        binding.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        binding.ivMenu.setOnClickListener(v -> {
            binding.drawerLayout.openDrawer(GravityCompat.START);
        });

        // The security provider update is only attempted below API 21. Any exception is printed
        // and dropped so the screen still opens.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                Application.getInstance().updateAndroidSecurityProvider(this);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        initV2Ray();
    }

    /**
     * MULTI_PROCESS_MODE lets other processes of the app read and write the same MMKV store. These
     * fields are set at construction, before onCreate runs.
     */
    private MMKV mainStorage = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE);
    private MMKV settingsStorage = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);
    /**
     * Key under which saveServer stores the generated Shadowsocks server config.
     */
    public final String editGuid = "SHADOWSOCKS";

    public void initV2Ray() {
        // Turns speed reporting on in the settings store on every launch, before any legacy config
        // is migrated.
        settingsStorage.encode("pref_speed_enabled", true);
        migrateLegacy();
    }

    private void migrateLegacy() {
        // Migration runs off the main thread. Its result is posted back with runOnUiThread because
        // Toast and the view model reload must run on the UI thread.
        new Thread(() -> {
            Boolean result = AngConfigManager.INSTANCE.migrateLegacyConfig(this);
            // A null result means there is nothing to report, so no toast is shown. True shows the
            // success toast and reloads the server list; false only shows the failure toast.
            if (result != null) {
            runOnUiThread(() -> {
                if (result) {
                    Toast.makeText(this, getString(R.string.migration_success), Toast.LENGTH_SHORT).show();
                    connectViewModel.reloadServerList();
                } else {
                    Toast.makeText(this, getString(R.string.migration_fail), Toast.LENGTH_SHORT).show();
                }
            });
            }
        }).start();
    }

    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the activity is started. Only RESULT_OK goes on to start V2Ray; any other result
     * leaves the state unchanged.
     */
    private ActivityResultLauncher<Intent> requestPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.wtf(TAG, "Permission Result : " + result);
        if (result.getResultCode() == RESULT_OK) {
            Log.wtf(TAG, "Permission Granted");
            startv2Ray();
        }
    });

    private void startv2Ray() {
        // V2Ray is started only when the SELECTED_SERVER key holds a non-empty string. A missing
        // or empty value returns silently.
        if (mainStorage.decodeString("SELECTED_SERVER") != null && !mainStorage.decodeString("SELECTED_SERVER").equals("")){
            V2RayServiceManager.INSTANCE.startV2Ray(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        // The path is chosen by the static flag on every resume. On the V2Ray path, the running
        // state is mirrored into isConnected without a redraw; on the OpenConnect path, a fresh
        // connector is built each time.
        if (!Application.isOpenConnect) {
            connectViewModel.isRunning().observe(this, isReady -> {
                isConnected = isReady;
            });
        } else {
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    // onUpdate is posted to the UI thread because updateOpenConnectUI changes
                    // views.
                    runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            updateOpenConnectUI();
                        }
                    });
                }
            };
        }
        // Refreshes the flag image and the connection area each time the screen comes back.
        setLocation();
        setupView();
    }

    @Override
    protected void onDestroy() {
        // Stops the broadcast listening started in setupViewModels, before the activity is torn
        // down.
        if (connectViewModel != null) {
            connectViewModel.stopListenBroadcast();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with the connector built in onResume: any open dialog is closed and the service
        // binding released on every pause.
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }

    /**
     * This and the next two navigation helpers finish this activity after starting the target, so
     * it does not stay on the back stack.
     */
    private void goToMyAccount() {
        startActivity(new Intent(PremiumConnectActivity.this, AccountActivity.class));
        finish();
    }

    private void goToTicTacToe() {
        startActivity(new Intent(PremiumConnectActivity.this, TicTacToeActivity.class));
        finish();
    }

    private void goToSplitTunneling() {
        startActivity(new Intent(PremiumConnectActivity.this, SplitTunnelingActivity.class));
        finish();
    }

    private void goToLikePage() {
        // Opens this app's store page through a market URI. If no app handles it, startActivity
        // throws and the exception is only printed.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawerListener(int viewID) {
        // The drawer is closed first, so it is already shut whichever item was chosen.
        binding.drawerLayout.closeDrawers();

        switch (viewID) {
            case R.id.rl_my_account: {
                goToMyAccount();
                break;
            }
            case R.id.rl_tic_tac_toe: {
                goToTicTacToe();
                break;
            }
            case R.id.rl_split_tunneling: {
                // checkConnectionState looks only at the OpenConnect service. Whenever mConn or
                // its service is null it reports not connected, and the split tunneling page
                // opens.
                if (!checkConnectionState()) {
                    goToSplitTunneling();
                } else {
                    showSplitConnectDialog();
                }
                break;
            }
            case R.id.rl_like_us: {
                goToLikePage();
                break;
            }
        }
    }

    /**
     * userTypeId "2" (any case) selects the trial text; any other value selects the premium text.
     * The dialog cannot be dismissed by back or an outside tap, only by its button.
     */
    private void showExpiredDialog(Context ctx, String userTypeId) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_expired_layout);

        TextView tvMesdage = dialog.findViewById(R.id.tv_message);
        tvMesdage.setText(getString(userTypeId.equalsIgnoreCase("2") ? R.string.trial_expired : R.string.premium_expired));

        AppCompatButton ok_btn = dialog.findViewById(R.id.btn_ok);
        // OK downgrades the stored user type to "1" and blanks every stored purchase field in one
        // save. It then reselects the default server when the route prefix is "default" and
        // requests credentials again.
        ok_btn.setOnClickListener(v -> {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUserType("1");

            defaults.setPackageName("");
            defaults.setSku("");
            defaults.setPurchaseToken("");
            defaults.setPurchaseTimeMillis("");
            defaults.setPurchaseState("");
            defaults.setConsumptionState("");
            defaults.setOrderId("");
            defaults.setAcknowledgementState("");
            defaults.save();

            dialog.dismiss();
            if (defaults.getRoutePrefix().equalsIgnoreCase("default")) {
                selectDefaultServer();
            }
            getServerInfo(defaults.getRoutePrefix(), defaults.getRoutePrefix());
        });

        dialog.show();
    }

    /**
     * When already connected, the animation shows for one second before stopping. On the
     * OpenConnect path, the flags are updated later when the service reports state 6. On the V2Ray
     * path, they are reset here because neither isRunning observer calls setupView when the
     * service stops.
     */
    public void connectVPN(View view) {
        if (isConnected) {
            binding.animationView.setVisibility(View.VISIBLE);
            binding.llTopView.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Application.isOpenConnect) {
                        stopOpenConnectVPN();
                    } else {
                        stopV2RayVPN();
                        isConnected = false;
                        isConnecting = false;
                        setupView();
                    }
                }
            }, 1000);

        } else {
            connectVPN();
        }
    }

    /**
     * Returns true only when the connector, its service and state 5 are all present. Every other
     * case, including any null along the way, returns false.
     */
    private boolean checkConnectionState() {
        if (mConn != null) {
                if (mConn.service != null)  {
                    int vpnState = mConn.service.getConnectionState();
                    // state 5: connected
                    boolean connectState = (vpnState == 5);
                    if (connectState) {
                        return true;
                    }
                }
        }

        return false;
    }

    public void connectVPN() {
        UserDefaults defaults = new UserDefaults(this);
        // With no stored server there is nothing to ask credentials for.
        if (defaults.getServerList().isEmpty()) {
            Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
            return;
        }
        // isUseSsOnly selects the Shadowsocks path; otherwise the OpenConnect path runs. Each path
        // sets Application.isOpenConnect, which onResume reads.
        if (defaults.isUseSsOnly()) {
            shadowShocksVPN();
        } else {
            OpenConnectVPN();
        }
    }

    /**
     * Only asks the service to stop. The flags and the disconnect report follow from the state 6
     * update that the connector delivers.
     */
    void stopOpenConnectVPN() {
        if (mConn != null) {
            if (mConn.service != null) {
                mConn.service.stopVPN();
            }
        }
    }

    /**
     * Stores the target as "address:port", for example "host" and "443" give "host:443". It then
     * reuses the first stored profile, or creates one when none exist, and hands it on.
     */
    void connectOpenConnectServer(String serverAddress, String serverPort) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(serverAddress + ":" + serverPort);
        defaults.save();
        VpnProfile vpnProfile;
        if (ProfileManager.getProfiles().size() > 0) {
            vpnProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = ProfileManager.create("1.1.1.1");
        }
        startOpenConnectVPN(vpnProfile);
    }

    private void startOpenConnectVPN(VpnProfile profile) {
        // The profile is passed by UUID under the extra key made of the package name plus ".UUID",
        // so GrantPermissionsActivity can look it up.
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * A dialog that can only be closed by its OK button; it changes no state.
     */
    private void displayIncompleteAlert() {
        Dialog dialog = new Dialog(PremiumConnectActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.incomplete_dialog_layout);

        AppCompatButton ok_btn = dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Confirmation dialog: yes closes the dialog and then stops the OpenConnect tunnel; no only
     * closes it.
     */
    private void showDisconnectAlert() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        int userTypeId = userDefaults.getIsFreeOrTrialOrPremium();
        Dialog dialog = new Dialog(PremiumConnectActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.confirm_dialog_layout_2);

        AppCompatButton ok_btn = dialog.findViewById(R.id.yes_btn);
        AppCompatButton cancel_btn = dialog.findViewById(R.id.no_btn);

        ok_btn.setOnClickListener(v -> {
            dialog.dismiss();
            stopOpenConnectVPN();
        });

        cancel_btn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Appends the current server list position to the persisted removal list. It starts from the
     * stored list when there is one, otherwise from an empty list. A position already in the list
     * is appended again.
     */
    private void setRemovalOfThisServerInfuture() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        int deleteServerPosition = defaults.getServerListPosition();
        ArrayList<Integer> arrListRemoveSrv = new ArrayList<>();
        if (defaults.getSelectedServerPositionForRemove() != null) {
            arrListRemoveSrv = defaults.getSelectedServerPositionForRemove();
        }
        arrListRemoveSrv.add(deleteServerPosition);
        defaults.setSelectedServerPositionForRemove(arrListRemoveSrv);
        defaults.save();
    }

    /**
     * Runs after credentials are saved. get(0) throws on an empty list; every exception here is
     * caught and printed, and the method then returns.
     */
    private void connectWithVPNServer() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        try {
            ArrayList<Server> getProvidersArrayList = defaults.getServerList();
            final Server seletedServer = getProvidersArrayList.get(0);
            // Keeps the stored selected position in range. For example, with 3 servers and
            // position 5 the position is reset to 0 and saved.
            if (getProvidersArrayList.size() > defaults.getSelectedServerPosition()) {
                final Server seletedServer1 = getProvidersArrayList.get(defaults.getSelectedServerPosition());
            } else {
                defaults.setSelectedServerPosition(0);
                defaults.save();
            }

            setLocation();

            // The node IP and port come from the credential reply. The int port becomes a string
            // through concatenation.
            String serverAddress = defaults.getNodeIP();
            String serverPort = defaults.getNodePort() + "";
            if (!serverAddress.isEmpty()) {
                connectOpenConnectServer(serverAddress, serverPort);
            } else {
                // With no node IP the user is sent to the location page, and goToLocationPage
                // finishes this activity.
                Application.getInstance().showToast("Please select location");
                goToLocationPage();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //fetches credentials from the provider API.
    private void getServerInfo(String selectedProviders, String tempServerFlag) {
        final UserDefaults defaults = new UserDefaults(getApplicationContext());
        final ApiUtils apiUtils = new ApiUtils();

        // connectVPN returns early on an empty server list, so on that path get(0) always has an
        // element.
        ArrayList<Server> getProvidersArrayList = defaults.getServerList();
        Server seletedServer;
        // An out-of-range position, for example 4 with 2 servers, makes selectDefaultServer save
        // position 0 and the first server's route prefix. The first entry of the list already read
        // is then used.
        if (defaults.getSelectedServerPosition() < getProvidersArrayList.size()) {
            seletedServer = getProvidersArrayList.get(defaults.getSelectedServerPosition());
        } else {
            selectDefaultServer();
            seletedServer = getProvidersArrayList.get(0);
        }

        // Records the chosen server's list place number. setLocation and
        // setRemovalOfThisServerInfuture later match on it.
        defaults.setServerListPosition(seletedServer.getListPlaceNumber());

        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction("getPremiumUserpass");
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());

        requestModel.setUserSelectedPoolObj(seletedServer);

        initResponseDelay = System.currentTimeMillis();
        Log.wtf("-time", "598 initResponseDelay : " + initResponseDelay);
        finResponseDelay = 0;

        // The reply arrives asynchronously in the observer registered by
        // getVPNUserPassObserveViewModel.
        vpnUserPassViewModel.getvpnuserpass(requestModel);
    }

    //Observes the credentials.
    private void getVPNUserPassObserveViewModel(VpnUserPassViewModel viewModel) {
        // Registered once in setupViewModels and bound to this activity's lifecycle. It handles
        // every credential reply.
        viewModel.getResponse().observe(this, apiResponse -> {
            if (apiResponse != null) {
                switch (apiResponse.status) {
                    case SUCCESS:
                        Log.wtf(TAG, "Get Init Profiles Response : " + apiResponse.data);
                        Response<ResponseBody> response = apiResponse.data;

                        try {
                            if (response.body() != null) {
                                // OkHttp lets a response body be read only once, so the text is
                                // taken a single time and parsed here.
                                String responseMsg = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseMsg);

                                UserDefaults defaults = new UserDefaults(getApplicationContext());
                                // A reply carrying the reset key always ends the connecting state,
                                // whether or not the dialog appears. If resetSessionMessage is
                                // missing, getString throws and the catch below shows the error
                                // toast.
                                if (jsonObject.has("resetSessionAndStartOver")) {
                                    Boolean resetSessionAndStartOver = jsonObject.getBoolean("resetSessionAndStartOver");
                                    String serverMsg = jsonObject.getString("resetSessionMessage");
                                    // The dialog shows when the flag is true or the message is
                                    // non-empty. With flag true and message "", it shows the fixed
                                    // session text; with any non-empty message, that message
                                    // alone.
                                    if (resetSessionAndStartOver || !serverMsg.isEmpty()) {
                                        Dialog dialog = new Dialog(PremiumConnectActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        dialog.setCancelable(false);
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setContentView(R.layout.incomplete_dialog_layout);

                                        TextView tvMesdage = dialog.findViewById(R.id.tv_message_dialog);
                                        String strMessage = serverMsg + "session ended, tapping ok will renew your session.";
                                        if (!serverMsg.isEmpty()) {
                                            strMessage = serverMsg;
                                        }
                                        tvMesdage.setText(strMessage);

                                        AppCompatButton ok_btn = dialog.findViewById(R.id.ok_btn);
                                        ok_btn.setOnClickListener(v -> dialog.dismiss());

                                        dialog.show();
                                    }
                                    isConnecting = false;
                                    setupView();
                                    return;
                                }

                                // Only username and password are checked first.
                                // maxSessionTimeMilliSeconds, nodeIP and nodePort are then read
                                // with getters that throw when the key is missing, which lands in
                                // the catch.
                                if (jsonObject.has("username") && jsonObject.has("password")) {
                                    finResponseDelay = System.currentTimeMillis();
                                    // For example, a start of 1000 and an end of 1350 store a
                                    // request delay of 350 ms.
                                    long diffTime = finResponseDelay - initResponseDelay;
                                    Log.wtf("-time", "598 finResponseDelay : " + diffTime);
                                    defaults.setRequestDelay(diffTime);
                                    String userName = jsonObject.getString("username");
                                    defaults.setUserName(userName);
                                    String userPassword = jsonObject.getString("password");
                                    defaults.setPassword(userPassword);
                                    String maxSessionTimeMilliSeconds = jsonObject.getInt("maxSessionTimeMilliSeconds") + "";
                                    defaults.setMaxSessionTime(maxSessionTimeMilliSeconds);

                                    String nodeip = jsonObject.getString("nodeIP");
                                    defaults.setNodeIP(nodeip);
                                    int nodePort = jsonObject.getInt("nodePort");
                                    defaults.setNodePort(nodePort);

                                    // The session id is optional; when it is absent, the stored
                                    // value is left as it was.
                                    if (jsonObject.has("intPkAppLegSessionID")) {
                                        long intPkAppLegSessionID = jsonObject.getInt("intPkAppLegSessionID");
                                        defaults.setIntPkAppLegSessionID(intPkAppLegSessionID);
                                    }

                                    defaults.save();

                                    // When the server forces the first route, this reply does not
                                    // connect and the connecting state ends. The user is moved to
                                    // the default server and has to connect again.
                                    if (jsonObject.has("forceSelectFirstRoute")) {
                                        if (jsonObject.getBoolean("forceSelectFirstRoute")) {
                                            Dialog dialog = new Dialog(PremiumConnectActivity.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            dialog.setCancelable(false);
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.setContentView(R.layout.incomplete_dialog_layout);

                                            TextView tvMesdage = dialog.findViewById(R.id.tv_message_dialog);
                                            tvMesdage.setText("Your selected server is under maintenance, routing you to a default server, or plz choose some other server");

                                            AppCompatButton ok_btn = dialog.findViewById(R.id.ok_btn);
                                            // setRemovalOfThisServerInfuture must run before
                                            // selectDefaultServer. It reads the failing server's
                                            // list position, which selectDefaultServer then
                                            // overwrites with the first server's place number.
                                            ok_btn.setOnClickListener(v -> {
                                                dialog.dismiss();
                                                setRemovalOfThisServerInfuture();
                                                selectDefaultServer();
                                                setLocation();
                                            });

                                            // The flags are reset and the view redrawn before the
                                            // dialog shows, so the connecting animation stops
                                            // underneath it.
                                            isConnecting = false;
                                            setupView();
                                            dialog.show();
                                        } else {
                                            // Connecting goes on only when a node IP was stored
                                            // from this reply.
                                            if (!defaults.getNodeIP().isEmpty()) {
                                                connectWithVPNServer();
                                            }
                                        }
                                    } else {
                                        if (!defaults.getNodeIP().isEmpty()) {
                                            connectWithVPNServer();
                                        }
                                    }
                                    // Returning here skips the generic error toast below.
                                    return;
                                }

                                // Reached when the body parses but has neither the reset key nor
                                // both credential fields, for example a reply holding only
                                // username.
                                Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
                                isConnecting = false;
                                setupView();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ex.toString();
                            Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
                            isConnecting = false;
                            setupView();
                        }
                        break;
                    // An API error only ends the connecting state, without a toast. Statuses other
                    // than SUCCESS and ERROR are ignored.
                    case ERROR:
                        Log.wtf(TAG, "Get Shoe Profiles Response : " + apiResponse.error.getMessage());
                        isConnecting = false;
                        setupView();
                        break;
                }
            }
        });
    }

    private void getSuccessConnectObserveViewModel(SuccessConnectCallViewModel viewModel) {
        // The reply to a success report needs no handling; only errors are logged.
        viewModel.getResponse().observe(this, apiResponse -> {
            if (apiResponse != null) {
                switch (apiResponse.status) {
                    case SUCCESS:

                        Response<ResponseBody> response = apiResponse.data;
                        // Do nothing
                        break;
                    case ERROR:
                        Log.wtf(TAG, "FailedConnect Response : " + apiResponse.error.getMessage());

                        break;
                }
            }
        });
    }

    private void getFailedConnectObserveViewModel(FailedConnectCallViewModel viewModel) {
        // Failure reports are fire-and-forget; only an error reply is logged.
        viewModel.getResponse().observe(this, apiResponse -> {
            if (apiResponse != null) {
                switch (apiResponse.status) {
                    case SUCCESS:

                        Response<ResponseBody> response = apiResponse.data;
                        // Do nothing
                        break;
                    case ERROR:
                        Log.wtf(TAG, "FailedConnect Response : " + apiResponse.error.getMessage());

                        break;
                }
            }
        });
    }

    private void getDisconnectObserveViewModel(DisconnectCallViewModel viewModel) {
        // Disconnect reports are fire-and-forget too; only an error reply is logged.
        viewModel.getResponse().observe(this, apiResponse -> {
            if (apiResponse != null) {
                switch (apiResponse.status) {
                    case SUCCESS:

                        Response<ResponseBody> response = apiResponse.data;

                        // Do nothing
                        break;
                    case ERROR:
                        Log.wtf(TAG, "Disconnect Response : " + apiResponse.error.getMessage());

                        break;
                }
            }
        });
    }

    /**
     * Used by both paths: OpenConnect when state 5 follows a connect attempt, V2Ray when the
     * service reports running. It reports the session fields stored earlier and then starts
     * KeepAliveService.
     */
    public void callSuccessConnectAPI() {
        Log.wtf("-VPN", " callSuccessConnectAPI called ");

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        ApiUtils apiUtils = new ApiUtils();
        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction("successConnectCall");
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());
        requestModel.setUserRequestSourceIPv4(defaults.getUserRequestSourceIPv4());
        requestModel.setIntPkAppLegSessionID(defaults.getIntPkAppLegSessionID());
        requestModel.setNodeIP(defaults.getNodeIP());
        requestModel.setUsername(defaults.getUserName());

        successConnectViewModel.getSuccessConnectCall(requestModel);

        startService(new Intent(this, KeepAliveService.class));
    }

    /**
     * Sent only from state 6 on the OpenConnect path, when both this screen and Application were
     * still connecting.
     */
    public void callFailedConnectAPI() {
        Log.wtf("-VPN", " callFailedConnectAPI called ");
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        ApiUtils apiUtils = new ApiUtils();
        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction("failedConnectCall");
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());
        requestModel.setUserRequestSourceIPv4(defaults.getUserRequestSourceIPv4());
        requestModel.setIntPkAppLegSessionID(defaults.getIntPkAppLegSessionID());
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());

        requestModel.setNodeIP(defaults.getNodeIP());
        requestModel.setUsername(defaults.getUserName());

        failedConnectViewModel.getFailedConnectCall(requestModel);

    }

    /**
     * Reports the session end. Traffic is added only when the OpenConnect service is bound, so
     * V2Ray disconnects send no byte total.
     */
    public void callDisconnecttAPI() {
        Log.wtf("-VPN", " callDisconnecttAPI called ");
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        ApiUtils apiUtils = new ApiUtils();
        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction("disconnectCall");
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        requestModel.setUserRequestSourceIPv4(defaults.getUserRequestSourceIPv4());
        requestModel.setIntPkAppLegSessionID(defaults.getIntPkAppLegSessionID());

        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        requestModel.setNodeIP(defaults.getNodeIP());
        requestModel.setUsername(defaults.getUserName());

        long totalDataTransfer = 0;

        if (mConn != null) {
            if (mConn.service != null) {
                LibOpenConnect.VPNStats newStats = mConn.newStats;
                // Total traffic is received plus sent, for example 1,500,000 + 500,000 = 2,000,000
                // bytes.
                totalDataTransfer = newStats.rxBytes + newStats.txBytes;
                Log.wtf("-VPN", " callDisconnecttAPI totalDataTransfer  : " + totalDataTransfer);
                requestModel.setTotalDataTransferInBytes(totalDataTransfer);
            }
        }

        // Get Connected Time
        long totalConnectedTimeInMiliSeconds = 0;
        // The stored end and start times are in milliseconds. Integer division drops the
        // remainder, so 125,900 ms is reported as 125 seconds.
        totalConnectedTimeInMiliSeconds = defaults.getEndConnectionInMillis() - defaults.getInitConnectionInMillis();
        requestModel.setTotalConnectedTimeInSeconds(totalConnectedTimeInMiliSeconds / 1000);

        disconnectViewModel.getDisconnectCall(requestModel);
    }

    /**
     * Shown instead of split tunneling while the VPN is up; its only button closes it.
     */
    private void showSplitConnectDialog() {
        Log.wtf("-thiss","1897 showSplitConnectDialog ");
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        Dialog dialog = new Dialog(PremiumConnectActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_authenticate_layout);

        TextView tvMain = dialog.findViewById(R.id.tvMain);
        tvMain.setText("Please disconnect the VPN to change the setting.");

        AppCompatButton ok_btn = dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Maps the OpenConnect service state onto the two flags and the labels. States 1 to 4 count as
     * in progress, 5 as connected and 6 as ended; any other value changes nothing.
     */
    private void updateOpenConnectUI() {
        if (mConn != null) {
            if (mConn.service != null) {
                int vpnState = mConn.service.getConnectionState();
                switch (vpnState) {
                    case 1:
                    case 2:
                    case 3:
                        isConnected = false;
                        isConnecting = true;
                        setupView();
                        break;
                    case 4:
                        // Only state 4 sets the Application-wide connecting flag. State 6 later
                        // uses that flag to tell a failed attempt from a normal end.
                        Application.getInstance().isConnecting = true;
                        isConnected = false;
                        isConnecting = true;
                        setupView();
                        break;
                    case 5:
                        // connected
                        if (!isConnected) {
                            isConnected = true;
                            if (isConnecting) {
                                callSuccessConnectAPI();
                            }
                            isConnecting = false;
                            Application.getInstance().isConnecting = false;
                            mConn.service.displayForegroundNotification();
                            setupView();
                        }
                        try {
                            // The labels show deltaStats, the change since the previous update, in
                            // SI units. If stats are not yet available, the exception is printed
                            // and the labels keep their last text.
                            String txBytes = OpenVpnService.humanReadableByteCountSI(mConn.deltaStats.txBytes);
                            String txBytesTot = OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false);
                            String rxBytes = OpenVpnService.humanReadableByteCountSI(mConn.deltaStats.rxBytes);
                            String rxBytesTot = OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false);
                            String[] txStrings = txBytes.split(" ");
                            String[] rxStrings = rxBytes.split(" ");

                            binding.tvUpVol.setText(txBytes);
                            binding.tvDownVol.setText(rxBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        // disconnected or connection failed
                        if (isConnecting && Application.getInstance().isConnecting) {
                            callFailedConnectAPI();

                            isConnected = false;
                            isConnecting = false;
                            setupView();
                        } else if (isConnected) {
                            callDisconnecttAPI();
                            isConnected = false;
                            isConnecting = false;
                            setupView();
                        }

                        isConnected = false;
                        try {
                            binding.tvUpVol.setText(getResources().getString(R.string.demo_up_data_text));
                            binding.tvDownVol.setText(getResources().getString(R.string.demo_down_data_text));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Still set only when the attempt failed before state 5. This clears it,
                        // hides the animation and shows the failure toast once.
                        if (Application.getInstance().isConnecting) {
                            Application.getInstance().isConnecting = false;
                            isConnecting = false;
                            binding.animationView.setVisibility(View.GONE);
                            setupView();
                            Application.getInstance().showToast("VPN Server Connection Failed, please try again later.");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The RootPage extra names this screen as the caller, and this activity finishes after
     * starting PremiumActivity.
     */
    public void goToPremiumPage(View view) {
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("RootPage", "PremiumConnectActivity");
        startActivity(intent);
        finish();
    }

    public void selectLocation(View view) {
        // The location row is made unclickable before navigating, and goToLocationPage finishes
        // this activity.
        binding.llLocation.setClickable(false);
        goToLocationPage();
    }

    private void goToLocationPage() {
        startActivity(new Intent(PremiumConnectActivity.this, LocationActivity.class));
        finish();
    }

    /**
     * Finds the server whose list place number equals the stored position, falling back to the
     * first server. If several match, the last one wins. An empty list throws at get(0), and the
     * catch shows the placeholder image.
     */
    private void setLocation() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        try {
            ArrayList<Server> getProvidersArrayList = defaults.getServerList();
            Server selectedServer = getProvidersArrayList.get(0);

            for (int i = 0; i < getProvidersArrayList.size(); i++) {
                if (getProvidersArrayList.get(i).getListPlaceNumber() == defaults.getServerListPosition()) {
                    selectedServer = getProvidersArrayList.get(i);
                }
            }

            // An empty display string, or "AUTO" in any case, shows the placeholder. Any other
            // server's flag is loaded from its URL through Glide and cropped to a circle.
            if (StringChecker.isEmpty(selectedServer.getDisplayString())) {
                binding.ivLocation.setImageResource(R.mipmap.country_dropdown);
            } else {
                if (selectedServer.getDisplayString().equalsIgnoreCase("AUTO")) {
                    binding.ivLocation.setImageResource(R.mipmap.country_dropdown);
                } else {
                    Glide.with(this).load(selectedServer.getFlagImageUrl()).apply(RequestOptions.circleCropTransform()).into(binding.ivLocation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            binding.ivLocation.setImageResource(R.mipmap.country_dropdown);
        }
    }

    /**
     * Makes the first server current: its place number, its display string as route prefix and
     * selected position 0 are saved together. An empty list throws here, and nothing in this
     * method catches it.
     */
    private void selectDefaultServer() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ArrayList<Server> getProvidersArrayList = defaults.getServerList();
        Server seletedServer = getProvidersArrayList.get(0);
        defaults.setServerListPosition(seletedServer.getListPlaceNumber());

        String routePrefix = seletedServer.getDisplayString();
        defaults.setRoutePrefix(routePrefix);
        defaults.setSelectedServerPosition(0);
        defaults.save();
    }

    public void setupViewModels() {
        // The five API view models use the default provider. ConnectViewModel needs a factory
        // supplying the application and a repository.
        vpnUserPassViewModel = new ViewModelProvider(this).get(VpnUserPassViewModel.class);
        getVPNUserPassObserveViewModel(vpnUserPassViewModel);

        successConnectViewModel = new ViewModelProvider(this).get(SuccessConnectCallViewModel.class);
        getSuccessConnectObserveViewModel(successConnectViewModel);

        failedConnectViewModel = new ViewModelProvider(this).get(FailedConnectCallViewModel.class);
        getFailedConnectObserveViewModel(failedConnectViewModel);

        disconnectViewModel = new ViewModelProvider(this).get(DisconnectCallViewModel.class);
        getDisconnectObserveViewModel(disconnectViewModel);

        getSSNodeViewModel = new ViewModelProvider(this).get(GetGSSNodeViewModel.class);
        getSSNodeObserveViewModel(getSSNodeViewModel);

        ViewModelProviderFactory viewModelFactory = new ViewModelProviderFactory(getApplication(), new AppRepository());
        ViewModelProvider mainActivityViewModelProvider = new ViewModelProvider(this, viewModelFactory);
        connectViewModel = mainActivityViewModelProvider.get(ConnectViewModel.class);
        setupViewModelObserver(connectViewModel);
        connectViewModel.startListenBroadcast();
    }

    /**
     * observe view model
     *
     * @param viewModel
     */
    private void setupViewModelObserver(ConnectViewModel viewModel) {
        connectViewModel.isRunning().observe(this, isRunning -> {
            if (isRunning) {
                isConnected = true;
                isConnecting = false;
                setupView();
                callSuccessConnectAPI();
            }
        });

        viewModel.getConnectedTimeInSec().observe(this, connectedTime -> {
        });

        viewModel.getConnectedStatsData().observe(this, connectedStats -> {
            Log.wtf(TAG, "callstatsSpeed :" + connectedStats);
            // The stats string must hold the " - " separator. "1.2 KB/s - 3.4 KB/s" gives upload
            // "1.2 KB/s" and download "3.4 KB/s"; text without the separator makes data[1] throw.
            String[] data = connectedStats.split(" - ");
            String uploadSpeed = data[0];
            String downloadSpeed = data[1];
            binding.tvUpVol.setText(uploadSpeed + "");
            binding.tvDownVol.setText(downloadSpeed + "");
        });
        viewModel.startListenBroadcast();
    }

    private void getSSNodeObserveViewModel(GetGSSNodeViewModel viewModel) {
        // Every node field is optional. A missing IP, password or security becomes "", and a
        // missing port or session time becomes 0.
        viewModel.getResponse().observe(this, apiResponse -> {
            if (apiResponse != null) {
                switch (apiResponse.status) {
                    case SUCCESS:

                        Response<ResponseBody> response = apiResponse.data;
                        try {
                            if (response.body() != null) {
                                String responseMsg = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseMsg);

                                String nodeip = "";
                                if (jsonObject.has("nodeIP")) {
                                    nodeip = jsonObject.getString("nodeIP");
                                }
                                int nodePort = 0;
                                if (jsonObject.has("nodePort")) {
                                    nodePort = jsonObject.getInt("nodePort");

                                }
                                String password = "";
                                if (jsonObject.has("password")) {
                                    password = jsonObject.getString("password");
                                }

                                String security = "";
                                if (jsonObject.has("security")) {
                                    security = jsonObject.getString("security");
                                }
                                long maxSessionTimeMilliSeconds = 0;
                                if (jsonObject.has("maxSessionTimeMilliSeconds")) {
                                    maxSessionTimeMilliSeconds = jsonObject.getLong("maxSessionTimeMilliSeconds");
                                }

                                // Besides the node fields, a fixed username and session id are
                                // stored, so the later report calls have values on this path as
                                // well.
                                UserDefaults defaults = new UserDefaults(PremiumConnectActivity.this);
                                defaults.setNodeIP(nodeip);
                                defaults.setNodePort(nodePort);
                                defaults.setPassword(password);

                                defaults.setMaxSessionTime(maxSessionTimeMilliSeconds + "");
                                defaults.setUserName("v2Ray");
                                defaults.setIntPkAppLegSessionID(1000L);
                                defaults.save();

                                // The security value is passed as the cipher method of the
                                // Shadowsocks config.
                                boolean flag = saveServer("shadow_socks", nodeip, nodePort, password, security);
                                if (flag) {
                                    startV2RayVPN();
                                }

                            }
                            // On success this return skips the reset below, so the connecting
                            // state lasts until the isRunning observer reports the service
                            // running.
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
                        }
                        break;
                    case ERROR:
                        break;
                    // Statuses other than SUCCESS and ERROR return without touching the flags. A
                    // null response, a parse failure or an API error reaches the reset below.
                    default:
                        return;
                }
            }
            isConnecting = false;
            setupView();
        });
    }

    /**
     * Builds a Shadowsocks config from the node data and stores it under editGuid. It returns true
     * whenever it finishes; any failure comes out as an exception, which the calling observer
     * catches.
     */
    public boolean saveServer(String remarks, String server, int port, String password, String method) {
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        ServerConfig config = ServerConfig.Companion.create(EConfigType.SHADOWSOCKS);
        config.setRemarks(remarks);

        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean userBean = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean();
        userBean.setId(method.trim());

        List<V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean> userBeanList = new ArrayList<>();
        userBeanList.add(userBean);
        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean vnextBean = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(server, port, userBeanList);
        if (config.getOutboundBean() != null &&
                config.getOutboundBean().getSettings() != null &&
                config.getOutboundBean().getSettings().getVnext() != null) {
            // When the created config already has a vnext list, its first entry is taken and left
            // unchanged. Otherwise the local entry gets the address, port and method.
            vnextBean = config.getOutboundBean().getSettings().getVnext().get(0);
        } else {
            vnextBean.setAddress(server.trim());
            vnextBean.setPort(port);
            vnextBean.getUsers().get(0).setId(method.trim());
        }

        // Assumes the newly created Shadowsocks config has outbound settings with at least one
        // servers entry. That entry gets the trimmed address, port, password and method.
        V2rayConfig.OutboundBean.OutSettingsBean.ServersBean serverBean = config.getOutboundBean().getSettings().getServers().get(0);
        serverBean.setAddress(server.trim());
        serverBean.setPort(port);
        serverBean.setPassword(password);
        // Locale.US keeps lowercasing stable on devices whose locale has special case rules, such
        // as Turkish dotted and dotless i.
        serverBean.setMethod(method.toLowerCase(Locale.US));

        V2rayConfig.OutboundBean.StreamSettingsBean streamSettingsBean = config.getOutboundBean().getStreamSettings();

        String header_type = "";
        String request_host = "";
        String headers = "";
        String sni = "";

        String transTcp = "";
        if (streamSettingsBean != null) {
            // The TCP transport is filled with empty header, host and SNI values. Its result is
            // passed to populateTlsSettings below.
            transTcp = streamSettingsBean.populateTransportSettings("tcp",
                    "", "", header_type, request_host, headers, "", "", sni);

        }

        if (streamSettingsBean != null) {
            streamSettingsBean.populateTlsSettings("", false, transTcp);
        }

        mmkvManager.encodeShadowSockServerConfig(editGuid, config);
        return true;
    }

    /**
     * User type 1 shows the free view; any other value shows the premium view, labelled trial for
     * 2 and premium otherwise. The connection area then follows the two flags.
     */
    private void setupView() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getIsFreeOrTrialOrPremium() == 1) {
            binding.llViewPremium.setVisibility(View.GONE);
            binding.llViewFree.setVisibility(View.VISIBLE);
        } else {
            binding.llViewFree.setVisibility(View.GONE);
            binding.llViewPremium.setVisibility(View.VISIBLE);
            if (defaults.getIsFreeOrTrialOrPremium() == 2) {
                binding.tvUserType.setText(getResources().getString(R.string.trial));
            } else {
                binding.tvUserType.setText(getResources().getString(R.string.premium));
            }
        }

        if (isConnected) {
            binding.llTopView.setVisibility(View.VISIBLE);
            binding.animationView.setVisibility(View.INVISIBLE);
            binding.llTopView.setBackgroundResource(R.mipmap.icon_connected);
        } else {
            if (isConnecting) {
                binding.llTopView.setVisibility(View.GONE);
                binding.animationView.setVisibility(View.VISIBLE);
            } else {
                binding.llTopView.setVisibility(View.VISIBLE);
                binding.animationView.setVisibility(View.INVISIBLE);
                binding.llTopView.setBackgroundResource(R.mipmap.icon_disconnected);
            }
        }
    }

    private void setupAdView() {
    }

    /**
     * The static flag is set before the request, because onResume reads it to decide whether to
     * build the OpenConnect connector.
     */
    public void OpenConnectVPN() {
        isConnecting = true;
        setupView();
        Application.isOpenConnect = true;
        connectVPNServer();
    }

    /**
     * Clears the static flag, so the next onResume observes the V2Ray running state instead of
     * building a connector.
     */
    public void shadowShocksVPN() {
        isConnecting = true;
        setupView();
        Application.isOpenConnect = false;
        startShadowSocks();
    }

    public void connectVPNServer() {
        binding.animationView.setVisibility(View.VISIBLE);
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // A route prefix of "Auto" (any case) is first turned into the default server.
        if (defaults.getRoutePrefix().equalsIgnoreCase("Auto")) {
            selectDefaultServer();
        }
        getServerInfo(defaults.getRoutePrefix(), defaults.getRoutePrefix());
    }

    public void startShadowSocks() {
        Application.isOpenConnect = false;
        isConnected = false;
        isConnecting = true;
        setupView();
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ApiUtils apiUtils = new ApiUtils();

        ArrayList<Server> getProvidersArrayList = defaults.getServerList();
        Server seletedServer;
        // Chooses the server the same way getServerInfo does. An out-of-range position falls back
        // to the first server after selectDefaultServer.
        if (defaults.getSelectedServerPosition() < getProvidersArrayList.size()) {
            seletedServer = getProvidersArrayList.get(defaults.getSelectedServerPosition());
        } else {
            selectDefaultServer();
            seletedServer = getProvidersArrayList.get(0);
        }

        defaults.setServerListPosition(seletedServer.getListPlaceNumber());

        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction("getSSNode");
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());
        requestModel.setUserSelectedPoolObj(seletedServer);
        // The request asks for a Shadowsocks node, with the reward flag always set to true.
        requestModel.setRewardButtonClicked(true);

        Log.wtf(TAG, "2302 shadowShocksConnect called ");

        initResponseDelay = System.currentTimeMillis();
        Log.wtf("-time", "2304 initResponseDelay : " + initResponseDelay);
        finResponseDelay = 0;

        // The stored node fields are blanked, and the fixed username and session id written,
        // before the request. The getSSNode observer then overwrites them from the reply.
        defaults.setNodeIP("");
        defaults.setNodePort(0);
        defaults.setPassword("");
        defaults.setMaxSessionTime("");
        defaults.setUserName("v2Ray");
        defaults.setIntPkAppLegSessionID(1000L);
        defaults.save();

        getSSNodeViewModel.getSSNode(requestModel);
    }

    public void startV2RayVPN() {
        // With pref_mode unset, VpnService.prepare is asked first. A null intent means consent is
        // already given, so V2Ray starts at once; otherwise the system consent screen opens and
        // requestPermission handles the result. With any pref_mode value set, no consent is asked.
        if (settingsStorage != null && settingsStorage.decodeString("pref_mode") == null) {
            Intent intent = VpnService.prepare(this);
            Log.wtf(TAG, "" + intent);
            if (intent != null) {
                requestPermission.launch(intent);
            } else {
                startv2Ray();
            }
        }
        else {
            startv2Ray();
        }
    }

    public void stopV2RayVPN() {
        // Stops the service, reports the disconnect, and stops the KeepAliveService that
        // callSuccessConnectAPI started.
        Utils.INSTANCE.stopVService(this);
        callDisconnecttAPI();
        stopService(new Intent(getBaseContext(), KeepAliveService.class));
    }

    /**
     * Stops the service and resets the screen without a disconnect report. It also sets the static
     * flag back to the OpenConnect path for the next resume.
     */
    public void stopShadowSocks() {
        Log.wtf(TAG, "onFabClick : IF executed");
        Utils.INSTANCE.stopVService(this);
        isConnected = false;
        isConnecting = false;
        Application.isOpenConnect = true;
        setupView();
    }
}
