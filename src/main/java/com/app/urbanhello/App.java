/*
 * Application class that runs one-time, process-wide setup: Firebase, Crashlytics with native
 * crash reporting, registration of the Parse model subclasses, the shared Parse manager, compat
 * vector drawables and Joda-Time timezone data. onCreate runs these steps in a fixed order.
 * attachBaseContext installs multidex before any of that runs. onTerminate stops the Firebase
 * messaging service on platforms older than Oreo.
 */
package com.app.urbanhello;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.app.urbanhello.managers.ParseSDKManager;
import com.app.urbanhello.models.AppVersion;
import com.app.urbanhello.models.AudioCall;
import com.app.urbanhello.models.Event;
import com.app.urbanhello.models.ExternalMusic;
import com.app.urbanhello.models.ExternalOffer;
import com.app.urbanhello.models.Face;
import com.app.urbanhello.models.FaceExtra;
import com.app.urbanhello.models.Music;
import com.app.urbanhello.models.MyParseInstallation;
import com.app.urbanhello.models.Nap;
import com.app.urbanhello.models.NoiseLog;
import com.app.urbanhello.models.Publisher;
import com.app.urbanhello.models.Purchase;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.models.SleepInfo;
import com.app.urbanhello.models.Sounds;
import com.app.urbanhello.models.TempLog;
import com.app.urbanhello.models.Tips;
import com.app.urbanhello.models.User;
import com.app.urbanhello.services.MyFirebaseMessagingService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.firebase.FirebaseApp;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

public class App extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialized before Crashlytics and the Parse setup below, so anything they
        // start can already reach the default FirebaseApp.
        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Register subClasses to parse
        ParseObject.registerSubclass(Remi.class);
        ParseObject.registerSubclass(Tips.class);
        ParseObject.registerSubclass(SleepInfo.class);
        ParseObject.registerSubclass(FaceExtra.class);
        ParseObject.registerSubclass(TempLog.class);
        ParseObject.registerSubclass(Face.class);
        ParseObject.registerSubclass(NoiseLog.class);

        // All registrations finish before ParseSDKManager.getInstance is first called below; Parse
        // expects subclasses to be registered before it is initialized.
        ParseUser.registerSubclass(User.class);
        ParseInstallation.registerSubclass(MyParseInstallation.class);
        ParseUser.registerSubclass(Event.class);
        ParseUser.registerSubclass(Purchase.class);
        ParseUser.registerSubclass(Nap.class);
        ParseUser.registerSubclass(Music.class);
        ParseUser.registerSubclass(Sounds.class);
        ParseUser.registerSubclass(AppVersion.class);
        ParseUser.registerSubclass(AudioCall.class);
        ParseUser.registerSubclass(ExternalOffer.class);
        ParseUser.registerSubclass(ExternalMusic.class);
        ParseUser.registerSubclass(Publisher.class);

        // The application context is passed rather than this, so the singleton does not hold the
        // Application through a short-lived context.
        ParseSDKManager.getInstance(getApplicationContext());
        // Lets AppCompat inflate vector drawables referenced from resources on API levels without
        // native vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Loads the timezone data for Joda-Time; it has to run before any Joda date code in the
        // app.
        JodaTimeAndroid.init(this);
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files are installed here, before onCreate, so classes outside the main dex
        // can be loaded on older platforms.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Below API 26 (Oreo) the messaging service is stopped explicitly when the process
        // terminates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopService(new Intent(getApplicationContext(), MyFirebaseMessagingService.class));
        }
    }
}
