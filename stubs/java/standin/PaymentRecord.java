/*
 * Stand-in for the payment server, which can't be had here: one transaction that PaymentServer
 * authorised, as it keeps it in memory (see PaymentServer).
 */
package standin;

/**
 * One authorised transaction. The values are those the server sent back in its final reply;
 * status and captured change when the client confirms, undoes, voids or captures it.
 */
public class PaymentRecord
{
    public static final String KIND_SALE = "VENDA";
    public static final String KIND_PIX = "PIX";
    public static final String KIND_PREAUTH = "PRE-AUTORIZACAO";
    public static final String KIND_CAPTURE = "CAPTURA";
    public static final String KIND_VOID = "CANCELAMENTO";

    /** Final reply sent, confirmation (retorno 0) not yet received. */
    public static final String STATUS_PENDING = "PENDENTE";
    public static final String STATUS_CONFIRMED = "CONFIRMADA";
    /** Undone: the client answered "Desfazer" to the pending check. */
    public static final String STATUS_UNDONE = "DESFEITA";
    /** A confirmed void points at it. */
    public static final String STATUS_VOIDED = "CANCELADA";

    final int nsu;
    final String code;
    final String date;
    final long amountCents;
    final String kind;
    final String cardType;
    final String payment;
    final int installments;
    final String financer;
    final String product;
    final String brand;
    final String maskedCard;
    final String entryMode;
    final String authorization;
    final String pinBlock;
    final int referenceNsu;
    final String terminal;
    String receipt1;
    String receipt2;
    String receiptShort;
    volatile String status = STATUS_PENDING;
    volatile boolean captured;

    PaymentRecord(int aNsu, String aCode, String aDate, long aAmountCents, String aKind, String aCardType,
                  String aPayment, int aInstallments, String aFinancer, String aProduct, String aBrand,
                  String aMaskedCard, String aEntryMode, String aAuthorization, String aPinBlock,
                  int aReferenceNsu, String aTerminal)
    {
        nsu = aNsu;
        code = aCode;
        date = aDate;
        amountCents = aAmountCents;
        kind = aKind;
        cardType = aCardType;
        payment = aPayment;
        installments = aInstallments;
        financer = aFinancer;
        product = aProduct;
        brand = aBrand;
        maskedCard = aMaskedCard;
        entryMode = aEntryMode;
        authorization = aAuthorization;
        pinBlock = aPinBlock;
        referenceNsu = aReferenceNsu;
        terminal = aTerminal;
    }

    /** The NSU as sent in transacao_nsu: 6 digits. */
    public String getNsuText() { return String.format("%06d", nsu); }

    /** transacao_data: "dd/MM/yyyy HH:mm:ss". */
    public String getDate() { return date; }

    /** transacao_valor: "10.50". */
    public String getAmount() { return PaymentServer.plainAmount(amountCents); }

    /** One of the KIND_* constants. */
    public String getKind() { return kind; }

    /** "Credito" or "Debito"; null for PIX. */
    public String getCardType() { return cardType; }

    public int getInstallments() { return installments; }

    /** True when the installments carry the card issuer's interest ("Administradora"). */
    public boolean isWithInterest() { return "Administradora".equals(financer); }

    /** "DIGITADO", "TARJA", "CHIP", "SEM CONTATO" or "PIX". */
    public String getEntryMode() { return entryMode; }

    /** PIN block (16 hex) taken from the GPN answer, or null when no PIN was asked. */
    public String getPinBlock() { return pinBlock; }

    /** One of the STATUS_* constants. */
    public String getStatus() { return status; }

    /** For a pre-authorisation: a confirmed capture used it. */
    public boolean isCaptured() { return captured; }

    @Override
    public String toString()
    {
        return String.format("%s %s %s %s %s %s", getNsuText(), kind, date, getAmount(), product, status);
    }
}
