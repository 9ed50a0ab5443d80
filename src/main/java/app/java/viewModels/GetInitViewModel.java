/*
 * Passes a CommonRequestModel to call, whose result getResponse publishes.
 */
package app.java.viewModels;

import app.java.model.CommonRequestModel;

public class GetInitViewModel extends ApiCallViewModel {

    public void getInit(CommonRequestModel requestModel) {
        call(requestModel);
    }
}
