package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.java.model.Server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The app's settings, all in one SharedPreferences file. Every setter writes through at once, so
 * any other instance (such as Application.defaults) sees the value before save().
 */
public class UserDefaults {

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public UserDefaults(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("user_defaults", Context.MODE_PRIVATE);
    }

    public void save() {
        prefs.edit().commit();
    }

    private String s(String k) { return prefs.getString(k, ""); }
    private int i(String k, int d) { return prefs.getInt(k, d); }
    private long l(String k) { return prefs.getLong(k, 0L); }
    private boolean b(String k, boolean d) { return prefs.getBoolean(k, d); }

    private void put(String k, Object v) {
        SharedPreferences.Editor e = prefs.edit();
        if (v instanceof Integer) e.putInt(k, (Integer) v);
        else if (v instanceof Long) e.putLong(k, (Long) v);
        else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
        else e.putString(k, (String) v);
        e.apply();
    }

    // JSON lists stored as text; null when nothing is stored.
    private <T> ArrayList<T> list(String k, TypeToken<ArrayList<T>> type) {
        return gson.fromJson(prefs.getString(k, null), type.getType());
    }

    private static final TypeToken<ArrayList<String>> STRINGS = new TypeToken<ArrayList<String>>() {};

    // API and session
    public String getBase_url() { return s("base_url"); } public void setBase_url(String v) { put("base_url", v); }
    public String getRequestKey() { return s("requestKey"); } public void setRequestKey(String v) { put("requestKey", v); }
    public String getSecretString() { return s("secretString"); } public void setSecretString(String v) { put("secretString", v); }
    public String getUserObj() { return s("userObj"); } public void setUserObj(String v) { put("userObj", v); }
    public String getExpiryDate() { return s("expiryDate"); } public void setExpiryDate(String v) { put("expiryDate", v); }
    public String getIntPkDeviceID() { return s("intPkDeviceID"); } public void setIntPkDeviceID(String v) { put("intPkDeviceID", v); }
    public int getIntPkBrandsStatusID() { return i("intPkBrandsStatusID", 0); } public void setIntPkBrandsStatusID(int v) { put("intPkBrandsStatusID", v); }
    public String getUserRequestSourceIPv4() { return s("userRequestSourceIPv4"); } public void setUserRequestSourceIPv4(String v) { put("userRequestSourceIPv4", v); }
    public int getKeepAliveApiCallDelayMS() { return i("keepAliveApiCallDelayMS", 4500); } public void setKeepAliveApiCallDelayMS(int v) { put("keepAliveApiCallDelayMS", v); }
    public boolean isUseSsOnly() { return b("useSsOnly", false); } public void setUseSsOnly(boolean v) { put("useSsOnly", v); }
    public boolean getEligibleForTrial() { return b("eligibleForTrial", false); } public void setEligibleForTrial(boolean v) { put("eligibleForTrial", v); }

    // Tier: 1 free, 2 trial, 3 premium. setUserType writes the same value as text.
    public int getIsFreeOrTrialOrPremium() { return i("isFreeOrTrialOrPremium", 1); } public void setIsFreeOrTrialOrPremium(int v) { put("isFreeOrTrialOrPremium", v); }
    public String getUserType() { return "" + getIsFreeOrTrialOrPremium(); } public void setUserType(String v) { setIsFreeOrTrialOrPremium(Integer.parseInt(v)); }

    // Device and first launch
    public boolean isFirstTime() { return b("firstTime", true); } public void setFirstTime(boolean v) { put("firstTime", v); }
    public long getFirebaseDeviceID() { return l("firebaseDeviceID"); } public void setFirebaseDeviceID(long v) { put("firebaseDeviceID", v); }
    public long getInstallUnixTime() { return l("installUnixTime"); } public void setInstallUnixTime(long v) { put("installUnixTime", v); }
    public String getFirebaseAuthUId() { return s("firebaseAuthUId"); } public void setFirebaseAuthUId(String v) { put("firebaseAuthUId", v); }
    public String getFirebaseToken() { return s("firebaseToken"); } public void setFirebaseToken(String v) { put("firebaseToken", v); }
    public int getVersionCode() { return i("versionCode", -1); } public void setVersionCode(int v) { put("versionCode", v); }
    public boolean getStartedFirstLunch() { return b("startedFirstLunch", false); } public void setStartedFirstLunch(boolean v) { put("startedFirstLunch", v); }
    public boolean getShowAdOnReOpen() { return b("showAdOnReOpen", false); } public void setShowAdOnReOpen(boolean v) { put("showAdOnReOpen", v); }
    public boolean getDisplayedOnReOpen() { return b("displayedOnReOpen", false); } public void setDisplayedOnReOpen(boolean v) { put("displayedOnReOpen", v); }
    public long getPopupPeriod() { return l("popupPeriod"); } public void setPopupPeriod(long v) { put("popupPeriod", v); }
    public long getInAppRatePopup() { return l("inAppRatePopup"); } public void setInAppRatePopup(long v) { put("inAppRatePopup", v); }
    public long getLastRatePopupUnixTime() { return l("lastRatePopupUnixTime"); } public void setLastRatePopupUnixTime(long v) { put("lastRatePopupUnixTime", v); }
    public long getAdsAfterDays() { return l("adsAfterDays"); } public void setAdsAfterDays(long v) { put("adsAfterDays", v); }

    // Servers. setServerList takes the pools JSON; getServerListForCheck gives it back as text.
    public void setServerList(String json) { put("serverList", json); }
    public String getServerListForCheck() { return s("serverList"); }
    public ArrayList<Server> getServerList() {
        ArrayList<Server> servers = list("serverList", new TypeToken<ArrayList<Server>>() {});
        return servers == null ? new ArrayList<>() : servers;
    }
    public String getProxyArray() { return s("proxyArray"); } public void setProxyArray(String json) { put("proxyArray", json); }
    public ArrayList<String> getProxyArrayList() {
        ArrayList<String> proxies = list("proxyArray", STRINGS);
        return proxies == null ? new ArrayList<>() : proxies;
    }
    public int getSelectedServerPosition() { return i("selectedServerPosition", 0); } public void setSelectedServerPosition(int v) { put("selectedServerPosition", v); }
    public int getServerListPosition() { return i("serverListPosition", 0); } public void setServerListPosition(int v) { put("serverListPosition", v); }
    public String getRoutePrefix() { return s("routePrefix"); } public void setRoutePrefix(String v) { put("routePrefix", v); }
    public boolean getRemovalOfServer() { return b("removalOfServer", false); } public void setRemovalOfServer(boolean v) { put("removalOfServer", v); }
    public ArrayList<Integer> getSelectedServerPositionForRemove() { return list("selectedServerPositionForRemove", new TypeToken<ArrayList<Integer>>() {}); }
    public void setSelectedServerPositionForRemove(ArrayList<Integer> v) { put("selectedServerPositionForRemove", v == null ? null : gson.toJson(v)); }

    // Connection
    public String getNodeIP() { return s("nodeIP"); } public void setNodeIP(String v) { put("nodeIP", v); }
    public int getNodePort() { return i("nodePort", 0); } public void setNodePort(int v) { put("nodePort", v); }
    public String getUserName() { return s("userName"); } public void setUserName(String v) { put("userName", v); }
    public String getPassword() { return s("password"); } public void setPassword(String v) { put("password", v); }
    public String getMaxSessionTime() { return s("maxSessionTime"); } public void setMaxSessionTime(String v) { put("maxSessionTime", v); }
    public String getAnyConnectServer() { return s("anyConnectServer"); } public void setAnyConnectServer(String v) { put("anyConnectServer", v); }
    public long getIntPkAppLegSessionID() { return l("intPkAppLegSessionID"); } public void setIntPkAppLegSessionID(long v) { put("intPkAppLegSessionID", v); }
    public long getRequestDelay() { return l("requestDelay"); } public void setRequestDelay(long v) { put("requestDelay", v); }
    public long getInitConnectionInMillis() { return l("initConnectionInMillis"); } public void setInitConnectionInMillis(long v) { put("initConnectionInMillis", v); }
    public long getEndConnectionInMillis() { return l("endConnectionInMillis"); } public void setEndConnectionInMillis(long v) { put("endConnectionInMillis", v); }

    // Split tunnel policy; the app lists are JSON arrays of package names.
    public boolean getAllowToChangeSplitTunnelSettings() { return b("allowToChangeSplitTunnelSettings", false); } public void setAllowToChangeSplitTunnelSettings(boolean v) { put("allowToChangeSplitTunnelSettings", v); }
    public boolean getEnforceSplitTunnelPolicy() { return b("enforceSplitTunnelPolicy", false); } public void setEnforceSplitTunnelPolicy(boolean v) { put("enforceSplitTunnelPolicy", v); }
    public boolean getDisplaySplitTunnelButton() { return b("displaySplitTunnelButton", false); } public void setDisplaySplitTunnelButton(boolean v) { put("displaySplitTunnelButton", v); }
    public String getAllowAllAppsInSplitTunnelExcept() { return s("allowAllAppsInSplitTunnelExcept"); } public void setAllowAllAppsInSplitTunnelExcept(String json) { put("allowAllAppsInSplitTunnelExcept", json); }
    public ArrayList<String> getAllowAllAppsInSplitTunnelExceptList() { return list("allowAllAppsInSplitTunnelExcept", STRINGS); }
    public String getDisallowAllAppsInSplitTunnelExcept() { return s("disallowAllAppsInSplitTunnelExcept"); } public void setDisallowAllAppsInSplitTunnelExcept(String json) { put("disallowAllAppsInSplitTunnelExcept", json); }
    public ArrayList<String> getDisallowAllAppsInSplitTunnelExceptList() { return list("disallowAllAppsInSplitTunnelExcept", STRINGS); }
    public String getBlackListedApps() { return s("blackListedApps"); } public void setBlackListedApps(String json) { put("blackListedApps", json); }
    public ArrayList<String> getBlackListedAppsList() { return list("blackListedApps", STRINGS); }

    // Purchase
    public String getSku() { return s("sku"); } public void setSku(String v) { put("sku", v); }
    public String getPurchaseToken() { return s("purchaseToken"); } public void setPurchaseToken(String v) { put("purchaseToken", v); }
    public String getPurchaseTimeMillis() { return s("purchaseTimeMillis"); } public void setPurchaseTimeMillis(String v) { put("purchaseTimeMillis", v); }
    public String getPurchaseState() { return s("purchaseState"); } public void setPurchaseState(String v) { put("purchaseState", v); }
    public String getConsumptionState() { return s("consumptionState"); } public void setConsumptionState(String v) { put("consumptionState", v); }
    public String getOrderId() { return s("orderId"); } public void setOrderId(String v) { put("orderId", v); }
    public String getAcknowledgementState() { return s("acknowledgementState"); } public void setAcknowledgementState(String v) { put("acknowledgementState", v); }
    public String getPackageName() { return s("packageName"); } public void setPackageName(String v) { put("packageName", v); }

    // Ads and screens, as the init reply sets them
    public boolean getIsFullScreenFirstTimeShouldShow() { return b("isFullScreenFirstTimeShouldShow", true); } public void setIsFullScreenFirstTimeShouldShow(boolean v) { put("isFullScreenFirstTimeShouldShow", v); }
    public boolean getDisplayFullScreenAdd() { return b("displayFullScreenAdd", false); } public void setDisplayFullScreenAdd(boolean v) { put("displayFullScreenAdd", v); }
    public boolean getDisplayFullScreenAddOnStartup() { return b("displayFullScreenAddOnStartup", false); } public void setDisplayFullScreenAddOnStartup(boolean v) { put("displayFullScreenAddOnStartup", v); }
    public boolean getDisplayFullScreenAddOnDisconnect() { return b("displayFullScreenAddOnDisconnect", false); } public void setDisplayFullScreenAddOnDisconnect(boolean v) { put("displayFullScreenAddOnDisconnect", v); }
    public boolean getDisplayFullScreenAdOnConnect() { return b("displayFullScreenAdOnConnect", false); } public void setDisplayFullScreenAdOnConnect(boolean v) { put("displayFullScreenAdOnConnect", v); }
    public boolean getDisplayFullScreenAdOnCountrySelect() { return b("displayFullScreenAdOnCountrySelect", false); } public void setDisplayFullScreenAdOnCountrySelect(boolean v) { put("displayFullScreenAdOnCountrySelect", v); }
    public boolean getDisplayFullScreenAdOnReOpen() { return b("displayFullScreenAdOnReOpen", false); } public void setDisplayFullScreenAdOnReOpen(boolean v) { put("displayFullScreenAdOnReOpen", v); }
    public int getStartupFullScreenAdType() { return i("startupFullScreenAdType", 0); } public void setStartupFullScreenAdType(int v) { put("startupFullScreenAdType", v); }
    public int getDisconnectFullScreenAdType() { return i("disconnectFullScreenAdType", 0); } public void setDisconnectFullScreenAdType(int v) { put("disconnectFullScreenAdType", v); }
    public int getConnectFullScreenAdType() { return i("connectFullScreenAdType", 0); } public void setConnectFullScreenAdType(int v) { put("connectFullScreenAdType", v); }
    public boolean getDisconnectVpnSessionOnIncompleteAdd() { return b("disconnectVpnSessionOnIncompleteAdd", false); } public void setDisconnectVpnSessionOnIncompleteAdd(boolean v) { put("disconnectVpnSessionOnIncompleteAdd", v); }
    public boolean getDisplayRewardAdScreen() { return b("displayRewardAdScreen", false); } public void setDisplayRewardAdScreen(boolean v) { put("displayRewardAdScreen", v); }
    public boolean getEnforceToCompleteRewardAd() { return b("enforceToCompleteRewardAd", false); } public void setEnforceToCompleteRewardAd(boolean v) { put("enforceToCompleteRewardAd", v); }
    public boolean getDisplayMainScreenBannerAdd() { return b("displayMainScreenBannerAdd", false); } public void setDisplayMainScreenBannerAdd(boolean v) { put("displayMainScreenBannerAdd", v); }
    public boolean getDisplayMenuScreenBannerAd() { return b("displayMenuScreenBannerAd", false); } public void setDisplayMenuScreenBannerAd(boolean v) { put("displayMenuScreenBannerAd", v); }
    public boolean getDisplayInfoScreenBannerAdd() { return b("displayInfoScreenBannerAdd", false); } public void setDisplayInfoScreenBannerAdd(boolean v) { put("displayInfoScreenBannerAdd", v); }
    public boolean getDisplayBuyPremiumScreenBannerAdd() { return b("displayBuyPremiumScreenBannerAdd", false); } public void setDisplayBuyPremiumScreenBannerAdd(boolean v) { put("displayBuyPremiumScreenBannerAdd", v); }
    public boolean getDisplayFaqsScreenBannerAd() { return b("displayFaqsScreenBannerAd", false); } public void setDisplayFaqsScreenBannerAd(boolean v) { put("displayFaqsScreenBannerAd", v); }
    public boolean getDisplayOnTapMyAccountInterstitialAd() { return b("displayOnTapMyAccountInterstitialAd", false); } public void setDisplayOnTapMyAccountInterstitialAd(boolean v) { put("displayOnTapMyAccountInterstitialAd", v); }
    public boolean getDisplayOnTapFaqsInterstitialAd() { return b("displayOnTapFaqsInterstitialAd", false); } public void setDisplayOnTapFaqsInterstitialAd(boolean v) { put("displayOnTapFaqsInterstitialAd", v); }
    public boolean getDisplayOnTapSpeedtestInterstitialAd() { return b("displayOnTapSpeedtestInterstitialAd", false); } public void setDisplayOnTapSpeedtestInterstitialAd(boolean v) { put("displayOnTapSpeedtestInterstitialAd", v); }
    public boolean getDisplayOnTapShareWithFriendsInterstitialAd() { return b("displayOnTapShareWithFriendsInterstitialAd", false); } public void setDisplayOnTapShareWithFriendsInterstitialAd(boolean v) { put("displayOnTapShareWithFriendsInterstitialAd", v); }
    public boolean getDisplayOnTapSplitTunnelInterstitialAd() { return b("displayOnTapSplitTunnelInterstitialAd", false); } public void setDisplayOnTapSplitTunnelInterstitialAd(boolean v) { put("displayOnTapSplitTunnelInterstitialAd", v); }
    public boolean getDisplayPinScreen() { return b("displayPinScreen", false); } public void setDisplayPinScreen(boolean v) { put("displayPinScreen", v); }
    public boolean getDisplayShareScreen() { return b("displayShareScreen", false); } public void setDisplayShareScreen(boolean v) { put("displayShareScreen", v); }
    public boolean getDisplaySpeedtestScreen() { return b("displaySpeedtestScreen", false); } public void setDisplaySpeedtestScreen(boolean v) { put("displaySpeedtestScreen", v); }
    public boolean getDisplayPinScreenBannerAd() { return b("displayPinScreenBannerAd", false); } public void setDisplayPinScreenBannerAd(boolean v) { put("displayPinScreenBannerAd", v); }
    public boolean getDisplayShareScreenBannerAd() { return b("displayShareScreenBannerAd", false); } public void setDisplayShareScreenBannerAd(boolean v) { put("displayShareScreenBannerAd", v); }
    public boolean getDisplaySpeedtestScreenBannerAd() { return b("displaySpeedtestScreenBannerAd", false); } public void setDisplaySpeedtestScreenBannerAd(boolean v) { put("displaySpeedtestScreenBannerAd", v); }
    public int getTapDelayOfPinScreenButtonMillis() { return i("tapDelayOfPinScreenButtonMillis", 0); } public void setTapDelayOfPinScreenButtonMillis(int v) { put("tapDelayOfPinScreenButtonMillis", v); }
    public int getTapDelayOfShareScreenButtonMillis() { return i("tapDelayOfShareScreenButtonMillis", 0); } public void setTapDelayOfShareScreenButtonMillis(int v) { put("tapDelayOfShareScreenButtonMillis", v); }
    public int getTapDelayOfSpeedtestScreenButtonMillis() { return i("tapDelayOfSpeedtestScreenButtonMillis", 0); } public void setTapDelayOfSpeedtestScreenButtonMillis(int v) { put("tapDelayOfSpeedtestScreenButtonMillis", v); }
    public String getSpeedTestScreenBrowserUrl() { return s("speedTestScreenBrowserUrl"); } public void setSpeedTestScreenBrowserUrl(String v) { put("speedTestScreenBrowserUrl", v); }
}
