/*
 * Drives a pinpad attached over USB, found by vendor and product id. The constructor looks the
 * device up and asks the user for USB permission. The answer arrives later in a broadcast
 * receiver, which records the bulk IN and OUT endpoints and sets the permission flag that open,
 * available, send and receive all check. After open claims the interface and sends OPN, send
 * writes raw bytes and available polls the IN endpoint, queueing each non-empty read as one chunk
 * that receive hands out oldest first. close, called directly or on detach, sends a CLO message
 * and releases the connection and the receiver.
 */
package br.com.lordeno.destaxasdk.resources.generic.USBPinpad;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class USBPinpad extends PinPad {

    /**
     * Private broadcast action used both to build the permission PendingIntent and to match the
     * permission answer inside the receiver.
     */
    private static final String ACTION_USB_PERMISSION = "br.com.lordeno.destaxasdk.USB_PERMISSION";
    /**
     * Write timeout in milliseconds passed to bulkTransfer for every OUT transfer: OPN, CLO and
     * send.
     */
    final int TIMEOUT_SEND_PPC = 2000;
    /**
     * Read timeout in milliseconds for each IN bulkTransfer, so one available() poll returns
     * within about 50 ms when the pinpad has nothing to send.
     */
    final int TIMEOUT_RECV_PPC = 50;
    protected Context mContext;
    protected String pinpadName;
    protected int vendorId;
    protected int productId;
    /**
     * Stays false until the first send whose bulkTransfer returns zero or more; until then
     * available() reads but drops what it gets. Nothing in this class sets it back to false.
     */
    private boolean mCanReceive = false;
    private UsbManager mUsbManager;
    /**
     * FIFO of received chunks: available() appends one copy per non-empty read and receive()
     * removes index 0, so each entry holds the bytes of exactly one USB transfer.
     */
    private final List<byte[]> mPinpadFilaRecepcao = new ArrayList<>();
    private BroadcastReceiver mUsbReceiver;
    private UsbDevice mUSBPinpadDevice = null;
    private UsbInterface mUsbInterface = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbEndpoint mEndpointRead = null;
    private UsbEndpoint mEndpointWrite = null;
    /**
     * Set only by the permission broadcast. While it is false, open returns -19, available and
     * send only log, and receive returns 0.
     */
    private boolean mPermissionGranted = false;

    public USBPinpad(Context aContext, String aPinpadName, int aVendorId, int aProductId) {
        this.mContext = aContext;
        this.pinpadName = aPinpadName;
        this.vendorId = aVendorId;
        this.productId = aProductId;
        // Device lookup and the permission request happen once, here, so a pinpad plugged in after
        // construction is not found by this instance.
        this.initUsbPinPad();
    }

    /**
     * Takes the first attached device whose vendor and product ids both match. If none matches, no
     * receiver is registered and no permission is asked, so isResourceAvailable() stays false and
     * open() returns -19.
     */
    private void initUsbPinPad() {
        Log.d("Mobile SDK", "Request permission from white list device");
        this.mUsbManager = (UsbManager) this.mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = this.mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == this.vendorId && device.getProductId() == this.productId) {
                this.mUSBPinpadDevice = device;
                break;
            }
        }

        if (Objects.nonNull(this.mUSBPinpadDevice)) {
            this.configBroadcastReceiver();
            if (Objects.nonNull(this.mUsbReceiver)) {
                Log.d("Mobile SDK", String.format("%s localized, requesting permission...", this.mUSBPinpadDevice.getDeviceName()));
                // FLAG_MUTABLE lets the system fill EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED into
                // the intent it sends back; the intent names this app's package, so no other app
                // can receive it.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this.mContext.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(this.mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
                // The same receiver takes the permission answer and the detach event.
                IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
                usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED
                // keeps broadcasts from other apps out of this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.mContext.registerReceiver(this.mUsbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.mContext.registerReceiver(this.mUsbReceiver, usbFilter);
                }
                // requestPermission returns at once and the grant or denial arrives later as the
                // ACTION_USB_PERMISSION broadcast, so mPermissionGranted is still false when the
                // constructor returns and an open() before the answer returns -19.
                this.mUsbManager.requestPermission(this.mUSBPinpadDevice, permissionIntent);
            }
        }
    }

    /**
     * Every intent goes to both handlers; each one ignores actions other than its own, so their
     * call order does not matter.
     */
    private void configBroadcastReceiver() {
        this.mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("Mobile SDK", String.format("BroadcastReceiver fired by action => %s", action));
                onDeviceUsbPermission(action, intent);
                onDeviceDetached(action, intent);
            }
        };
    }

    /**
     * On a grant, reads the device from the intent extras and picks its endpoints; on a denial it
     * only logs, leaving mPermissionGranted false, and this class asks no second time.
     */
    private void onDeviceUsbPermission(final String action, final Intent intent) {
        if (action != null && action.equals(ACTION_USB_PERMISSION)) {
            synchronized (this) {
                UsbDevice device = null;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13 added the typed getParcelable overload; older releases use
                        // the untyped getParcelableExtra.
                        device = Objects.requireNonNull(intent.getExtras()).getParcelable(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    if (device == null) {
                        Log.d("Mobile SDK", "Usb device not localized");
                        return;
                    }
                    // Endpoints are cleared first so a later grant does not keep endpoints from an
                    // earlier scan.
                    this.mEndpointRead = null;
                    this.mEndpointWrite = null;
                    // Every interface is walked and later matches overwrite earlier ones:
                    // mUsbInterface ends as the last interface and each endpoint as the last bulk
                    // one of its direction. For a device with interfaces 0 and 1, both having bulk
                    // IN and OUT, open() claims interface 1 and uses its endpoints.
                    for (int j = 0; j < device.getInterfaceCount(); j++) {
                        mUsbInterface = device.getInterface(j);
                        for (int i = 0; i < this.mUsbInterface.getEndpointCount(); i++) {
                            UsbEndpoint tmpEndpoint = this.mUsbInterface.getEndpoint(i);
                            // Interrupt and control endpoints are skipped; open, available, send
                            // and close use only bulk transfers.
                            if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    this.mEndpointRead = tmpEndpoint;
                                } else if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    this.mEndpointWrite = tmpEndpoint;
                                }
                            }
                        }
                    }
                    Log.d("Mobile SDK", "permission granted for device " + device.getDeviceName());
                    // The flag is set even when no bulk IN or OUT endpoint was found, in which
                    // case that endpoint field stays null.
                    this.mPermissionGranted = true;
                    if (this.mEndpointRead != null) {
                        Log.d("Mobile SDK", "mEndPointRead=" + this.mEndpointRead.toString());
                    }
                    if (this.mEndpointWrite != null) {
                        Log.d("Mobile SDK", "mEndPointWrite=" + this.mEndpointWrite.toString());
                    }
                } else {
                    Log.d("Mobile SDK", "permission denied for device");
                }
            }
        }
    }

    /**
     * A detach event for this pinpad triggers close() with an empty message, which is padded to 32
     * spaces; other devices' detach events are ignored. close() logs its own failures instead of
     * throwing.
     */
    private void onDeviceDetached(String action, final Intent intent) {
        try {
            if (action != null) {
                if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    UsbDevice device;
                    // getExtras() is checked before the typed Android 13 call; with no extras, or
                    // on older releases, getParcelableExtra is used.
                    if (Objects.nonNull(intent.getExtras()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    if (Objects.nonNull(device) && device.equals(this.mUSBPinpadDevice)) {
                        this.close("");
                        Log.d("Mobile SDK", String.format("%s desconectado", device.getDeviceName()));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void beep() {
    }

    @Override
    public boolean isResourceAvailable() {
        // Only tells whether a matching device was attached at construction; permission and an
        // open connection are separate states checked by hasPermission() and open().
        boolean isAvailable = Objects.nonNull(this.mUSBPinpadDevice);
        Log.d("Mobile SDK", String.format("Resource available? %s", isAvailable ? "true" : "false"));
        return isAvailable;
    }

    /**
     * Returns 0 on success, or -19 when no device was found, permission has not been granted yet
     * or claimInterface fails. OPN is sent, then one read collects the reply; neither transfer
     * result is checked.
     */
    @Override
    public int open(Context aContext) {
        Log.d("Mobile SDK", String.format("start open pinpad: %s", this.pinpadName));
        if (!this.isResourceAvailable() || !this.hasPermission()) {
            return -19;
        }
        this.mUsbDeviceConnection = mUsbManager.openDevice(this.mUSBPinpadDevice);
        // force=true asks Android to detach any kernel driver bound to the interface before
        // claiming it.
        if (!this.mUsbDeviceConnection.claimInterface(this.mUsbInterface, true)) {
            Log.d("Mobile SDK", String.format("%s claimInterface failed", this.pinpadName));
            // Closing and nulling the connection on failure makes available() and send() treat the
            // pinpad as not open and makes close() do nothing.
            this.mUsbDeviceConnection.close();
            this.mUsbDeviceConnection = null;
            return -19;
        }
        // Framing of the OPN command is done entirely by Support.buildPinpadMessage.
        byte[] mBufferOpen = Support.buildPinpadMessage("OPN");
        this.mUsbDeviceConnection.bulkTransfer(this.mEndpointWrite, mBufferOpen, mBufferOpen.length, TIMEOUT_SEND_PPC);
        byte[] mBufferRead = new byte[10 * 1024];
        // The reply to OPN is read into a local buffer and discarded, so it never reaches the
        // receive queue.
        this.mUsbDeviceConnection.bulkTransfer(this.mEndpointRead, mBufferRead, mBufferRead.length, TIMEOUT_RECV_PPC);
        return 0;
    }

    @Override
    public void setKeyboard(Button ao_button_1, Button ao_button_2, Button ao_button_3, Button ao_button_4, Button ao_button_5, Button ao_button_6, Button ao_button_7, Button ao_button_8, Button ao_button_9, Button ao_button_0, Button ao_button_cancel, Button ao_button_confirm, Button ao_button_clear, Activity ao_activity) {
    }
    
    /**
     * Builds "CLO032" followed by the message in exactly 32 characters. The interface is released,
     * the connection closed and the receiver unregistered even when the write fails, as after a
     * detach.
     */
    @Override
    public void close(String aMensagemPinpad) throws IOException {
        try {
            Log.d("Mobile SDK", String.format("try %s close pinpad and with message: %s", this.pinpadName, aMensagemPinpad));
            // Both must be set: without a connection from a successful open() nothing is sent and
            // the receiver stays registered.
            if (Objects.nonNull(this.mUsbReceiver) && Objects.nonNull(this.mUsbDeviceConnection)) {

                // %-32.32s left-aligns, pads and cuts the text to 32 characters: "APROVADO"
                // becomes those 8 letters plus 24 spaces, and a 40-character text keeps only its
                // first 32.
                byte[] mBufferClose = Support.buildPinpadMessage(String.format("CLO032%-32.32s", aMensagemPinpad));
                int response = this.mUsbDeviceConnection.bulkTransfer(this.mEndpointWrite, mBufferClose, mBufferClose.length, TIMEOUT_SEND_PPC);
                // The 100 ms pause runs only after a write that did not fail, so the connection
                // stays up briefly after the CLO is handed to USB.
                if (response >= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("Mobile SDK", String.format("error on sleep thread to close pinpad: %s, reason: %s", this.pinpadName, e.getMessage()), e);
                    }
                }
                this.mUsbDeviceConnection.releaseInterface(this.mUsbInterface);
                this.mUsbDeviceConnection.close();
                // Unregistering here also ends detach handling for this instance.
                mContext.unregisterReceiver(this.mUsbReceiver);
            }
        } catch (Exception e) {
            Log.e("Mobile SDK", String.format("close %s failed, reason: %s", this.pinpadName, e.getMessage()), e);
        }
    }

    @Override
    public int available() throws IOException {
        if (Objects.nonNull(this.mUsbDeviceConnection) && this.hasPermission()) {
            Log.d("Mobile SDK", String.format("Pinpad available %s", this.pinpadName));
            // Each call does at most one read of up to 10 KiB with the 50 ms timeout, and returns
            // the number of queued chunks, not bytes. Example: after a send, a poll that reads 37
            // bytes into an empty queue appends one 37-byte chunk and returns 1.
            byte[] mBufferRead = new byte[10 * 1024];
            int mBytesTransfered = this.mUsbDeviceConnection.bulkTransfer(this.mEndpointRead, mBufferRead, mBufferRead.length, TIMEOUT_RECV_PPC); // 50
            // Zero or negative results, such as a timeout or an error, queue nothing, and positive
            // reads before the first successful send are dropped.
            if (mBytesTransfered > 0 && this.mCanReceive) {
                byte[] toQueue = Arrays.copyOfRange(mBufferRead, 0, mBytesTransfered);
                this.mPinpadFilaRecepcao.add(toQueue);
            }
        } else {
            Log.d("Mobile SDK", "Pinpad not available");
        }
        // Returned even when the device is not open, so chunks queued earlier still count.
        return this.mPinpadFilaRecepcao.size();
    }

    @Override
    public int receive(byte[] aBufferRecepcao) throws IOException {
        int mSizeReceived = 0;
        // Copies the oldest chunk to the start of aBufferRecepcao and returns its length; the
        // buffer must hold that many bytes, up to 10240, or the copy throws
        // ArrayIndexOutOfBoundsException. Returns 0 when the queue is empty, or when permission is
        // missing, in which case the chunk stays queued.
        if (!this.mPinpadFilaRecepcao.isEmpty()) {
            if (this.hasPermission()) {
                byte[] b = this.mPinpadFilaRecepcao.remove(0);
                for (; mSizeReceived < b.length; mSizeReceived++) {
                    aBufferRecepcao[mSizeReceived] = b[mSizeReceived];
                }
            }
        }
        return mSizeReceived;
    }

    @Override
    public void send(byte[] aBytes, boolean aFlush) throws IOException {
        if (Objects.nonNull(this.mUsbDeviceConnection) && this.hasPermission()) {
            int mBytesTransfered = this.mUsbDeviceConnection.bulkTransfer(this.mEndpointWrite, aBytes, aBytes.length, TIMEOUT_SEND_PPC); // 2000
            if (mBytesTransfered < 0) {
                Log.d("Mobile SDK", String.format("Error on send to Pinpad USB %s failed", this.pinpadName));
            } else {
                Log.d("Mobile SDK", String.format("Success on send to Pinpad USB %s failed", this.pinpadName));
                // Any non-negative result, including 0 bytes written, counts as success and lets
                // available() queue replies from now on.
                this.mCanReceive = true;
            }
        } else {
            Log.d("Mobile SDK", "USB connection is null or no permission granted on send to Pinpad USB");
        }
    }

    @Override
    public String getMacAddress() {
        return null;
    }

    @Override
    public String getModel() {
        return String.format("%s Pinpad", this.pinpadName);
    }

    @Override
    public boolean hasPermission() {
        // Reflects only the last answer recorded by the receiver; UsbManager is not asked again.
        return this.mPermissionGranted;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void setPinpadListener(LordenoSDKPinpadVirtualListener aPinpadListener){

    }

}
