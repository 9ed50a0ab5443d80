package app.java.ang.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One stored server: its type, the name shown for it and the V2Ray outbound that reaches it.
 * Stored as JSON (Gson) by MmkvManager.
 */
public class ServerConfig {
    public static final Companion Companion = new Companion();

    private final EConfigType configType;
    private String remarks = "";
    private final V2rayConfig.OutboundBean outboundBean;

    private ServerConfig(EConfigType configType, V2rayConfig.OutboundBean outboundBean) {
        this.configType = configType;
        this.outboundBean = outboundBean;
    }

    public static class Companion {
        /**
         * A Shadowsocks config has one empty servers entry (no vnext) and plain TCP stream
         * settings, for the caller to fill in.
         */
        public ServerConfig create(EConfigType configType) {
            List<V2rayConfig.OutboundBean.OutSettingsBean.ServersBean> servers = new ArrayList<>();
            servers.add(new V2rayConfig.OutboundBean.OutSettingsBean.ServersBean());
            V2rayConfig.OutboundBean outbound = new V2rayConfig.OutboundBean(V2rayConfig.TAG_PROXY,
                    configType.getProtocolName(), new V2rayConfig.OutboundBean.OutSettingsBean(null, servers),
                    new V2rayConfig.OutboundBean.StreamSettingsBean());
            return new ServerConfig(configType, outbound);
        }
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public V2rayConfig.OutboundBean getOutboundBean() {
        return outboundBean;
    }
}
