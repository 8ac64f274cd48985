/*
 * Converts between the text form of VSPague messages, a run of key="value" pairs, and a key/value
 * map. setMessage parses incoming text into mHashValores under lower-cased keys. getValue and
 * setValue read and edit the map, and toVSPagueString writes it back in insertion order,
 * optionally followed by the terminator. mChave and mValor are scratch buffers reused by every
 * setMessage call.
 */
package br.com.lordeno.destaxasdk;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class VSPagueClientMessage {

    public static final String kSUCESSO_COM_CONFIRMACAO             = "0";      // 0        Transação efetuada com sucesso (com confirmação).
    public static final String kSUCESSO_SEM_CONFIRMACAO             = "1";      // 1        Transação efetuada com sucesso (sem confirmação).
    public static final String kSEQUENCIAL_INVALIDO                 = "2";      // 2        Sequencial inválido.
    public static final String kTRANSACAO_CANCELADA_OPERADOR        = "3";      // 3        Transação cancelada pelo operador.
    public static final String kTRANSACAO_CANCELADA_CLIENTE         = "4";      // 4        Transação cancelada pelo cliente.
    public static final String kPARAMETROS_INVALIDOS                = "5";      // 5        Comando recusado (parâmetro inválido).
    public static final String kPROBLEMA_DESCONHECIDO               = "9";

    /**
     * The same CR/LF/TAB sequence VSPagueMessageReceive looks for to recognise the end of a text
     * message.
     */
    final String kTerminadorMensagem = "\r\n\t\t\r\n\t\t\t\r\n\t\t\r\n\t";
    private String mMensagem;
    /**
     * LinkedHashMap keeps the order in which keys were first inserted, and that order is the order
     * they are serialized in.
     */
    LinkedHashMap<String, String> mHashValores = new LinkedHashMap<String, String>();

    /**
     * Key scratch space: characters past the 64th are silently dropped.
     */
    char mChave[] = new char[64];
    /**
     * Value scratch space with no bound check: a value longer than TAMANHO_BUFFER characters
     * throws ArrayIndexOutOfBoundsException.
     */
    char mValor[] = new char[LordenoSDKConst.TAMANHO_BUFFER];

    public void clear() {
        // Only the map is emptied; the scratch buffers are simply overwritten on the next parse.
        mHashValores.clear();
    }

    public VSPagueClientMessage() {}

    /**
     * Does not clear the map first, so parsed pairs are merged in and override existing keys.
     */
    public void setMessage(String aMensagemRecebida) {
        int mIndiceMensagem = 0;
        char mCaractere;
        int mTamanhoMensagem;

        mMensagem = aMensagemRecebida;

        int iChave;
        int iValor;

        mTamanhoMensagem = mMensagem.length();
        while (mIndiceMensagem < mTamanhoMensagem) {
            iChave = 0;
            iValor = 0;

            // Captura a chave
            while (mIndiceMensagem < mTamanhoMensagem) {
                mCaractere = mMensagem.charAt(mIndiceMensagem);
                mIndiceMensagem++;

                if (mCaractere == '=')
                    break;

                // Tab, CR, LF and space are dropped from keys, so "\r\n\tcodigo" becomes "codigo".
                if ((mCaractere != '\t') && (mCaractere != '\n') && (mCaractere != '\r') && (mCaractere != ' ') && (iChave < mChave.length))
                    mChave[iChave++] = mCaractere;
            }

            // Encontra o inicio do valor da chave (")
            while (mIndiceMensagem < mTamanhoMensagem) {
                mCaractere = mMensagem.charAt(mIndiceMensagem);
                mIndiceMensagem++;

                // Anything between '=' and the opening quote is skipped.
                if (mCaractere == '"')
                    break;
            }

            // Captura o valor da chave
            boolean mDentroString = true;
            while (mIndiceMensagem < mTamanhoMensagem) {
                mCaractere = mMensagem.charAt(mIndiceMensagem);

                // A doubled quote is an escaped quote: a""b yields a"b.
                if ((mCaractere == '"') && (mIndiceMensagem+1 < mTamanhoMensagem) && (mMensagem.charAt(mIndiceMensagem+1) == '"')) {
                    // Colocando a ", pois ela está duplicada: ""
                    mValor[iValor++] = '"';
                    mIndiceMensagem += 2;
                }
                else if ((mCaractere == '"') && (mIndiceMensagem+1 < mTamanhoMensagem) && (mMensagem.charAt(mIndiceMensagem+1) == ';')) {
                    // Tratando uma única lista
                    // ;0;
                    mValor[iValor++] = '\n';
                    // A closing quote followed by ';' ends one list item and emits '\n'. Spaces
                    // are then skipped to the next opening quote, so k="a";"b" parses to "a\nb".
                    mIndiceMensagem += 2;
                    mDentroString = false;

                    // Achando o próximo " após o ;
                    while (mIndiceMensagem < mTamanhoMensagem) {
                        if (mMensagem.charAt(mIndiceMensagem) == '"') {
                            mIndiceMensagem++;
                            mDentroString = true;
                            break;
                        }
                        else
                        if (mMensagem.charAt(mIndiceMensagem) == ' ')
                            mIndiceMensagem++;
                        else
                            break;
                    }

                    // Ends the value when the input runs out, or when the item is followed by
                    // something other than a quote or ';'; the next key starts at that character.
                    if ((mIndiceMensagem >= mTamanhoMensagem) || (!mDentroString && (mMensagem.charAt(mIndiceMensagem) != ';')))
                        break;
                }
                else if (mCaractere == ';') {
                    // Tratando uma lista

                    /*
                    ;0;""2"";""1"";""3"";""0"";""4"";     <-- SEM CASAS DECIMAIS

                    ;0;"57,90";"55,90";"58,90";"58,50";"59,90";     <-- COM CASAS DECIMAIS
                     */

                    if (mDentroString) {
                        // Inside quotes ';' is literal text, as in "57,90;x".
                        mValor[iValor++] = mCaractere;
                        mIndiceMensagem++;
                    }
                    else {
                        // Outside quotes each ';' emits '\n', and any unquoted text before the
                        // next quote, such as the 0 in ;0;, is discarded.
                        mValor[iValor++] = '\n';
                        mIndiceMensagem++;

                        while (mIndiceMensagem < mTamanhoMensagem) {
                            if (mMensagem.charAt(mIndiceMensagem) == '"') {
                                mIndiceMensagem++;
                                mDentroString = true;
                                break;
                            }
                            else
                            if (mMensagem.charAt(mIndiceMensagem) == ';')
                                break;

                            mIndiceMensagem++;
                        }
                    }
                }
                else if (mCaractere == '"') {
                    // A quote not followed by '"' or ';' closes the value.
                    mIndiceMensagem++;
                    mDentroString = false;
                    break;
                }
                else {
                    mValor[iValor++] = mCaractere;
                    mIndiceMensagem++;
                }
            }

            // An empty key, for example trailing whitespace after the last value, stores nothing.
            if ((iChave > 0) && (iValor >= 0))
                setValue(String.copyValueOf(mChave, 0, iChave), String.copyValueOf(mValor, 0, iValor));
        }
    }

    public void setValue(String aChave, String aValor) {
        // Blank values are never stored, so a blank value leaves any earlier value under that key
        // in place.
        if (aValor == null || aValor.trim().equals(""))
            return;

        // Re-putting an existing key replaces its value but keeps its original position in the
        // order.
        mHashValores.put(aChave.toLowerCase(), aValor);
    }

    public boolean hasKey(String aChave) {
        return mHashValores.containsKey(aChave.toLowerCase());
    }

    public String getValue(String aChave, boolean aRemover) {
        String mValorChave = mHashValores.get(aChave.toLowerCase());
        // With aRemover the entry is read and then deleted; a missing key returns null either way.
        if (hasKey(aChave) && aRemover)
            mHashValores.remove(aChave.toLowerCase());
        return mValorChave;
    }

    public String getValue(String aChave) {
        return getValue(aChave, false);
    }

    /**
     * Each tab-separated piece becomes a quoted item with inner quotes doubled, joined by ';':
     * a<TAB>b"c becomes "a";"b""c".
     */
    private String toValue(String aValor) {
        String arraySeparator = "";
        String[] split = aValor.split("\t");
        String quoted = "";
        for (int i = 0; i < split.length; i++) {
            quoted += arraySeparator + '"' + split[i].replace("\"", "\"\"") + '"';
            arraySeparator = ";";
        }

        return quoted;
    }

    public String toVSPagueString(boolean aIncluirTerminador) {
        StringBuilder mMensagemEnvio = new StringBuilder();

        Set<Map.Entry<String, String>> set = mHashValores.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mapEntry = iterator.next();
            // Pairs are concatenated with no separator between them, for example k="v"x="y".
            mMensagemEnvio.append(mapEntry.getKey().toLowerCase() + '=' + toValue(mapEntry.getValue()));
        }

        if (aIncluirTerminador)
            mMensagemEnvio.append(kTerminadorMensagem);

        return mMensagemEnvio.toString();
    }
}
