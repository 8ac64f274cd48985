/*
 * Keeps terminal data, SDK key-value data and a list of completed transaction records in memory,
 * persisted in the app-private file "sdk.info". The file is a serialized sequence: a signature
 * string, then the two maps and the list. The constructor loads the file when present, accepting
 * the current layout or converting the "v03" layout (transactions in one newline-separated
 * string), and then trims old transactions. Setters change memory only, and updateInfo must be
 * called to write the state back. A failed read is logged and keeps whatever had been loaded
 * before the failure, starting from empty maps and list.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;

import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

class LordenoSDKInfo {
    /**
     * Written first by updateInfo and compared first on load. A file with any other signature
     * except "v03" leaves all three collections empty.
     */
    private final String kLordenoSDKInfo_Signature = "v04";
    private final String myFileName = "sdk.info";

    private Context mContext;

    private HashMap<String, String> mDadosTerminal;
    private HashMap<String, String> mDadosSDK;
    private ArrayList<String> mListaTransacoesEfetuadas;

    private File mFileInfo;

    protected LordenoSDKInfo(Context ao_context) {
        String ls_signature;

        mContext = ao_context;
        mDadosTerminal = new HashMap<>();
        mDadosSDK = new HashMap<>();
        mListaTransacoesEfetuadas = new ArrayList<>();

        // Built from getFilesDir so that the existence check looks at the same file openFileInput
        // and openFileOutput use for this name.
        mFileInfo = new File(mContext.getFilesDir() + File.separator + myFileName);
        if (mFileInfo.exists()) {
            try (FileInputStream fis = mContext.openFileInput(myFileName)) {
                ObjectInputStream ois = new ObjectInputStream(fis);

                // Reads must follow the write order in updateInfo: signature, terminal map, SDK
                // map, list.
                ls_signature = (String) ois.readObject();
                if (ls_signature.equals(kLordenoSDKInfo_Signature)) {
                    mDadosTerminal = (HashMap<String, String>) ois.readObject();
                    mDadosSDK = (HashMap<String, String>) ois.readObject();
                    mListaTransacoesEfetuadas = (ArrayList<String>) ois.readObject();
                } else {
                    // The v03 layout has only the two maps. Transactions are recovered from the
                    // SDK map's "transaction_list" entry, which itself stays in the map.
                    if ("v03".equals(ls_signature) ) {
                        mDadosTerminal = (HashMap<String, String>) ois.readObject();
                        mDadosSDK = (HashMap<String, String>) ois.readObject();

                        // Na versão v03 as transações ficavam numa única string separada por '\n'
                        String mListaTransacoesEfetivadasV03 = mDadosSDK.get("transaction_list");
                        if (mListaTransacoesEfetivadasV03 != null) {
                            StringBuilder mDadosTransacaoV03;
                            char c;
                            int n = mListaTransacoesEfetivadasV03.length();
                            // Manual split on newlines: the inner loop collects characters up to a
                            // newline and steps past it, and empty segments are dropped, so
                            // "a\n\nb\n" yields "a" and "b".
                            for (int i=0; i<n; ) {
                                mDadosTransacaoV03 = new StringBuilder();
                                for (; i<n; i++) {
                                    c = mListaTransacoesEfetivadasV03.charAt(i);
                                    if (c == '\n') {
                                        i += 1;
                                        break;
                                    }
                                    mDadosTransacaoV03.append(c);
                                }
                                if (mDadosTransacaoV03.length() > 0) {
                                    mListaTransacoesEfetuadas.add(mDadosTransacaoV03.toString());
                                }
                            }
                        }
                    }
                }

                // Runs after every load that reads the signature without error, including unknown
                // signatures, where the list is empty and nothing changes.
                manageTransactionList();
            }
            catch (IOException | ClassNotFoundException ex) {
                SDKLogs.trace(String.format("Error on read SDK.info, reason: %s", ex.getMessage()));
            }
        }
    }

    /**
     * Replaces the whole file with the current state. Unlike the constructor, a failure here is
     * logged and then rethrown as a RuntimeException with a generic message.
     */
    protected void updateInfo() {
        try {
            try (FileOutputStream fos = mContext.openFileOutput(myFileName, Context.MODE_PRIVATE)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(kLordenoSDKInfo_Signature);
                oos.writeObject(mDadosTerminal);
                oos.writeObject(mDadosSDK);
                oos.writeObject(mListaTransacoesEfetuadas);
            }
        }
        catch (Exception ex) {
            SDKLogs.trace(String.format("Error on update SDK.info, reason: %s", ex.getMessage()));
            throw new RuntimeException(String.format("%s - Não foi possível atualizar dados", "Mobile SDK"));
        }
    }

    /**
     * Returns the list itself, so the caller's changes become part of what updateInfo writes.
     */
    protected ArrayList<String> getTransactionList() {
        return mListaTransacoesEfetuadas;
    }


    /**
     * Each record is '|'-separated with a yyyyMMdd date in field 1, and the list is assumed to be
     * in date order as appended. Today's records are kept, along with the records of the latest
     * earlier day present, and everything before that is removed. Trace with days D1 < D2 < today
     * and records [D1, D2, D2, today]: the first loop sets the cutoff to D2. The second loop stops
     * at D1 with mIndiceManter = 1, and index 0 is removed. With no earlier-day record the cutoff
     * stays today and nothing is removed.
     */
    protected void manageTransactionList() {
        String[] mDadosTransacao;
        String mDataCorte;
        int mIndiceManter;

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        mDataCorte = sdf.format(cal.getTime());

        // A data de corte é a da última transação anterior à data atual (campo 1)
        for (int i = (mListaTransacoesEfetuadas.size() - 1); i >= 0; i--) {
            mDadosTransacao = mListaTransacoesEfetuadas.get(i).split("\\|");
            // Fixed-width yyyyMMdd strings compare in the same order as the dates they hold.
            if (mDadosTransacao[1].compareTo(mDataCorte) < 0) {
                mDataCorte = mDadosTransacao[1];
                break;
            }
        }

        mIndiceManter = 0;

        for (int i = (mListaTransacoesEfetuadas.size() - 1); i >= 0; i--) {
            mDadosTransacao = mListaTransacoesEfetuadas.get(i).split("\\|");
            if (mDadosTransacao[1].compareTo(mDataCorte) < 0) break;
            mIndiceManter = i;
        }

        // Removes indices mIndiceManter-1 down to 0, i.e. the whole prefix before the first kept
        // record.
        while (mIndiceManter > 0) {
            mIndiceManter -= 1;
            mListaTransacoesEfetuadas.remove(mIndiceManter);
        }
    }

    /**
     * Adds the record only when no identical string is present. Records differing in any field are
     * both kept. Nothing is saved to disk until updateInfo.
     */
    protected void saveTransactionData(String as_dados_transacao) {
        int i;
        int n;
        boolean mExists;
        mExists = false;
        n = mListaTransacoesEfetuadas.size();
        for (i=0; i<n; i++) {
            if (mListaTransacoesEfetuadas.get(i).equals(as_dados_transacao)) {
                mExists = true;
                break;
            }
        }
        if (!mExists)
            mListaTransacoesEfetuadas.add(as_dados_transacao);
    }


    /**
     * A missing key gives "" here, while getDadosSDK gives null for a missing key.
     */
    protected String getDadosTerminal(String aChave) {
        return mDadosTerminal.containsKey(aChave) ? mDadosTerminal.get(aChave) : "";
    }


    protected void setDadosTerminal(String aChave, String aValor) {
        mDadosTerminal.put(aChave, aValor);
    }


    protected String getDadosSDK(String aChave) {
        return mDadosSDK.containsKey(aChave) ? mDadosSDK.get(aChave) : null;
    }


    /**
     * Terminal data is untouched. The list is replaced, so a list obtained earlier from
     * getTransactionList keeps its old contents and is no longer the one saved.
     */
    protected void limparDadosSDK() {
        mDadosSDK.clear();
        mListaTransacoesEfetuadas = new ArrayList<>();
    }


    protected void setDadosSDK(String aChave, String aValor) {
        mDadosSDK.put(aChave, aValor);
    }


    /**
     * Copies one entry from the tag map. When the key is missing there, null is stored under it,
     * so dadosSDKContainsKey then reports the key as present while getDadosSDK returns null.
     */
    protected void setDadosSDK(HashMap<String, String> aTagMap, String aChave) {
        mDadosSDK.put(aChave, aTagMap.get(aChave));
    }


    protected boolean dadosSDKContainsKey(String aChave) {
        return mDadosSDK.containsKey(aChave);
    }
}
