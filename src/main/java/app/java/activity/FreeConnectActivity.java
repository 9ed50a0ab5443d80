/*
 * Runs one connect button over two tunnel paths, chosen by a stored setting. One path fetches a
 * Shadowsocks node with getSSNode, saves it as a V2Ray config and starts it through
 * V2RayServiceManager. The other fetches OpenConnect credentials with getPremiumUserpass and hands
 * the saved node to GrantPermissionsActivity. Replies arrive through LiveData observers that
 * setupViewModels registers in onCreate, so these exist before any request goes out. The flags
 * isConnected, isConnecting and isDisconnecting, with Application's own isConnecting, carry the
 * state between the tap, the replies and the OpenConnect updates; setupView redraws the button
 * from them, and methods read and write settings through their own UserDefaults object.
 */
package app.java.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.LiveData;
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
import app.java.vpn.databinding.ActivityFreeConnectBinding;
import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.StringChecker;
import app.utils.UserDefaults;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.infradead.libopenconnect.LibOpenConnect;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The connect screen of free (1) and trial (2) users. It connects and disconnects as
 * PremiumConnectActivity does, and adds the ads and the rating row that these users get.
 */
public class FreeConnectActivity extends AppCompatActivity implements DrawerFragment.DrawerListener {
    /**
     * Log tag for the Log.wtf calls of this screen.
     */
    public static final String TAG = "-this";
    /**
     * 86400, the number of seconds in a day; multiplied by the day counts from UserDefaults so
     * they can be compared with Unix time in seconds.
     */
    private static final long DAY_IN_SECONDS = 24 * 60 * 60;
    private ActivityFreeConnectBinding binding;
    /**
     * True while a tunnel is up. Set by the isRunning observer in V2Ray mode, or by state 5 in
     * updateOpenConnectUI.
     */
    private boolean isConnected = false;
    /**
     * True from the connect tap until a reply or a service state ends the attempt. While it is set
     * and isConnected is not, setupView shows the animation.
     */
    private boolean isConnecting = false;
    // Set by a tap on disconnect and cleared by the state 6 that follows, so a state 6 without it
    // is a session that ended on its own.
    private boolean isDisconnecting = false;
    /**
     * Each of these view models is created in setupViewModels, and its reply observer is
     * registered there too.
     */
    private VpnUserPassViewModel vpnUserPassViewModel;
    SuccessConnectCallViewModel successConnectViewModel;
    FailedConnectCallViewModel failedConnectViewModel;
    DisconnectCallViewModel disconnectViewModel;
    GetGSSNodeViewModel getSSNodeViewModel;
    ConnectViewModel connectViewModel;
    /**
     * Start time in milliseconds of the latest credential or node request. The credential reply
     * subtracts it from the current time to get the request delay it stores.
     */
    private long initResponseDelay = 0;
    /**
     * Null until the first onResume in OpenConnect mode. onPause unbinds it but keeps the
     * reference, so callers also check mConn.service before using the service.
     */
    private VPNConnector mConn;

    /**
     * Binds the layout first, because setupViewModels and everything after it use the binding's
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFreeConnectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The view models and their observers are set up before the connect button can be tapped,
        // so no reply can arrive without an observer.
        setupViewModels();

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        // One proxy base URL per hour of the day, the hour (0-23) being the list index; a list
        // shorter than the hour leaves the saved base URL as it was.
        int HOUR_OF_DAY = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Application.getInstance().defaults.getProxyArrayList().size() > HOUR_OF_DAY) {
            defaults.setBase_url(Application.getInstance().defaults.getProxyArrayList().get(HOUR_OF_DAY));
            defaults.save();
        }

        // Ties the drawer's open and close state to the two strings; the menu icon opens the
        // drawer from the start edge.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, binding.drawerLayout, R.string.open, R.string.close);
        binding.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        binding.ivMenu.setOnClickListener(v -> binding.drawerLayout.openDrawer(GravityCompat.START));

        // The banner needs two things: the stored flag, and an ad request held by Application.
        // Without both the ad view keeps its layout visibility.
        if (defaults.getDisplayMainScreenBannerAdd() && Application.getInstance().adRequest != null) {
            binding.adViewMiddle.setVisibility(View.VISIBLE);
            binding.adViewMiddle.loadAd(Application.getInstance().adRequest);
        }
        // The rating row is decided once per creation, and the legacy migration also starts here.
        setupRating();
        initV2Ray();
    }

    /**
     * Opened in MMKV's multi-process mode, so other processes of the app that open the same IDs
     * see these keys.
     */
    private MMKV mainStorage = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE);
    private MMKV settingsStorage = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);
    /**
     * Key under which saveServer() stores the single Shadowsocks config.
     */
    public final String editGuid = "SHADOWSOCKS";

    /**
     * Turns the speed setting on at every creation. The legacy config migration runs on a new
     * thread, and only its toast and list reload go back to the main thread.
     */
    public void initV2Ray() {
        settingsStorage.encode("pref_speed_enabled", true);
        new Thread(() -> {
            // Null when there was nothing to migrate.
            Boolean result = AngConfigManager.INSTANCE.migrateLegacyConfig(this);
            if (result != null) {
                runOnUiThread(() -> {
                    if (result) {
                        Toast.makeText(this, getString(R.string.migration_success), Toast.LENGTH_SHORT).show();
                        // After a migration the server list is reloaded, so the migrated configs
                        // show up.
                        connectViewModel.reloadServerList();
                    } else {
                        Toast.makeText(this, getString(R.string.migration_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Registered as a field initializer because result launchers have to be registered before the
     * activity reaches STARTED. Only RESULT_OK starts V2Ray.
     */
    private ActivityResultLauncher<Intent> requestPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.wtf(TAG, "Permission Result : " + result);
        if (result.getResultCode() == RESULT_OK) {
            startv2Ray();
        }
    });

    /**
     * Called from the permission result and from startV2RayVPN once permission is not needed.
     */
    private void startv2Ray() {
        // Starts only when a server is selected.
        if (!StringChecker.isEmpty(mainStorage.decodeString("SELECTED_SERVER"))) {
            V2RayServiceManager.INSTANCE.startV2Ray(this);
        }
    }

    /**
     * In V2Ray mode this observer only mirrors isRunning into isConnected. The observer added in
     * setupViewModels does the rest for true values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!Application.isOpenConnect) {
            connectViewModel.isRunning().observe(this, isReady -> isConnected = isReady);
        } else {
            // Bound for one resume/pause cycle; onPause unbinds it.
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    runOnUiThread(() -> updateOpenConnectUI());
                }
            };
        }
        // Redraws the flag and the button on every return to the screen, since another screen may
        // have changed the selection.
        setLocation();
        setupView();
        showReOpenAd();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the startListenBroadcast call in setupViewModels.
        if (connectViewModel != null) {
            connectViewModel.stopListenBroadcast();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dismisses any dialog the connector shows before unbinding, so none is left on the paused
        // screen.
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }

    /**
     * The rating row shows once InAppRatePopup days have passed since the install, and again each
     * time PopupPeriod days have passed since it last showed. A rating opens the store page.
     */
    private void setupRating() {
        // Both gaps must be long enough. With InAppRatePopup 3 and PopupPeriod 7, an install 4
        // days old whose row last showed 8 days ago is due; the timestamp is then saved, so
        // reopening the same day gives a gap of 0 and hides the row. The time is stored when the
        // row shows, not when the user rates.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        long now = System.currentTimeMillis() / 1000L;
        boolean isDue = now - defaults.getInstallUnixTime() >= defaults.getInAppRatePopup() * DAY_IN_SECONDS
                && now - defaults.getLastRatePopupUnixTime() >= defaults.getPopupPeriod() * DAY_IN_SECONDS;
        if (isDue) {
            defaults.setLastRatePopupUnixTime(now);
            defaults.save();
        }
        binding.layoutRating.setVisibility(isDue ? View.VISIBLE : View.GONE);
        // Any rating value, from any star count, hides the row and opens the store page.
        binding.ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            binding.layoutRating.setVisibility(View.GONE);
            goToLikePage();
        });
    }

    /**
     * Loads and shows an interstitial when full-screen ads and this ad's own flag are on, and not
     * before adsAfterDays days from the install.
     */
    private void showFullScreenAd(String adUnitId, boolean isAdEnabled) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Seconds since install. With adsAfterDays 2, ads start once this reaches 172800.
        long installedSeconds = System.currentTimeMillis() / 1000L - defaults.getInstallUnixTime();
        // Returns without loading when there is no ad request, when full-screen ads are off
        // globally or for this case, or when the install is too new.
        if (Application.getInstance().adRequest == null || !defaults.getDisplayFullScreenAdd() || !isAdEnabled
                || installedSeconds < defaults.getAdsAfterDays() * DAY_IN_SECONDS) {
            return;
        }
        // The ad shows as soon as it loads, over whatever this activity is showing; a load failure
        // is only logged.
        InterstitialAd.load(this, adUnitId, Application.getInstance().adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitialAd.show(FreeConnectActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.wtf(TAG, "Interstitial failed to load : " + loadAdError.getMessage());
            }
        });
    }

    /**
     * Once per return to the foreground (the flags Application sets on start and stop).
     */
    private void showReOpenAd() {
        // The displayed flag is saved before the ad loads, so a failed or skipped ad still counts
        // as the one showing for this reopen.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getShowAdOnReOpen() && !defaults.getDisplayedOnReOpen()) {
            defaults.setDisplayedOnReOpen(true);
            defaults.save();
            // The reopen ad also needs its own flag, which showFullScreenAd checks.
            showFullScreenAd(Application.getInstance().onReopenAndroidInterstitialAdID, defaults.getDisplayFullScreenAdOnReOpen());
        }
    }

    /**
     * Opens the store page for this app's package id. An exception, for example when no app
     * handles the market scheme, is printed and nothing else happens.
     */
    private void goToLikePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawerListener(int viewID) {
        // The drawer is closed before any choice is acted on.
        binding.drawerLayout.closeDrawers();

        switch (viewID) {
            // The screens reached from the drawer finish this activity, so returning from them
            // recreates it.
            case R.id.rl_my_account: {
                startActivity(new Intent(FreeConnectActivity.this, AccountActivity.class));
                finish();
                break;
            }
            case R.id.rl_tic_tac_toe: {
                startActivity(new Intent(FreeConnectActivity.this, TicTacToeActivity.class));
                finish();
                break;
            }
            case R.id.rl_split_tunneling: {
                // Split tunneling opens only while checkConnectionState is false; otherwise a
                // dialog asks the user to disconnect first.
                if (!checkConnectionState()) {
                    startActivity(new Intent(FreeConnectActivity.this, SplitTunnelingActivity.class));
                    finish();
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
     * The button's click handler. It disconnects when isConnected is true and connects otherwise.
     */
    public void connectVPN(View view) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // When connected, the tap disconnects after a one-second pause that shows the animation.
        // The OpenConnect path resets its flags later through updateOpenConnectUI() state 6.
        if (isConnected) {
            // Marks the coming state 6 as a user disconnect, so updateOpenConnectUI shows no
            // session-ended dialog.
            isDisconnecting = true;
            binding.animationView.setVisibility(View.VISIBLE);
            binding.llTopView.setVisibility(View.INVISIBLE);
            // The delay runs on the main thread, so the flag changes and setupView inside it touch
            // views there.
            new Handler().postDelayed(() -> {
                if (Application.isOpenConnect) {
                    stopOpenConnectVPN();
                } else {
                    // V2Ray has no state callback like state 6 here, so its flags are reset and
                    // the button redrawn right after stopping.
                    stopV2RayVPN();
                    isConnected = false;
                    isConnecting = false;
                    isDisconnecting = false;
                    setupView();
                }
                // The disconnect ad is shown after the stop has been issued; the connect ad below
                // is shown before connecting.
                showFullScreenAd(Application.getInstance().onDisconnectAndroidInterstitialAdID, defaults.getDisplayFullScreenAddOnDisconnect());
            }, 1000);
        } else {
            showFullScreenAd(Application.getInstance().onConnectAndroidInterstitialAdID, defaults.getDisplayFullScreenAdOnConnect());
            connectVPN();
        }
    }

    /**
     * True only while a bound OpenConnect service reports state 5.
     */
    private boolean checkConnectionState() {
        // State 5 is the connected state that updateOpenConnectUI handles.
        return mConn != null && mConn.service != null && mConn.service.getConnectionState() == 5;
    }

    /**
     * The stored setting chooses the path: Shadowsocks through V2Ray, otherwise OpenConnect. The
     * global mode decides what the next onResume binds.
     */
    public void connectVPN() {
        // Entry for the connect tap; also public so other code in this class can start a
        // connection.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // With no stored server there is nothing to ask credentials for.
        if (defaults.getServerList().isEmpty()) {
            // The empty check protects getSelectedServer and selectDefaultServer, which index the
            // list at 0.
            Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
            return;
        }
        isConnecting = true;
        // The animation starts before the request, so the user sees progress while waiting for the
        // reply.
        setupView();
        // Set before branching, so the next onResume binds a VPNConnector only for the OpenConnect
        // path.
        Application.isOpenConnect = !defaults.isUseSsOnly();
        if (defaults.isUseSsOnly()) {
            startShadowSocks();
        } else {
            // With the "Auto" prefix the first server becomes the selection before the credential
            // request reads it.
            if (defaults.getRoutePrefix().equalsIgnoreCase("Auto")) {
                selectDefaultServer();
            }
            getServerInfo();
        }
    }

    /**
     * Does nothing when no service is bound. The flags are reset later by the state 6 this stop
     * causes.
     */
    void stopOpenConnectVPN() {
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }

    /**
     * Stores the server as "address:port" and hands the connect to GrantPermissionsActivity with
     * the single profile (created on first use).
     */
    void connectOpenConnectServer(String serverAddress, String serverPort) {
        // For a host H and port 443 the stored server is "H:443".
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(serverAddress + ":" + serverPort);
        defaults.save();
        VpnProfile vpnProfile;
        // Reuses the first profile that ProfileManager returns, so only one profile is used for
        // every server.
        if (ProfileManager.getProfiles().size() > 0) {
            vpnProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = ProfileManager.create("1.1.1.1");
        }
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        // GrantPermissionsActivity gets the profile by the UUID stored under the package-prefixed
        // key, and the connect continues there.
        intent.putExtra(getPackageName() + ".UUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Appends the current list position to the stored removal list.
     */
    private void setRemovalOfThisServerInfuture() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Starts from an empty list when none is stored, then appends the current list position. A
        // position already in the list is added again.
        ArrayList<Integer> arrListRemoveSrv = new ArrayList<>();
        if (defaults.getSelectedServerPositionForRemove() != null) {
            arrListRemoveSrv = defaults.getSelectedServerPositionForRemove();
        }
        arrListRemoveSrv.add(defaults.getServerListPosition());
        defaults.setSelectedServerPositionForRemove(arrListRemoveSrv);
        defaults.save();
    }

    /**
     * Connects to the node that the credential reply saved; an out-of-range selection is reset
     * to 0.
     */
    private void connectWithVPNServer() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // A stored selection at or past the list size is reset to 0 before setLocation redraws the
        // flag.
        if (defaults.getServerList().size() <= defaults.getSelectedServerPosition()) {
            defaults.setSelectedServerPosition(0);
            defaults.save();
        }
        setLocation();
        // Connects to the node IP and port from the credential reply, not to the selected server's
        // own fields; the int port becomes a string here.
        connectOpenConnectServer(defaults.getNodeIP(), defaults.getNodePort() + "");
    }

    /**
     * The stored selection, or the first server when it is out of range. Records its place number
     * as the server list position.
     */
    private Server getSelectedServer() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ArrayList<Server> getProvidersArrayList = defaults.getServerList();
        Server seletedServer;
        // Example: with 3 servers and stored position 5 the selection is out of range, so
        // selectDefaultServer saves position 0 and the first server is returned.
        if (defaults.getSelectedServerPosition() < getProvidersArrayList.size()) {
            seletedServer = getProvidersArrayList.get(defaults.getSelectedServerPosition());
        } else {
            selectDefaultServer();
            // Indexes the list read before selectDefaultServer ran; both refer to the stored first
            // entry.
            seletedServer = getProvidersArrayList.get(0);
        }
        // The place number of the chosen server is set as the list position that setLocation
        // matches on.
        defaults.setServerListPosition(seletedServer.getListPlaceNumber());
        return seletedServer;
    }

    /**
     * A request holding the fields that every call of this screen sends.
     */
    private CommonRequestModel newRequest(String action) {
        // The brand name is sent in lower case, and the app version fills both the version and the
        // version-code fields.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ApiUtils apiUtils = new ApiUtils();
        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction(action);
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());
        return requestModel;
    }

    /**
     * A session report: the request fields plus the session's source IP, session id, node and user.
     */
    private CommonRequestModel newReport(String action) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Starts from newRequest, then adds the fields the credential reply stored, so it is
        // meaningful only after a session has been set up.
        CommonRequestModel requestModel = newRequest(action);
        requestModel.setUserRequestSourceIPv4(defaults.getUserRequestSourceIPv4());
        requestModel.setIntPkAppLegSessionID(defaults.getIntPkAppLegSessionID());
        requestModel.setNodeIP(defaults.getNodeIP());
        requestModel.setUsername(defaults.getUserName());
        return requestModel;
    }

    // Fetches the OpenConnect credentials of the selected pool.
    private void getServerInfo() {
        // Sends the status id and the chosen server with the shared fields, then records the send
        // time for the delay measurement.
        CommonRequestModel requestModel = newRequest("getPremiumUserpass");
        requestModel.setIntPkBrandsStatusID(new UserDefaults(getApplicationContext()).getIntPkBrandsStatusID());
        requestModel.setUserSelectedPoolObj(getSelectedServer());
        initResponseDelay = System.currentTimeMillis();
        vpnUserPassViewModel.getvpnuserpass(requestModel);
    }

    /**
     * The dialog can't be cancelled by back or an outside touch; only OK closes it. It is returned
     * so a caller can replace the OK listener.
     */
    private Dialog showMessageDialog(String message) {
        Dialog dialog = new Dialog(FreeConnectActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.incomplete_dialog_layout);
        TextView tvMesdage = dialog.findViewById(R.id.tv_message_dialog);
        tvMesdage.setText(message);
        dialog.findViewById(R.id.ok_btn).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        return dialog;
    }

    // Observes the credentials.
    private void getVPNUserPassObserveViewModel(VpnUserPassViewModel viewModel) {
        // One observer handles every credential reply, for as long as this activity lives.
        viewModel.getResponse().observe(this, apiResponse -> {
            if (apiResponse == null) {
                return;
            }
            switch (apiResponse.status) {
                case SUCCESS:
                    // The body can be read only once, so its string is parsed straight into a
                    // JSONObject.
                    Response<ResponseBody> response = apiResponse.data;
                    try {
                        if (response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            UserDefaults defaults = new UserDefaults(getApplicationContext());
                            // The key's presence alone stops all further handling of this reply.
                            if (jsonObject.has("resetSessionAndStartOver")) {
                                String serverMsg = jsonObject.getString("resetSessionMessage");
                                // A dialog appears when the reset flag is true or a message is
                                // present. With the flag false and an empty message nothing shows,
                                // but the attempt still ends.
                                if (jsonObject.getBoolean("resetSessionAndStartOver") || !serverMsg.isEmpty()) {
                                    showMessageDialog(serverMsg.isEmpty() ? "session ended, tapping ok will renew your session." : serverMsg);
                                }
                                isConnecting = false;
                                setupView();
                                return;
                            }

                            // A reply with both credentials stores the session fields before
                            // deciding whether to connect.
                            if (jsonObject.has("username") && jsonObject.has("password")) {
                                // Round trip of the credential request in milliseconds.
                                defaults.setRequestDelay(System.currentTimeMillis() - initResponseDelay);
                                defaults.setUserName(jsonObject.getString("username"));
                                defaults.setPassword(jsonObject.getString("password"));
                                // The session limit is stored as a string.
                                defaults.setMaxSessionTime(jsonObject.getInt("maxSessionTimeMilliSeconds") + "");
                                defaults.setNodeIP(jsonObject.getString("nodeIP"));
                                defaults.setNodePort(jsonObject.getInt("nodePort"));
                                // The session id is optional in the reply; without it the stored
                                // id stays as it was.
                                if (jsonObject.has("intPkAppLegSessionID")) {
                                    defaults.setIntPkAppLegSessionID(jsonObject.getInt("intPkAppLegSessionID"));
                                }
                                defaults.save();

                                // A forced first route does not connect and ends the connecting
                                // state: the user is moved to the default server and connects again.
                                if (jsonObject.has("forceSelectFirstRoute") && jsonObject.getBoolean("forceSelectFirstRoute")) {
                                    isConnecting = false;
                                    setupView();
                                    Dialog dialog = showMessageDialog("Your selected server is under maintenance, routing you to a default server, or plz choose some other server");
                                    // The OK listener set by showMessageDialog is replaced, so
                                    // dismissing also moves the selection.
                                    dialog.findViewById(R.id.ok_btn).setOnClickListener(v -> {
                                        dialog.dismiss();
                                        // Before selectDefaultServer(), which overwrites the position.
                                        setRemovalOfThisServerInfuture();
                                        selectDefaultServer();
                                        setLocation();
                                    });
                                } else if (!defaults.getNodeIP().isEmpty()) {
                                    // Connects only when the reply carried a node IP.
                                    connectWithVPNServer();
                                }
                                return;
                            }

                            // Reached when the reply had neither the reset key nor both
                            // credentials.
                            Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
                            isConnecting = false;
                            setupView();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
                        isConnecting = false;
                        setupView();
                    }
                    break;
                case ERROR:
                    // A failed request ends the connecting state with only a log line and no
                    // toast.
                    Log.wtf(TAG, "Get Profiles Response : " + apiResponse.error.getMessage());
                    isConnecting = false;
                    setupView();
                    break;
            }
        });
    }

    /**
     * Success, failure and disconnect reports are sent without using the reply; errors are only
     * logged.
     */
    private void observeReport(LiveData<ApiResponse<Response<ResponseBody>>> response, String name) {
        // The reports are sent without any use of the reply, so their observers exist only to log
        // errors.
        response.observe(this, apiResponse -> {
            if (apiResponse != null && apiResponse.status == Status.ERROR) {
                Log.wtf(TAG, name + " Response : " + apiResponse.error.getMessage());
            }
        });
    }

    public void callSuccessConnectAPI() {
        // Called on the state 5 transition in OpenConnect mode and on every true isRunning value
        // in V2Ray mode.
        successConnectViewModel.getSuccessConnectCall(newReport("successConnectCall"));
        // Started with every success report and stopped when the session is stopped.
        startService(new Intent(this, KeepAliveService.class));
    }

    public void callFailedConnectAPI() {
        // The failure report adds the brand status id to the session fields.
        CommonRequestModel requestModel = newReport("failedConnectCall");
        requestModel.setIntPkBrandsStatusID(new UserDefaults(getApplicationContext()).getIntPkBrandsStatusID());
        failedConnectViewModel.getFailedConnectCall(requestModel);
    }

    public void callDisconnecttAPI() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        CommonRequestModel requestModel = newReport("disconnectCall");
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());

        // Transfer totals (received plus sent bytes) come only from a bound OpenConnect service.
        if (mConn != null && mConn.service != null) {
            // newStats holds the session totals; deltaStats, used for the labels, holds only the
            // change since the last update.
            LibOpenConnect.VPNStats newStats = mConn.newStats;
            requestModel.setTotalDataTransferInBytes(newStats.rxBytes + newStats.txBytes);
        }
        // Whole seconds: the remainder is dropped.
        requestModel.setTotalConnectedTimeInSeconds((defaults.getEndConnectionInMillis() - defaults.getInitConnectionInMillis()) / 1000);

        // In V2Ray mode mConn is usually unbound, so the byte total is left unset there.
        disconnectViewModel.getDisconnectCall(requestModel);
    }

    private void showSplitConnectDialog() {
        // Same dialog setup as showMessageDialog, with another layout and a fixed text; OK only
        // dismisses it.
        Dialog dialog = new Dialog(FreeConnectActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_authenticate_layout);

        TextView tvMain = dialog.findViewById(R.id.tvMain);
        tvMain.setText("Please disconnect the VPN to change the setting.");

        AppCompatButton ok_btn = dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Maps the OpenConnect service state to this screen: 1-4 connecting, 5 connected, 6
     * disconnected or failed.
     */
    private void updateOpenConnectUI() {
        // Updates can arrive after the service is gone, and those are ignored.
        if (mConn == null || mConn.service == null) {
            return;
        }
        switch (mConn.service.getConnectionState()) {
            case 1:
            case 2:
            case 3:
                isConnected = false;
                isConnecting = true;
                setupView();
                break;
            case 4:
                // Application's flag is set only in state 4. State 6 uses it to tell a failed
                // attempt from a normal disconnect.
                Application.getInstance().isConnecting = true;
                isConnected = false;
                isConnecting = true;
                setupView();
                break;
            case 5:
                // Handles the change to connected only once per connection. The success report is
                // sent only if this screen saw the attempt, so coming back to a screen with a
                // session already up sends no second report.
                if (!isConnected) {
                    isConnected = true;
                    if (isConnecting) {
                        callSuccessConnectAPI();
                    }
                    isConnecting = false;
                    Application.getInstance().isConnecting = false;
                    // The service shows its foreground notification once the session is up.
                    mConn.service.displayForegroundNotification();
                    setupView();
                }
                // The labels show the change since the last update.
                try {
                    // Sent bytes go to the up label and received bytes to the down label.
                    binding.tvUpVol.setText(OpenVpnService.humanReadableByteCountSI(mConn.deltaStats.txBytes));
                    binding.tvDownVol.setText(OpenVpnService.humanReadableByteCountSI(mConn.deltaStats.rxBytes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                // A state 6 during an attempt that both flags mark as in progress is reported as a
                // failure; one after a connection is reported as a disconnect.
                if (isConnecting && Application.getInstance().isConnecting) {
                    callFailedConnectAPI();
                    isConnecting = false;
                } else if (isConnected) {
                    callDisconnecttAPI();
                    isConnecting = false;
                    // Ended without a tap on disconnect (by the server or the session time).
                    if (!isDisconnecting) {
                        Application.getInstance().showDisconnectedDialog(this, getString(R.string.session_ended));
                    }
                }
                // These resets run for every state 6, including one that arrives when nothing was
                // connected.
                isConnected = false;
                isDisconnecting = false;
                // The volume labels go back to their placeholder texts.
                binding.tvUpVol.setText(getResources().getString(R.string.demo_up_data_text));
                binding.tvDownVol.setText(getResources().getString(R.string.demo_down_data_text));

                // Still set right after a failed attempt: that shows the failure toast.
                if (Application.getInstance().isConnecting) {
                    Application.getInstance().isConnecting = false;
                    isConnecting = false;
                    Application.getInstance().showToast("VPN Server Connection Failed, please try again later.");
                }
                // Redraws once all flags for state 6 are settled.
                setupView();
                break;
            default:
                break;
        }
    }

    /**
     * Tells PremiumActivity which page to return to, then finishes this one.
     */
    public void goToPremiumPage(View view) {
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("RootPage", "PremiumConnectActivity");
        startActivity(intent);
        finish();
    }

    public void selectLocation(View view) {
        // Made unclickable so a second tap can't start LocationActivity again before this activity
        // finishes.
        binding.llLocation.setClickable(false);
        startActivity(new Intent(FreeConnectActivity.this, LocationActivity.class));
        finish();
    }

    /**
     * Shows the flag of the server whose place number matches the stored list position, or of the
     * first entry; the dropdown icon for "AUTO", an empty display string or an empty list.
     */
    private void setLocation() {
        // The exception from get(0) on an empty list is what sends that case to the catch.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        try {
            ArrayList<Server> getProvidersArrayList = defaults.getServerList();
            Server selectedServer = getProvidersArrayList.get(0);
            // The last server whose place number matches wins; without a match the first entry
            // stays.
            for (Server server : getProvidersArrayList) {
                if (server.getListPlaceNumber() == defaults.getServerListPosition()) {
                    selectedServer = server;
                }
            }
            if (StringChecker.isEmpty(selectedServer.getDisplayString()) || selectedServer.getDisplayString().equalsIgnoreCase("AUTO")) {
                binding.ivLocation.setImageResource(R.mipmap.country_dropdown);
            } else {
                // Glide loads the flag URL, crops it to a circle and puts it into the location
                // view.
                Glide.with(this).load(selectedServer.getFlagImageUrl()).apply(RequestOptions.circleCropTransform()).into(binding.ivLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            binding.ivLocation.setImageResource(R.mipmap.country_dropdown);
        }
    }

    /**
     * Makes the first list entry the selection and its display string the route prefix.
     */
    private void selectDefaultServer() {
        // Callers make sure the list is non-empty first; connectVPN checks this before any of them
        // runs.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        Server seletedServer = defaults.getServerList().get(0);
        // Saves the place number for setLocation, the display string as route prefix, and index 0
        // as the selection, all together.
        defaults.setServerListPosition(seletedServer.getListPlaceNumber());
        defaults.setRoutePrefix(seletedServer.getDisplayString());
        defaults.setSelectedServerPosition(0);
        defaults.save();
    }

    public void setupViewModels() {
        // ViewModelProvider returns the same instances across configuration changes, and each
        // observer is bound to this activity's lifecycle.
        vpnUserPassViewModel = new ViewModelProvider(this).get(VpnUserPassViewModel.class);
        getVPNUserPassObserveViewModel(vpnUserPassViewModel);

        successConnectViewModel = new ViewModelProvider(this).get(SuccessConnectCallViewModel.class);
        observeReport(successConnectViewModel.getResponse(), "SuccessConnect");

        failedConnectViewModel = new ViewModelProvider(this).get(FailedConnectCallViewModel.class);
        observeReport(failedConnectViewModel.getResponse(), "FailedConnect");

        disconnectViewModel = new ViewModelProvider(this).get(DisconnectCallViewModel.class);
        observeReport(disconnectViewModel.getResponse(), "Disconnect");

        getSSNodeViewModel = new ViewModelProvider(this).get(GetGSSNodeViewModel.class);
        getSSNodeObserveViewModel(getSSNodeViewModel);

        // ConnectViewModel needs the application and a repository, so it is built through the
        // factory.
        ViewModelProviderFactory viewModelFactory = new ViewModelProviderFactory(getApplication(), new AppRepository());
        connectViewModel = new ViewModelProvider(this, viewModelFactory).get(ConnectViewModel.class);
        // Every true value marks the connection as up and sends a success report.
        connectViewModel.isRunning().observe(this, isRunning -> {
            if (isRunning) {
                isConnected = true;
                isConnecting = false;
                setupView();
                callSuccessConnectAPI();
            }
        });
        // "upload - download"
        connectViewModel.getConnectedStatsData().observe(this, connectedStats -> {
            // Example: "1 KB - 5 KB" splits into "1 KB" for upload and "5 KB" for download.
            String[] data = connectedStats.split(" - ");
            binding.tvUpVol.setText(data[0]);
            binding.tvDownVol.setText(data[1]);
        });
        // Stopped in onDestroy.
        connectViewModel.startListenBroadcast();
    }

    private void getSSNodeObserveViewModel(GetGSSNodeViewModel viewModel) {
        viewModel.getResponse().observe(this, apiResponse -> {
            // A success reply with a body saves the node and starts V2Ray, then returns before the
            // connecting state is reset.
            if (apiResponse != null && apiResponse.status == Status.SUCCESS) {
                Response<ResponseBody> response = apiResponse.data;
                try {
                    if (response.body() != null) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Every field is optional: missing ones are "" or 0.
                        String nodeip = jsonObject.optString("nodeIP");
                        int nodePort = jsonObject.optInt("nodePort");
                        String password = jsonObject.optString("password");

                        UserDefaults defaults = new UserDefaults(FreeConnectActivity.this);
                        defaults.setNodeIP(nodeip);
                        defaults.setNodePort(nodePort);
                        defaults.setPassword(password);
                        defaults.setMaxSessionTime(jsonObject.optLong("maxSessionTimeMilliSeconds") + "");
                        defaults.setUserName("v2Ray");
                        // V2Ray sessions use the fixed user name "v2Ray" and session id 1000 in
                        // the reports.
                        defaults.setIntPkAppLegSessionID(1000L);
                        defaults.save();

                        // The reply's security field becomes the Shadowsocks method.
                        saveServer("shadow_socks", nodeip, nodePort, password, jsonObject.optString("security"));
                        startV2RayVPN();
                    }
                    // A success without a body also returns here, leaving the flags as they were.
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Application.getInstance().showToast("Server Error, Please Choose other server and try again!");
                }
            } else if (apiResponse != null && apiResponse.status != Status.ERROR) {
                // A non-error status other than success also returns without resetting.
                return;
            }
            // Reached on an error, a null reply, or an exception while parsing; the attempt ends
            // and the button is redrawn.
            isConnecting = false;
            setupView();
        });
    }

    /**
     * Builds a Shadowsocks config from the node values (the method is also the cipher) and stores
     * it under editGuid, which makes it the selected server.
     */
    public void saveServer(String remarks, String server, int port, String password, String method) {
        // A new Shadowsocks config has one server entry, and get(0) fills it in.
        ServerConfig config = ServerConfig.Companion.create(EConfigType.SHADOWSOCKS);
        config.setRemarks(remarks);

        V2rayConfig.OutboundBean.OutSettingsBean.ServersBean serverBean = config.getOutboundBean().getSettings().getServers().get(0);
        serverBean.setAddress(server.trim());
        serverBean.setPort(port);
        serverBean.setPassword(password);
        // The method is lower-cased; "AES-256-GCM" becomes "aes-256-gcm".
        serverBean.setMethod(method.toLowerCase(Locale.US));

        // Plain TCP transport with every header, host and SNI field empty, and no TLS.
        V2rayConfig.OutboundBean.StreamSettingsBean streamSettingsBean = config.getOutboundBean().getStreamSettings();
        if (streamSettingsBean != null) {
            // The value returned for the TCP transport is passed on to the TLS setup, which
            // receives an empty server name and false.
            String transTcp = streamSettingsBean.populateTransportSettings("tcp", "", "", "", "", "", "", "", "");
            streamSettingsBean.populateTlsSettings("", false, transTcp);
        }

        // Stored under the fixed editGuid, so each save replaces the earlier config.
        MmkvManager.INSTANCE.encodeShadowSockServerConfig(editGuid, config);
    }

    /**
     * The user type label, then the connect button as connected, connecting or disconnected.
     */
    private void setupView() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Type 2 gets the trial label; every other value gets the free label.
        binding.tvUserType.setText(defaults.getIsFreeOrTrialOrPremium() == 2 ? R.string.trial_user : R.string.free_user);

        // The animation shows only while connecting and not yet connected; otherwise the icon
        // shows the connected or disconnected image.
        if (isConnecting && !isConnected) {
            binding.llTopView.setVisibility(View.GONE);
            binding.animationView.setVisibility(View.VISIBLE);
        } else {
            binding.llTopView.setVisibility(View.VISIBLE);
            binding.animationView.setVisibility(View.INVISIBLE);
            binding.llTopView.setImageResource(isConnected ? R.mipmap.icon_connected : R.mipmap.icon_disconnected);
        }
    }

    public void startShadowSocks() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Like getServerInfo it sends the status id and the chosen server, and also marks the
        // reward button as clicked.
        CommonRequestModel requestModel = newRequest("getSSNode");
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        requestModel.setUserSelectedPoolObj(getSelectedServer());
        requestModel.setRewardButtonClicked(true);
        initResponseDelay = System.currentTimeMillis();

        // Clears the node of an earlier session, so a failed reply leaves no old address.
        defaults.setNodeIP("");
        // The port is cleared to 0 and the session time to an empty string.
        defaults.setNodePort(0);
        defaults.setPassword("");
        defaults.setMaxSessionTime("");
        defaults.setUserName("v2Ray");
        defaults.setIntPkAppLegSessionID(1000L);
        defaults.save();

        getSSNodeViewModel.getSSNode(requestModel);
    }

    public void startV2RayVPN() {
        // Without a stored "pref_mode", VPN permission is asked first when it is still needed.
        if (settingsStorage.decodeString("pref_mode") == null) {
            // VpnService.prepare returns null when permission is already granted, and then V2Ray
            // starts at once.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                // The result callback starts V2Ray only on RESULT_OK.
                requestPermission.launch(intent);
                return;
            }
        }
        startv2Ray();
    }

    /**
     * Stops the V2Ray service, reports the disconnect, then stops the keep-alive service.
     */
    public void stopV2RayVPN() {
        // The report is sent after the service stop, and the keep-alive service started with the
        // success report is stopped last.
        Utils.INSTANCE.stopVService(this);
        callDisconnecttAPI();
        stopService(new Intent(getBaseContext(), KeepAliveService.class));
    }
}
