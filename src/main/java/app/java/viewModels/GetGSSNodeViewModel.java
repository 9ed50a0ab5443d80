/*
 * Sends a CommonRequestModel through call; getResponse publishes the result.
 */
package app.java.viewModels;

import app.java.model.CommonRequestModel;

public class GetGSSNodeViewModel extends ApiCallViewModel {

    public void getSSNode(CommonRequestModel requestModel) {
        call(requestModel);
    }
}
