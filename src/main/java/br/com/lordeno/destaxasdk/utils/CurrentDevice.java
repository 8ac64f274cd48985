/*
 * Resolves the running terminal from Build.MODEL: a null or blank model gives NONE, otherwise the
 * first enum constant whose names match wins, and an unknown model gives ANDROID.
 */
package br.com.lordeno.destaxasdk.utils;

import android.os.Build;

/**
 * Maps the running device's Build.MODEL to a DeviceSupported, ignoring case.
 */
public final class CurrentDevice
{
    private CurrentDevice()
    {
    }

    public static DeviceSupported getModel()
    {
        // Trimmed first, so " gpos700 " matches GPOS700.
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (model.isEmpty()) return DeviceSupported.NONE;
        // Declaration order decides ties. "gpos700 mini" matches only GPOS700_MINI, because
        // matches compares whole names.
        for (DeviceSupported device : DeviceSupported.values())
        {
            if (device.matches(model)) return device;
        }
        return DeviceSupported.ANDROID;
    }
}
