/*
 * Defines an abstract PIN pad device contract: subclasses report availability, virtual status and
 * permission, open against a Context, exchange raw bytes through available, receive and send, and
 * close with a message. The base class only stores the Activity and keep-alive time.
 */
package br.com.lordeno.destaxasdk.resources.interfaces;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;

import java.io.IOException;

public abstract class PinPad {

    public Activity mActivity;

    /**
     * Stays zero until setKeepAliveTime is called; any value is stored without a range check.
     */
    public int mKeepAliveTime = 0;

    public abstract boolean isResourceAvailable();

    public abstract boolean isVirtual();
    public abstract boolean hasPermission();

    public abstract void setPinpadListener(LordenoSDKPinpadVirtualListener aoListener);

    public abstract int open(Context ao_context);
    public abstract void close(String as_mensagem_pinpad) throws IOException;

    /**
     * Does nothing and returns 0 unless a subclass overrides it.
     */
    public int wake() {
        return 0;
    }

    public void setActivity(Activity aoActivity){
        mActivity = aoActivity;
    }
    public abstract void beep();
    /**
     * Takes thirteen keypad buttons (ten digits, cancel, ok, clear) plus their hosting Activity.
     */
    public abstract void setKeyboard(Button o_key_1, Button o_key_2, Button o_key_3,
                                     Button o_key_4, Button o_key_5, Button o_key_6,
                                     Button o_key_7, Button o_key_8, Button o_key_9,
                                     Button o_key_0, Button o_key_cancel,
                                     Button o_key_ok, Button o_key_clear, Activity aoActivity);

    /**
     * Echoes the stored value, so passing 30 returns 30.
     */
    public int setKeepAliveTime(int aKeepAliveTime) {
        mKeepAliveTime = aKeepAliveTime;
        return mKeepAliveTime;
    }

    public int getKeepAliveTime() {
        return mKeepAliveTime;
    }

    public abstract int available() throws IOException;
    public abstract int receive(byte[] as_buffer) throws IOException;
    public abstract void send(byte[] bytes, boolean flush) throws IOException;

    public abstract String getMacAddress();
    public abstract String getModel();

}
