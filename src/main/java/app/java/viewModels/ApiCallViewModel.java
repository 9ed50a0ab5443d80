package app.java.viewModels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.java.Application;
import app.java.networks.ApiResponse;
import app.java.requestHandler.ApiUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts one API request and publishes its outcome: SUCCESS with the reply whatever its code, or
 * ERROR with the cause (network failure or a base URL that is not usable).
 */
public class ApiCallViewModel extends ViewModel {

    private final MutableLiveData<ApiResponse<Response<ResponseBody>>> response = new MutableLiveData<>();

    public LiveData<ApiResponse<Response<ResponseBody>>> getResponse() {
        return response;
    }

    protected void call(Object requestModel) {
        try {
            ApiUtils.post(Application.getInstance(), requestModel).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> reply) {
                    response.postValue(ApiResponse.success(reply));
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    response.postValue(ApiResponse.error(t));
                }
            });
        } catch (IllegalArgumentException e) {
            response.postValue(ApiResponse.error(e));
        }
    }
}
