/*
 * Stand-in for the payment server, which can't be had here. It speaks the protocol that
 * LordenoSDKTransactionIO / LordenoSDKDriverIO / LordenoSDKSocketIO speak (key="value" messages
 * ended by the 16-byte terminator, ABECS pinpad frames in the same stream), authorises what it is
 * asked, and keeps its own in-memory record of it. Written from the client code only.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * TLSv1.2 server on 127.0.0.1. One thread per connection; a connection runs the session the
 * client runs: iniciar, the pending check, one operation, its confirmation, finalizar.
 * Replies: retorno 0 (done, confirm it), 1 (done), 2 (bad sequence, sequencial = the expected
 * one), 3 (cancelled), 4 (cancelled at the pinpad), 5 (refused: bad or unknown data),
 * 9 (pinpad or communication failure); 3 and over carry a mensagem.
 * The sequencial is checked per terminal (estabelecimento|loja|terminal|computador_nome) across
 * connections: a request at or below the last one seen gets retorno 2 with the next expected.
 * A final reply with retorno 0 left unconfirmed (no retorno 0 back with the same sequencial)
 * stays PENDENTE and is offered at that terminal's next pending check.
 */
public class PaymentServer
{
    public static final String DEFAULT_KEYSTORE = "stubs/resources/standin/vspague-server.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    /** End of every application message (VSPagueMessageReceive/VSPagueClientMessage). */
    static final String TERMINATOR = "\r\n\t\t\r\n\t\t\t\r\n\t\t\r\n\t";
    private static final byte[] TERMINATOR_BYTES = TERMINATOR.getBytes(StandardCharsets.US_ASCII);

    // ABECS control bytes
    private static final int EOT = 0x04;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int SYN = 0x16;
    private static final int ETB = 0x17;
    private static final int CAN = 0x18;

    /*
     * GCR output, after the response header "GCR" + 3-digit code + 3-digit length (the standard
     * ABECS layout; offsets count from the first output byte):
     *   0-1 card type (00 magnetic, 03 chip, 05/06 contactless), 2 last chip read status,
     *   3-4 application type, 5-6 acquirer index, 7-8 record index,
     *   9-10 track 1 length, 11-86 track 1, 87-88 track 2 length, 89-125 track 2,
     *   126-128 track 3 length, 129-232 track 3, 233-234 PAN length, 235-253 PAN,
     *   254-255 PAN sequence number, 256-271 application label, 272-274 service code,
     *   275-300 cardholder name, 301-306 expiry date (YYMMDD).
     * The server reads the card type, the PAN (falling back to track 2 up to '=' when the PAN
     * field is empty), the cardholder name and the expiry date.
     */
    private static final int GCR_CARD_TYPE = 0;
    private static final int GCR_TRACK2_LEN = 87;
    private static final int GCR_TRACK2 = 89;
    private static final int GCR_PAN_LEN = 233;
    private static final int GCR_PAN = 235;
    private static final int GCR_NAME = 275;
    private static final int GCR_NAME_SIZE = 26;
    private static final int GCR_EXPIRY = 301;

    private static final int MAX_ITEMS_PER_CONNECTION = 200;
    private static final int MAX_MESSAGE_BYTES = 100 * 1024;
    private static final int MAX_FRAME_BYTES = 4096;
    private static final int MAX_REPORT_LINES = 400;
    /** How long the server waits for any client message or pinpad answer. */
    private static final int TIMEOUT_MILLIS = 60000;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private final int mRequestedPort;
    private final File mKeystore;
    private SSLServerSocket mServerSocket;
    private Thread mAcceptThread;
    private volatile boolean mRunning;
    private volatile boolean mAskPin;

    private final Set<Socket> mConnections = ConcurrentHashMap.newKeySet();
    private final List<PaymentRecord> mRecords = new ArrayList<>();
    private final Map<String, Integer> mLastSequence = new HashMap<>();
    private int mNsuCounter = 0;
    /** Version of the server's pinpad tables: ddMMyyyy of its creation + "01". */
    private final String mTableVersion = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy")) + "01";

    public PaymentServer()
    {
        this(0, new File(DEFAULT_KEYSTORE));
    }

    /** aPort 0 picks a free port; getPort() tells which after start(). */
    public PaymentServer(int aPort)
    {
        this(aPort, new File(DEFAULT_KEYSTORE));
    }

    /** aKeystore: PKCS12 file, password "standin", whose certificate is the client's raw/vspague. */
    public PaymentServer(int aPort, File aKeystore)
    {
        mRequestedPort = aPort;
        mKeystore = aKeystore;
    }

    public synchronized void start() throws IOException, GeneralSecurityException
    {
        if (mRunning)
            return;

        KeyStore mKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream mIn = new FileInputStream(mKeystore))
        {
            mKeyStore.load(mIn, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory mKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        mKmf.init(mKeyStore, KEYSTORE_PASSWORD);
        SSLContext mContext = SSLContext.getInstance("TLSv1.2");
        mContext.init(mKmf.getKeyManagers(), null, null);

        mServerSocket = (SSLServerSocket) mContext.getServerSocketFactory()
                .createServerSocket(mRequestedPort, 50, InetAddress.getByName("127.0.0.1"));
        mServerSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
        mRunning = true;

        final ServerSocket mListening = mServerSocket;
        mAcceptThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                acceptLoop(mListening);
            }
        }, "PaymentServer-accept");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public int getPort()
    {
        ServerSocket mSocket = mServerSocket;
        return mSocket != null ? mSocket.getLocalPort() : mRequestedPort;
    }

    public synchronized void stop()
    {
        mRunning = false;
        if (mServerSocket != null)
        {
            try
            {
                mServerSocket.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
        for (Socket mSocket : mConnections)
            closeQuietly(mSocket);
        mConnections.clear();
        if (mAcceptThread != null)
        {
            try
            {
                mAcceptThread.join(2000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            mAcceptThread = null;
        }
    }

    /** When on, a card read at the pinpad for a sale or pre-authorisation is followed by GPN. */
    public void setAskPin(boolean aAskPin)
    {
        mAskPin = aAskPin;
    }

    /** Copy of everything authorised so far, oldest first. */
    public List<PaymentRecord> getRecords()
    {
        synchronized (mRecords)
        {
            return new ArrayList<>(mRecords);
        }
    }

    public PaymentRecord findRecord(int aNsu)
    {
        synchronized (mRecords)
        {
            for (PaymentRecord mRecord : mRecords)
                if (mRecord.nsu == aNsu)
                    return mRecord;
        }
        return null;
    }

    public PaymentRecord getLastRecord()
    {
        synchronized (mRecords)
        {
            return mRecords.isEmpty() ? null : mRecords.get(mRecords.size() - 1);
        }
    }

    private void acceptLoop(ServerSocket aServerSocket)
    {
        while (mRunning)
        {
            final Socket mSocket;
            try
            {
                mSocket = aServerSocket.accept();
            }
            catch (IOException e)
            {
                break;
            }
            mConnections.add(mSocket);
            Thread mThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        new Session(mSocket).run();
                    }
                    finally
                    {
                        mConnections.remove(mSocket);
                        closeQuietly(mSocket);
                    }
                }
            }, "PaymentServer-connection");
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    private static void closeQuietly(Socket aSocket)
    {
        try
        {
            aSocket.close();
        }
        catch (IOException e)
        {
            // nothing to do
        }
    }

    static void log(String aText)
    {
        System.out.println("[PaymentServer] " + aText);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Wire format                                           //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** key="value" pairs; a '\n' in a value makes a list "a";"b"; '"' doubled; then the terminator. */
    static String encode(Map<String, String> aMessage)
    {
        StringBuilder mText = new StringBuilder();
        for (Map.Entry<String, String> mEntry : aMessage.entrySet())
        {
            if (mEntry.getValue() == null || mEntry.getValue().isEmpty())
                continue;
            mText.append(mEntry.getKey()).append('=');
            String[] mParts = mEntry.getValue().split("\n", -1);
            for (int i = 0; i < mParts.length; i++)
            {
                if (i > 0)
                    mText.append(';');
                mText.append('"').append(mParts[i].replace("\"", "\"\"")).append('"');
            }
        }
        return mText.append(TERMINATOR).toString();
    }

    /** Inverse of encode: keys lower-cased, list items joined with '\n'. */
    static LinkedHashMap<String, String> decode(String aText)
    {
        LinkedHashMap<String, String> mMessage = new LinkedHashMap<>();
        int i = 0;
        int n = aText.length();
        while (i < n)
        {
            StringBuilder mKey = new StringBuilder();
            while (i < n && aText.charAt(i) != '=')
            {
                char c = aText.charAt(i++);
                if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
                    mKey.append(c);
            }
            if (i >= n)
                break;
            i++;
            while (i < n && aText.charAt(i) != '"')
                i++;
            List<String> mItems = new ArrayList<>();
            while (i < n && aText.charAt(i) == '"')
            {
                i++;
                StringBuilder mItem = new StringBuilder();
                while (i < n)
                {
                    char c = aText.charAt(i);
                    if (c == '"')
                    {
                        if (i + 1 < n && aText.charAt(i + 1) == '"')
                        {
                            mItem.append('"');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    mItem.append(c);
                    i++;
                }
                i++;
                mItems.add(mItem.toString());
                if (i < n && aText.charAt(i) == ';')
                {
                    i++;
                    while (i < n && aText.charAt(i) == ' ')
                        i++;
                }
                else
                    break;
            }
            if (mKey.length() > 0)
                mMessage.put(mKey.toString().toLowerCase(), String.join("\n", mItems));
        }
        return mMessage;
    }

    /** ABECS frame: SYN, payload, ETB, CRC16 (poly 0x1021, init 0) over payload + ETB, MSB first. */
    static byte[] buildFrame(String aPayload)
    {
        byte[] mPayload = aPayload.getBytes(StandardCharsets.US_ASCII);
        byte[] mFrame = new byte[mPayload.length + 4];
        mFrame[0] = SYN;
        System.arraycopy(mPayload, 0, mFrame, 1, mPayload.length);
        mFrame[mPayload.length + 1] = ETB;
        int mCrc = crc16(mFrame, 1, mPayload.length + 2, 0);
        mFrame[mPayload.length + 2] = (byte) (mCrc >> 8);
        mFrame[mPayload.length + 3] = (byte) mCrc;
        return mFrame;
    }

    /** CRC16 poly 0x1021 over [aStart, aEnd), MSB first. */
    static int crc16(byte[] aData, int aStart, int aEnd, int aInit)
    {
        int mCrc = aInit;
        for (int i = aStart; i < aEnd; i++)
        {
            mCrc ^= (aData[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++)
                mCrc = (mCrc & 0x8000) != 0 ? (mCrc << 1) ^ 0x1021 : mCrc << 1;
            mCrc &= 0xffff;
        }
        return mCrc;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        Values                                              //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** 1050 -> "10.50" (transacao_valor). */
    static String plainAmount(long aCents)
    {
        return BigDecimal.valueOf(aCents, 2).toPlainString();
    }

    /** 123456 -> "1.234,56" (receipts). */
    static String money(long aCents)
    {
        String mUnits = String.format("%,d", aCents / 100).replace(',', '.');
        return String.format("%s,%02d", mUnits, aCents % 100);
    }

    private static String digits(String aText)
    {
        return aText == null ? "" : aText.replaceAll("[^0-9]", "");
    }

    static String maskCard(String aPan)
    {
        if (aPan.length() < 13)
            return "************".substring(0, Math.max(0, aPan.length() - 4)) + aPan.substring(Math.max(0, aPan.length() - 4));
        StringBuilder mMasked = new StringBuilder(aPan.substring(0, 6));
        for (int i = 6; i < aPan.length() - 4; i++)
            mMasked.append('*');
        return mMasked.append(aPan.substring(aPan.length() - 4)).toString();
    }

    private static boolean luhn(String aPan)
    {
        int mSum = 0;
        boolean mDouble = false;
        for (int i = aPan.length() - 1; i >= 0; i--)
        {
            int d = aPan.charAt(i) - '0';
            if (mDouble)
            {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            mSum += d;
            mDouble = !mDouble;
        }
        return mSum % 10 == 0;
    }

    private static String brand(String aPan)
    {
        if (aPan.startsWith("34") || aPan.startsWith("37"))
            return "AMEX";
        if (aPan.startsWith("4"))
            return "VISA";
        int mPrefix4 = aPan.length() >= 4 ? Integer.parseInt(aPan.substring(0, 4)) : 0;
        if ((mPrefix4 >= 5100 && mPrefix4 <= 5599) || (mPrefix4 >= 2221 && mPrefix4 <= 2720))
            return "MASTERCARD";
        return "CARTAO";
    }

    private static String center(String aText)
    {
        int mPad = Math.max(0, (40 - aText.length()) / 2);
        return "                                        ".substring(0, mPad) + aText;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        Records                                             //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private int nextNsu()
    {
        synchronized (mRecords)
        {
            mNsuCounter = mNsuCounter % 999999 + 1;
            return mNsuCounter;
        }
    }

    private void addRecord(PaymentRecord aRecord)
    {
        synchronized (mRecords)
        {
            mRecords.add(aRecord);
        }
    }

    private void confirm(PaymentRecord aRecord)
    {
        synchronized (mRecords)
        {
            aRecord.status = PaymentRecord.STATUS_CONFIRMED;
            PaymentRecord mReference = aRecord.referenceNsu > 0 ? findRecord(aRecord.referenceNsu) : null;
            if (mReference != null && PaymentRecord.KIND_VOID.equals(aRecord.kind))
                mReference.status = PaymentRecord.STATUS_VOIDED;
            if (mReference != null && PaymentRecord.KIND_CAPTURE.equals(aRecord.kind))
                mReference.captured = true;
        }
        log("confirmed " + aRecord);
    }

    private void undo(PaymentRecord aRecord)
    {
        aRecord.status = PaymentRecord.STATUS_UNDONE;
        log("undone " + aRecord);
    }

    /** Receipt lines ('\n'), built from the record. aVia: 1 establishment, 2 customer. */
    private static String receipt(PaymentRecord r, int aVia, String aEstab, String aLoja, String aTerminal,
                                  PaymentRecord aReference)
    {
        List<String> mLines = new ArrayList<>();
        String mTitle;
        switch (r.kind)
        {
            case PaymentRecord.KIND_PIX: mTitle = "PAGAMENTO PIX"; break;
            case PaymentRecord.KIND_PREAUTH: mTitle = "PRE-AUTORIZACAO"; break;
            case PaymentRecord.KIND_CAPTURE: mTitle = "CAPTURA DE PRE-AUTORIZACAO"; break;
            case PaymentRecord.KIND_VOID: mTitle = "CANCELAMENTO"; break;
            default: mTitle = "VENDA";
        }
        mLines.add(center(mTitle));
        mLines.add(center(aVia == 1 ? "VIA ESTABELECIMENTO" : "VIA CLIENTE"));
        StringBuilder mTerminal = new StringBuilder();
        if (aEstab != null) mTerminal.append("EC:").append(aEstab).append(' ');
        if (aLoja != null) mTerminal.append("LOJA:").append(aLoja).append(' ');
        if (aTerminal != null) mTerminal.append("TERM:").append(aTerminal);
        if (mTerminal.length() > 0)
            mLines.add(mTerminal.toString().trim());
        mLines.add(r.product);
        if (r.maskedCard != null)
        {
            mLines.add(r.maskedCard + " " + r.entryMode);
            String mPayment = r.cardType.toUpperCase() + " " + r.payment.toUpperCase();
            if (r.installments > 1)
                mPayment += " " + r.installments + "X " + (r.isWithInterest() ? "COM JUROS" : "SEM JUROS");
            mLines.add(mPayment);
        }
        mLines.add("DATA: " + r.date);
        mLines.add("DOC: " + r.getNsuText() + "  AUT: " + r.authorization);
        if (aReference != null)
            mLines.add("DOC ORIGINAL: " + aReference.getNsuText() + " DE " + aReference.date.substring(0, 10));
        mLines.add("VALOR: R$ " + money(r.amountCents));
        if (r.installments > 1 && !r.isWithInterest())
        {
            long mBase = r.amountCents / r.installments;
            long mFirst = mBase + r.amountCents % r.installments;
            if (mFirst == mBase)
                mLines.add(r.installments + " PARCELAS DE R$ " + money(mBase));
            else
                mLines.add("1 PARCELA DE R$ " + money(mFirst) + " + " + (r.installments - 1) + " DE R$ " + money(mBase));
        }
        else if (r.installments > 1)
            mLines.add(r.installments + " PARCELAS COM JUROS DA ADMINISTRADORA");
        if (r.pinBlock != null)
            mLines.add("TRANSACAO AUTORIZADA COM SENHA");
        else if (aVia == 1 && r.maskedCard != null && !PaymentRecord.KIND_VOID.equals(r.kind))
        {
            mLines.add("");
            mLines.add("________________________________________");
            mLines.add("ASSINATURA DO CLIENTE");
        }
        mLines.add(PaymentRecord.KIND_VOID.equals(r.kind) ? "CANCELAMENTO AUTORIZADO" : "TRANSACAO AUTORIZADA");
        return String.join("\n", mLines);
    }

    /** Same shape as the client's own fallback summary in LordenoSDKTransactionIO. */
    private static String shortReceipt(PaymentRecord r, String aLabel)
    {
        String mDoc = String.format("* DOC %06d ", r.nsu);
        if (r.maskedCard == null)
            return String.format("[%s] PIX A VISTA * %s %s* R$ %s", aLabel, r.date, mDoc, money(r.amountCents));
        return String.format("[%s] %s %s * Cartao Final %s * %s %s* R$ %s", aLabel, r.cardType, r.payment,
                r.maskedCard.substring(r.maskedCard.length() - 4), r.date, mDoc, money(r.amountCents));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        Session                                             //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** The operation ends with a reply carrying retorno (>= 3) and mensagem. */
    private static class Declined extends Exception
    {
        final String mRetorno;

        Declined(String aRetorno, String aMensagem)
        {
            super(aMensagem);
            mRetorno = aRetorno;
        }
    }

    /** The client left the operation (it sent another service message, or closed): no reply. */
    private static class ClientGone extends Exception
    {
        ClientGone(String aWhy)
        {
            super(aWhy);
        }
    }

    /** What the pinpad read. */
    private static class Card
    {
        String mPan;
        String mEntryMode;
        String mName;
        String mPinBlock;
    }

    private class Session
    {
        private final Socket mSocket;
        private InputStream mIn;
        private OutputStream mOut;
        private Object mPushedBack;
        private int mItems;

        private boolean mStarted;
        private int mLastSeq;
        private String mTerminalKey;
        private String mEstab;
        private String mLoja;
        private String mTerminal;
        private String mComputer;

        // The reply with retorno 0 that waits for the client's confirmation.
        private PaymentRecord mAwaiting;
        private int mAwaitingSeq;
        private String mAwaitingTransacao;

        // The operation being run.
        private Map<String, String> mReq;
        private int mSeq;
        private String mTransacao;
        private int mCollectSeq;

        Session(Socket aSocket)
        {
            mSocket = aSocket;
        }

        void run()
        {
            try
            {
                mSocket.setSoTimeout(TIMEOUT_MILLIS);
                ((SSLSocket) mSocket).startHandshake();
                mIn = new BufferedInputStream(mSocket.getInputStream());
                mOut = mSocket.getOutputStream();
                log("connection from " + mSocket.getRemoteSocketAddress());
                while (mRunning)
                {
                    Object mItem = readItem();
                    if (mItem == null)
                        break;
                    if (mItem instanceof byte[])
                    {
                        log("pinpad frame outside an operation ignored");
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, String> mMessage = (Map<String, String>) mItem;
                    String mServico = mMessage.get("servico");
                    if (mServico == null)
                    {
                        log("message without servico ignored");
                        continue;
                    }
                    switch (mServico)
                    {
                        case "iniciar":
                            onIniciar(mMessage);
                            break;
                        case "executar":
                            onExecutar(mMessage);
                            break;
                        case "finalizar":
                            onFinalizar(mMessage);
                            break;
                        default:
                            LinkedHashMap<String, String> mReply = new LinkedHashMap<>();
                            mReply.put("servico", mServico);
                            mReply.put("retorno", "5");
                            mReply.put("sequencial", mMessage.get("sequencial"));
                            mReply.put("mensagem", "SERVICO DESCONHECIDO: " + mServico);
                            send(mReply);
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                log("connection idle, closed");
            }
            catch (IOException e)
            {
                log("connection ended: " + e.getMessage());
            }
            if (mAwaiting != null)
                log("left pending: " + mAwaiting);
        }

        // ---------------------------------------------------------------- stream

        /** Next item: byte[] (pinpad frame), Map (application message), or null at end of stream. */
        private Object readItem() throws IOException
        {
            if (mPushedBack != null)
            {
                Object mItem = mPushedBack;
                mPushedBack = null;
                return mItem;
            }
            if (++mItems > MAX_ITEMS_PER_CONNECTION)
                throw new IOException("too many messages on one connection");

            byte[] mText = null;
            int mLength = 0;
            while (true)
            {
                int b = mIn.read();
                if (b < 0)
                    return null;
                if (mText == null)
                {
                    if (b == ACK || b == NAK || b == EOT || b == CAN)
                    {
                        log("recv pinpad " + String.format("%02X", b));
                        return new byte[]{(byte) b};
                    }
                    if (b == SYN)
                        return readFrameRest();
                    if ((b >= 0x20 && b <= 0x7e) || b == '\t' || b == '\n' || b == '\r')
                    {
                        mText = new byte[1024];
                        mText[mLength++] = (byte) b;
                    }
                    continue;
                }
                if (mLength == mText.length)
                {
                    if (mLength >= MAX_MESSAGE_BYTES)
                        throw new IOException("message too long");
                    mText = Arrays.copyOf(mText, mLength * 2);
                }
                mText[mLength++] = (byte) b;
                if (endsWithTerminator(mText, mLength))
                {
                    String mBody = new String(mText, 0, mLength - TERMINATOR_BYTES.length, StandardCharsets.UTF_8);
                    log("recv " + mBody);
                    return decode(mBody);
                }
            }
        }

        private boolean endsWithTerminator(byte[] aText, int aLength)
        {
            if (aLength < TERMINATOR_BYTES.length)
                return false;
            for (int i = 0; i < TERMINATOR_BYTES.length; i++)
                if (aText[aLength - TERMINATOR_BYTES.length + i] != TERMINATOR_BYTES[i])
                    return false;
            return true;
        }

        /** After SYN: payload up to ETB, then the two CRC bytes. */
        private byte[] readFrameRest() throws IOException
        {
            byte[] mFrame = new byte[MAX_FRAME_BYTES];
            int mLength = 0;
            mFrame[mLength++] = SYN;
            int mAfterEtb = -1;
            while (mAfterEtb != 0)
            {
                int b = mIn.read();
                if (b < 0)
                    throw new IOException("end of stream inside a pinpad frame");
                if (mLength == mFrame.length)
                    throw new IOException("pinpad frame too long");
                mFrame[mLength++] = (byte) b;
                if (mAfterEtb > 0)
                    mAfterEtb--;
                else if (b == ETB)
                    mAfterEtb = 2;
            }
            byte[] mResult = Arrays.copyOf(mFrame, mLength);
            log("recv pinpad frame " + frameText(mResult));
            return mResult;
        }

        private void send(Map<String, String> aMessage) throws IOException
        {
            String mText = encode(aMessage);
            log("send " + mText.substring(0, mText.length() - TERMINATOR.length()));
            mOut.write(mText.getBytes(StandardCharsets.UTF_8));
            mOut.flush();
        }

        private void sendFrame(byte[] aFrame) throws IOException
        {
            log("send pinpad frame " + frameText(aFrame));
            mOut.write(aFrame);
            mOut.flush();
        }

        private String frameText(byte[] aFrame)
        {
            return new String(aFrame, 1, Math.max(0, aFrame.length - 4), StandardCharsets.US_ASCII);
        }

        /** Waits for a message answering collect number aK; any service message means the client left. */
        private Map<String, String> awaitCollect(int aK) throws IOException, ClientGone, Declined
        {
            while (true)
            {
                Object mItem;
                try
                {
                    mItem = readItem();
                }
                catch (SocketTimeoutException e)
                {
                    throw new Declined("9", "TEMPO ESGOTADO AGUARDANDO A AUTOMACAO");
                }
                if (mItem == null)
                    throw new ClientGone("end of stream");
                if (mItem instanceof byte[])
                    continue;
                @SuppressWarnings("unchecked")
                Map<String, String> mMessage = (Map<String, String>) mItem;
                if (mMessage.containsKey("servico"))
                {
                    mPushedBack = mMessage;
                    throw new ClientGone("client sent " + mMessage.get("servico"));
                }
                if (String.valueOf(aK).equals(mMessage.get("automacao_coleta_sequencial")))
                    return mMessage;
                log("collect answer for another sequence ignored");
            }
        }

        // ---------------------------------------------------------------- services

        private LinkedHashMap<String, String> reply(String aServico, String aRetorno, int aSeq)
        {
            LinkedHashMap<String, String> mReply = new LinkedHashMap<>();
            mReply.put("servico", aServico);
            mReply.put("retorno", aRetorno);
            mReply.put("sequencial", Integer.toString(aSeq));
            return mReply;
        }

        private int parseSeq(Map<String, String> aMessage)
        {
            try
            {
                return Integer.parseInt(aMessage.get("sequencial").trim());
            }
            catch (RuntimeException e)
            {
                return -1;
            }
        }

        /** Accepts aSeq when it is above the last one seen for this terminal. */
        private boolean acceptSeq(int aSeq)
        {
            synchronized (mLastSequence)
            {
                Integer mLast = mLastSequence.get(mTerminalKey);
                if (aSeq <= mLastSeq || (mLast != null && aSeq <= mLast))
                    return false;
                mLastSequence.put(mTerminalKey, aSeq);
                mLastSeq = aSeq;
                return true;
            }
        }

        private int expectedSeq()
        {
            synchronized (mLastSequence)
            {
                Integer mLast = mLastSequence.get(mTerminalKey);
                return Math.max(mLastSeq, mLast == null ? 0 : mLast) + 1;
            }
        }

        private void onIniciar(Map<String, String> m) throws IOException
        {
            int mSeqIniciar = parseSeq(m);
            mEstab = m.get("estabelecimento");
            mLoja = m.get("loja");
            mTerminal = m.get("terminal");
            mComputer = m.get("computador_nome");
            mTerminalKey = mEstab + "|" + mLoja + "|" + mTerminal + "|" + mComputer;
            if (mSeqIniciar < 0)
            {
                LinkedHashMap<String, String> mReply = reply("iniciar", "5", 0);
                mReply.put("mensagem", "SEQUENCIAL INVALIDO");
                send(mReply);
                return;
            }
            if (!acceptSeq(mSeqIniciar))
            {
                LinkedHashMap<String, String> mReply = reply("iniciar", "2", expectedSeq());
                mReply.put("mensagem", "SEQUENCIAL INVALIDO");
                send(mReply);
                return;
            }
            mStarted = true;
            send(reply("iniciar", "1", mSeqIniciar));
        }

        private void onFinalizar(Map<String, String> m) throws IOException
        {
            int mSeqFim = parseSeq(m);
            if (mStarted && !acceptSeq(mSeqFim))
            {
                LinkedHashMap<String, String> mReply = reply("finalizar", "2", expectedSeq());
                mReply.put("mensagem", "SEQUENCIAL INVALIDO");
                send(mReply);
                return;
            }
            if (mAwaiting != null)
                log("finalizar without confirmation, left pending: " + mAwaiting);
            mAwaiting = null;
            mStarted = false;
            send(reply("finalizar", "1", mSeqFim));
        }

        private void onExecutar(Map<String, String> m) throws IOException
        {
            mSeq = parseSeq(m);
            mTransacao = m.get("transacao");
            if (!mStarted)
            {
                LinkedHashMap<String, String> mReply = reply("executar", "5", mSeq);
                mReply.put("mensagem", "SESSAO NAO INICIADA");
                send(mReply);
                return;
            }

            if ("0".equals(m.get("retorno")))
            {
                onConfirmation();
                return;
            }

            if (!acceptSeq(mSeq))
            {
                LinkedHashMap<String, String> mReply = reply("executar", "2", expectedSeq());
                mReply.put("transacao", mTransacao);
                mReply.put("mensagem", "SEQUENCIAL INVALIDO");
                send(mReply);
                return;
            }

            if (mAwaiting != null)
                log("new operation without confirmation, left pending: " + mAwaiting);
            mAwaiting = null;
            mReq = new HashMap<>(m);
            mCollectSeq = 0;
            try
            {
                switch (mTransacao == null ? "" : mTransacao)
                {
                    case "Administracao Pendente":
                        pendingCheck();
                        break;
                    case "Cartao Vender":
                        cardPayment(PaymentRecord.KIND_SALE);
                        break;
                    case "Cartao Pre-autorizacao Solicitar":
                        cardPayment(PaymentRecord.KIND_PREAUTH);
                        break;
                    case "Cartao Pre-autorizacao Capturar":
                        capture();
                        break;
                    case "Digital Pagar":
                        pix();
                        break;
                    case "Administracao Cancelar":
                        voidSale();
                        break;
                    case "Administracao Extrato Transacao":
                        report();
                        break;
                    default:
                        throw new Declined("5", "TRANSACAO NAO SUPORTADA: " + mTransacao);
                }
            }
            catch (Declined e)
            {
                LinkedHashMap<String, String> mReply = reply("executar", e.mRetorno, mSeq);
                mReply.put("transacao", mTransacao);
                mReply.put("mensagem", e.getMessage());
                send(mReply);
            }
            catch (ClientGone e)
            {
                log("operation left by the client: " + e.getMessage());
            }
        }

        private void onConfirmation() throws IOException
        {
            LinkedHashMap<String, String> mReply = reply("executar", "1", mSeq);
            mReply.put("transacao", mTransacao);
            if (mAwaiting != null && mSeq == mAwaitingSeq && mAwaitingTransacao.equals(mTransacao))
            {
                confirm(mAwaiting);
                mReply.put("transacao_nsu", mAwaiting.getNsuText());
                mReply.put("mensagem", "TRANSACAO CONFIRMADA");
                mAwaiting = null;
            }
            else
            {
                mReply.put("retorno", "5");
                mReply.put("mensagem", "NAO HA TRANSACAO A CONFIRMAR");
            }
            send(mReply);
        }

        // ---------------------------------------------------------------- collection

        /**
         * The request's value for aKey, or, when it lacks one, asks the automation for it:
         * automacao_coleta_sequencial k, _tipo, _palavra_chave aKey, _mensagem, _mascara, _opcao.
         */
        private String need(String aKey, String aTipo, String aMensagem, String aMascara, String aOpcoes)
                throws IOException, ClientGone, Declined
        {
            String mValue = mReq.get(aKey);
            if (mValue != null && !mValue.trim().isEmpty())
                return mValue.trim();

            int k = ++mCollectSeq;
            LinkedHashMap<String, String> mAsk = new LinkedHashMap<>();
            mAsk.put("automacao_coleta_sequencial", Integer.toString(k));
            mAsk.put("automacao_coleta_tipo", aTipo);
            mAsk.put("automacao_coleta_palavra_chave", aKey);
            mAsk.put("automacao_coleta_mensagem", aMensagem);
            mAsk.put("automacao_coleta_mascara", aMascara);
            mAsk.put("automacao_coleta_opcao", aOpcoes);
            mAsk.put("sequencial", Integer.toString(mSeq));
            send(mAsk);

            Map<String, String> mAnswer = awaitCollect(k);
            if (!"0".equals(mAnswer.get("automacao_coleta_retorno")))
                throw new Declined("3", "OPERACAO CANCELADA");
            mValue = mAnswer.get("automacao_coleta_informacao");
            if (mValue == null || mValue.trim().isEmpty())
                throw new Declined("5", "CAMPO NAO INFORMADO: " + aKey);
            mValue = mValue.trim();
            if (aOpcoes != null && !Arrays.asList(aOpcoes.split("\n")).contains(mValue))
                throw new Declined("5", "OPCAO INVALIDA PARA " + aKey + ": " + mValue);
            mReq.put(aKey, mValue);
            return mValue;
        }

        /** A message shown through onProgress; the client echoes k back (automacao_coleta_retorno 0). */
        private void show(String aMensagem, String aTipo) throws IOException, ClientGone, Declined
        {
            int k = ++mCollectSeq;
            LinkedHashMap<String, String> mInfo = new LinkedHashMap<>();
            mInfo.put("automacao_coleta_sequencial", Integer.toString(k));
            mInfo.put("automacao_coleta_retorno", "0");
            mInfo.put("automacao_coleta_mensagem", aMensagem);
            mInfo.put("automacao_coleta_mensagem_tipo", aTipo);
            mInfo.put("sequencial", Integer.toString(mSeq));
            send(mInfo);
            awaitCollect(k);
        }

        /** A message shown through onProgress that needs no answer (automacao_coleta_retorno 1). */
        private void notice(String aMensagem) throws IOException
        {
            LinkedHashMap<String, String> mInfo = new LinkedHashMap<>();
            mInfo.put("automacao_coleta_sequencial", Integer.toString(++mCollectSeq));
            mInfo.put("automacao_coleta_retorno", "1");
            mInfo.put("automacao_coleta_mensagem", aMensagem);
            mInfo.put("sequencial", Integer.toString(mSeq));
            send(mInfo);
        }

        private long amount() throws IOException, ClientGone, Declined
        {
            String mText = need("transacao_valor", "N", "VALOR DA TRANSACAO", "#0.00", null);
            try
            {
                long mCents = new BigDecimal(mText.replace(',', '.')).setScale(2, RoundingMode.HALF_UP)
                        .movePointRight(2).longValueExact();
                if (mCents <= 0)
                    throw new Declined("5", "VALOR INVALIDO: " + mText);
                return mCents;
            }
            catch (ArithmeticException | NumberFormatException e)
            {
                throw new Declined("5", "VALOR INVALIDO: " + mText);
            }
        }

        private int nsuField() throws IOException, ClientGone, Declined
        {
            String mText = need("transacao_nsu", "N", "NUMERO DO DOCUMENTO", null, null);
            try
            {
                return Integer.parseInt(mText);
            }
            catch (NumberFormatException e)
            {
                throw new Declined("5", "DOCUMENTO INVALIDO: " + mText);
            }
        }

        /** transacao_data as the client sends it (yyyy-mm-dd) or as collected (dd/MM/yy). */
        private LocalDate dateField() throws IOException, ClientGone, Declined
        {
            String mText = need("transacao_data", "D", "DATA DA TRANSACAO", "dd/MM/yy", null);
            try
            {
                if (mText.matches("\\d{4}-\\d{2}-\\d{2}"))
                    return LocalDate.parse(mText);
                return LocalDate.parse(mText, DateTimeFormatter.ofPattern("dd/MM/yy"));
            }
            catch (RuntimeException e)
            {
                throw new Declined("5", "DATA INVALIDA: " + mText);
            }
        }

        private void checkAdmin() throws Declined
        {
            String mUser = mReq.get("transacao_administracao_usuario");
            String mPassword = mReq.get("transacao_administracao_senha");
            // Any non-empty user and password pass in this stub, whereas a real payment server
            // checks them against its administrator accounts before it allows a cancellation, a
            // pending check or a report.
            if (mUser == null || mUser.trim().isEmpty() || mPassword == null || mPassword.trim().isEmpty())
                throw new Declined("5", "USUARIO E/OU SENHA INVALIDO");
        }

        // ---------------------------------------------------------------- pinpad

        /** As pinpadAnswer, then a status other than 000 ends the operation. */
        private String pinpad(String aCommand, String aInput) throws IOException, ClientGone, Declined
        {
            return checked(pinpadAnswer(aCommand, aInput));
        }

        private String checked(String aAnswer) throws Declined
        {
            String mCommand = aAnswer.substring(0, 3);
            String mCode = aAnswer.substring(3, 6);
            if (mCode.equals("013"))
                throw new Declined("4", "OPERACAO CANCELADA NO PINPAD");
            if (mCode.equals("012"))
                throw new Declined("9", "TEMPO ESGOTADO NO PINPAD");
            if (!mCode.equals("000"))
                throw new Declined("9", "ERRO DO PINPAD " + mCommand + " " + mCode);
            return aAnswer;
        }

        /**
         * Sends "CMD" + 3-digit length + input (just "CMD" when aInput is null) as a frame
         * through the client and returns the payload of the pinpad's answer ("CMD" + 3-digit
         * status + [3-digit length + output]). The pinpad's ACK is skipped; a NAK fails the
         * exchange; EOT or CAN cancels.
         */
        private String pinpadAnswer(String aCommand, String aInput) throws IOException, ClientGone, Declined
        {
            byte[] mFrame = buildFrame(aInput == null ? aCommand : aCommand + String.format("%03d", aInput.length()) + aInput);
            sendFrame(mFrame);
            while (true)
            {
                Object mItem;
                try
                {
                    mItem = readItem();
                }
                catch (SocketTimeoutException e)
                {
                    throw new Declined("9", "TEMPO ESGOTADO AGUARDANDO O PINPAD");
                }
                if (mItem == null)
                    throw new ClientGone("end of stream");
                if (mItem instanceof Map)
                {
                    @SuppressWarnings("unchecked")
                    Map<String, String> mMessage = (Map<String, String>) mItem;
                    if (mMessage.containsKey("servico"))
                    {
                        mPushedBack = mMessage;
                        throw new ClientGone("client sent " + mMessage.get("servico"));
                    }
                    continue;
                }
                byte[] f = (byte[]) mItem;
                if (f.length == 1)
                {
                    if (f[0] == NAK)
                        throw new Declined("9", "FALHA DE COMUNICACAO COM O PINPAD");
                    if (f[0] == EOT || f[0] == CAN)
                        throw new Declined("4", "OPERACAO CANCELADA NO PINPAD");
                    continue;
                }
                int mCrc = crc16(f, 1, f.length - 2, 0);
                if ((f[f.length - 2] & 0xff) != (mCrc >> 8) || (f[f.length - 1] & 0xff) != (mCrc & 0xff))
                    throw new Declined("9", "FALHA DE COMUNICACAO COM O PINPAD (CRC)");
                String mAnswer = new String(f, 1, f.length - 4, StandardCharsets.ISO_8859_1);
                if (!mAnswer.startsWith(aCommand))
                {
                    log("pinpad answer to another command ignored");
                    continue;
                }
                if (mAnswer.length() < 6)
                    throw new Declined("9", "RESPOSTA INVALIDA DO PINPAD (" + aCommand + ")");
                return mAnswer;
            }
        }

        /** Output part of an answer: after "CMD" + code (3) + length (3). */
        private String output(String aAnswer)
        {
            if (aAnswer.length() < 9)
                return "";
            int mLength;
            try
            {
                mLength = Integer.parseInt(aAnswer.substring(6, 9));
            }
            catch (NumberFormatException e)
            {
                return aAnswer.substring(9);
            }
            return aAnswer.substring(9, Math.min(aAnswer.length(), 9 + mLength));
        }

        private String field(String aOutput, int aStart, int aLength)
        {
            if (aOutput.length() < aStart)
                return "";
            return aOutput.substring(aStart, Math.min(aOutput.length(), aStart + aLength));
        }

        private int number(String aText)
        {
            try
            {
                return Integer.parseInt(aText.trim());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }

        /**
         * GCR input (41): acquirer "00" (all), application type (2: 01 credit, 02 debit, 99
         * all), amount (12, cents), date YYMMDD, time HHMMSS, the server's table version (10),
         * candidate list count "00", contactless "1". A pinpad whose tables differ answers 020:
         * the server loads its tables (TLI, TLR, TLE) and sends the GCR again.
         */
        private Card readCard(long aCents, String aCardType) throws IOException, ClientGone, Declined
        {
            LocalDateTime mNow = LocalDateTime.now();
            String mAppType = "Credito".equals(aCardType) ? "01" : "Debito".equals(aCardType) ? "02" : "99";
            String mInput = "00" + mAppType + String.format("%012d", aCents)
                    + mNow.format(DateTimeFormatter.ofPattern("yyMMddHHmmss"))
                    + mTableVersion + "00" + "1";
            String mAnswer = pinpadAnswer("GCR", mInput);
            if (mAnswer.startsWith("GCR020"))
            {
                loadTables();
                mAnswer = pinpadAnswer("GCR", mInput);
            }
            String mOut = output(checked(mAnswer));

            Card mCard = new Card();
            String mType = field(mOut, GCR_CARD_TYPE, 2);
            mCard.mEntryMode = mType.equals("00") ? "TARJA" : mType.equals("03") ? "CHIP"
                    : (mType.equals("05") || mType.equals("06")) ? "SEM CONTATO" : "CARTAO";
            int mPanLength = number(field(mOut, GCR_PAN_LEN, 2));
            mCard.mPan = digits(field(mOut, GCR_PAN, Math.min(mPanLength, 19)));
            if (mCard.mPan.isEmpty())
            {
                String mTrack2 = field(mOut, GCR_TRACK2, Math.min(number(field(mOut, GCR_TRACK2_LEN, 2)), 37));
                int mSeparator = mTrack2.indexOf('=');
                if (mSeparator < 0)
                    mSeparator = mTrack2.indexOf('D');
                mCard.mPan = digits(mSeparator >= 0 ? mTrack2.substring(0, mSeparator) : mTrack2);
            }
            if (mCard.mPan.length() < 12)
                throw new Declined("9", "CARTAO NAO LIDO");
            mCard.mName = field(mOut, GCR_NAME, GCR_NAME_SIZE).trim();
            String mExpiry = field(mOut, GCR_EXPIRY, 6);
            if (mExpiry.matches("\\d{6}"))
            {
                int mMonth = Integer.parseInt(mExpiry.substring(2, 4));
                if (mMonth >= 1 && mMonth <= 12
                        && YearMonth.of(2000 + Integer.parseInt(mExpiry.substring(0, 2)), mMonth).isBefore(YearMonth.now()))
                    throw new Declined("5", "CARTAO VENCIDO");
            }
            return mCard;
        }

        /**
         * The server's tables, version mTableVersion for all acquirers ("00"): one record per
         * application type it asks for in GCR (01 credit, 02 debit), each LLL + type "1" +
         * acquirer "01" + application type + label (16).
         */
        private void loadTables() throws IOException, ClientGone, Declined
        {
            pinpad("TLI", "00" + mTableVersion);
            String mCredit = "1" + "01" + "01" + String.format("%-16s", "CREDITO");
            String mDebit = "1" + "01" + "02" + String.format("%-16s", "DEBITO");
            pinpad("TLR", "02" + String.format("%03d", mCredit.length()) + mCredit
                    + String.format("%03d", mDebit.length()) + mDebit);
            pinpad("TLE", null);
        }

        /**
         * GPN input (93): method "4" (DUKPT 3DES), key index "01", working key (32 zeros, unused
         * with DUKPT), PAN length (2), PAN (19, left, spaces), entries "1", minimum "04",
         * maximum "12", message (32: two lines of 16). Output: PIN block (16 hex), KSN (20 hex).
         */
        private String readPin(Card aCard, long aCents) throws IOException, ClientGone, Declined
        {
            String mPan = aCard.mPan.length() > 19 ? aCard.mPan.substring(0, 19) : aCard.mPan;
            String mInput = "4" + "01" + "00000000000000000000000000000000"
                    + String.format("%02d", mPan.length()) + String.format("%-19s", mPan)
                    + "1" + "04" + "12"
                    + String.format("%-16.16s%-16.16s", "VALOR " + money(aCents), "SENHA:");
            String mOut = output(pinpad("GPN", mInput));
            String mPinBlock = field(mOut, 0, 16);
            // This stub only checks that the PIN block is 16 hex digits and then keeps it on the
            // record; it never decrypts or verifies it, so any PIN is accepted. A real acquirer
            // sends the block to the issuer, which refuses a wrong PIN.
            if (!mPinBlock.matches("[0-9A-Fa-f]{16}"))
                throw new Declined("9", "SENHA NAO CAPTURADA");
            return mPinBlock.toUpperCase();
        }

        // ---------------------------------------------------------------- operations

        private String authorization(String aPan, long aCents, int aNsu)
        {
            // Here the six-digit authorisation code is a local hash of the card, amount and NSU
            // reduced modulo 1000000. In a real card network the code comes from the issuer's
            // approval. For example, the same PAN, amount and NSU always give the same code in
            // this stub.
            return String.format("%06d", Math.floorMod((aPan + "|" + aCents + "|" + aNsu).hashCode(), 1000000));
        }

        private PaymentRecord newRecord(int aNsu, LocalDateTime aWhen, long aCents, String aKind, String aCardType,
                                        String aPayment, int aInstallments, String aFinancer, String aProduct,
                                        String aBrand, String aMasked, String aEntryMode, String aAuthorization,
                                        String aPinBlock, PaymentRecord aReference)
        {
            String mCode = aWhen.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + String.format("%06d", aNsu);
            PaymentRecord r = new PaymentRecord(aNsu, mCode, aWhen.format(DATE_TIME), aCents, aKind, aCardType,
                    aPayment, aInstallments, aFinancer, aProduct, aBrand, aMasked, aEntryMode, aAuthorization,
                    aPinBlock, aReference == null ? 0 : aReference.nsu, mTerminalKey);
            r.receipt1 = receipt(r, 1, mEstab, mLoja, mTerminal, aReference);
            r.receipt2 = receipt(r, 2, mEstab, mLoja, mTerminal, aReference);
            String mLabel;
            switch (aKind)
            {
                case PaymentRecord.KIND_VOID: mLabel = "CANCELAMENTO"; break;
                case PaymentRecord.KIND_PREAUTH: mLabel = "SOLICITAR PRE-AUT"; break;
                case PaymentRecord.KIND_CAPTURE: mLabel = "CONFIRMAR PRE-AUT"; break;
                default: mLabel = "VENDA";
            }
            r.receiptShort = shortReceipt(r, mLabel);
            addRecord(r);
            log("authorised " + r);
            return r;
        }

        /** Final reply (retorno 0): the client confirms it with retorno 0 and the same sequencial. */
        private void sendFinal(PaymentRecord r, String aMensagem) throws IOException
        {
            LinkedHashMap<String, String> mReply = reply("executar", "0", mSeq);
            mReply.put("transacao", mTransacao);
            mReply.put("transacao_codigo_vspague", r.code);
            mReply.put("transacao_nsu", r.getNsuText());
            mReply.put("transacao_autorizacao", r.authorization);
            mReply.put("transacao_data", r.date);
            mReply.put("transacao_valor", r.getAmount());
            mReply.put("transacao_produto", r.product);
            if (r.maskedCard != null)
            {
                mReply.put("transacao_administradora", r.brand);
                mReply.put("transacao_cartao_numero", r.maskedCard);
                mReply.put("transacao_tipo_cartao", r.cardType);
                mReply.put("transacao_pagamento", r.payment);
                mReply.put("transacao_parcela", Integer.toString(r.installments));
                mReply.put("transacao_financiado", r.financer);
            }
            else
                mReply.put("transacao_pagamento", "A vista");
            mReply.put("transacao_comprovante_1via", r.receipt1);
            mReply.put("transacao_comprovante_2via", r.receipt2);
            mReply.put("transacao_comprovante_resumido", r.receiptShort);
            mReply.put("mensagem", aMensagem);
            send(mReply);
            mAwaiting = r;
            mAwaitingSeq = mSeq;
            mAwaitingTransacao = mTransacao;
        }

        /** Card type, payment form, installments and financer, asked for when missing. */
        private String[] paymentTerms(boolean aCreditOnly) throws IOException, ClientGone, Declined
        {
            String mCardType = aCreditOnly ? "Credito"
                    : need("transacao_tipo_cartao", "X", "TIPO DO CARTAO", null, "Debito\nCredito");
            if (mCardType.equalsIgnoreCase("credito"))
                mCardType = "Credito";
            else if (mCardType.equalsIgnoreCase("debito"))
                mCardType = "Debito";
            else
                throw new Declined("5", "TIPO DE CARTAO INVALIDO: " + mCardType);

            String mPayment = "A vista";
            String mInstallments = "1";
            String mFinancer = null;
            if (mCardType.equals("Credito"))
            {
                mPayment = need("transacao_pagamento", "X", "FORMA DE PAGAMENTO", null, "A vista\nParcelado");
                if (mPayment.equalsIgnoreCase("parcelado"))
                {
                    mPayment = "Parcelado";
                    mInstallments = need("transacao_parcela", "N", "NUMERO DE PARCELAS", null, null);
                    int n = number(mInstallments);
                    if (n < 2 || n > 99)
                        throw new Declined("5", "NUMERO DE PARCELAS INVALIDO: " + mInstallments);
                    mInstallments = Integer.toString(n);
                    mFinancer = need("transacao_financiado", "X", "FINANCIAMENTO", null, "Administradora\nEstabelecimento");
                }
                else if (mPayment.equalsIgnoreCase("a vista"))
                    mPayment = "A vista";
                else
                    throw new Declined("5", "FORMA DE PAGAMENTO INVALIDA: " + mPayment);
            }
            else if ("Parcelado".equalsIgnoreCase(mReq.get("transacao_pagamento")))
                throw new Declined("5", "DEBITO NAO PODE SER PARCELADO");
            return new String[]{mCardType, mPayment, mInstallments, mFinancer};
        }

        /** A typed card: number (Luhn), expiry (not past) and security code, asked for when missing. */
        private Card typedCard() throws IOException, ClientGone, Declined
        {
            Card mCard = new Card();
            mCard.mPan = digits(mReq.get("transacao_cartao_numero"));
            mCard.mEntryMode = "DIGITADO";
            if (mCard.mPan.length() < 13 || mCard.mPan.length() > 19 || !luhn(mCard.mPan))
                throw new Declined("5", "NUMERO DE CARTAO INVALIDO");
            String mExpiry = digits(need("transacao_cartao_validade", "D", "VALIDADE DO CARTAO", "MM/yy", null));
            if (mExpiry.length() != 4 && mExpiry.length() != 6)
                throw new Declined("5", "VALIDADE INVALIDA");
            int mMonth = Integer.parseInt(mExpiry.substring(0, 2));
            int mYear = mExpiry.length() == 4 ? 2000 + Integer.parseInt(mExpiry.substring(2)) : Integer.parseInt(mExpiry.substring(2));
            if (mMonth < 1 || mMonth > 12)
                throw new Declined("5", "VALIDADE INVALIDA");
            if (YearMonth.of(mYear, mMonth).isBefore(YearMonth.now()))
                throw new Declined("5", "CARTAO VENCIDO");
            String mCvv = need("transacao_cartao_codigo_seguranca", "X", "CODIGO DE SEGURANCA", null, null);
            if (!mCvv.matches("\\d{3,4}|[INin]"))
                throw new Declined("5", "CODIGO DE SEGURANCA INVALIDO");
            return mCard;
        }

        /** Cartao Vender and Cartao Pre-autorizacao Solicitar. */
        private void cardPayment(String aKind) throws IOException, ClientGone, Declined
        {
            long mCents = amount();
            String[] mTerms = paymentTerms(PaymentRecord.KIND_PREAUTH.equals(aKind));
            Card mCard;
            if (mReq.containsKey("transacao_cartao_numero"))
                mCard = typedCard();
            else
            {
                mCard = readCard(mCents, mTerms[0]);
                if (mAskPin)
                    mCard.mPinBlock = readPin(mCard, mCents);
            }
            int mNsu = nextNsu();
            String mBrand = brand(mCard.mPan);
            PaymentRecord r = newRecord(mNsu, LocalDateTime.now(), mCents, aKind, mTerms[0], mTerms[1],
                    Integer.parseInt(mTerms[2]), mTerms[3], mBrand + " " + mTerms[0].toUpperCase(), mBrand,
                    maskCard(mCard.mPan), mCard.mEntryMode, authorization(mCard.mPan, mCents, mNsu),
                    mCard.mPinBlock, null);
            sendFinal(r, PaymentRecord.KIND_PREAUTH.equals(aKind) ? "PRE-AUTORIZACAO APROVADA" : "TRANSACAO AUTORIZADA");
        }

        /** Cartao Pre-autorizacao Capturar: the pre-authorisation by NSU and date, amount up to it. */
        private void capture() throws IOException, ClientGone, Declined
        {
            long mCents = amount();
            int mNsu = nsuField();
            LocalDate mDate = dateField();
            String[] mTerms = paymentTerms(true);
            PaymentRecord mPreAuth = find(mNsu, mDate, -1);
            if (mPreAuth == null || !PaymentRecord.KIND_PREAUTH.equals(mPreAuth.kind))
                throw new Declined("5", "PRE-AUTORIZACAO NAO ENCONTRADA");
            if (!PaymentRecord.STATUS_CONFIRMED.equals(mPreAuth.status))
                throw new Declined("5", "PRE-AUTORIZACAO " + mPreAuth.status);
            if (mPreAuth.captured)
                throw new Declined("5", "PRE-AUTORIZACAO JA CAPTURADA");
            if (mCents > mPreAuth.amountCents)
                throw new Declined("5", "VALOR SUPERIOR AO PRE-AUTORIZADO");
            if (mReq.containsKey("transacao_cartao_numero")
                    && !maskCard(typedCard().mPan).equals(mPreAuth.maskedCard))
                throw new Declined("5", "CARTAO NAO CONFERE COM A PRE-AUTORIZACAO");
            int mNewNsu = nextNsu();
            PaymentRecord r = newRecord(mNewNsu, LocalDateTime.now(), mCents, PaymentRecord.KIND_CAPTURE,
                    mPreAuth.cardType, mTerms[1], Integer.parseInt(mTerms[2]), mTerms[3], mPreAuth.product,
                    mPreAuth.brand, mPreAuth.maskedCard, mPreAuth.entryMode,
                    authorization(mPreAuth.maskedCard, mCents, mNewNsu), null, mPreAuth);
            sendFinal(r, "PRE-AUTORIZACAO CAPTURADA");
        }

        /**
         * Digital Pagar: the QR message (shown through onProgress); the payment counts as made
         * once the client has acknowledged it, and the final reply follows.
         */
        private void pix() throws IOException, ClientGone, Declined
        {
            long mCents = amount();
            int mNsu = nextNsu();
            LocalDateTime mNow = LocalDateTime.now();
            String mTxid = "SI" + mNow.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%06d", mNsu);
            String mPayload = pixPayload(mCents, mTxid);
            String mLink = "https://127.0.0.1:" + getPort() + "/pix/" + mTxid;
            // In this stub the PIX payment counts as received as soon as the client echoes the QR
            // message. With real PIX, payment is only confirmed once the payer's bank settles it.
            show("QRCODE\n" + mPayload + "\n" + mLink, "TXT\nQRCODE\nLINK");
            PaymentRecord r = newRecord(mNsu, LocalDateTime.now(), mCents, PaymentRecord.KIND_PIX, null, null, 1,
                    null, "PIX", null, null, "PIX", authorization(mTxid, mCents, mNsu), null, null);
            sendFinal(r, "PAGAMENTO PIX RECEBIDO");
        }

        /** EMV-style payload (ID, length, value) with the amount, the txid and a CRC16 (init FFFF). */
        private String pixPayload(long aCents, String aTxid)
        {
            String mMerchant = mEstab != null ? "EC " + mEstab : "TERMINAL " + mComputer;
            if (mMerchant.length() > 25)
                mMerchant = mMerchant.substring(0, 25);
            String mText = tlv("00", "01") + tlv("01", "12")
                    + tlv("26", tlv("00", "br.gov.bcb.pix") + tlv("25", "127.0.0.1/pix/" + aTxid))
                    + tlv("52", "0000") + tlv("53", "986") + tlv("54", plainAmount(aCents)) + tlv("58", "BR")
                    + tlv("59", mMerchant) + tlv("62", tlv("05", aTxid)) + "6304";
            byte[] mBytes = mText.getBytes(StandardCharsets.US_ASCII);
            return mText + String.format("%04X", crc16(mBytes, 0, mBytes.length, 0xffff));
        }

        private String tlv(String aId, String aValue)
        {
            return aId + String.format("%02d", aValue.length()) + aValue;
        }

        /** The record with this NSU and date (and amount, unless aCents < 0). */
        private PaymentRecord find(int aNsu, LocalDate aDate, long aCents)
        {
            synchronized (mRecords)
            {
                for (int i = mRecords.size() - 1; i >= 0; i--)
                {
                    PaymentRecord r = mRecords.get(i);
                    if (r.nsu == aNsu && LocalDateTime.parse(r.date, DATE_TIME).toLocalDate().equals(aDate)
                            && (aCents < 0 || r.amountCents == aCents))
                        return r;
                }
            }
            return null;
        }

        /** Administracao Cancelar: the sale by NSU, date and amount; a card sale's card is read again. */
        private void voidSale() throws IOException, ClientGone, Declined
        {
            checkAdmin();
            int mNsu = nsuField();
            LocalDate mDate = dateField();
            long mCents = amount();
            String mOption = need("transacao_opcao", "X", "CONFIRMA O CANCELAMENTO?", null, "Sim\nNao");
            if (!mOption.equalsIgnoreCase("Sim"))
                throw new Declined("3", "CANCELAMENTO NAO CONFIRMADO");

            notice(String.format("CONSULTANDO TRANSACAO %06d", mNsu));
            PaymentRecord mSale = find(mNsu, mDate, mCents);
            if (mSale == null || PaymentRecord.KIND_VOID.equals(mSale.kind))
                throw new Declined("5", "TRANSACAO NAO ENCONTRADA");
            if (PaymentRecord.STATUS_VOIDED.equals(mSale.status))
                throw new Declined("5", "TRANSACAO JA CANCELADA");
            if (!PaymentRecord.STATUS_CONFIRMED.equals(mSale.status))
                throw new Declined("5", "TRANSACAO " + mSale.status);
            if (mSale.captured)
                throw new Declined("5", "PRE-AUTORIZACAO JA CAPTURADA");
            boolean mPix = PaymentRecord.KIND_PIX.equals(mSale.kind);
            if ("PIX".equalsIgnoreCase(mReq.get("transacao_produto")) && !mPix)
                throw new Declined("5", "PRODUTO NAO CONFERE COM A TRANSACAO");

            String mEntryMode = "PIX";
            if (!mPix)
            {
                Card mCard = mReq.containsKey("transacao_cartao_numero") ? typedCard() : readCard(mCents, mSale.cardType);
                if (!maskCard(mCard.mPan).equals(mSale.maskedCard))
                    throw new Declined("5", "CARTAO NAO CONFERE COM A TRANSACAO");
                mEntryMode = mCard.mEntryMode;
            }
            int mVoidNsu = nextNsu();
            PaymentRecord r = newRecord(mVoidNsu, LocalDateTime.now(), mCents, PaymentRecord.KIND_VOID,
                    mSale.cardType, mSale.payment, mSale.installments, mSale.financer, mSale.product, mSale.brand,
                    mSale.maskedCard, mEntryMode, authorization(mSale.code, mCents, mVoidNsu), null, mSale);
            sendFinal(r, "CANCELAMENTO EFETUADO");
        }

        /**
         * Administracao Extrato Transacao: transacao_data is one day (yyyy-mm-dd) or a list
         * "yyyy-MM-dd HH:mm:ss.SSS";"yyyy-MM-dd HH:mm:ss.SSS". The text goes in
         * transacao_comprovante_1via (the client's relatorio_transacoes). retorno 1.
         */
        private void report() throws IOException, ClientGone, Declined
        {
            checkAdmin();
            String mText = need("transacao_data", "D", "DATA DO EXTRATO", "dd/MM/yy", null);
            String[] mParts = mText.split("\n");
            LocalDateTime mFrom;
            LocalDateTime mTo;
            try
            {
                mFrom = reportTime(mParts[0].trim(), false);
                mTo = reportTime(mParts[mParts.length - 1].trim(), true);
            }
            catch (RuntimeException e)
            {
                throw new Declined("5", "DATA INVALIDA: " + mText.replace('\n', ' '));
            }

            List<String> mLines = new ArrayList<>();
            mLines.add(center("EXTRATO DE TRANSACOES"));
            if (mEstab != null || mLoja != null || mTerminal != null)
                mLines.add("EC:" + mEstab + " LOJA:" + mLoja + " TERM:" + mTerminal);
            mLines.add("DE " + mFrom.format(DATE_TIME));
            mLines.add("ATE " + mTo.format(DATE_TIME));
            mLines.add("----------------------------------------");
            int mSales = 0;
            long mSalesTotal = 0;
            int mVoids = 0;
            long mVoidsTotal = 0;
            int mListed = 0;
            for (PaymentRecord r : getRecords())
            {
                LocalDateTime mWhen = LocalDateTime.parse(r.date, DATE_TIME);
                if (!r.terminal.equals(mTerminalKey) || mWhen.isBefore(mFrom) || mWhen.isAfter(mTo))
                    continue;
                if (++mListed <= MAX_REPORT_LINES)
                    mLines.add(String.format("%s %s %-12s %9s %s", r.getNsuText(),
                            mWhen.format(DateTimeFormatter.ofPattern("dd/MM HH:mm")), reportLabel(r),
                            money(r.amountCents), r.status));
                if (PaymentRecord.KIND_VOID.equals(r.kind) && PaymentRecord.STATUS_CONFIRMED.equals(r.status))
                {
                    mVoids++;
                    mVoidsTotal += r.amountCents;
                }
                else if (!PaymentRecord.KIND_VOID.equals(r.kind) && !PaymentRecord.KIND_PREAUTH.equals(r.kind)
                        && (PaymentRecord.STATUS_CONFIRMED.equals(r.status) || PaymentRecord.STATUS_VOIDED.equals(r.status)))
                {
                    mSales++;
                    mSalesTotal += r.amountCents;
                }
            }
            if (mListed == 0)
                mLines.add("NENHUMA TRANSACAO NO PERIODO");
            else if (mListed > MAX_REPORT_LINES)
                mLines.add("... MAIS " + (mListed - MAX_REPORT_LINES) + " TRANSACOES");
            mLines.add("----------------------------------------");
            mLines.add("VENDAS: " + mSales + "  R$ " + money(mSalesTotal));
            mLines.add("CANCELAMENTOS: " + mVoids + "  R$ " + money(mVoidsTotal));
            mLines.add("LIQUIDO: R$ " + money(mSalesTotal - mVoidsTotal));

            LinkedHashMap<String, String> mReply = reply("executar", "1", mSeq);
            mReply.put("transacao", mTransacao);
            mReply.put("transacao_comprovante_1via", String.join("\n", mLines));
            mReply.put("mensagem", mListed + " TRANSACOES NO PERIODO");
            send(mReply);
        }

        private String reportLabel(PaymentRecord r)
        {
            String mLabel;
            switch (r.kind)
            {
                case PaymentRecord.KIND_PREAUTH: mLabel = "PRE-AUT"; break;
                case PaymentRecord.KIND_VOID: mLabel = "CANCEL"; break;
                default: mLabel = r.kind;
            }
            if ("Credito".equals(r.cardType))
                mLabel += " CRED";
            else if ("Debito".equals(r.cardType))
                mLabel += " DEB";
            return mLabel;
        }

        private LocalDateTime reportTime(String aText, boolean aEnd)
        {
            if (aText.matches("\\d{4}-\\d{2}-\\d{2}"))
                return aEnd ? LocalDate.parse(aText).atTime(23, 59, 59, 999000000) : LocalDate.parse(aText).atStartOfDay();
            if (aText.matches("\\d{2}/\\d{2}/\\d{2}"))
            {
                LocalDate mDay = LocalDate.parse(aText, DateTimeFormatter.ofPattern("dd/MM/yy"));
                return aEnd ? mDay.atTime(23, 59, 59, 999000000) : mDay.atStartOfDay();
            }
            String mNormal = aText.replace(' ', 'T');
            return LocalDateTime.parse(mNormal);
        }

        /**
         * Administracao Pendente: the oldest record of this terminal still waiting for its
         * confirmation. None: retorno 1. One: its code and a collect (k 1, options Confirmar /
         * Desfazer); the answer confirms or undoes it, and a message (k 2) tells the result.
         */
        private void pendingCheck() throws IOException, ClientGone, Declined
        {
            checkAdmin();
            PaymentRecord mPending = null;
            for (PaymentRecord r : getRecords())
                if (r.terminal.equals(mTerminalKey) && PaymentRecord.STATUS_PENDING.equals(r.status))
                {
                    mPending = r;
                    break;
                }
            if (mPending == null)
            {
                LinkedHashMap<String, String> mReply = reply("executar", "1", mSeq);
                mReply.put("transacao", mTransacao);
                mReply.put("mensagem", "NAO HA TRANSACAO PENDENTE");
                send(mReply);
                return;
            }

            int k = ++mCollectSeq;
            LinkedHashMap<String, String> mAsk = new LinkedHashMap<>();
            mAsk.put("servico", "executar");
            mAsk.put("sequencial", Integer.toString(mSeq));
            mAsk.put("transacao", mTransacao);
            mAsk.put("transacao_codigo_vspague", mPending.code);
            mAsk.put("transacao_nsu", mPending.getNsuText());
            mAsk.put("transacao_data", mPending.date);
            mAsk.put("transacao_valor", mPending.getAmount());
            mAsk.put("transacao_produto", mPending.product);
            mAsk.put("automacao_coleta_sequencial", Integer.toString(k));
            mAsk.put("automacao_coleta_tipo", "X");
            mAsk.put("automacao_coleta_palavra_chave", "transacao_opcao");
            mAsk.put("automacao_coleta_mensagem", "TRANSACAO PENDENTE DOC " + mPending.getNsuText()
                    + " R$ " + money(mPending.amountCents));
            mAsk.put("automacao_coleta_opcao", "Confirmar\nDesfazer");
            send(mAsk);

            Map<String, String> mAnswer = awaitCollect(k);
            String mChoice = mAnswer.get("automacao_coleta_informacao");
            int k2 = ++mCollectSeq;
            LinkedHashMap<String, String> mResult = new LinkedHashMap<>();
            mResult.put("automacao_coleta_sequencial", Integer.toString(k2));
            mResult.put("sequencial", Integer.toString(mSeq));
            if ("0".equals(mAnswer.get("automacao_coleta_retorno")) && "Confirmar".equalsIgnoreCase(mChoice))
            {
                confirm(mPending);
                mResult.put("automacao_coleta_retorno", "0");
                mResult.put("automacao_coleta_mensagem", "TRANSACAO DOC " + mPending.getNsuText() + " CONFIRMADA");
            }
            else if ("0".equals(mAnswer.get("automacao_coleta_retorno")) && "Desfazer".equalsIgnoreCase(mChoice))
            {
                undo(mPending);
                mResult.put("automacao_coleta_retorno", "0");
                mResult.put("automacao_coleta_mensagem", "TRANSACAO DOC " + mPending.getNsuText() + " DESFEITA");
            }
            else
            {
                // left pending; 9 ends the collection on the client without an echo
                mResult.put("automacao_coleta_retorno", "9");
                mResult.put("automacao_coleta_mensagem", "OPCAO INVALIDA: " + mChoice);
                send(mResult);
                return;
            }
            send(mResult);
            awaitCollect(k2);
        }
    }
}
