// Stand-in for the Google Mobile Ads SDK (not served on the package registries): only the members
// that Giris calls, showing no ad content and using no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
