package app.java.ang.dto;

/**
 * The outbound protocols a stored server config can use, each with its V2Ray protocol name.
 */
public enum EConfigType {
    SHADOWSOCKS("shadowsocks");

    private final String protocolName;

    EConfigType(String protocolName) {
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }
}
