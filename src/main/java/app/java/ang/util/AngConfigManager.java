package app.java.ang.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import app.java.ang.dto.ServerConfig;

public class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();
    /**
     * Legacy data: server configs kept in this SharedPreferences file (guid to config JSON)
     * before they moved to MMKV.
     */
    public static final String LEGACY_PREFS = "ang_configs";

    /**
     * Moves the legacy configs into MMKV and deletes them. True when every one was read, false
     * when one was not, null when there was nothing to migrate.
     */
    public synchronized Boolean migrateLegacyConfig(Context context) {
        SharedPreferences legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> entries = legacy.getAll();
        if (entries.isEmpty()) {
            return null;
        }
        boolean result = true;
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            try {
                MmkvManager.INSTANCE.encodeServerConfig(entry.getKey(),
                        new Gson().fromJson(String.valueOf(entry.getValue()), ServerConfig.class));
            } catch (JsonSyntaxException e) {
                result = false;
            }
        }
        legacy.edit().clear().commit();
        return result;
    }
}
