/*
 * Sells one subscription plan through the Play Billing library and confirms it with the app's
 * backend. onCreate reads the plan id from the "sku" extra and connects a BillingClient. Once
 * setup succeeds, it queries four subscription products so setStrings can show the chosen plan's
 * text and price. A tap launches the billing flow as a new purchase or as a replacement of a
 * stored purchase token. onPurchasesUpdated acknowledges new purchases, records them in
 * UserDefaults and posts them through PremiumViewModel. A successful reply opens a dialog whose OK
 * button calls the init API, whose response is saved before moving to a connect screen.
 */
package app.java.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.java.Application;
import app.java.model.CommonRequestModel;
import app.java.model.GoogleSubscriptionReceiptObj;
import app.java.model.PremiumModel;
import app.java.networks.ApiResponse;
import app.java.networks.Status;
import app.java.requestHandler.ApiUtils;
import app.java.viewModels.GetInitViewModel;
import app.java.viewModels.PremiumViewModel;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivitySubscribeBinding;
import app.utils.StringChecker;
import app.utils.UserDefaults;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Acts as its own PurchasesUpdatedListener, so every result of a launchBillingFlow call made here
 * comes back through onPurchasesUpdated on this instance.
 */
public class SubscribeActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Root view of the inflated binding; the buy methods also use it as the anchor for the
     * "Already Subscribed" Snackbar.
     */
    private View view;
    /**
     * Starts empty and is replaced wholesale by the list delivered to the SKU details callback;
     * getSkuDetails and setStrings both read it.
     */
    private List<SkuDetails> allItems = new ArrayList<>();
    /**
     * Created in onCreate with this activity as listener; queryProducts, handlePurchase and the
     * buy methods all use it and rely on the connection started there.
     */
    private BillingClient billingClient;
    private ActivitySubscribeBinding binding;
    /**
     * Details of the plan currently shown or bought, refreshed from allItems by getSkuDetails
     * before display and before each billing flow.
     */
    private SkuDetails skuDetails;
    /**
     * Decides where goToRootPage returns: the value "PremiumConnectActivity" leads to a connect
     * screen, and any other value leads to AccountActivity; onCreate can override it from the
     * "RootPage" extra.
     */
    private String rootPage = "PremiumConnectActivity";
    /**
     * Plan id passed in by the caller; it selects the product shown, the terms text and which buy
     * method subscribeClicked runs.
     */
    String sku = null;
    PremiumViewModel premiumViewModel;
    GetInitViewModel getInitViewModel;

    /**
     * The observers are registered before the billing connection starts, so a view model response
     * is never delivered to a screen without its handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySubscribeBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);

        // Read once here; every later comparison against the four item resource ids uses this
        // value case-insensitively.
        sku = getIntent().getStringExtra("sku");
        Log.wtf("-this", "Subscribe SKU recieved : " + sku);

        // Registers both LiveData observers; they stay tied to this activity's lifecycle through
        // ViewModelProvider(this).
        setupViewModels();

        // enablePendingPurchases lets the library return purchases that are not yet complete;
        // handlePurchase only acts on those already in the PURCHASED state.
        billingClient = BillingClient.newBuilder(SubscribeActivity.this)
                .enablePendingPurchases()
                .setListener(this).build();
        // The connection is asynchronous, so product details are only requested from inside
        // onBillingSetupFinished, never directly after this call.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; nothing here reconnects, so later billing calls
                // depend on the original connection.
                Log.wtf("-this", " 99 Service Disconnected");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any response code other than OK leaves allItems empty and setStrings is never
                // called, so the screen keeps its layout defaults.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.wtf("-this", " 92 Service Connected");
                    queryProducts();
                }
            }
        });

        // A missing extra returns null and leaves the default root page in place; the try block
        // only logs anything thrown here.
        try{
            String page = getIntent().getStringExtra("RootPage");
            if (page != null) {
                rootPage = page;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both view models come from the same provider scope, so they survive configuration changes
     * and each observer is attached once per onCreate.
     */
    public void setupViewModels(){
        premiumViewModel = new ViewModelProvider(this).get(PremiumViewModel.class);
        getPremiumAPIObserveViewModel(premiumViewModel);

        getInitViewModel = new ViewModelProvider(this).get(GetInitViewModel.class);
        getInitObserveViewModel(getInitViewModel);
    }

    /**
     * Builds the "init" request from stored keys, device data from ApiUtils and the lower-cased
     * brand name; the answer arrives in the observer set up by getInitObserveViewModel.
     */
    private void getDetailFromInitAPI(){
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ApiUtils apiUtils = new ApiUtils();

        CommonRequestModel commonRequestModel = new CommonRequestModel();
        commonRequestModel.setAction("init");
        commonRequestModel.setRequestKey(defaults.getRequestKey());
        commonRequestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        commonRequestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        commonRequestModel.setDeviceType(apiUtils.getDeviceType());
        commonRequestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        commonRequestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        commonRequestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        commonRequestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        // The version code field is filled from the same getAppVersion call as the app version
        // field.
        commonRequestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        commonRequestModel.setBrandCode(apiUtils.getBrandCode());
        // The call only starts the request; the result is handled asynchronously in the init
        // observer, which also performs the navigation.
        getInitViewModel.getInit(commonRequestModel);
    }

    /**
     * Parses the init response into UserDefaults and then navigates. A non-200 code, a null body
     * or a JSON failure ends the handler before save() and goToMainPage(), so the user stays on
     * this screen.
     */
    private void getInitObserveViewModel(GetInitViewModel getInitViewModel) {
        getInitViewModel.getResponse().observe(this, response -> {
            if (response != null) {
                switch (response.status) {
                    case SUCCESS:
                        Log.wtf("-this", "Get Init Response : " + response.data);
                        Log.wtf("-this", "Get Init Response Code : " + response.data.code());

                        // The early return leaves the lambda only; no error is shown to the user
                        // for a non-200 reply.
                        if (response.data.code() != 200) {
                            return;
                        }

                        Response<ResponseBody> res = response.data;

                        try {

                            if(res.body()==null){
                                return;
                            }

                            // An OkHttp ResponseBody can be read only once, so the text is kept in
                            // result and all parsing uses that string.
                            String result = res.body().string();

                            // The raw body is only logged when the flavour string resource equals
                            // "development", ignoring case.
                            if (getString(R.string.flavour).equalsIgnoreCase("development")) {
                                Log.wtf("-this", "Get init response body: " + result);
                            }

                            JSONObject allData = new JSONObject(result);

                            UserDefaults defaults = new UserDefaults(getApplicationContext());

                            // Set before any field is checked, so it is stored even when later
                            // optional keys are absent.
                            defaults.setIsFullScreenFirstTimeShouldShow(false);

                            if(allData.has("intPkBrandsStatusID")){
                                defaults.setIntPkBrandsStatusID(allData.getInt("intPkBrandsStatusID"));
                            }

                            // Compares the previously stored pool list with the new initPoolsArray
                            // as strings, ignoring case; a difference clears the selected removal
                            // position and turns server removal off.
                            if (!defaults.getServerListForCheck().isEmpty()) {
                                if (!defaults.getServerListForCheck().equalsIgnoreCase(allData.getJSONArray("initPoolsArray").toString()) ) {
                                    defaults.setSelectedServerPositionForRemove(null);
                                    defaults.setRemovalOfServer(false);
                                }
                            }

                            // Runs after the check above, so with an unchanged list removal is
                            // switched back on; with an empty stored list neither branch runs and
                            // the removal flags keep their values.
                            if (!defaults.getServerListForCheck().isEmpty()) {
                                if (defaults.getServerListForCheck().equalsIgnoreCase(allData.getJSONArray("initPoolsArray").toString())) {
                                        defaults.setRemovalOfServer(true);
                                }
                            }

                            // initPoolsArray is the one key read without a has() check; if it is
                            // missing, getJSONArray throws a JSONException, which the catch below
                            // logs, skipping save() and navigation.
                            defaults.setServerList(allData.getJSONArray("initPoolsArray").toString());

                            // Every optional key below follows the same pattern: copied only when
                            // present, so an absent key leaves the earlier stored value untouched.
                            if (allData.has("userObj")) {
                                defaults.setUserObj(allData.getString("userObj"));
                            }

                            if (allData.has("expiryDate")) {
                                defaults.setExpiryDate(allData.getString("expiryDate"));
                            }

                            if (allData.has("isEligibleForTrial")) {
                                defaults.setEligibleForTrial(allData.getBoolean("isEligibleForTrial"));
                            }

                            if (allData.has("displayMainScreenBannerAdd")) {
                                defaults.setDisplayMainScreenBannerAdd(allData.getBoolean("displayMainScreenBannerAdd"));
                            }

                            if (allData.has("displayFullScreenAddOnStartup")) {
                                defaults.setDisplayFullScreenAddOnStartup(allData.getBoolean("displayFullScreenAddOnStartup"));
                            }

                            if (allData.has("displayFullScreenAddOnDisconnect")) {
                                defaults.setDisplayFullScreenAddOnDisconnect(allData.getBoolean("displayFullScreenAddOnDisconnect"));
                            }

                            if (allData.has("startupFullScreenAdType")) {
                                defaults.setStartupFullScreenAdType(allData.getInt("startupFullScreenAdType"));
                            }

                            if (allData.has("disconnectFullScreenAdType")) {
                                defaults.setDisconnectFullScreenAdType(allData.getInt("disconnectFullScreenAdType"));
                            }

                            if (allData.has("isFreeOrTrialOrPremium")) {
                                defaults.setIsFreeOrTrialOrPremium(allData.getInt("isFreeOrTrialOrPremium"));
                            }

                            if (allData.has("displayMenuScreenBannerAd")) {
                                defaults.setDisplayMenuScreenBannerAd(allData.getBoolean("displayMenuScreenBannerAd"));
                            }

                            if (allData.has("displayOnTapMyAccountInterstitialAd")) {
                                defaults.setDisplayOnTapMyAccountInterstitialAd(allData.getBoolean("displayOnTapMyAccountInterstitialAd"));
                            }

                            if (allData.has("displayOnTapFaqsInterstitialAd")) {
                                defaults.setDisplayOnTapFaqsInterstitialAd(allData.getBoolean("displayOnTapFaqsInterstitialAd"));
                            }

                            if (allData.has("displayOnTapSpeedtestInterstitialAd")) {
                                defaults.setDisplayOnTapSpeedtestInterstitialAd(allData.getBoolean("displayOnTapSpeedtestInterstitialAd"));
                            }

                            if (allData.has("displayOnTapShareWithFriendsInterstitialAd")) {
                                defaults.setDisplayOnTapShareWithFriendsInterstitialAd(allData.getBoolean("displayOnTapShareWithFriendsInterstitialAd"));
                            }

                            if (allData.has("displayOnTapSplitTunnelInterstitialAd")) {
                                defaults.setDisplayOnTapSplitTunnelInterstitialAd(allData.getBoolean("displayOnTapSplitTunnelInterstitialAd"));
                            }

                            if (allData.has("displayInfoScreenBannerAdd")) {
                                defaults.setDisplayInfoScreenBannerAdd(allData.getBoolean("displayInfoScreenBannerAdd"));
                            }

                            if (allData.has("displayBuyPremiumScreenBannerAdd")) {

                                defaults.setDisplayBuyPremiumScreenBannerAdd(allData.getBoolean("displayBuyPremiumScreenBannerAdd"));
                            }


                            if (allData.has("displayFullScreenAdd")) {
                                defaults.setDisplayFullScreenAdd(allData.getBoolean("displayFullScreenAdd"));
                            }

                            if (allData.has("disconnectVpnSessionOnIncompleteAdd")) {
                                defaults.setDisconnectVpnSessionOnIncompleteAdd(allData.getBoolean("disconnectVpnSessionOnIncompleteAdd"));
                            }

                            if(allData.has("intPkDeviceID")){
                                // The integer id is stored as a string by concatenating it with an
                                // empty string.
                                defaults.setIntPkDeviceID(""+allData.getInt("intPkDeviceID"));
                            }

                            if (allData.has("displayPinScreen")) {
                                defaults.setDisplayPinScreen(allData.getBoolean("displayPinScreen"));
                            }

                            if (allData.has("displayShareScreen")) {
                                defaults.setDisplayShareScreen(allData.getBoolean("displayShareScreen"));
                            }

                            if (allData.has("displaySpeedtestScreen")) {
                                defaults.setDisplaySpeedtestScreen(allData.getBoolean("displaySpeedtestScreen"));
                            }

                            //set pin screen banner ad visiblity
                            if (allData.has("displayPinScreenBannerAd")) {
                                defaults.setDisplayPinScreenBannerAd(allData.getBoolean("displayPinScreenBannerAd"));
                            }

                            //set share screen banner ad visiblity
                            if (allData.has("displayShareScreenBannerAd")) {
                                defaults.setDisplayShareScreenBannerAd(allData.getBoolean("displayShareScreenBannerAd"));
                            }

                            if (allData.has("displaySpeedtestScreenBannerAd")) {
                                defaults.setDisplaySpeedtestScreenBannerAd(allData.getBoolean("displaySpeedtestScreenBannerAd"));
                            }

                            if (allData.has("tapDelayOfPinScreenButtonMillis")) {
                                defaults.setTapDelayOfPinScreenButtonMillis(allData.getInt("tapDelayOfPinScreenButtonMillis"));
                            }

                            if (allData.has("tapDelayOfShareScreenButtonMillis")) {
                                defaults.setTapDelayOfShareScreenButtonMillis(allData.getInt("tapDelayOfShareScreenButtonMillis"));
                            }

                            if (allData.has("tapDelayOfSpeedtestScreenButtonMillis")) {
                                defaults.setTapDelayOfSpeedtestScreenButtonMillis(allData.getInt("tapDelayOfSpeedtestScreenButtonMillis"));
                            }

                            if (allData.has("speedTestScreenBrowserUrl")) {
                                defaults.setSpeedTestScreenBrowserUrl(allData.getString("speedTestScreenBrowserUrl"));
                            }

                            if (allData.has("displayRewardAdScreen")) {
                                defaults.setDisplayRewardAdScreen(allData.getBoolean("displayRewardAdScreen"));
                            }

                            if (allData.has("enforceToCompleteRewardAd")) {
                                defaults.setEnforceToCompleteRewardAd(allData.getBoolean("enforceToCompleteRewardAd"));
                            }

                            if (allData.has("displayFullScreenAdOnCountrySelect")) {
                                defaults.setDisplayFullScreenAdOnCountrySelect(allData.getBoolean("displayFullScreenAdOnCountrySelect"));
                            }

                            if (allData.has("displayFullScreenAdOnConnect")) {
                                defaults.setDisplayFullScreenAdOnConnect(allData.getBoolean("displayFullScreenAdOnConnect"));
                            }

                            if (allData.has("displayFullScreenAdOnReOpen")) {
                                defaults.setDisplayFullScreenAdOnReOpen(allData.getBoolean("displayFullScreenAdOnReOpen"));
                            }

                            if (allData.has("connectFullScreenAdType")) {
                                defaults.setConnectFullScreenAdType(allData.getInt("connectFullScreenAdType"));
                            }

                            // This top-level value can be overwritten by the same key inside
                            // splitTunnelPolicy, which is processed after it.
                            if (allData.has("displaySplitTunnelButton")) {
                                defaults.setDisplaySplitTunnelButton(allData.getBoolean("displaySplitTunnelButton"));
                            }

                            if (allData.has("displayFaqsScreenBannerAd")) {
                                defaults.setDisplayFaqsScreenBannerAd(allData.getBoolean("displayFaqsScreenBannerAd"));
                            }

                            // Fields inside splitTunnelPolicy are each optional; the three app
                            // lists are stored as their JSON array text.
                            if (allData.has("splitTunnelPolicy")) {
                                JSONObject splitTunnelPolicy = (JSONObject) allData.get("splitTunnelPolicy");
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
                                // Runs after the top-level key, so when both exist the policy's
                                // value is the one that is saved.
                                if (splitTunnelPolicy.has("displaySplitTunnelButton")) {
                                    defaults.setDisplaySplitTunnelButton(splitTunnelPolicy.getBoolean("displaySplitTunnelButton"));
                                }
                                // This value is always replaced by the top-level block below,
                                // which writes either the response value or 4500. For example,
                                // policy 3000 with no top-level key ends as 4500.
                                if (splitTunnelPolicy.has("keepAliveApiCallDelayMS")) {
                                    defaults.setKeepAliveApiCallDelayMS(splitTunnelPolicy.getInt("keepAliveApiCallDelayMS"));
                                }

                            }

                            // The stored proxy list picks the base URL by the current hour (0 to
                            // 23), read through the application-wide defaults instance.
                            if (allData.has("proxyArray")) {

                                defaults.setProxyArray(allData.getJSONArray("proxyArray").toString());

                                Calendar calendar = Calendar.getInstance();
                                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

                                // For example, at 14:xx with 24 proxies, entry 14 becomes the base
                                // URL; with only 10 proxies, 10 is not greater than 14, so the
                                // base URL is left as it was.
                                if (Application.getInstance().defaults.getProxyArrayList().size() > 0) {
                                    if (Application.getInstance().defaults.getProxyArrayList().size() > currentHour) {
                                        //here currentHour is picked base url and set into defaults
                                        defaults.setBase_url(Application.getInstance().defaults.getProxyArrayList().get(currentHour));
                                    }
                                }
                            }

                            // Unlike the other keys, this one always writes a value, falling back
                            // to 4500 when the key is missing.
                            if (allData.has("keepAliveApiCallDelayMS")) {
                                defaults.setKeepAliveApiCallDelayMS(allData.getInt("keepAliveApiCallDelayMS"));
                            } else {
                                defaults.setKeepAliveApiCallDelayMS(4500);
                            }

                            if (allData.has("userRequestSourceIPv4")) {
                                defaults.setUserRequestSourceIPv4(allData.getString("userRequestSourceIPv4"));
                            }

                            // Persists every setter call above in one step; only after this does
                            // navigation happen, so the next screen reads the updated values.
                            defaults.save();

                            // goToMainPage reads isFreeOrTrialOrPremium back from storage, so the
                            // value just saved from the response decides the destination.
                            goToMainPage();

                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            Log.wtf("-this", " Premium Init Exception : " + e.getMessage());
                        }

                        break;

                    // A transport or server error is only logged; the user stays on this screen
                    // with no message.
                    case ERROR:
                        Log.wtf("-this", "Get Init Response : " + response.error.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * Handles the server's verdict on a purchase sent by sendPremiumSubscription: success stores
     * user type "3" and queues the confirmation dialog, while any other reply only shows a toast.
     */
    private void getPremiumAPIObserveViewModel(PremiumViewModel premiumViewModel) {
        premiumViewModel.getResponse().observe(this, response -> {
            if (response != null) {
                switch (response.status) {
                    case SUCCESS:

                        Response<ResponseBody> res = response.data;

                        try {

                            if(res.body()==null){
                                return;
                            }
                            // The body is read once into result, as OkHttp bodies cannot be read a
                            // second time.
                            String result = res.body().string();

                            Log.wtf("-this", "452 Premium API response body: " + result);

                            JSONObject allData = new JSONObject(result);
                            // getBoolean throws a JSONException when "success" is missing or not a
                            // boolean, so such a reply shows the server error toast rather than
                            // the verification toast.
                            boolean success = allData.getBoolean("success");

                            if (success) {
                                Log.wtf("-this", "462 PremiumAPI Success : " + success);
                                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                // Stored before the dialog appears, so the user type is already
                                // saved even if the dialog is never confirmed.
                                userDefaults.setUserType("3");
                                userDefaults.save();
                                // LiveData observers already run on the main thread; posting
                                // defers callDialogue until this callback has returned.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.wtf("-this", "465 I am the UI thread");
                                        callDialogue();
                                    }
                                });
                            } else {
                                Application.getInstance().showToast("Subscription is not verified. Try again!");
                            }

                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            Log.wtf("-this", "490 PremiumAPI Exception : " + e.getMessage());
                            Application.getInstance().showToast(getString(R.string.server_error));
                        } catch (Exception e) {
                            Log.wtf("-this", "484 PremiumAPI Exception : " + e.getMessage());
                        }

                        break;

                    case ERROR:
                        Log.wtf("-this", "495 PremiumAPI Error : ");
                        break;
                }
            } else {
                Log.wtf("-this", "498 PremiumAPI Else : ");
            }
        });
    }

    /**
     * Shows a modal confirmation that cannot be dismissed by back or outside taps. The OK button
     * is the only way forward: it closes the dialog and starts the init request that refreshes
     * stored state and leaves this screen.
     */
    public void callDialogue() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the custom layout draw its own shape instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.incomplete_dialog_layout);

        TextView tvTitle = dialog.findViewById(R.id.tv_title_dialog);
        TextView tvMessage = dialog.findViewById(R.id.tv_message_dialog);
        tvTitle.setText("Purchase!");
        tvMessage.setText("Subscription Verified");
        Button okButton = dialog.findViewById(R.id.ok_btn);

        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed before the request starts, so the init observer can navigate
            // away with no dialog still attached to this activity.
            getDetailFromInitAPI();
        });

        dialog.show();
    }

    /**
     * A stored isFreeOrTrialOrPremium of 3 opens PremiumConnectActivity and any other value opens
     * FreeConnectActivity; both branches finish this activity so back does not return here.
     */
    void goToMainPage() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        Log.wtf("-this", " Goto Main Page : " + defaults.getIsFreeOrTrialOrPremium());
        if (defaults.getIsFreeOrTrialOrPremium() == 3) {
            Intent intent = new Intent(SubscribeActivity.this, PremiumConnectActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(SubscribeActivity.this, FreeConnectActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
        // A null list is treated like a failure even when the code is OK; only the two branches
        // that loop pass purchases on to handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            Log.wtf("-this : ", "Purchase Successful : " + purchaseList.size());

            for (Purchase purchase : purchaseList) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.wtf("-this : ", "User Canceled");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            Log.wtf("-this : ", "Item Not Owned");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchaseList != null) {
            // The item is already owned, so its purchases are handled again.
            Log.wtf("-this : ", "Item Already Purchased");

            for (Purchase purchase : purchaseList) {
                handlePurchase(purchase);
            }

        }
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are acted on; pending or already
     * acknowledged purchases produce a log line and nothing else.
     */
    void handlePurchase(Purchase purchase) {
        Log.wtf("-this : ", "284 in Handle Purchase");

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.wtf("-this : ", "297 in Handle Purchase");

            if (!purchase.isAcknowledged()) {
                Log.wtf("-this : ", "300 in Not Acknowledged");

                // Created outside the listener so the acknowledgement callback can write to the
                // same instance.
                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    // The purchase is recorded locally and sent to the server from inside this
                    // callback, so nothing is stored until the acknowledgement call has answered.
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        Log.wtf("-this : ", "321 onAcknowledgePurchaseResponse : " + purchase.getOrderId());

                        userDefaults.setPurchaseToken(purchase.getPurchaseToken());
                        userDefaults.setPurchaseTimeMillis(String.valueOf(purchase.getPurchaseTime()));
                        userDefaults.setPurchaseState(String.valueOf(purchase.getPurchaseState()));
                        // Consumption and acknowledgement states are written as the fixed string
                        // "1" instead of values read from the purchase.
                        userDefaults.setConsumptionState("1");
                        userDefaults.setOrderId(purchase.getOrderId());
                        userDefaults.setAcknowledgementState("1");
                        userDefaults.setPackageName(purchase.getPackageName());
                        purchase.getOriginalJson();
                        // Only the first SKU of the purchase is kept; this stored SKU is what the
                        // buy methods compare against to decide "Already Subscribed".
                        userDefaults.setSku(purchase.getSkus().get(0));
                        userDefaults.save();

                        // Passes the same Purchase object on, so the receipt sent to the server is
                        // built from its original JSON.
                        sendPremiumSubscription(purchase);

                    }
                };

                // Acknowledgement starts asynchronously; the local record and server call happen
                // later in the listener above.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            } else {
                Log.wtf("Purchase : ", "Purchase Acknowledged");
            }
        } else {
            Log.wtf("Purchase : ", "Purchase Failed");
        }
    }

    /**
     * Requests details for four subscription SKUs from string resources. Results arrive
     * asynchronously, replace allItems and trigger setStrings on the main thread.
     */
    private void queryProducts() {

                List<String> skuList = new ArrayList<>();
                skuList.add(getString(R.string.item_one));
                skuList.add(getString(R.string.item_two));
                skuList.add(getString(R.string.item_three));
                skuList.add(getString(R.string.item_four));

                Log.wtf("-this", "SKU Sent size : " + skuList.size());

                for (int i = 0; i < skuList.size(); i++) {
                    Log.wtf("-this", "Item " + i + "  : " + skuList.get(i));
                }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // SUBS type is required here, as the ids are queried as subscriptions; a non-subscription
        // id would not be returned in the list.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                // The whole list is replaced; when no requested SKU matches, it is empty and
                // setStrings sends the user back to the root page.
                allItems = list;
                Log.wtf("-this", "billingResult.getDebugMessage() : " + billingResult.getDebugMessage());
                Log.wtf("-this", "allItems Size : " + allItems.size());

                // Posting to the main looper makes the view updates in setStrings run on the UI
                // thread whatever thread delivers this callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.wtf("-this", "UI thread" + "I am the UI thread");
                        //executed on main thread
                        setStrings();
                    }
                });
            }
        });
    }

    /**
     * Fills the screen for the plan named by sku. If no products came back, it leaves through
     * goToRootPage instead of showing an empty offer.
     */
    private void setStrings() {

        for (int i = 0; i < allItems.size(); i++) {
            Log.wtf("-this", "allItems Item " + i + "  : " + allItems.get(i));
        }

        if (allItems != null && allItems.size() > 0) {
            // getSkuDetails returns null when sku matches none of the returned products; the next
            // lines read from this result directly.
            skuDetails = getSkuDetails();

            binding.tvOneTitle.setText(skuDetails.getDescription());
            binding.tvOnePrice.setText(skuDetails.getPrice());

            String details = "";

            // Each ternary keeps the previous text unless its resource matches sku. For example,
            // with sku equal to item_three, the first two keep "", the third sets the six-month
            // text and the fourth keeps it. With no match, only the policy paragraphs below are
            // shown.
            details = sku.equalsIgnoreCase(getString(R.string.item_one)) ? "-> This is the monthly subscription. Amount will be charged every month." : details;
            details = sku.equalsIgnoreCase(getString(R.string.item_two)) ? "-> This is the three months subscription. Amount will be charged every three months." : details;
            details = sku.equalsIgnoreCase(getString(R.string.item_three)) ? "-> This is the six months subscription. Amount will be charged every six months." : details;
            details = sku.equalsIgnoreCase(getString(R.string.item_four)) ? "-> This is the yearly subscription. Amount will be charged every 12 months." : details;

            // The refund and cancellation paragraphs are appended to every plan's text, after the
            // plan-specific line.
            details = details + "\n\n-> There is no trial or grace period. Amount once charged will not be refunded.\n\n-> If a user cancels a subscription purchased from an app on Google Play, our policy is that the user will not receive a refund for the current billing period, but will continue to receive their subscription content for the remainder of the current billing period, regardless of the cancellation date. The user's cancellation goes into effect after the current billing period has passed.";

            binding.textViewMain.setText(details);

        } else {
            goToRootPage();
        }
    }

    /**
     * Linear, case-insensitive search of allItems for the current sku; the loop does not stop
     * early, so the last match wins, and null is returned when nothing matches.
     */
    private SkuDetails getSkuDetails() {

        SkuDetails skuDetails = null;

        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getSku().equalsIgnoreCase(sku)) {
                skuDetails = allItems.get(i);
            }
        }
        return skuDetails;
    }

    /**
     * Takes a View so it can be bound as a click handler; it simply leaves through goToRootPage.
     */
    public void goBack(View view) {
        goToRootPage();
    }

    @Override
    public void onBackPressed() {
        // goToRootPage starts the destination and finishes this activity before the default back
        // handling runs.
        goToRootPage();
        super.onBackPressed();
    }

    /**
     * rootPage equal to "PremiumConnectActivity" (ignoring case) returns to the premium or free
     * connect screen, depending on whether the stored isFreeOrTrialOrPremium is 3. Any other root
     * page returns to AccountActivity.
     */
    private void goToRootPage(){

        Intent intent;

        if(rootPage.equalsIgnoreCase("PremiumConnectActivity")) {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            if(defaults.getIsFreeOrTrialOrPremium()==3) {
                intent = new Intent(SubscribeActivity.this, PremiumConnectActivity.class);
            } else {
                intent = new Intent(SubscribeActivity.this, FreeConnectActivity.class);
            }
        } else {
            intent = new Intent(SubscribeActivity.this, AccountActivity.class);
        }

        startActivity(intent);
        // Finishing keeps this screen off the back stack, so returning from the destination does
        // not show the purchase screen again.
        finish();
    }

    /**
     * Dispatches on the plan id passed in the intent; an id matching none of the four resources
     * does nothing.
     */
    public void subscribeClicked(View view) {
        if (sku.equalsIgnoreCase(getString(R.string.item_one))) {
            buyOneMonth();
        } else if (sku.equalsIgnoreCase(getString(R.string.item_two))) {
            buyThreeMonth();
        } else if (sku.equalsIgnoreCase(getString(R.string.item_three))) {
            buySixMonths();
        } else if (sku.equalsIgnoreCase(getString(R.string.item_four))) {
            buyTwelveMonths();
        }
    }

    /**
     * The four buy methods share one shape. If the stored SKU already equals this plan, after one
     * second they show "Already Subscribed" and go to the root page. Otherwise they launch the
     * billing flow, replacing any stored purchase token.
     */
    public void buyOneMonth() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Compares against the SKU saved by the acknowledgement callback; a fresh UserDefaults
        // instance is read for this check, while defaults is used for the token below.
        if (!(new UserDefaults(getApplicationContext()).getSku().equalsIgnoreCase(getString(R.string.item_one)))) {


        try {
            // Re-resolved from allItems so the flow uses the product matching sku even if
            // skuDetails was not set by setStrings.
            skuDetails = getSkuDetails();

            BillingFlowParams billingFlowParams;
            Log.wtf("-this", "One Month Purchase Token set : " + !StringChecker.isEmpty(defaults.getPurchaseToken()));

            // A non-empty stored token means an earlier subscription exists, so the flow is built
            // as an upgrade or downgrade of that purchase rather than a parallel subscription.
            if (!StringChecker.isEmpty(defaults.getPurchaseToken())) {

                Log.wtf("-this", "One Month Purchase Token set : " + !StringChecker.isEmpty(defaults.getPurchaseToken()));

                // IMMEDIATE_AND_CHARGE_FULL_PRICE switches to the new plan at once and charges its
                // full price immediately.
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(defaults.getPurchaseToken())
                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE)
                                .build())
                        .setSkuDetails(skuDetails)
                        .build();

                // The result of the flow is not returned here; it arrives later in
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);

            } else {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);

            }
        } catch (Exception e) {
            Log.wtf("-this", "261 Exception : " + e.getMessage());
            e.printStackTrace();
        }
        } else {
            // Handler() binds to the calling thread's looper, here the UI thread of the click; the
            // one-second delay runs the Snackbar and navigation afterwards.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(view, "Already Subscribed", Snackbar.LENGTH_SHORT).show();
                    // Navigation follows the Snackbar immediately, since the activity finishes
                    // inside goToRootPage.
                    goToRootPage();
                }
            }, 1000);
        }
    }

    /**
     * Same flow as buyOneMonth for the item_two plan.
     */
    public void buyThreeMonth() {

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!(new UserDefaults(getApplicationContext()).getSku().equalsIgnoreCase(getString(R.string.item_two)))) {

            try {
                skuDetails = getSkuDetails();

                Log.wtf("-this", "Three Month Purchase Token set : " + !StringChecker.isEmpty(defaults.getPurchaseToken()));

                BillingFlowParams billingFlowParams;

                // A stored token makes this a subscription replacement charged in full right away;
                // without one it is a plain new purchase.
                if (!StringChecker.isEmpty(defaults.getPurchaseToken())) {
                    Log.wtf("-this", "Three Month Purchase Token set : " + !StringChecker.isEmpty(defaults.getPurchaseToken()));
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(defaults.getPurchaseToken())
                                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE)
                                    .build())
                            .setSkuDetails(skuDetails)
                            .build();

                    billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);

                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();

                    billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);
                }

            } catch (Exception e) {
                Log.wtf("-this", "300 Exception : " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(view, "Already Subscribed", Snackbar.LENGTH_SHORT).show();
                    goToRootPage();
                }
            }, 1000);
        }
    }

    /**
     * Same flow as buyOneMonth for the item_three plan.
     */
    public void buySixMonths() {

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Read into a local once, while the checks below still call getPurchaseToken again on the
        // same instance.
        String purchaseToken = defaults.getPurchaseToken();

        if (!(new UserDefaults(getApplicationContext()).getSku().equalsIgnoreCase(getString(R.string.item_three)))) {
            try {
                skuDetails = getSkuDetails();

                Log.wtf("-this", "Six Month Purchase Token set : " + !StringChecker.isEmpty(defaults.getPurchaseToken()));

                BillingFlowParams billingFlowParams;

                // With a stored token, the new six-month plan replaces the old subscription
                // immediately at full price.
                if (!StringChecker.isEmpty(defaults.getPurchaseToken())) {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(defaults.getPurchaseToken())
                                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE)
                                    .build())
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);
                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);
                }

            } catch (Exception e) {
                Log.wtf("-this", "293 Exception : " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(view, "Already Subscribed", Snackbar.LENGTH_SHORT).show();
                    goToRootPage();
                }
            }, 1000);
        }
    }

    /**
     * Same flow as buyOneMonth for the item_four plan.
     */
    public void buyTwelveMonths() {

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        if (!(new UserDefaults(getApplicationContext()).getSku().equalsIgnoreCase(getString(R.string.item_four)))) {
            try {
                skuDetails = getSkuDetails();

                Log.wtf("-this", "12 Month Purchase Token set : " + !StringChecker.isEmpty(defaults.getPurchaseToken()));

                BillingFlowParams billingFlowParams;

                if (!StringChecker.isEmpty(defaults.getPurchaseToken())) {
                    // an existing subscription is replaced immediately and the full price is charged
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(defaults.getPurchaseToken())
                                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE)
                                    .build())
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);
                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(SubscribeActivity.this, billingFlowParams);
                }

            } catch (Exception e) {
                Log.wtf("-this", "323 Exception : " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(view, "Already Subscribed", Snackbar.LENGTH_SHORT).show();
                    goToRootPage();
                }
            }, 1000);
        }
    }

    /**
     * Builds the "subscribeDeviceToPremium" request from device data, stored keys and the receipt,
     * then hands it to PremiumViewModel. The reply is handled by the observer from
     * getPremiumAPIObserveViewModel.
     */
    void sendPremiumSubscription(Purchase purchase) {
        final ApiUtils apiUtils = new ApiUtils();
        UserDefaults defaults = new UserDefaults(this.getApplicationContext());
        int userType = defaults.getIsFreeOrTrialOrPremium();
        PremiumModel premiumModel = new PremiumModel();
        premiumModel.setAction("subscribeDeviceToPremium");
        premiumModel.setDeviceID(apiUtils.getDeviceID(this.getApplicationContext()));
        premiumModel.setDeviceType(apiUtils.getDeviceType());
        premiumModel.setDevicePlatform(apiUtils.getDevicePlatform());
        premiumModel.setDeviceVersion(apiUtils.getDeviceVersion());
        premiumModel.setAppVersion(apiUtils.getAppVersion(this.getApplicationContext()));
        premiumModel.setVersionCode(apiUtils.getAppVersion(this.getApplicationContext()));
        premiumModel.setBrandCode(apiUtils.getBrandCode());
        premiumModel.setBrandName(getString(R.string.brandName).toLowerCase());
        // The stored secret string and request key are sent with every subscription request.
        premiumModel.setAppSecretStringForFunctionCalls(defaults.getSecretString());
        premiumModel.setRequestKey(defaults.getRequestKey());
        premiumModel.setUserObj(defaults.getUserObj());

        GoogleSubscriptionReceiptObj googleSubscriptionReceiptObj = new GoogleSubscriptionReceiptObj();
        Gson gson = new Gson();
        // Gson maps the purchase's original JSON onto GoogleSubscriptionReceiptObj, replacing the
        // empty instance created above; fields missing from the JSON stay at their defaults.
        googleSubscriptionReceiptObj = gson.fromJson(purchase.getOriginalJson(), GoogleSubscriptionReceiptObj.class);
        premiumModel.setGoogleSubscriptionReceiptObj(googleSubscriptionReceiptObj);

        // Starts the server call; verification status becomes known only when the premium observer
        // receives the response.
        premiumViewModel.setPremiumAPI(premiumModel);

    }

}
