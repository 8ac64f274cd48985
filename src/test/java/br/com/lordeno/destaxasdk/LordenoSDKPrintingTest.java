/*
 * Checks what LordenoSDK's print calls put on paper on a GPOS700 host. Each call queues a job, the
 * worker thread kept in the SDK's printerThread field prints it through GPOS700Printer, and
 * PRNTR.getPaper returns the resulting bitmap. printed() waits until printerIsFree and the worker
 * has ended, then reads the paper. The pixel helpers locate dark ink so that layout can be
 * asserted as coordinates, and decode reads barcodes back with ZXing. NATIVE graphics mode makes
 * Robolectric really rasterise text and images, and setUp resets PRNTR so each test starts on
 * blank paper. TSG800Printer's Bluetooth failures and the PrinterStatus codes are covered at the
 * end.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import br.com.gertec.gedi.PRNTR;
import br.com.lordeno.destaxasdk.custom.ReceiptToImage;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.gertec.tsg800.TSG800Printer;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

/**
 * Print jobs as a host calls them on a GPOS700: the SDK's queue and worker hand them to the
 * GPOS700Printer, which draws on the GEDI stand-in's paper (PRNTR) that these tests read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LordenoSDKPrintingTest
{
    /**
     * Every horizontal layout assertion is measured against this paper width in pixels.
     */
    private static final int PAPER = PRNTR.PAPER_WIDTH;

    private Activity activity;
    private RecordingListener listener;
    private LordenoSDK sdk;

    @Before
    public void setUp()
    {
        activity = TestHost.on("GPOS700");
        listener = new RecordingListener();
        sdk = new LordenoSDK(activity, listener, activity);
        PRNTR.reset();
    }

    @Test
    public void printTextLaysTheTextOnceOnThePaper() throws Exception
    {
        sdk.printText("Comprovante\nVALOR R$ 10,00");

        Bitmap paper = printed();
        assertNotNull(paper);
        // The paper must equal, pixel for pixel, what ReceiptToImage renders for the same lines,
        // so the text was drawn exactly once with nothing else.
        assertTrue(paper.sameAs(render("Comprovante\nVALOR R$ 10,00", style())));
        int[] ink = inkBox(paper);
        // The default style is left-aligned: ink starts within 10 px of the left edge and ends
        // before mid-paper.
        assertTrue(ink[0] < 10 && ink[2] < PAPER / 2);
    }

    @Test
    public void printTextDrawsEachStyleKey() throws Exception
    {
        Bitmap plain = printText("nome", style());
        int[] p = inkBox(plain);

        int[] right = inkBox(printText("nome", style("textAlign", "RIGHT")));
        // RIGHT puts the ink past mid-paper and ending within 10 px of the right edge.
        assertTrue(right[0] > PAPER / 2 && right[2] > PAPER - 10);
        int[] center = inkBox(printText("nome", style("textAlign", "CENTER")));
        // CENTER places the midpoint of the ink within 8 px of the middle of the paper.
        assertTrue(Math.abs((center[0] + center[2]) / 2 - PAPER / 2) < 8);

        Bitmap big = printText("nome", style("textSize", 34));
        // textSize 34 makes the printed strip more than 1.5 times as tall as the default.
        assertTrue(big.getHeight() > plain.getHeight() * 3 / 2);
        // BOLD must lay at least 10 percent more dark pixels than the plain word.
        assertTrue(inkCount(printText("nome", style("textFont", "BOLD"))) > inkCount(plain) * 11 / 10);

        // fixedFont: a line of i's is as wide as a line of M's (the plain font is proportional).
        assertTrue(width(printText("iiiiiiiiii", style())) * 2 < width(printText("MMMMMMMMMM", style())));
        // With fixedFont the line of i's is more than 80 percent as wide as the line of M's (5
        // times wider than 4 times); without it the i's are under half.
        assertTrue(width(printText("iiiiiiiiii", style("fixedFont", true))) * 5
                > width(printText("MMMMMMMMMM", style("fixedFont", true))) * 4);

        // lineSpace 5 must add more than 15 px to the ink width of the four letters, so here it
        // spreads them horizontally.
        assertTrue(width(printText("nome", style("lineSpace", 5))) > (p[2] - p[0]) + 15);
        // wide stretches the word to more than 1.5 times its plain width.
        assertTrue(width(printText("nome", style("wide", true))) > (p[2] - p[0]) * 3 / 2);
        // tall prints capitals: "nome" stands as high as "NOME".
        int[] tall = inkBox(printText("nome", style("tall", true)));
        int[] caps = inkBox(printText("NOME", style()));
        // Heights are compared with a tolerance of 1 px.
        assertEquals(caps[3] - caps[1], tall[3] - tall[1], 1);
        // underLine adds ink below the baseline, all along the word.
        int[] under = inkBox(printText("nome", style("underLine", true)));
        // The underline extends the bottom of the ink below the plain word and spans at least the
        // word's width.
        assertTrue(under[3] > p[3] && under[2] - under[0] >= p[2] - p[0]);
    }

    @Test
    public void printBarCodeDrawsEachTypeSupportRendersAndADefaultOne() throws Exception
    {
        // Each type gets fresh paper and a 300 by 150 code, and ZXing's format name must equal the
        // type string, so these style values follow ZXing's BarcodeFormat names.
        for (String type : new String[]{"CODE_128", "ITF", "QR_CODE"})
        {
            PRNTR.reset();
            sdk.printBarCode("0123456789", style("barCodeType", type, "width", 300, "height", 150));
            Result read = decode(printed());
            assertEquals(type, read.getBarcodeFormat().name());
            assertEquals("0123456789", read.getText());
        }

        PRNTR.reset();
        // With no style, printBarCode must still print a code that decodes back to the text.
        sdk.printBarCode("Pedido 42");
        Bitmap paper = printed();
        assertNotNull("printBarCode without a type printed nothing", paper);
        assertEquals("Pedido 42", decode(paper).getText());
    }

    @Test
    public void printImageScalesAndPlacesThePicture() throws Exception
    {
        // A solid black 40 by 20 source, so every pixel of each placed copy counts as ink.
        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);

        sdk.printImage(logo);
        sdk.printImage(logo, style("align", "RIGHT", "width", 60, "height", 30));

        Bitmap paper = printed();
        // The two copies stack with no gap: 120 rows for the unstyled one, then 30 for the styled
        // one.
        assertEquals(120 + 30, paper.getHeight());
        // No style: 120 x 120, centred.
        assertArrayEquals(new int[]{132, 0, 251, 119}, inkBox(paper, 0, 120));
        // The styled copy is exactly 60 by 30, flush against the right edge.
        assertArrayEquals(new int[]{PAPER - 60, 120, PAPER - 1, 149}, inkBox(paper, 120, 150));
    }

    @Test
    public void moveToCutPositionFeedsBlankPaperAndTheQueueEmpties() throws Exception
    {
        sdk.printText("Via do cliente");
        sdk.moveToCutPosition();
        // Right after queueing, the jobs are still pending.
        assertFalse(sdk.printerIsFree());

        Bitmap paper = printed();
        assertTrue(sdk.printerIsFree());
        int text = render("Via do cliente", style()).getHeight();
        // The cut feed adds exactly 150 rows below the text.
        assertEquals(text + 150, paper.getHeight());
        assertNotNull(inkBox(paper, 0, text));
        // Every row after the text is blank.
        assertNull(inkBox(paper, text, paper.getHeight()));
    }

    @Test
    public void testPrinterPrintsTheRulerPageTheQrCodeAndTheModel() throws Exception
    {
        sdk.testPrinter();

        Bitmap paper = printed();
        List<int[]> bands = inkBands(paper);
        // 17 ruler lines, the QR code, the model name; then the 150 blank rows of the cut feed.
        assertEquals(19, bands.size());
        int[] qr = bands.get(17);
        // Crops the QR band with 10 extra rows above and below so the decoder has a margin around
        // the code.
        Bitmap qrStrip = Bitmap.createBitmap(paper, 0, qr[0] - 10, PAPER, qr[1] - qr[0] + 20);
        assertEquals("01234567890123456789012345678901234567890123", decode(qrStrip).getText());

        Bitmap model = render("GPOS700 Printer", style("textFont", "NORMAL", "textAlign", "RIGHT"));
        // The model line must sit directly above the 150 feed rows, drawn right-aligned in the
        // NORMAL font.
        int modelTop = paper.getHeight() - 150 - model.getHeight();
        assertTrue(Bitmap.createBitmap(paper, 0, modelTop, PAPER, model.getHeight()).sameAs(model));
        assertNull(inkBox(paper, paper.getHeight() - 150, paper.getHeight()));
    }

    @Test
    public void outOfPaperIsReportedOnceAndTheQueuePrintsWhenPaperIsBack() throws Exception
    {
        // Paper is out before the job is queued, so the worker meets the error on its first check.
        PRNTR.setPaperOut(true);
        sdk.printText("Via do cliente");

        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the first error report.
        while (!listener.has("onPrinterError IMPRESSORA SEM PAPEL!!") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(2500); // the worker looks at the paper again every 2 s
        // After another paper check the job is still queued and nothing has been drawn.
        assertFalse(sdk.printerIsFree());
        assertNull(PRNTR.getPaper());

        PRNTR.setPaperOut(false);
        Bitmap paper = printed();
        assertTrue(paper.sameAs(render("Via do cliente", style())));
        // The events hold a single error even though the worker checked the paper at least twice
        // while it was out.
        assertEquals(Collections.singletonList("onPrinterError IMPRESSORA SEM PAPEL!!"), listener.events);
    }

    // region helpers

    /** Waits as a host does until printerIsFree(), then for the worker to end its last item. */
    private Bitmap printed() throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        // Bounded at 20 s so a stuck queue fails the test instead of hanging it.
        while (!sdk.printerIsFree() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // printerIsFree can turn true while the worker is still drawing the last item, so the
        // worker thread is read by reflection and joined.
        Thread worker = ReflectionHelpers.getField(sdk, "printerThread");
        worker.join(20000);
        assertFalse(worker.isAlive());
        return PRNTR.getPaper();
    }

    private Bitmap printText(String text, HashMap<String, Object> style) throws InterruptedException
    {
        // Reset first so the paper returned holds only this job.
        PRNTR.reset();
        sdk.printText(text, style);
        return printed();
    }

    /** What GPOS700Printer renders for a text of one page in that style. */
    private Bitmap render(String text, HashMap<String, Object> style)
    {
        return ReceiptToImage.convert(activity, Arrays.asList(text.split("\n")), TextStyle.fromHashMap(style));
    }

    private static HashMap<String, Object> style(Object... keysAndValues)
    {
        HashMap<String, Object> style = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            style.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return style;
    }

    private static boolean dark(int pixel)
    {
        // Dark means an average channel value below 128: black (sum 0) counts, while 128 gray (sum
        // 384) does not.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128;
    }

    /** {left, top, right, bottom} (inclusive) of the dark pixels in rows [from, to); null if none. */
    private static int[] inkBox(Bitmap bitmap, int from, int to)
    {
        int[] box = null;
        int[] row = new int[bitmap.getWidth()];
        for (int y = from; y < to; y++)
        {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++)
            {
                if (!dark(row[x])) continue;
                // The first dark pixel seeds all four edges; since rows are scanned downwards,
                // later pixels only move left, right and bottom, so top stays the first inked row.
                if (box == null) box = new int[]{x, y, x, y};
                box[0] = Math.min(box[0], x);
                box[2] = Math.max(box[2], x);
                box[3] = y;
            }
        }
        return box;
    }

    private static int[] inkBox(Bitmap bitmap)
    {
        return inkBox(bitmap, 0, bitmap.getHeight());
    }

    private static int width(Bitmap bitmap)
    {
        int[] box = inkBox(bitmap);
        // Right minus left, which is one less than the inclusive pixel count; a bitmap with no ink
        // makes this throw NullPointerException.
        return box[2] - box[0];
    }

    private static int inkCount(Bitmap bitmap)
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels)
            if (dark(pixel)) count++;
        return count;
    }

    /** {first, end} rows of each run of rows holding ink. */
    private static List<int[]> inkBands(Bitmap bitmap)
    {
        List<int[]> bands = new ArrayList<>();
        int start = -1;
        // Runs one step past the last row so that a band reaching the bottom is closed; the stored
        // end is exclusive.
        for (int y = 0; y <= bitmap.getHeight(); y++)
        {
            boolean ink = y < bitmap.getHeight() && inkBox(bitmap, y, y + 1) != null;
            if (ink && start < 0) start = y;
            if (!ink && start >= 0)
            {
                bands.add(new int[]{start, y});
                start = -1;
            }
        }
        return bands;
    }

    private static Result decode(Bitmap bitmap) throws Exception
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        HashMap<DecodeHintType, Object> hints = new HashMap<>();
        // TRY_HARDER has ZXing search the whole image more thoroughly, which the full paper strips
        // need.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
    }

    private static void assertArrayEquals(int[] expected, int[] actual)
    {
        // The failure message shows the actual array so the misplaced box can be read off
        // directly.
        org.junit.Assert.assertArrayEquals(Arrays.toString(actual), expected, actual);
    }

    // endregion

    @Test
    public void printerStatusCodesMapBackToTheirStatus()
    {
        for (Printer.PrinterStatus status : Printer.PrinterStatus.values())
            assertEquals(status, Printer.PrinterStatus.valueOf(status.getValue()));
    }

    /** A TSG800Printer job that cannot reach the Bluetooth printer fails with a PrinterException. */
    @Test
    public void tsg800PrinterReportsNoPrinterAFailedConnectAndAFailedWrite() throws Exception
    {
        // No adapter or bonded printer is set up yet, so this first job must fail.
        TSG800Printer printer = new TSG800Printer();
        assertPrintFails(printer);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(device).setName("BluetoothPrinter");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // The first job writes into this socket's output sink.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(spp);

        printer.printBlankLine(1);
        // One blank line sent 9 bytes to the printer.
        assertEquals(9, shadowOf(socket).getOutputStreamSink().available());

        // The job closed its socket; the printer is now off.
        shadowOf(socket).setConnectException(new IOException("printer off"));
        assertPrintFails(printer);

        // Resets the shadow devices so the next job gets a fresh socket; an unconnected
        // PipedOutputStream throws IOException on write, so this failure comes at the write, not
        // the connect.
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(spp);
        shadowOf(socket).setOutputStream(new PipedOutputStream());
        assertPrintFails(printer);
    }

    private static void assertPrintFails(Printer printer) throws IOException
    {
        // Only a PrinterException passes; success reaches fail(), and any other exception escapes
        // and fails the test.
        try
        {
            printer.printBlankLine(1);
            fail("printed");
        }
        catch (PrinterException expected)
        {
        }
    }
}
