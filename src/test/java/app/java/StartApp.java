package app.java;

import android.content.Intent;

import app.java.activity.SplashActivity;

import apistandin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app the way its host does, from the launcher
 * SplashActivity, against the API stand-in on a free loopback port, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = Host.startServer();
        System.out.println("API stand-in at " + server.baseUrl());
        Host.openVpnService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Application.getInstance(), SplashActivity.class.getName());
        Host.launch(intent);
        System.out.println("Screen: " + SplashActivity.class.getSimpleName());
        Intent next = Host.nextActivity();
        System.out.println("Screen: " + next.getComponent().getShortClassName());
        Host.launch(next);
        System.out.println("Requests the API stand-in received: " + server.requests().size());
        server.stop();
    }
}
