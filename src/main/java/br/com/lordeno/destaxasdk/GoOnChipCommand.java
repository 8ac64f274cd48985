/*
 * Runs the go-on-chip step on the pinpad from its own thread and queues the response frame. It
 * first splits the payload into three length-prefixed fields, then starts the command with them
 * and polls. Processing and notify exceptions while polling are logged and the poll repeats. Other
 * PPCompExceptions give an error frame. The busy flag is set before parsing and cleared at the
 * end. The beep flag is switched on once the start call succeeds.
 */
package br.com.lordeno.destaxasdk;

import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700Pinpad;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

/*
  Runs the GOC (go on chip) command on the pinpad and queues the response frame.
  The request carries three fields, each prefixed by a 3-digit length.
*/
public final class GoOnChipCommand implements Runnable {

    public final GPOS700Pinpad pinpad;
    public final byte[] payload;

    public GoOnChipCommand(final GPOS700Pinpad pinpad, final byte[] payload) {
        this.pinpad = pinpad;
        this.payload = payload;
    }

    @Override
    public final void run () {

        String payLoadStr = new String(payload);

        pinpad.processingBlockingCommand = true;

        int position = 6;
        // The first length sits at characters 3 to 5, and its field starts at 6. For payload
        // "GOC003abc002de001f" this reads 3, giving param1 "abc".
        int length  = Integer.parseInt(payLoadStr.substring(3, 6));

        try {

            String param1 = payLoadStr.substring(position, position + length);

            position += length;
            // Continuing the example, position is 9, so "002" is read and param2 becomes "de".
            length = Integer.parseInt(payLoadStr.substring(position, position + 3));
            String param2 = payLoadStr.substring(position + 3, position + 3 + length);

            position += 3 + length;
            // Position moves past the prefix and field to 14, where "001" gives param3 "f".
            length = Integer.parseInt(payLoadStr.substring(position, position + 3));
            String param3 = payLoadStr.substring(position + 3, position + 3 + length);

            pinpad.ppComp.PP_StartGoOnChip(param1, param2, param3);

            // Only reached when PP_StartGoOnChip returns without throwing.
            pinpad.beepEnabled = true;

            while (true) {

                try {

                    String data = pinpad.ppComp.PP_GoOnChip();

                    pinpad.enqueueReceived(pinpad.buildFrame("GOC000", data));

                    break;

                } catch (PPCompProcessingException e) {

                    GPOS700Pinpad.logError("GOC PPCompProcessingException", e.getErrorCode(), e.getDescription());

                } catch (PPCompNotifyException e) {

                    GPOS700Pinpad.logError("GOC PPCompNotifyException", e.getErrorCode(), e.getDescription());

                }

            }

        } catch (PPCompException ex) {

            GPOS700Pinpad.logError("GOC PPCompException", ex.getErrorCode(), ex.getDescription());

            // Error 21 becomes "GOC021" with no data in the frame.
            pinpad.enqueueReceived(pinpad.buildFrame(String.format("GOC%03d", ex.getErrorCode()), null));

        }

        pinpad.processingBlockingCommand = false;

    }

}
