// Stand-in for the P2 Pro's pinpad library (not ours): the PIN prompt and how many digits were typed.
package br.com.setis.sunmi.bibliotecapinpad.definicoes;

public class NotificacaoCapturaPin
{
    private final String mMensagem;
    private final int mDigitos;

    public NotificacaoCapturaPin(String aMensagem, int aDigitos)
    {
        mMensagem = aMensagem;
        mDigitos = aDigitos;
    }

    public String obtemMensagemCapturaPin()
    {
        return mMensagem;
    }

    public int obtemQuantidadeDigitosPin()
    {
        return mDigitos;
    }
}
