/*
 * Interprets one data-collection request held in a string map and tells the input screen how to
 * collect and check the answer. saveRequest stores the map and extracts the keyword, type code,
 * mask and option list, and every other method reads those fields, so saveRequest must run before
 * the others for each new request. findField looks the keyword up in a small fixed override table
 * first. When nothing matches, the type code ("*", "D", "N" or anything else) and the mask pick
 * the keyboard type and the validation rule. validate returns the accepted text or null, and puts
 * its messages into the list the caller passes in.
 */
package br.com.lordeno.destaxasdk;

import android.text.InputType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LordenoSDKDynamicField {
    // Definição de campos não padrão para tratamento diferenciado no SDK
    private class DynamicField {
        private String mKeyword;
        private int mMaxLength;
        private int mInputType;
        /**
         * Chooses the switch branch in validate for the matching keyword, in place of the rule the
         * type code and mask would give.
         */
        private FieldValidation mValidator;

        public DynamicField(String aKeyword, int aMaxLength, int aInputType, FieldValidation aValidation) {
            mKeyword = aKeyword;
            mMaxLength = aMaxLength;
            mInputType = aInputType;
            mValidator = aValidation;
        }
    }


    /**
     * The first four values are derived from the type code and mask. The override table alone can
     * produce cvv, valorTransacao and dataTransacao, which add a nonzero code check, a positive
     * amount check and a date-specific error message.
     */
    private enum FieldValidation { nenhuma, numeroDecimal, numeroInteiro, data, cvv, valorTransacao, dataTransacao }

    /**
     * findField matches keywords exactly and case-sensitively, and the first entry that matches
     * wins. An entry therefore overrides both getInputType and validate whatever the request's
     * type code is. For example, keyword transacao_valor with type "X" still gets a decimal
     * keyboard and the positive-amount check.
     */
    private DynamicField[] mDynamicFields = new DynamicField[]{
            new DynamicField(LordenoSDKKeyword.kTransacaoValor, 12, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, FieldValidation.valorTransacao),
            new DynamicField(LordenoSDKKeyword.kTransacaoData, 8,  InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, FieldValidation.dataTransacao),
            new DynamicField(LordenoSDKKeyword.kTransacaoCartaoCodigoSeguranca, 5, InputType.TYPE_CLASS_NUMBER, FieldValidation.cvv)
    };

    /**
     * Holds the caller's map itself, so later changes made through either reference show up in
     * getRequest.
     */
    HashMap<String,String> mFieldParameters;
    private String mFieldKeyword;
    private String mFieldType;
    private String mFieldMask;
    private String mFieldOptionList;
    /**
     * Non-null only after a request with type "X" whose keyword is the security-code keyword.
     */
    private String mSuggestion;


    /**
     * The type entry is required, because it is dereferenced here and again in getInputType and
     * validate. Keyword, mask and options may be absent. Every field is reassigned on each call,
     * so nothing from the previous request carries over.
     */
    public void saveRequest(HashMap<String,String> aFieldParameters) {
        mFieldParameters = aFieldParameters;
        mFieldKeyword = aFieldParameters.get(LordenoSDKKeyword.kAutomacaoColetaPalavraChave);
        mFieldType = aFieldParameters.get(LordenoSDKKeyword.kAutomacaoColetaTipo);
        mFieldMask = aFieldParameters.get(LordenoSDKKeyword.kAutomacaoColetaMascara);
        mFieldOptionList = aFieldParameters.get(LordenoSDKKeyword.kAutomacaoColetaOpcao);
        // This comparison ignores case, unlike findField. "TRANSACAO_CARTAO_CODIGO_SEGURANCA"
        // therefore gets the hint but not the cvv override.
        if (mFieldType.equals("X") && mFieldKeyword != null &&
                mFieldKeyword.equalsIgnoreCase(LordenoSDKKeyword.kTransacaoCartaoCodigoSeguranca)) {
            mSuggestion = "I = Ilegível, N = Não existente";
        } else {
            mSuggestion = null;
        }
    }

    /**
     * Returns the hint chosen by the last saveRequest, or null when none applies.
     */
    public String getSuggestion() {
        return mSuggestion;
    }

    public HashMap<String,String>getRequest() {
        return mFieldParameters;
    }

    /**
     * Linear scan of the override table. It returns null when the keyword is absent or not listed,
     * which sends callers to the type-code rules.
     */
    private DynamicField findField() {
        DynamicField mCampoAtual;
        mCampoAtual = null;
        if (mFieldKeyword != null) {
            for (int i=0; i<mDynamicFields.length; i++) {
                if (mFieldKeyword.equals(mDynamicFields[i].mKeyword)) {
                    mCampoAtual = mDynamicFields[i];
                    break;
                }
            }
        }
        return mCampoAtual;
    }

    // Retorna o tamanho do texto da lista de opções (0 se não houver)
    public int optionCount() {
        // This is a character count, not the number of entries getOptions returns: "A\nB" gives 3
        // here, but getOptions yields two items.
        return (mFieldOptionList != null) ? mFieldOptionList.length() : 0;
    }

    /**
     * An override's input type takes precedence. Otherwise "*" gives masked text, "D" a plain
     * numeric keyboard, and "N" a numeric keyboard that adds the decimal flag only when the mask
     * contains a dot. Any other code gives text without suggestions. Example: type "N" with mask
     * "9999.99" gives number plus decimal, and with no mask gives a plain number.
     */
    public int getInputType() {
        int mInputType;
        DynamicField mDynamicField;

        mDynamicField = findField();
        if (mDynamicField != null) {
            mInputType = mDynamicField.mInputType;
        } else {
            if (mFieldType.equals("*")) {
                mInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else {
                if (mFieldType.equals("D")) {
                    mInputType = InputType.TYPE_CLASS_NUMBER;
                } else {
                    if (mFieldType.equals("N"))
                        mInputType = InputType.TYPE_CLASS_NUMBER | (
                                (mFieldMask != null && mFieldMask.contains(".")) ?
                                        InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
                    else
                        mInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            }
        }
        return mInputType;
    }

    /**
     * Needs an option list in the request, since the option text is split without a null check.
     * Entries are separated by newlines, and String.split drops trailing empty strings, so
     * "A\nB\n" gives two items.
     */
    public List<String> getOptions() {
        // Constrói lista para seleção ao usuário
        String mSplitOptions[] = mFieldOptionList.split("\n");
        List<String> mOptionList = new ArrayList<>();
        for (int i=0; i<mSplitOptions.length; i++) {
            mOptionList.add(mSplitOptions[i]);
        }
        return mOptionList;
    }

    /**
     * Non-lenient parsing rejects out-of-range fields, such as month 13 or day 31 in February. The
     * parsed value is discarded; only whether parse throws matters.
     */
    public boolean dateValidation(String aData, String aMascara) {
        DateFormat mSDF;

        // Valida como data
        mSDF = new SimpleDateFormat(aMascara);
        mSDF.setLenient(false);  // Define uma validação mais rigorosa
        try {
            mSDF.parse(aData);
        }
        catch (ParseException e) {
            return false;
        }
        return true;
    }

    // Retorna a string validada ou null em caso de crítica durante a validação
    public String validate(String aDataEntered, List<String> aErrorMessage) {
        String mDay, mMonth, mYear;
        FieldValidation mFieldValidation;
        // The generic message gets the keyword appended on its own line when one exists, e.g.
        // "campo inválido\n(transacao_valor)".
        String mValidationMessage = "campo inválido";
        String mValidatedField = null;

        if (mFieldKeyword != null) {
            mValidationMessage += String.format("\n(%s)", mFieldKeyword);
        }
        // Clearing first leaves only this call's messages in the list. The date branch relies on
        // this when it treats an empty list as "format accepted".
        aErrorMessage.clear();
        DynamicField mDynamicField = findField();
        if (mDynamicField != null) {
            mFieldValidation = mDynamicField.mValidator;
        } else {
            // "D" validates as a date. "N" validates as an integer without a mask and as a decimal
            // with any mask. Every other code, "*" and "X" included, accepts the text unchanged.
            if (mFieldType.equals("D")) {
                mFieldValidation = FieldValidation.data;
            } else {
                if (mFieldType.equals("N")) {
                    if (mFieldMask == null) {
                        mFieldValidation = FieldValidation.numeroInteiro;
                    } else {
                        mFieldValidation = FieldValidation.numeroDecimal;
                    }
                } else {
                    mFieldValidation = FieldValidation.nenhuma;
                }
            }
        }

        switch (mFieldValidation) {
            case nenhuma:
                mValidatedField = aDataEntered;
                break;

            case numeroInteiro:
            case cvv:
                // Digits only: signs, spaces, separators and the empty string are rejected with
                // the generic message. For cvv the value must also be above zero, so "000" gets
                // the cvv-specific message.
                if (aDataEntered.matches("^\\d+$")) {
                    if (mFieldValidation == FieldValidation.cvv) {
                        if (Integer.parseInt(aDataEntered) > 0) {
                            mValidatedField = aDataEntered;
                        } else {
                            aErrorMessage.add("cvv informado não é válido");
                        }
                    } else {
                        mValidatedField = aDataEntered;
                    }
                } else {
                    aErrorMessage.add(mValidationMessage);
                }
                break;

            case numeroDecimal:
            case valorTransacao:
                // Requires at least one digit on each side of a dot. "10.50" passes, while "10",
                // ".5" and "10,50" fail. For the transaction amount the value must also be
                // positive, so "0.00" gets the amount-specific message.
                if (aDataEntered.matches("^\\d+\\.\\d+$")) {
                    if (mFieldValidation == FieldValidation.valorTransacao) {
                        double mValorTransacao = Double.parseDouble(aDataEntered);
                        if (mValorTransacao > 0.0) {
                            mValidatedField = aDataEntered;
                        } else {
                            aErrorMessage.add("o valor deve ser maior que zero");
                        }
                    } else {
                        mValidatedField = aDataEntered;
                    }
                } else {
                    aErrorMessage.add(mValidationMessage);
                }
                break;

            // Both cases share the parsing below. dataTransacao differs only in the message used
            // when the final calendar check fails.
            case data:
            case dataTransacao:
                mDay = null;
                mMonth = null;
                mYear = null;
                // String.matches needs the whole mask to match, so "dd/MM/yy" never catches
                // "dd/MM/yyyy" and branch order does not matter. A mask outside these six sets no
                // parts and no error. The final check then parses "nullnull01", which fails with
                // the generic message. A request without a mask gets the generic message at once.
                if (mFieldMask == null) {
                    aErrorMessage.add(mValidationMessage);
                } else if (mFieldMask.matches("^dd/MM/yy")) {
                    if (aDataEntered.matches("^\\d{2}/\\d{2}/\\d{2}$")) {
                        mDay = aDataEntered.substring(0, 2);
                        mMonth = aDataEntered.substring(3, 5);
                        // A two-digit year is taken as 20xx: "05/03/24" gives day 05, month 03,
                        // year 2024.
                        mYear = "20" + aDataEntered.substring(6, 8);
                    } else {
                        aErrorMessage.add(mValidationMessage);
                    }
                } else {
                    if (mFieldMask.matches("^dd/MM/yyyy")) {
                        if (aDataEntered.matches("^\\d{2}/\\d{2}/\\d{4}$")) {
                            mDay = aDataEntered.substring(0, 2);
                            mMonth = aDataEntered.substring(3, 5);
                            mYear = aDataEntered.substring(6, 10);
                        } else {
                            aErrorMessage.add(mValidationMessage);
                        }
                    } else {
                        if (mFieldMask.matches("^MM/yy")) {
                            if (aDataEntered.matches("^\\d{2}/\\d{2}$")) {
                                mMonth = aDataEntered.substring(0, 2);
                                mYear = "20" + aDataEntered.substring(3, 5);
                            } else {
                                aErrorMessage.add(mValidationMessage);
                            }
                        } else {
                            if (mFieldMask.matches("^yy/MM")) {
                                if (aDataEntered.matches("^\\d{2}/\\d{2}$")) {
                                    // For year-first masks the month follows the slash: "24/07"
                                    // gives month 07, year 2024.
                                    mMonth = aDataEntered.substring(3, 5);
                                    mYear = "20" + aDataEntered.substring(0, 2);
                                } else {
                                    aErrorMessage.add(mValidationMessage);
                                }
                            } else {
                                if (mFieldMask.matches("^MM/yyyy")) {
                                    if (aDataEntered.matches("^\\d{2}/\\d{4}$")) {
                                        mMonth = aDataEntered.substring(0, 2);
                                        mYear = aDataEntered.substring(3, 7);
                                    } else {
                                        aErrorMessage.add(mValidationMessage);
                                    }
                                } else {
                                    if (mFieldMask.matches("^yyyy/MM")) {
                                        if (aDataEntered.matches("^\\d{4}/\\d{2}$")) {
                                            // "2024/07" gives year from characters 0–3 and month
                                            // from 5–6.
                                            mMonth = aDataEntered.substring(5, 7);
                                            mYear = aDataEntered.substring(0, 4);
                                        } else {
                                            aErrorMessage.add(mValidationMessage);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs only when the format step added no message. The parts are rebuilt as
                // yyyyMMdd for a strict calendar check. Month-year masks check the first of the
                // month, so "02/24" is tested as 20240201, and "31/02/2024" becomes 20240231,
                // which fails.
                if (aErrorMessage.size() == 0) {
                    if (mDay == null)
                        mDay = "01";  // Apenas para validar
                    if (dateValidation(mYear + mMonth + mDay, "yyyyMMdd")) {
                        // Returns the text as typed, not the rebuilt yyyyMMdd form.
                        mValidatedField = aDataEntered;
                    } else {
                        if (mFieldValidation == FieldValidation.dataTransacao) {
                            aErrorMessage.add("data informada não é válida");
                        } else {
                            aErrorMessage.add(mValidationMessage);
                        }
                    }
                }
                break;
        }
        // Null whenever a message was added. Note that the nenhuma rule returns the input
        // unchanged, even an empty one.
        return mValidatedField;
    }
}
