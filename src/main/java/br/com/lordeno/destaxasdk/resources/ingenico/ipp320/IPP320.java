/*
 * Describes an IPP320 pinpad attached over USB as a Resource that always reports itself available,
 * has no printer, and hands out one USBPinpad built from the model name and two fixed numbers.
 */
package br.com.lordeno.destaxasdk.resources.ingenico.ipp320;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.generic.USBPinpad.USBPinpad;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

public class IPP320 extends Resource
{

    private USBPinpad ipp320PinpadInstance;

    public IPP320(Context ao_context) {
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
        return "IPP320 Resource";
    }

    @Override
    public Printer getPrinter()
    {
        return null;
    }

    @Override
    public PinPad getPinPad(Context ao_context, String as_mac_pinpad)
    {

        // Created on the first call only, so every later call returns the same instance and keeps
        // the context passed on that first call.
        if (ipp320PinpadInstance == null) {
            ipp320PinpadInstance = new USBPinpad(ao_context, "IPP320", 1947, 40);
        }

        return ipp320PinpadInstance;
    }
}
