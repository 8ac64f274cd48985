package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;

import standin.AbecsPinpadDevice;
import standin.PaymentRecord;
import standin.PaymentServer;

/**
 * The transaction jobs from LordenoSDK on a GPOS700, against the stand-in payment server.
 */
@RunWith(RobolectricTestRunner.class)
public class LordenoSDKTransactionTest
{
    private PaymentServer server;
    private RecordingListener listener;
    private LordenoSDK sdk;

    @Before
    public void setUp() throws Exception
    {
        server = new PaymentServer();
        server.start();
        AbecsPinpadDevice.reset();
        ShadowBuild.setModel("GPOS700");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4e60");
        listener = new RecordingListener();
        sdk = new LordenoSDK(activity, listener, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private HashMap<String, String> finish() throws InterruptedException
    {
        assertTrue(listener.events.toString(), listener.awaitFinish(60));
        assertTrue(listener.events.toString(), listener.has("onEnd"));
        return listener.lastResult();
    }

    @Test
    public void debitSaleReadsTheCardThroughThePinpad() throws Exception
    {
        AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

        sdk.pay(25.90, "debito", 1, false);

        HashMap<String, String> result = finish();
        PaymentRecord record = server.getLastRecord();
        assertEquals("25.90", record.getAmount());
        assertEquals(record.getNsuText(), result.get("transacao_nsu"));
        assertTrue(result.toString(), result.get("transacao_cartao_numero").endsWith("0012"));
        assertTrue(result.get("via_estabelecimento").contains("25,90"));
    }
}
