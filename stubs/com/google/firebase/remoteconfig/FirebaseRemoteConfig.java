/*
 * Stand-in for Firebase Remote Config, which no registry here serves: a small working replacement.
 * Its server is a JSON template of key -> string value, read from the file path or 127.0.0.1 URL
 * that the system property firebase.remoteconfig.template names.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    public static final String TEMPLATE_PROPERTY = "firebase.remoteconfig.template";
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Task.forResult(null);
    }

    /** Within the minimum fetch interval the last fetched values are kept and nothing is read. */
    public synchronized Task<Void> fetch() {
        // The template is read on the calling thread and the task is already finished when
        // returned, where Firebase fetches in the background.
        long now = System.currentTimeMillis();
        if (fetched != null && now - lastFetchMillis < settings.getMinimumFetchIntervalInSeconds() * 1000) {
            return Task.forResult(null);
        }
        try {
            String template = System.getProperty(TEMPLATE_PROPERTY);
            if (template == null) {
                throw new IOException("No Remote Config template: set " + TEMPLATE_PROPERTY);
            }
            URL url = template.contains("://") ? new URL(template) : new File(template).toURI().toURL();
            URLConnection connection = url.openConnection();
            int timeoutMillis = (int) (settings.getFetchTimeoutInSeconds() * 1000);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            fetched = values;
            lastFetchMillis = now;
            return Task.forResult(null);
        } catch (IOException | JSONException e) {
            return Task.forException(e);
        }
    }

    /** Makes the fetched values the remote ones; the result tells whether they changed. */
    public synchronized Task<Boolean> activate() {
        boolean changed = fetched != null && !fetched.equals(active);
        if (changed) {
            active.clear();
            active.putAll(fetched);
        }
        return Task.forResult(changed);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) {
            all.put(key, getValue(key));
        }
        for (String key : active.keySet()) {
            all.put(key, getValue(key));
        }
        return all;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) {
            return new FirebaseRemoteConfigValue(active.get(key), VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new FirebaseRemoteConfigValue(defaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }
}
