/*
 * Runs a debit sale on a "Pixel 7" host whose pinpad is a PPC930 on the USB port. setUp builds a
 * UsbDevice with the PPC930's vendor and product ids and one CDC data interface holding a bulk IN
 * and a bulk OUT endpoint, and registers it with the shadow UsbManager without permission.
 * ShadowPinpadConnection passes bulk transfers to UsbPinpadLink so the SDK's commands reach
 * AbecsPinpadDevice. answerPermissionRequest plays the system's reply to the SDK's permission
 * request; the tests then cover a sale, a refusal, an open before any reply, and a cable pulled
 * mid-sale.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.HashMap;

import br.com.lordeno.destaxasdk.resources.gertec.ppc930.PPC930;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import standin.AbecsPinpadDevice;
import standin.PaymentRecord;
import standin.PaymentServer;
import standin.UsbPinpadLink;

/**
 * A phone with a PPC930 on its USB port: the system's permission answer, then a debit sale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LordenoSDKUsbPinpadTest.ShadowPinpadConnection.class)
public class LordenoSDKUsbPinpadTest
{
    /** Robolectric's own shadow writes every bulk transfer, IN too, into one outgoing pipe. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPinpadConnection extends ShadowUsbDeviceConnection
    {
        /** Set when the test pulls the cable: every transfer then fails. */
        static volatile boolean unplugged;
        /**
         * Set by close() and read by the unplug test; volatile because the SDK and the test run on
         * different threads.
         */
        static volatile boolean closed;
        /**
         * Each connection object gets its own link.
         */
        private final UsbPinpadLink link = new UsbPinpadLink();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
        {
            // When unplugged, every transfer, in either direction, gives -1; otherwise the link is
            // called with offset 0.
            return unplugged ? -1 : link.bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close()
        {
            // close only records the call; it does not call the superclass.
            closed = true;
        }
    }

    private PaymentServer server;
    private RecordingListener listener;
    private Activity activity;
    private UsbManager usbManager;
    private UsbDevice device;
    private LordenoSDK sdk;

    @Before
    public void setUp() throws Exception
    {
        server = new PaymentServer();
        server.start();
        AbecsPinpadDevice.reset();
        // Both flags are static and outlive a test, so they are reset here.
        ShadowPinpadConnection.unplugged = false;
        ShadowPinpadConnection.closed = false;
        activity = TestHost.on("Pixel 7");
        listener = new RecordingListener();

        PPC930 ppc930 = new PPC930(activity);
        // Address 0x81 has the USB IN direction bit set and 0x02 has it clear; both are bulk
        // endpoints of 64 bytes.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "ABECS", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "pinpad", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { data });
        // Vendor and product ids come from PPC930 itself, so they match whatever ids the SDK looks
        // for.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", ppc930.getVendorId(), ppc930.getProductId(),
                0, 0, 0, "Gertec", "PPC930", "1.00", new UsbConfiguration[] { configuration }, "",
                false, false, false, false, false).build(new IUsbSerialReader.Stub()
                {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "PPC930000001";
                    }
                });
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Added without permission, so the SDK has to ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);

        sdk = new LordenoSDK(activity, listener, activity);
        // By the end of setUp the SDK must already have created its permission PendingIntent,
        // which answerPermissionRequest looks up.
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** The system's answer to the SDK's request: its PendingIntent sent back, filled in. */
    private void answerPermissionRequest(boolean granted) throws Exception
    {
        // With FLAG_NO_CREATE this only finds an existing PendingIntent with this action, package
        // and request code 0, and gives null otherwise.
        PendingIntent request = PendingIntent.getBroadcast(activity.getApplicationContext(), 0,
                new Intent("br.com.lordeno.destaxasdk.USB_PERMISSION").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull("no permission request", request);
        // The manager's permission state changes before the broadcast, so it agrees with the extra
        // the SDK receives.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
        // send fills the device and the granted flag into the SDK's intent.
        request.send(activity, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The receiver runs on the main looper, so it is idled before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debitSaleThroughTheUsbPinpad() throws Exception
    {
        answerPermissionRequest(true);
        AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

        sdk.pay(25.90, "debito", 1, false);

        assertTrue(listener.events.toString(), listener.awaitFinish(60));
        assertTrue(listener.events.toString(), listener.has("onEnd"));
        HashMap<String, String> result = listener.lastResult();
        PaymentRecord record = server.getLastRecord();
        assertEquals("25.90", record.getAmount());
        assertEquals(record.getNsuText(), result.get("transacao_nsu"));
        assertTrue(result.toString(), result.get("transacao_cartao_numero").endsWith("0012"));
        // OPN must be the first command the pinpad receives.
        assertEquals("OPN", AbecsPinpadDevice.receivedCommands().get(0));
        assertTrue(AbecsPinpadDevice.receivedCommands().toString(), AbecsPinpadDevice.receivedCommands().contains("GCR"));
    }

    @Test
    public void refusedPermissionAbortsWithMinus19() throws Exception
    {
        answerPermissionRequest(false);

        sdk.pay(25.90, "debito", 1, false);

        assertTrue(listener.events.toString(), listener.awaitFinish(30));
        // A refused permission aborts the sale with -19.
        assertTrue(listener.events.toString(), listener.has("onAbort -19"));
    }

    @Test
    public void openBeforeThePermissionAnswerIsRefused() throws Exception
    {
        // A pinpad taken from PPC930 before any permission answer.
        PinPad pinpad = new PPC930(activity).getPinPad(activity, null);

        // open gives the same -19 as a refusal.
        assertEquals(-19, pinpad.open(activity));
    }

    @Test
    public void unpluggingThePinpadDuringASaleClosesTheConnection() throws Exception
    {
        answerPermissionRequest(true);
        sdk.pay(25.90, "debito", 1, false);
        // Polls up to 30 seconds for the sale to reach GCR.
        long end = System.currentTimeMillis() + 30000;
        while (!AbecsPinpadDevice.receivedCommands().contains("GCR") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(AbecsPinpadDevice.receivedCommands().toString(), AbecsPinpadDevice.receivedCommands().contains("GCR"));

        // Transfers fail first, then the device leaves the manager and the detach broadcast is
        // sent, as with a pulled cable.
        ShadowPinpadConnection.unplugged = true;
        shadowOf(usbManager).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper runs the SDK's detach receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The detach must close the USB connection.
        assertTrue(ShadowPinpadConnection.closed);
        // The sale does not end by itself after the detach; cancelProcessing ends it.
        sdk.cancelProcessing();
        assertTrue(listener.events.toString(), listener.awaitFinish(30));
    }
}
