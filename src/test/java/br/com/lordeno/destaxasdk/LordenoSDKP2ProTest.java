package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import standin.AbecsPinpadDevice;
import standin.PaymentServer;

/**
 * LordenoSDK on a P2 Pro (Build.MODEL "P2-B"): the keymap copy and a debit sale through the
 * P2 Pro's pinpad library.
 */
@RunWith(RobolectricTestRunner.class)
public class LordenoSDKP2ProTest
{
    private PaymentServer server;
    private RecordingListener listener;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        server = new PaymentServer();
        server.start();
        AbecsPinpadDevice.reset();
        activity = TestHost.on("P2-B");
        listener = new RecordingListener();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void keymapIsCopiedOnceAndNeverRewritten() throws Exception
    {
        File keymap = new File(activity.getFilesDir(), "keymap.dat");
        new LordenoSDK(activity, listener, activity);

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream in = activity.getResources().openRawResource(R.raw.sunmi_keymap))
        {
            in.transferTo(raw);
        }
        assertEquals(raw.toString("UTF-8"), new String(Files.readAllBytes(keymap.toPath()), StandardCharsets.UTF_8));

        // "Once" is decided by the file being there: a second start keeps what it finds.
        Files.write(keymap.toPath(), "ENTER=E\n".getBytes(StandardCharsets.UTF_8));
        new LordenoSDK(activity, listener, activity);
        assertEquals("ENTER=E\n", new String(Files.readAllBytes(keymap.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void debitSaleReadsTheCardAndPinThroughTheP2ProPinpad() throws Exception
    {
        LordenoSDK sdk = new LordenoSDK(activity, listener, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
        server.setAskPin(true);
        AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        AbecsPinpadDevice.typePin("1234");

        sdk.pay(25.90, "debito", 1, false);

        assertTrue(listener.events.toString(), listener.awaitFinish(60));
        assertTrue(listener.events.toString(), listener.has("onEnd"));
        HashMap<String, String> result = listener.lastResult();
        assertEquals(server.getLastRecord().getNsuText(), result.get("transacao_nsu"));
        assertTrue(result.toString(), result.get("transacao_cartao_numero").endsWith("0012"));
        assertTrue(AbecsPinpadDevice.receivedCommands().toString(),
                AbecsPinpadDevice.receivedCommands().containsAll(Arrays.asList("GCR", "GPN")));
        // The PIN prompt reaches the host as display lines, one asterisk per digit typed.
        assertTrue(listener.events.toString(), listener.events.toString().contains(", ****]"));
    }
}
