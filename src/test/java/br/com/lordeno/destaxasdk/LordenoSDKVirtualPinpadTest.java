/*
 * Exercises the GPOS700 virtual pinpad: thirteen host buttons enter the PIN, MediaPlayers click on
 * keys and beep on contactless reads, and GPOS700Pinpad still answers a cancel when its abort
 * fails. setUp registers the three raw sounds with ShadowMediaPlayer so the SDK's players can
 * prepare. The sale runs on SDK threads while clicks and player callbacks run on the main looper,
 * so idleUntil keeps idling that looper until a condition holds, and shows reads the latest pinpad
 * message from the listener's events.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.gertec.ppcomp.PPComp;
import br.com.gertec.ppcomp.PPCompException;
import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700Pinpad;
import standin.AbecsPinpadDevice;
import standin.PaymentServer;

/**
 * The GPOS700's virtual pinpad: the host's buttons type the PIN, key and NFC sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class LordenoSDKVirtualPinpadTest
{
    private PaymentServer server;
    private RecordingListener listener;
    private Activity activity;
    private LordenoSDK sdk;

    @Before
    public void setUp() throws Exception
    {
        server = new PaymentServer();
        server.start();
        AbecsPinpadDevice.reset();
        activity = TestHost.on("GPOS700");
        // Each sound's resource URI is registered with a 200 ms duration and no preparation delay;
        // ShadowMediaPlayer rejects a data source it has no info for.
        for (int sound : new int[] { R.raw.klick_1, R.raw.nfc_beep_1_100, R.raw.nfc_beep_2_100 })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        listener = new RecordingListener();
        sdk = new LordenoSDK(activity, listener, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Runs the main looper until aCondition holds (at most 30 s). */
    private void idleUntil(String aWhat, BooleanSupplier aCondition) throws InterruptedException
    {
        // Fails after 30 seconds, naming the step and listing the events.
        long end = System.currentTimeMillis() + 30000;
        while (!aCondition.getAsBoolean())
        {
            assertTrue(aWhat + " " + listener.events, System.currentTimeMillis() < end);
            // Each round idles the main looper so posted clicks and player callbacks run, then
            // sleeps 10 ms for the SDK thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether the pinpad's last message shows aText. */
    private boolean shows(String aText)
    {
        // Scans backwards under the list's lock and answers from the newest onDisplayPinpadMessage
        // only; older messages never count.
        synchronized (listener.events)
        {
            for (int i = listener.events.size() - 1; i >= 0; i--)
                if (listener.events.get(i).startsWith("onDisplayPinpadMessage"))
                    return listener.events.get(i).contains(aText);
        }
        return false;
    }

    private static boolean started(MediaPlayer aPlayer)
    {
        return shadowOf(aPlayer).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void debitSaleTakesThePinFromTheHostsButtons() throws Exception
    {
        List<Button> keys = new ArrayList<>();
        // Thirteen buttons, in the order the comment below gives.
        for (int i = 0; i < 13; i++)
            keys.add(new Button(activity));
        // 1..9, 0, cancel, confirm, clear
        sdk.setPinPadKeyboard(keys.get(0), keys.get(1), keys.get(2), keys.get(3), keys.get(4), keys.get(5),
                keys.get(6), keys.get(7), keys.get(8), keys.get(9), keys.get(10), keys.get(11), keys.get(12), activity);
        // The server asks for a PIN, so the sale goes to the PIN prompt.
        server.setAskPin(true);
        AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

        sdk.pay(25.90, "debito", 1, false);

        idleUntil("PIN prompt", () -> shows("SENHA:"));
        assertTrue(listener.events.toString(), listener.has("onShowPinpad true"));
        // The key-click player is a static field of LordenoSDK and is prepared before any key is
        // pressed.
        MediaPlayer click = LordenoSDK.mPlayerPinpadKey;
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(click).getState());
        // The prompt holds key sounds back for half a second (GPOS700Pinpad.DSP_F_TXTNMASK).
        Thread.sleep(600);
        // 7, 3, 9, clear, 2, 5, 8, 1: the PIN is 2581
        int[] typed = { 6, 2, 8, 12, 1, 4, 7, 0 };
        // Counts digits shown; index 12, clear, resets the count to zero.
        int digits = 0;
        for (int key : typed)
        {
            // Pausing first makes started() report the sound of this press, not the last one.
            if (started(click))
                click.pause();
            keys.get(key).performClick();
            digits = key == 12 ? 0 : digits + 1;
            // After 6, 2, 8 the entry is "SENHA:*** "; after the clear it is "SENHA: "; after 1,
            // 4, 7, 0 it is "SENHA:**** ".
            String entry = "SENHA:" + "****".substring(0, digits) + " ";
            idleUntil("key " + key, () -> started(click) && shows(entry));
        }
        // Index 11 is confirm.
        keys.get(11).performClick();

        idleUntil("end", () -> listener.has("onEnd") || listener.has("onAbort"));
        assertTrue(listener.events.toString(), listener.has("onEnd"));
        // The virtual pinpad is hidden just before the last event.
        assertEquals("onShowPinpad false", listener.events.get(listener.events.size() - 2));
        assertEquals("TRANSACAO AUTORIZADA", listener.lastResult().get("mensagem"));
        String pinBlock = server.getLastRecord().getPinBlock();
        // The server must receive a pin block of 16 uppercase hexadecimal characters.
        assertTrue(pinBlock, pinBlock != null && pinBlock.matches("[0-9A-F]{16}"));
    }

    @Test
    public void contactlessReadPlaysTheChosenNfcBeep() throws Exception
    {
        // Both beep players are static fields of LordenoSDK.
        MediaPlayer[] beeps = { LordenoSDK.mPlayerBeepNFC_1, LordenoSDK.mPlayerBeepNFC_2 };
        // Both players are paused before each round; choice 1 starts only the first beep, 2 only
        // the second, 0 neither.
        for (int choice : new int[] { 2, 1, 0 })
        {
            for (MediaPlayer beep : beeps)
                if (started(beep))
                    beep.pause();
            sdk.ligarBeepNFC(choice);
            AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.CONTACTLESS);

            sdk.pay(10.00, "debito", 1, false);

            idleUntil("end", () -> listener.has("onEnd") || listener.has("onAbort"));
            assertTrue(listener.events.toString(), listener.has("onEnd"));
            assertEquals("SEM CONTATO", server.getLastRecord().getEntryMode());
            assertEquals("choice " + choice, choice == 1, started(beeps[0]));
            assertEquals("choice " + choice, choice == 2, started(beeps[1]));
            // Cleared so the next round's onEnd check sees only its own sale.
            listener.events.clear();
        }
    }

    @Test
    public void aCancelWhoseAbortFailsIsStillAnsweredWithEot() throws Exception
    {
        GPOS700Pinpad pinpad = new GPOS700Pinpad(activity);
        // Puts in a PPComp whose PP_Abort always throws, in place of the private mPPComp.
        ReflectionHelpers.setField(pinpad, "mPPComp", new PPComp(activity)
        {
            @Override
            public void PP_Abort() throws PPCompException
            {
                throw new PPCompException(10, "NADA A ABORTAR");
            }
        });

        // Sends the single byte 0x18 with the flag set, which makes the pinpad call PP_Abort.
        pinpad.send(new byte[] { 0x18 }, true);

        byte[] reply = new byte[16];
        // Despite the failed abort, receive gives one byte, 0x04.
        assertEquals(1, pinpad.receive(reply));
        assertEquals(0x04, reply[0]);
    }
}
