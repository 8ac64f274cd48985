/*
 * Supplies the Android device resources: it always reports itself available with a fixed name and
 * version, hands out a new printer object on each getPrinter call, and keeps a single pinpad that
 * is created on the first request.
 */
package br.com.lordeno.destaxasdk.resources.android;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

public class Android extends Resource {

    private AndroidPinpad androidPinpadInstance;

    public Android(Context aContext) {
        super(aContext);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public String getName() {
        return "Bluetooth Resource";
    }

    @Override
    public Printer getPrinter() {
        return new AndroidPrinter();
    }

    @Override
    public PinPad getPinPad(Context ao_context, String as_mac_pinpad) {
        // The pinpad is built only once, so later calls return that same instance even when they
        // pass a different context or MAC.
        if (null == androidPinpadInstance) {
            androidPinpadInstance = new AndroidPinpad(ao_context, as_mac_pinpad);
        }

        return androidPinpadInstance;
    }
}
