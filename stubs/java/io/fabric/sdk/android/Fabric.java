// Stand-in for Fabric (not served): keeps the kits the app starts; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits;

    public static void with(Context context, Kit... kitList) {
        kits = Arrays.asList(kitList);
    }
}
