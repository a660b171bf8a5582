// Stand-in for Fabric: the crash-reporting service is not rebuilt here; nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        // Kits are never started, unlike the real with, which initializes them.
        return new Fabric();
    }
}
