/*
 * Keeps VPN profiles in a map keyed by UUID text, mirrored in the private "vpn_profiles"
 * preferences file.
 */
package app.openconnect.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The stored VPN profiles, one SharedPreferences entry each (UUID to host name), loaded by init().
 */
public class ProfileManager {
    private static SharedPreferences prefs;
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * Must run before create, which writes through prefs; calling it again reloads from storage.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE);
        profiles.clear();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Every stored key must parse as a UUID and every value must be a String, or init
            // throws.
            profiles.put(entry.getKey(), new VpnProfile(UUID.fromString(entry.getKey()), (String) entry.getValue()));
        }
    }

    public static Collection<VpnProfile> getProfiles() {
        // A live view of the map, in load order and then creation order.
        return profiles.values();
    }

    public static VpnProfile create(String hostName) {
        VpnProfile profile = new VpnProfile(UUID.randomUUID(), hostName);
        profiles.put(profile.getUUID().toString(), profile);
        prefs.edit().putString(profile.getUUID().toString(), profile.getHostName()).apply();
        return profile;
    }

    public static VpnProfile get(String uuid) {
        // Returns null for an unknown UUID.
        return profiles.get(uuid);
    }
}
