/*
 * Picks the hardware backend (printer and PIN-pad provider) for the device the SDK runs on. The
 * backend is resolved once in the constructor and held in resource for every later call. On
 * Gertec, Sunmi P2_B and Verifone P200 models it is built directly from the detected model. On a
 * model reported as NONE or ANDROID, it instead probes a fixed list of external PIN-pads and keeps
 * the first one that answers. If nothing is found, getPinPad tries again with the caller's MAC
 * address, while getPrinter just returns null.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.android.Android;
import br.com.lordeno.destaxasdk.resources.exception.PinPadException;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700;
import br.com.lordeno.destaxasdk.resources.gertec.ppc930.PPC930;
import br.com.lordeno.destaxasdk.resources.gertec.tsg800.TSG800;
import br.com.lordeno.destaxasdk.resources.ingenico.ipp320.IPP320;
import br.com.lordeno.destaxasdk.resources.ingenico.lane3000.Lane3000;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;
import br.com.lordeno.destaxasdk.resources.sunmi.p2_pro.P2Pro;
import br.com.lordeno.destaxasdk.resources.verifone.p200.P200;
import br.com.lordeno.destaxasdk.utils.CurrentDevice;
import br.com.lordeno.destaxasdk.utils.DeviceSupported;
import br.com.lordeno.destaxasdk.utils.DeviceVendor;
import br.com.gertec.gedi.GEDI;

import java.util.ArrayList;

class LordenoSDKResources {
    private Context io_context;
    /**
     * May be null after construction when no backend matched; getPinPad re-runs the selection
     * lazily, so it can become non-null later.
     */
    private Resource resource;

    public LordenoSDKResources(Context context) {
        io_context = context;
        // No MAC address exists yet at construction, so the external PIN-pad probe here runs with
        // null.
        resource = loadResources(null);
    }

    //region Auxiliary methods
    public static void loadLibs(Context aoContext) {
        // Fails fast before any vendor library is touched.
        if (aoContext == null) {
            throw new IllegalArgumentException(String.format("%s [%s] %s", "Mobile SDK", "loadSDK", "aoContext não pode ser null"));
        }

        DeviceSupported deviceSupported = CurrentDevice.getModel();
        if (deviceSupported.getVendor().equals(DeviceVendor.GERTEC)) {
            try {
                // A missing GEDI class surfaces as NoClassDefFoundError, which is only logged, so
                // loadLibs never fails because the Gertec library is absent.
                GEDI.init(aoContext);
            } catch (NoClassDefFoundError e) {
                Log.d("Mobile SDK", String.format("%s - loadSDK - %s", "Mobile SDK", e.getMessage()));
            }
        }

        // Only the P2_B model of the SUNMI vendor gets its keymap loaded; other Sunmi models do
        // nothing here.
        if (deviceSupported.getVendor().equals(DeviceVendor.SUNMI) && deviceSupported == DeviceSupported.P2_B) {
            P2Pro.loadKeymap(aoContext);
        }
    }

    /**
     * Checks run in sequence, and each matching branch overwrites resource. On Gertec, a model
     * whose enum name contains "GPOS" gets GPOS700, and TSG800 gets TSG800. If GEDI.init throws
     * NoClassDefFoundError, neither Gertec object is created and resource stays null.
     */
    private Resource loadResources(String as_mac_address) {
        Resource resource = null;

        DeviceSupported deviceSupported = CurrentDevice.getModel();
        if (deviceSupported.getVendor().equals(DeviceVendor.GERTEC)) {
            try {
                GEDI.init(io_context);
                if (deviceSupported.name().contains("GPOS"))
                    resource = new GPOS700(io_context.getApplicationContext());
                if (deviceSupported.equals(DeviceSupported.TSG800))
                    resource = new TSG800(io_context.getApplicationContext());
            } catch (NoClassDefFoundError e) {
                Log.d("Mobile SDK", String.format("%s - error on load GEDI - %s", "Mobile SDK", e.getMessage()));
            }
        }

        if (deviceSupported.getVendor().equals(DeviceVendor.SUNMI) && deviceSupported.equals(DeviceSupported.P2_B)) {
            resource = new P2Pro(io_context.getApplicationContext());
        }

        if (deviceSupported.getVendor().equals(DeviceVendor.VERIFONE) && deviceSupported.equals(DeviceSupported.P200)) {
            resource = new P200(io_context.getApplicationContext());
        }

        // For generic devices the order of this list is the probe priority: PPC930, Lane3000,
        // IPP320, then Android.
        if (deviceSupported.equals(DeviceSupported.NONE) || deviceSupported.equals(DeviceSupported.ANDROID)) {
            ArrayList<Resource> resources = new ArrayList<Resource>();

            resources.add(new PPC930(io_context.getApplicationContext()));
            resources.add(new Lane3000(io_context.getApplicationContext()));
            resources.add(new IPP320(io_context.getApplicationContext()));
            resources.add(new Android(io_context.getApplicationContext()));

            ArrayList<Resource> resourcesFound = new ArrayList<Resource>();
            for (Resource r : resources) {
                // Only candidates that report isAvailable are asked for a PIN-pad, which keeps the
                // more expensive getPinPad call off absent hardware.
                if (r.isAvailable()) resourcesFound.add(r);
            }

            for (Resource r : resourcesFound) {
                Log.d("Mobile SDK", String.format("Searching for PIN-pad => %s", r.getName()));
                PinPad pinpad = r.getPinPad(io_context, as_mac_address);
                // The Resource is returned, not the PinPad, so callers call getPinPad again on it.
                // When no candidate answers, the loop ends and resource, still null for these
                // models, is returned.
                if (pinpad != null && pinpad.isResourceAvailable()) return r;
            }
        }

        return resource;
    }
    //endregion

    public Printer getPrinter() throws PrinterException {
        // Without a backend the printer is null rather than an exception.
        return (resource != null) ? resource.getPrinter() : null;
    }

    public PinPad getPinPad(String as_mac_address) throws PinPadException {
        if (resource == null) {
            // Lets a later call with a real MAC address find an external PIN-pad that the
            // constructor's null-address probe missed.
            resource = loadResources(as_mac_address);
        }

        return (resource != null) ? resource.getPinPad(io_context, as_mac_address) : null;
    }
}
