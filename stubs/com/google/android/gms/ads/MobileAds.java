// Stand-in for Google Mobile Ads (not served here): SDK start-up. The listener is called on the main looper
// with one adapter (this stand-in) and the time initialisation took.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(
                Collections.singletonMap(MobileAds.class.getName(),
                        new AdapterStatus("Ready", (int) (SystemClock.elapsedRealtime() - start))))));
    }
}
