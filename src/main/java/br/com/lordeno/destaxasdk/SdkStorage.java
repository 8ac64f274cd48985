/*
 * Keeps SDK data in memory as two string maps (info, metadata) and a transaction list, persisted
 * with Java serialization in the app-private file sdk.info. The constructor reads the file when it
 * exists: tag v04 holds the three objects in order, while v03 holds only the two maps and the list
 * is rebuilt from metadata's transaction_list. Read errors are swallowed, keeping whatever was
 * loaded before the failure, and purgeOldTransactions then trims the list. save always writes the
 * v04 layout, so a v03 file is upgraded on the next save.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Armazenamento local dos dados da SDK no arquivo sdk.info
 */
public final class SdkStorage
{
    public final Context context;

    public HashMap<String, String> info;

    public HashMap<String, String> metadata;

    public ArrayList<String> transactions;

    public SdkStorage(Context context)
    {
        this.context = context;

        this.info = new HashMap<>();
        this.metadata = new HashMap<>();
        this.transactions = new ArrayList<>();

        // Existence is checked in getFilesDir, the directory openFileInput reads from, so a first
        // run simply starts empty.
        File file = new File(context.getFilesDir() + File.separator + "sdk.info");

        if(file.exists())
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try
            {
                fis = context.openFileInput("sdk.info");
                ois = new ObjectInputStream(fis);
            }
            catch (FileNotFoundException fnf)
            {
                //
            }
            catch (IOException ioe)
            {
                //
            }

            try
            {

                // A file that cannot be opened as an object stream reads as an unknown tag.
                String version = (ois != null) ? (String)ois.readObject() : null;

                // A null or unknown tag loads nothing and keeps the empty collections built above.
                if ("v04".equals(version))
                {
                    // Must be read in the order save writes them: info, metadata, transactions.
                    this.info = (HashMap<String, String>) ois.readObject();

                    this.metadata = (HashMap<String, String>) ois.readObject();

                    this.transactions = (ArrayList<String>) ois.readObject();
                }
                else  if ("v03".equals(version))
                {
                    this.info = (HashMap<String, String>) ois.readObject();

                    this.metadata = (HashMap<String, String>) ois.readObject();

                    // v03 stored transactions as one newline-separated string; it is left in
                    // metadata after conversion.
                    String transactionList = this.metadata.get("transaction_list");

                    if (transactionList != null)
                    {
                        int tam = transactionList.length();
                        int pos = 0;
                        String line;

                        // Splits on '\n' one character at a time and drops empty lines, so
                        // "a\n\nb\n" yields [a, b].
                        while (pos < tam)
                        {
                            line = "";

                            while (pos < tam)
                            {
                                char chr = transactionList.charAt(pos);

                                if (chr == '\n')
                                {
                                    pos++;
                                    break;
                                } else
                                {
                                    line += chr;
                                    pos++;
                                }
                            }

                            if (line.length() > 0)
                            {
                                this.transactions.add(line);
                            }
                        }
                    }

                }

                // Skipped when a read throws; on an empty list it removes nothing.
                purgeOldTransactions();
            }
            catch (ClassNotFoundException cnfe)
            {
                //
            }
            catch (IOException ioe)
            {
                //
            }

            try
            {
                if(ois != null) ois.close();
                if(fis != null) fis.close();
            }
            catch (IOException ioe)
            {
                //
            }
        }
    }

    /**
     * Replaces the whole file on each call; open and write failures surface as a RuntimeException
     * prefixed with kLogTag.
     */
    public final void save()
    {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try
        {
            fos = this.context.openFileOutput("sdk.info", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
        }
        catch (FileNotFoundException fnf)
        {
            throw new RuntimeException(String.format("%s - Não foi possível atualizar dados", LordenoSDKConst.kLogTag));
        }
        catch (IOException ioe)
        {
            try
            {
                fos.close();
            }
            catch (IOException ignored)
            {
                //
            }
            throw new RuntimeException(String.format("%s - Não foi possível atualizar dados", LordenoSDKConst.kLogTag));
        }

        try
        {
            oos.writeObject("v04");
            oos.writeObject(this.info);
            oos.writeObject(this.metadata);
            oos.writeObject(this.transactions);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(String.format("%s - Não foi possível atualizar dados", LordenoSDKConst.kLogTag));
        }
        finally
        {
            try
            {
                oos.close();
                fos.close();
            }
            catch (IOException ioe)
            {
                //
            }
        }
    }

    public final ArrayList<String> getTransactions()
    {
        // Returns the live list, so a caller's changes are kept in memory and persisted by the
        // next save.
        return this.transactions;
    }

    /**
     * Remove do storage as transações anteriores ao bloco final de transações com data maior ou
     * igual à data de corte
     */
    public final void purgeOldTransactions()
    {
        // Keeps today's entries plus those of the latest earlier day. With dates A < B < C, today
        // C and list [A, B, B, C], the cut-off becomes B, the block starts at index 1, and A is
        // removed, leaving [B, B, C].
        Calendar today = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        String currentDate = sdf.format(today.getTime());
        String pattern = currentDate;
        String[] field;
        int blockStart, candidate;

        // data de corte: a da ultima transacao anterior a data corrente
        for (int index = this.transactions.size() - 1; index >= 0; index--)
        {
            // Scans from the end for the nearest entry dated before today; if there is none the
            // cut-off stays today.
            field = this.transactions.get(index).split("\\|");
            // split takes a regex, hence the escaped pipe; the second field is compared as
            // yyyyMMdd text, which orders like dates, and an entry with no pipe has no second
            // field and throws here.
            if (field[1].compareTo(pattern) < 0)
            {
                pattern = field[1];
                break;
            }
        }

        // localiza o inicio do bloco final com data maior ou igual a data de corte
        blockStart = 0;
        candidate = this.transactions.size() - 1;
        // Walks back from the end while dates are on or after the cut-off; the first older entry
        // stops it, so out-of-order entries before that point survive.
        for (int index = candidate; index >= 0; index--, candidate--)
        {
            field = this.transactions.get(index).split("\\|");
            if (field[1].compareTo(pattern) < 0)
            {
                break;
            }
            blockStart = candidate;
        }

        // remove as transacoes anteriores a esse bloco
        while (blockStart > 0)
        {
            // Removes index blockStart-1 each time, working downward so the remaining indices stay
            // valid, which drops exactly the first blockStart entries.
            blockStart--;
            this.transactions.remove(blockStart);
        }
    }

    public final String getMetadata(String field)
    {
        String result = null;
        // Null for an absent key.
        if (this.metadata.containsKey(field))
        {
            result = this.metadata.get(field);
        }
        return result;
    }
}
