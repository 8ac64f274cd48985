package br.com.lordeno.destaxasdk.resources.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import br.com.lordeno.destaxasdk.LordenoSDKPinpadVirtualListener;
import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.utils.pinpad.AbecsCommands;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class AndroidPinpad extends PinPad {
    private final static UUID BTMODULEUUID = UUID.fromString("");

    protected Context mContext;
    protected String mMacPinpad;

    private BluetoothSocket mBluetoothSocket;
    private BufferedInputStream mBufferedInputStream;
    private LordenoSDKPinpadVirtualListener mPinpadListener;
    private OutputStream mOutputStream;

    public AndroidPinpad(Context aContext, String aMacPinpad) {
        mContext = aContext;
        mMacPinpad = aMacPinpad;
    }

    @Override
    public void beep() {
        // not implemented for Mobile Pinpad
    }

    /**
     * A função "isResourceAvailable()" verifica se o pinpad está disponível
     *
     * @return flag indicando se o pinpad está disponivel para uso
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean isResourceAvailable() {
        boolean mDisponivel = false;

        if (mMacPinpad != null) {
            BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBTAdapter != null) {
                Set<BluetoothDevice> mPairedDevices = mBTAdapter.getBondedDevices();
                if (mBTAdapter.isEnabled()) {
                    for (BluetoothDevice device : mPairedDevices) {
                        final String mDeviceName = device.getName(); // NÃO REMOVER
                        final String mMacAddress = device.getAddress();
                        if (mMacAddress != null && mMacAddress.equals(mMacPinpad)) {
                            mDisponivel = true;
                        }
                    }
                }
            }
        }

        return mDisponivel;
    }


    /**
     * A função "open()" abre a comunicação com o pinpad.
     *
     * @param aContext Contexto da aplicação
     * @return 0 para sucesso, -1 sem adaptador bluetooth, -2 erro ao criar o socket e -6 falha ao conectar
     */
    @SuppressLint("MissingPermission")
    @Override
    public int open(Context aContext) {
        int mCodigoRetorno = 0;

        try {
            // obtém o dispositivo do pinpad pelo endereço MAC
            BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBTAdapter == null) {
                mCodigoRetorno = -1;
            } else {
                BluetoothDevice mBTdevice = mBTAdapter.getRemoteDevice(mMacPinpad);
                mBluetoothSocket = mBTdevice.createRfcommSocketToServiceRecord(BTMODULEUUID);
            }
        } catch (IOException e) {
            mCodigoRetorno = -2; // ERROR
        }

        if (mCodigoRetorno == 0) {
            try {
                mBluetoothSocket.connect();
                mOutputStream = mBluetoothSocket.getOutputStream();
                mBufferedInputStream = new BufferedInputStream(mBluetoothSocket.getInputStream());
            } catch (IOException e) {
                mCodigoRetorno = -6; // falha ao conectar
                // close() skips a socket that never connected, so it is closed here.
                try {
                    mBluetoothSocket.close();
                } catch (IOException ignored) {
                }
            }
        }

        return mCodigoRetorno;
    }

    @Override
    public void setKeyboard(Button btn1, Button btn2, Button btn3, Button btn4, Button btn5, Button btn6, Button btn7, Button btn8, Button btn9, Button btn0, Button btnCancel, Button btnConfirm, Button btnClear, Activity activity) {
        // not implemented for Mobile Pinpad
    }

    /**
     * A função "close()" fecha a comunicação com o pinpad.
     *
     * @throws IOException Exceção de I/O
     */
    @Override
    public void close(String aMensagemPinpad) throws IOException {
        if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
            final byte[] mBufferClose = Support.buildPinpadMessage(String.format("", aMensagemPinpad));
            send(mBufferClose, true);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mBluetoothSocket.close();
        }
    }

    /**
     * A função "available()" verifica a quantidade de bytes disponiveis para leitura.
     *
     * @return quantidade de bytes disponiveis, ou 0 se a comunicacao nao estiver aberta
     */
    @Override
    public int available() throws IOException {
        int mBytesDisponiveis;

        if (mBufferedInputStream != null)
            mBytesDisponiveis = mBufferedInputStream.available();
        else
            mBytesDisponiveis = 0;

        return mBytesDisponiveis;
    }

    /**
     * A função "receive()" recebe dados pela porta de comunicacao.
     *
     * @param aBufferRecepcao Buffer de recepcao
     * @return quantidade de bytes lidos, ou 0 se a comunicacao nao estiver aberta
     */
    @Override
    public int receive(byte[] aBufferRecepcao) throws IOException {
        int mBytesLidos = 0;
        if (mBufferedInputStream != null) {
            mBytesLidos = mBufferedInputStream.read(aBufferRecepcao);
        }

        return mBytesLidos;
    }

    /**
     * A função "send()" envia dados pela porta de comunicacao.
     *
     * @param aBytes  Buffer para envio
     * @param aFlush flag indicando se deve usar flush ou nao
     * @throws IOException Exceção de I/O na escrita
     */
    @Override
    public void send(byte[] aBytes, boolean aFlush) throws IOException {
        if (mOutputStream != null) {
            mOutputStream.write(aBytes);
            if (aFlush) {
                mOutputStream.flush();
            }
        }
    }

    @Override
    public String getMacAddress() {
        return mMacPinpad;
    }

    @Override
    public String getModel() {
        return "BT Pinpad";
    }

    @Override
    public boolean hasPermission() {
        return true;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void setPinpadListener(LordenoSDKPinpadVirtualListener aPinpadListener) {
        mPinpadListener = aPinpadListener;
    }

    @Override
    public int setKeepAliveTime(int aKeepAliveTime) {
        mKeepAliveTime = aKeepAliveTime;
        return aKeepAliveTime;
    }

    @Override
    public int wake() {
        final int result;
        if ((result = open(mContext)) != -1 && result != -2) {
            try {
                send(new byte[]{AbecsCommands.kCAN}, true);

                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                // The wake byte failed: the socket is closed all the same.
                try {
                    mBluetoothSocket.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            Log.d("Mobile SDK", String.format("open error %d @wake", result));
        }

        return result;
    }
}
