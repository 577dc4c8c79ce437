/* Stand-in for the Amazon bid SDK's bid (see AdRegistration). */
package com.amazon.device.ads;

import java.util.Map;

public class DTBAdResponse {
    private final String slotUUID;
    private final Map<String, String> customTargets;

    DTBAdResponse(String slotUUID, Map<String, String> customTargets) {
        this.slotUUID = slotUUID;
        this.customTargets = customTargets;
    }

    @Override
    public String toString() {
        return "bid for " + slotUUID + " " + customTargets;
    }
}
