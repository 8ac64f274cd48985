/*
 * Collects the SDK's shared constants: kNoError is 0 and each abort cause has its own negative
 * code, alongside a completion status, the log tag, the frame buffer size and host names.
 */
package br.com.lordeno.destaxasdk;

public class LordenoSDKConst
{
    public static final int kNoError = 0;

    public static final int kAbortBluetoothNaoSuportado = -1;
    public static final int kAbortBluetoothDesligado = -2;

    public static final int kAbortServidorNaoDefinido = -12;
    public static final int kAbortServidorNaoLocalizado = -3;
    public static final int kAbortExcecaoConexao = -21;
    public static final int kAbortIOError = -4;

    public static final int kAbortPinpadNaoDefinido = -5;
    public static final int kAbortPinpadNaoLocalizado = -6;
    public static final int kAbortPinpadNaoAutorizado = -19;

    public static final int kAbortSemConexaoInternet = -20;

    public static final int kAbortExcecaoIO = -22;

    public static final int kAbortCancelamentoOperador = -8;
    public static final int kAbortTransacaoTimeout = -10;
    public static final int kAbortTransacaoCancelada = -11;

    public static final int kAbortErroSSLHandshake = -13;
    public static final int kAbortErroSSLCertificado = -14;
    public static final int kAbortErroSSLAlgoritmo = -15;
    public static final int kAbortErroSSLKeyStore = -16;
    public static final int kAbortErroSSLKeyManagement = -17;
    public static final int kAbortSSLException = -18;

    public static final int kAbortBadParameter = -100;
    /**
     * Positive, so it never collides with kNoError or any of the abort codes here.
     */
    public static final int kTransacaoConcluida = 2003;

    protected static final String kMensagemClosePinpad = "";

    /**
     * Used as the Log.d tag in PrinterLocator and as the prefix of the messages SdkStorage.save
     * throws.
     */
    public static final String kLogTag = "Mobile SDK";

    /**
     * 102400 bytes; FrameBuffer allocates its buffer with this size and discards a frame that
     * would grow past it.
     */
    protected static final int TAMANHO_BUFFER = 1024 * 100;

    public static final String kHOST_PRODUCAO = "app-prod.payments.example";
    public static final String kHOST_PRODUCAO_2 = "app-prod-2.payments.example";
    protected static final String kHOST_PARTNER = "app-partner.payments.example";

}
