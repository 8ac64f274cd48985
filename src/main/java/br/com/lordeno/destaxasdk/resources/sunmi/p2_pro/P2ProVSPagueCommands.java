/*
 * Carries ABECS command frames between the SDK and the Sunmi pinpad library. send forwards each
 * frame through AcessoDiretoPinpad, waits for the matching reply, and queues it together with any
 * local ACK or EOT in an AbecsHandleCommands, which available and receive then read from. open and
 * close send their own frames built by the same handler, and close also shuts down the pinpad's
 * display thread. All replies are read into one shared 1024-byte buffer, so calls need to run one
 * at a time.
 */
package br.com.lordeno.destaxasdk.resources.sunmi.p2_pro;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.AbecsCommands;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.AbecsHandleCommands;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.PinpadCommunication;
import br.com.setis.sunmi.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.setis.sunmi.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.setis.sunmi.ppcomp.PINplug;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class P2ProVSPagueCommands implements PinpadCommunication
{
    private  final AbecsHandleCommands mAbecsHandleCommands;
    private LordenoSDKPinpadVirtualListener mPinpadListener;
    private final P2ProPinpad mPinpad;
    AcessoDiretoPinpad device;
    PINplug plugin;
    UsuarioPinpad mUsuarioPinpad;
    public P2ProVSPagueCommands(P2ProPinpad aPinpad, UsuarioPinpad aUsuarioPinpad)
    {
        mUsuarioPinpad = aUsuarioPinpad;
        mAbecsHandleCommands = new AbecsHandleCommands(this);
        mPinpad = aPinpad;

        // The library instance is bound to the UsuarioPinpad callbacks; a missing library surfaces
        // as an unchecked RuntimeException from this constructor.
        try {
            device = GestaoBibliotecaPinpad.obtemInstanciaAcessoDiretoPinpad(aUsuarioPinpad);
        } catch (BibliotecaPinpadNaoEncontradaExcecao e) {
            throw new RuntimeException(e);
        }
        plugin = new PINplug();


    }

    public void setPinpadListener(LordenoSDKPinpadVirtualListener ao_listener) {
        mPinpadListener = ao_listener;
    }

    @Override
    public int available() throws IOException {
        return mAbecsHandleCommands.available();
    }

    @Override
    public int receive(byte[] as_buffer) throws IOException {
        return mAbecsHandleCommands.receive(as_buffer);
    }

    /**
     * Shared reply buffer for send, open and close. Each read overwrites it from the start, and
     * the whole 1024 bytes, zero padding included, are queued.
     */
    byte[] buffer = new byte[1024];

    @Override
    public void send(byte[] aCommand, boolean ab_collect_garbages) throws IOException {

            // A lone ACK from the caller is never sent to the device; instead the cleared buffer
            // is queued as the reply. A CAN is answered locally with EOT. aCommand must hold at
            // least one byte.
            if (aCommand[0] == AbecsCommands.kACK) {
                Arrays.fill(buffer, (byte) 0);

                mAbecsHandleCommands.addResponseToQueue(buffer);
                return;
            } else if (aCommand[0] == AbecsCommands.kCAN) {
                mAbecsHandleCommands.addResponseToQueue(new byte[]{AbecsCommands.kEOT});
                return;
            }


            // Emits an ACK for every command
            if (aCommand.length > 1) {
                mAbecsHandleCommands.addResponseToQueue(new byte[]{AbecsCommands.kACK});
            }

            // When the command text contains CKE, the listener is told to set up the on-screen
            // keyboard before the frame is sent, so mPinpad.mPinpadListener must already be set.
            if (new String(aCommand).contains("CKE")) {
                mPinpad.mPinpadListener.onSetKeyboard();
            }

            int ln_size = device.enviaComando(aCommand, aCommand.length);
            SDKLogs.trace("Result ="+ln_size+" "+new String(aCommand));
            // Takes the first three characters of the frame, so the command must be at least three
            // bytes long; a reply counts as matching when the buffer contains them anywhere.
            String ls_command_to_validate = new String(aCommand).substring(0, 3);

            Arrays.fill(buffer, (byte) 0);
            // waits for the response of the same command; a read that times out with nothing ends
            // the wait
do {
    // Example: after sending a frame that starts with ABC, a one-byte read or a reply without ABC
    // loops again. A read of 0 or less ends the loop, and the buffer is queued as it was last
    // filled.
    ln_size = device.recebeResposta(buffer, 60L);
}while(ln_size>0&&(!new String(buffer).contains(ls_command_to_validate)||ln_size<=1));
            SDKLogs.trace("BUFFER READ = "+ln_size+" " + new String(buffer));
            mAbecsHandleCommands.addResponseToQueue(buffer);

    }

    public int open(Context ao_context) {

        // OPN is wrapped into a frame by the same builder used for replies; the single reply read
        // here is only logged, and 0 is returned whatever it holds.
        byte[] openCommand = mAbecsHandleCommands.buildResponse("OPN");

        int ln_size = device.enviaComando(openCommand, openCommand.length);
        ln_size = device.recebeResposta(buffer, 60L);

        SDKLogs.trace(ln_size+" "+(new String(buffer)));
        return 0;
    }

    public void close(String as_mensagem_pinpad) {

        SDKLogs.trace("EXECUTANDO CLOSE");

        int ln_size = 0;


        // A lone CAN goes out first, ahead of the CLO frame, which carries a fixed padded text.
        device.enviaComando(new byte[]{AbecsCommands.kCAN}, 1);
        byte[] closeCommand = mAbecsHandleCommands.buildResponse("CLO032                                ");
        SDKLogs.trace("EXECUTANDO ENVIANDO");
        device.enviaComando(closeCommand, closeCommand.length);

        Arrays.fill(buffer, (byte) 0);

        // Single-byte replies are skipped. The loop waits for a full response, or until a read
        // times out with nothing.
        do {
            ln_size = device.recebeResposta(buffer, 60L);
            if (ln_size == 1) {
                SDKLogs.trace("" + new String(buffer));
            }

            if (ln_size > 1) {
                SDKLogs.trace("" + new String(buffer));
            }

        } while (ln_size == 1);
        // Stops the display thread. No display queue is left after close; the next open sets it
        // up again.
        mPinpad.mPinpadDisplayQueueManagerThread.interrupt();
        mPinpad.mPinpadDisplayQueueManager = null;
        SDKLogs.trace("END CLOSE");
    }

    public void beep() {

    }


    public void setKeyboard( Button btn1, Button btn2, Button btn3, Button btn4, Button btn5,
                             Button btn6, Button btn7, Button btn8, Button btn9, Button btn0,
                             Button btnCancel, Button btnConfirm, Button btnClear, Activity activity) {
        SDKLogs.trace("Set sunmi keyboard");
        // The layout sent to the library uses the screen positions of the first digit key and the
        // cancel key; digit key size comes from btn1 only, while the cancel key has its own size.
        int [] numLoc= new int[2];
        int [] numLoc1= new int[2];
        int [] cancelLoc= new int[2];

        int ln_rows = 5;
        int ln_cols = 3;
        btn1.getLocationOnScreen(numLoc);
        btn2.getLocationOnScreen(numLoc1);
        btnCancel.getLocationOnScreen(cancelLoc);
        // Fifteen key codes, one per cell of the 5 by 3 grid read row by row: keymap0 is the
        // top-left key and keymap14 the bottom-right.
        byte [] ah_keymap = {0x31,0x32,0x33,
                             0x34,0x35,0x36,
                             0x37,0x38,0x39,
                             0x1B,0x30,0x0C,
                             0x0D,0x0D,0x0D};


        // key map layout
        JSONObject keymapLayout = new JSONObject();
        try {
            keymapLayout.put("numX", numLoc[0]);
            keymapLayout.put("numY", numLoc[1]);
            keymapLayout.put("numW", btn1.getWidth());
            keymapLayout.put("numH", btn1.getHeight());
            // lineW is put again below, and JSONObject.put replaces the earlier value, so the
            // layout carries lineW 0.
            keymapLayout.put("lineW", 1);
            keymapLayout.put("cancelX", cancelLoc[0]);
            keymapLayout.put("cancelY", cancelLoc[1]);
            keymapLayout.put("cancelW", btnCancel.getWidth());
            keymapLayout.put("cancelH", btnCancel.getHeight());
            keymapLayout.put("lineW", 0);
            keymapLayout.put("rows", ln_rows);
            keymapLayout.put("clos", ln_cols);

            for (int ln_key=0;ln_key < ln_rows * ln_cols;ln_key++) {
                String key = String.format(Locale.US, "keymap%d", ln_key);
                keymapLayout.put(key, ah_keymap[ln_key]);
            }


        } catch (JSONException e) {
            // On a JSON error the keyboard layout is never handed to the library.
            e.printStackTrace();
            return;
        }
        SDKLogs.trace(keymapLayout.toString());
        // Passes the layout text, already logged above, to PINplug with type 1 as given.
        PINplug.setPinpadType(1, keymapLayout.toString());


    }

}
