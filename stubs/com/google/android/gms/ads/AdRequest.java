// Stand-in for Google's ad SDK (AdRequest): no ad service is reached; a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    // The emulator's test-device id.
    public static final String a = "EMULATOR";

    public static class Builder {
        // Adds a test device.
        public Builder b(String deviceId) {
            return this;
        }

        // Builds the request.
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
