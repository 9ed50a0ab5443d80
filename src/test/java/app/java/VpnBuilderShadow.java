package app.java;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part of VpnService.Builder that Robolectric lacks: the package check of
 * addAllowedApplication, and the hand-over of the tunnel (recorded here: the allowed apps of each
 * establish()).
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    public static final List<List<String>> established = new ArrayList<>();

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Object config = ReflectionHelpers.getField(real, "mConfig");
        List<String> allowed = ReflectionHelpers.getField(config, "allowedApplications");
        established.add(allowed == null ? new ArrayList<>() : new ArrayList<>(allowed));
        return null;
    }
}
