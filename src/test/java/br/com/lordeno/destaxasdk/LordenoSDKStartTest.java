/*
 * Checks what a newly built LordenoSDK reports on a host that TestHost sets up with the model
 * "GPOS700", and how configure either passes the server address and pinpad on to the SDK's
 * transaction object or rejects its arguments. Each test builds its own SDK and reads the
 * callbacks that RecordingListener collects as strings. A rejected configure shows up two ways: an
 * IllegalArgumentException thrown to the caller, and an "onAbort -100" event in the listener.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700Pinpad;

/**
 * The SDK built by a host Activity on a GPOS700 (the device libraries are the stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class LordenoSDKStartTest
{
    private Activity activity;
    private RecordingListener listener;

    @Before
    public void setUp()
    {
        // setUp runs before every test, so each test gets its own host Activity and an empty event
        // list.
        activity = TestHost.on("GPOS700");
        listener = new RecordingListener();
    }

    @Test
    public void startsOnGpos700WithItsPinpadAndPrinter()
    {
        // The Activity fills both the first and the third constructor argument.
        LordenoSDK sdk = new LordenoSDK(activity, listener, activity);

        assertEquals("GPOS700 Pinpad", sdk.getPinPadModel());
        // A null argument still answers true here.
        assertTrue(sdk.hasPinPad(null));
        assertTrue(sdk.hasPrinter());
        assertEquals("GPOS700 Printer", sdk.getPrinterModel());
        assertTrue(LordenoSDK.isSupported(activity));
        assertEquals("150001", sdk.getVersion());
    }

    @Test
    public void configureHandsTheServerAndPinpadToTheTransactionLayer()
    {
        LordenoSDK sdk = new LordenoSDK(activity, listener, activity);

        // The last argument, the one the bad-MAC case fills in, may be null and is accepted.
        sdk.configure("localhost", 60906, "1.0.0", "Loja Teste", "LOJA", null);

        // ReflectionHelpers reads private fields by name, so renaming mLordenoSDKTransactionIO,
        // mVSPagueHost, mVSPaguePort, mPinpad or mPinpadObject breaks this test rather than the
        // build.
        Object io = ReflectionHelpers.getField(sdk, "mLordenoSDKTransactionIO");
        assertEquals("localhost", ReflectionHelpers.getField(io, "mVSPagueHost"));
        assertEquals(60906, (int) ReflectionHelpers.<Integer>getField(io, "mVSPaguePort"));
        assertTrue(ReflectionHelpers.getField(io, "mPinpad") instanceof GPOS700Pinpad);
        // assertSame requires the very pinpad object the SDK holds, not a second instance of the
        // same class.
        assertSame(ReflectionHelpers.getField(sdk, "mPinpadObject"), ReflectionHelpers.getField(io, "mPinpad"));
        // A valid configure must emit no callback at all.
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void configureRejectsABadMacALowPortAndALongVersion()
    {
        LordenoSDK sdk = new LordenoSDK(activity, listener, activity);
        // Rows are host, port as text, version, MAC, with one bad field in each: a MAC of five
        // groups, port 1023 (60906 passes), and a version of 17 characters ("1.0.0" passes).
        String[][] cases = {
                {"localhost", "60906", "1.0.0", "00:11:22:33:44"},
                {"localhost", "1023", "1.0.0", null},
                {"localhost", "60906", "12345678901234567", null},
        };
        for (String[] c : cases)
        {
            // Clearing first makes the check below see only this row's events.
            listener.events.clear();
            try
            {
                sdk.configure(c[0], Integer.parseInt(c[1]), c[2], "Loja Teste", "LOJA", c[3]);
                // String.valueOf keeps the message from failing on a null MAC.
                fail("accepted " + String.join(",", String.valueOf(c[3]), c[1], c[2]));
            }
            catch (IllegalArgumentException expected)
            {
                assertTrue(listener.has("onAbort -100"));
            }
        }
        // None of the rejected calls may have gone on to finish with onEnd.
        assertFalse(listener.has("onEnd"));
    }
}
