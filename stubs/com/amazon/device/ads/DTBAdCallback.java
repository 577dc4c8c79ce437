/* Stand-in for the Amazon bid SDK's callback (see AdRegistration). */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
