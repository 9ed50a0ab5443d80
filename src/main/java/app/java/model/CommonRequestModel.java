/*
 * Callers set only the fields their call needs, and ApiUtils.post turns the object into JSON with
 * each field name as a key. Subclasses such as PremiumModel add fields that sit beside these at
 * the top level of the same object.
 */
package app.java.model;

/**
 * Body of every API call, posted as Gson JSON with these field names. Fields never set are left
 * out of the JSON.
 */
public class CommonRequestModel {
    private String action;
    private String requestKey;
    private String deviceID;
    private String brandName;
    private String brandCode;
    private String deviceType;
    private String devicePlatform;
    private String deviceVersion;
    private String appVersion;
    private String versionCode;
    /**
     * Numbers and flags are boxed, so an unset one stays null and is dropped, while a set 0 or
     * false is still sent as a value.
     */
    private Integer intPkBrandsStatusID;
    /**
     * Serialized as a nested object carrying the Server's four fields as read from the init reply.
     */
    private Server userSelectedPoolObj;
    private Boolean rewardButtonClicked;
    private String userRequestSourceIPv4;
    private Long intPkAppLegSessionID;
    private String nodeIP;
    private String username;
    private Long totalDataTransferInBytes;
    private Long totalConnectedTimeInSeconds;

    /**
     * Setters take primitives and box them on assignment; there are no getters, so Gson reads the
     * private fields directly when building the body.
     */
    public void setAction(String action) { this.action = action; }
    public void setRequestKey(String requestKey) { this.requestKey = requestKey; }
    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
    public void setBrandName(String brandName) { this.brandName = brandName; }
    public void setBrandCode(String brandCode) { this.brandCode = brandCode; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setDevicePlatform(String devicePlatform) { this.devicePlatform = devicePlatform; }
    public void setDeviceVersion(String deviceVersion) { this.deviceVersion = deviceVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public void setIntPkBrandsStatusID(int intPkBrandsStatusID) { this.intPkBrandsStatusID = intPkBrandsStatusID; }
    public void setUserSelectedPoolObj(Server userSelectedPoolObj) { this.userSelectedPoolObj = userSelectedPoolObj; }
    public void setRewardButtonClicked(boolean rewardButtonClicked) { this.rewardButtonClicked = rewardButtonClicked; }
    public void setUserRequestSourceIPv4(String userRequestSourceIPv4) { this.userRequestSourceIPv4 = userRequestSourceIPv4; }
    public void setIntPkAppLegSessionID(long intPkAppLegSessionID) { this.intPkAppLegSessionID = intPkAppLegSessionID; }
    public void setNodeIP(String nodeIP) { this.nodeIP = nodeIP; }
    public void setUsername(String username) { this.username = username; }
    /**
     * Totals are sent as bytes and seconds, as the names state.
     */
    public void setTotalDataTransferInBytes(long totalDataTransferInBytes) { this.totalDataTransferInBytes = totalDataTransferInBytes; }
    public void setTotalConnectedTimeInSeconds(long totalConnectedTimeInSeconds) { this.totalConnectedTimeInSeconds = totalConnectedTimeInSeconds; }
}
