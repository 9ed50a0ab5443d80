package app.java.requestHandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.java.Application;
import app.utils.UserDefaults;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Device fields sent with every API call, and the client that posts a request model as JSON to
 * the stored base URL.
 */
public class ApiUtils {

    interface Api {
        @POST(".")
        Call<ResponseBody> post(@Body RequestBody body);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The call for one request model, against the base URL stored at this moment. Throws
     * IllegalArgumentException when that URL is not an http(s) URL.
     */
    public static Call<ResponseBody> post(Context context, Object requestModel) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(new UserDefaults(context).getBase_url())
                .client(client)
                .build();
        return retrofit.create(Api.class).post(RequestBody.create(JSON, new Gson().toJson(requestModel)));
    }

    /** The device ID made on first launch, or "" before that. */
    public String getDeviceID(Context context) {
        long id = new UserDefaults(context).getFirebaseDeviceID();
        return id == 0 ? "" : String.valueOf(id);
    }

    public String getDeviceType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDevicePlatform() {
        return "android";
    }

    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's package name, which tells the brand's builds apart. */
    public String getBrandCode() {
        return Application.getInstance().getPackageName();
    }
}
