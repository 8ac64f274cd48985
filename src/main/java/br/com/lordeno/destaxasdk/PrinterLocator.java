/*
 * Finds a usable printer among a fixed list of device resources built from the application
 * context. The constructor registers eight resources in a set order, and findPrinter first keeps
 * those reporting isAvailable, then asks each of them in that order for a printer, stopping at the
 * first whose isResourceAvailable is true. The registration order therefore decides which printer
 * wins when several devices qualify, and an available resource whose printer is absent or not
 * ready is skipped.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.android.Android;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.gertec.gpos700.GPOS700;
import br.com.lordeno.destaxasdk.resources.gertec.ppc930.PPC930;
import br.com.lordeno.destaxasdk.resources.gertec.tsg800.TSG800;
import br.com.lordeno.destaxasdk.resources.ingenico.ipp320.IPP320;
import br.com.lordeno.destaxasdk.resources.ingenico.lane3000.Lane3000;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;
import br.com.lordeno.destaxasdk.resources.sunmi.p2_pro.P2Pro;
import br.com.lordeno.destaxasdk.resources.verifone.p200.P200;

import java.util.ArrayList;

/**
 * Responsavel por procurar as impressoras disponiveis
 */
public final class PrinterLocator
{
    public final Context context;

    /**
     * LISTA DE RECURSOS DISPONIVEIS
     */
    public final ArrayList<Resource> resources;

    public PrinterLocator(Context context)
    {
        this.context = context;

        this.resources = new ArrayList<>();

        // Every resource is built from the application context rather than the given one.
        this.resources.add(new GPOS700(context.getApplicationContext()));

        this.resources.add(new PPC930(context.getApplicationContext()));

        this.resources.add(new Lane3000(context.getApplicationContext()));

        this.resources.add(new IPP320(context.getApplicationContext()));

        this.resources.add(new Android(context.getApplicationContext()));

        this.resources.add(new TSG800(context.getApplicationContext()));

        this.resources.add(new P2Pro(context.getApplicationContext()));

        this.resources.add(new P200(context.getApplicationContext()));
    }

    /**
     * Verifica qual entre os recursos disponiveis possui uma impressora utilizavel
     *
     * @return a impressora disponivel ou null se nenhuma for localizada
     */
    public final Printer findPrinter() throws PrinterException
    {
        // Availability is checked for all resources before any printer is requested.
        ArrayList<Resource> availableResources = new ArrayList<>();

        Printer printer = null;

        // Lista separada dos disponiveis
        for(Resource resource : this.resources)
        {
            // Only resources that report isAvailable are asked for a printer.
            if (resource.isAvailable())
            {
                availableResources.add(resource);
            }
        }

        if(availableResources.size() > 0)
        {
            // verificando todos os recursos da lista
            for (Resource resource : availableResources)
            {
                Log.d(LordenoSDKConst.kLogTag, String.format("Searching for Printer => %s", resource.getName()));

                // A null result just moves on to the next resource.
                printer = resource.getPrinter();

                if (printer != null)
                {
                    if (printer.isResourceAvailable())
                    {
                        break;
                    }

                    // Cleared so a printer that is present but not ready is never returned, even
                    // when it was the last one tried.
                    printer = null;
                }
            }
        }

        // Null when no resource is available or none offers a ready printer.
        return printer;
    }
}
