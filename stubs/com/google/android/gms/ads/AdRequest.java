/* Stand-in for Google Mobile Ads' request, an ad network that no registry here serves. */
package com.google.android.gms.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<String, String> customTargeting;

    private AdRequest(Map<String, String> customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static class Builder {
        private final Map<String, String> customTargeting = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(customTargeting);
        }
    }
}
