/*
 * Checks LordenoSDK.getPairedPinpad in the three adapter states that ShadowBluetoothAdapter can
 * set. It also checks the Android ID, its hash and the Wi-Fi MAC that an SDK built on a GPOS700
 * host reports. The first test changes static shadow state step by step: an unsupported adapter
 * gives null, a disabled one gives a single DISABLED=YES entry, and an enabled one gives a map
 * from MAC to name.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Bluetooth pinpads a host app can pick from, and the device identity the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LordenoSDKBluetoothTest
{
    @Test
    public void pairedPinpadsAreNullWithoutAdapterDisabledWhenOffAndByMacWhenOn()
    {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNull(LordenoSDK.getPairedPinpad());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals(Map.of("DISABLED", "YES"), LordenoSDK.getPairedPinpad());

        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        // Four bonded devices, but only the first two appear in the expected map, so
        // getPairedPinpad drops the other two names.
        String[][] devices = {
                {"00:11:22:33:44:55", "MP15-0012345"},
                {"00:11:22:33:44:66", "PAX D180"},
                {"00:11:22:33:44:77", "Fone JBL"},
                {"00:11:22:33:44:88", "Gertec mp15"},
        };
        for (String[] device : devices)
        {
            BluetoothDevice bt = adapter.getRemoteDevice(device[0]);
            shadowOf(bt).setName(device[1]);
            bonded.add(bt);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        assertEquals(Map.of("00:11:22:33:44:55", "MP15-0012345", "00:11:22:33:44:66", "PAX D180"),
                LordenoSDK.getPairedPinpad());
    }

    @Test
    public void androidIdItsHashAndTheWifiMac() throws Exception
    {
        // A GPOS700: on a plain phone with no USB pinpad the SDK can't be built (AndroidPinpad's
        // UUID is a hidden value).
        Activity activity = TestHost.on("GPOS700");
        LordenoSDK sdk = new LordenoSDK(activity, new RecordingListener(), activity);

        // The fixed ID comes from the GPOS700 test host, which is what lets the hash below be
        // asserted exactly.
        assertEquals("5f2b9c1e7a3d4e60", sdk.getAndroidId());
        // The first 6 bytes of MD5("5f2b9c1e7a3d4e60").
        assertEquals("95:19:63:FC:AC:BF", sdk.getAndroidIdHash());
        String mac = sdk.getMacWiFi();
        // The MAC must be six upper-case hex pairs separated by colons, whatever interface the JVM
        // has.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // With no wlan0 interface on the machine, the SDK must report the fallback
        // 02:00:00:00:00:00.
        if (NetworkInterface.getByName("wlan0") == null)
            assertEquals("02:00:00:00:00:00", mac);
    }
}
