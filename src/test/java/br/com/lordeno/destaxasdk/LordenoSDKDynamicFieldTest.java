/*
 * Exercises LordenoSDKDynamicField.validate, which returns the typed value when it is accepted or
 * null when it is refused, adding any message to the errors list it is given. Each field is built
 * by field(), which fills the keyword, type and optional mask keys and passes that map to
 * saveRequest. So validate sees the same request shape a transaction would hand the host.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The host's helper for a field request: which values it accepts for each kind of field.
 */
public class LordenoSDKDynamicFieldTest
{
    /**
     * JUnit makes a new instance per test, so this list starts empty in each test, and exact-list
     * assertions show which refusals add a message.
     */
    private final List<String> errors = new ArrayList<>();

    private static LordenoSDKDynamicField field(String keyword, String type, String mask)
    {
        HashMap<String, String> request = new HashMap<>();
        request.put("automacao_coleta_palavra_chave", keyword);
        request.put("automacao_coleta_tipo", type);
        // A null mask leaves the key out entirely, which the mask-less date case relies on.
        if (mask != null) request.put("automacao_coleta_mascara", mask);
        LordenoSDKDynamicField field = new LordenoSDKDynamicField();
        field.saveRequest(request);
        return field;
    }

    @Test
    public void amountsMustBePositiveDecimals()
    {
        LordenoSDKDynamicField amount = field("transacao_valor", "N", "#0.00");
        assertEquals("12.50", amount.validate("12.50", errors));
        // Zero fits the #0.00 mask but is refused, adding the greater-than-zero message checked
        // next.
        assertNull(amount.validate("0.00", errors));
        assertEquals(Arrays.asList("o valor deve ser maior que zero"), errors);
        // A value without the two decimals the mask asks for is refused.
        assertNull(amount.validate("12", errors));
    }

    @Test
    public void datesFollowTheirMaskAndTheCalendar()
    {
        LordenoSDKDynamicField date = field("transacao_data", "D", "dd/MM/yy");
        assertEquals("30/04/25", date.validate("30/04/25", errors));
        // 31/04/25 fits dd/MM/yy but is refused because April has 30 days, so the date check
        // applies the calendar, not just the pattern.
        assertNull(date.validate("31/04/25", errors));
        assertEquals(Arrays.asList("data informada não é válida"), errors);

        LordenoSDKDynamicField expiry = field("transacao_cartao_validade", "D", "MM/yy");
        assertEquals("12/30", expiry.validate("12/30", errors));
        // Month 13 is refused under the MM/yy expiry mask.
        assertNull(expiry.validate("13/30", errors));
    }

    @Test
    public void securityCodesAndIntegersAreDigitsOnlyAndFreeTextIsTakenAsIs()
    {
        LordenoSDKDynamicField code = field("transacao_cartao_codigo_seguranca", "X", null);
        // The security-code field carries a fixed suggestion for the host to show.
        assertEquals("I = Ilegível, N = Não existente", code.getSuggestion());
        // Security codes must be digits only, and an all-zero code is refused too; 123 passes.
        assertNull(code.validate("000", errors));
        assertNull(code.validate("12a", errors));
        assertEquals("123", code.validate("123", errors));

        // An integer field with no mask refuses 2,5.
        assertNull(field("transacao_parcela", "N", null).validate("2,5", errors));
        // Empty free text comes back as the empty string, not null.
        assertEquals("", field("transacao_opcao", "X", null).validate("", errors));
    }

    @Test
    public void amountsWithACommaAndDatesWithoutAMaskAreRefused()
    {
        // A comma decimal is refused with the generic invalid-field message naming the keyword;
        // transacao_desconto with the same mask is refused the same way.
        assertNull(field("transacao_valor", "N", "#0.00").validate("12,50", errors));
        assertEquals(Arrays.asList("campo inválido\n(transacao_valor)"), errors);
        assertNull(field("transacao_desconto", "N", "#0.00").validate("12,50", errors));

        // A date type with no mask refuses even a well-formed date.
        assertNull(field("transacao_data", "D", null).validate("30/04/25", errors));
        assertEquals(Arrays.asList("campo inválido\n(transacao_data)"), errors);
    }
}
