/*
 * Queues pinpad response frames and hands them out oldest first, one per receive call.
 * buildResponse builds a frame and remembers it as the last response. addResponseToQueue enqueues
 * incoming frames unless a termination is under way. terminateBlockingCommand raises that flag and
 * waits until processingBlockingCommand turns false, which addResponseToQueue does, so the two are
 * called from different threads.
 */
package br.com.lordeno.destaxasdk.resources.utils.pinpad;

import br.com.lordeno.destaxasdk.resources.libs.Crc16;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AbecsHandleCommands {
    // Filled and read on several threads, as are the two flags.
    private List<byte[]> mPinpadResponse = Collections.synchronizedList(new ArrayList<byte[]>());
    private volatile boolean terminatingBlockingCommand;
    public volatile boolean processingBlockingCommand;
    PinpadCommunication pinpadCommunication;
    public int mContadorNak;
    public byte[] mUltimaResposta;

    public AbecsHandleCommands(PinpadCommunication pinpadCommunication) {
        this.pinpadCommunication = pinpadCommunication;
    }

    /**
     * Counts queued frames, not bytes.
     */
    public int available() throws IOException {
        return mPinpadResponse.size();
    }

    public byte[] buildResponse(String ao_result) {
        return buildResponse(ao_result, null);
    }

    public byte[] buildResponse(String ao_result, String ao_response) {
        byte[] responseBytes = null;
        // One byte for SYN, the result text, one for ETB and two for the CRC; a payload adds a
        // three-digit length and its bytes, e.g. "OK" with "ABCDE" gives 1+2+1+2+3+5 = 14.
        int bufferLength = 1 + ao_result.length() + 1 + 2;

        if (ao_response != null) {
            responseBytes = ao_response.getBytes();
            bufferLength += (3 + responseBytes.length);
        }

        ByteBuffer bb = ByteBuffer.allocate(bufferLength);
        // SYN starts the frame
        bb.put(new byte[]{AbecsCommands.kSYN});
        bb.put(ao_result.getBytes());
        if (responseBytes != null) {
            bb.put(String.format("%03d", responseBytes.length).getBytes());
            bb.put(responseBytes);
        }
        // ETB ends the frame
        bb.put(new byte[]{AbecsCommands.kETB});

        // The CRC gets start index 1, skipping SYN, and the current position, which sits just past
        // ETB.
        bb.put(Crc16.compute(bb.array(), 1, bb.position()));

        mUltimaResposta = bb.array();

        return mUltimaResposta;
    }

    public void terminateBlockingCommand() {
        terminatingBlockingCommand = true;
        // Polls every 50 ms; an interrupt is printed and the wait goes on, so only the flag
        // turning false lets this return.
        while (processingBlockingCommand) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        SDKLogs.trace("after while(processingBlockingCommand)");
        terminatingBlockingCommand = false;
    }

    public void addResponseToQueue(byte[] bytes) {
        if (!terminatingBlockingCommand && bytes != null && bytes.length > 0) {
            mPinpadResponse.add(bytes);
            // mContadorNak resets only when the queue goes from empty to one entry, and not for a
            // resend of the last response after a NAK.
            if (mPinpadResponse.size() == 1 && bytes != mUltimaResposta) {
                mContadorNak = 0;
            }
        }
        // Cleared even when the frame was dropped, null or empty, which is what releases a waiting
        // terminateBlockingCommand.
        processingBlockingCommand = false;
    }

    public int receive(byte[] as_buffer) throws IOException {
        int ln_received = 0;
        byte[] b = null;
        if (mPinpadResponse.size() == 0) {
            b = new byte[]{};
        } else {
            b = mPinpadResponse.remove(0);
        }
        // as_buffer must hold the whole frame or the copy throws ArrayIndexOutOfBoundsException;
        // an empty queue returns 0.
        for (int i = 0; i < b.length; i++) {
            as_buffer[i] = b[i];
            ln_received++;
        }
        return ln_received;
    }
}
