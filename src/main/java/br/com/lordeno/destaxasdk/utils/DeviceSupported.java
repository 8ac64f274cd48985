/*
 * Each constant pairs a vendor with the model names it accepts, and matches compares a model
 * against those names.
 */
package br.com.lordeno.destaxasdk.utils;

/**
 * Terminals the SDK knows by their Build.MODEL. ANDROID is any other device, NONE a device that
 * reports no model.
 */
public enum DeviceSupported
{
    GPOS700(DeviceVendor.GERTEC, "GPOS700"),
    GPOS700X(DeviceVendor.GERTEC, "GPOS700X"),
    GPOS700_MINI(DeviceVendor.GERTEC, "GPOS700 MINI"),
    /**
     * Two accepted names: a Build.MODEL of "TSG800" or "G800" both give TSG800.
     */
    TSG800(DeviceVendor.GERTEC, "TSG800", "G800"),
    P2_B(DeviceVendor.SUNMI, "P2-B"),
    P200(DeviceVendor.VERIFONE, "P200"),
    /**
     * No names, so matches is always false for ANDROID and NONE; CurrentDevice reaches them only
     * as fallbacks.
     */
    ANDROID(DeviceVendor.NONE),
    NONE(DeviceVendor.NONE);

    private final DeviceVendor vendor;
    private final String[] models;

    DeviceSupported(DeviceVendor vendor, String... models)
    {
        this.vendor = vendor;
        this.models = models;
    }

    /**
     * True when the given Build.MODEL names this device, ignoring case.
     */
    public boolean matches(String model)
    {
        for (String name : models)
        {
            // equalsIgnoreCase is false for a null model, so a null never matches.
            if (name.equalsIgnoreCase(model)) return true;
        }
        return false;
    }

    public DeviceVendor getVendor()
    {
        return vendor;
    }
}
