/*
 * Runs each SDK job end to end against a PaymentServer and the pinpad behind AbecsPinpadDevice.
 * setUp starts a new server, resets the device, builds the SDK on a "GPOS700" host and configures
 * it with the server's port. Jobs finish asynchronously: finish waits for the listener, demands an
 * onEnd and returns the last result map, whose text keys are compared with the server's
 * PaymentRecord. Card jobs need insertCard before the call, while a debit pay with no card stays
 * waiting after the GCR command, which the cancel test uses. Failures arrive as onAbort with a
 * negative code and no onEnd.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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
        // The server is started before configure is given its port.
        server.start();
        // Clears the card and the command list left by an earlier test;
        // inputMistakesAbortBeforeAnythingIsSent relies on an empty command list.
        AbecsPinpadDevice.reset();
        Activity activity = TestHost.on("GPOS700");
        listener = new RecordingListener();
        sdk = new LordenoSDK(activity, listener, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
    }

    @After
    public void tearDown()
    {
        // Stops the server after every test, including those that stopped it already.
        server.stop();
    }

    private HashMap<String, String> finish() throws InterruptedException
    {
        // awaitFinish gives false after 60 seconds without a finish; the event list becomes the
        // failure message.
        boolean finished = listener.awaitFinish(60);
        assertTrue(listener.events.toString(), finished && listener.has("onEnd"));
        return listener.lastResult();
    }

    @Test
    public void debitSaleReadsTheCardThroughThePinpad() throws Exception
    {
        AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

        sdk.pay(25.90, "debito", 1, false);

        // The server records "25.90" with a dot while the establishment receipt shows "25,90" with
        // a comma.
        HashMap<String, String> result = finish();
        PaymentRecord record = server.getLastRecord();
        assertEquals("25.90", record.getAmount());
        // The NSU in the result must equal the server record's text form of it.
        assertEquals(record.getNsuText(), result.get("transacao_nsu"));
        assertTrue(result.toString(), result.get("transacao_cartao_numero").endsWith("0012"));
        assertTrue(result.get("via_estabelecimento").contains("25,90"));
    }

    /**
     * One card number for all sales, so every result's card number must end in "0012".
     */
    private static final String PAN = "5162920000000012";

    /**
     * Inserts the card again before every pay, then blocks until the job ends with onEnd.
     */
    private HashMap<String, String> sale(double amount, String method, int installments, boolean interest) throws Exception
    {
        AbecsPinpadDevice.insertCard(PAN, "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        sdk.pay(amount, method, installments, interest);
        return finish();
    }

    // "dd/MM/yyyy HH:mm:ss" as the server records it, to the "dd/mm/aa" the SDK takes.
    private static String shortDate(PaymentRecord record)
    {
        // Characters 0 to 5 give "dd/MM/" and characters 8 and 9 give the last two digits of the
        // year, so a recorded "dd/MM/yyyy HH:mm:ss" becomes "dd/MM/yy".
        return record.getDate().substring(0, 6) + record.getDate().substring(8, 10);
    }

    @Test
    public void creditSaleAVista() throws Exception
    {
        // A single-installment credit sale; the result reports the amount as "80.00".
        HashMap<String, String> result = sale(80.00, "credito", 1, false);

        PaymentRecord record = server.getLastRecord();
        assertEquals("Credito", record.getCardType());
        assertEquals(1, record.getInstallments());
        assertEquals("80.00", result.get("transacao_valor"));
    }

    @Test
    public void creditSaleInInstallmentsWithAndWithoutInterest() throws Exception
    {
        // getLastRecord is read right after each sale because the next sale replaces it.
        sale(300.00, "credito", 3, true);
        PaymentRecord withInterest = server.getLastRecord();
        HashMap<String, String> result = sale(120.00, "credito", 4, false);
        PaymentRecord withoutInterest = server.getLastRecord();

        assertEquals(3, withInterest.getInstallments());
        assertTrue(withInterest.isWithInterest());
        assertEquals(4, withoutInterest.getInstallments());
        assertFalse(withoutInterest.isWithInterest());
        // The installment count comes back as the text "4".
        assertEquals("4", result.get("transacao_parcela"));
    }

    @Test
    public void typedCardSaleAsksForTheSecurityCode() throws Exception
    {
        // fieldAnswer runs when the SDK asks the host for a field; it loads the request into
        // LordenoSDKDynamicField and checks that an empty answer validates to null with an error
        // listed before "123" passes.
        listener.fieldAnswer = field -> {
            LordenoSDKDynamicField dynamicField = new LordenoSDKDynamicField();
            dynamicField.saveRequest(field);
            List<String> errors = new ArrayList<>();
            assertEquals(null, dynamicField.validate("", errors));
            assertFalse(errors.isEmpty());
            String code = dynamicField.validate("123", errors);
            // The answer goes out from a new thread, so the callback returns true without waiting
            // for sendDynamicField.
            new Thread(() -> sdk.sendDynamicField(code)).start();
            return true;
        };

        // Passing card number and expiry makes a typed sale, with no card inserted in the device.
        sdk.pay(45.00, "credito", 1, false, "4111111111111111", "12/30", null);

        HashMap<String, String> result = finish();
        assertEquals("transacao_cartao_codigo_seguranca",
                listener.fieldRequests.get(0).get("automacao_coleta_palavra_chave"));
        assertEquals("DIGITADO", server.getLastRecord().getEntryMode());
        assertTrue(result.get("transacao_cartao_numero").endsWith("1111"));
        // A typed card must never make the pinpad run GCR.
        assertFalse(AbecsPinpadDevice.receivedCommands().contains("GCR"));
        // Neither the typed card nor its security code reaches the device log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("4111111111111111") || item.msg.contains("\"123\""));
    }

    @Test
    public void pixShowsTheQrCodeAndLinkThenTheResult() throws Exception
    {
        // PIX needs no card; the QR image and the link arrive as onProgress events before the
        // result.
        sdk.pay(19.99, "pix", 1, false);

        HashMap<String, String> result = finish();
        assertEquals("PIX", result.get("transacao_produto"));
        String image = null;
        String link = null;
        for (String event : listener.events)
        {
            // "onProgress PAYMENT_IMAGE " is 25 characters and "onProgress PAYMENT_LINK " is 24,
            // so the substrings are the payloads.
            if (event.startsWith("onProgress PAYMENT_IMAGE ")) image = event.substring(25);
            if (event.startsWith("onProgress PAYMENT_LINK ")) link = event.substring(24);
        }
        assertNotNull(listener.events.toString(), image);
        // The image text must carry the amount as "19.99".
        assertTrue(image, image.contains("19.99"));
        assertNotNull(link);
    }

    @Test
    public void preAuthorizationIsRequestedThenConfirmed() throws Exception
    {
        AbecsPinpadDevice.insertCard(PAN, "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        sdk.requestPreAuthorization(150.00, 1, false);
        // The request's result supplies the NSU the confirmation refers to.
        HashMap<String, String> requested = finish();
        PaymentRecord preAuthorization = server.getLastRecord();

        // The confirmation gets no card; it names the request by NSU and by the short date of its
        // record.
        sdk.confirmPreAuthorization(150.00, 1, false, requested.get("transacao_nsu"), shortDate(preAuthorization));
        HashMap<String, String> confirmed = finish();

        // The request's own record is marked captured, while the confirmation adds a new record of
        // kind CAPTURA.
        assertTrue(preAuthorization.isCaptured());
        assertEquals("CAPTURA", server.getLastRecord().getKind());
        assertEquals("150.00", confirmed.get("transacao_valor"));
    }

    @Test
    public void voidOfARecordedSaleGivesItsReceipt() throws Exception
    {
        sale(70.00, "debito", 1, false);
        PaymentRecord sale = server.getLastRecord();

        AbecsPinpadDevice.insertCard(PAN, "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        // The void names the sale by NSU text and short date, with the card inserted again.
        sdk.voidTransaction(70.00, sale.getNsuText(), shortDate(sale));
        HashMap<String, String> result = finish();

        assertEquals("CANCELAMENTO", server.getLastRecord().getKind());
        // The void changes the original sale's record, not only its own.
        assertEquals("CANCELADA", sale.getStatus());
        assertNotNull(result.get("via_estabelecimento"));
    }

    @Test
    public void voidOfAnUnknownSaleIsDeclined() throws Exception
    {
        // A well-formed NSU and date that match no sale on the server.
        sdk.voidTransaction(70.00, "999999", "01/01/25");

        assertTrue(listener.awaitFinish(60));
        int decline = -1;
        int abort = -1;
        // Keeps the last index of the not-found message, in either spelling, and of any onAbort;
        // the abort must come after the decline.
        for (int i = 0; i < listener.events.size(); i++)
        {
            if (listener.events.get(i).contains("NAO ENCONTRADA") || listener.events.get(i).contains("NÃO ENCONTRADA")) decline = i;
            if (listener.events.get(i).startsWith("onAbort")) abort = i;
        }
        assertTrue(listener.events.toString(), decline >= 0 && abort > decline);
        assertFalse(listener.has("onEnd"));
    }

    @Test
    public void receiptAndTransactionDataAfterASale() throws Exception
    {
        HashMap<String, String> sold = sale(33.00, "debito", 1, false);

        // getReceipt is a job of its own and finishes with a result map.
        sdk.getReceipt();
        HashMap<String, String> receipt = finish();

        // The reprint is the sale's comprovante_1via wrapped by the REIMPRESSÃO marker on both
        // sides, joined by CRLF pairs.
        assertEquals("***REIMPRESSÃO***\r\n\r\n" + sold.get("comprovante_1via") + "\r\n***REIMPRESSÃO***",
                receipt.get("via_estabelecimento"));
        // getTransactionData answers from the last completed sale without a new job.
        assertEquals(sold.get("transacao_nsu"), sdk.getTransactionData("transacao_nsu"));
    }

    @Test
    public void reportsOfADayAndOfAPeriodListTheSales() throws Exception
    {
        sale(10.00, "debito", 1, false);
        PaymentRecord first = server.getLastRecord();
        sale(20.00, "credito", 1, false);
        PaymentRecord second = server.getLastRecord();

        // The day form takes one short date; the period form takes "dd/MM/yy-HH:mm:ss" bounds,
        // here the first sale's day from midnight to the second sale's day at 23:59:59.
        sdk.getReport(shortDate(second));
        String day = finish().get("relatorio_transacoes");
        String from = shortDate(first) + "-00:00:00";
        String to = shortDate(second) + "-23:59:59";
        sdk.getReport(from, to);
        String period = finish().get("relatorio_transacoes");

        for (String report : new String[]{day, period})
        {
            assertTrue(report, report.contains(first.getNsuText()));
            assertTrue(report, report.contains(second.getNsuText()));
        }
    }

    @Test
    public void cancelProcessingStopsAWaitingSaleAndTheNextOneRuns() throws Exception
    {
        sdk.pay(50.00, "debito", 1, false);
        // With no card inserted the sale waits at GCR; the loop polls at most 200 times 50 ms,
        // that is 10 seconds.
        for (int i = 0; i < 200 && !AbecsPinpadDevice.receivedCommands().contains("GCR"); i++) Thread.sleep(50);
        assertTrue(AbecsPinpadDevice.receivedCommands().contains("GCR"));

        sdk.cancelProcessing();

        assertTrue(listener.awaitFinish(30));
        // A cancelled sale ends with code -8.
        assertTrue(listener.events.toString(), listener.has("onAbort -8"));
        listener.events.clear();
        // After the cancel the same SDK must run the next sale normally.
        sale(51.00, "debito", 1, false);
        assertEquals("51.00", server.getLastRecord().getAmount());
    }

    @Test
    public void inputMistakesAbortBeforeAnythingIsSent()
    {
        // Each call has one bad input: amount 0, two installments on debit, a five-digit NSU, a
        // date not in dd/mm/aa form, and a day with one-digit fields.
        Runnable[] mistakes = {
                () -> sdk.pay(0, "debito", 1, false),
                () -> sdk.pay(10.00, "debito", 2, false),
                () -> sdk.voidTransaction(10.00, "12345", "01/01/25"),
                () -> sdk.voidTransaction(10.00, "123456", "2025-01-01"),
                () -> sdk.getReport("1/1/25"),
        };
        for (Runnable mistake : mistakes)
        {
            listener.events.clear();
            try
            {
                mistake.run();
                fail("accepted");
            }
            catch (IllegalArgumentException expected)
            {
                // Each mistake throws on the calling thread and also records "onAbort -100".
                assertTrue(listener.has("onAbort -100"));
            }
        }
        // Validation happens before any contact: no server record and no pinpad command.
        assertTrue(server.getRecords().isEmpty());
        assertTrue(AbecsPinpadDevice.receivedCommands().isEmpty());
    }

    @Test
    public void aServerThatIsNotThereAbortsTheSaleOnce() throws Exception
    {
        // With the server gone the sale cannot reach it.
        server.stop();
        AbecsPinpadDevice.insertCard(PAN, "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

        sdk.pay(10.00, "debito", 1, false);

        assertTrue(listener.awaitFinish(60));
        // Waits 1.5 seconds past the finish so that a late second abort would still be caught.
        Thread.sleep(1500);
        List<String> aborts = new ArrayList<>();
        for (String event : listener.events) if (event.startsWith("onAbort")) aborts.add(event);
        // Exactly one abort, with code -21.
        assertEquals("[onAbort -21]", aborts.toString());
    }

    @Test
    public void aPendingSaleIsConfirmedWhenTheTerminalKeptItAndUndoneWhenNot() throws Exception
    {
        // A host that fails in onTransactionDone: the sale stays unconfirmed at the server.
        boolean[] crash = {true};
        // A plain Activity, whose files directory holds the sdk.info file deleted below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records the result first, then throws while crash[0] is true, so the sale stays
        // unconfirmed at the server.
        RecordingListener crashing = new RecordingListener()
        {
            @Override
            public void onTransactionDone(HashMap<String, String> response)
            {
                super.onTransactionDone(response);
                if (crash[0]) throw new IllegalStateException("host failed");
            }
        };
        // Replacing the field makes sale and finish use this listener.
        listener = crashing;
        sdk = new LordenoSDK(activity, crashing, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);

        AbecsPinpadDevice.insertCard(PAN, "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        sdk.pay(12.00, "debito", 1, false);
        assertTrue(crashing.awaitFinish(60));
        PaymentRecord kept = server.getLastRecord();
        assertEquals("PENDENTE", kept.getStatus());

        // The terminal stored it, so the next session confirms it.
        crash[0] = false;
        // The next sale confirms the pending one because the terminal still has it stored.
        sale(13.00, "debito", 1, false);
        assertEquals("CONFIRMADA", kept.getStatus());

        // A terminal that lost its records undoes it.
        crash[0] = true;
        AbecsPinpadDevice.insertCard(PAN, "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);
        sdk.pay(14.00, "debito", 1, false);
        assertTrue(crashing.awaitFinish(60));
        PaymentRecord lost = server.getLastRecord();
        // Deleting sdk.info drops the stored sales; the assertion also proves the file existed.
        assertTrue(new java.io.File(activity.getFilesDir(), "sdk.info").delete());
        crash[0] = false;
        // A new SDK is built after the deletion, so it starts with no stored sales and undoes the
        // pending one at the server.
        sdk = new LordenoSDK(activity, crashing, activity);
        sdk.configure("localhost", server.getPort(), "1.0.0", "Loja Teste", "LOJA", null);
        sale(15.00, "debito", 1, false);
        assertEquals("DESFEITA", lost.getStatus());
    }

    @Test
    public void storedSalesBeforeTheLastEarlierDayAreDropped()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Today in the same yyyyMMdd form the stored lines use.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        LordenoSDKInfo info = new LordenoSDKInfo(context);
        // Lines are pipe-separated as 18-digit id, yyyyMMdd date, type, number and amount; two
        // earlier days and today are stored, and only the later earlier day survives next to
        // today.
        info.saveTransactionData("000000000000000001|20240301|Debito|1|10.00");
        info.saveTransactionData("000000000000000002|20240305|Debito|2|20.00");
        info.saveTransactionData("000000000000000003|" + today + "|Debito|3|30.00");
        // updateInfo prunes the list; a new LordenoSDKInfo reads it back, which proves the pruning
        // was saved.
        info.updateInfo();

        assertEquals(Arrays.asList("000000000000000002|20240305|Debito|2|20.00",
                        "000000000000000003|" + today + "|Debito|3|30.00"),
                new LordenoSDKInfo(context).getTransactionList());
    }

    @Test
    public void aDamagedStorageFileReadsAsEmpty() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // A zero-byte sdk.info must read as an empty list instead of throwing.
        new FileOutputStream(new File(context.getFilesDir(), "sdk.info")).close();

        assertTrue(new SdkStorage(context).getTransactions().isEmpty());
    }

    @Test
    public void aSaleWritesNoCardDataToTheDeviceLog() throws Exception
    {
        sale(26.00, "debito", 1, false);

        // ShadowLog holds every android.util.Log message written during the test; none may contain
        // the card number.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(PAN));
    }
}
