package app.openconnect;

import java.util.UUID;

/**
 * A VPN profile: its UUID and the host name it was created with. ProfileManager keeps them.
 */
public class VpnProfile {
    private final UUID uuid;
    private final String hostName;

    public VpnProfile(UUID uuid, String hostName) {
        this.uuid = uuid;
        this.hostName = hostName;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getHostName() {
        return hostName;
    }
}
