/*
 * Drives one complete sale through SaleActivity under Robolectric and saves what the printer
 * produced as a PNG. It starts the payment server, inserts a magnetic card through
 * AbecsPinpadDevice, then launches the activity with the server's port and the amount as extras,
 * and the activity's onCreate starts the sale. The test thread then blocks on the activity's
 * finished latch, waits for the SDK's printer to go idle and for its printer thread to end, and
 * only then reads the paper bitmap, so the order of these waits matters. The server is stopped
 * whatever happens.
 */
package br.com.lordeno.destaxasdk.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import br.com.gertec.gedi.PRNTR;
import standin.AbecsPinpadDevice;
import standin.PaymentServer;

/**
 * Runs SaleActivity on the stand-in GPOS700 (not a test): plays the device and the customer,
 * then writes the printed paper to target/example-receipt.png. Amount: -Damount=25.90.
 * Run with: mvn -B -Pexample test -Damount=25.90
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample
{
    @Test
    public void run() throws Exception
    {
        // The amount comes from the system property and defaults to 25.90; a value that is not a
        // number makes parseDouble throw before the server starts.
        double amount = Double.parseDouble(System.getProperty("amount", "25.90"));
        // Makes Build.MODEL read GPOS700, which CurrentDevice.getModel maps to
        // DeviceSupported.GPOS700.
        ShadowBuild.setModel("GPOS700");
        // Writes a fixed ANDROID_ID into the Robolectric secure settings of the test application
        // before the activity is built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4e60");

        PaymentServer server = new PaymentServer();
        // Started before the intent is built, since getPort goes into the extras that SaleActivity
        // passes to configure.
        server.start();
        try
        {
            System.out.println("stand-in payment server on port " + server.getPort() + "; sale of " + amount);
            // The card goes in before the activity exists, because onCreate already starts the
            // payment.
            AbecsPinpadDevice.insertCard("5162920000000012", "12/30", "CLIENTE TESTE", AbecsPinpadDevice.CardType.MAGNETIC);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaleActivity.class)
                    .putExtra("port", server.getPort())
                    .putExtra("amount", amount);
            // setup() runs onCreate, which configures the SDK and calls pay; the sale itself ends
            // later, through onEnd or onAbort.
            SaleActivity activity = Robolectric.buildActivity(SaleActivity.class, intent).setup().get();

            // await gives false after 90 seconds without onEnd or onAbort; onAbort counts the
            // latch down but leaves ended false, so an aborted sale also throws here.
            if (!activity.finished.await(90, TimeUnit.SECONDS) || !activity.ended)
                throw new IllegalStateException("the sale did not end");

            // printerIsFree turns true when the last item starts printing: wait for it to end too.
            for (int i = 0; i < 2000 && !activity.sdk.printerIsFree(); i++)
                Thread.sleep(10);
            // Reads the SDK's private printerThread field by reflection; it may be null, and then
            // there is nothing to join. Each wait is bounded: the polling loop at 2000 × 10 ms,
            // the join at 20 seconds.
            Thread printer = ReflectionHelpers.getField(activity.sdk, "printerThread");
            if (printer != null)
                printer.join(20000);

            // A null bitmap means nothing reached the printer, which fails the run.
            Bitmap paper = PRNTR.getPaper();
            if (paper == null)
                throw new IllegalStateException("nothing was printed");
            File png = new File("target/example-receipt.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png))
            {
                // PNG is lossless, so compress ignores the quality value 100.
                paper.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("printed paper: " + png);
        }
        finally
        {
            // Runs even when the sale fails or times out, so the server's port is released.
            server.stop();
        }
    }
}
