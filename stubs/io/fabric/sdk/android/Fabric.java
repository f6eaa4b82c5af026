// Stand-in for the Fabric SDK that starts crash reporting kits: starts and records nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
