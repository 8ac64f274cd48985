/*
 * Implements PinpadCommunication for the GPOS700 by answering frames locally. send() sorts each
 * outgoing frame, and every answer it builds goes into the AbecsHandleCommands queue, which
 * receive() and available() read back. Lone control bytes are handled first: ACK is ignored, NAK
 * re-queues the last answer, and CAN queues EOT and ends any blocking command. Other frames get an
 * ACK reply. GOC and GPN also ask the listener for the on-screen keyboard and mark a blocking
 * command, whose wait runs on a separate thread. setKeyboard stores the on-screen buttons and
 * gives the activity to the GPOS700Pinpad.
 */
package br.com.lordeno.destaxasdk.resources.gertec.gpos700;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;
import br.com.lordeno.destaxasdk.resources.utils.Utils;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.AbecsCommands;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.AbecsHandleCommands;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.PinpadCommunication;

import java.io.IOException;

/**
 * Pinpad link for the GPOS700 that exchanges nothing with hardware; every reply the caller reads
 * is queued in AbecsHandleCommands by send() below.
 */
public class GPOS700VSPagueCommands implements PinpadCommunication {

    /**
     * The pinpad that receives the keyboard activity in setKeyboard.
     */
    private final GPOS700Pinpad mPinpad;
    /**
     * send() writes this handler's blocking flag and NAK counter, and reads its last stored
     * response.
     */
    private final AbecsHandleCommands mAbecsHandleCommands;
    private LordenoSDKPinpadVirtualListener mPinpadListener;

    /**
     * Public and set only through setKeyboard; null until then.
     */
    public Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btn0,btnCancel,btnConfirm,btnClear;

    public GPOS700VSPagueCommands(GPOS700Pinpad pinpad) {
        this.mPinpad = pinpad;
        // Created with this object, so the handler and this link are paired one to one.
        mAbecsHandleCommands = new AbecsHandleCommands(this);
    }

    /**
     * Nothing is opened; always reports 0.
     */
    public int open(Context context) {
        return 0;
    }

    public void close(String message) throws IOException {
        // Clears the blocking flag first, so later send() calls no longer start the keyboard wait
        // thread.
        mAbecsHandleCommands.processingBlockingCommand = false;

        // A null message is treated as empty text.
        if (message == null) {
            message = "";
        }
        String cmd = "CLO032" + Utils.makeLength(message, 32);
    }

    public void setPinpadListener(LordenoSDKPinpadVirtualListener pinPadListener) {
        // Must be set before a GOC or GPN frame is sent, since send() calls onSetKeyboard on it.
        this.mPinpadListener = pinPadListener;
    }

    @Override
    public int receive(byte[] buffer) throws IOException {
        // Reads from the queue that send() fills; nothing comes from hardware.
        return mAbecsHandleCommands.receive(buffer);
    }

    @Override
    public void send(byte[] data, boolean drain) throws IOException {

        // Decoded with the platform's default charset; the three-letter command is then read from
        // characters 1 to 3.
        String command = new String(data);

        // An ACK from the caller needs no reply, so nothing is queued.
        if (data[0] == AbecsCommands.kACK) {
            return;
        } else if (data[0] == AbecsCommands.kNAK) {
            // Each NAK re-queues the last stored response; from the third one on, an empty
            // response is queued instead.
            mAbecsHandleCommands.mContadorNak++;

            byte[] b;
            // Example: with the counter at 0, the first NAK makes it 1 and re-queues the last
            // response, the second makes it 2 and re-queues it again, and the third makes it 3 and
            // queues an empty array.
            if (mAbecsHandleCommands.mContadorNak >= 3) {
                b = new byte[]{};
            } else {
                b = mAbecsHandleCommands.mUltimaResposta;
            }

            mAbecsHandleCommands.addResponseToQueue(b);
            return;
        } else  if (data[0] == AbecsCommands.kCAN) {
            // A CAN queues a single EOT reply and ends any blocking command.
            mAbecsHandleCommands.addResponseToQueue(new byte[]{AbecsCommands.kEOT});
            // The EOT is queued before the blocking command is ended, so it is already waiting for
            // the next receive.
            mAbecsHandleCommands.terminateBlockingCommand();
            return;
        }

        //GOC
        if (command.substring(1, 4).equals("GOC") || command.substring(1, 4).equals("GPN")) {

            // GOC and GPN need on-screen keys, so the listener must be set before they arrive.
            mPinpadListener.onSetKeyboard();
            // Set before the check below, so this same frame enters the blocking branch.
            mAbecsHandleCommands.processingBlockingCommand = true;
        }

        // Every frame longer than one byte first gets a one-byte ACK reply.
        if (command.length() > 1) {
            // Queued before any later reply built for this frame, so the caller reads the ACK
            // first.
            mAbecsHandleCommands.addResponseToQueue(new byte[]{AbecsCommands.kACK});
        }

        // Drops the first character and the last three. For example, a 12-character frame keeps
        // characters 1 to 8.
        command = command.substring(1, command.length() - 3);

        // Verifica se é necessario ficar bloqueando o pinpad.
        if (mAbecsHandleCommands.processingBlockingCommand) {
            // A final copy of the stripped command for the thread below; the loop checks its
            // characters 1 to 3.
            final String blockingCommand = command;
            // The wait runs on its own thread so send() returns right after queuing the ACK
            // reply.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String response = null;
                    do {
                        try {
                            SDKLogs.trace("WAITING KEYBOARD" + response);

                        } catch (Exception e) {
                            SDKLogs.trace("Exception e" + e.getMessage());
                        }

                    } while (response == null || !response.contains(blockingCommand.substring(1, 4)));

                    mAbecsHandleCommands.addResponseToQueue(mAbecsHandleCommands.buildResponse(response));
                }

            }).start();
        }
    }

    @Override
    public int available() throws IOException {
        // Counts only what send() put in the queue.
        return mAbecsHandleCommands.available();
    }

    /**
     * Stores the on-screen keys and hands the activity to the pinpad object, which shows the
     * keyboard.
     */
    public void setKeyboard(Button btn1,Button btn2,Button btn3,Button btn4,Button btn5,Button btn6,Button btn7,Button btn8,Button btn9,Button btn0, Button btnCancel, Button btnConfirm, Button btnClear,Activity ao_keyboard_activity){

        // Stores the thirteen buttons as given, nulls included; no listener is attached to them
        // here.
        this.btn1 = btn1;
        this.btn2 = btn2;
        this.btn3 = btn3;
        this.btn4 = btn4;
        this.btn5 = btn5;
        this.btn6 = btn6;
        this.btn7 = btn7;
        this.btn8 = btn8;
        this.btn9 = btn9;
        this.btn0 = btn0;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.btnClear = btnClear;

        // Writing mActivity on the pinpad is the only effect beyond storing the buttons.
        mPinpad.mActivity = ao_keyboard_activity;

        Log.d("Mobile SDK", String.format("GPOS700 setKeyboard"));

    }
}
