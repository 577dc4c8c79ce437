/* Stand-in for the Amazon bid SDK, which no registry here serves: it keeps the app key it is given. */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static final AdRegistration INSTANCE = new AdRegistration();
    static String appKey;
    static Context context;

    public static AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        AdRegistration.context = context.getApplicationContext();
        return INSTANCE;
    }
}
