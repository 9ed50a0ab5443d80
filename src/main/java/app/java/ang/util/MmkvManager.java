package app.java.ang.util;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import app.java.ang.dto.ServerConfig;

/**
 * The V2Ray side's storage: server configs as JSON in the "SERVER_CONFIG" store under their guid,
 * and the guid of the one to connect to as SELECTED_SERVER of the "MAIN" store.
 */
public class MmkvManager {
    public static final MmkvManager INSTANCE = new MmkvManager();
    public static final String KEY_SELECTED_SERVER = "SELECTED_SERVER";

    private MMKV mainStorage() {
        return MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE);
    }

    private MMKV serverStorage() {
        return MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE);
    }

    public void encodeServerConfig(String guid, ServerConfig config) {
        serverStorage().encode(guid, new Gson().toJson(config));
    }

    /**
     * Stores the config and selects it.
     */
    public void encodeShadowSockServerConfig(String guid, ServerConfig config) {
        encodeServerConfig(guid, config);
        mainStorage().encode(KEY_SELECTED_SERVER, guid);
    }

    public ServerConfig decodeServerConfig(String guid) {
        String json = serverStorage().decodeString(guid);
        return json == null ? null : new Gson().fromJson(json, ServerConfig.class);
    }

    /**
     * The selected config, null when none is selected or stored.
     */
    public ServerConfig decodeSelectedServerConfig() {
        String guid = mainStorage().decodeString(KEY_SELECTED_SERVER);
        return guid == null ? null : decodeServerConfig(guid);
    }

    public List<ServerConfig> decodeServerList() {
        List<ServerConfig> list = new ArrayList<>();
        for (String guid : serverStorage().allKeys()) {
            list.add(decodeServerConfig(guid));
        }
        return list;
    }
}
