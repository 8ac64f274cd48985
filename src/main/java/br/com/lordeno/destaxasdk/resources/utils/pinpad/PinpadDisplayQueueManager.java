/*
 * Passes display messages to the listener one at a time in arrival order. add enqueues from any
 * thread, and run, meant for its own thread, takes each message, calls onDisplayPinpadMessage with
 * its lines and then sleeps for that message's delay. The loop ends only when that thread is
 * interrupted.
 */
package br.com.lordeno.destaxasdk.resources.utils.pinpad;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class PinpadDisplayQueueManager implements Runnable {

    public LordenoSDKPinpadVirtualListener mPinpadListener;
    public LinkedBlockingQueue<PinpadDisplayMessage> mMessageQueue = new LinkedBlockingQueue<>();

    public PinpadDisplayQueueManager(LordenoSDKPinpadVirtualListener pinPadListener) {
        mPinpadListener = pinPadListener;
    }

    public void add(List<String> aLines, int aDelay) {
        try {
            // The queue is created with no set capacity, so put does not wait for space.
            mMessageQueue.put(new PinpadDisplayMessage(aLines,aDelay));
            SDKLogs.trace(String.format("Message added to the queue %s, %d", aLines,aDelay));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            SDKLogs.trace("----------------------------------------------------------------");
            SDKLogs.trace("Iniciando thread para mensagnes");

            for (; ; ) {
                // poll does not block, so with an empty queue the loop checks again every 10 ms.
                PinpadDisplayMessage mPinpadDisplayMessage = mMessageQueue.poll();
                int delay = 10;

                if (mPinpadDisplayMessage != null) {
                    SDKLogs.trace(String.format("Display message arrived %s, %d", mPinpadDisplayMessage.lines, mPinpadDisplayMessage.delay));
                    mPinpadListener.onDisplayPinpadMessage(mPinpadDisplayMessage.lines);
                    delay = mPinpadDisplayMessage.delay;
                }

                // A delay of zero or less skips the sleep and the next message is taken at once.
                if (delay > 0){
                    Thread.sleep(delay);
                }
            }
        } catch (InterruptedException e) {
            SDKLogs.trace(String.format("PinpadDisplayQueueManager interrupted"));
        }
    }
}
