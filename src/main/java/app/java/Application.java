/*
 * Serves as the process-wide application object. It loads native libraries, sets up local storage,
 * profiles, fonts and ads once at startup, and keeps a static reference that other code reaches
 * through getInstance. It also follows the whole process's foreground and background moves through
 * a lifecycle observer, which sets persisted flags that decide whether an ad shows on reopen.
 * Screens share one Volley request queue and one reusable disconnected-dialog through this object.
 * The queue and the dialog are built lazily on first use.
 */
package app.java;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import app.java.vpn.R;
import app.openconnect.core.FragCache;
import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.tencent.mmkv.MMKV;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application implements LifecycleObserver {

    @NonNull
    private ExecutorService createSingleThreadExecutor(final String tag) {
        // Each task runs on one daemon thread at minimum priority, named by the given tag, so
        // pending work never keeps the process alive.
        return Executors.newSingleThreadExecutor(runnable -> {
            final Thread t = new Thread(runnable, tag);
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes from
        // secondary dex files can load during startup.
        MultiDex.install(this);
    }

    // Global request queue for Volley
    private RequestQueue requestQueue;
    /**
     * Set by the constructor when the system creates the application, so it stays null only before
     * that point.
     */
    private static Application instance;
    public static boolean isOpenConnect = true;

    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        if (instance == null) {
            // Fails fast instead of handing back null when it is called before the application
            // object exists.
            throw new IllegalStateException();
        }
        return instance;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A fresh view has no window and so gives a null token. The hide request then has no
            // window to act on.
            view = new View(activity);
        }
        // Flags of 0 ask for an unconditional hide rather than one limited to implicit or
        // non-forced input.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public UserDefaults defaults;
    public String splashAndroidInterstitialAdID;
    public String startupAndroidInterstitialAdID;
    public String onConnectAndroidInterstitialAdID;
    public String onDisconnectAndroidInterstitialAdID;
    public String onCountrySelectAndroidInterstitialAdID;
    public String onReopenAndroidInterstitialAdID;
    public String onConnectAndroidRewardedInterstitialAdID;
    public String onTapSplitTunnelInterstitialAdID;

    public boolean isVideoComplete = false;
    public boolean isConnecting = false;
    private Dialog dialog, dialogDisconnected, dialogFullScreenAds, dialogPopupConnection;

    public String onTapMyAccountInterstitialAdID;

    public AdRequest adRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this object for process-level start and stop events, which drive
        // onEnterForeground and onEnterBackground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Storage is initialized before anything below can read persisted values.
        MMKV.initialize(this);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("myfont/Hillstown-Sans-aged.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // Each call throws UnsatisfiedLinkError if the library is absent for this device, and that
        // aborts startup. Both run before ProfileManager.init.
        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");
        ProfileManager.init(getApplicationContext());
        FragCache.init();

        defaults = new UserDefaults(getApplicationContext());

       // Splash, startup and reopen all read the same onStartInterstitialAdID resource, so they
       // always hold equal values.
       splashAndroidInterstitialAdID=getString(R.string.onStartInterstitialAdID);
       startupAndroidInterstitialAdID=getString(R.string.onStartInterstitialAdID);
       onConnectAndroidInterstitialAdID=getString(R.string.onConnectInterstitialAdID);
       onConnectAndroidRewardedInterstitialAdID=getString(R.string.onConnectRewardInterstitialAdID);
       onDisconnectAndroidInterstitialAdID=getString(R.string.onDisconnectInterstitialAdID);
       onCountrySelectAndroidInterstitialAdID=getString(R.string.onCountrySelectInterstitialAdID);
       onReopenAndroidInterstitialAdID=getString(R.string.onStartInterstitialAdID);
       onTapSplitTunnelInterstitialAdID=getString(R.string.onSplitTunnelInterstitialAdID);


        /** GOOGLE ADS **/
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull final InitializationStatus initializationStatus) {

                // getting adapter status info
                final Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (final String adapterClass : statusMap.keySet()) {
                    final AdapterStatus status = statusMap.get(adapterClass);
                    // Logs one line per adapter, with its latency as reported by the ads library.
                    Log.wtf("-this","MyApp : " + String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }

                // Ad request shared by the ad views
                adRequest = new AdRequest.Builder().build();
            }
        });


    }


    public void updateAndroidSecurityProvider(Activity activity) {
        try {
            // Blocks the calling thread while it checks or updates the security provider.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            // Shows the error dialog for installing, updating or enabling Google Play services.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), activity, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able to install an up-to-date Provider.
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        // A fresh UserDefaults is built here instead of using the shared field, and its save
        // persists the reset flags.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Clearing this on every stop makes the next start count as a reopen. Stop then start
        // leaves startedFirstLunch false, which sets showAdOnReOpen true and startedFirstLunch
        // true.
        defaults.setStartedFirstLunch(false);
        defaults.setDisplayedOnReOpen(false);
        defaults.save();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // A false flag means the app just returned from the background, or was never started, so
        // an ad is allowed. A second start without a stop between them turns the ad off.
        if(!defaults.getStartedFirstLunch()){
            defaults.setShowAdOnReOpen(true);
            defaults.setStartedFirstLunch(true);
        }else{
            defaults.setShowAdOnReOpen(false);
        }
        defaults.save();
    }

    public void hideDisconnectedDialog(){
        try {
            // A null check makes repeat calls harmless. Clearing the field makes the next show
            // build a new dialog.
            if (dialogDisconnected != null) {
                dialogDisconnected.dismiss();
                dialogDisconnected = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDisconnectedDialog(final Context context, String message) {
        try {
            // The dialog is built on the first call and again for each other screen that shows
            // it, so it never stays bound to a screen that is gone. A later call from the same
            // screen only swaps the message and shows it again.
            if(dialogDisconnected == null || dialogDisconnected.getOwnerActivity() != context){
                dialogDisconnected = new Dialog(context);
                // The cast needs an Activity context. Any other context throws ClassCastException,
                // which the catch below swallows after printing it, so no dialog appears.
                dialogDisconnected.setOwnerActivity((Activity) context);
                dialogDisconnected.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogDisconnected.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogDisconnected.setCancelable(false);
                dialogDisconnected.setCanceledOnTouchOutside(false);
                dialogDisconnected.setContentView(R.layout.disconnected_dialog_layout);

                AdView adView = dialogDisconnected.findViewById(R.id.ad_view_confirm_dialog);
                AppCompatButton ok_btn = dialogDisconnected.findViewById(R.id.ok_btn);
                // The ad loads only when the dialog is built, and only if ads initialization has
                // already produced the shared request.
                if(adRequest!=null){
                    adView.loadAd(adRequest);
                }
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing here keeps the field set, so the next show from the same
                        // screen reuses this dialog. hideDisconnectedDialog clears it and forces a
                        // rebuild.
                        dialogDisconnected.dismiss();
                    }
                });
            }
            // The message view is looked up on every call, outside the build branch, so a reused
            // dialog shows the latest text.
            TextView tv_message = dialogDisconnected.findViewById(R.id.tv_message);
            tv_message.setText(message);

            dialogDisconnected.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addToRequestQueue(final Request request){
        // Every queued request shares the app-name tag, so the queue's cancelAll with that tag can
        // remove all of them at once.
        request.setTag(getString(R.string.app));
        // Caching is off, so each request goes to the network instead of using a stored response.
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the first call and reused afterward. The application context keeps the
            // queue from holding on to any activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public void showToast(String message) {
        // The application context lets any caller show the short toast, with or without an
        // activity.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

}
