/*
 * Hands a CommonRequestModel to the shared call; observers read getResponse.
 */
package app.java.viewModels;

import app.java.model.CommonRequestModel;

public class VpnUserPassViewModel extends ApiCallViewModel {

    public void getvpnuserpass(CommonRequestModel requestModel) {
        call(requestModel);
    }
}
