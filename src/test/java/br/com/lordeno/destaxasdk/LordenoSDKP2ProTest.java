/*
 * Runs LordenoSDK on a host whose model is P2-B, with a local PaymentServer and the
 * AbecsPinpadDevice that the P2 Pro pinpad classes talk to. setUp resets that device so queued
 * cards, PINs and recorded commands do not leak between tests, and tearDown stops the server. The
 * tests cover three areas: the keymap.dat copy made when the SDK is built, debit sales through
 * pay(), and UsuarioPinpad.menu. That menu is called from a library thread, shown as an
 * AlertDialog through P2ProPinpad, and answers back through the Menu callback.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import br.com.lordeno.destaxasdk.resources.sunmi.p2_pro.P2ProPinpad;
import br.com.lordeno.destaxasdk.resources.sunmi.p2_pro.UsuarioPinpad;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.Menu;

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
        // The device state is static, so it is cleared before each test.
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
        // The copy must match the raw sunmi_keymap resource exactly, compared as UTF-8 text.
        assertEquals(raw.toString("UTF-8"), new String(Files.readAllBytes(keymap.toPath()), StandardCharsets.UTF_8));

        // "Once" is decided by the file being there: a second start keeps what it finds.
        Files.write(keymap.toPath(), "ENTER=E\n".getBytes(StandardCharsets.UTF_8));
        // The second construction finds keymap.dat already present and must leave the overwritten
        // content alone.
        new LordenoSDK(activity, listener, activity);
        assertEquals("ENTER=E\n", new String(Files.readAllBytes(keymap.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void debitSaleReadsTheCardAndPinThroughTheP2ProPinpad() throws Exception
    {
        LordenoSDK sdk = new LordenoSDK(activity, listener, activity);
        // Points the SDK at the local server's port; the last argument is left null.
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
        server.setAskPin(true);
        AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        // The card and PIN are queued before pay, so the device answers the card read and PIN
        // entry without the test stepping in.
        AbecsPinpadDevice.typePin("1234");

        // pay runs asynchronously; awaitFinish below waits up to 60 for the listener's end signal.
        sdk.pay(25.90, "debito", 1, false);

        assertTrue(listener.events.toString(), listener.awaitFinish(60));
        assertTrue(listener.events.toString(), listener.has("onEnd"));
        HashMap<String, String> result = listener.lastResult();
        // The NSU the server recorded must reach the host unchanged in the result map.
        assertEquals(server.getLastRecord().getNsuText(), result.get("transacao_nsu"));
        assertTrue(result.toString(), result.get("transacao_cartao_numero").endsWith("0012"));
        // GCR and GPN among the received commands prove that the card and PIN were both read
        // through the device.
        assertTrue(AbecsPinpadDevice.receivedCommands().toString(),
                AbecsPinpadDevice.receivedCommands().containsAll(Arrays.asList("GCR", "GPN")));
        // The PIN prompt reaches the host as display lines, one asterisk per digit typed.
        assertTrue(listener.events.toString(), listener.events.toString().contains(", ****]"));
    }

    /** The pinpad library's thread shows the menus one after the other; each pick is recorded. */
    private static Thread showMenus(UsuarioPinpad aUsuario, List<Integer> aPicks, int aMenus)
    {
        // Each menu call blocks the library thread until a pick arrives, so the menus come
        // strictly one after another, and every pick is appended to aPicks.
        Thread library = new Thread(() -> {
            for (int i = 0; i < aMenus; i++)
                aUsuario.menu(new Menu("PARCELAS", Arrays.asList("A VISTA", "2X", "3X"), 30, aPicks::add));
        });
        // Daemon, so a menu never answered cannot keep the test JVM alive.
        library.setDaemon(true);
        library.start();
        return library;
    }

    private static AlertDialog awaitMenu(AlertDialog aAfter) throws InterruptedException
    {
        // Polls for at most 10 s, idling the main looper so a posted dialog gets shown, until the
        // latest dialog differs from aAfter; on timeout it returns whatever is latest, possibly
        // aAfter itself.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == aAfter && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aMenuWithoutAnActivityReportsNoPick() throws Exception
    {
        List<Integer> picks = Collections.synchronizedList(new ArrayList<>());

        // No setActivity call, so no dialog can be shown; the menu must still return, reporting
        // pick 0, and join bounds the wait at 5 s.
        showMenus(new UsuarioPinpad(new P2ProPinpad(activity)), picks, 1).join(5000);

        assertEquals(Arrays.asList(0), picks);
    }

    @Test
    public void aMenuShownRightAfterAPickWaitsForItsOwnPick() throws Exception
    {
        P2ProPinpad pinpad = new P2ProPinpad(activity);
        // With an activity set, each menu is shown as a dialog.
        pinpad.setActivity(activity);
        List<Integer> picks = Collections.synchronizedList(new ArrayList<>());
        Thread library = showMenus(new UsuarioPinpad(pinpad), picks, 2);

        AlertDialog first = awaitMenu(null);
        // Item index 1 is reported as pick 2; the picks are one-based, so item 2 later gives 3.
        shadowOf(first).clickOnItem(1);
        // The library shows the next menu before the first one's dismiss has run.
        long end = System.currentTimeMillis() + 10000;
        // Waits until the first pick is recorded and the library thread is blocked inside the
        // second menu call, meaning the second menu began before the first dialog's dismiss ran.
        while (!(picks.size() == 1 && library.getState() == Thread.State.WAITING) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        AlertDialog second = awaitMenu(first);
        // Gives a late dismiss of the first dialog time to wrongly answer the second menu; picks
        // must still hold only 2.
        Thread.sleep(200);
        assertEquals(Arrays.asList(2), picks);

        shadowOf(second).clickOnItem(2);
        // The second click releases the library thread, so join returns and both picks are
        // present.
        library.join(5000);
        assertEquals(Arrays.asList(2, 3), picks);
    }

    @Test
    public void aSecondSaleOnTheSameSdkReadsTheCardToo() throws Exception
    {
        LordenoSDK sdk = new LordenoSDK(activity, listener, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
        // The same SDK sells twice, and a card is inserted for each sale, so the second sale must
        // read the card again rather than reuse the first one.
        for (int sale = 1; sale <= 2; sale++)
        {
            AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

            sdk.pay(25.90, "debito", 1, false);

            assertTrue(listener.events.toString(), listener.awaitFinish(60));
            assertTrue("sale " + sale + " " + listener.events, listener.has("onEnd"));
            // Cleared so the second sale's onEnd check cannot be satisfied by the first sale.
            listener.events.clear();
        }
    }
}
