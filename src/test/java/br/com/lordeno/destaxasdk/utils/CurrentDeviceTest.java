/*
 * Sets Build.MODEL through Robolectric's ShadowBuild. It checks the DeviceSupported value that
 * CurrentDevice.getModel derives from it, and the vendor that value reports.
 */
package br.com.lordeno.destaxasdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Build.MODEL to the device the SDK loads its resources for.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentDeviceTest
{
    private static void check(String model, DeviceSupported device, DeviceVendor vendor)
    {
        ShadowBuild.setModel(model);
        // The model is the assertion message, so a failure names the model that mapped wrongly.
        assertEquals(model, device, CurrentDevice.getModel());
        assertEquals(model, vendor, CurrentDevice.getModel().getVendor());
    }

    @Test
    public void terminalsByTheirModelIgnoringCaseAndSpaces()
    {
        check("GPOS700", DeviceSupported.GPOS700, DeviceVendor.GERTEC);
        check("gpos700x", DeviceSupported.GPOS700X, DeviceVendor.GERTEC);
        check("GPOS700 MINI", DeviceSupported.GPOS700_MINI, DeviceVendor.GERTEC);
        check("TSG800", DeviceSupported.TSG800, DeviceVendor.GERTEC);
        // Two models can map to one device: G800 is read as TSG800.
        check("G800", DeviceSupported.TSG800, DeviceVendor.GERTEC);
        check("P2-B", DeviceSupported.P2_B, DeviceVendor.SUNMI);
        // Surrounding spaces are ignored, and so is case, as gpos700x shows.
        check(" P200 ", DeviceSupported.P200, DeviceVendor.VERIFONE);
    }

    @Test
    public void anyOtherModelIsAndroidAndNoModelIsNone()
    {
        check("Pixel 7", DeviceSupported.ANDROID, DeviceVendor.NONE);
        // The whole model must match: GPOS7000 is not taken as GPOS700.
        check("GPOS7000", DeviceSupported.ANDROID, DeviceVendor.NONE);
        // Empty and null both count as no model.
        check("", DeviceSupported.NONE, DeviceVendor.NONE);
        check(null, DeviceSupported.NONE, DeviceVendor.NONE);
    }
}
