/*
 * Adds the connect screen's extras to the inherited broadcast follower. It keeps the V2Ray server
 * configs read from storage. On each stats message, which the parent's receiver passes to
 * onServiceMessage, it sets the elapsed seconds and the traffic text. All values are set with
 * setValue, like the parent's running state.
 */
package app.java.ang.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.java.ang.dto.ServerConfig;
import app.java.ang.service.V2RayVpnService;
import app.java.ang.util.MmkvManager;
import app.java.service.OpenVpnService;
import app.utils.UserDefaults;

/**
 * The connect screen's view of the V2Ray service: besides the running state, on each traffic
 * broadcast the seconds since the session connected and the traffic of the last period as
 * "up - down" text.
 */
public class ConnectViewModel extends SplashViewModel {
    private final MutableLiveData<Long> connectedTimeInSec = new MutableLiveData<>();
    private final MutableLiveData<String> connectedStatsData = new MutableLiveData<>();
    private List<ServerConfig> serverList;

    public ConnectViewModel(@NonNull Application application) {
        super(application);
        // Filled at construction, so getServerList returns a list from the start; it changes only
        // when reloadServerList reads storage again.
        reloadServerList();
    }

    public LiveData<Long> getConnectedTimeInSec() {
        return connectedTimeInSec;
    }

    public LiveData<String> getConnectedStatsData() {
        return connectedStatsData;
    }

    public List<ServerConfig> getServerList() {
        return serverList;
    }

    public void reloadServerList() {
        serverList = MmkvManager.INSTANCE.decodeServerList();
    }

    @Override
    protected void onServiceMessage(int key, Intent intent) {
        // The parent still turns running and stopped messages into isRunning before the stats case
        // is checked.
        super.onServiceMessage(key, intent);
        if (key == V2RayVpnService.MSG_STATS) {
            long initMillis = new UserDefaults(getApplication()).getInitConnectionInMillis();
            // Integer division truncates: a connect time 10,999 ms ago gives 10 seconds.
            connectedTimeInSec.setValue((System.currentTimeMillis() - initMillis) / 1000);
            // Missing up or down extras count as 0, giving "0 B - 0 B".
            connectedStatsData.setValue(OpenVpnService.humanReadableByteCountSI(intent.getLongExtra(V2RayVpnService.EXTRA_UP, 0))
                    + " - " + OpenVpnService.humanReadableByteCountSI(intent.getLongExtra(V2RayVpnService.EXTRA_DOWN, 0)));
        }
    }
}
