/*
 * Runs the card-read command on the pinpad from its own thread and queues the resulting frame. It
 * marks the shared pinpad busy, starts the read with the payload minus its six-character header,
 * and polls. Processing and notify exceptions are logged and the poll repeats. When a read
 * returns, the frame is built first. A contactless result is then signalled through the pinpad
 * listener, and only after that is the frame queued. Other PPCompExceptions become a "GCR" frame
 * carrying the error code, and the busy flag is cleared afterwards.
 */
package br.com.lordeno.destaxasdk;

import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700Pinpad;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

public final class GetCardCommand implements Runnable {

    public final GPOS700Pinpad pinpad;
    public final byte[] payload;

    public GetCardCommand(final GPOS700Pinpad pinpad, final byte[] payload) {
        this.pinpad = pinpad;
        this.payload = payload;
    }

    @Override
    public final void run () {

        final String payLoadStr = new String(payload);

        pinpad.processingBlockingCommand = true;

        try {

            pinpad.ppComp.PP_StartGetCard(payLoadStr.substring(6));

            while (true) {

                try {

                    String data = pinpad.ppComp.PP_GetCard();

                    // The frame is built before the listener runs, but it is queued only after
                    // onNFCDetected returns. A consumer of the queue therefore never sees the
                    // frame before the callback has finished.
                    byte[] frame = pinpad.buildFrame("GCR000", data);

                    // Card types "05" and "06" are contactless reads
                    if (data.length() >= 2) {
                        // The length check above keeps substring from throwing on replies shorter
                        // than two characters. Data "0512…" fires the callback, while "03…" does
                        // not.
                        if (data.substring(0, 2).equals("05") || data.substring(0, 2).equals("06")) {
                            SDKLogs.trace("Beep NFC");
                            pinpad.pinpadListener.onNFCDetected();
                        }
                    }

                    pinpad.enqueueReceived(frame);

                    break;

                } catch (PPCompProcessingException e) {

                    GPOS700Pinpad.logError("GCR PPCompProcessingException", e.getErrorCode(), e.getDescription());

                } catch (PPCompNotifyException e) {

                    GPOS700Pinpad.logError("GCR PPCompNotifyException", e.getErrorCode(), e.getDescription());

                }

            }

        } catch (PPCompException ex) {

            GPOS700Pinpad.logError("GCR PPCompException", ex.getErrorCode(), ex.getDescription());

            // Error 7 becomes "GCR007" with no data in the frame.
            pinpad.enqueueReceived(pinpad.buildFrame(String.format("GCR%03d", ex.getErrorCode()), null));

        }

        pinpad.processingBlockingCommand = false;

    }

}
