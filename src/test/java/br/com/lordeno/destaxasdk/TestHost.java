/*
 * Builds a started Robolectric Activity for the SDK after setting Build.MODEL, so the SDK sees
 * that device, and gives it an ANDROID_ID.
 */
package br.com.lordeno.destaxasdk;

import android.app.Activity;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/**
 * The host Activity the tests build the SDK from, on the device model given.
 */
final class TestHost
{
    private TestHost()
    {
    }

    static Activity on(String model)
    {
        // Set before the Activity is built so that anything reading Build.MODEL during setup
        // already sees it.
        ShadowBuild.setModel(model);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device always has one; Robolectric starts without it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4e60");
        return activity;
    }
}
