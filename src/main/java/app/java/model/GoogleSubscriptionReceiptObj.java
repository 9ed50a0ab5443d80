package app.java.model;

/**
 * Play's purchase JSON (Purchase.getOriginalJson()) as Gson reads it; keys missing there stay
 * null and are left out when sent on.
 */
public class GoogleSubscriptionReceiptObj {
    private String orderId;
    private String packageName;
    private String productId;
    private Long purchaseTime;
    private Integer purchaseState;
    private String purchaseToken;
    private Integer quantity;
    private Boolean autoRenewing;
    private Boolean acknowledged;
}
