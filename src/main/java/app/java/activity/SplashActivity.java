/*
 * Runs the launch screen of a VPN client: it makes sure a Firebase user exists, loads remote
 * settings from Firestore, resolves the API base URL, and then either reads the state of an open
 * connection or calls an init endpoint before moving on to the free or premium connect screen. The
 * init reply is parsed field by field into UserDefaults. After that, the installed apps that hold
 * the internet permission are synced into the local database, and the split-tunnel lists are
 * applied to them. Control passes through asynchronous callbacks: onStart leads to getConfigs,
 * which leads to getBaseURLFromFirebase or straight to setConnector, and setConnector leads to
 * getDetailFromInitAPI. That request's result arrives at the observer set up in setupViewModels.
 * Each error branch of that observer clears the stored base URL and shows a retry link that
 * restarts from the Firestore lookup.
 */
package app.java.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.db.VPNDatabase;
import app.java.Application;
import app.java.ang.api.repository.AppRepository;
import app.java.ang.viewmodel.SplashViewModel;
import app.java.ang.viewmodel.ViewModelProviderFactory;
import app.java.model.CommonRequestModel;
import app.java.model.InstalledApp;
import app.java.requestHandler.ApiUtils;
import app.java.service.OpenVpnService;
import app.java.viewModels.GetInitViewModel;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivitySplashBinding;
import app.openconnect.core.VPNConnector;
import app.utils.StringChecker;
import app.utils.UserDefaults;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Most methods build their own UserDefaults from the application context and call save after
 * writing. The proxy list and the allow and disallow lists are read through the Application
 * singleton's defaults instead.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Holds the startup interstitial between onAdLoaded and onAdShowedFullScreenContent. It is set
     * back to null when the ad fails to load or once it has been shown.
     */
    InterstitialAd interstitialAd;
    private FirebaseAuth mAuth;
    /**
     * Set by initDB during onCreate. The app-sync methods read this database and rewrite its rows
     * after an init reply.
     */
    private VPNDatabase database;
    /**
     * Root of the inflated layout, used as the anchor for every error Snackbar.
     */
    private View view;
    private Dialog dialogError;
    /**
     * Value of the launch intent's extra_key extra, read in onCreate.
     */
    private String link;
    private ActivitySplashBinding binding;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Its running flag is observed in setConnector. Listening is started in setupViewModels and
     * stopped in openConnectActivity.
     */
    SplashViewModel splashViewModel;
    /**
     * Only created in the else branch of setConnector, when a connection is flagged open. onPause
     * stops its dialog and unbinds it.
     */
    private VPNConnector mConn;
    /**
     * Carries the init request result. Its observer is attached in setupViewModels before any
     * request can be sent.
     */
    GetInitViewModel getInitViewModel;

    /**
     * Starts the same connection check that getConfigs and getBaseURLFromFirebase reach, but
     * without fetching configs or the base URL first.
     */
    public void buttonTempClicked(View v) {
        setConnector();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before the retry listener, the version label and the observers
        // below touch its views.
        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);
        // The window is kept for the status bar changes further down.
        Window window = getWindow();

        mAuth = FirebaseAuth.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The returned instance is not kept; the Firestore methods below call getInstance again
        // themselves.
        FirebaseFirestore.getInstance();

        // View models are set up before anything can trigger an init request, so the response
        // observer is already in place when the first reply arrives.
        setupViewModels();
        initDB();
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            // When the installed build's version code differs from the stored one, the cached base
            // URL and proxy list are wiped so that getConfigs fetches a fresh URL from Firestore.
            // For example, a stored 41 and an installed 42 give an empty base URL, and 42 is
            // saved.
            if (verCode != defaults.getVersionCode()) {
                defaults.setBase_url("");
                defaults.setProxyArray("");
                defaults.setVersionCode(verCode);
                defaults.save();
            }
            Log.wtf("-this", "121 Version code  : " + verCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.wtf("-this", "121 Version code Exception  : " + e.getMessage());
        }
        // The hour, from 0 to 23, is used as an index into the proxy list to pick the base URL.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Both checks are needed: the list must be non-empty and long enough to have an entry for
        // this hour. With 24 entries at 14:00, the entry at index 14 becomes the base URL. With 10
        // entries at that hour, the saved URL is left as it is.
        if (Application.getInstance().defaults.getProxyArrayList().size() > 0) {
            if (Application.getInstance().defaults.getProxyArrayList().size() > hour) {
                defaults.setBase_url(Application.getInstance().defaults.getProxyArrayList().get(hour));
                defaults.save();
            }
        }
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {

                Bundle extras = getIntent().getExtras();
                link = extras.getString("extra_key");
                getIntent().getExtras().clear();
            }
        }

        // Each status bar call is made only on API levels that support it.
        if (Build.VERSION.SDK_INT >= 19) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        // Retry restarts from the Firestore base-URL lookup rather than from getConfigs, so the
        // rate-us and ads documents are not read again. The failure paths reveal this link through
        // emptyBaseURL.
        binding.tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the screen back into the loading state before the new lookup starts.
                binding.error.setText("");
                binding.error.setVisibility(View.VISIBLE);
                binding.pbar.setVisibility(View.VISIBLE);
                binding.tvRetry.setVisibility(View.GONE);

                getBaseURLFromFirebase();
            }
        });


        // Shows the version name label. A failed package lookup leaves the label unchanged.
        PackageManager manager = SplashActivity.this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    SplashActivity.this.getPackageName(), 0);

            String version = "Version: " + info.versionName;
            binding.tvVersion.setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Updating the security provider
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Application.getInstance().updateAndroidSecurityProvider(this);
        }
        // onCreate runs before onStart, which clears the first-time flag once a user UID is
        // stored. So a new device ID is generated on each launch until that happens.
        if (defaults.isFirstTime()) {
            long now = System.currentTimeMillis();
            long unixTime = now / 1000L;
            // The device ID is three numbers joined as text and parsed back: a random 0 to 30, the
            // current time in milliseconds, and a random 40 to 70. For example, 7, then the
            // millisecond time, then 45 gives a number that starts with 7 and ends with 45. The
            // joined digits must stay within the range of a long for Long.valueOf to parse them.
            defaults.setFirebaseDeviceID(Long.valueOf("" + new Random().nextInt(31) + now
                    + (new Random().nextInt(31) + 40)));
            defaults.setInstallUnixTime(unixTime);
            defaults.save();
        }
        // Token retrieval runs alongside the sign-in and config chain started in onStart; neither
        // waits for the other.
        getFirebaseToken();
    }

    @Override
    protected void onPause() {
        // mConn is null unless the open-connection branch of setConnector ran. Unbinding here
        // pairs with that connector.
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check if user is signed in (non-null)
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Without a user, the config chain starts only after anonymous sign-in completes. With a
        // user, it starts at once.
        if (currentUser == null) {
            Log.wtf("-this", "Null User");
            signInAnonymously();
        } else {
            getConfigs();

            // Stores the UID and, once a non-empty UID exists, clears the first-time flag so that
            // onCreate stops generating device IDs.
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            if (!StringChecker.isEmpty(currentUser.getUid())) {
                defaults.setFirebaseAuthUId(currentUser.getUid());
                defaults.save();
                if (defaults.isFirstTime()) {
                    defaults.setFirstTime(false);
                    defaults.save();
                }
            }
        }
    }

    /**
     * Starts two independent Firestore reads, one for the rate-us settings and one for the ads
     * settings, and picks the next step from the stored base URL without waiting for them. Each
     * read saves its own values when it completes, so those values may land before or after the
     * init request.
     */
    private void getConfigs() {
        Log.wtf("-fire", "getConfigs called");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Only an existing document updates the rate-us settings. A missing document or a failed
        // read is logged and leaves the previous values in place.
        DocumentReference docRef = db.collection("configurations").document("rateUsConfigs");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        defaults.setPopupPeriod(document.getLong("repeatInAppRatePopupDaysDelay"));
                        defaults.setInAppRatePopup(document.getLong("showInAppRatePopupToFreshUserAfterDays"));
                        defaults.save();
                    } else {
                        Log.wtf("-fire", "No such document");
                    }
                } else {
                    Log.wtf("-fire", "get failed with ", task.getException());
                }
            }
        });
        DocumentReference docRef1 = db.collection("configurations").document("globalAdsConfigs");
        // Same pattern for the ads document: only an existing document updates the stored ad
        // delay.
        docRef1.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.wtf("-fire", "DocumentSnapshot data 3: " + document.getLong("maxDaysDelayForDisplayAdsForFreshUser"));
                        defaults.setAdsAfterDays(document.getLong("maxDaysDelayForDisplayAdsForFreshUser"));
                        defaults.save();
                    } else {
                        Log.wtf("-fire", "No such document");
                    }
                } else {
                    Log.wtf("-fire", "get failed with ", task.getException());
                }
            }
        });

        // An empty base URL means none was cached, or a version change or init failure cleared it,
        // so it is fetched from Firestore first. That lookup calls setConnector itself on success.
        if (StringChecker.isEmpty(defaults.getBase_url())) {
            getBaseURLFromFirebase();
        } else {
            setConnector();
        }
    }

    private void setConnector() {
        if (!Application.isOpenConnect) {
            // The observer fires on every change of the running flag. Each true opens the connect
            // screen and each false starts another init request. A later call replaces the
            // observer of the one before.
            splashViewModel.isRunning().removeObservers(SplashActivity.this);
            splashViewModel.isRunning().observe(SplashActivity.this, integer -> {
                if (integer) {
                    // The open-connection flag is reset here before leaving. The connector branch
                    // below sets it to true instead.
                    Application.isOpenConnect = false;
                    openConnectActivity();

                } else {
                    getDetailFromInitAPI();
                }
            });
        } else {//start openConnect mConn
            // The connector is built with the activity and true. Its onUpdate override receives
            // the service and decides the next step.
            mConn = new VPNConnector(SplashActivity.this, true) {
                @Override
                public void onUpdate(final OpenVpnService service) {
                    // The connection state is read half a second after each update. Any state
                    // other than the one matched below sends a fresh init request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (service.getConnectionState() == 5) {//if connected
                                Application.isOpenConnect = true;
                                openConnectActivity();
                            } else {
                                getDetailFromInitAPI();
                            }
                        }
                    }, 500);
                }
            };
        }
    }

    /**
     * Builds the init request from stored values and device details and hands it to the view
     * model. The reply is handled only by the observer in getInitObserveViewModel, which continues
     * the flow.
     */
    private void getDetailFromInitAPI() {
        Log.wtf("-this", "260 Splash getDetailFromInitAPI called");
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ApiUtils apiUtils = new ApiUtils();
        CommonRequestModel requestModel = new CommonRequestModel();
        requestModel.setAction("init");
        // The request key is the one saved by getBaseURLFromFirebase from the API document.
        requestModel.setRequestKey(defaults.getRequestKey());
        requestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        requestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        requestModel.setDeviceType(apiUtils.getDeviceType());
        requestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        requestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        requestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        // The app version string is sent twice: as the app version and as the version code.
        requestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        requestModel.setBrandCode(apiUtils.getBrandCode());
        // The progress bar stays visible until the observer's failure path or the next screen
        // replaces it.
        binding.pbar.setVisibility(View.VISIBLE);
        getInitViewModel.getInit(requestModel);
    }

    /**
     * Only a successful sign-in stores the UID and moves on to getConfigs. A failed sign-in calls
     * nothing further.
     */
    private void signInAnonymously() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();

                            UserDefaults defaults = new UserDefaults(getApplicationContext());
                            if (!StringChecker.isEmpty(user.getUid())) {
                                defaults.setFirebaseAuthUId(user.getUid());
                                defaults.save();
                                if (defaults.isFirstTime()) {
                                    defaults.setFirstTime(false);
                                    defaults.save();
                                }
                            }
                            getConfigs();

                        }
                    }
                });
    }

    /**
     * Reads the API document named after the flavour string and stores its base URL and request
     * key before moving on to setConnector. A missing document or a failed read is only logged,
     * and setConnector is not reached.
     */
    private void getBaseURLFromFirebase() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        DocumentReference docRef = db.collection("vezcoreAPI").document(getString(R.string.flavour));
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.wtf("-fire", "DocumentSnapshot base_url: " + document.getString("base_url"));
                        Log.wtf("-fire", "DocumentSnapshot requestKey: " + document.getString("requestKey"));
                        String url = document.getString("base_url");
                        String requestKey = document.getString("requestKey");
                        // Both values are saved even if the document lacks them; in that case
                        // getString yields null for the missing field.
                        defaults.setRequestKey(requestKey);
                        defaults.setBase_url(url);
                        defaults.save();

                        setConnector();
                    } else {
                        Log.wtf("-fire", "No such document");
                    }
                } else {
                    Log.wtf("-fire", "get failed with ", task.getException());
                }
            }
        });
    }

    /**
     * Keeps the first messaging token it receives. A token that is already saved is not replaced
     * here, and a failed task changes nothing.
     */
    private void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                        if (StringChecker.isEmpty(defaults.getFirebaseToken())) {
                            defaults.setFirebaseToken(token);
                        }
                    }
                });
    }

    private void initDB() {
        database = VPNDatabase.getDatabase(getApplicationContext());
    }

    /**
     * Registers the init observer and starts the splash view model's broadcast listening.
     * openConnectActivity stops that listening before leaving.
     */
    public void setupViewModels() {
        getInitViewModel = new ViewModelProvider(this).get(GetInitViewModel.class);
        getInitObserveViewModel(getInitViewModel);



        AppRepository appRepository = new AppRepository();
        // The factory passes the application and a new AppRepository into SplashViewModel.
        ViewModelProviderFactory factory = new ViewModelProviderFactory(this.getApplication(), appRepository);
        splashViewModel = new ViewModelProvider(SplashActivity.this, factory).get(SplashViewModel.class);
        splashViewModel.startListenBroadcast();
    }
    /**
     * Turns each init reply into stored settings. On HTTP 200 with a body, the JSON is parsed,
     * written into UserDefaults, saved, and followed by the installed-app sync and the startup ad.
     * Non-200 codes, read or parse errors, an ERROR status and a null reply all clear the base URL
     * and show the retry link with a Snackbar. A 200 reply with no body does nothing further.
     */
    private void getInitObserveViewModel(GetInitViewModel viewModel) {

        viewModel.getResponse().observe(this, res -> {
            if (res != null) {
                switch (res.status) {
                    case SUCCESS:
                        Log.wtf("-this", "Get Init Response Code : " + res.data.code());
                        if (res.data.code() == 200) {
                            Response<ResponseBody> response = res.data;
                            try {

                                if (response.body() != null
                                        ) {
                                    // A response body can be read only once, so it is kept in a
                                    // local string for both logging and parsing.
                                    String body = response.body().string();

                                    // The raw body is logged only in the development flavour.
                                    if (getString(R.string.flavour).equalsIgnoreCase("development")) {
                                        Log.wtf("-this", "Get init response body: " + body);
                                    }
                                    JSONObject object = new JSONObject(body);
                                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                                    // Every successfully parsed reply turns this flag off,
                                    // whatever the reply contains.
                                    defaults.setIsFullScreenFirstTimeShouldShow(false);
                                    if (object.has("intPkBrandsStatusID")) {
                                        defaults.setIntPkBrandsStatusID(object.getInt("intPkBrandsStatusID"));
                                    }

                                    // The stored pool list is compared as text with the new
                                    // initPoolsArray. If a list was stored and it differs, the
                                    // pending server removal is cleared and removal is turned off.
                                    // If it is identical, removal is turned on. If nothing was
                                    // stored yet, neither flag changes. getJSONArray throws when
                                    // initPoolsArray is missing, which sends the whole reply to
                                    // the JSONException branch.
                                    if (!defaults.getServerListForCheck().isEmpty() && !defaults.getServerListForCheck()
                                            .equalsIgnoreCase(object.getJSONArray("initPoolsArray").toString())) {
                                        defaults.setSelectedServerPositionForRemove(null);
                                        defaults.setRemovalOfServer(false);
                                    }

                                    if (!defaults.getServerListForCheck().isEmpty() && defaults.getServerListForCheck()
                                            .equalsIgnoreCase(object.getJSONArray("initPoolsArray").toString())) {
                                        defaults.setRemovalOfServer(true);
                                    }

                                    // Stored after the comparison, so the next reply is compared
                                    // against this one.
                                    defaults.setServerList(object.getJSONArray("initPoolsArray").toString());

                                    // Each optional key below is written only when present. An
                                    // absent key keeps the value saved from an earlier reply.
                                    if (object.has("userObj")) {
                                        defaults.setUserObj(object.getString("userObj"));
                                    }
                                    if (object.has("expiryDate")) {
                                        defaults.setExpiryDate(object.getString("expiryDate"));
                                    }
                                    if (object.has("isEligibleForTrial")) {
                                        defaults.setEligibleForTrial(object.getBoolean("isEligibleForTrial"));
                                    }

                                    if (object.has("displayMainScreenBannerAdd")) {
                                        defaults.setDisplayMainScreenBannerAdd(object.getBoolean("displayMainScreenBannerAdd"));
                                    }
                                    if (object.has("displayFullScreenAddOnStartup")) {
                                        defaults.setDisplayFullScreenAddOnStartup(object.getBoolean("displayFullScreenAddOnStartup"));
                                    }
                                    if (object.has("displayFullScreenAddOnDisconnect")) {
                                        defaults.setDisplayFullScreenAddOnDisconnect(object.getBoolean("displayFullScreenAddOnDisconnect"));
                                    }
                                    if (object.has("startupFullScreenAdType")) {
                                        defaults.setStartupFullScreenAdType(object.getInt("startupFullScreenAdType"));
                                    }
                                    if (object.has("disconnectFullScreenAdType")) {
                                        defaults.setDisconnectFullScreenAdType(object.getInt("disconnectFullScreenAdType"));
                                    }

                                    // The SKU is kept only when the status is 3 and purchaseObj
                                    // carries productID. Every other combination, including a
                                    // missing status, stores an empty SKU. For example, status 1
                                    // gives an empty SKU even when purchaseObj is present.
                                    if (object.has("isFreeOrTrialOrPremium")) {
                                        int isFreeOrTrialOrPremium = object.getInt("isFreeOrTrialOrPremium");
                                        defaults.setIsFreeOrTrialOrPremium(isFreeOrTrialOrPremium);
                                        if (isFreeOrTrialOrPremium == 3) {
                                            if (object.has("purchaseObj")) {
                                                JSONObject purchaseObj = (JSONObject) object.get("purchaseObj");
                                                if (purchaseObj.has("productID")) {
                                                    String sku = purchaseObj.getString("productID");
                                                    defaults.setSku(sku);
                                                    Log.wtf("-this", " init SKU : " + sku);

                                                } else {
                                                    defaults.setSku("");
                                                }
                                            } else {
                                                defaults.setSku("");
                                            }
                                        } else {
                                            defaults.setSku("");
                                        }
                                    } else {
                                        defaults.setSku("");
                                    }
                                    if (object.has("displayMenuScreenBannerAd")) {
                                        defaults.setDisplayMenuScreenBannerAd(object.getBoolean("displayMenuScreenBannerAd"));
                                    }
                                    if (object.has("displayOnTapMyAccountInterstitialAd")) {
                                        defaults.setDisplayOnTapMyAccountInterstitialAd(object.getBoolean("displayOnTapMyAccountInterstitialAd"));
                                    }
                                    if (object.has("displayOnTapFaqsInterstitialAd")) {
                                        defaults.setDisplayOnTapFaqsInterstitialAd(object.getBoolean("displayOnTapFaqsInterstitialAd"));
                                    }
                                    if (object.has("displayOnTapSpeedtestInterstitialAd")) {
                                        defaults.setDisplayOnTapSpeedtestInterstitialAd(object.getBoolean("displayOnTapSpeedtestInterstitialAd"));
                                    }
                                    if (object.has("displayOnTapShareWithFriendsInterstitialAd")) {
                                        defaults.setDisplayOnTapShareWithFriendsInterstitialAd(object.getBoolean("displayOnTapShareWithFriendsInterstitialAd"));
                                    }
                                    if (object.has("displayOnTapSplitTunnelInterstitialAd")) {
                                        defaults.setDisplayOnTapSplitTunnelInterstitialAd(object.getBoolean("displayOnTapSplitTunnelInterstitialAd"));
                                    }

                                    if (object.has("displayInfoScreenBannerAdd")) {
                                        defaults.setDisplayInfoScreenBannerAdd(object.getBoolean("displayInfoScreenBannerAdd"));
                                    }
                                    if (object.has("displayBuyPremiumScreenBannerAdd")) {
                                        defaults.setDisplayBuyPremiumScreenBannerAdd(object.getBoolean("displayBuyPremiumScreenBannerAdd"));
                                    }
                                    if (object.has("displayFullScreenAdd")) {
                                        defaults.setDisplayFullScreenAdd(object.getBoolean("displayFullScreenAdd"));
                                    }
                                    if (object.has("disconnectVpnSessionOnIncompleteAdd")) {
                                        defaults.setDisconnectVpnSessionOnIncompleteAdd(object.getBoolean("disconnectVpnSessionOnIncompleteAdd"));
                                    }
                                    if (object.has("intPkDeviceID")) {
                                        defaults.setIntPkDeviceID("" + object.getInt("intPkDeviceID"));
                                    }
                                    if (object.has("displayPinScreen")) {
                                        defaults.setDisplayPinScreen(object.getBoolean("displayPinScreen"));
                                    }
                                    if (object.has("displayShareScreen")) {
                                        defaults.setDisplayShareScreen(object.getBoolean("displayShareScreen"));
                                    }
                                    if (object.has("displaySpeedtestScreen")) {
                                        defaults.setDisplaySpeedtestScreen(object.getBoolean("displaySpeedtestScreen"));
                                    }

                                    if (object.has("displayPinScreenBannerAd")) {
                                        defaults.setDisplayPinScreenBannerAd(object.getBoolean("displayPinScreenBannerAd"));
                                    }
                                    if (object.has("displayShareScreenBannerAd")) {
                                        defaults.setDisplayShareScreenBannerAd(object.getBoolean("displayShareScreenBannerAd"));
                                    }
                                    if (object.has("displaySpeedtestScreenBannerAd")) {
                                        defaults.setDisplaySpeedtestScreenBannerAd(object.getBoolean("displaySpeedtestScreenBannerAd"));
                                    }

                                    if (object.has("tapDelayOfPinScreenButtonMillis")) {
                                        defaults.setTapDelayOfPinScreenButtonMillis(object.getInt("tapDelayOfPinScreenButtonMillis"));
                                    }
                                    if (object.has("tapDelayOfShareScreenButtonMillis")) {
                                        defaults.setTapDelayOfShareScreenButtonMillis(object.getInt("tapDelayOfShareScreenButtonMillis"));
                                    }
                                    if (object.has("tapDelayOfSpeedtestScreenButtonMillis")) {
                                        defaults.setTapDelayOfSpeedtestScreenButtonMillis(object.getInt("tapDelayOfSpeedtestScreenButtonMillis"));
                                    }

                                    if (object.has("speedTestScreenBrowserUrl")) {
                                        defaults.setSpeedTestScreenBrowserUrl(object.getString("speedTestScreenBrowserUrl"));
                                    }
                                    if (object.has("displayRewardAdScreen")) {
                                        defaults.setDisplayRewardAdScreen(object.getBoolean("displayRewardAdScreen"));
                                    }

                                    if (object.has("enforceToCompleteRewardAd")) {
                                        defaults.setEnforceToCompleteRewardAd(object.getBoolean("enforceToCompleteRewardAd"));
                                    }
                                    if (object.has("displayFullScreenAdOnCountrySelect")) {
                                        defaults.setDisplayFullScreenAdOnCountrySelect(object.getBoolean("displayFullScreenAdOnCountrySelect"));
                                    }
                                    if (object.has("displayFullScreenAdOnConnect")) {
                                        defaults.setDisplayFullScreenAdOnConnect(object.getBoolean("displayFullScreenAdOnConnect"));
                                    }
                                    if (object.has("displayFullScreenAdOnReOpen")) {
                                        defaults.setDisplayFullScreenAdOnReOpen(object.getBoolean("displayFullScreenAdOnReOpen"));
                                    }

                                    if (object.has("connectFullScreenAdType")) {
                                        defaults.setConnectFullScreenAdType(object.getInt("connectFullScreenAdType"));
                                    }
                                    // This top-level value can be overwritten by the same key
                                    // inside splitTunnelPolicy, which is read later.
                                    if (object.has("displaySplitTunnelButton")) {
                                        defaults.setDisplaySplitTunnelButton(object.getBoolean("displaySplitTunnelButton"));
                                    }
                                    if (object.has("displayFaqsScreenBannerAd")) {
                                        defaults.setDisplayFaqsScreenBannerAd(object.getBoolean("displayFaqsScreenBannerAd"));
                                    }

                                    // Policy fields come from the nested object, and the app lists
                                    // inside it are stored as JSON array text.
                                    if (object.has("splitTunnelPolicy")) {
                                        JSONObject splitTunnelPolicy = (JSONObject) object.get("splitTunnelPolicy");
                                        if (splitTunnelPolicy.has("allowToChangeSplitTunnelSettings")) {
                                            defaults.setAllowToChangeSplitTunnelSettings(splitTunnelPolicy.getBoolean("allowToChangeSplitTunnelSettings"));
                                        }
                                        if (splitTunnelPolicy.has("enforceSplitTunnelPolicy")) {
                                            defaults.setEnforceSplitTunnelPolicy(splitTunnelPolicy.getBoolean("enforceSplitTunnelPolicy"));
                                        }
                                        if (splitTunnelPolicy.has("allowAllAppsInSplitTunnelExcept")) {
                                            defaults.setAllowAllAppsInSplitTunnelExcept(splitTunnelPolicy.getJSONArray("allowAllAppsInSplitTunnelExcept").toString());
                                        }
                                        if (splitTunnelPolicy.has("disallowAllAppsInSplitTunnelExcept")) {
                                            defaults.setDisallowAllAppsInSplitTunnelExcept(splitTunnelPolicy.getJSONArray("disallowAllAppsInSplitTunnelExcept").toString());
                                        }

                                        if (splitTunnelPolicy.has("blackListedApps")) {
                                            defaults.setBlackListedApps(splitTunnelPolicy.getJSONArray("blackListedApps").toString());
                                        }
                                        if (splitTunnelPolicy.has("displaySplitTunnelButton")) {
                                            defaults.setDisplaySplitTunnelButton(splitTunnelPolicy.getBoolean("displaySplitTunnelButton"));
                                        }
                                        // A delay set here is always overwritten by the top-level
                                        // keepAliveApiCallDelayMS step below. For example, a
                                        // policy value of 3000 with no top-level key ends as 4500.
                                        if (splitTunnelPolicy.has("keepAliveApiCallDelayMS")) {
                                            defaults.setKeepAliveApiCallDelayMS(splitTunnelPolicy.getInt("keepAliveApiCallDelayMS"));
                                        }

                                    }
                                    // When the reply carries proxyArray, it is stored and the
                                    // entry for the current hour is picked as the base URL, using
                                    // the same size checks as onCreate.
                                    if (object.has("proxyArray")) {
                                        defaults.setProxyArray(object.getJSONArray("proxyArray").toString());
                                        Calendar calendar = Calendar.getInstance();
                                        int hour = calendar.get(Calendar.HOUR_OF_DAY);

                                        if (Application.getInstance().defaults.getProxyArrayList().size() > 0) {
                                            if (Application.getInstance().defaults.getProxyArrayList().size() > hour) {
                                                defaults.setBase_url(Application.getInstance().defaults.getProxyArrayList().get(hour));
                                            }
                                        }
                                    }
                                    // When the top-level key is absent, the delay falls back to
                                    // 4500 ms.
                                    if (object.has("keepAliveApiCallDelayMS")) {
                                        defaults.setKeepAliveApiCallDelayMS(object.getInt("keepAliveApiCallDelayMS"));
                                    } else {
                                        defaults.setKeepAliveApiCallDelayMS(4500);
                                    }

                                    if (object.has("userRequestSourceIPv4")) {
                                        defaults.setUserRequestSourceIPv4(object.getString("userRequestSourceIPv4"));
                                    }
                                    if (object.has("useSsOnly")) {
                                        defaults.setUseSsOnly(object.getBoolean("useSsOnly"));
                                    }
                                    // Saved before the app sync, which reads the split-tunnel
                                    // lists back from defaults.
                                    defaults.save();
                                    // The app sync is scheduled with a delay while the ad load
                                    // starts at once. Either may finish first, and it is the ad
                                    // path that opens the next screen.
                                    setInstalledApps();
                                    loadAndShowStartUpFullScreenAd();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.wtf("-this", "650 Exception " + e.getMessage());
                                // Each failure branch posts the same steps to the main thread:
                                // clear the base URL and proxy list, show the retry link, and show
                                // a Snackbar.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.wtf("-this", " 302 Splash UI threadI am the UI thread");
                                        emptyBaseURL();
                                        Snackbar.make(view, "Error connecting to servers. Try again later.", Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.wtf("-this", "650 Exception " + e.getMessage());
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.wtf("-this", " 302 Splash UI threadI am the UI thread");
                                        emptyBaseURL();
                                        Snackbar.make(view, "Error connecting to servers. Try again later.", Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // A non-200 code takes the same failure steps as a read or parse
                            // error.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.wtf("-this", " 302 Splash UI threadI am the UI thread");
                                    emptyBaseURL();
                                    Snackbar.make(view, "Error connecting to servers. Try again later.", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    case ERROR:
                        // An ERROR status carries an exception in res.error, and only its message
                        // is logged.
                        Log.wtf("-this", "663 Get Init Response : " + res.error.getMessage());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.wtf("-this", " 673 Splash UI threadI am the UI thread");
                                emptyBaseURL();
                                Snackbar.make(view, "Error connecting to servers. Try again later.", Snackbar.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }else{
                // A null reply is treated as a failure as well.
                Log.wtf("-this", "675 Exception ");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.wtf("-this", " 685 Splash UI threadI am the UI thread");
                        emptyBaseURL();
                        Snackbar.make(view, "Error connecting to servers. Try again later.", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Stops the spinner, hides the error text and shows the retry link.
     */
    private void adsClosed() {
        binding.pbar.setVisibility(View.INVISIBLE);
        binding.error.setVisibility(View.GONE);
        binding.tvRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Every ad outcome routes through here to reach the connect screen.
     */
    private void gotoRewardPage() {
        openConnectActivity();
    }

    /**
     * Shows the startup interstitial only when the application has an ad request and an ad unit ID
     * and both the general and the startup full-screen flags are on; otherwise it moves on at
     * once. Each load or show outcome below ends in gotoRewardPage, except an exception while
     * setting up or showing, which is only logged.
     */
    private void loadAndShowStartUpFullScreenAd() {
        if (Application.getInstance().adRequest != null
                && Application.getInstance().startupAndroidInterstitialAdID != null
                && new UserDefaults(getApplicationContext()).getDisplayFullScreenAdd()
                && new UserDefaults(getApplicationContext()).getDisplayFullScreenAddOnStartup()) {
            InterstitialAd.load(this, Application.getInstance().startupAndroidInterstitialAdID, Application.getInstance().adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error.
                            Log.wtf("-this startup ad", "onAdFailedToLoad : " + loadAdError.getMessage());
                            // A failed load moves on without an ad.
                            interstitialAd = null;
                            gotoRewardPage();

                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd i) {
                            interstitialAd = i;
                            Log.wtf("-this startup ad", "onAdLoaded");
                            try {
                                // The callback is set before show, so dismissal or a show failure
                                // can still lead to the next screen.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.wtf("-this startup ad : ", "Closed");
                                        gotoRewardPage();

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.wtf("-this startup ad : ", "Failed : " + adError);
                                        gotoRewardPage();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // The reference is dropped once the ad has been shown,
                                        // since a loaded interstitial is shown only once.
                                        interstitialAd = null;
                                        Log.wtf("-this startup ad : ", "Opened");
                                    }
                                });
                                if (interstitialAd != null) {
                                    interstitialAd.show(SplashActivity.this);
                                } else {
                                    Log.wtf("-this startup ad", "The interstitial ad wasn't ready yet.");
                                }
                            } catch (Exception exception) {
                                Log.wtf("-this startup ad", "The interstitial ad wasn't ready yet. Exception");
                                exception.printStackTrace();
                            }
                        }
                    });
        } else {
            gotoRewardPage();
        }
    }

    /**
     * Clearing both the base URL and the proxy list makes the next getConfigs or retry fetch the
     * URL from Firestore again, instead of reusing the one that just failed.
     */
    private void emptyBaseURL() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setBase_url("");
        defaults.setProxyArray("");
        defaults.save();
        // Hides the spinner and reveals the retry link, whose listener starts that lookup.
        binding.pbar.setVisibility(View.GONE);
        binding.tvRetry.setVisibility(View.VISIBLE);
    }


    /**
     * Leaves the splash screen for the premium screen when the stored status is 3, and for the
     * free screen for any other value. The broadcast listening started in setupViewModels is
     * stopped first. TaskStackBuilder launches the target as the root of a new task, and finish
     * removes the splash screen.
     */
    void openConnectActivity() {
        splashViewModel.stopListenBroadcast();
        Intent intent;
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if(defaults.getIsFreeOrTrialOrPremium()==3) {
             intent = new Intent(SplashActivity.this, PremiumConnectActivity.class);
    }else{
             intent = new Intent(SplashActivity.this, FreeConnectActivity.class);
        }
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
        taskStackBuilder.addNextIntent(intent);
        taskStackBuilder.startActivities();
        finish();
    }





    /**
     * After a 500 ms delay on the current thread's looper, collects the installed apps that hold
     * the internet permission and hands them to checkDB. Apps without the system flag are kept,
     * and system apps are kept only when their package name contains one of the two names checked
     * below.
     */
    private void setInstalledApps() {
        new Handler().postDelayed(() -> {
            PackageManager pm = Application.getInstance().getApplicationContext().getPackageManager();
            // The 0 flag requests no extra package data; each label is loaded separately below.
            List<PackageInfo> list = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.INTERNET}, 0);
            ArrayList<InstalledApp> installedApps = new ArrayList<>();
            for (PackageInfo pi : list) {
                if (pi != null) {
                    if (pi.applicationInfo != null) {
                        if (pi.applicationInfo.packageName != null) {
                            ApplicationInfo ai = null;
                            ai = pi.applicationInfo;
                            if (ai != null) {
                                // This is a substring match on the package name, so any package
                                // whose name contains one of these strings also passes.
                                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ||
                                        pi.applicationInfo.packageName.contains("com.android.chrome") ||
                                        pi.applicationInfo.packageName.contains("com.google.android.youtube")) {
                                    // New entries start from the constructor's flag values.
                                    // checkDB replaces these with stored values for apps already
                                    // in the database.
                                    installedApps.add(new InstalledApp(pi.applicationInfo.packageName, pi.applicationInfo.loadLabel(pm).toString(),
                                            true, true, false)
                                    );
                                }
                            }
                        }
                    }
                }
            }
            checkDB(installedApps);
        }, 500);
    }

    /**
     * Rebuilds the app table from the fresh scan. Rows for apps still installed keep their stored
     * selected, admin-selected and user-interacted values, apps no longer found drop out, and new
     * apps keep their defaults. The split-tunnel rules then run in a fixed order (disallow list,
     * allow list, blacklist), each rewriting the table, so a later rule wins where two touch the
     * same app.
     */
    private void checkDB(ArrayList<InstalledApp> installedApps) {
        if (!database.appDao().getAll().isEmpty()) {
            List<InstalledApp> installedAppsDB = database.appDao().getAll();
            for (InstalledApp installedApp : installedApps) {
                for (InstalledApp installedAppD : installedAppsDB) {
                    {
                        // Matching here is exact and case-sensitive, unlike the case-insensitive
                        // list checks further down.
                        if (installedAppD.getPackageName().equals(installedApp.getPackageName())) {
                            installedApp.setSelected(installedAppD.getSelected());
                            installedApp.setAdminSelected(installedAppD.getAdminSelected());
                            installedApp.setUserInteracted(installedAppD.getUserInteracted());
                        }
                    }
                }
            }
            // The old rows are cleared before the merged scan is inserted, so no stale package
            // survives.
            database.clearAllTables();
        }
        database.appDao().insertAll(installedApps);
        // If both the allow and disallow lists are empty, uncheckALL clears every admin selection
        // and checkALL then sets them all again, so every app ends admin-selected. If both lists
        // are just none, neither step changes the rows.
        saveDisAllowAllAppsExcept();
        saveAllowAllAppsExcept();
        setBlackListedApps();
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////->Checked apps Splash Scree<-////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////


    private void saveAllowAllAppsExcept() {
        // Applies the allow-all-except list. A list holding only none, in any case, leaves the
        // table untouched. A null or empty list selects every app. Any other list selects every
        // app and then deselects the listed ones; for example, with the list a.b, every row ends
        // admin-selected except a.b.
        Log.wtf("-Split", "167 saveOnlyAllowedApps called ");
        // This list is read from the application-wide defaults, not from a fresh UserDefaults.
        ArrayList<String> packageNames = Application.getInstance().defaults.getAllowAllAppsInSplitTunnelExceptList();

        if (packageNames != null) {
            if (packageNames.size() > 0) {
                if (packageNames.size() == 1) {
                    if (packageNames.get(0).equalsIgnoreCase("none")) {
                        return;
                    }
                }
                checkALL();
                checkAllExcept(packageNames);
                return;
            }
        }
        checkALL();
    }

    private void checkALL() {
        // Marks every stored row admin-selected. The user selection is switched on only for rows
        // the user hasn't touched, unless the policy is enforced, in which case every row is
        // selected. An empty table is left alone.
        Log.wtf("-Split", "1007 checkALL called  ");

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!database.appDao().getAll().isEmpty()) {
            List<InstalledApp> installedAppsDB = database.appDao().getAll();
            for (int i = 0; i < installedAppsDB.size(); i++) {
                installedAppsDB.get(i).setAdminSelected(true);
                if (!installedAppsDB.get(i).getUserInteracted()) {
                    installedAppsDB.get(i).setSelected(true);
                }
                if (defaults.getEnforceSplitTunnelPolicy()) {
                    installedAppsDB.get(i).setSelected(true);

                }
            }
            // The updated rows replace the table contents after clearing.
            database.clearAllTables();
            database.appDao().insertAll(installedAppsDB);
        }
    }

    /**
     * For each stored row and listed name that match ignoring case, removes the admin selection
     * and the user selection under the same user-interaction and enforcement rules as checkALL,
     * but with the opposite value. The double loop makes rows times names comparisons.
     */
    private void checkAllExcept(ArrayList<String> packageNames) {
        Log.wtf("-Split", "198 checkOnlyAllowed called  ");

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!database.appDao().getAll().isEmpty()) {
            List<InstalledApp> installedAppsDB = database.appDao().getAll();
            for (int i = 0; i < installedAppsDB.size(); i++) {
                for (int j = 0; j < packageNames.size(); j++) {
                    if (packageNames.get(j).equalsIgnoreCase(installedAppsDB.get(i).getPackageName())) {
                        installedAppsDB.get(i).setAdminSelected(false);
                        if (!installedAppsDB.get(i).getUserInteracted()) {
                            installedAppsDB.get(i).setSelected(false);
                        }
                        if (defaults.getEnforceSplitTunnelPolicy()) {
                            installedAppsDB.get(i).setSelected(false);
                        }
                    }
                }
            }
            database.clearAllTables();
            database.appDao().insertAll(installedAppsDB);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //////// ->   Save only Disallow selected Apps  <- ////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private void saveDisAllowAllAppsExcept() {
        // Mirror of the allow-list step for the disallow list. A list holding only none skips it,
        // a null or empty list deselects every app, and any other list deselects all apps and then
        // selects only the listed ones.
        Log.wtf("-Split", "D 167 saveOnlyDisAllowedApps called ");
        ArrayList<String> packageNames = Application.getInstance().defaults.getDisallowAllAppsInSplitTunnelExceptList();

        if (packageNames != null) {
            if (packageNames.size() > 0) {
                if (packageNames.size() == 1) {

                    if (packageNames.get(0).equalsIgnoreCase("none")) {
                        return;
                    }
                }
                uncheckALL();
                unCheckAllExcept(packageNames);
                return;
            }
        }
        uncheckALL();
    }

    /**
     * Clears the admin selection on every row. It clears the user selection on rows the user
     * hasn't touched, or on all rows when the policy is enforced.
     */
    private void uncheckALL() {
        Log.wtf("-Split", "983 uncheckALL called  ");
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!database.appDao().getAll().isEmpty()) {
            List<InstalledApp> installedAppsDB = database.appDao().getAll();
            for (int i = 0; i < installedAppsDB.size(); i++) {
                installedAppsDB.get(i).setAdminSelected(false);
                if (!installedAppsDB.get(i).getUserInteracted()) {
                    installedAppsDB.get(i).setSelected(false);
                }
                if (defaults.getEnforceSplitTunnelPolicy()) {
                    installedAppsDB.get(i).setSelected(false);
                }
            }
            database.clearAllTables();
            database.appDao().insertAll(installedAppsDB);
        }
    }

    /**
     * Selects the listed apps, matched ignoring case, with the same user-interaction and
     * enforcement rules as uncheckALL but the opposite value.
     */
    private void unCheckAllExcept(ArrayList<String> packageNames) {
        Log.wtf("-Splitr", "1053 checkOnlyAllowed called  ");

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!database.appDao().getAll().isEmpty()) {
            List<InstalledApp> installedAppsDB = database.appDao().getAll();
            for (int i = 0; i < installedAppsDB.size(); i++) {
                for (int j = 0; j < packageNames.size(); j++) {
                    if (packageNames.get(j).equalsIgnoreCase(installedAppsDB.get(i).getPackageName())) {
                        installedAppsDB.get(i).setAdminSelected(true);
                        if (!installedAppsDB.get(i).getUserInteracted()) {
                            installedAppsDB.get(i).setSelected(true);

                        }
                        if (defaults.getEnforceSplitTunnelPolicy()) {
                            Log.wtf("-Splitr", "1070 IF  getEnforceSplitTunnelPolicy : " + defaults.getEnforceSplitTunnelPolicy());
                            installedAppsDB.get(i).setSelected(true);
                        }
                    }
                }
            }
            database.clearAllTables();
            database.appDao().insertAll(installedAppsDB);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////->Blacklisted apps Splash Scree<-///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void setBlackListedApps() {
        // Runs last in checkDB, so a blacklisted app ends with both admin and user selection off,
        // whatever the earlier lists, user interaction or enforcement set. A null or empty list,
        // or an empty table, changes nothing.
        Log.wtf("-Split", "1178 blacklisted called  ");
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Unlike the allow and disallow lists, this one is read through a fresh UserDefaults.
        ArrayList<String> packageNames = defaults.getBlackListedAppsList();
        if (packageNames != null) {
            if (packageNames.size() > 0) {
                if (!database.appDao().getAll().isEmpty()) {
                    List<InstalledApp> installedAppsDB = database.appDao().getAll();
                    for (int i = 0; i < packageNames.size(); i++) {
                        for (int j = 0; j < installedAppsDB.size(); j++) {
                            if (packageNames.get(i).equalsIgnoreCase(installedAppsDB.get(j).getPackageName())) {
                                installedAppsDB.get(j).setAdminSelected(false);
                                installedAppsDB.get(j).setSelected(false);
                            }
                        }
                    }
                    database.clearAllTables();
                    database.appDao().insertAll(installedAppsDB);
                }
            }
        }
    }


}
