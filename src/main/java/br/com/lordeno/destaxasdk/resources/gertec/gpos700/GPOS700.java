/*
 * Gertec GPOS700 resource, selected by Build.MODEL: on a supported model it loads the GEDI library
 * once and hands out a GEDI-based printer and a GPOS700Pinpad. isAvailable() caches the GEDI
 * instance, and getPrinter and getPinPad both call it first, so neither needs an earlier
 * isAvailable() call.
 */
package br.com.lordeno.destaxasdk.resources.gertec.gpos700;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;
import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.interfaces.IGEDI;

public class GPOS700 extends Resource {

    private IGEDI gediInstance;
    private PinPad pinPad;

    public GPOS700(Context context) {
        super(context);
    }

    @Override
    public boolean isAvailable() {

        // Once GEDI has loaded, later calls skip both the model check and the load.
        if (gediInstance != null) {
            return true;
        }

        // A missing GEDI class shows up as NoClassDefFoundError and is turned into "not available"
        // instead of a crash; on any other model no load is tried.
        try {
            if (isPinpadModel() || isMiniModel()) {
                gediInstance = GEDI.getInstance(context);
            }
        } catch (NoClassDefFoundError e) {
            Log.d("Mobile SDK", "GEDI " + e.getMessage());
            gediInstance = null;
        }
        return (gediInstance != null);
    }

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public String getName() {
        return "GPOS700 Resource";
    }

    /**
     * GPOS700 and GPOS700X get a printer. GPOS700 MINI passes isAvailable but getPrinter returns
     * null for it.
     */
    private boolean isPrinterModel() {
        return (Build.MODEL.equalsIgnoreCase("GPOS700") || Build.MODEL.equalsIgnoreCase("GPOS700X"));
    }

    private boolean isPinpadModel() {
        return Build.MODEL.equalsIgnoreCase("GPOS700") || Build.MODEL.equalsIgnoreCase("GPOS700X");
    }

    private boolean isMiniModel() {
        return Build.MODEL.equalsIgnoreCase("GPOS700 MINI");
    }

    @Override
    public Printer getPrinter() {
        Printer printer = null;

        if (isPrinterModel() && isAvailable()) {
            printer = new GPOS700Printer(context);
        }
        return printer;
    }

    @Override
    public PinPad getPinPad(Context ao_context, String as_mac_address) {

        if (isAvailable()) {
            // A new pinpad is built on each call and kept in the field; null is returned when it
            // reports itself unavailable.
            pinPad = new GPOS700Pinpad(ao_context);
            if (pinPad.isResourceAvailable()) {
                return pinPad;
            }
        }
        return null;
    }
}
