package app.java.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.java.ang.service.V2RayVpnService;
import app.java.ang.util.Utils;

/**
 * Follows the V2Ray service through its broadcasts between startListenBroadcast() and
 * stopListenBroadcast(): isRunning() is true once it runs and false when it is not running.
 */
public class SplashViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> isRunning = new MutableLiveData<>();
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceMessage(intent.getIntExtra(V2RayVpnService.EXTRA_KEY, 0), intent);
        }
    };

    public SplashViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> isRunning() {
        return isRunning;
    }

    /**
     * A running service is asked for its state (it answers running); otherwise not running is
     * posted at once. Listening already is a no-op.
     */
    public void startListenBroadcast() {
        if (listening) {
            return;
        }
        listening = true;
        ContextCompat.registerReceiver(getApplication(), receiver,
                new IntentFilter(V2RayVpnService.ACTION_ACTIVITY), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (V2RayVpnService.isRunning()) {
            Utils.INSTANCE.sendMsg2Service(getApplication(), V2RayVpnService.MSG_QUERY_STATE);
        } else {
            isRunning.setValue(false);
        }
    }

    public void stopListenBroadcast() {
        if (listening) {
            listening = false;
            getApplication().unregisterReceiver(receiver);
        }
    }

    protected void onServiceMessage(int key, Intent intent) {
        if (key == V2RayVpnService.MSG_RUNNING) {
            isRunning.setValue(true);
        } else if (key == V2RayVpnService.MSG_STOPPED) {
            isRunning.setValue(false);
        }
    }

    @Override
    protected void onCleared() {
        stopListenBroadcast();
    }
}
