/*
 * Hands a CommonRequestModel to the shared call; observers read getResponse.
 */
package app.java.viewModels;

import app.java.model.CommonRequestModel;

public class FailedConnectCallViewModel extends ApiCallViewModel {

    public void getFailedConnectCall(CommonRequestModel requestModel) {
        call(requestModel);
    }
}
