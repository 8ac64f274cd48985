/*
 * Describes the Sunmi P2 Pro terminal as a Resource: it is available only when the device model
 * reads P2-B, prints through the built-in InnerPrinter, and uses an on-screen P2ProPinpad.
 * loadKeymap separately copies a bundled raw keymap into the app's files directory the first time
 * it runs.
 */
package br.com.lordeno.destaxasdk.resources.sunmi.p2_pro;

import android.content.Context;
import android.os.Build;

import br.com.lordeno.destaxasdk.R;
import br.com.lordeno.destaxasdk.resources.generic.InnerPrinter.InnerPrinter;
import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class P2Pro extends Resource {


    public P2Pro(Context ao_context) {
        super(ao_context);
    }



    public static void loadKeymap(Context aoContext) {
        String keymapfile =  "keymap.dat";
        File sunmiKeymap = new File( aoContext.getFilesDir() + File.separator + keymapfile);

        // An existing file is kept as it is, so the copy runs only once; a failed copy deletes the
        // partial file, so the next call tries again.
        if (!sunmiKeymap.exists()) {

            BufferedReader br= null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // Mode 0 is Android's private mode, which creates the file or truncates an
                // existing one.
                fos = aoContext.openFileOutput(keymapfile, 0);

                //copying the raw keymap resource to the internal file
                is = aoContext.getResources().openRawResource(R.raw.sunmi_keymap);
                br = new BufferedReader(new InputStreamReader(is));

                String line="";
                while((line = br.readLine()) != null) {
                    // Text is copied line by line and rejoined with the platform line separator in
                    // UTF-8, so the line endings of the copy can differ from those of the raw
                    // resource.
                    fos.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                }

                br.close();
                br = null;
                is.close();
                is = null;
                fos.close();
                fos = null;


            } catch (Exception e) {
                new File( aoContext.getFilesDir() + File.separator + keymapfile).delete();
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean isAvailable() {
        return Build.MODEL.equalsIgnoreCase("P2-B");
    }

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public String getName() {
        return "P2Pro Resource";
    }

    @Override
    public Printer getPrinter() {
        // A new printer object is made on every call.
        return new InnerPrinter(this.context, "INNERPRINTER", "P2 Printer");
    }

    @Override
    public PinPad getPinPad(Context ao_context, String as_mac_pinpad) {
        // Each call makes a new P2ProPinpad, which starts its own display thread and opens its own
        // link to the pinpad library.
        return new P2ProPinpad(ao_context);
    }

}
