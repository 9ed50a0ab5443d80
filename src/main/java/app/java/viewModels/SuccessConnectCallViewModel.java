/*
 * Forwards a CommonRequestModel to call; the outcome arrives through getResponse.
 */
package app.java.viewModels;

import app.java.model.CommonRequestModel;

public class SuccessConnectCallViewModel extends ApiCallViewModel {

    public void getSuccessConnectCall(CommonRequestModel requestModel) {
        call(requestModel);
    }
}
