/*
 * Runs one payment-terminal operation on a worker thread. A caller first stores connection data
 * with configurar and picks the operation with one of the do or get setters, then runs this
 * Runnable. For activation, run hands the work to the activation service. For every other
 * operation, run starts a driver thread and drives it through a state machine of request and reply
 * messages. A sequence number in mSequencialVSPague is shared by all requests, and iniciar may
 * reset it from the server's reply. Results go to the listener through onTransactionDone, and the
 * final outcome goes through onEnd or onAbort only after the driver thread has stopped.
 */
package br.com.lordeno.destaxasdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.activation.service.ActivationService;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * All operation state lives in instance fields: the setters write them and run reads them on the
 * worker thread. The setters therefore have to finish before that thread starts, and one instance
 * carries one operation at a time. mSequencialVSPague and mListaTransacoesEfetuadas stay across
 * runs of the same instance.
 */
class LordenoSDKTransactionIO implements Runnable {
    /**
     * Operation codes stored in mTransacaoEmExecucao. runTransaction switches on them twice: first
     * to decide whether the driver uses the pinpad, then to pick the perform method for the
     * TRANSACIONAR step.
     */
    private static final int kTransactionActivate = 1;
    private static final int kTransactionPay = 2;
    private static final int kTransactionCancel = 3;
    private static final int kTransactionReceipt = 4;
    private static final int kTransactionReport = 5;
    private static final int kTransactionPreAuthorizeRequest = 6;
    private static final int kTransactionPreAuthorizeCapture = 7;
    private static final int kTransactionDigitalPay = 8;
    private static final int kTransactionTypedPay = 9;

    /**
     * Wait values sent as text in the sdk_wait field. iniciar uses kTimeoutAtivacao when built for
     * activation and kTimeoutIniciar otherwise. Pay, pre-authorization and cancel requests use
     * kTimeoutLeituraCartao, and digital pay uses kTimeoutLeituraQRCode.
     */
    private static final int kTimeoutAtivacao = 40;
    private static final int kTimeoutIniciar = 40;
    private static final int kTimeoutLeituraCartao = 80;
    private static final int kTimeoutLeituraQRCode = 90;

    /**
     * Return codes of performPendingCheck. In TRANSACIONAR, runTransaction turns FIM_PENDENCIAS_TO
     * into a timeout abort and sends FIM_PENDENCIAS on to the FINALIZAR step.
     */
    private static final int kPendingNone = 0;
    private static final int MAIS_PENDENCIAS = 1;
    private static final int FIM_PENDENCIAS = 2;
    private static final int FIM_PENDENCIAS_TO = 3;

    /**
     * Administrator user and password, set as transacao_administracao_usuario and
     * transacao_administracao_senha in the pending-check, cancel, report and reprint requests.
     */
    private static final String kNomeUsuarioAdmin = "lojista";
    private static final String kSenhaUsuarioAdmin = "<ADMIN_PASSWORD>";

    /**
     * Host, port and pinpad are handed to each new driver. useDynamicFields also compares the
     * host.
     */
    private String mVSPagueHost;
    private int mVSPaguePort;
    private PinPad mPinpad;

    /**
     * Operation chosen by the last setter; it stays 0 until a setter runs. A setter called again
     * replaces the choice, and the fields of an earlier call stay in place unless the new setter
     * overwrites them.
     */
    private int mTransacaoEmExecucao = 0;
    /**
     * Driver and its thread are created anew on every non-activation run. run stops the driver and
     * joins this thread before it reports the outcome.
     */
    private LordenoSDKDriverIO mDriverIO;
    private Thread mThreadDriverIO;
    private String mVersao;
    private String mAplicacao;
    private String mAplicacaoTela;
    /**
     * Sequence number of the current exchange. incrementSequencial raises it before each new
     * request, getSequencial reads it into the message, and doVSPagueIniciar may overwrite it with
     * the value the server returns.
     */
    private int mSequencialVSPague;
    private String mCnpjCpf;
    private String mSubscriptionNumber;
    private String mAndroidId;
    private String mMacWiFi;
    private String mEstabelecimento;
    private String mLoja;
    private String mTerminal;
    private String mTipoCartao;
    /**
     * Amount as text with two decimals and a dot, written by doPay, doDigitalPay and
     * doPreAuthorize.
     */
    private String mValorPagamento;
    /**
     * Card type, plan, instalment count and financer, sent as transacao_tipo_cartao,
     * transacao_pagamento, transacao_parcela and transacao_financiado unless useDynamicFields is
     * true.
     */
    private String mTipoParcelamento;
    private String mNumeroParcelas;
    private String mFinanciador;
    /**
     * Typed card data. When the number is null, the requests carry no card fields at all.
     */
    private String mTransacaoCartaoNumero;
    private String mTransacaoCartaoValidade;
    private String mTransacaoCartaoCodigoSeguranca;
    /**
     * Cancel amount, in the same two-decimal, dot-separated form as mValorPagamento.
     */
    private String mValorCancelar;
    private String mNumDoc;
    private String mDataTransacao; // aaaa-mm-dd
    /**
     * True when the requested cancel matches a PIX entry of mListaTransacoesEfetuadas. In that
     * case the driver runs without the pinpad, and the cancel request names the PIX product.
     */
    private boolean mCancelandoPix;
    /**
     * Either one converted date from getReport, or a start and an end joined by a tab from
     * getReportByRange. It is sent as transacao_data in the report request.
     */
    private String mDataRelatorio;
    /**
     * Records of earlier operations, in the pipe-separated layout built by
     * montarRegistroTransacaoEfetuada. Cancel setup and performPendingCheck read this list, so it
     * must be set before either of them runs.
     */
    private ArrayList<String> mListaTransacoesEfetuadas;

    /**
     * Outcome code of the run. run calls onEnd for 0 or kTransacaoConcluida and passes any other
     * value to onAbort.
     */
    private int mRetornoAC;
    private Context mContext;
    private Activity mActivity;
    private LordenoSDK mTransactionListener;
    private ActivationService mActivationService;

    /**
     * Parses the text with the first SimpleDateFormat pattern and formats the result with the
     * second, both in the default locale. Text that the first pattern cannot parse throws
     * ParseException, and each caller catches it and reports it through validationError.
     */
    private static String formatDate(String date, String initDateFormat, String endDateFormat) throws ParseException {
        Date mInitDate = new SimpleDateFormat(initDateFormat).parse(date);
        SimpleDateFormat mFormatter = new SimpleDateFormat(endDateFormat);
        return mFormatter.format(mInitDate);
    }

    /**
     * aCaller must be a LordenoSDK that also implements LordenoSDKTransactionListener; any other
     * caller gets a RuntimeException.
     */
    LordenoSDKTransactionIO(Object aCaller, Context aContext, ActivationService aActivationService) {
        if (aCaller instanceof LordenoSDKTransactionListener) {
            mTransactionListener = (LordenoSDK) aCaller;
            mContext = aContext;
            mActivationService = aActivationService;
            mSequencialVSPague = 0;
        } else {
            throw new RuntimeException(aCaller.toString()
                    + " must implement LordenoSDKTransactionListener");
        }
    }

    /**
     * Stores values that every later run uses, so it must be called before the first
     * non-activation run. The establishment, store and terminal go into the iniciar request. The
     * Android id and the Wi-Fi MAC go out as computador_nome and computador_endereco.
     */
    protected void configurar(String aVersao, String aAplicacao, String aAplicacaoTela,
                              String aVSPagueHost, final int aVSPaguePort, final PinPad aPinpad,
                              String aAndroidId, String aMacWiFi, String aEstabelecimento, String aLoja, String aTerminal) {
        mVersao = aVersao;
        mAplicacao = aAplicacao;
        mAplicacaoTela = aAplicacaoTela;
        mVSPagueHost = aVSPagueHost;
        mVSPaguePort = aVSPaguePort;
        mPinpad = aPinpad;
        mAndroidId = aAndroidId;
        mMacWiFi = aMacWiFi;
        mEstabelecimento = aEstabelecimento;
        mLoja = aLoja;
        mTerminal = aTerminal;
    }

    /**
     * Same as the four-argument form, except that mSubscriptionNumber keeps whatever value an
     * earlier call left, or null, and activation receives that value.
     */
    @Deprecated
    protected void doActivate(String aCnpjCpf, String aAndroidId, String aMacWiFi) {
        mTransacaoEmExecucao = kTransactionActivate;
        mCnpjCpf = aCnpjCpf;
        mAndroidId = aAndroidId;
        mMacWiFi = aMacWiFi;
    }

    /**
     * Only records the data. The activation itself happens in runTransaction through the
     * activation service, without a driver thread or pinpad.
     */
    protected void doActivate(String document, String subscriptionNumber, String aAndroidId, String aMacWiFi) {
        mTransacaoEmExecucao = kTransactionActivate;
        mCnpjCpf = document;
        mSubscriptionNumber = subscriptionNumber;
        mAndroidId = aAndroidId;
        mMacWiFi = aMacWiFi;
    }

    protected void doPay(double aValorPagamento, String aTipoCartao, int aNumeroParcelas,
                         boolean aJuros,
                         String aTransacaoCartaoNumero,
                         String aTransacaoCartaoValidade,
                         String aTransacaoCartaoCodigoSeguranca) {
        mTransacaoEmExecucao = kTransactionPay;
        mTransacaoCartaoNumero = aTransacaoCartaoNumero;
        mTransacaoCartaoValidade = aTransacaoCartaoValidade;
        mTransacaoCartaoCodigoSeguranca = aTransacaoCartaoCodigoSeguranca;
        // %.2f follows the default locale, so a locale with a decimal comma turns 12.5 into
        // "12,50", and the replace makes it "12.50". The pattern has no grouping flag, so the only
        // comma it can contain is the decimal one.
        mValorPagamento = String.format("%.2f", aValorPagamento).replace(",", ".");
        // "debito" always becomes a single payment with an empty count and financer. Any type
        // other than "debito" or "credito" leaves the type and plan fields as an earlier call left
        // them.
        if (aTipoCartao.equals("debito")) {
            mTipoCartao = "Debito";
            mTipoParcelamento = "A vista";
            mNumeroParcelas = "";
            mFinanciador = "";
        }
        else if (aTipoCartao.equals("credito")) {
            mTipoCartao = "Credito";
            // One instalment is sent as a single payment. More than one instalment sets Parcelado
            // and the count, and aJuros picks the financer: for example, 3 instalments with aJuros
            // true give Parcelado, "3" and Administradora.
            if (aNumeroParcelas == 1) {
                mTipoParcelamento = "A vista";
                mNumeroParcelas = "";
                mFinanciador = "";
            } else {
                mTipoParcelamento = "Parcelado";
                mNumeroParcelas = Integer.toString(aNumeroParcelas);
                if (aJuros) {
                    mFinanciador = "Administradora";
                } else {
                    mFinanciador = "Estabelecimento";
                }
            }
        }
    }

    /**
     * Sets only the amount. performDigitalPay sends no card type, plan or card data.
     */
    protected void doDigitalPay(double aValorPagamento) {
        mTransacaoEmExecucao = kTransactionDigitalPay;
        mValorPagamento = String.format("%.2f", aValorPagamento).replace(",", ".");
    }

    protected void doPreAuthorize(double aValorPagamento, int aNumeroParcelas,
                                  boolean aJuros, String aNumDoc, String aDataTransacao,
                                  String aTransacaoCartaoNumero,
                                  String aTransacaoCartaoValidade,
                                  String aTransacaoCartaoCodigoSeguranca) {
        mTransacaoCartaoNumero = aTransacaoCartaoNumero;
        mTransacaoCartaoValidade = aTransacaoCartaoValidade;
        mTransacaoCartaoCodigoSeguranca = aTransacaoCartaoCodigoSeguranca;
        mValorPagamento = String.format("%.2f", aValorPagamento).replace(",", ".");
        // A pre-authorization is always a credit operation. The instalment rules are the same as
        // the credit branch of doPay.
        mTipoCartao = "Credito";
        if (aNumeroParcelas == 1) {
            mTipoParcelamento = "A vista";
            mNumeroParcelas = "";
            mFinanciador = "";
        } else {
            mTipoParcelamento = "Parcelado";
            mNumeroParcelas = Integer.toString(aNumeroParcelas);
            if (aJuros) {
                mFinanciador = "Administradora";
            } else {
                mFinanciador = "Estabelecimento";
            }
        }

        // Both values null selects a new pre-authorization request. Any other combination selects
        // a capture, whose request also carries mNumDoc as transacao_nsu and mDataTransacao as
        // transacao_data.
        if (aNumDoc == null && aDataTransacao == null) {
            mTransacaoEmExecucao = kTransactionPreAuthorizeRequest;
        } else {
            mTransacaoEmExecucao = kTransactionPreAuthorizeCapture;
            mNumDoc = aNumDoc;
            // A parse failure is reported as invalid input (-100) and the capture does not run.
            try {
                mDataTransacao = formatDate(aDataTransacao, "dd/mm/yy", "yyyy-mm-dd");
            } catch (ParseException e) {
                mTransactionListener.validationError("pre-autorizar", "asDataTransacao deve ser informado no formato dd/mm/aa");
            }
        }
    }

    protected void doCancel(double aValor, String aNumDoc, String aDataTransacao,
                            String aTransacaoCartaoNumero,
                            String aTransacaoCartaoValidade,
                            String aTransacaoCartaoCodigoSeguranca) {
        // Whether the cancel runs with the pinpad is decided later in runTransaction, by matching
        // this date, NSU and amount against mListaTransacoesEfetuadas.
        mTransacaoEmExecucao = kTransactionCancel;
        mTransacaoCartaoNumero = aTransacaoCartaoNumero;
        mTransacaoCartaoValidade = aTransacaoCartaoValidade;
        mTransacaoCartaoCodigoSeguranca = aTransacaoCartaoCodigoSeguranca;
        mValorCancelar = String.format("%.2f", aValor).replace(",", ".");
        mNumDoc = aNumDoc;
        // As in doPreAuthorize, a parse failure is reported as invalid input (-100).
        try {
            mDataTransacao = formatDate(aDataTransacao, "dd/mm/yy", "yyyy-mm-dd");
        } catch (ParseException e) {
            mTransactionListener.validationError("cancelar", "asDataTransacao deve ser informado no formato dd/mm/aa");
        }
    }

    /**
     * Only selects the operation. runTransaction's first FINALIZAR pass completes a receipt with
     * an empty result map.
     */
    protected void getReceipt() {
        mTransacaoEmExecucao = kTransactionReceipt;
    }

    /**
     * A parse failure is reported as invalid input (-100), and the report does not run.
     */
    protected void getReport(String aDataRelatorio) {
        try {
            mDataRelatorio = formatDate(aDataRelatorio, "dd/mm/yy", "yyyy-mm-dd");
        } catch (ParseException e) {
            mTransactionListener.validationError("obterRelatorio", "asDataRelatorio deve ser informado no formato dd/mm/aa");
        }

        mTransacaoEmExecucao = kTransactionReport;
    }

    protected void getReportByRange(String aPeriodoInicio, String aPeriodoFim) {
        try {
            // Both ends use a day-first pattern with a two-digit year and a time, and are
            // rewritten to the sortable yyyy-MM-dd HH:mm:ss layout.
            String periodoInicio = formatDate(aPeriodoInicio, "dd/MM/yy-HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            String periodoFim    = formatDate(aPeriodoFim, "dd/MM/yy-HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            // The two strings share one fixed-width, most-significant-first layout, so comparing
            // them as text orders them in time. A start later than the end is swapped. The ".000"
            // and ".999" suffixes stretch the range over the whole first and last seconds.
            if (periodoInicio.compareTo(periodoFim) <= 0) {
                mDataRelatorio = periodoInicio + ".000" + "\t" + periodoFim + ".999";
            } else {
                mDataRelatorio = periodoFim + ".000" + "\t" + periodoInicio + ".999";
            }
        } catch (ParseException e) {
            mTransactionListener.validationError("obterRelatorioPeriodo", "período deve ser informado no formato dd/mm/aa-hh:mm:ss");
        }

        mTransacaoEmExecucao = kTransactionReport;
    }

    protected void sendInputData(String aInformacaoColetada) {
        // Answers a data-collection prompt with return code 0, the driver's current collection
        // sequence and the collected text. send does not wait for a reply. mDriverIO must already
        // exist, which holds only once a non-activation run has created it.
        VSPagueClientMessage mSend = new VSPagueClientMessage();

        mSend.setValue("automacao_coleta_retorno", "0");
        mSend.setValue("automacao_coleta_sequencial", mDriverIO.getSequencialColeta());
        mSend.setValue("automacao_coleta_informacao", aInformacaoColetada);
        mDriverIO.send(mSend);
        // Logs only the message length, not its content, which may hold the collected data.
        Log.d("Mobile SDK", "Enqueue: " + mSend.toVSPagueString(false).length() + " chars");
    }

    protected void setTransactionList(ArrayList<String> aListaTransacoesEfetuadas) {
        // Keeps the caller's list reference. Later changes the caller makes to that list are seen
        // by the next cancel or pending check.
        mListaTransacoesEfetuadas = aListaTransacoesEfetuadas;
    }

    @Override
    public void run() {
        // Maps every end of runTransaction to one outcome code. An interrupt, including one held
        // back by the IDLE wait, becomes kAbortCancelamentoOperador, and any other exception
        // becomes -23.
        try {
            runTransaction();
        } catch (InterruptedException aE) {
            aE.printStackTrace();
            Log.d("Mobile SDK", "TransactionIO interrupted");
            mRetornoAC = LordenoSDKConst.kAbortCancelamentoOperador;
        } catch (Exception aE) {
            aE.printStackTrace();
            Log.d("Mobile SDK", "TransactionIO Generic error");
            mRetornoAC = -23;
        }

        // mDriverIO stays null until a non-activation run creates it, so an instance that has only
        // activated skips the stop and the join.
        if (Objects.nonNull(mDriverIO)) {
            mDriverIO.stopProcessing();
            // The next operation may start from onEnd or onAbort: this driver closes the pinpad
            // and the socket first.
            try {
                mThreadDriverIO.join();
            } catch (InterruptedException aE) {
                Log.d("Mobile SDK", "TransactionIO interrupted while the driver stops");
            }
        }

        Log.d("Mobile SDK", String.format("LordenoSDKTransactionIO.run() mRetornoAC: %s", mRetornoAC));
        // Both 0 and kTransacaoConcluida count as success. runTransaction starts from 0, so a run
        // that ends without setting a code also reaches onEnd.
        if ( (mRetornoAC == LordenoSDKConst.kTransacaoConcluida) || (mRetornoAC == 0) ){
            mTransactionListener.onEnd();
        } else {
            mTransactionListener.onAbort(mRetornoAC);
        }
    }

    public void runTransaction() throws InterruptedException {
        // Local state codes. The usual path is INICIAR, then TRANSACIONAR for the pending check,
        // then a first FINALIZAR that only clears mResolverPendencia, then TRANSACIONAR again for
        // the requested operation, then FINALIZAR with the finalizar message, then CONCLUIR.
        final int INICIAR = 1;
        final int TRANSACIONAR = 2;
        final int FINALIZAR = 3;
        final int CONCLUIR = 9;
        int mState;
        boolean mResolverPendencia;
        VSPagueClientMessage mReceive;

        // Reset on each run so that the code from an earlier run cannot leak into this one.
        mRetornoAC = 0;
        mTransactionListener.onDebug("DEBUG - Start Of Transaction");

        if (mTransacaoEmExecucao == kTransactionActivate) {
            // The activation service's return value becomes the outcome code. The early return
            // skips the driver, the pinpad and the closing 500 ms pause.
            mRetornoAC = mActivationService.activate(mCnpjCpf, mSubscriptionNumber, mAndroidId, mMacWiFi, mVersao);
            return;
        }
        else {

            mTransactionListener.onDebug(String.format("ESTABELECIMENTO=%s, LOJA=%s, TERMINAL=%s", mEstabelecimento,
                    mLoja, mTerminal));

            mDriverIO = new LordenoSDKDriverIO(mTransactionListener, mContext, mVSPagueHost,
                    mVSPaguePort, mPinpad);
            // Pay, both pre-authorization kinds and digital pay use the pinpad. A cancel uses it
            // unless it matches a recorded PIX sale. Report, receipt and any other code run
            // without it.
            switch (mTransacaoEmExecucao) {
                case kTransactionPay:
                case kTransactionPreAuthorizeRequest:
                case kTransactionPreAuthorizeCapture:
                case kTransactionDigitalPay:
                    mDriverIO.usePinpad(true);
                    break;
                case kTransactionCancel:
                    mCancelandoPix = false;
                    int n = mListaTransacoesEfetuadas.size();
                    for (int i = 0; i < n; i++) {
                        // An entry matches when it has five fields, its date equals mDataTransacao
                        // without dashes, its product is PIX, and its NSU and amount are
                        // numerically equal to mNumDoc and mValorCancelar. For example, NSU "123"
                        // matches mNumDoc "000123", and amount "10.5" matches "10.50".
                        String[] mDadosTransacao = mListaTransacoesEfetuadas.get(i).split("\\|");

                        try {
                            if (mDadosTransacao.length == 5
                                    && mDadosTransacao[1].equals(mDataTransacao.replace("-", ""))
                                    && (mDadosTransacao[2].equals("PIX"))
                                    && (Integer.parseInt(mDadosTransacao[3]) == Integer.parseInt(mNumDoc))
                                    && (Double.parseDouble(mDadosTransacao[4]) == Double.parseDouble(mValorCancelar))) {
                                mCancelandoPix = true;
                                break;
                            }
                        }catch (Exception e){
                            // A malformed entry is logged and skipped, so one bad record does not
                            // stop the search.
                            Log.e("Mobile SDK", String.format("Error on cancel transaction, reason: %s ", e.getLocalizedMessage()), e);
                        }
                    }
                    mDriverIO.usePinpad(!mCancelandoPix);
                    break;
                default:
                    mDriverIO.usePinpad(false);
            }
            mThreadDriverIO = new Thread(mDriverIO);
            mThreadDriverIO.start();

            // Polls every 50 ms until the driver thread leaves IDLE or ends. If it is then anything
            // other than RUNNING, no message is sent and the driver's status code becomes the result.
            // A cancel that comes meanwhile is kept and taken once the driver can be stopped.
            boolean mCancelado = false;
            while (mDriverIO.getRunningState() == LordenoSDKDriverIO.RUNNING_STATE.IDLE && mThreadDriverIO.isAlive()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    mCancelado = true;
                }
            }
            if (mCancelado) throw new InterruptedException();

            // Any state other than RUNNING skips the whole exchange, and the driver's own status
            // code becomes the result.
            if (mDriverIO.getRunningState() == LordenoSDKDriverIO.RUNNING_STATE.RUNNING) {
                Thread.sleep(100);

                mState = INICIAR;
                mReceive = null;
                // Starting with mResolverPendencia true makes the first TRANSACIONAR pass settle
                // pending operations before the requested one runs.
                mResolverPendencia = true;

                while (mState != CONCLUIR) {
                    switch (mState) {
                        case INICIAR:
                            mReceive = doVSPagueIniciar(mTransacaoEmExecucao == kTransactionActivate);
                            // An abort or a timeout in iniciar ends the run at once, without the
                            // pending check or the finalizar message.
                            if (mReceive.hasKey("sdk_abortar")) {
                                mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                                mState = CONCLUIR;
                            } else if (mReceive.hasKey("sdk_timeout")) {
                                mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                                mState = CONCLUIR;
                            } else if (mTransacaoEmExecucao == kTransactionActivate) {
                                HashMap<String,String> mRetornoAtivacao = new HashMap<>();

                                mRetornoAtivacao.put("cnpj_cpf", mReceive.getValue("transacao_cnpj_cpf"));
                                mRetornoAtivacao.put("estabelecimento", mReceive.getValue("estabelecimento"));
                                mRetornoAtivacao.put("loja", mReceive.getValue("loja"));
                                mRetornoAtivacao.put("terminal", mReceive.getValue("terminal"));

                                String mTransacaoOpcao = mReceive.getValue("transacao_opcao");
                                String [] mInformacoesAtivacao = mTransacaoOpcao.split("\n", -1);

                                mRetornoAtivacao.put("razaosocial", mInformacoesAtivacao[0]);
                                mRetornoAtivacao.put("logradouro", mInformacoesAtivacao[1]);
                                mRetornoAtivacao.put("numero", mInformacoesAtivacao[2]);
                                mRetornoAtivacao.put("cep", mInformacoesAtivacao[3]);
                                mRetornoAtivacao.put("bairro", mInformacoesAtivacao[4]);
                                mRetornoAtivacao.put("cidade", mInformacoesAtivacao[5]);
                                mRetornoAtivacao.put("uf", mInformacoesAtivacao[6]);
                                mRetornoAtivacao.put("pais", mInformacoesAtivacao[7]);
                                mRetornoAtivacao.put("fone", mInformacoesAtivacao[8]);
                                mRetornoAtivacao.put("email", mInformacoesAtivacao[9]);
                                mRetornoAtivacao.put("site", mInformacoesAtivacao[10]);
                                mRetornoAtivacao.put("complemento", mInformacoesAtivacao[11]);
                                mTransactionListener.onTransactionDone(mRetornoAtivacao);

                                mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                                mResolverPendencia = false;
                                mState = FINALIZAR;
                            } else
                                mState = TRANSACIONAR;
                            break;

                        case TRANSACIONAR:
                            // Pending phase. A timeout ends the run as a timeout abort, and every
                            // other result moves on to FINALIZAR, where the flag is cleared.
                            if (mResolverPendencia) {
                                switch (performPendingCheck()) {
                                    case MAIS_PENDENCIAS:
                                        mState = TRANSACIONAR;
                                        break;
                                    case FIM_PENDENCIAS:
                                        mState = FINALIZAR;
                                        break;
                                    case FIM_PENDENCIAS_TO:
                                        mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                                        mState = CONCLUIR;
                                        break;
                                    default:
                                        mState = FINALIZAR;
                                }
                            } else {
                                // Defaults to CONCLUIR, so an operation whose perform method
                                // returns 0 (a timeout in its first request) ends without the
                                // finalizar message. A return above 0 sends finalizar.
                                mState = CONCLUIR;

                                switch (mTransacaoEmExecucao) {
                                    case kTransactionPay:
                                    case kTransactionTypedPay:
                                        if (performPay() > 0) {
                                            mState = FINALIZAR;
                                        }
                                        break;
                                    case kTransactionCancel:
                                        if (performCancel() > 0) {
                                            mState = FINALIZAR;
                                        }
                                        break;
                                    case kTransactionReceipt:
                                        if (performGetReceipt() > 0) {
                                            mState = FINALIZAR;
                                        }
                                        break;
                                    case kTransactionReport:
                                        if (performGetReport() > 0) {
                                            mState = FINALIZAR;
                                        }
                                        break;
                                    case kTransactionPreAuthorizeRequest:
                                    case kTransactionPreAuthorizeCapture:
                                        if (performPreAuthorize() > 0) {
                                            mState = FINALIZAR;
                                        }
                                        break;
                                    case kTransactionDigitalPay:
                                        if (performDigitalPay() > 0) {
                                            mState = FINALIZAR;
                                        }
                                        break;
                                }
                            }
                            break;
                        case FINALIZAR:
                            // The first FINALIZAR pass only closes the pending phase. It clears
                            // the flag and returns to TRANSACIONAR to run the requested operation,
                            // except for a receipt, which completes here with an empty result map
                            // and no finalizar message.
                            if (mResolverPendencia) {
                                mResolverPendencia = false;
                                if (mTransacaoEmExecucao == kTransactionReceipt) {
                                    HashMap<String,String> mRetornoComprovante = new HashMap<>();
                                    mTransactionListener.onTransactionDone(mRetornoComprovante);
                                    mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                                    mState = CONCLUIR;
                                } else {
                                    mState = TRANSACIONAR;
                                }
                                break;
                            }

                            // A new sequence number is taken for finalizar. Every reply ends the
                            // loop, and the reply never changes mRetornoAC.
                            incrementSequencial();
                            mReceive = doVSPagueFinalizar();
                            if (mReceive.hasKey("sdk_abortar")) {
                                mState = CONCLUIR;
                            } else if (mReceive.hasKey("sdk_timeout")) {
                                mState = CONCLUIR;
                            } else
                                mState = CONCLUIR;
                            break;
                    }
                }
            } else {
                mRetornoAC = mDriverIO.getCodigoStatus();
            }
        }
        try {
            // Runs on every non-activation path before the end debug message. An interrupt during
            // this pause is printed, not passed on.
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTransactionListener.onDebug("DEBUG - End Of Transaction");
    }

    /**
     * Asks the service for a pending operation and settles it. If the pending code, padded to 18
     * digits, is the first field of an entry in mListaTransacoesEfetuadas, the answer is
     * Confirmar; otherwise it is Desfazer. It then echoes the reply's sequence fields back. A
     * timeout in the query or the resolution returns FIM_PENDENCIAS_TO, and every other outcome
     * returns FIM_PENDENCIAS.
     */
    private int performPendingCheck() throws InterruptedException {
        final int CONSULTAR_PENDENCIA = 1;
        final int ENVIAR_RESOLUCAO = 2;
        final int ENVIAR_CONFIRMACAO = 3;
        final int CONCLUIR = 4;
        int mState = CONSULTAR_PENDENCIA;
        int mReturnCode = kPendingNone;
        String mCodigoVSPague = "";
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            switch (mState) {
                case CONSULTAR_PENDENCIA:
                    // The query takes a new sequence number through doVSPagueExecutar. The
                    // resolution and confirmation that follow keep it.
                    incrementSequencial();
                    mSend.clear();
                    mSend.setValue("retorno", "1");
                    mSend.setValue("transacao", "Administracao Pendente");
                    mSend.setValue("transacao_administracao_usuario", kNomeUsuarioAdmin);
                    mSend.setValue("transacao_administracao_senha", kSenhaUsuarioAdmin);
                    mSend.setValue("sdk_tratar_coleta", "app");
                    mReceive = doVSPagueExecutar(mSend);
                    // A reply with transacao_codigo_vspague means a pending operation exists. A
                    // reply with neither that code nor a timeout means nothing is pending.
                    if (mReceive.hasKey("transacao_codigo_vspague")) {
                        mCodigoVSPague = mReceive.getValue("transacao_codigo_vspague");
                        mState = ENVIAR_RESOLUCAO;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mReturnCode = FIM_PENDENCIAS_TO;
                        mState = CONCLUIR;
                    } else {
                        mReturnCode = FIM_PENDENCIAS;
                        mState = CONCLUIR;
                    }
                    break;
                case ENVIAR_RESOLUCAO:
                    mSend.clear();

                    // Left-pads the code with zeros to 18 characters, so "12345" becomes thirteen
                    // zeros followed by "12345". A code longer than 18 characters makes substring
                    // throw.
                    String codigo18posicoes = "000000000000000000".substring(0, 18 -
                            mCodigoVSPague.length()) + mCodigoVSPague;
                    int n = mListaTransacoesEfetuadas.size();
                    boolean mExists = false;
                    for (int i = 0; i < n; i++){
                        String[] mDadosTransacao = mListaTransacoesEfetuadas.get(i).split("\\|");
                        if (codigo18posicoes.equals(mDadosTransacao[0])){
                            mExists = true;
                            break;
                        }
                    }
                    if (mExists)
                        mSend.setValue("automacao_coleta_informacao", "Confirmar");
                    else
                        mSend.setValue("automacao_coleta_informacao", "Desfazer");
                    // Goes straight to the driver rather than through doVSPagueExecutar, so no
                    // servico or sequencial field is added. The collection sequence is fixed at
                    // "1".
                    mSend.setValue("automacao_coleta_retorno", "0");
                    mSend.setValue("automacao_coleta_sequencial", "1");
                    mSend.setValue("sdk_tratar_coleta", "app");
                    mReceive = mDriverIO.sendAndReceive(mSend);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mReturnCode = FIM_PENDENCIAS;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mReturnCode = FIM_PENDENCIAS_TO;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("automacao_coleta_retorno")) {
                        String mVSPagueReturn = mReceive.getValue("automacao_coleta_retorno");
                        // Only a collection return of "0" leads to the confirmation step. Any
                        // other value, or a reply without one, ends the check as finished.
                        if (mVSPagueReturn.equals("0"))
                            mState = ENVIAR_CONFIRMACAO;
                        else {
                            mReturnCode = FIM_PENDENCIAS;
                            mState = CONCLUIR;
                        }
                    } else {
                        mReturnCode = FIM_PENDENCIAS;
                        mState = CONCLUIR;
                    }
                    break;

                case ENVIAR_CONFIRMACAO:
                    mSend.clear();
                    // Echoes the collection sequence, collection return and sequence number of the
                    // last reply, when present. send does not wait for a reply, and the check ends
                    // right after it.
                    if (mReceive.hasKey("automacao_coleta_sequencial"))
                        mSend.setValue("automacao_coleta_sequencial", mReceive.getValue("automacao_coleta_sequencial"));
                    if (mReceive.hasKey("automacao_coleta_retorno"))
                        mSend.setValue("automacao_coleta_retorno", mReceive.getValue("automacao_coleta_retorno"));
                    if (mReceive.hasKey("sequencial"))
                        mSend.setValue("sequencial", mReceive.getValue("sequencial"));
                    mDriverIO.send(mSend);
                    Log.d("Mobile SDK", "Enqueue " + mSend.toVSPagueString(false));
                    mReturnCode = FIM_PENDENCIAS;
                    mState = CONCLUIR;
                    break;

            }
        }
        return mReturnCode;
    }

    private String montarRegistroTransacaoEfetuada(VSPagueClientMessage aMessage) {
        // Builds the record from the reply's code, date, product, NSU and amount fields.
        return montarRegistroTransacaoEfetuada(
                aMessage.getValue("transacao_codigo_vspague"),
                aMessage.getValue("transacao_data"),
                aMessage.getValue("transacao_produto"),
                aMessage.getValue("transacao_nsu"),
                aMessage.getValue("transacao_valor"));
    }

    private String montarRegistroTransacaoEfetuada(String aCodigoVSPague, String aDataTransacao,
                                                   String aProduto, String aNSU, String aValor) {
        // The record is code|yyyyMMdd|product|NSU|amount. The code is padded as in
        // performPendingCheck, so "42" becomes sixteen zeros and "42". The date needs at least 10
        // characters laid out as day, month and four-digit year at offsets 0, 3 and 6. A null code
        // or date throws, while a null product, NSU or amount becomes an empty field.
        String codigo18posicoes = "000000000000000000".substring(0, 18 -
                aCodigoVSPague.length()) + aCodigoVSPague;

        return String.format("%s|%s|%s|%s|%s",codigo18posicoes,
                aDataTransacao.substring(6, 10) + aDataTransacao.substring(3, 5) +
                        aDataTransacao.substring(0, 2),
                aProduto == null ? "" : aProduto,
                aNSU == null ? "" : aNSU,
                aValor == null ? "" : aValor);
    }

    private void setTransactionTag(VSPagueClientMessage aMessage, HashMap<String, String> aTagMap,
                                   String aKey) {
        // Copies the reply's value for aKey into the map under the same key.
        aTagMap.put(aKey, aMessage.getValue(aKey));
    }

    /**
     * Adds the same eighteen reply fields to every completed pay, digital pay, pre-authorization
     * and cancel result, after the renamed receipt fields the callers put in first.
     */
    private void setTransactionTags(VSPagueClientMessage aMessage, HashMap<String, String> aTagMap) {
        setTransactionTag(aMessage, aTagMap, "transacao_administradora");
        setTransactionTag(aMessage, aTagMap, "transacao_autorizacao");
        setTransactionTag(aMessage, aTagMap, "transacao_cartao_numero");
        setTransactionTag(aMessage, aTagMap, "transacao_comprovante_1via");
        setTransactionTag(aMessage, aTagMap, "transacao_comprovante_2via");
        setTransactionTag(aMessage, aTagMap, "transacao_comprovante_resumido");
        setTransactionTag(aMessage, aTagMap, "transacao_data");
        setTransactionTag(aMessage, aTagMap, "transacao_nsu");
        setTransactionTag(aMessage, aTagMap, "transacao_nsu_rede");
        setTransactionTag(aMessage, aTagMap, "transacao_pagamento");
        setTransactionTag(aMessage, aTagMap, "transacao_parcela");
        setTransactionTag(aMessage, aTagMap, "transacao_produto");
        setTransactionTag(aMessage, aTagMap, "transacao_rede");
        setTransactionTag(aMessage, aTagMap, "transacao_rede_cnpj");
        setTransactionTag(aMessage, aTagMap, "transacao_tipo_cartao");
        setTransactionTag(aMessage, aTagMap, "transacao_valor");
        setTransactionTag(aMessage, aTagMap, "transacao_vencimento");
        setTransactionTag(aMessage, aTagMap, "transacao_payment_id");
    }

    /**
     * True only when the amount parses to exactly 1.23 and the trimmed host is one of four fixed
     * names or starts with a fixed four-character prefix. The request builders then leave out the
     * amount and the other operation fields. A trimmed host shorter than four characters that
     * matches none of the names makes substring throw.
     */
    private boolean useDynamicFields(String aValor) {
        return Double.parseDouble(aValor) == 1.23 && (mVSPagueHost.trim().equals("app-partner.payments.example")
                || mVSPagueHost.trim().equals("app-dev-tls.payments.example")
                || mVSPagueHost.trim().equals("app-stag.payments.example")
                || mVSPagueHost.trim().equals("app-stag-tls.payments.example")
                || mVSPagueHost.trim().substring(0, 4).equals("192."));
    }

    /**
     * Card sale in two exchanges: the K_200 request carries the sale, and the K_202 message
     * acknowledges it. It returns 1 when runTransaction should send finalizar, which happens on an
     * abort or on any non-timeout acknowledgement, and 0 after a timeout.
     */
    private int performPay() throws InterruptedException {
        final int K_200 = 1;
        final int K_202 = 2;
        final int CONCLUIR = 3;
        int mEnviarFinalizar = 0;
        int mState = K_200;
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            switch (mState) {
                case K_200:
                    incrementSequencial();
                    mSend.clear();
                    mSend.setValue("retorno", "1");
                    mSend.setValue("transacao", "Cartao Vender");
                    // With dynamic fields, only transacao, retorno and sdk_wait are added here.
                    if (!useDynamicFields(mValorPagamento)) {
                        mSend.setValue("transacao_tipo_cartao", mTipoCartao);
                        mSend.setValue("transacao_pagamento", mTipoParcelamento);
                        mSend.setValue("transacao_financiado", mFinanciador);
                        mSend.setValue("transacao_parcela", mNumeroParcelas);
                        mSend.setValue("transacao_valor", mValorPagamento);
                        // Card fields are sent only for a typed card. Without them, the driver's
                        // pinpad supplies the card.
                        if (mTransacaoCartaoNumero != null) {
                            mSend.setValue("transacao_cartao_numero", mTransacaoCartaoNumero);
                            mSend.setValue("transacao_cartao_validade", mTransacaoCartaoValidade);
                            mSend.setValue("transacao_cartao_codigo_seguranca", mTransacaoCartaoCodigoSeguranca);
                        }
                    }
                    mSend.setValue("sdk_wait", Integer.toString(kTimeoutLeituraCartao));
                    mReceive = doVSPagueExecutar(mSend);
                    // An abort still asks for finalizar. A timeout in this first request does not,
                    // and runTransaction then ends without it.
                    if (mReceive.hasKey("sdk_abortar")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                        mState = CONCLUIR;
                    } else {
                        // Only a reply with a transaction code counts as completed and reaches
                        // onTransactionDone.
                        if (mReceive.hasKey("transacao_codigo_vspague")) {
                            String mComprovanteSMS = null;
                            // The server's short receipt is used when present; otherwise one is
                            // built from the reply fields.
                            if (mReceive.hasKey("transacao_comprovante_resumido")) {
                                mComprovanteSMS = mReceive.getValue("transacao_comprovante_resumido");
                            } else {
                                String numeroCartao, doc;
                                double mValor;
                                // The NSU is zero-padded to six digits, so "123" gives "* DOC
                                // 000123 ". Without an NSU, that part is empty.
                                doc = mReceive.hasKey("transacao_nsu") ?
                                    String.format("* DOC %06d ", Integer.parseInt(mReceive.getValue("transacao_nsu"))) : "";
                                // Only the last four digits are shown, so a card number shorter
                                // than four characters makes substring throw.
                                numeroCartao = mReceive.getValue("transacao_cartao_numero");
                                mValor = Double.parseDouble(mReceive.getValue("transacao_valor"));
                                NumberFormat mNF = NumberFormat.getInstance();
                                mNF.setMinimumFractionDigits(2);
                                // The date is cut to its first 19 characters. The amount uses the
                                // default locale with at least two decimals, so 10.5 shows as
                                // "10.50" in an English locale and "10,50" in a Brazilian one.
                                mComprovanteSMS = String.format("[VENDA] %s %s * Cartao Final %s * %s %s* R$ %s",
                                    mReceive.getValue("transacao_tipo_cartao"),
                                    mReceive.getValue("transacao_pagamento"),
                                    numeroCartao.substring(numeroCartao.length() - 4,
                                                           numeroCartao.length()),
                                    mReceive.getValue("transacao_data").substring(0, 19), doc,
                                    mNF.format(mValor));
                            }

                            HashMap<String,String> mRetornoPagamento = new HashMap<>();

                            // sdk_dados_transacao holds the record for the caller to keep; it is
                            // what setTransactionList later expects for cancels and pending
                            // checks.
                            mRetornoPagamento.put("sdk_dados_transacao", montarRegistroTransacaoEfetuada(mReceive));
                            mRetornoPagamento.put("comprovante_1via", mReceive.getValue("transacao_comprovante_1via"));
                            mRetornoPagamento.put("comprovante_2via", mReceive.getValue("transacao_comprovante_2via"));
                            mRetornoPagamento.put("comprovante_sms", mComprovanteSMS);
                            mRetornoPagamento.put("mensagem", mReceive.getValue("mensagem"));
                            setTransactionTags(mReceive, mRetornoPagamento);
                            mTransactionListener.onTransactionDone(mRetornoPagamento);
                            mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                        }

                        // Also reached when the reply has no transaction code. The acknowledgement
                        // then still runs, and mRetornoAC stays 0, which run reports through
                        // onEnd.
                        mState = K_202;
                    }
                    break;
                case K_202:
                    // The acknowledgement sends retorno 0 under the same sequence number, with no
                    // increment, and sets sdk_ignore_timeout.
                    mSend.clear();
                    mSend.setValue("retorno", "0");
                    mSend.setValue("transacao", "Cartao Vender");
                    mReceive = doVSPagueExecutar(mSend, true);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mState = CONCLUIR;
                    } else {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    }
                    break;
            }
        }
        return mEnviarFinalizar;
    }

    /**
     * Same two-step flow as performPay, for a digital payment. The request carries only the
     * amount, and the wait uses the QR-code value.
     */
    private int performDigitalPay() throws InterruptedException {
        final int K_200 = 1;
        final int K_202 = 2;
        final int CONCLUIR = 3;
        int mEnviarFinalizar = 0;
        int mState = K_200;
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            switch (mState) {
                case K_200:
                    incrementSequencial();
                    mSend.clear();
                    mSend.setValue("retorno", "1");
                    mSend.setValue("transacao", "Digital Pagar");
                    if (!useDynamicFields(mValorPagamento)) {
                        mSend.setValue("transacao_valor", mValorPagamento);
                    }
                    mSend.setValue("sdk_wait", Integer.toString(kTimeoutLeituraQRCode));
                    mReceive = doVSPagueExecutar(mSend);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                        mState = CONCLUIR;
                    } else {
                        if (mReceive.hasKey("transacao_codigo_vspague")) {
                            String mComprovanteSMS = null;
                            if (mReceive.hasKey("transacao_comprovante_resumido")) {
                                mComprovanteSMS = mReceive.getValue("transacao_comprovante_resumido");
                            } else {
                                String doc;
                                double mValor;
                                doc = mReceive.hasKey("transacao_nsu") ?
                                        String.format("* DOC %06d ", Integer.parseInt(mReceive.getValue("transacao_nsu"))) : "";
                                mValor = Double.parseDouble(mReceive.getValue("transacao_valor"));
                                NumberFormat mNF = NumberFormat.getInstance();
                                mNF.setMinimumFractionDigits(2);
                                // The built receipt has a fixed PIX and single-payment label and
                                // no card digits, so no card number is read here.
                                mComprovanteSMS = String.format("[VENDA] %s %s * %s %s* R$ %s",
                                        "PIX",
                                        "A VISTA",
                                        mReceive.getValue("transacao_data").substring(0, 19), doc,
                                        mNF.format(mValor));
                            }


                            HashMap<String,String> mRetornoPagamento = new HashMap<>();

                            mRetornoPagamento.put("sdk_dados_transacao", montarRegistroTransacaoEfetuada(mReceive));
                            mRetornoPagamento.put("comprovante_1via", mReceive.getValue("transacao_comprovante_1via"));
                            mRetornoPagamento.put("comprovante_2via", mReceive.getValue("transacao_comprovante_2via"));
                            mRetornoPagamento.put("comprovante_sms", mComprovanteSMS);
                            mRetornoPagamento.put("mensagem", mReceive.getValue("mensagem"));

                            setTransactionTags(mReceive, mRetornoPagamento);
                            mTransactionListener.onTransactionDone(mRetornoPagamento);
                            mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                        }

                        mState = K_202;
                    }
                    break;
                case K_202:
                    mSend.clear();
                    mSend.setValue("retorno", "0");
                    mSend.setValue("transacao", "Digital Pagar");
                    mReceive = doVSPagueExecutar(mSend, true);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mState = CONCLUIR;
                    } else {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    }
                    break;
            }
        }
        return mEnviarFinalizar;
    }

    /**
     * Same two-step flow as performPay for both pre-authorization kinds. The request and the
     * acknowledgement name the request or the capture according to mTransacaoEmExecucao.
     */
    private int performPreAuthorize() throws InterruptedException {
        final int K_200 = 1;
        final int K_202 = 2;
        final int CONCLUIR = 3;
        int mEnviarFinalizar = 0;
        int mState = K_200;
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            switch (mState) {
                case K_200:
                    incrementSequencial();
                    mSend.clear();
                    mSend.setValue("retorno", "1");
                    if (mTransacaoEmExecucao == kTransactionPreAuthorizeRequest)
                        mSend.setValue("transacao", "Cartao Pre-autorizacao Solicitar");
                    else
                        mSend.setValue("transacao", "Cartao Pre-autorizacao Capturar");
                    if (!useDynamicFields(mValorPagamento)) {
                        mSend.setValue("transacao_tipo_cartao", mTipoCartao);
                        mSend.setValue("transacao_pagamento", mTipoParcelamento);
                        mSend.setValue("transacao_financiado", mFinanciador);
                        mSend.setValue("transacao_parcela", mNumeroParcelas);
                        mSend.setValue("transacao_valor", mValorPagamento);
                        if (mTransacaoCartaoNumero != null) {
                            mSend.setValue("transacao_cartao_numero", mTransacaoCartaoNumero);
                            mSend.setValue("transacao_cartao_validade", mTransacaoCartaoValidade);
                            mSend.setValue("transacao_cartao_codigo_seguranca", mTransacaoCartaoCodigoSeguranca);
                        }
                        // A capture also sends the original NSU and the converted date set by
                        // doPreAuthorize.
                        if (mTransacaoEmExecucao == kTransactionPreAuthorizeCapture) {
                            mSend.setValue("transacao_nsu", mNumDoc);
                            mSend.setValue("transacao_data", mDataTransacao);
                        }
                    }
                    mSend.setValue("sdk_wait", Integer.toString(kTimeoutLeituraCartao));
                    mReceive = doVSPagueExecutar(mSend);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                        mState = CONCLUIR;
                    } else {
                        if (mReceive.hasKey("transacao_codigo_vspague")) {
                            String mComprovanteSMS = null;
                            if (mReceive.hasKey("transacao_comprovante_resumido")) {
                                mComprovanteSMS = mReceive.getValue("transacao_comprovante_resumido");
                            } else {
                                String numeroCartao, doc;
                                double mValor;
                                doc = mReceive.hasKey("transacao_nsu") ?
                                        String.format("* DOC %06d ", Integer.parseInt(mReceive.getValue("transacao_nsu"))) : "";
                                numeroCartao = mReceive.getValue("transacao_cartao_numero");
                                mValor = Double.parseDouble(mReceive.getValue("transacao_valor"));
                                NumberFormat mNF = NumberFormat.getInstance();
                                mNF.setMinimumFractionDigits(2);
                                // The label reads SOLICITAR for a request and CONFIRMAR for a
                                // capture.
                                mComprovanteSMS = String.format("[%s PRE-AUT] %s %s * Cartao Final %s * %s %s* R$ %s",
                                        mTransacaoEmExecucao == kTransactionPreAuthorizeRequest ? "SOLICITAR" : "CONFIRMAR",
                                        mReceive.getValue("transacao_tipo_cartao"),
                                        mReceive.getValue("transacao_pagamento"),
                                        numeroCartao.substring(numeroCartao.length() - 4,
                                                               numeroCartao.length()),
                                        mReceive.getValue("transacao_data").substring(0, 19), doc,
                                        mNF.format(mValor));
                            }

                            HashMap<String,String> mRetornoPreAutorizacao = new HashMap<>();

                            mRetornoPreAutorizacao.put("sdk_dados_transacao", montarRegistroTransacaoEfetuada(mReceive));
                            mRetornoPreAutorizacao.put("comprovante_1via", mReceive.getValue("transacao_comprovante_1via"));
                            mRetornoPreAutorizacao.put("comprovante_2via", mReceive.getValue("transacao_comprovante_2via"));
                            mRetornoPreAutorizacao.put("comprovante_sms", mComprovanteSMS);
                            mRetornoPreAutorizacao.put("mensagem", mReceive.getValue("mensagem"));
                            setTransactionTags(mReceive, mRetornoPreAutorizacao);
                            mTransactionListener.onTransactionDone(mRetornoPreAutorizacao);
                            mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                        }

                        mState = K_202;
                    }
                    break;
                case K_202:
                    mSend.clear();
                    mSend.setValue("retorno", "0");
                    if (mTransacaoEmExecucao == kTransactionPreAuthorizeRequest)
                        mSend.setValue("transacao", "Cartao Pre-autorizacao Solicitar");
                    else
                        mSend.setValue("transacao", "Cartao Pre-autorizacao Capturar");
                    mReceive = doVSPagueExecutar(mSend, true);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mState = CONCLUIR;
                    } else {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    }
                    break;
            }
        }
        return mEnviarFinalizar;
    }

    /**
     * Same two-step flow as performPay for a cancel. This request also carries the administrator
     * credentials and the original date, NSU and amount.
     */
    private int performCancel() throws InterruptedException {
        final int K_200 = 1;
        final int K_202 = 2;
        final int CONCLUIR = 3;
        int mEnviarFinalizar = 0;
        int mState = K_200;
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            switch (mState) {
                case K_200:
                    incrementSequencial();
                    mSend.clear();
                    mSend.setValue("retorno", "1");
                    mSend.setValue("transacao", "Administracao Cancelar");
                    mSend.setValue("transacao_administracao_usuario", kNomeUsuarioAdmin);
                    mSend.setValue("transacao_administracao_senha", kSenhaUsuarioAdmin);
                    if (!useDynamicFields(mValorCancelar)) {
                        mSend.setValue("transacao_data", mDataTransacao);
                        mSend.setValue("transacao_nsu", mNumDoc);
                        mSend.setValue("transacao_valor", mValorCancelar);
                        if (mTransacaoCartaoNumero != null) {
                            mSend.setValue("transacao_cartao_numero", mTransacaoCartaoNumero);
                            mSend.setValue("transacao_cartao_validade", mTransacaoCartaoValidade);
                            mSend.setValue("transacao_cartao_codigo_seguranca", mTransacaoCartaoCodigoSeguranca);
                        }
                        // Set only when runTransaction matched a recorded PIX sale.
                        if (mCancelandoPix) { mSend.setValue("transacao_produto", "PIX"); }
                    }
                    // Sent even when useDynamicFields drops the other fields.
                    mSend.setValue("transacao_opcao", "Sim");
                    mSend.setValue("sdk_wait", Integer.toString(kTimeoutLeituraCartao));
                    mReceive = doVSPagueExecutar(mSend);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                        mState = CONCLUIR;
                    } else {
                        if (mReceive.hasKey("transacao_codigo_vspague")) {
                            String mComprovanteSMS = null;

                            if (mReceive.hasKey("transacao_comprovante_resumido")) {
                                mComprovanteSMS = mReceive.getValue("transacao_comprovante_resumido");
                            } else {
                                String numeroCartao, doc;
                                double mValor;
                                doc = mReceive.hasKey("transacao_nsu") ?
                                        String.format("* DOC %06d ", Integer.parseInt(mReceive.getValue("transacao_nsu"))) : "";
                                numeroCartao = mReceive.getValue("transacao_cartao_numero");
                                mValor = Double.parseDouble(mReceive.getValue("transacao_valor"));
                                NumberFormat mNF = NumberFormat.getInstance();
                                mNF.setMinimumFractionDigits(2);

                                String mProduto = mReceive.getValue("transacao_produto");

                                // A PIX reply, compared without regard to case, gets a receipt
                                // without card digits, so a missing card number causes no
                                // substring error on this branch.
                                if("PIX".equalsIgnoreCase(mProduto)){
                                    mComprovanteSMS = String.format("[CANCELAMENTO] %s * %s %s* R$ %s",
                                            mProduto,
                                            mReceive.getValue("transacao_data").substring(0, 19), doc,
                                            mNF.format(mValor));
                                } else {
                                    mComprovanteSMS = String.format("[CANCELAMENTO] %s %s * Cartao Final %s * %s %s* R$ %s",
                                            mReceive.getValue("transacao_tipo_cartao"),
                                            mReceive.getValue("transacao_pagamento"),
                                            numeroCartao.substring(numeroCartao.length() - 4,
                                                                   numeroCartao.length()),
                                            mReceive.getValue("transacao_data").substring(0, 19), doc,
                                            mNF.format(mValor));
                                }
                            }

                            HashMap<String,String> mRetornoCancelamento = new HashMap<>();

                            mRetornoCancelamento.put("sdk_dados_transacao", montarRegistroTransacaoEfetuada(mReceive));
                            mRetornoCancelamento.put("comprovante_1via", mReceive.getValue("transacao_comprovante_1via"));
                            mRetornoCancelamento.put("comprovante_2via", mReceive.getValue("transacao_comprovante_2via"));
                            mRetornoCancelamento.put("comprovante_sms", mComprovanteSMS);
                            mRetornoCancelamento.put("mensagem", mReceive.getValue("mensagem"));
                            setTransactionTags(mReceive, mRetornoCancelamento);
                            mTransactionListener.onTransactionDone(mRetornoCancelamento);
                            mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                        }
                        mState = K_202;
                    }
                    break;
                case K_202:
                    mSend.clear();
                    mSend.setValue("retorno", "0");
                    mSend.setValue("transacao", "Administracao Cancelar");
                    mReceive = doVSPagueExecutar(mSend, true);
                    if (mReceive.hasKey("sdk_abortar")) {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    } else if (mReceive.hasKey("sdk_timeout")) {
                        mState = CONCLUIR;
                    } else {
                        mEnviarFinalizar = 1;
                        mState = CONCLUIR;
                    }
                    break;
            }
        }
        return mEnviarFinalizar;
    }

    /**
     * Reflects the last cancel setup in runTransaction, false after a cancel that matched no PIX
     * entry. Non-cancel runs leave the value unchanged.
     */
    public boolean estaCancelandoPix(){
        return mCancelandoPix;
    }

    /**
     * One statement request. The loop body runs once, because every branch sets CONCLUIR.
     */
    private int performGetReport() throws InterruptedException {
        final int REQUISICAO = 1;
        final int CONCLUIR = 3;
        int mEnviarFinalizar = 0;
        int mState = REQUISICAO;
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            incrementSequencial();
            mSend.clear();
            mSend.setValue("retorno", "1");
            mSend.setValue("transacao", "Administracao Extrato Transacao");
            mSend.setValue("transacao_administracao_usuario", kNomeUsuarioAdmin);
            mSend.setValue("transacao_administracao_senha", kSenhaUsuarioAdmin);
            mSend.setValue("transacao_data", mDataRelatorio);
            mReceive = doVSPagueExecutar(mSend);
            if (mReceive.hasKey("sdk_abortar")) {
                mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                mEnviarFinalizar = 1;
                mState = CONCLUIR;
            } else if (mReceive.hasKey("sdk_timeout")) {
                mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                mState = CONCLUIR;
            } else {
                // The result reaches the listener only when the reply has a first receipt copy.
                // The run is marked complete either way.
                if (mReceive.hasKey("transacao_comprovante_1via")) {
                    HashMap<String,String> mRetornoRelatorios = new HashMap<>();
                    mRetornoRelatorios.put("comprovante_1via", mReceive.getValue("transacao_comprovante_1via"));
                    mTransactionListener.onTransactionDone(mRetornoRelatorios);
                }
                mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                mEnviarFinalizar = 1;
                mState = CONCLUIR;
            }
        }
        return mEnviarFinalizar;
    }

    private int performGetReceipt() throws InterruptedException {
        final int REQUISICAO = 1;
        final int CONCLUIR = 3;
        int mEnviarFinalizar = 0;
        int mState = REQUISICAO;
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        VSPagueClientMessage mReceive = null;

        while (mState != CONCLUIR) {
            incrementSequencial();
            mSend.clear();
            mSend.setValue("retorno", "1");
            mSend.setValue("transacao", "Administracao Reimprimir");
            mSend.setValue("transacao_administracao_usuario", kNomeUsuarioAdmin);
            mSend.setValue("transacao_administracao_senha", kSenhaUsuarioAdmin);
            mSend.setValue("transacao_nsu", "0");
            mSend.setValue("transacao_opcao", "Todos");
            mReceive = doVSPagueExecutar(mSend);
            if (mReceive.hasKey("sdk_abortar")) {
                mRetornoAC = LordenoSDKConst.kAbortTransacaoCancelada;
                mEnviarFinalizar = 1;
                mState = CONCLUIR;
            } else if (mReceive.hasKey("sdk_timeout")) {
                mRetornoAC = LordenoSDKConst.kAbortTransacaoTimeout;
                mState = CONCLUIR;
            } else {
                HashMap<String,String> mRetornoComprovante = new HashMap<>();
                mTransactionListener.onTransactionDone(mRetornoComprovante);
                mRetornoAC = LordenoSDKConst.kTransacaoConcluida;
                mEnviarFinalizar = 1;
                mState = CONCLUIR;
            }
        }
        return mEnviarFinalizar;
    }

    /**
     * Current sequence number as text; it does not change the counter.
     */
    private String getSequencial() {
        return Integer.toString(mSequencialVSPague);
    }

    private String incrementSequencial() {
        // Pre-increments, so the first request of a fresh instance carries "1".
        return Integer.toString(++mSequencialVSPague);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                       MÉTODOS VSPAGUE                                      //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private VSPagueClientMessage doVSPagueIniciar(boolean ab_ativacao) throws InterruptedException {
        // Builds the iniciar message for activation or for a terminal. It takes a new sequence
        // number once, before the loop.
        incrementSequencial();

        VSPagueClientMessage mReceive = null;
        // At most two attempts. The loop ends early on any reply other than retorno "2".
        for (int i = 0; i < 2; i++) {
            VSPagueClientMessage mSend = new VSPagueClientMessage();
            mSend.setValue("retorno", "1");
            mSend.setValue("servico", "iniciar");
            mSend.setValue("sequencial", getSequencial());
            mSend.setValue("versao", mVersao);
            mSend.setValue("aplicacao", mAplicacao);
            mSend.setValue("aplicacao_tela", mAplicacaoTela);
            mSend.setValue("computador_nome", mAndroidId);
            mSend.setValue("computador_endereco", mMacWiFi);
            if (ab_ativacao) {
                mSend.setValue("sdk_wait", Integer.toString(kTimeoutAtivacao));
                mSend.setValue("transacao_cnpj_cpf", mCnpjCpf);
            } else {
                mSend.setValue("sdk_wait", Integer.toString(kTimeoutIniciar));
                mSend.setValue("estabelecimento", mEstabelecimento);
                mSend.setValue("loja", mLoja);
                mSend.setValue("terminal", mTerminal);
            }
            mReceive = mDriverIO.sendAndReceive(mSend);
            // retorno "2" makes the server's sequence number the local one, and the retry sends it
            // unchanged. For example, local 1 rejected with sequencial 57 leads to a second
            // iniciar carrying "57".
            if (mReceive.hasKey("retorno") && mReceive.getValue("retorno").equals("2"))
                mSequencialVSPague = Integer.parseInt(mReceive.getValue("sequencial"));
            else
                break;
        }
        return mReceive;
    }

    private VSPagueClientMessage doVSPagueExecutar(VSPagueClientMessage aSend, boolean aIgnoreTimeout) throws InterruptedException {
        // Wraps a request built by a caller. The caller has already raised the sequence number
        // where needed, and the K_202 acknowledgements reuse it on purpose.
        aSend.setValue("servico", "executar");
        aSend.setValue("sequencial", getSequencial());
        if (aIgnoreTimeout)
            aSend.setValue("sdk_ignore_timeout", "1");
        return mDriverIO.sendAndReceive(aSend);
    }

    private VSPagueClientMessage doVSPagueExecutar(VSPagueClientMessage aSend) throws InterruptedException {
        return doVSPagueExecutar(aSend, false);
    }

    private VSPagueClientMessage doVSPagueFinalizar() throws InterruptedException {
        // Uses the sequence number taken just before the call in runTransaction's FINALIZAR step,
        // and sets sdk_ignore_timeout.
        VSPagueClientMessage mSend = new VSPagueClientMessage();
        mSend.setValue("sequencial", getSequencial());
        mSend.setValue("servico", "finalizar");
        mSend.setValue("retorno", "1");
        mSend.setValue("sdk_ignore_timeout", "1");
        return mDriverIO.sendAndReceive(mSend);
    }

    /**
     * mDriverIO is null until a non-activation run creates it, so calling this before then throws.
     */
    protected boolean usingPinpad() { return mDriverIO.usingPinpad(); }
}
