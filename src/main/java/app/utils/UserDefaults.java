/*
 * Reads and writes typed app settings in the private "user_defaults" preferences file, each under
 * a fixed key. Getters fall back to a per-key default when the key is absent. Setters hand their
 * value to put, which picks the editor call from the value's boxed type. List values are kept as
 * JSON text and turned back into lists with Gson on every read, so each call gives a fresh list
 * whose changes are not stored until a setter writes them back.
 */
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

    /**
     * Shared type for JSON arrays of strings; the Server and Integer lists build their own
     * TypeToken at each call, which works the same way.
     */
    private static final TypeToken<ArrayList<String>> STRINGS = new TypeToken<ArrayList<String>>() {};

    private final SharedPreferences preferences;
    /**
     * Decodes every list getter and encodes the list given to setSelectedServerPositionForRemove.
     */
    private final Gson gson = new Gson();

    public UserDefaults(Context context) {
        // Going through the application context ties this object to no activity; Android gives
        // every caller in the process the same SharedPreferences for one file name.
        preferences = context.getApplicationContext().getSharedPreferences("user_defaults", Context.MODE_PRIVATE);
    }

    public void save() {
        // Adds no change of its own, since every setter has already applied its value; commit runs
        // on the calling thread and returns whether the write succeeded.
        preferences.edit().commit();
    }

    private String getString(String key) {
        // An absent key reads as empty text, never null; StringChecker.isEmpty treats both as
        // empty.
        return preferences.getString(key, "");
    }

    private int getInt(String key, int defaultValue) {
        // The caller supplies the default, so each int key decides what unset reads as, for
        // example 4500 for the keep-alive delay or -1 for versionCode.
        return preferences.getInt(key, defaultValue);
    }

    private long getLong(String key) {
        // Every long key reads 0 when unset.
        return preferences.getLong(key, 0L);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // The boxed type picks the call: an int setter autoboxes to Integer and lands in putInt,
        // and a long lands in putLong. Reading a key back with another type's getter throws
        // ClassCastException, so each key must keep one type.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Everything else is cast to String. A null value also reaches here, and by the Editor
            // contract putString with null removes the key; any other type, such as a Double,
            // throws ClassCastException.
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after a setter sees the new value.
        editor.apply();
    }

    // JSON lists stored as text; null when nothing is stored.
    private <T> ArrayList<T> list(String key, TypeToken<ArrayList<T>> type) {
        // Text that does not parse as the requested list type makes Gson throw JsonSyntaxException
        // instead of returning null.
        return gson.fromJson(preferences.getString(key, null), type.getType());
    }

    // API and session
    public String getBase_url() {
        return getString("base_url");
    }

    public void setBase_url(String value) {
        put("base_url", value);
    }

    public String getRequestKey() {
        return getString("requestKey");
    }

    public void setRequestKey(String value) {
        put("requestKey", value);
    }

    public String getSecretString() {
        return getString("secretString");
    }

    public String getUserObj() {
        return getString("userObj");
    }

    public void setUserObj(String value) {
        put("userObj", value);
    }

    public String getExpiryDate() {
        return getString("expiryDate");
    }

    public void setExpiryDate(String value) {
        put("expiryDate", value);
    }

    public String getIntPkDeviceID() {
        return getString("intPkDeviceID");
    }

    public void setIntPkDeviceID(String value) {
        put("intPkDeviceID", value);
    }

    public int getIntPkBrandsStatusID() {
        return getInt("intPkBrandsStatusID", 0);
    }

    public void setIntPkBrandsStatusID(int value) {
        put("intPkBrandsStatusID", value);
    }

    public String getUserRequestSourceIPv4() {
        return getString("userRequestSourceIPv4");
    }

    public void setUserRequestSourceIPv4(String value) {
        put("userRequestSourceIPv4", value);
    }

    public int getKeepAliveApiCallDelayMS() {
        return getInt("keepAliveApiCallDelayMS", 4500);
    }

    public void setKeepAliveApiCallDelayMS(int value) {
        put("keepAliveApiCallDelayMS", value);
    }

    public boolean isUseSsOnly() {
        return getBoolean("useSsOnly", false);
    }

    public void setUseSsOnly(boolean value) {
        put("useSsOnly", value);
    }

    public void setEligibleForTrial(boolean value) {
        put("eligibleForTrial", value);
    }

    // Tier: 1 free, 2 trial, 3 premium; setUserType takes it as text.
    public int getIsFreeOrTrialOrPremium() {
        // With nothing stored, the tier reads as 1, the free tier.
        return getInt("isFreeOrTrialOrPremium", 1);
    }

    public void setIsFreeOrTrialOrPremium(int value) {
        put("isFreeOrTrialOrPremium", value);
    }

    public void setUserType(String value) {
        // Parses the text first, so "3" stores 3 (premium); text such as "3.0", " 3" or null
        // throws NumberFormatException and leaves the stored tier unchanged.
        setIsFreeOrTrialOrPremium(Integer.parseInt(value));
    }

    // Device and first launch
    public boolean isFirstTime() {
        // Defaults to true, so a fresh install reads as first time until setFirstTime(false) is
        // called.
        return getBoolean("firstTime", true);
    }

    public void setFirstTime(boolean value) {
        put("firstTime", value);
    }

    public long getFirebaseDeviceID() {
        return getLong("firebaseDeviceID");
    }

    public void setFirebaseDeviceID(long value) {
        put("firebaseDeviceID", value);
    }

    public long getInstallUnixTime() {
        return getLong("installUnixTime");
    }

    public void setInstallUnixTime(long value) {
        put("installUnixTime", value);
    }

    public void setFirebaseAuthUId(String value) {
        put("firebaseAuthUId", value);
    }

    public String getFirebaseToken() {
        return getString("firebaseToken");
    }

    public void setFirebaseToken(String value) {
        put("firebaseToken", value);
    }

    public int getVersionCode() {
        // Reads -1 when unset, so any stored code of 0 or more can be told apart from no value at
        // all.
        return getInt("versionCode", -1);
    }

    public void setVersionCode(int value) {
        put("versionCode", value);
    }

    public boolean getStartedFirstLunch() {
        return getBoolean("startedFirstLunch", false);
    }

    public void setStartedFirstLunch(boolean value) {
        put("startedFirstLunch", value);
    }

    public boolean getShowAdOnReOpen() {
        return getBoolean("showAdOnReOpen", false);
    }

    public void setShowAdOnReOpen(boolean value) {
        put("showAdOnReOpen", value);
    }

    public boolean getDisplayedOnReOpen() {
        return getBoolean("displayedOnReOpen", false);
    }

    public void setDisplayedOnReOpen(boolean value) {
        put("displayedOnReOpen", value);
    }

    public long getPopupPeriod() {
        return getLong("popupPeriod");
    }

    public void setPopupPeriod(long value) {
        put("popupPeriod", value);
    }

    public long getInAppRatePopup() {
        return getLong("inAppRatePopup");
    }

    public void setInAppRatePopup(long value) {
        put("inAppRatePopup", value);
    }

    public long getLastRatePopupUnixTime() {
        return getLong("lastRatePopupUnixTime");
    }

    public void setLastRatePopupUnixTime(long value) {
        put("lastRatePopupUnixTime", value);
    }

    public long getAdsAfterDays() {
        return getLong("adsAfterDays");
    }

    public void setAdsAfterDays(long value) {
        put("adsAfterDays", value);
    }

    // Servers. setServerList takes the pools JSON; getServerListForCheck gives it back as text.
    public void setServerList(String json) {
        // Stored as given without parsing, so malformed JSON only shows up when getServerList
        // decodes it.
        put("serverList", json);
    }

    public String getServerListForCheck() {
        // Returns the stored text without decoding it, or empty text when nothing was set.
        return getString("serverList");
    }

    public ArrayList<Server> getServerList() {
        // The anonymous subclass keeps the generic ArrayList<Server> type for Gson; nothing stored
        // gives an empty list, not null, so callers can iterate straight away.
        ArrayList<Server> servers = list("serverList", new TypeToken<ArrayList<Server>>() {});
        return servers == null ? new ArrayList<>() : servers;
    }

    public void setProxyArray(String json) {
        put("proxyArray", json);
    }

    public ArrayList<String> getProxyArrayList() {
        // Same empty-list fallback as getServerList, using the shared string-list type.
        ArrayList<String> proxies = list("proxyArray", STRINGS);
        return proxies == null ? new ArrayList<>() : proxies;
    }

    public int getSelectedServerPosition() {
        // Reads 0 when unset, even while getServerList is empty, so a caller indexing with it must
        // check the list size first.
        return getInt("selectedServerPosition", 0);
    }

    public void setSelectedServerPosition(int value) {
        put("selectedServerPosition", value);
    }

    public int getServerListPosition() {
        return getInt("serverListPosition", 0);
    }

    public void setServerListPosition(int value) {
        put("serverListPosition", value);
    }

    public String getRoutePrefix() {
        return getString("routePrefix");
    }

    public void setRoutePrefix(String value) {
        put("routePrefix", value);
    }

    public void setRemovalOfServer(boolean value) {
        put("removalOfServer", value);
    }

    public ArrayList<Integer> getSelectedServerPositionForRemove() {
        // Unlike getServerList, this returns null when nothing is stored; after
        // setSelectedServerPositionForRemove(null) the key is gone and it returns null again.
        return list("selectedServerPositionForRemove", new TypeToken<ArrayList<Integer>>() {});
    }

    public void setSelectedServerPositionForRemove(ArrayList<Integer> value) {
        // A non-null list is stored as JSON, so [2, 5] becomes "[2,5]" and decodes back to [2, 5];
        // null goes to put as null, which removes the key.
        put("selectedServerPositionForRemove", value == null ? null : gson.toJson(value));
    }

    // Connection
    public String getNodeIP() {
        return getString("nodeIP");
    }

    public void setNodeIP(String value) {
        put("nodeIP", value);
    }

    public int getNodePort() {
        // Reads 0 when no port has been stored.
        return getInt("nodePort", 0);
    }

    public void setNodePort(int value) {
        put("nodePort", value);
    }

    public String getUserName() {
        return getString("userName");
    }

    public void setUserName(String value) {
        put("userName", value);
    }

    public String getPassword() {
        return getString("password");
    }

    public void setPassword(String value) {
        put("password", value);
    }

    public String getMaxSessionTime() {
        return getString("maxSessionTime");
    }

    public void setMaxSessionTime(String value) {
        put("maxSessionTime", value);
    }

    public String getAnyConnectServer() {
        return getString("anyConnectServer");
    }

    public void setAnyConnectServer(String value) {
        put("anyConnectServer", value);
    }

    public long getIntPkAppLegSessionID() {
        return getLong("intPkAppLegSessionID");
    }

    public void setIntPkAppLegSessionID(long value) {
        put("intPkAppLegSessionID", value);
    }

    public void setRequestDelay(long value) {
        put("requestDelay", value);
    }

    public long getInitConnectionInMillis() {
        return getLong("initConnectionInMillis");
    }

    public void setInitConnectionInMillis(long value) {
        put("initConnectionInMillis", value);
    }

    public long getEndConnectionInMillis() {
        return getLong("endConnectionInMillis");
    }

    public void setEndConnectionInMillis(long value) {
        put("endConnectionInMillis", value);
    }

    // Split tunnel policy; the app lists are JSON arrays of package names.
    public boolean getAllowToChangeSplitTunnelSettings() {
        // The split tunnel flags all read false until they are set.
        return getBoolean("allowToChangeSplitTunnelSettings", false);
    }

    public void setAllowToChangeSplitTunnelSettings(boolean value) {
        put("allowToChangeSplitTunnelSettings", value);
    }

    public boolean getEnforceSplitTunnelPolicy() {
        return getBoolean("enforceSplitTunnelPolicy", false);
    }

    public void setEnforceSplitTunnelPolicy(boolean value) {
        put("enforceSplitTunnelPolicy", value);
    }

    public boolean getDisplaySplitTunnelButton() {
        return getBoolean("displaySplitTunnelButton", false);
    }

    public void setDisplaySplitTunnelButton(boolean value) {
        put("displaySplitTunnelButton", value);
    }

    public void setAllowAllAppsInSplitTunnelExcept(String json) {
        // Kept as the JSON text given; decoding waits for the matching getter.
        put("allowAllAppsInSplitTunnelExcept", json);
    }

    public ArrayList<String> getAllowAllAppsInSplitTunnelExceptList() {
        // Returns null, not an empty list, when nothing is stored; the disallow and blacklist
        // getters below behave the same way.
        return list("allowAllAppsInSplitTunnelExcept", STRINGS);
    }

    public void setDisallowAllAppsInSplitTunnelExcept(String json) {
        put("disallowAllAppsInSplitTunnelExcept", json);
    }

    public ArrayList<String> getDisallowAllAppsInSplitTunnelExceptList() {
        return list("disallowAllAppsInSplitTunnelExcept", STRINGS);
    }

    public void setBlackListedApps(String json) {
        put("blackListedApps", json);
    }

    public ArrayList<String> getBlackListedAppsList() {
        return list("blackListedApps", STRINGS);
    }

    // Purchase
    public String getSku() {
        return getString("sku");
    }

    public void setSku(String value) {
        put("sku", value);
    }

    public String getPurchaseToken() {
        return getString("purchaseToken");
    }

    public void setPurchaseToken(String value) {
        put("purchaseToken", value);
    }

    public void setPurchaseTimeMillis(String value) {
        // Takes the time as text, so it is kept as a String entry; reading this key with getLong
        // would throw ClassCastException.
        put("purchaseTimeMillis", value);
    }

    public String getPurchaseState() {
        return getString("purchaseState");
    }

    public void setPurchaseState(String value) {
        put("purchaseState", value);
    }

    public void setConsumptionState(String value) {
        put("consumptionState", value);
    }

    public String getOrderId() {
        return getString("orderId");
    }

    public void setOrderId(String value) {
        put("orderId", value);
    }

    public void setAcknowledgementState(String value) {
        put("acknowledgementState", value);
    }

    public String getPackageName() {
        return getString("packageName");
    }

    public void setPackageName(String value) {
        put("packageName", value);
    }

    // Ads and screens, as the init reply sets them
    public void setIsFullScreenFirstTimeShouldShow(boolean value) {
        // The ad flags are stored as booleans, and those with a getter read false when unset.
        put("isFullScreenFirstTimeShouldShow", value);
    }

    public boolean getDisplayFullScreenAdd() {
        return getBoolean("displayFullScreenAdd", false);
    }

    public void setDisplayFullScreenAdd(boolean value) {
        put("displayFullScreenAdd", value);
    }

    public boolean getDisplayFullScreenAddOnStartup() {
        return getBoolean("displayFullScreenAddOnStartup", false);
    }

    public void setDisplayFullScreenAddOnStartup(boolean value) {
        put("displayFullScreenAddOnStartup", value);
    }

    public boolean getDisplayFullScreenAddOnDisconnect() {
        return getBoolean("displayFullScreenAddOnDisconnect", false);
    }

    public void setDisplayFullScreenAddOnDisconnect(boolean value) {
        put("displayFullScreenAddOnDisconnect", value);
    }

    public boolean getDisplayFullScreenAdOnConnect() {
        return getBoolean("displayFullScreenAdOnConnect", false);
    }

    public void setDisplayFullScreenAdOnConnect(boolean value) {
        put("displayFullScreenAdOnConnect", value);
    }

    public void setDisplayFullScreenAdOnCountrySelect(boolean value) {
        put("displayFullScreenAdOnCountrySelect", value);
    }

    public boolean getDisplayFullScreenAdOnReOpen() {
        return getBoolean("displayFullScreenAdOnReOpen", false);
    }

    public void setDisplayFullScreenAdOnReOpen(boolean value) {
        put("displayFullScreenAdOnReOpen", value);
    }

    public void setStartupFullScreenAdType(int value) {
        // Stored as an int entry, so any reader must use getInt for this key.
        put("startupFullScreenAdType", value);
    }

    public void setDisconnectFullScreenAdType(int value) {
        put("disconnectFullScreenAdType", value);
    }

    public void setConnectFullScreenAdType(int value) {
        put("connectFullScreenAdType", value);
    }

    public void setDisconnectVpnSessionOnIncompleteAdd(boolean value) {
        put("disconnectVpnSessionOnIncompleteAdd", value);
    }

    public void setDisplayRewardAdScreen(boolean value) {
        put("displayRewardAdScreen", value);
    }

    public void setEnforceToCompleteRewardAd(boolean value) {
        put("enforceToCompleteRewardAd", value);
    }

    public boolean getDisplayMainScreenBannerAdd() {
        return getBoolean("displayMainScreenBannerAdd", false);
    }

    public void setDisplayMainScreenBannerAdd(boolean value) {
        put("displayMainScreenBannerAdd", value);
    }

    public boolean getDisplayMenuScreenBannerAd() {
        return getBoolean("displayMenuScreenBannerAd", false);
    }

    public void setDisplayMenuScreenBannerAd(boolean value) {
        put("displayMenuScreenBannerAd", value);
    }

    public void setDisplayInfoScreenBannerAdd(boolean value) {
        put("displayInfoScreenBannerAdd", value);
    }

    public void setDisplayBuyPremiumScreenBannerAdd(boolean value) {
        put("displayBuyPremiumScreenBannerAdd", value);
    }

    public void setDisplayFaqsScreenBannerAd(boolean value) {
        put("displayFaqsScreenBannerAd", value);
    }

    public void setDisplayOnTapMyAccountInterstitialAd(boolean value) {
        put("displayOnTapMyAccountInterstitialAd", value);
    }

    public void setDisplayOnTapFaqsInterstitialAd(boolean value) {
        put("displayOnTapFaqsInterstitialAd", value);
    }

    public void setDisplayOnTapSpeedtestInterstitialAd(boolean value) {
        put("displayOnTapSpeedtestInterstitialAd", value);
    }

    public void setDisplayOnTapShareWithFriendsInterstitialAd(boolean value) {
        put("displayOnTapShareWithFriendsInterstitialAd", value);
    }

    public void setDisplayOnTapSplitTunnelInterstitialAd(boolean value) {
        put("displayOnTapSplitTunnelInterstitialAd", value);
    }

    public void setDisplayPinScreen(boolean value) {
        put("displayPinScreen", value);
    }

    public void setDisplayShareScreen(boolean value) {
        put("displayShareScreen", value);
    }

    public void setDisplaySpeedtestScreen(boolean value) {
        put("displaySpeedtestScreen", value);
    }

    public void setDisplayPinScreenBannerAd(boolean value) {
        put("displayPinScreenBannerAd", value);
    }

    public void setDisplayShareScreenBannerAd(boolean value) {
        put("displayShareScreenBannerAd", value);
    }

    public void setDisplaySpeedtestScreenBannerAd(boolean value) {
        put("displaySpeedtestScreenBannerAd", value);
    }

    public void setTapDelayOfPinScreenButtonMillis(int value) {
        // Each tap delay is stored as an int entry under its own key.
        put("tapDelayOfPinScreenButtonMillis", value);
    }

    public void setTapDelayOfShareScreenButtonMillis(int value) {
        put("tapDelayOfShareScreenButtonMillis", value);
    }

    public void setTapDelayOfSpeedtestScreenButtonMillis(int value) {
        put("tapDelayOfSpeedtestScreenButtonMillis", value);
    }

    public void setSpeedTestScreenBrowserUrl(String value) {
        // The URL is stored as plain text; nothing here checks that it parses.
        put("speedTestScreenBrowserUrl", value);
    }
}
