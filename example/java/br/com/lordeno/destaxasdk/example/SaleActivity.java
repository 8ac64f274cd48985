/*
 * Acts as the host app for one sale: onCreate reads the port and amount extras, configures a
 * LordenoSDK bound to this activity as both its transaction and its printer listener, and starts a
 * payment. Most callbacks only print to standard output. onTransactionDone prints the
 * establishment copy of the receipt, sends it to the printer, then moves the paper to the cut
 * position. onEnd and onAbort release the finished latch that the run waits on, and ended tells
 * the two apart.
 */
package br.com.lordeno.destaxasdk.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import br.com.lordeno.destaxasdk.LordenoSDK;
import br.com.lordeno.destaxasdk.LordenoSDKPrinterListener;
import br.com.lordeno.destaxasdk.LordenoSDKTransactionListener;

/**
 * A host app's screen: a debit sale of the amount it is given, then the establishment copy of the
 * receipt on the terminal's printer. Extras: "port" (payment server on localhost), "amount".
 */
public class SaleActivity extends Activity implements LordenoSDKTransactionListener, LordenoSDKPrinterListener
{
    /**
     * Package-private so RunExample can query the printer state and reach its printer thread.
     */
    LordenoSDK sdk;
    /** Counted down on onEnd or onAbort. */
    final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Set before finished.countDown(), so a thread whose await returned true reads true after
     * onEnd and false after onAbort.
     */
    volatile boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Missing extras fall back to port 0 and amount 0.
        int port = getIntent().getIntExtra("port", 0);
        double amount = getIntent().getDoubleExtra("amount", 0);

        // This activity is passed three times: as the Activity and as both listeners.
        sdk = new LordenoSDK(this, this, this);
        sdk.configure("localhost", port, "1.0.0", "Exemplo", "EXEMPLO", null);
        // Called straight from onCreate, so the sale starts as soon as the activity is created.
        sdk.pay(amount, "debito", 1, false);
    }

    @Override public void onConfig() { System.out.println("onConfig"); }
    @Override public void onBegin() { System.out.println("onBegin"); }
    @Override public void onProgress(String title) { System.out.println("onProgress " + title); }
    @Override public void onProgress(String title, String type) { System.out.println("onProgress " + type + " " + title); }
    @Override public void onBeforeDone() { System.out.println("onBeforeDone"); }

    @Override
    public void onTransactionDone(HashMap<String, String> response)
    {
        // The establishment copy comes in the response map under via_estabelecimento; a missing
        // key gives null.
        String receipt = response.get("via_estabelecimento");
        System.out.println("onTransactionDone nsu " + response.get("transacao_nsu"));
        System.out.println(receipt);
        // Text first, then the move to the cut position, so the cut follows the receipt.
        sdk.printText(receipt);
        sdk.moveToCutPosition();
    }

    @Override
    public void onAbort(int code)
    {
        System.out.println("onAbort " + code);
        // ended stays false here, so RunExample reports that the sale did not end.
        finished.countDown();
    }

    @Override
    public boolean onRequestDynamicField(HashMap<String, String> field)
    {
        System.out.println("onRequestDynamicField " + field);
        // Declines every dynamic field the SDK asks for.
        return false;
    }

    @Override public void onDynamicFieldError(String message) { System.out.println("onDynamicFieldError " + message); }
    @Override public void onShowPinpad(boolean show) { System.out.println("onShowPinpad " + show); }
    @Override public void onDisplayPinpadMessage(List<String> lines) { System.out.println("onDisplayPinpadMessage " + lines); }
    @Override public void onSetKeyboard() { System.out.println("onSetKeyboard"); }

    @Override
    public void onEnd()
    {
        System.out.println("onEnd");
        // ended is written before the countdown so it is visible once await returns.
        ended = true;
        finished.countDown();
    }

    @Override public void onPrinterError(String message) { System.out.println("onPrinterError " + message); }
}
