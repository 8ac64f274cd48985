/*
 * Lets a host Android app run payment-terminal operations (activation, sales, pre-authorizations,
 * voids, receipts, reports) and print receipts. Transaction operations validate their arguments,
 * load the request into the shared LordenoSDKTransactionIO object and run that object on a new
 * worker thread tagged with the transaction kind. The worker calls back into the listener methods
 * here, which store results in LordenoSDKInfo, reshape the result map for each kind of operation
 * and pass everything on to the caller's listener. configure is where the pinpad object is
 * obtained and where server, app and terminal data reach the IO layer, so the pinpad display and
 * keypad depend on it having run. Printing is separate: print calls queue style and content pairs
 * that a single background thread prints in order.
 */
package br.com.lordeno.destaxasdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.infrastructure.http.client.HttpClientGetDefault;
import br.com.lordeno.destaxasdk.infrastructure.http.client.HttpClientPostDefault;
import br.com.lordeno.destaxasdk.resources.activation.presentation.ActivationPresentation;
import br.com.lordeno.destaxasdk.resources.activation.repository.ActivationRepository;
import br.com.lordeno.destaxasdk.resources.activation.service.ActivationService;
import br.com.lordeno.destaxasdk.resources.exception.PinPadException;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * Facade the host app talks to: it validates input, hands the work to LordenoSDKTransactionIO on a
 * worker thread, relays the IO callbacks to the caller's listener, and keeps its own queue for
 * printing. Each Portuguese method delegates to its English counterpart, so validation and
 * behaviour live only in the English one.
 */
@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue", "RedundantSuppression"})
public class LordenoSDK implements LordenoSDKTransactionListener, LordenoSDKPinpadVirtualListener, LordenoSDKDebugListener
{
    // --------------------------------------------
    // dados para configuração
    // --------------------------------------------
    private String mVSPagueServerAddress;
    // Default port, kept when configure gets a null host together with port 0; any other
    // combination replaces it along with the host.
    private Integer mVSPagueServerPort = 60906;

    // --------------------------------------------
    // outras variáveis
    // --------------------------------------------
    private boolean mCancelInProgress;
    // Context used for the sound players, LordenoSDKInfo, LordenoSDKResources and the Android ID
    // lookup; it is set once in init.
    private Context mCallerContext;
    // Activity handed to the activation service, to the activation dialog and to the pinpad object
    // in configure.
    private Activity mActivity;
    private LordenoSDKResources mLordenoSDKResources;
    // Stays null until configure obtains a pinpad; usandoPinpadVirtual checks it for null before
    // using it.
    private PinPad mPinpadObject = null;
    // One instance is reused across operations: each transaction method first loads its request
    // into it with a do or get call, then startProcessing runs it on a fresh thread.
    private LordenoSDKTransactionIO mLordenoSDKTransactionIO;
    // Thread of the running operation; cancelProcessing clears it and treats null as nothing to
    // cancel.
    private Thread mThreadLordenoSDKTransactionIO;
    // Set only when the caller object implements the transaction listener; every transaction
    // callback below forwards to it.
    private LordenoSDKTransactionListener mCallerTransactionListener;
    // Set only when the caller implements the printer listener; the printer thread checks it
    // before reporting an out-of-paper state.
    private LordenoSDKPrinterListener mCallerPrinterListener;

    // One queued printer element: a kind plus a value whose type depends on the kind, such as a
    // style HashMap for the style kinds, a String for text and barcode, a Bitmap for image and
    // null for paperFeed. The printer thread casts elementValue according to elementType, so a
    // mismatched pair fails inside that thread's catch and the element is skipped.
    private static class PrinterItem
    {
        /**
         * Style kinds print nothing; they replace the current style map used by later elements of
         * the matching content kind.
         */
        public enum ElementType
        {
            textStyle,
            text,
            barcodeStyle,
            barcode,
            imageStyle,
            image,
            linefeed,
            paperFeed
        }

        public ElementType elementType;
        public Object elementValue;

        public PrinterItem(ElementType asType, Object asValue)
        {
            elementType = asType;
            elementValue = asValue;
        }

        public String getString()
        {
            return elementValue.toString();
        }
    }

    // Shared between the caller's thread, which appends, and the printer thread, which takes from
    // index 0. A Stack is a Vector, so each single call is synchronized, and remove(0) makes it
    // first-in first-out rather than last-in first-out.
    private Stack<PrinterItem> printerQueue = new Stack<>();
    // At most one printer thread runs at a time, because startPrinting returns early while this
    // one is alive.
    private Thread printerThread = null;
    // Current style of each content kind, replaced whenever a style element is dequeued; it
    // outlives a single print call, but every print method queues its own style first.
    private HashMap<String, Object> currentTextStyle = new HashMap<>();
    private HashMap<String, Object> currentBarcodeStyle = new HashMap<>();
    private HashMap<String, Object> currentImageStyle = new HashMap<>();
    // True when the last sale, pre-authorization or void was given a card number (a typed card);
    // onBegin then keeps the pinpad panel hidden.
    private boolean mCartaoDigitado;
    // Kind of operation on the worker thread; onBegin and onTransactionDone branch on it to decide
    // pinpad display, what to store and how to reshape the result map.
    private enum Transacao
    {
        Nenhuma,
        Ativacao,
        Venda,
        Cancelamento,
        Reimpressao,
        Relatorios,
        PreAutorizacao,
        PagamentoDigital
    }

    // Starts as Nenhuma and keeps the last started kind after the operation ends; only
    // startProcessing changes it.
    Transacao mTransacaoExecutando = Transacao.Nenhuma;
    // Holds terminal data filled on activation and the data of the last sale, pre-authorization,
    // void or digital payment, read back for reprints and the get methods.
    private LordenoSDKInfo mLordenoSDKInfo;
    // Static, so building a second LordenoSDK replaces these players for every instance.
    static MediaPlayer mPlayerBeepNFC_1;
    static MediaPlayer mPlayerBeepNFC_2;
    static MediaPlayer mPlayerPinpadKey;
    private int mOpcaoBeepNFC = 1; // 1=beep-1_100ms, 2=beep-2_100ms
    private Handler handler;
    // Built in init with GET and POST HTTP clients; shared by the IO layer and by the activation
    // dialog.
    private ActivationService activationService;

    // The caller is stored as transaction listener, printer listener or both, decided by
    // instanceof, so one object may serve both roles. The null checks go through validationError,
    // which reports onAbort before throwing. Order matters: the activation service is built before
    // the IO layer that receives it, and LordenoSDKInfo exists before its transaction list is
    // handed to the IO layer. Any exception is traced and rethrown, leaving the instance partly
    // built.
    private void init(Context aoContext, Object aoCaller, Activity aoActivity)
    {
        try
        {
            // The version appears as text and as a number, the same number getVersion returns.
            SDKLogs.trace("Mobile SDK", String.format("Starting LordenoSDK v%s.%s", "1.5.0", 150001L));

            if (aoContext == null) validationError("LordenoSDK", "aoContext não pode ser null");
            if (aoCaller == null)
                validationError("LordenoSDK", "aoCaller (LordenoSDKTransactionListener || LordenoSDKPrinterListener) não pode ser null");
            if (aoActivity == null) validationError("LordenoSDK", "aoActivity não pode ser null");
            if (aoCaller instanceof LordenoSDKTransactionListener)
                mCallerTransactionListener = (LordenoSDKTransactionListener) aoCaller;
            if (aoCaller instanceof LordenoSDKPrinterListener)
                mCallerPrinterListener = (LordenoSDKPrinterListener) aoCaller;
            mCallerContext = aoContext;
            mCancelInProgress = false;
            mActivity = aoActivity;

            // The players of an earlier instance are released before they are replaced.
            if (mPlayerPinpadKey != null) mPlayerPinpadKey.release();
            if (mPlayerBeepNFC_1 != null) mPlayerBeepNFC_1.release();
            if (mPlayerBeepNFC_2 != null) mPlayerBeepNFC_2.release();
            // Players are created from raw resources for each new instance and kept in static
            // fields, so the context of the newest instance backs them.
            mPlayerPinpadKey = MediaPlayer.create(aoContext, R.raw.klick_1);
            mPlayerBeepNFC_1 = MediaPlayer.create(aoContext, R.raw.nfc_beep_1_100);
            mPlayerBeepNFC_2 = MediaPlayer.create(aoContext, R.raw.nfc_beep_2_100);

            activationService = new ActivationService(
                    new ActivationRepository(new HttpClientGetDefault(), new HttpClientPostDefault()),
                    this, mActivity);
            mLordenoSDKInfo = new LordenoSDKInfo(mCallerContext);
            mLordenoSDKResources = new LordenoSDKResources(mCallerContext);

            // The IO layer receives this object as its listener, so every worker callback arrives
            // at the listener methods of this class.
            mLordenoSDKTransactionIO = new LordenoSDKTransactionIO(this, mCallerContext, activationService);
            mLordenoSDKTransactionIO.setTransactionList(mLordenoSDKInfo.getTransactionList());
        }
        catch (Exception e)
        {
            SDKLogs.trace("Mobile SDK", String.format("%s - LordenoSDK - %s", "Mobile SDK", e.getMessage()));
            throw e;
        }
    }

    // Reports a bad-parameter abort to the caller's listener before throwing, so the caller sees
    // onAbort and then gets IllegalArgumentException on its own thread. The message has the shape
    // "Mobile SDK [pagar] anValorPagamento deve ser maior que zero". Because it throws, code after
    // each validationError call only runs for valid input.
    void validationError(String method, String message)
    {
        onAbort(LordenoSDKConst.kAbortBadParameter);
        throw new IllegalArgumentException(String.format("%s [%s] %s", "Mobile SDK", method, message));
    }

    // loadSDK runs first so LordenoSDKResources.loadLibs has run before init creates
    // LordenoSDKResources and the rest.
    public LordenoSDK(Context aoContext, Object aoCaller, Activity aoActivity)
    {
        loadSDK(aoContext);
        init(aoContext, aoCaller, aoActivity);
    }

    // Static, so the host can load the libraries before building an instance; each constructor
    // calls it again.
    public static void loadSDK(Context aoContext)
    {
        LordenoSDKResources.loadLibs(aoContext);
    }

    // Decides by substring of Build.MODEL: for two model-name matches the answer depends on
    // whether a specific vendor class can be loaded with Class.forName; for a third match and for
    // every other model it returns true. The context parameter is not read.
    public static boolean isSupported(Context context)
    {
        if (Build.MODEL.contains("GPOS700"))
        {  //observar aqui que deve usar o GEDI apenas no GPOS
            try
            {
                Class.forName("br.com.gertec.gedi.GEDI");
                return true;
            } catch (ClassNotFoundException exception)
            {
                return false;
            }
        }
        else if (Build.MODEL.contains("P2-B"))
        {
            try
            {
                Class.forName("br.com.setis.sunmi.bibliotecapinpad.AcessoDiretoPinpad");
                return true;
            } catch (ClassNotFoundException exception)
            {
                return false;
            }
        }
        else if (Build.MODEL.contains("TSG800") || Build.MODEL.contains("G800"))
        {
            return true;
        }
        else
            {
                return true;
            }
    }

    // Throws RuntimeException instead of returning null; hasPrinter catches that and reports
    // false, while hasPinPad and getPinPadModel only catch PinPadException.
    private LordenoSDKResources getResources()
    {
        if (mLordenoSDKResources != null)
        {
            return mLordenoSDKResources;
        }
        else
        {
            throw new RuntimeException("mLordenoSDKResources is null");
        }
    }

    // Throws when the caller did not implement LordenoSDKTransactionListener. Every operation that
    // starts the worker thread calls this first.
    private void checkListener()
    {
        if (mCallerTransactionListener == null || !(mCallerTransactionListener instanceof LordenoSDKTransactionListener))
        {
            throw new RuntimeException(String.format("%s - Classe TransactionListener não implementada pelo chamador", "Mobile SDK"));
        }
    }

    // Uses the activity's application context for both library loading and init, so players and
    // stored data are tied to the application rather than to the activity.
    @Deprecated
    public LordenoSDK(Object aoCaller, Activity aoActivity)
    {
        loadSDK(aoActivity.getApplicationContext());
        init(aoActivity.getApplicationContext(), aoCaller, aoActivity);
    }

    public String getHostProducao()
    {
        return getHostProduction();
    }

    // Returns a constant; the server host passed to configure is separate and not read here.
    public String getHostProduction()
    {
        return "app-prod.payments.example";
    }

    @Deprecated
    public boolean temPinpad()
    {
        return hasPinPad();
    }

    public boolean temPinpad(String macAddress)
    {
        return hasPinPad(macAddress);
    }

    // Does not query hardware: it uppercases Build.MODEL and returns true when the model contains
    // any fragment of the list, so a model name that merely contains a short fragment such as P2
    // also counts.
    @Deprecated
    public boolean hasPinPad()
    {
        boolean hasDevice = false;
        String deviceModel = getBuildModel().toUpperCase();
        // The pipe is escaped because split takes a regular expression, and a bare "|" would split
        // between every character.
        String[] devices = "GPOS700|GPOS700X|GPOS700 MINI|PPC930|Lane3000|IPP320|TSG800|G800|P2".toUpperCase().split("\\|");
        for (String device : devices)
        {
            if (deviceModel.contains(device))
            {
                hasDevice = true;
                break;
            }
        }
        return hasDevice;
    }

    // Asks LordenoSDKResources for the pinpad of this MAC (null is allowed, as in configure) and
    // returns its own availability; a null pinpad or a PinPadException both give false.
    public boolean hasPinPad(String macAddress)
    {
        boolean has = false;
        try
        {
            PinPad pinPad = getResources().getPinPad(macAddress);
            if (pinPad != null)
                has = pinPad.isResourceAvailable();
        }
        catch (PinPadException e)
        {
        }
        return has;
    }

    // Passes null as MAC, the same lookup configure makes when no Bluetooth pinpad MAC is given.
    public String getPinPadModel()
    {
        return getPinPadModel(null);
    }

    // Returns null when no pinpad is found or the lookup throws PinPadException.
    public String getPinPadModel(String macAddress)
    {
        String pinPadModel = null;
        try
        {
            PinPad pinPad = getResources().getPinPad(macAddress);
            if (pinPad != null)
                pinPadModel = pinPad.getModel();
        }
        catch (PinPadException e)
        {
        }
        return pinPadModel;
    }

    // É chamada pelo app do CHAMADOR quando este clica em ENVIAR para continuar o processamento após apresentar os campos dinâmicos
    public void enviarCampoDinamico(String asDadoColetado)
    {
        sendDynamicField(asDadoColetado);
    }

    // Hands the typed value to the IO layer's sendInputData; it answers an earlier
    // onRequestDynamicField raised on the worker thread.
    public void sendDynamicField(String asDataEntered)
    {
        SDKLogs.trace("Call sendDynamicField");
        mLordenoSDKTransactionIO.sendInputData(asDataEntered);
    }

    // The caller's boolean answer is returned unchanged to the IO layer.
    @Override
    public boolean onRequestDynamicField(HashMap<String, String> aoHashMap)
    {
        SDKLogs.trace("Call onRequestField");
        return mCallerTransactionListener.onRequestDynamicField(aoHashMap);
    }

    // Hides the pinpad panel; used when configuration starts, when an operation ends and on abort.
    private void showTransactionPanel()
    {
        SDKLogs.trace("Call showTransactionPanel");
        mCallerTransactionListener.onShowPinpad(false);
    }

    // Only onBegin calls this, always with true, to show the pinpad panel.
    private void showPinpadPanel(boolean exibir)
    {
        SDKLogs.trace("Call showPinpadPanel");
        mCallerTransactionListener.onShowPinpad(exibir);
    }

    public void cancelarProcessamento()
    {
        cancelProcessing(true);
    }

    // Both public entry points pass true; onAbort is the only caller that passes false.
    public void cancelProcessing()
    {
        cancelProcessing(true);
    }

    // Reentrancy guard: onAbort calls cancelProcessing(false); the flag and the nulled thread turn
    // that nested call into a no-op. The interrupted worker reports onAbort(-8) itself once it has
    // stopped, so a new operation started from that callback does not meet the old one. When no
    // worker thread exists, nothing happens and no abort is reported.
    private void cancelProcessing(boolean canceledByUser)
    {
        if (!mCancelInProgress && mThreadLordenoSDKTransactionIO != null)
        {
            SDKLogs.trace("Call cancelProcessing");
            mCancelInProgress = true;

            // interrupt only sets the worker's interrupt flag; the worker has to notice it, so the
            // thread may still be running when this method returns.
            mThreadLordenoSDKTransactionIO.interrupt();

            mThreadLordenoSDKTransactionIO = null;

            mCancelInProgress = false;
        }
    }

    public void configurar(String asEnderecoServidor, int anPorta,
                           String asVersaoApp, String asNomeApp, String asNomeAppAbrev,
                           String asMacPinpad)
    {
        configure(asEnderecoServidor, anPorta, asVersaoApp, asNomeApp, asNomeAppAbrev, asMacPinpad);
    }

    // Validates server, app identity and the optional pinpad MAC, obtains the pinpad object and
    // passes everything, plus the Android ID, its short hash and the stored establishment, store
    // and terminal codes, to the IO layer. Text fields are trimmed before their length is checked,
    // so surrounding blanks do not count and a blank string passes as empty.
    public void configure(String asServerHost, int anServerPort, String asVersion,
                          String asApplication, String asAplicationAlias,
                          String asMacPinpad)
    {
        SDKLogs.trace("Call configure");

        // verificação do endereço/porta do servidor
        if (asServerHost != null || anServerPort != 0)
        {
            // Host and port are checked as a pair: giving either one demands both, with a port of
            // at least 1024. Example: (null, 0) keeps the stored values; ("host", 8080) replaces
            // them; ("host", 0) and (null, 8080) are rejected.
            if (asServerHost == null || anServerPort < 1024)
                validationError("Mobile SDK", "asServerHost ou anServerPort inválido");

            mVSPagueServerAddress = asServerHost;
            mVSPagueServerPort = anServerPort;
        }

        // verificação da versão do app
        String lsVersion = asVersion;
        if (lsVersion != null) lsVersion = lsVersion.trim();
        // Example: "  1.2.3  " is trimmed to "1.2.3" (5 characters) and accepted; null is
        // rejected, as is anything longer than 16 after trimming.
        if (lsVersion == null || lsVersion.length() > 16)
            validationError("configurar", "asVersion não pode ser null nem ter mais de 16 posições");

        // verificação do nome da aplicação
        String lsApplication = asApplication;
        if (lsApplication != null) lsApplication = lsApplication.trim();
        if (lsApplication == null || lsApplication.length() > 40)
            validationError("configurar", "asApplication não pode ser null nem ter mais de 40 posições");

        // verificação do nome abreviado do sistema
        String lsApplicationAlias = asAplicationAlias;
        if (lsApplicationAlias != null) lsApplicationAlias = lsApplicationAlias.trim();
        if (lsApplicationAlias == null || lsApplicationAlias.length() > 16)
            validationError("configurar", "asApplicationAlias não pode ser null nem ter mais de 16 posições");

        // verificação do MAC do pinpad bluetooth
        String lsMacPinpad = asMacPinpad;
        if (lsMacPinpad != null)
        {
            // Uppercasing lets lowercase hex pass the regex, and the normalised form, not the
            // caller's string, goes to getPinPad. Example: " aa:bb:cc:dd:ee:ff " becomes
            // "AA:BB:CC:DD:EE:FF". Each of the five groups accepts ':' or '-', so separators may
            // even be mixed.
            lsMacPinpad = lsMacPinpad.trim().toUpperCase();
            if (!lsMacPinpad.matches("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$"))
                validationError("configurar", "asMacPinpad inválido");
        }

        // obtenção do pinpad
        try
        {
            // A null MAC is passed through as is. When a pinpad is found, this object is
            // registered as its listener and given the activity, so the pinpad's callbacks land in
            // the listener methods of this class.
            mPinpadObject = mLordenoSDKResources.getPinPad(lsMacPinpad);
            if (mPinpadObject != null)
            {
                mPinpadObject.setPinpadListener(this);
                mPinpadObject.setActivity(mActivity);
            }
            else
            {
                SDKLogs.trace("Pinpad object not found");
            }
        }
        catch (PinPadException e)
        {
            // A PinPadException is only printed; mPinpadObject keeps whatever it held before, and
            // that is what the IO layer receives.
            e.printStackTrace();
        }

        //configura a camada de IO da SDK com os dados e ponteiro para os listeners
        mLordenoSDKTransactionIO.configurar(lsVersion, lsApplication,
                lsApplicationAlias, mVSPagueServerAddress,
                mVSPagueServerPort, mPinpadObject, getAndroidId(),
                getAndroidIdHash(), getInformation("estabelecimento"),
                getInformation("loja"), getInformation("terminal"));
    }

    @SuppressWarnings("JavadocDeclaration")
    /**
     * @deprecated
     * This method is Deprecated show this post from PINPAD MP15:
     * <a href="https://gertec.atlassian.net/servicedesk/customer/portal/15/article/57943879110852609">clique aqui</a>
     */
    @Deprecated
    public void setPinpadKeepAliveTime(int timeAlive)
    {
        Log.w("setPinpadKeepAliveTime", "This method is Deprecated show this post from PINPAD MP15: https://gertec.atlassian.net/servicedesk/customer/portal/15/article/57943879110852609");
    }

    // descontinuado - permanece temporariamente para retrocompatibilidade
    @Deprecated
    public void ativarTerminal(String asCnpjCpf)
    {
        activateTerminal(asCnpjCpf);
    }

    public void ativarTerminal(String asCnpjCpf, String numeroAssinatura)
    {
        activateTerminal(asCnpjCpf, numeroAssinatura);
    }

    // descontinuado - permanece temporariamente para retrocompatibilidade
    @Deprecated
    public void activateTerminal(String asCnpjCpf)
    {
        // Opens the activation dialog, which asks for the subscription number; this method does no
        // validation or listener check and starts no worker thread itself.
        new ActivationPresentation(mActivity, asCnpjCpf, activationService)
                .requestSubscriptionNumber();
    }

    // The listener is checked first, so a missing one throws RuntimeException before the document
    // is examined. The result reaches onTransactionDone as an Ativacao, which stores the terminal
    // data.
    public void activateTerminal(String document, String subscriptionNumber)
    {
        checkListener();

        if(Objects.isNull(document) || document.trim().isEmpty())
        {
            validationError("activate", "CNPJ/CPF está inválido");
        }

        // The pattern is matched against the untrimmed value, so only punctuated documents pass:
        // ddd.ddd.ddd-dd or dd.ddd.ddd/dddd-dd; bare digits or surrounding blanks are rejected.
        if (!document.matches("(^\\d{3}\\.\\d{3}\\.\\d{3}\\-\\d{2}$)|(^\\d{2}\\.\\d{3}\\.\\d{3}\\/\\d{4}\\-\\d{2}$)"))
        {
            validationError("activate", "CNPJ/CPF está inválido");
        }

        mLordenoSDKTransactionIO.doActivate(document, subscriptionNumber, getAndroidId(), getAndroidIdHash());
        startProcessing(Transacao.Ativacao);
    }

    // pagar
    public void pagar(double anValor, String asForma, int anParcelas, boolean abComJuros)
    {
        pay(anValor, asForma, anParcelas, abComJuros);
    }

    public void pagar(double anValorPagamento, String asFormaPagamento, int anNumeroParcelas, boolean abComJuros,
                      String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        pay(anValorPagamento,asFormaPagamento,anNumeroParcelas,abComJuros,asTransacaoCartaoNumero,asTransacaoCartaoValidade,asTransacaoCartaoCodigoSeguranca);
    }

    public void pay(double anValorPagamento, String asFormaPagamento, int anNumeroParcelas, boolean abComJuros)
    {
        pay(anValorPagamento, asFormaPagamento, anNumeroParcelas, abComJuros, null, null, null);
    }

    // Accepts "debito", "credito" or "pix" in any case and with surrounding blanks; the normalised
    // form reaches doPay. Checks: amount above zero; debit and pix need exactly 1 instalment, no
    // interest and no typed-card fields; credit needs 1 to 99 instalments and interest only with
    // more than one. Example: ("Credito ", 3, true) passes; ("credito", 1, true) and ("pix", 2,
    // false) are rejected.
    public void pay(double anValorPagamento, String asFormaPagamento, int anNumeroParcelas, boolean abComJuros,
                    String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        SDKLogs.trace("Call pay");

        checkListener();

        String lsFormaPagamento = asFormaPagamento;
        if (lsFormaPagamento != null) lsFormaPagamento = lsFormaPagamento.trim().toLowerCase();

        if (anValorPagamento <= 0) validationError("pagar", "anValorPagamento deve ser maior que zero");

        if (lsFormaPagamento != null && (lsFormaPagamento.equals("debito") || lsFormaPagamento.equals("pix")))
        {
            if (anNumeroParcelas != 1 || abComJuros)
                validationError("pagar", "pagamento \"" + asFormaPagamento + "\" deve ter anNumeroParcelas = 1 e abComJuros = false");
            if (asTransacaoCartaoNumero != null || asTransacaoCartaoValidade != null || asTransacaoCartaoCodigoSeguranca != null)
                validationError("pagar", "pagamento \"" + asFormaPagamento + "\" não deve efetuar venda digitada.");
        }
        else if (lsFormaPagamento != null && lsFormaPagamento.equals("credito"))
        {
            if (anNumeroParcelas < 1 || anNumeroParcelas > 99)
                validationError("pagar", "pagamento \"credito\" deve ter parcelas de 1 até 99 parcelas");
            if (anNumeroParcelas == 1 && abComJuros)
                validationError("pagar", "pagamento \"credito\" a vista deve ter abComJuros = false");
        }
        else
            validationError("pagar", "asFormaPagamento deve ser igual a \"debito\" ou \"credito\"");

        // Pix goes to doDigitalPay with the amount only, since instalments and interest were
        // already forced to 1 and false; it is tagged PagamentoDigital, a kind for which onBegin
        // never shows the pinpad.
        if (lsFormaPagamento != null && lsFormaPagamento.equals("pix"))
        {
            mLordenoSDKTransactionIO.doDigitalPay(anValorPagamento);
            startProcessing(Transacao.PagamentoDigital);
        }
        else
        {
            // registra se a venda é digitada para o processamento da resposta
            mCartaoDigitado = asTransacaoCartaoNumero != null;
            // Card fields may be null; only the card number decides whether the sale counts as
            // typed.
            mLordenoSDKTransactionIO.doPay(anValorPagamento, lsFormaPagamento, anNumeroParcelas, abComJuros,
                    asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
            startProcessing(Transacao.Venda);
        }
    }

    // solicitar preautorização
    public void solicitarPreautorizacao(double anValor, int anParcelas, boolean abComJuros)
    {
        requestPreAuthorization(anValor, anParcelas, abComJuros, null, null, null);
    }

    public void solicitarPreautorizacao(double anValor, int anParcelas, boolean abComJuros,
                                        String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        requestPreAuthorization(anValor, anParcelas, abComJuros, asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
    }

    public void requestPreAuthorization(double anValor, int anNumeroParcelas, boolean abComJuros)
    {
        requestPreAuthorization(anValor, anNumeroParcelas, abComJuros, null, null, null);
    }

    public void requestPreAuthorization(double anValor, int anNumeroParcelas, boolean abComJuros,
                                        String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        SDKLogs.trace("Call requestPreAuthorization");
        preAuthorize(false, anValor, anNumeroParcelas, abComJuros, null, null, asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
    }

    // confirmar preautorização
    public void confirmarPreautorizacao(double anValor, int anParcelas, boolean abComJuros,
                                        String asDocumentoPreAutorizacao, String asDataPreAutorizacao)
    {
        confirmPreAuthorization(anValor, anParcelas, abComJuros, asDocumentoPreAutorizacao, asDataPreAutorizacao, null, null, null);
    }

    public void confirmarPreautorizacao(double anValor, int anParcelas, boolean abComJuros,
                                        String asDocumentoPreAutorizacao, String asDataPreAutorizacao,
                                        String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        confirmPreAuthorization(anValor, anParcelas, abComJuros, asDocumentoPreAutorizacao, asDataPreAutorizacao, asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
    }

    public void confirmPreAuthorization(double anValor, int anParcelas, boolean abComJuros,
                                        String asDocumento, String asDataTransacao)
    {
        preAuthorize(true, anValor, anParcelas, abComJuros, asDocumento, asDataTransacao, null, null, null);
    }

    public void confirmPreAuthorization(double anValor, int anParcelas, boolean abComJuros,
                                        String asDocumento, String asDataTransacao,
                                        String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        SDKLogs.trace("Call confirmPreAuthorization");
        preAuthorize(true, anValor, anParcelas, abComJuros, asDocumento, asDataTransacao, asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
    }

    // Shared by request (false) and confirmation (true). Both apply the credit instalment rules;
    // only confirmation needs the original 6-digit document number and a dd/mm/aa date, and for a
    // request both stay null when passed to doPreAuthorize. Example: a confirmation with "  123456
    // " sends "123456".
    private void preAuthorize(boolean aConfirmarPreAutorizacao, double aValorPagamento, int anNumeroParcelas,
                              boolean abComJuros, String asDocumento, String asDataTransacao,
                              String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        SDKLogs.trace("Call preAuthorize");

        checkListener();

        if (aValorPagamento <= 0) validationError("pre-autorizar", "anValor deve ser maior que zero");
        if (anNumeroParcelas < 1 || anNumeroParcelas > 99) validationError("pre-autorizar", "pagamento \"credito\" deve ter parcelas de 1 até 99 parcelas");
        if (anNumeroParcelas == 1 && abComJuros) validationError("pre-autorizar", "pagamento \"credito\" a vista deve ter abComJuros = false");

        // The trimmed values are the ones sent to the IO layer.
        String lsDocumento = asDocumento;
        String lsDataTransacao = asDataTransacao;
        if (aConfirmarPreAutorizacao)
        {
            // verificação dos dados complementares para confirmar a préautorização
            if (lsDocumento != null) lsDocumento = lsDocumento.trim();
            if (lsDocumento == null || !lsDocumento.matches("^\\d{6}$"))
                validationError("pre-autorizar", "asDocumento deve ser informado com 6 algarismos");
            if (lsDataTransacao != null) lsDataTransacao = lsDataTransacao.trim();
            if (lsDataTransacao == null || !lsDataTransacao.matches("^\\d{2}/\\d{2}/\\d{2}$"))
                validationError("pre-autorizar", "asDataTransacao deve ser informado no formato dd/mm/aa");
        }

        // registra se a venda é digitada para o processamento da resposta
        mCartaoDigitado = asTransacaoCartaoNumero != null;
        mLordenoSDKTransactionIO.doPreAuthorize(aValorPagamento, anNumeroParcelas, abComJuros, lsDocumento, lsDataTransacao,asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
        startProcessing(Transacao.PreAutorizacao);
    }

    // cancelar
    public void cancelarTransacao(double anValorTransacao, String anDocumentoTransacao, String asDataTransacao)
    {
        voidTransaction(anValorTransacao, anDocumentoTransacao, asDataTransacao, null, null, null);
    }

    public void cancelarTransacao(double anValorTransacao, String anDocumentoTransacao, String asDataTransacao,
                                  String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        voidTransaction(anValorTransacao, anDocumentoTransacao, asDataTransacao, asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
    }

    public void voidTransaction(double anValorTransacao, String anDocumentoTransacao, String asDataTransacao)
    {
        voidTransaction(anValorTransacao, anDocumentoTransacao, asDataTransacao, null, null, null);
    }

    // Uses the same document and date rules as a pre-authorization confirmation; the trimmed
    // values are what doCancel receives.
    public void voidTransaction(double anValorCancelamento, String asDocumento, String asDataTransacao,
                                String asTransacaoCartaoNumero, String asTransacaoCartaoValidade, String asTransacaoCartaoCodigoSeguranca)
    {
        SDKLogs.trace("Call voidTransaction");

        checkListener();

        if (anValorCancelamento <= 0) validationError("cancelar", "anValorCancelamento deve ser maior que zero");

        // verificação dos dados complementares para o cancelamento
        String lsDocumento = asDocumento;
        if (lsDocumento != null) lsDocumento = lsDocumento.trim();
        String lsDataTransacao = asDataTransacao;
        if (lsDocumento == null || !lsDocumento.matches("^\\d{6}$"))
            validationError("cancelar", "asDocumento deve ser informado com 6 algarismos");
        if (lsDataTransacao != null) lsDataTransacao = lsDataTransacao.trim();
        if (lsDataTransacao == null || !lsDataTransacao.matches("^\\d{2}/\\d{2}/\\d{2}$"))
            validationError("cancelar", "asDataTransacao deve ser informado no formato dd/mm/aa");

        // registra se a venda é digitada para o processamento da resposta
        mCartaoDigitado = asTransacaoCartaoNumero != null;
        mLordenoSDKTransactionIO.doCancel(anValorCancelamento, lsDocumento, lsDataTransacao, asTransacaoCartaoNumero, asTransacaoCartaoValidade, asTransacaoCartaoCodigoSeguranca);
        startProcessing(Transacao.Cancelamento);
    }

    // obterComprovante
    public void obterComprovante()
    {
        getReceipt();
    }

    // Nothing to validate. When the worker finishes, onTransactionDone discards its map and
    // rebuilds the result from the receipts stored after the last sale, pre-authorization, void or
    // digital payment.
    public void getReceipt()
    {
        SDKLogs.trace("Call getReceipt");

        checkListener();
        mLordenoSDKTransactionIO.getReceipt();
        startProcessing(Transacao.Reimpressao);
    }

    // obterRelatorio
    public void obterRelatorio(String asData)
    {
        getReport(asData);
    }

    // Single-day report; the date must match dd/mm/aa after trimming. The report text arrives as
    // comprovante_1via, which onTransactionDone also copies to relatorio_transacoes.
    public void getReport(String asDataRelatorio)
    {
        SDKLogs.trace("Call getReport");

        checkListener();

        String lsDataRelatorio = asDataRelatorio;
        if (lsDataRelatorio != null) lsDataRelatorio = lsDataRelatorio.trim();
        if (lsDataRelatorio == null || !lsDataRelatorio.matches("^\\d{2}/\\d{2}/\\d{2}$"))
            validationError("obterRelatorio", "asDataRelatorio deve ser informado no formato dd/mm/aa");

        mLordenoSDKTransactionIO.getReport(lsDataRelatorio);
        startProcessing(Transacao.Relatorios);
    }

    // obterRelatorioPeriodo
    public void obterRelatorioPeriodo(String asPeriodoInicio, String asPeriodoFim)
    {
        getReport(asPeriodoInicio, asPeriodoFim);
    }

    // Range report; each end must match dd/mm/aa-hh:mm:ss after trimming, with a hyphen between
    // date and time, so a space in its place is rejected.
    public void getReport(String asPeriodoInicio, String asPeriodoFim)
    {
        SDKLogs.trace("Call getReport");

        checkListener();

        String lsPeriodoInicio = asPeriodoInicio;
        if (lsPeriodoInicio != null) lsPeriodoInicio = lsPeriodoInicio.trim();
        if (lsPeriodoInicio == null || !lsPeriodoInicio.matches("^\\d{2}/\\d{2}/\\d{2}-\\d{2}:\\d{2}:\\d{2}$"))
            validationError("obterRelatorioPeriodo", "asPeriodoInicio deve ser informado no formato dd/mm/aa-hh:mm:ss");

        String lsPeriodoFim = asPeriodoFim;
        if (lsPeriodoFim != null) lsPeriodoFim = lsPeriodoFim.trim();
        if (lsPeriodoFim == null || !lsPeriodoFim.matches("^\\d{2}/\\d{2}/\\d{2}-\\d{2}:\\d{2}:\\d{2}$"))
            validationError("obterRelatorioPeriodo", "asPeriodoFim deve ser informado no formato dd/mm/aa-hh:mm:ss");

        mLordenoSDKTransactionIO.getReportByRange(lsPeriodoInicio, lsPeriodoFim);
        startProcessing(Transacao.Relatorios);
    }

    // Each call starts a new thread running the same LordenoSDKTransactionIO instance, which the
    // do* or get* call just before has prepared.
    private void startProcessing(Transacao aoTransacao)
    {
        SDKLogs.trace("Call startProcessing");

        // Set before start so the worker's first callbacks, such as onBegin and onTransactionDone,
        // already see the new kind.
        mTransacaoExecutando = aoTransacao;
        mThreadLordenoSDKTransactionIO = new Thread(mLordenoSDKTransactionIO);
        mThreadLordenoSDKTransactionIO.start();
    }

    @Override
    public void onConfig()
    {
        // Hides the pinpad panel before telling the caller that configuration is under way.
        SDKLogs.trace("Call onConfig");
        showTransactionPanel();
        mCallerTransactionListener.onConfig();
    }

    // Shows the pinpad panel only when all of these hold: the operation reads a card (sale,
    // pre-authorization or void), no card number was typed, and usandoPinpadVirtual is true; for a
    // void, the IO layer must also not be cancelling a pix. Activation, receipt, report and
    // digital payment go straight to the caller.
    @Override
    public void onBegin()
    {
        SDKLogs.trace("Call onBegin");
        switch (mTransacaoExecutando)
        {
            case PreAutorizacao:
            case Venda:
                if (!mCartaoDigitado && usandoPinpadVirtual())
                {
                    showPinpadPanel(true);
                }
                break;
            case Cancelamento:
                if (!mCartaoDigitado)
                {
                    if (!mLordenoSDKTransactionIO.estaCancelandoPix() && usandoPinpadVirtual())
                    {
                        showPinpadPanel(true);
                    }
                }
                break;
        }
        mCallerTransactionListener.onBegin();
    }

    // All three must hold: configure obtained a pinpad, it is a virtual one, and the IO layer says
    // the current flow uses it. The null check comes first so the other two are never called on a
    // missing pinpad.
    public boolean usandoPinpadVirtual()
    {
        SDKLogs.trace("Call usandoPinpadVirtual");
        return mPinpadObject != null
                && mPinpadObject.isVirtual()
                && mLordenoSDKTransactionIO.usingPinpad();
    }

    @Override
    public void onShowPinpad(boolean anShow)
    {
        SDKLogs.trace("Call onShowPinpad");
        mCallerTransactionListener.onShowPinpad(anShow);
    }

    @Override
    public void onDisplayPinpadMessage(List<String> aoLines)
    {
        SDKLogs.trace("Call onDisplayPinpadMessage");
        mCallerTransactionListener.onDisplayPinpadMessage(aoLines);
    }

    @Override
    public void onSetKeyboard()
    {
        SDKLogs.trace("Call onSetKeyboard");
        mCallerTransactionListener.onSetKeyboard();
    }

    // A beep option of 0 or below turns the NFC beep off.
    @Override
    public void onNFCDetected()
    {
        SDKLogs.trace("Call onNFCDetected");

        if (mOpcaoBeepNFC > 0) playBeepNFC();
    }

    // Plays only when Build.MODEL equals one of three names, ignoring case, an exact match unlike
    // hasPinPad's substring test; option 1 or 2 picks the player and any other value plays
    // nothing.
    public void playBeepNFC()
    {
        SDKLogs.trace("Call playBeepNFC");

        // beep apenas nos modelos GPOS700
        if (getBuildModel().equalsIgnoreCase("GPOS700") ||
                getBuildModel().equalsIgnoreCase("GPOS700X") ||
                getBuildModel().equalsIgnoreCase("GPOS700 MINI"))
        {
            switch (mOpcaoBeepNFC)
            {
                case 1:
                    mPlayerBeepNFC_1.start();
                    break;
                case 2:
                    mPlayerBeepNFC_2.start();
                    break;
            }
        }
    }

    @Override
    public void onPinpadKeyClick()
    {
        SDKLogs.trace("onPinpadKeyClick called");
        playBeepPinpadKey();
    }

    // Plays the key click whatever the device model.
    public void playBeepPinpadKey()
    {
        SDKLogs.trace("playBeepPinpadKey called");
        mPlayerPinpadKey.start();
    }

    public void definirTecladoPinPad(Button btn1, Button btn2, Button btn3,
                                     Button btn4, Button btn5, Button btn6,
                                     Button btn7, Button btn8, Button btn9,
                                     Button btn0, Button btnCancel, Button btnConfirm, Button btnClear,
                                     Activity aActivity)
    {
        setPinPadKeyboard(btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnCancel, btnConfirm, btnClear, aActivity);
    }

    // Hands the host's thirteen buttons and activity to the pinpad object for its on-screen
    // keypad. Precondition: configure has found a pinpad, so mPinpadObject is not null.
    public void setPinPadKeyboard(Button btn1, Button btn2, Button btn3,
                                     Button btn4, Button btn5, Button btn6,
                                     Button btn7, Button btn8, Button btn9,
                                     Button btn0, Button btnCancel, Button btnConfirm, Button btnClear,
                                     Activity aActivity)
    {
        SDKLogs.trace("setPinPadKeyboard called");
        mPinpadObject.setKeyboard(btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnCancel, btnConfirm, btnClear, aActivity);
    }

    // Two server replies for bad credentials, differing only in their bracketed code, are replaced
    // by one support message; every message then goes through Support.replaceAccentedWords before
    // reaching the caller. onTransactionDone uses this method too, whereas onAbort calls the
    // caller's onProgress directly.
    @Override
    public void onProgress(String aoMessage)
    {
        SDKLogs.trace(String.format("onProgress called with: %s", aoMessage));
        String ls_message;
        if (aoMessage.equals("[00009] Usuario e/ou senha invalido.") || aoMessage.equals("[00055] Usuario e/ou senha invalido."))
        {
            ls_message = "Usuário / Senha Inválido.\nContate o Suporte.";
        }
        else
        {
            ls_message = aoMessage;
        }

        String accentedString = Support.replaceAccentedWords(ls_message);
        mCallerTransactionListener.onProgress(accentedString);
    }

    @Override
    public void onProgress(String aoMessage, String aoMessageType)
    {
        SDKLogs.trace("Call onProgress");

        String[] mMessage = aoMessage.split("\n");
        String[] mMessageType = aoMessageType.split("\n");

        if (mMessageType.length > 0 && "TXT".equalsIgnoreCase(mMessageType[0]) &&  "QRCODE".equalsIgnoreCase(mMessage[0]))
        {

            if (mMessageType.length > 1 && mMessage.length > 1)
            {
                mCallerTransactionListener.onProgress(mMessage[1], "PAYMENT_IMAGE");
            }

            if (mMessageType.length > 2 && mMessage.length > 2)
            {
                mCallerTransactionListener.onProgress(mMessage[2], "PAYMENT_LINK");
            }
        }
    }

    @Override
    public void onBeforeDone()
    {
        SDKLogs.trace("Call onBeforeDone");
        mCallerTransactionListener.onBeforeDone();
    }

    // Works in two passes over the worker's result map. The first stores data: for sale,
    // pre-authorization, void and digital payment the raw transaction blob, receipts and
    // transaction fields; for activation the terminal identity and address. The second pass, after
    // onBeforeDone, reshapes the same map for the caller, so the blob must be saved before that
    // pass removes it.
    @Override
    public void onTransactionDone(HashMap<String, String> aoHashMap)
    {
        SDKLogs.trace("Call onTransactionDone");
        // atualizar dados da transação/terminal
        switch (mTransacaoExecutando)
        {
            case PreAutorizacao:
            case Venda:
            case Cancelamento:
            case PagamentoDigital:
                mLordenoSDKInfo.saveTransactionData(aoHashMap.get("sdk_dados_transacao"));
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "comprovante_1via");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "comprovante_2via");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "comprovante_sms");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_administradora");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_autorizacao");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_cartao_numero");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_comprovante_1via");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_comprovante_2via");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_comprovante_resumido");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_data");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_nsu");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_nsu_rede");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_pagamento");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_parcela");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_produto");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_rede");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_tipo_cartao");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_valor");
                mLordenoSDKInfo.setDadosSDK(aoHashMap, "transacao_vencimento");
                mLordenoSDKInfo.updateInfo();
                break;
            case Ativacao:
                // Limpar os dados do SDK caso a ativação seja de um terminal diferente do ativado antes.
                if (!Objects.equals(mLordenoSDKInfo.getDadosTerminal("estabelecimento"),
                        aoHashMap.get("estabelecimento")) ||
                        !Objects.equals(mLordenoSDKInfo.getDadosTerminal("loja"),
                                aoHashMap.get("loja")) ||
                        !Objects.equals(mLordenoSDKInfo.getDadosTerminal("terminal"),
                                aoHashMap.get("terminal")))
                {
                    // Objects.equals counts two nulls as equal. Example: stored terminal "001" and
                    // new "002" wipe the data; a code missing on both sides does not trigger a
                    // wipe.
                    mLordenoSDKInfo.limparDadosSDK();
                }
                mLordenoSDKInfo.setDadosTerminal("cnpj_cpf", aoHashMap.get("cnpj_cpf"));
                mLordenoSDKInfo.setDadosTerminal("estabelecimento", aoHashMap.get("estabelecimento"));
                mLordenoSDKInfo.setDadosTerminal("loja", aoHashMap.get("loja"));
                mLordenoSDKInfo.setDadosTerminal("terminal", aoHashMap.get("terminal"));
                mLordenoSDKInfo.setDadosTerminal("razaosocial", aoHashMap.get("razaosocial"));
                mLordenoSDKInfo.setDadosTerminal("logradouro", aoHashMap.get("logradouro"));
                mLordenoSDKInfo.setDadosTerminal("numero", aoHashMap.get("numero"));
                mLordenoSDKInfo.setDadosTerminal("complemento", aoHashMap.get("complemento"));
                mLordenoSDKInfo.setDadosTerminal("cep", aoHashMap.get("cep"));
                mLordenoSDKInfo.setDadosTerminal("bairro", aoHashMap.get("bairro"));
                mLordenoSDKInfo.setDadosTerminal("cidade", aoHashMap.get("cidade"));
                mLordenoSDKInfo.setDadosTerminal("uf", aoHashMap.get("uf"));
                mLordenoSDKInfo.setDadosTerminal("pais", aoHashMap.get("pais"));
                mLordenoSDKInfo.setDadosTerminal("fone", aoHashMap.get("fone"));
                mLordenoSDKInfo.setDadosTerminal("email", aoHashMap.get("email"));
                mLordenoSDKInfo.setDadosTerminal("site", aoHashMap.get("site"));

                mLordenoSDKInfo.updateInfo();
                break;
        }

        // preparar os dados antes de repassar para o chamador
        onBeforeDone();
        SDKLogs.trace("Mobile SDK", "onTransactionDone");
        switch (mTransacaoExecutando)
        {
            case PreAutorizacao:
            case Venda:
            case PagamentoDigital:
            case Cancelamento:
                // The message is uppercased and shown through onProgress even for denied
                // transactions; the null check keeps toUpperCase from failing when the key is
                // present with a null value.
                if (aoHashMap.containsKey("mensagem")
                        && Objects.nonNull(aoHashMap.get("mensagem")))
                    onProgress(aoHashMap.get("mensagem").toUpperCase()); //apenas para forçar mostrar a mensagem no display mesmo que a transação seja negada
                aoHashMap.remove("sdk_dados_transacao"); // removendo para evitar que seja enviado para a aplicação.
                // The via keys hold the same text as the three receipts; a missing receipt gives a
                // null alias, since put stores whatever get returns.
                aoHashMap.put("via_estabelecimento", aoHashMap.get("comprovante_1via"));
                aoHashMap.put("via_cliente", aoHashMap.get("comprovante_2via"));
                aoHashMap.put("via_cliente_sms", aoHashMap.get("comprovante_sms"));
                break;
            case Reimpressao:
                // The worker's map is discarded; if any of the three stored receipts is missing,
                // the caller receives an empty map. Otherwise both printed copies are wrapped in
                // reprint banners, and the SMS copy gets its prefix only when it is stored as
                // non-null.
                aoHashMap.clear();
                if (mLordenoSDKInfo.dadosSDKContainsKey("comprovante_1via")
                        && mLordenoSDKInfo.dadosSDKContainsKey("comprovante_2via")
                        && mLordenoSDKInfo.dadosSDKContainsKey("comprovante_sms"))
                {
                    String ls_comprovante = "***REIMPRESSÃO***\r\n\r\n" +
                            mLordenoSDKInfo.getDadosSDK("comprovante_1via") +
                            "\r\n***REIMPRESSÃO***";
                    aoHashMap.put("comprovante_1via", ls_comprovante);
                    aoHashMap.put("via_estabelecimento", ls_comprovante);
                    ls_comprovante = "***REIMPRESSÃO***\r\n\r\n" +
                            mLordenoSDKInfo.getDadosSDK("comprovante_2via") +
                            "\r\n***REIMPRESSÃO***";
                    aoHashMap.put("comprovante_2via", ls_comprovante);
                    aoHashMap.put("via_cliente", ls_comprovante);
                    ls_comprovante = mLordenoSDKInfo.getDadosSDK("comprovante_sms");
                    if (ls_comprovante != null) ls_comprovante = "[REENVIO] " + mLordenoSDKInfo.getDadosSDK("comprovante_sms");
                    aoHashMap.put("comprovante_sms", ls_comprovante);
                    aoHashMap.put("via_cliente_sms", ls_comprovante);
                    aoHashMap.put("transacao_administradora", mLordenoSDKInfo.getDadosSDK("transacao_administradora"));
                    aoHashMap.put("transacao_autorizacao", mLordenoSDKInfo.getDadosSDK("transacao_autorizacao"));
                    aoHashMap.put("transacao_cartao_numero", mLordenoSDKInfo.getDadosSDK("transacao_cartao_numero"));
                    aoHashMap.put("transacao_comprovante_1via", mLordenoSDKInfo.getDadosSDK("transacao_comprovante_1via"));
                    aoHashMap.put("transacao_comprovante_2via", mLordenoSDKInfo.getDadosSDK("transacao_comprovante_2via"));
                    aoHashMap.put("transacao_comprovante_resumido", mLordenoSDKInfo.getDadosSDK("transacao_comprovante_resumido"));
                    aoHashMap.put("transacao_data", mLordenoSDKInfo.getDadosSDK("transacao_data"));
                    aoHashMap.put("transacao_nsu", mLordenoSDKInfo.getDadosSDK("transacao_nsu"));
                    aoHashMap.put("transacao_nsu_rede", mLordenoSDKInfo.getDadosSDK("transacao_nsu_rede"));
                    aoHashMap.put("transacao_pagamento", mLordenoSDKInfo.getDadosSDK("transacao_pagamento"));
                    aoHashMap.put("transacao_parcela", mLordenoSDKInfo.getDadosSDK("transacao_parcela"));
                    aoHashMap.put("transacao_produto", mLordenoSDKInfo.getDadosSDK("transacao_produto"));
                    aoHashMap.put("transacao_rede", mLordenoSDKInfo.getDadosSDK("transacao_rede"));
                    aoHashMap.put("transacao_tipo_cartao", mLordenoSDKInfo.getDadosSDK("transacao_tipo_cartao"));
                    aoHashMap.put("transacao_valor", mLordenoSDKInfo.getDadosSDK("transacao_valor"));
                    aoHashMap.put("transacao_vencimento", mLordenoSDKInfo.getDadosSDK("transacao_vencimento"));
                    aoHashMap.put("transacao_payment_id", mLordenoSDKInfo.getDadosSDK("transacao_payment_id"));
                }
                break;
            case Relatorios:
                // The report text is also exposed under relatorio_transacoes; activation results
                // are forwarded without any reshaping.
                aoHashMap.put("relatorio_transacoes", aoHashMap.get("comprovante_1via"));
                break;
        }

        // repassar ao cliente
        mCallerTransactionListener.onTransactionDone(aoHashMap);
    }

    // Hides the pinpad panel before the caller's onEnd.
    @Override
    public void onEnd()
    {
        SDKLogs.trace("Call onEnd");
        showTransactionPanel();
        mCallerTransactionListener.onEnd();
    }

    // Maps the return code to two texts: an internal one for the debug trace and, for most codes,
    // one for the user that is sent to the caller's onProgress. The texts are built first, then
    // the worker is cancelled, then the caller gets the progress text and finally onAbort with the
    // unchanged code. Codes with no user text, the system-terminated case and -80, reach the
    // caller only through onAbort.
    @Override
    public void onAbort(int anReturnCode)
    {
        SDKLogs.trace("Call onAbort");

        showTransactionPanel();

        String ls_mensagem_abort = null;
        String ls_mensagem_user = null;
        switch (anReturnCode)
        {
            case LordenoSDKConst.kAbortCancelamentoOperador:
                ls_mensagem_abort = "TRANSAÇÃO NÃO CONCLUÍDA\nCANCELADO PELO OPERADOR";
                ls_mensagem_user = ls_mensagem_abort;
                break;
            case LordenoSDKConst.kAbortTransacaoTimeout:
                ls_mensagem_abort = "TIMEOUT NA TRANSAÇÃO";
                ls_mensagem_user = "OPERAÇÃO NÃO REALIZADA\n" +
                        "REFAÇA A OPERAÇÃO\n" +
                        "CASO O PROBLEMA PERSISTA,\n" +
                        "CONTACTE O SUPORTE" + String.format(" [%02d]", -anReturnCode);
                break;
            case LordenoSDKConst.kAbortTransacaoCancelada:
                ls_mensagem_abort = "TRANSAÇÃO TERMINADA PELO SISTEMA";
                break;
            case LordenoSDKConst.kAbortSemConexaoInternet:
                ls_mensagem_abort = "VERIFIQUE CONEXÃO\nCOM A INTERNET";
                ls_mensagem_user = ls_mensagem_abort;
                break;
            case LordenoSDKConst.kAbortPinpadNaoDefinido:
                // rever este ponto para trocar por STRINGS e usar PLACEHOLDERS para imprimir o código do erro
                ls_mensagem_abort = "PINPAD NÃO ENCONTRADO\nVERIFIQUE!";
                ls_mensagem_user = "PINPAD NÃO ENCONTRADO\nLIGUE OU CONECTE O PINPAD";
                break;
            case LordenoSDKConst.kAbortPinpadNaoLocalizado:
                // rever este ponto para trocar por STRINGS e usar PLACEHOLDERS para imprimir o código do erro
                ls_mensagem_abort = "PINPAD NÃO CONECTADO\nVERIFIQUE!";
                ls_mensagem_user = "PINPAD NÃO CONECTADO\nLIGUE OU CONECTE O PINPAD";
                break;
            case LordenoSDKConst.kAbortBluetoothNaoSuportado:
                ls_mensagem_abort = "SEM BLUETOOTH";
                ls_mensagem_user = "APARELHO SEM SUPORTE\nAO BLUETOOTH";
                break;
            case LordenoSDKConst.kAbortBluetoothDesligado:
                ls_mensagem_abort = "BLUETOOTH DESLIGADO";
                ls_mensagem_user = "HABILITE O BLUETOOTH\n" +
                        "E REFAÇA A OPERAÇÃO";
                break;
            case -9:
                ls_mensagem_abort = "SEM RESPOSTA DO SERVIDOR\nTENTE NOVAMENTE";
                // Shares the generic retry text; the suffix is the code negated and padded to two
                // digits, so -9 shows " [09]".
                ls_mensagem_user = "OPERAÇÃO NÃO REALIZADA\n" +
                        "REFAÇA A OPERAÇÃO\n" +
                        "CASO O PROBLEMA PERSISTA,\n" +
                        "CONTACTE O SUPORTE" + String.format(" [%02d]", -anReturnCode);
                break;
            case LordenoSDKConst.kAbortPinpadNaoAutorizado:
                ls_mensagem_abort = "AUTORIZE O USO DO PINPAD!";
                ls_mensagem_user = ls_mensagem_abort;
                break;
            case LordenoSDKConst.kAbortServidorNaoDefinido:
                ls_mensagem_abort = "SERVIDOR NÃO DEFINIDO";
                ls_mensagem_user = "SERVIDOR NÃO DEFINIDO\n" +
                        "CONTACTE O SUPORTE";
                break;
            case LordenoSDKConst.kAbortExcecaoIO:
            case LordenoSDKConst.kAbortExcecaoConexao:
            case LordenoSDKConst.kAbortSSLException:
                // rever este ponto para trocar por STRINGS
                ls_mensagem_abort = "FALHA DE COMUNICAÇÃO\nCOM SERVIDOR";
                ls_mensagem_user = "OPERAÇÃO NÃO REALIZADA\n" +
                        "REFAÇA A OPERAÇÃO\n" +
                        "CASO O PROBLEMA PERSISTA,\n" +
                        "CONTACTE O SUPORTE" + String.format(" [%02d]", -anReturnCode);
                break;
            case LordenoSDKConst.kAbortServidorNaoLocalizado:
                // rever este ponto para trocar por STRINGS
                ls_mensagem_abort = "SERVIDOR NÃO LOCALIZADO";
                ls_mensagem_user = String.format(Locale.getDefault(),
                        "OPERAÇÃO NÃO REALIZADA\n" +
                        "VERIFIQUE CONEXÃO\n" +
                        "COM A INTERNET [%02d]", -anReturnCode);
                break;
            case LordenoSDKConst.kAbortIOError:
                ls_mensagem_abort = "I/O ERROR";
                ls_mensagem_user = String.format(Locale.getDefault(),
                        "OPERAÇÃO NÃO REALIZADA\n" +
                        "REFAÇA A OPERAÇÃO\n" +
                        "CASO O PROBLEMA PERSISTA,\n" +
                        "CONTACTE O SUPORTE [%02d]", -anReturnCode);
                break;
            case -80:
                ls_mensagem_abort = "TRANSAÇÃO ENCERRADA\nCÓDIGO: " + anReturnCode;
                break;
            case LordenoSDKConst.kAbortErroSSLKeyManagement:
            case LordenoSDKConst.kAbortErroSSLKeyStore:
            case LordenoSDKConst.kAbortErroSSLAlgoritmo:
            case LordenoSDKConst.kAbortErroSSLCertificado:
            case LordenoSDKConst.kAbortErroSSLHandshake:
                // Here the raw, still negative code is printed, so a code of -N gives "(-N)",
                // while the user text carries the negated form in brackets.
                ls_mensagem_abort = String.format("ERRO DE CONEXÃO SSL (%d)", anReturnCode);
                ls_mensagem_user = "OPERAÇÃO NÃO REALIZADA\n" +
                        "REFAÇA A OPERAÇÃO\n" +
                        "CASO O PROBLEMA PERSISTA,\n" +
                        "CONTACTE O SUPORTE" + String.format(" [%02d]", -anReturnCode);
                break;
            default:
                // Unknown codes put the raw code in both texts, for example "TRANSAÇÃO
                // ENCERRADA\nCÓDIGO: -99" for a code of -99.
                ls_mensagem_abort = "TRANSAÇÃO ENCERRADA\nCÓDIGO: " + anReturnCode;
                ls_mensagem_user = ls_mensagem_abort;
                break;
        }

        // Runs after the texts are built and before the caller is told, so by the time the
        // caller's onAbort runs the worker reference is already cleared.
        cancelProcessing(false);

        if (ls_mensagem_user != null)
        {
            // Newlines become " - " so the trace stays on one line.
            SDKLogs.trace("Mobile SDK", String.format("onAbort: %s [%d]", ls_mensagem_user.replace("\n", " - "), anReturnCode));
            mCallerTransactionListener.onProgress(ls_mensagem_user);
        }
        else
        {
            SDKLogs.trace("Mobile SDK", String.format("onAbort: %s [%d]", ls_mensagem_abort, anReturnCode));
        }
        // onDebug is this class's own handler, so these two calls only add traces; when there is
        // no user text the second string ends in "null".
        onDebug("DEBUGGER - " + ls_mensagem_abort);
        onDebug("USER MESSAGE - " + ls_mensagem_user);
        mCallerTransactionListener.onAbort(anReturnCode);
    }

    // Writes a fixed trace entry; the message passed in is neither logged nor forwarded.
    @Override
    public void onDebug(String aoMessage)
    {
        SDKLogs.trace("Call onDebug");
    }

    // Passes the IO layer's rejection of a dynamic field value on to the caller.
    @Override
    public void onDynamicFieldError(String aoMessage)
    {
        SDKLogs.trace("Call onDynamicFieldError");
        mCallerTransactionListener.onDynamicFieldError(aoMessage);
    }

    // Pegar o Android ID
    public String obterAndroidId()
    {
        SDKLogs.trace("Call obterAndroidId");
        return getAndroidId();
    }

    // Reads Settings.Secure.ANDROID_ID through the caller's content resolver; configure and
    // activation send it along with its short hash.
    public String getAndroidId()
    {
        SDKLogs.trace("Call getAndroidId");
        return Settings.Secure.getString(mCallerContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Builds a MAC-shaped identifier from the MD5 of the Android ID's bytes: each digest byte
    // becomes two uppercase hex digits and a colon, the loop stops once 17 characters are reached,
    // and the trailing colon is cut. Trace: after five bytes the text has 15 characters, the sixth
    // brings it to 18, the next check breaks, and substring(0, 17) leaves six pairs like
    // "AB:CD:EF:01:23:45".
    public String getAndroidIdHash()
    {
        SDKLogs.trace("Call getAndroidIdHash");
        String mAndroidId = getAndroidId();
        String MD5 = "MD5";
        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(mAndroidId.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                if(hexString.length() >= 17)
                {
                    break;
                }
                // Masking with 0xFF keeps negative bytes from being sign-extended, so a byte of -1
                // prints as "FF:".
                String h = String.format("%02X:", 0xFF & aMessageDigest);
                hexString.append(h);
            }
            return hexString.toString().substring(0, 17); //Limite de 17 posições;
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Returned only when MD5 is unavailable, keeping the same 17-character shape.
        return "00:00:00:00:00:00";
    }


    public String obterMacWiFi()
    {
        SDKLogs.trace("Call obterMacWiFi");
        return getMacWiFi();
    }

    // Looks only at the interface named wlan0, in any case, and formats its hardware address as
    // uppercase colon-separated hex with the trailing colon removed. If no such interface has an
    // address, or enumeration throws, a fixed string of the same shape is returned.
    public String getMacWiFi()
    {
        SDKLogs.trace("Call getMacWiFi");
        try
        {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis)
            {
                if (!ni.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes != null && macBytes.length > 0)
                {
                    StringBuilder macAddress = new StringBuilder();

                    for (byte b : macBytes)
                    {
                        // Formatting a byte with %02x yields two hex digits even for negative
                        // values, since Formatter treats a byte as unsigned for hex.
                        macAddress.append(String.format("%02x:", b));
                    }
                    return macAddress.deleteCharAt(macAddress.length() - 1).toString().toUpperCase();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "02:00:00:00:00:00";
    }

    // Obter dados do terminal
    public String obterInformacao(String asChave)
    {
        return getInformation(asChave);
    }

    // Reads terminal data stored by an activation, under keys such as estabelecimento, loja,
    // terminal, cnpj_cpf and the address fields; the value is traced along with the key.
    public String getInformation(String asChave)
    {
        String value = mLordenoSDKInfo.getDadosTerminal(asChave);
        SDKLogs.trace(String.format("Call getInformation: %s=%s", asChave, value));
        return value;
    }

    // Obter dados da transação
    public String obterDadosTransacao(String aChave)
    {
        return getTransactionData(aChave);
    }

    // Reads from the data stored after the last sale, pre-authorization, void or digital payment,
    // under the keys onTransactionDone saves.
    public String getTransactionData(String aChave)
    {
        SDKLogs.trace("Call getTransactionData");
        return mLordenoSDKInfo.getDadosSDK(aChave);
    }

    // obterListaPinpad
    public static HashMap<String, String> obterListaPinpad()
    {
        return getPairedPinpad();
    }

    // Three outcomes: null when the device has no Bluetooth adapter; a map with the single entry
    // DISABLED=YES when Bluetooth is off; otherwise MAC to name for each bonded device whose name
    // contains one of the fixed fragments (case-sensitive, first match wins). Devices with no name
    // or address are skipped, and an empty map means none matched, so callers must tell the
    // DISABLED marker apart from a MAC key.
    @SuppressLint("MissingPermission")
    public static HashMap<String, String> getPairedPinpad()
    {
        SDKLogs.trace("Call getPairedPinpad");

        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        HashMap<String, String> lo_pinpad = null;

        if (mBTAdapter != null)
        {
            lo_pinpad = new HashMap<>();
            if (mBTAdapter.isEnabled())
            {
                String[] listOfPinPads = {"MP 5", "MP15", "PAX", "GERTEC", "ICMP", "MOBIPIN", "CIELO", "INGENICO", "REDE", "MPOS" , "ME30S"};
                String ls_deviceName;
                String ls_macAddress;

                Set<BluetoothDevice> mPairedDevices = mBTAdapter.getBondedDevices();
                for (BluetoothDevice device : mPairedDevices)
                {
                    ls_deviceName = device.getName();
                    ls_macAddress = device.getAddress();
                    if (ls_deviceName != null && ls_macAddress != null)
                    {
                        for (String listOfPinPad : listOfPinPads)
                        {
                            if (ls_deviceName.contains(listOfPinPad))
                            {
                                lo_pinpad.put(ls_macAddress, ls_deviceName);
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                lo_pinpad.put("DISABLED", "YES");
            }
        }
        return lo_pinpad;
    }


    // ********************************************* PRINTER ********************************************************************

    public boolean temImpressora()
    {
        return hasPrinter();
    }

    // Any exception, including the RuntimeException from getResources, yields false; a null
    // printer also ends up false through the caught exception.
    public boolean hasPrinter()
    {
        try
        {
            return getResources().getPrinter().isResourceAvailable();
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    // Returns an empty string, not null, when there is no printer or the lookup throws
    // PrinterException, unlike getPinPadModel, which returns null.
    public String getPrinterModel()
    {
        String printerModel = "";
        try
        {
            Printer printer = getResources().getPrinter();
            if (printer != null)
                printerModel = printer.getModel();
        } catch (PrinterException e)
        {
        }
        return printerModel;
    }

    // Any exception while reading the status is reported as ERROR, which the printer loop treats
    // like any status other than OUT_OF_PAPER and keeps printing.
    private Printer.PrinterStatus getPrinterStatus(Printer printer)
    {
        try
        {
            return printer.getStatus();
        }
        catch (Exception exception)
        {
        }
        return Printer.PrinterStatus.ERROR;
    }

    // Called after every enqueue; if the printer thread is still alive it returns and that
    // thread's loop picks up the new items. Otherwise a new thread prints from printerQueue until
    // it is empty and then ends.
    private void startPrinting()
    {
        if (printerThread != null && printerThread.isAlive()) return;
        try
        {
            Runnable r = new Runnable()
            {

                // Evaluated when the Runnable is created, on the caller's thread, so the printer
                // is looked up once per printer thread.
                Printer printer = mLordenoSDKResources.getPrinter();
                int queueSizeOnError = 0;

                public void run()
                {
                    // Without a printer the queue is emptied and the loop below is skipped, so
                    // queued items are discarded.
                    if (printer == null)
                    {
                        printerQueue.clear();
                    }
                    SDKLogs.trace("Mobile SDK", "startPrinting");
                    while (!printerQueue.empty())
                    {
                        // Out of paper: the element stays queued and the loop polls every 2
                        // seconds until paper is back. The listener is told once per queue size,
                        // so repeated polls don't repeat the message, but a new element queued
                        // meanwhile changes the size and triggers another report. Example: out of
                        // paper at size 4 reports once; after a fifth item arrives, size 5 reports
                        // again.
                        if (getPrinterStatus(printer) == Printer.PrinterStatus.OUT_OF_PAPER)
                        {
                            if (printerQueue.size() != queueSizeOnError)
                            {
                                queueSizeOnError = printerQueue.size();
                                if (mCallerPrinterListener != null && mCallerPrinterListener instanceof LordenoSDKPrinterListener)
                                {
                                    mCallerPrinterListener.onPrinterError("IMPRESSORA SEM PAPEL!!");
                                }
                            }
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            continue;
                        }

                        try
                        {
                            Thread.sleep(10); //sleep para conseguir adicionar itens na pilha antes de rodar a impressão
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        // remove(0) takes the oldest element, so a style element is always applied
                        // before the content queued after it by the same print call.
                        PrinterItem printerItem = printerQueue.remove(0);
                        try
                        {
                            switch (printerItem.elementType)
                            {

                                case textStyle:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is textStyle");
                                    // The raw HashMap cast fits what the print methods queue; the
                                    // style stays in effect for later elements of the same kind
                                    // until another style element replaces it.
                                    currentTextStyle = (HashMap) printerItem.elementValue;
                                    break;
                                case text:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is text");
                                    printer.printWithPagination((String) printerItem.elementValue, TextStyle.fromHashMap(currentTextStyle));
                                    break;

                                case barcodeStyle:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is barcodeStyle");
                                    currentBarcodeStyle = (HashMap) printerItem.elementValue;
                                    break;
                                case barcode:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is barcode");
                                    printer.drawBarCode((String) printerItem.elementValue, BarCodeStyle.fromHashMap(currentBarcodeStyle));
                                    break;

                                case imageStyle:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is imageStyle");
                                    currentImageStyle = (HashMap) printerItem.elementValue;
                                    break;
                                case image:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is image");
                                    printer.drawImage((Bitmap) printerItem.elementValue, ImageStyle.fromHashMap(currentImageStyle));
                                    break;

                                case linefeed:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is linefeed");
                                    printer.printBlankLine((Integer) printerItem.elementValue);
                                    break;

                                case paperFeed:
                                    SDKLogs.trace("Mobile SDK", "printerItem.elementType is paperfeed");
                                    printer.advancePaper();
                                    break;
                            }
                        }
                        catch (PrinterException printerException)
                        {
                            // A failing element is logged and dropped, and the loop moves on to
                            // the next one, so a single bad element does not stop the rest.
                            printerException.printStackTrace();
                            SDKLogs.trace("Mobile SDK", String.format("PrinterThread - %s", "Printer Error " + printerException));
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                            SDKLogs.trace("Mobile SDK", String.format("PrinterThread - %s", "Generic Error " + exception));
                        }
                    }
                    SDKLogs.trace("Mobile SDK", "printerQueue is empty()");
                }
            };
            // Any failure while creating the Runnable is only printed; the queue keeps its items
            // until the next print call starts a thread.
            printerThread = new Thread(r);
            printerThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean impressoraLivre()
    {
        return printerIsFree();
    }

    // True when there is no printer or the queue is empty; the element being printed has already
    // left the queue, so this can be true while the last element is still printing.
    public boolean printerIsFree()
    {
        return !temImpressora() || printerQueue.size() <= 0;
    }

    public void testarImpressora()
    {
        testPrinter();
    }

    // Queues a fixed sample: a ruler line in a range of text styles, five lines in a fixed font, a
    // QR code, the printer model right-aligned and a paper feed. Each call gets a copy of mStyle
    // because the printer thread reads the queued map later, while mStyle is cleared and refilled
    // here straight away; passing mStyle itself would let those changes alter queued styles.
    public void testPrinter()
    {
        try
        {
            // The printer is fetched only to print its model; a null printer makes that call
            // throw, caught below after the earlier elements are already queued.
            Printer printer = mLordenoSDKResources.getPrinter();
            HashMap<String, Object> mStyle = new HashMap<>();

            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.put("textAlign", "LEFT");
            mStyle.put("textSize", 12);
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textAlign", "LEFT");
            mStyle.put("textSize", 26);
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textAlign", "CENTER");
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textAlign", "RIGHT");
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textFont", "BOLD");
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textFont", "ITALIC");
            mStyle.put("underLine",true);
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textFont", "BOLD_ITALIC");
            printText("....+....1....+....2....+....3....+....4....2+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("fixedFont", true);
            mStyle.put("textSize", 16);
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("textFont", "NORMAL");
            mStyle.put("lineSpace", 2);
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("tall", true);
            printText("....a....1....b....2....c....3....d....4....e\n", new HashMap<>(mStyle));

            mStyle.clear();
            printText("....A....1....B....2....C....3....D....4....E\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("wide", true);
            printText("....+....1....+....2....+....3....+....4....+\n", new HashMap<>(mStyle));

            mStyle.clear();
            mStyle.put("barCodeType", "QR_CODE");
            mStyle.put("width", 300);
            mStyle.put("height", 300);
            mStyle.put("rotation", 0);
            printBarCode("01234567890123456789012345678901234567890123", new HashMap<>(mStyle));

            // imprimindo o nome da impressora
            mStyle.clear();
            mStyle.put("textFont", "NORMAL");
            mStyle.put("textAlign", "RIGHT");
            printText(printer.getModel(), new HashMap<>(mStyle));
            moveToCutPosition();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            SDKLogs.trace("Mobile SDK", String.format("PrinterTest - %s", "Generic Error " + exception));
        }
    }

    public void imprimirTexto(String asTexto)
    {
        printText(asTexto);
    }

    // An empty style map is queued, so any style left by an earlier text call is replaced rather
    // than reused.
    public void printText(String asText)
    {
        printText(asText, new HashMap<>());
    }

    public void imprimirTexto(String asTexto, HashMap<String, Object> aoEstilo)
    {
        printText(asTexto, aoEstilo);
    }

    // Queues a style element followed by the text, then makes sure the printer thread runs. The
    // style map is kept by reference, so changing it after the call can alter how the queued text
    // prints.
    public void printText(String asText, HashMap<String, Object> aoStyleOptions)
    {
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.textStyle, aoStyleOptions));
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.text, asText));
        startPrinting();
    }

    public void imprimirCodigoBarras(String asTexto)
    {
        printBarCode(asTexto);
    }

    public void printBarCode(String asText)
    {
        printBarCode(asText, new HashMap<>());
    }

    public void imprimirCodigoBarras(String asTexto, HashMap<String, Object> aoEstilo)
    {
        printBarCode(asTexto, aoEstilo);
    }

    // Same pattern as printText with a barcode style; the string goes to drawBarCode as it is.
    public void printBarCode(String asText, HashMap<String, Object> aoStyleOptions)
    {
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.barcodeStyle, aoStyleOptions));
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.barcode, asText));
        startPrinting();
    }

    public void imprimirImagem(Bitmap aoBitmap)
    {
        printImage(aoBitmap);
    }

    public void printImage(Bitmap aoBitmap)
    {
        printImage(aoBitmap, new HashMap<>());
    }

    public void imprimirImagem(Bitmap aoBitmap, HashMap<String, Object> aoEstilo)
    {
        printImage(aoBitmap, aoEstilo);
    }

    // Same pattern for a Bitmap; the queued element holds a reference to the caller's bitmap until
    // the printer thread draws it.
    public void printImage(Bitmap aoBitmap, HashMap<String, Object> aoStyleOptions)
    {
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.imageStyle, aoStyleOptions));
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.image, aoBitmap));
        startPrinting();
    }

    public void moverParaPosicaoCorte()
    {
        moveToCutPosition();
    }

    // Queues only a paperFeed element, with no style and a null value; the printer thread calls
    // advancePaper for it.
    public void moveToCutPosition()
    {
        printerQueue.add(new PrinterItem(PrinterItem.ElementType.paperFeed, null)); // avançar e cortar
        startPrinting();
    }

    // No range check: 0 or a negative value disables the NFC beep, 1 and 2 choose a sound, and
    // other positive values pass onNFCDetected's test but play nothing.
    @SuppressWarnings("unused")
    public void ligarBeepNFC(int aBeep)
    {
        mOpcaoBeepNFC = aBeep;
    }

    // Same number that init traces at start-up, returned as the text "150001".
    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public String getVersion()
    {
        SDKLogs.trace("Call getVersion");
        return String.valueOf(150001L);
    }

    // Static and traced on every call; hasPinPad and playBeepNFC compare against its value.
    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static String getBuildModel()
    {
        SDKLogs.trace("Call getBuildModel");
        return Build.MODEL;
    }
}
