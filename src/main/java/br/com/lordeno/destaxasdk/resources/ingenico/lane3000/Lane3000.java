/*
 * Describes a Lane/3000 pinpad attached over USB as a Resource that always reports itself
 * available, offers no printer, and lazily builds a single USBPinpad from the model name and two
 * fixed numbers.
 */
package br.com.lordeno.destaxasdk.resources.ingenico.lane3000;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.generic.USBPinpad.USBPinpad;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

public class Lane3000 extends Resource
{

    private USBPinpad lane3000PinpadInstance;

    public Lane3000(Context ao_context) {
        super(ao_context);
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public String getVersion()
    {
        return "0.0.0";
    }

    @Override
    public String getName()
    {
        return "Lane/3000 Resource";
    }

    @Override
    public Printer getPrinter()
    {
        return null;
    }

    @Override
    public PinPad getPinPad(Context ao_context, String as_mac_pinpad)
    {

        // Built only while the field is null, so later calls reuse this instance and their own
        // context and address arguments have no effect on it.
        if (lane3000PinpadInstance == null) {
            lane3000PinpadInstance = new USBPinpad(ao_context, "Lane/3000", 2816, 132);
        }

        return lane3000PinpadInstance;
    }
}
