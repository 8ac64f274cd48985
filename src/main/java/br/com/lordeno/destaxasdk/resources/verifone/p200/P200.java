/*
 * Models the P200 device as a Resource that always reports itself available, has no printer, and
 * lazily creates one shared USB pinpad.
 */
package br.com.lordeno.destaxasdk.resources.verifone.p200;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.generic.USBPinpad.USBPinpad;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

public class P200 extends Resource {
    public USBPinpad pinPad;

    public P200(Context context) {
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
        return "P200 Resource";
    }

    @Override
    public Printer getPrinter() {
        return null;
    }

    @Override
    public PinPad getPinPad(Context context, String macPinPad) {
        if (this.pinPad == null) {
            // Built only on the first call and cached in the public field, so later calls return
            // that same instance and ignore their context, and macPinPad is never used.
            this.pinPad = new USBPinpad(context, "P200", 0x11ca, 0xaaaa);
        }
        return this.pinPad;
    }
}
