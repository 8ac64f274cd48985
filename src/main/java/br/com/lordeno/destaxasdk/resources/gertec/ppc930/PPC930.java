/*
 * Describes a USB-attached pinpad resource that always reports itself available, has no printer,
 * and hands out a single lazily created USBPinpad built from its fixed name and USB vendor and
 * product ids.
 */
package br.com.lordeno.destaxasdk.resources.gertec.ppc930;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.generic.USBPinpad.USBPinpad;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

import java.util.Objects;

public class PPC930 extends Resource {

    private final String pinpadName = "PPC930";
    private final int vendorId = 5971;
    private final int productId = 51458;
	private USBPinpad usbPinpad;

    public PPC930(Context context) {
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
		return pinpadName;
	}

	public int getVendorId() {
		return vendorId;
	}

	public int getProductId() {
		return productId;
	}

	@Override
	public Printer getPrinter() {
		return null;
	}

	@Override
	public PinPad getPinPad(Context ao_context, String as_mac_pinpad) {

		// The pinpad is created on the first call and reused afterwards, so the context passed to
		// later calls is ignored and the MAC argument is never used.
		if (usbPinpad == null) {
			usbPinpad = new USBPinpad(ao_context, pinpadName, vendorId, productId);
		}

		return usbPinpad;
	}

}
