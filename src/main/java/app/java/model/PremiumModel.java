/*
 * Gson writes the inherited common fields and these three at one level, with the Play receipt as a
 * nested object; fields left unset here are dropped the same way.
 */
package app.java.model;

/**
 * The subscribeDeviceToPremium request: the common fields plus the Play receipt.
 */
public class PremiumModel extends CommonRequestModel {
    private String appSecretStringForFunctionCalls;
    private String userObj;
    private GoogleSubscriptionReceiptObj googleSubscriptionReceiptObj;

    public void setAppSecretStringForFunctionCalls(String appSecretStringForFunctionCalls) { this.appSecretStringForFunctionCalls = appSecretStringForFunctionCalls; }
    public void setUserObj(String userObj) { this.userObj = userObj; }
    public void setGoogleSubscriptionReceiptObj(GoogleSubscriptionReceiptObj googleSubscriptionReceiptObj) { this.googleSubscriptionReceiptObj = googleSubscriptionReceiptObj; }
}
