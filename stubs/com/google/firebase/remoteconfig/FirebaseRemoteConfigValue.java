// Stand-in for Firebase Remote Config: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing).
package com.google.firebase.remoteconfig;

/** A value as text; a key with no value gives Firebase's defaults ("", 0). */
public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value == null ? "" : value;
    }

    public double asDouble() {
        return value == null ? 0 : Double.parseDouble(value);
    }

    public boolean asBoolean() {
        return value != null && value.matches("(?i)1|true|t|yes|y|on");
    }
}
