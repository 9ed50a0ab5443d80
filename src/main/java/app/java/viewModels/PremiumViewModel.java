/*
 * Sends a PremiumModel through call; getResponse publishes the outcome.
 */
package app.java.viewModels;

import app.java.model.PremiumModel;

public class PremiumViewModel extends ApiCallViewModel {

    public void setPremiumAPI(PremiumModel requestModel) {
        call(requestModel);
    }
}
