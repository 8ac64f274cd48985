/*
 * Lines to show and the milliseconds PinpadDisplayQueueManager sleeps after showing them.
 */
package br.com.lordeno.destaxasdk.resources.utils.pinpad;

import java.util.List;

public class PinpadDisplayMessage {
    List<String> lines;
    int delay;

    public PinpadDisplayMessage(List<String> aLines , int aDelay){
        lines = aLines;
        delay = aDelay;
    }
}
