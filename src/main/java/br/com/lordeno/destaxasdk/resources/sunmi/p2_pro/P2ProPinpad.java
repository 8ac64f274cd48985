/*
 * Adapts the Sunmi P2 Pro's built-in pinpad library to the PinPad contract: every I/O call is
 * passed on to a P2ProVSPagueCommands, while this class owns the display queue and the thread that
 * runs it. The public fields are shared state: UsuarioPinpad adds lines to the display queue, and
 * the commands object stops that thread and drops the queue on close, which open then rebuilds.
 * setPinpadListener has to run before any send of a CKE command, because send calls the listener
 * stored here.
 */
package br.com.lordeno.destaxasdk.resources.sunmi.p2_pro;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.PinpadDisplayQueueManager;

import java.io.IOException;

public class P2ProPinpad extends PinPad {

    public Context context;
    /**
     * Created in the constructor while mPinpadListener is still null; setPinpadListener later
     * gives it the real listener, and open rebuilds it after close has set it to null.
     */
    public PinpadDisplayQueueManager mPinpadDisplayQueueManager;
    public Thread mPinpadDisplayQueueManagerThread;

    public P2ProVSPagueCommands mP2ProCommands;

    public LordenoSDKPinpadVirtualListener mPinpadListener;

    public P2ProPinpad(Context aContext) {

        this.context = aContext;
        // The user-interface callback must exist before the commands object, because the
        // P2ProVSPagueCommands constructor opens the library link with it and throws a
        // RuntimeException if the library is missing.
        UsuarioPinpad usuarioPinpad = new UsuarioPinpad(this);

        mP2ProCommands = new P2ProVSPagueCommands(this, usuarioPinpad);

        //initialize pinpad display queue manager
        mPinpadDisplayQueueManager = new PinpadDisplayQueueManager(mPinpadListener);

        //start pinpad display queue manager thread
        mPinpadDisplayQueueManagerThread = new Thread(mPinpadDisplayQueueManager);
        // The thread runs until close() interrupts it; open() then starts a new one.
        mPinpadDisplayQueueManagerThread.start();

    }

    @Override
    public boolean isResourceAvailable() {
        return true;
    }

    @Override
    public void beep() {
        mP2ProCommands.beep();
    }

    @Override
    public int open(Context ao_context) {
        // close drops the display queue and its thread, so the next operation starts them again.
        if (mPinpadDisplayQueueManager == null) {
            mPinpadDisplayQueueManager = new PinpadDisplayQueueManager(mPinpadListener);
            mPinpadDisplayQueueManagerThread = new Thread(mPinpadDisplayQueueManager);
            mPinpadDisplayQueueManagerThread.start();
        }
        // Always returns 0, whatever the pinpad replies to the open command.
        return mP2ProCommands.open(ao_context);
    }

    @Override
    public void close(String as_mensagem_pinpad) throws IOException {
        mP2ProCommands.close(as_mensagem_pinpad);
    }

    @Override
    public void setKeyboard(Button btn1, Button btn2, Button btn3, Button btn4, Button btn5, Button btn6, Button btn7, Button btn8, Button btn9, Button btn0, Button btnCancel, Button btnConfirm, Button btnClear, Activity activity) {
        mP2ProCommands.setKeyboard(btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnCancel, btnConfirm, btnClear, activity);
    }

    @Override
    public int available() throws IOException {
        return  mP2ProCommands.available();
    }

    @Override
    public int receive(byte[] as_buffer) throws IOException {
        return mP2ProCommands.receive(as_buffer);
    }

    @Override
    public void send(byte[] bytes, boolean flush) throws IOException {
        mP2ProCommands.send(bytes, flush);
    }

    @Override
    public String getMacAddress() {
        return "N/A";
    }

    @Override
    public String getModel() {
        return "P2Pro Pinpad";
    }

    @Override
    public boolean hasPermission() {
        return true;
    }

    @Override
    public boolean isVirtual() {
        return  true;
    }

    @Override
    public void setPinpadListener(LordenoSDKPinpadVirtualListener ao_listener) {
        // Stored here so that queues rebuilt by open and the CKE check in send both use this
        // listener.
        this.mPinpadListener = ao_listener;
        // After close there is no display queue until open makes one with this listener.
        if (mPinpadDisplayQueueManager != null)
            mPinpadDisplayQueueManager.mPinpadListener = ao_listener;
        this.mP2ProCommands.setPinpadListener(ao_listener);
    }
}
