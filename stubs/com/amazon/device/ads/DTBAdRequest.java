/*
 * Stand-in for the Amazon bid SDK's request (see AdRegistration): it answers a bid for its slot
 * when an app key is registered and the device has a network, else a failure.
 */
package com.amazon.device.ads;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.HashMap;
import java.util.Map;

public class DTBAdRequest {
    private DTBAdSize size;
    private final Map<String, String> customTargets = new HashMap<>();

    public void setSizes(DTBAdSize... sizes) {
        size = sizes[0];
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    /**
     * Both answers reach the callback on the calling thread before loadAd returns, whereas the
     * Amazon SDK requests the bid over the network and answers later.
     */
    @SuppressWarnings("deprecation")
    public void loadAd(DTBAdCallback callback) {
        if (AdRegistration.appKey == null || AdRegistration.appKey.isEmpty()) {
            callback.onFailure(new AdError("No app key registered"));
            return;
        }
        NetworkInfo network = AdRegistration.context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.onFailure(new AdError("No network"));
            return;
        }
        callback.onSuccess(new DTBAdResponse(size.slotUUID, customTargets));
    }
}
