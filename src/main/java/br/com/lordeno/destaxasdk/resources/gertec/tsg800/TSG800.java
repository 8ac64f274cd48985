/*
 * Describes a device resource that pairs a Bluetooth-named InnerPrinter with an AndroidPinpad and
 * always reports itself available.
 */
package br.com.lordeno.destaxasdk.resources.gertec.tsg800;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.android.AndroidPinpad;
import br.com.lordeno.destaxasdk.resources.generic.InnerPrinter.InnerPrinter;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

public class TSG800 extends Resource {

    private AndroidPinpad androidPinpadInstance;

    public TSG800(Context context) {
        super(context);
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
        return "TSG800 Resource";
    }

    @Override
    public Printer getPrinter() {
        // A new InnerPrinter is built on every call, unlike the pinpad, using the context held by
        // the Resource base class.
        return new InnerPrinter(context, "BLUETOOTHPRINTER", "TSG800 Printer", true);
    }

    @Override
    public PinPad getPinPad(Context ao_context, String as_mac_pinpad) {
        // Created once from the first call's context and MAC; later calls return that same
        // instance even when they pass a different MAC.
        if (androidPinpadInstance == null) {
            androidPinpadInstance = new AndroidPinpad(ao_context, as_mac_pinpad);
        }

        return androidPinpadInstance;
    }

}
