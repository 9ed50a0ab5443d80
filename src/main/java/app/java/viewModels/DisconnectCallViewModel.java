/*
 * Forwards a CommonRequestModel to call; the outcome arrives through getResponse.
 */
package app.java.viewModels;

import app.java.model.CommonRequestModel;

public class DisconnectCallViewModel extends ApiCallViewModel {

    public void getDisconnectCall(CommonRequestModel requestModel) {
        call(requestModel);
    }
}
