/*
 * Runs one generic pinpad command on its own thread and queues the reply as a frame. It marks the
 * shared pinpad as busy and starts the command with the payload minus its six-character header. It
 * then polls until the library returns data. Processing and notify exceptions during polling are
 * only logged before the next poll. Any other PPCompException produces an error frame whose code
 * carries the three-digit library error. The busy flag is cleared after either outcome.
 */
package br.com.lordeno.destaxasdk;

import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700Pinpad;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

/*
  Runs the GEN (generic) command on the pinpad and queues the response frame
*/
public final class GenericCommand implements Runnable {

    public final GPOS700Pinpad pinpad;
    public final byte[] payload;

    public GenericCommand(final GPOS700Pinpad pinpad, final byte[] payload) {
        this.pinpad = pinpad;
        this.payload = payload;
    }

    @Override
    public final void run () {

        final String payLoadStr = new String(payload);

        pinpad.processingBlockingCommand = true;

        try {

            // Drops the first six characters of the request and passes the remainder unchanged.
            pinpad.ppComp.PP_StartGenericCmd(payLoadStr.substring(6));

            while (true) {

                try {

                    String data = pinpad.ppComp.PP_GenericCmd();

                    // On success the reply code is "GEN000", followed by whatever the poll
                    // returned.
                    pinpad.enqueueReceived(pinpad.buildFrame("GEN000", data));

                    break;

                } catch (PPCompProcessingException e) {

                    GPOS700Pinpad.logError("GEN PPCompProcessingException", e.getErrorCode(), e.getDescription());

                } catch (PPCompNotifyException e) {

                    GPOS700Pinpad.logError("GEN PPCompNotifyException", e.getErrorCode(), e.getDescription());

                }

            }

        } catch (PPCompException ex) {

            GPOS700Pinpad.logError("GEN PPCompException", ex.getErrorCode(), ex.getDescription());

            // For example, error 40 yields "GEN040" and a frame with no data.
            pinpad.enqueueReceived(pinpad.buildFrame(String.format("GEN%03d", ex.getErrorCode()), null));

        }

        pinpad.processingBlockingCommand = false;

    }

}
