/*
 * Keeps one repeating main-thread timer for the keepAlive call. Each start cancels the timer and
 * schedules the first call one delay later. Each call then schedules the next, and destroying the
 * service cancels it. The request body is built fresh from stored values on every call.
 */
package app.java.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.java.Application;
import app.java.requestHandler.ApiUtils;
import app.utils.UserDefaults;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While running, posts the keepAlive call to the stored base URL every keepAliveApiCallDelayMS.
 */
public class KeepAliveService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            callKeepAliveAPI();
            // The delay is read anew each round, so a changed stored interval takes effect from
            // the next call.
            handler.postDelayed(this, new UserDefaults(KeepAliveService.this).getKeepAliveApiCallDelayMS());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (one per success report) restarts the one timer.
        handler.removeCallbacks(keepAlive);
        handler.postDelayed(keepAlive, new UserDefaults(this).getKeepAliveApiCallDelayMS());
        // Not sticky: if the system kills the process, the timer stays stopped until something
        // starts the service again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(keepAlive);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void callKeepAliveAPI() {
        UserDefaults defaults = new UserDefaults(this);
        JSONObject body = new JSONObject();
        // On JSONException the request is still sent, holding the keys put before the failure.
        try {
            body.put("action", "keepAlive");
            body.put("requestKey", defaults.getRequestKey());
            body.put("deviceID", new ApiUtils().getDeviceID(this));
            body.put("intPkAppLegSessionID", defaults.getIntPkAppLegSessionID());
            body.put("username", defaults.getUserName());
            body.put("nodeIP", defaults.getNodeIP());
        } catch (JSONException e) {
            Log.wtf("-this", "keepAlive body: " + e);
        }
        // Sent through the application's Volley queue; replies and errors are only logged, so a
        // failed call changes nothing and the next one is still scheduled.
        Application.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, defaults.getBase_url(), body,
                response -> Log.wtf("-this", "keepAlive : " + response),
                error -> Log.wtf("-this", "keepAlive error : " + error)));
    }
}
