/*
 * Holder classes that mirror the V2Ray config JSON tree. A config has inbound and outbound lists;
 * an outbound has protocol settings and stream settings, which nest down to per-server entries.
 * Gson turns these private fields into JSON keys, so renaming a field changes the config the core
 * reads. Most fields are set once through constructors. The server entries and stream settings
 * have setters or populate methods, so a template from ServerConfig can be filled in afterwards.
 */
package app.java.ang.dto;

import java.util.List;

/**
 * The V2Ray core's JSON config (Gson writes the field names as they are): the inbounds the core
 * listens on and the outbounds it sends through.
 */
public class V2rayConfig {
    /**
     * The tag given to the outbound; V2RayVpnService queries its stats by this same tag, so the
     * two must match.
     */
    public static final String TAG_PROXY = "proxy";

    private final List<InboundBean> inbounds;
    private final List<OutboundBean> outbounds;

    public V2rayConfig(List<InboundBean> inbounds, List<OutboundBean> outbounds) {
        this.inbounds = inbounds;
        this.outbounds = outbounds;
    }

    public static class InboundBean {
        private final String tag;
        private final int port;
        private final String protocol;
        /**
         * The address the inbound binds to; V2RayVpnService passes loopback here.
         */
        private final String listen;

        public InboundBean(String tag, int port, String protocol, String listen) {
            this.tag = tag;
            this.port = port;
            this.protocol = protocol;
            this.listen = listen;
        }
    }

    public static class OutboundBean {
        private final String tag;
        private final String protocol;
        /**
         * Gson leaves null fields out of the JSON by default, so a Shadowsocks outbound built with
         * a null vnext has no vnext key.
         */
        private final OutSettingsBean settings;
        private final StreamSettingsBean streamSettings;

        public OutboundBean(String tag, String protocol, OutSettingsBean settings, StreamSettingsBean streamSettings) {
            this.tag = tag;
            this.protocol = protocol;
            this.settings = settings;
            this.streamSettings = streamSettings;
        }

        public OutSettingsBean getSettings() {
            return settings;
        }

        public StreamSettingsBean getStreamSettings() {
            return streamSettings;
        }

        /**
         * vnext lists the servers of the user-based protocols, servers those of Shadowsocks.
         */
        public static class OutSettingsBean {
            private final List<VnextBean> vnext;
            private final List<ServersBean> servers;

            public OutSettingsBean(List<VnextBean> vnext, List<ServersBean> servers) {
                this.vnext = vnext;
                this.servers = servers;
            }

            public List<VnextBean> getVnext() {
                return vnext;
            }

            public List<ServersBean> getServers() {
                return servers;
            }

            public static class VnextBean {
                private String address;
                private int port;
                /**
                 * Final and exposed only through getUsers, so users are changed through the
                 * returned list.
                 */
                private final List<UsersBean> users;

                public VnextBean(String address, int port, List<UsersBean> users) {
                    this.address = address;
                    this.port = port;
                    this.users = users;
                }

                public void setAddress(String address) {
                    this.address = address;
                }

                public void setPort(int port) {
                    this.port = port;
                }

                public List<UsersBean> getUsers() {
                    return users;
                }

                public static class UsersBean {
                    /**
                     * Defaults to empty, so an unset id is written as an empty string rather than
                     * left out.
                     */
                    private String id = "";

                    public void setId(String id) {
                        this.id = id;
                    }
                }
            }

            public static class ServersBean {
                /**
                 * The empty-string defaults keep address, method and password present in the JSON.
                 * port stays 0 until setPort is called.
                 */
                private String address = "";
                private int port;
                private String method = "";
                private String password = "";

                public String getAddress() {
                    return address;
                }

                public void setAddress(String address) {
                    this.address = address;
                }

                public int getPort() {
                    return port;
                }

                public void setPort(int port) {
                    this.port = port;
                }

                public void setMethod(String method) {
                    this.method = method;
                }

                public String getPassword() {
                    return password;
                }

                public void setPassword(String password) {
                    this.password = password;
                }
            }
        }

        public static class StreamSettingsBean {
            /**
             * Starts as tcp with no security, matching the plain settings a fresh ServerConfig
             * begins with. tcpSettings and tlsSettings stay null, and so are absent from the JSON,
             * until the populate methods fill them.
             */
            private String network = "tcp";
            private String security = "";
            private TcpSettingsBean tcpSettings;
            private TlsSettingsBean tlsSettings;

            /**
             * Sets the transport and returns the server name it implies for TLS (the host).
             * Only the tcp transport has settings of its own here (its header type, "none" when
             * empty); the path, seed, QUIC, mode and service name values of the other transports
             * are not written.
             */
            public String populateTransportSettings(String transport, String headerType, String host, String path,
                                                    String seed, String quicSecurity, String key, String mode,
                                                    String serviceName) {
                network = transport;
                // Cleared first, so switching away from tcp drops a header left by an earlier
                // call.
                tcpSettings = null;
                if ("tcp".equals(transport)) {
                    // headerType must not be null here. For example, tcp with headerType "" gets
                    // the header type "none", while "http" stays "http".
                    tcpSettings = new TcpSettingsBean(headerType.isEmpty() ? "none" : headerType);
                }
                return host;
            }

            /**
             * An empty security value means no TLS: the TLS settings are dropped.
             */
            public void populateTlsSettings(String streamSecurity, boolean allowInsecure, String sni) {
                security = streamSecurity;
                // streamSecurity must not be null, since isEmpty is called on it. A non-empty
                // value such as "tls" builds fresh TLS settings from allowInsecure and sni,
                // replacing any earlier ones.
                tlsSettings = streamSecurity.isEmpty() ? null : new TlsSettingsBean(allowInsecure, sni);
            }

            public static class TcpSettingsBean {
                private final HeaderBean header;

                TcpSettingsBean(String headerType) {
                    header = new HeaderBean(headerType);
                }

                public static class HeaderBean {
                    private final String type;

                    HeaderBean(String type) {
                        this.type = type;
                    }
                }
            }

            public static class TlsSettingsBean {
                private final boolean allowInsecure;
                private final String serverName;

                TlsSettingsBean(boolean allowInsecure, String serverName) {
                    this.allowInsecure = allowInsecure;
                    this.serverName = serverName;
                }
            }
        }
    }
}
