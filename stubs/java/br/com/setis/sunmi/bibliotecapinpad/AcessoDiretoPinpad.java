// Stand-in for the P2 Pro's pinpad library (not ours): raw ABECS bytes to and from the built-in pinpad, run by standin.AbecsPinpadDevice.
package br.com.setis.sunmi.bibliotecapinpad;

import br.com.setis.sunmi.bibliotecapinpad.definicoes.LedsContactless;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.TipoNotificacao;

import java.util.Arrays;

import standin.AbecsPinpadDevice;

/**
 * enviaComando takes a whole frame (16 ... 17 CRC) or a lone control byte; recebeResposta hands
 * out the pinpad's replies one at a time: the ACK, then the response frame when the command ends
 * (EOT after a CAN, NAK for a bad CRC).
 */
public class AcessoDiretoPinpad
{
    private final AbecsPinpadDevice mDevice;

    AcessoDiretoPinpad(final InterfaceUsuarioPinpad aUsuario)
    {
        mDevice = new AbecsPinpadDevice(new AbecsPinpadDevice.Display()
        {
            @Override
            public void showText(String aText)
            {
                aUsuario.mensagemNotificacao(AbecsPinpadDevice.lines16(aText), TipoNotificacao.MENSAGEM);
            }

            @Override
            public void showStatus(String aText)
            {
                aUsuario.mensagemNotificacao(AbecsPinpadDevice.lines16(aText), TipoNotificacao.PROCESSAMENTO);
            }

            @Override
            public void showPinEntry(String aMessage, int aDigits)
            {
                aUsuario.notificacaoCapturaPin(new NotificacaoCapturaPin(aMessage.replace('\r', ' '), aDigits));
            }

            @Override
            public void showContactless(int... aLeds)
            {
                aUsuario.ledsProcessamentoContactless(new LedsContactless(aLeds));
            }
        });
    }

    /** Returns the number of bytes taken. */
    public int enviaComando(byte[] aComando, int aTamanho)
    {
        mDevice.write(Arrays.copyOf(aComando, aTamanho));
        return aTamanho;
    }

    /**
     * Waits up to aTimeoutSegundos for the next reply and copies it into aBuffer; returns its
     * length, 0 when nothing came.
     */
    public int recebeResposta(byte[] aBuffer, long aTimeoutSegundos)
    {
        byte[] reply = mDevice.read(aTimeoutSegundos * 1000L);
        int length = Math.min(reply.length, aBuffer.length);
        System.arraycopy(reply, 0, aBuffer, 0, length);
        return length;
    }
}
