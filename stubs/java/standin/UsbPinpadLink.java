// Stand-in for a USB pinpad's bulk endpoints (not ours): what a PPC930, Lane/3000, IPP320 or P200 on the USB port answers, run by standin.AbecsPinpadDevice.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

/**
 * One USB connection to the pinpad. A bulk OUT transfer hands the host's bytes to the device; a
 * bulk IN transfer gives the device's next reply (06, 15, 04 or a response frame), waiting up to
 * the transfer's timeout, and -1 when none came, as a real bulk read that times out. A reply
 * longer than the host's buffer is handed out over several reads.
 */
public class UsbPinpadLink
{
    /** The pinpad's own screen: nobody at the host sees it. */
    private final AbecsPinpadDevice mDevice = new AbecsPinpadDevice(new AbecsPinpadDevice.Display()
    {
        @Override
        public void showText(String aText)
        {
        }

        @Override
        public void showPinEntry(String aMessage, int aDigits)
        {
        }
    });
    private byte[] mPending = new byte[0];

    public int bulkTransfer(UsbEndpoint aEndpoint, byte[] aBuffer, int aOffset, int aLength, int aTimeout)
    {
        if (aEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
        {
            mDevice.write(Arrays.copyOfRange(aBuffer, aOffset, aOffset + aLength));
            // Writes here never fail and ignore the timeout, always reporting the full length,
            // whereas Android's bulkTransfer returns a negative value when a transfer fails.
            return aLength;
        }
        if (mPending.length == 0)
            mPending = mDevice.read(aTimeout);
        if (mPending.length == 0)
            return -1;
        int length = Math.min(aLength, mPending.length);
        System.arraycopy(mPending, 0, aBuffer, aOffset, length);
        mPending = Arrays.copyOfRange(mPending, length, mPending.length);
        return length;
    }
}
