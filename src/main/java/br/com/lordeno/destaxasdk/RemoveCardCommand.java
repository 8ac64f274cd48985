/*
 * Runs the remove-card command on the pinpad from its own thread and queues a response frame. It
 * marks the shared pinpad busy and starts the command with the payload minus its six-character
 * header. It then polls until the removal completes. Processing and notify exceptions are logged
 * and the poll repeats. Any other PPCompException produces an "RMC" frame with the error code. The
 * busy flag is cleared after either outcome.
 */
package br.com.lordeno.destaxasdk;

import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700Pinpad;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

/*
  Runs the RMC (remove card) command on the pinpad and queues the response frame
*/
public final class RemoveCardCommand implements Runnable {

    public final GPOS700Pinpad pinpad;
    public final byte[] payload;

    public RemoveCardCommand(final GPOS700Pinpad pinpad, final byte[] payload) {
        this.pinpad = pinpad;
        this.payload = payload;
    }

    @Override
    public final void run () {

        final String payLoadStr = new String(payload);

        pinpad.processingBlockingCommand = true;

        try {

            pinpad.ppComp.PP_StartRemoveCard(payLoadStr.substring(6));

            while (true) {

                try {

                    // Any value this call returns is not used. Success is signalled only by the
                    // call returning without an exception.
                    pinpad.ppComp.PP_RemoveCard();

                    // The success frame never carries data.
                    pinpad.enqueueReceived(pinpad.buildFrame("RMC000", null));

                    break;

                } catch (PPCompProcessingException e) {

                    GPOS700Pinpad.logError("RMC PPCompProcessingException", e.getErrorCode(), e.getDescription());

                } catch (PPCompNotifyException e) {

                    GPOS700Pinpad.logError("RMC PPCompNotifyException", e.getErrorCode(), e.getDescription());

                }

            }

        } catch (PPCompException ex) {

            GPOS700Pinpad.logError("RMC PPCompException", ex.getErrorCode(), ex.getDescription());

            // Error 9 becomes "RMC009".
            pinpad.enqueueReceived(pinpad.buildFrame(String.format("RMC%03d", ex.getErrorCode()), null));

        }

        pinpad.processingBlockingCommand = false;

    }

}
