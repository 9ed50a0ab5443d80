package app.java;

import android.content.Intent;

import apistandin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app the way its host does, from the launcher activity
 * that the manifest declares, against the API stand-in on a free loopback port, and prints each
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = Host.startServer();
        System.out.println("API stand-in at " + server.baseUrl());
        Host.openVpnService();
        Application app = Application.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host.launch(intent);
        System.out.println("Screen: " + intent.getComponent().getShortClassName());
        Intent next = Host.nextActivity();
        System.out.println("Screen: " + next.getComponent().getShortClassName());
        Host.launch(next);
        System.out.println("Requests the API stand-in received: " + server.requests().size());
        server.stop();
    }
}
