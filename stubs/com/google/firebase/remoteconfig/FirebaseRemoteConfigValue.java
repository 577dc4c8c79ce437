/* Stand-in for Firebase Remote Config's value (see FirebaseRemoteConfig): a string and its source. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public String asString() {
        return value;
    }

    public boolean asBoolean() {
        // Only true or false in any case pass, where Firebase also accepts 1, yes and on.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
    }

    public long asLong() {
        return Long.parseLong(value);
    }

    public double asDouble() {
        return Double.parseDouble(value);
    }

    public int getSource() {
        return source;
    }
}
