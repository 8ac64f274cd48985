/*
 * Test double for both SDK listener interfaces. Each callback appends one text line to events.
 * onTransactionDone and onRequestDynamicField also keep copies of their maps. onEnd and onAbort
 * count down the finished latch that awaitFinish blocks on. The lists are synchronized and the
 * mutable fields volatile, so callbacks may come from a thread other than the test's. fieldAnswer
 * decides what each dynamic field request returns.
 */
package br.com.lordeno.destaxasdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A host app's listeners for the tests: records every callback as a line ("onAbort -8", ...) and
 * lets a test wait for the end of an operation. Dynamic fields are answered by fieldAnswer.
 */
class RecordingListener implements LordenoSDKTransactionListener, LordenoSDKPrinterListener
{
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<HashMap<String, String>> results = Collections.synchronizedList(new ArrayList<>());
    final List<HashMap<String, String>> fieldRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because awaitFinish swaps in a fresh latch that the callback thread must then see.
     */
    volatile CountDownLatch finished = new CountDownLatch(1);
    /**
     * By default every field request is answered false; a test sets its own answer before starting
     * the operation.
     */
    volatile Function<HashMap<String, String>, Boolean> fieldAnswer = field -> false;

    private void record(String event)
    {
        events.add(event);
    }

    /** Waits for onEnd or onAbort, then re-arms for the next operation. */
    boolean awaitFinish(int seconds) throws InterruptedException
    {
        // Returns false on timeout. The latch is re-armed either way, so each call waits for one
        // new end of operation.
        boolean done = finished.await(seconds, TimeUnit.SECONDS);
        finished = new CountDownLatch(1);
        return done;
    }

    boolean has(String event)
    {
        // Holds the list's own lock, the same one its synchronized methods take.
        synchronized (events)
        {
            return events.contains(event);
        }
    }

    HashMap<String, String> lastResult()
    {
        // null until some transaction is done; otherwise the most recent response.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    @Override public void onConfig() { record("onConfig"); }
    @Override public void onBegin() { record("onBegin"); }
    @Override public void onProgress(String title) { record("onProgress " + title); }
    /**
     * The type comes before the title: onProgress("Aguarde", "info") records "onProgress info
     * Aguarde".
     */
    @Override public void onProgress(String title, String type) { record("onProgress " + type + " " + title); }
    @Override public void onBeforeDone() { record("onBeforeDone"); }
    @Override public void onTransactionDone(HashMap<String, String> response)
    {
        // Copied, so later changes the caller makes to its map don't alter what the test checks.
        results.add(new HashMap<>(response));
        record("onTransactionDone");
    }
    @Override public void onAbort(int code)
    {
        record("onAbort " + code);
        // Like onEnd, ends the operation for awaitFinish.
        finished.countDown();
    }
    @Override public boolean onRequestDynamicField(HashMap<String, String> field)
    {
        fieldRequests.add(new HashMap<>(field));
        record("onRequestDynamicField");
        return fieldAnswer.apply(field);
    }
    @Override public void onDynamicFieldError(String message) { record("onDynamicFieldError " + message); }
    @Override public void onShowPinpad(boolean show) { record("onShowPinpad " + show); }
    @Override public void onDisplayPinpadMessage(List<String> lines) { record("onDisplayPinpadMessage " + lines); }
    @Override public void onSetKeyboard() { record("onSetKeyboard"); }
    @Override public void onEnd()
    {
        record("onEnd");
        finished.countDown();
    }
    @Override public void onPrinterError(String message) { record("onPrinterError " + message); }
}
