// Stand-in for the device maker's GEDI printer library (not ours): the library entry point.
package br.com.gertec.gedi;

import android.content.Context;

import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;

/**
 * One library handle per process; its printer is the PRNTR "paper" that tests read.
 */
public final class GEDI implements IGEDI
{
    private static GEDI instance;

    private final PRNTR printer = new PRNTR();

    private GEDI()
    {
    }

    public static synchronized void init(Context context)
    {
        if (instance == null) {
            instance = new GEDI();
        }
    }

    public static synchronized IGEDI getInstance(Context context)
    {
        init(context);
        return instance;
    }

    @Override
    public IPRNTR getPRNTR()
    {
        return printer;
    }
}
