// Stand-in for Crashlytics NDK (not served): the native crash-reporting kit, which reports nothing here.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
