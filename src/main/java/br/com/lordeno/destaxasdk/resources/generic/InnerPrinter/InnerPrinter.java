/*
 * Prints to a paired Bluetooth printer by turning every job into a monochrome raster bitmap. Text
 * is first rendered to a Bitmap by ReceiptToImage and barcodes by Support, then drawImage
 * thresholds the pixels into packed bytes and sends them in chunks of at most 4096 bytes.
 * isResourceAvailable picks the paired device, and _print calls connect to open an RFCOMM socket
 * to it on demand. flushData closes that socket at the end of each drawImage and printBlankLine,
 * so every job opens a fresh connection. The socket, device and output stream are shared instance
 * state with no locking.
 */
package br.com.lordeno.destaxasdk.resources.generic.InnerPrinter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import br.com.lordeno.destaxasdk.custom.ReceiptToImage;
import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class InnerPrinter extends Printer {
    private static final String RANDOM_ID = "";
    private final static UUID BTMODULEUUID = UUID.fromString(RANDOM_ID);
    /**
     * Printable line width in dots. drawImage clamps wider bitmaps to it and centres narrower ones
     * by adding left margin bytes.
     */
    private static final int kMAX_WIDTH = 384;

    /**
     * When set, getImageHeader puts the kEnablePipe codes at the start of every image chunk.
     */
    protected boolean enablePipe = false;

    protected String bluetoothName;
    protected String printerModel;
    protected Context context;

    private BluetoothSocket mBluetoothSocket;

    private BluetoothDevice mBluetoothDevice;

    private OutputStream mOutputStream;

    public InnerPrinter(Context context, String bluetoothName, String printerModel) {
        super();
        this.bluetoothName = bluetoothName;
        this.printerModel = printerModel;
        this.context = context;
    }

    public InnerPrinter(Context context, String bluetoothName, String printerModel, boolean enablePipe) {
        super();
        this.bluetoothName = bluetoothName;
        this.printerModel = printerModel;
        this.enablePipe = enablePipe;
        this.context = context;
    }

    @Override
    public int getMaxWidth() {
        return kMAX_WIDTH;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean isResourceAvailable() {
        // Cleared first, so an adapter that is off or a printer that is no longer paired yields
        // false instead of a stale device from an earlier call.
        mBluetoothDevice = null;

        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter != null && mBTAdapter.isEnabled()) {
            Set<BluetoothDevice> mPairedDevices = mBTAdapter.getBondedDevices();

            for (BluetoothDevice device : mPairedDevices) {
                final String mDeviceName = device.getName();

                // Only the device name is uppercased, so bluetoothName matches only when it is
                // given in upper case. The first paired device whose name contains it is chosen:
                // "MY-PRINTER" matches a device named my-printer-01.
                if (mDeviceName != null && (mDeviceName.toUpperCase().contains(bluetoothName))) {
                    mBluetoothDevice = device;
                    break;
                }
            }
        }

        return mBluetoothDevice != null;
    }

    /**
     * Ends a job by flushing pending bytes and then closing and dropping the socket, so the next
     * _print call reconnects. mOutputStream still points at the closed socket's stream until
     * connect replaces it.
     */
    private void flushData() throws IOException {
        if (mOutputStream != null) {
            mOutputStream.flush();
        }

        if (mBluetoothSocket != null) {
            mBluetoothSocket.close();
            mBluetoothSocket = null;
        }
    }

    /**
     * Connects on demand, then writes the whole array. A write failure closes and nulls the socket
     * so the next call reconnects, and the failure is raised as a PrinterException.
     */
    protected void _print(byte[] aBytes) throws PrinterException {
        if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
            connect();
        }

        try {
            mOutputStream.write(aBytes, 0, aBytes.length);
        } catch (IOException e) {
            // Closed so that the next job reconnects.
            try {
                mBluetoothSocket.close();
            } catch (IOException ignored) {
            }
            mBluetoothSocket = null;
            throw new PrinterException("Bluetooth Error: " + e);
        }
    }

    @Override
    public void print(String text) throws PrinterException {
        print(text, new TextStyle());
    }

    @Override
    public void print(String text, TextStyle textStyle) throws PrinterException {
        // Rendering goes through a bitmap, so ReceiptToImage applies the text style and the
        // printer only ever receives raster data.
        Bitmap image = ReceiptToImage.convert(context, text, textStyle);
        ImageStyle imageStyle = ReceiptToImage.getImageStyle(image, textStyle);
        drawImage(image, imageStyle);
    }

    @Override
    public void printWithPagination(String aTexto, TextStyle textStyle) throws PrinterException {
        // Splits the text into lines and groups them 30 per page. Each page is rendered and sent
        // as its own image, and because drawImage closes the socket when it ends, each page uses a
        // new connection.
        List<String> mLines = Arrays.asList(aTexto.split("\n"));
        List<List<String>> pages = ReceiptToImage.getPages(mLines, 30);

        Bitmap image;
        ImageStyle imageStyle;

        try {
            for (List<String> page : pages) {
                image = ReceiptToImage.convert(context, page, textStyle);
                imageStyle = ReceiptToImage.getImageStyle(image, textStyle);
                drawImage(image, imageStyle);
            }
        } catch (Exception e) {
            // Any failure, including a PrinterException from drawImage, is rewrapped as a generic
            // PrinterException after the earlier pages have already been sent.
            throw new PrinterException("Generic Error: " + e);
        }
    }

    @Override
    public void printBlankLine(int lines) throws PrinterException {
        // One zero byte per blank line, so every row of the data is blank.
        final int kBytesPerLine = 1;

        byte[] mData = new byte[kBytesPerLine * lines];
        int mLineCount;

        for (mLineCount = 0; mLineCount < kBytesPerLine * lines; mLineCount++) {
            mData[mLineCount] = 0;
        }

        byte[] mHeader = new byte[8];

        mHeader[0] = (byte) 0x1D;
        mHeader[1] = (byte) 0x76;
        mHeader[2] = (byte) 0x30;
        mHeader[3] = (byte) 0x30;
        mHeader[4] = (byte) 0x01;
        mHeader[5] = (byte) 0x00;
        // Line count as low byte then high byte: 300 lines gives 44 and 1.
        mHeader[6] = (byte) (lines % 256);
        mHeader[7] = (byte) (lines / 256);

        // Header and data go as two writes on one connection, and flushData then closes it.
        _print(mHeader);
        _print(mData);
        try {
            flushData();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void advancePaper() throws PrinterException {
        // Feeds paper by printing 100 blank raster lines.
        printBlankLine(100);
    }

    @Override
    public void drawImage(Bitmap aBitmap) throws PrinterException {
        drawImage(aBitmap, new ImageStyle());
    }

    /**
     * Builds the prefix for each chunk: left-align codes when the style asks for LEFT, pipe codes
     * when enabled, then mBytesPerLine as a low and a high byte. drawImage depends on the last two
     * bytes being a two-byte field that it can overwrite for each chunk.
     */
    protected byte[] getImageHeader(int mBytesPerLine, ImageStyle imageStyle) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // A null style adds no alignment codes, and only LEFT, in any letter case, adds them.
        if (imageStyle != null) {
            if (imageStyle.getAlign().equalsIgnoreCase("LEFT")) {
                outputStream.write(PrinterCodes.kAlignLeft.getCodes());
            }
        }

        if (enablePipe) {
            outputStream.write(PrinterCodes.kEnablePipe.getCodes());
        }

        outputStream.write(new byte[]{});
        // Width as low byte then high byte: 36 bytes per line gives 36 and 0.
        outputStream.write(new byte[]{(byte) (mBytesPerLine % 256), (byte) (mBytesPerLine / 256)});

        outputStream.write(new byte[]{});


        return outputStream.toByteArray();
    }

    @Override
    public void drawImage(Bitmap aBitmap, ImageStyle aImageStyle) throws PrinterException {
        int mClearLineCount;
        int mLuminance;
        int mColumn;
        int mLineBitmap;

        int mAlpha;
        int mRed;
        int mGreen;
        int mBlue;

        int mWidth = aBitmap.getWidth();
        final int mHeight = aBitmap.getHeight();

        // Columns past getMaxWidth are never read, so a wider bitmap is cut off on the right.
        if (mWidth > getMaxWidth()) {
            mWidth = getMaxWidth();
        }

        // Left margin in whole bytes that centres the image: for a width of 200, ((384 - 200) / 2)
        // / 8 = 11 bytes, which is 88 dots.
        final int mBytesMargin = ((getMaxWidth() - mWidth) / 2) / 8;
        // Each row holds the margin plus the image width rounded up to whole bytes: 11 + (200 + 7)
        // / 8 = 11 + 25 = 36 bytes.
        final int mBytesPerLine = mBytesMargin + ((mWidth + 7) / 8);

        final int kMaxBufSize = 4096;
        int mMaxNumberOfSteps;
        int mStepNumber;
        int mLinesPerStep;
        int nMaxLineCountStep;

        byte[] header;
        try {
            header = getImageHeader(mBytesPerLine, aImageStyle);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Rows per chunk, so that one chunk and its header fit in 4096 bytes: with a 4-byte header
        // and 36 bytes per line, (4096 - 4) / 36 = 113 rows.
        mLinesPerStep = (kMaxBufSize - header.length) / mBytesPerLine;

        if (mLinesPerStep > mHeight) {
            mLinesPerStep = mHeight;
        }

        // Ceiling division: a 300-row image at 113 rows per chunk gives 300 / 113 = 2, plus one
        // chunk for the remaining 74 rows, so 3 chunks.
        mMaxNumberOfSteps = mHeight / mLinesPerStep;

        if (mHeight % mLinesPerStep != 0) {
            mMaxNumberOfSteps += 1;
        }

        mLineBitmap = 0;
        for (mStepNumber = 0; mStepNumber < mMaxNumberOfSteps; mStepNumber++) {
            // Every chunk except the last carries the full mLinesPerStep rows, and the last takes
            // whatever rows remain (113, 113 and 74 in the example). mLineBitmap counts the rows
            // already emitted across all chunks.
            if (mStepNumber + 1 < mMaxNumberOfSteps) {
                nMaxLineCountStep = mLinesPerStep;
            }
            else {
                nMaxLineCountStep = mHeight - mLineBitmap;
            }

            // A new buffer for each chunk, holding a copy of the header followed by
            // nMaxLineCountStep rows.
            byte[] mData = new byte[header.length + mBytesPerLine * nMaxLineCountStep];

            for (int i = 0; i < header.length; i++) {
                mData[i] = header[i];
            }

            // the last two header bytes carry the number of lines of this step
            mData[header.length - 2] = (byte) (nMaxLineCountStep % 256);
            mData[header.length - 1] = (byte) (nMaxLineCountStep / 256);

            // mTotalByteCount is the offset of the current row in mData, and mLineBitmap is the
            // bitmap row it encodes. Both advance together, once per row.
            for (int mLineCount = 0, mTotalByteCount = header.length; mLineCount < nMaxLineCountStep; mLineCount++, mTotalByteCount += mBytesPerLine, mLineBitmap++) {
                // Rows start at zero, so margin bytes print white and the bits below can be added
                // without any carry.
                for (mClearLineCount = 0; mClearLineCount < mBytesPerLine; mClearLineCount++) {
                    mData[mTotalByteCount + mClearLineCount] = 0;
                }

                for (mColumn = 0; mColumn < mWidth; mColumn++) {
                    int pixel = aBitmap.getPixel(mColumn, mLineBitmap);
                    mAlpha = Color.alpha(pixel);
                    mRed = Color.red(pixel);
                    mGreen = Color.green(pixel);
                    mBlue = Color.blue(pixel);

                    // Pixels with an alpha of 127 or less count as white. All other pixels use the
                    // plain mean of red, green and blue.
                    if (mAlpha > 127) {
                        mLuminance = (mRed + mGreen + mBlue) / 3;
                    }
                    else {
                        mLuminance = 255;
                    }

                    if (mLuminance < 127) {
                        // A dark pixel sets one bit, most significant bit first: column 10 lands
                        // in byte mBytesMargin + 1 as 0b00100000. Each column has its own bit, so
                        // += works like OR.
                        mData[mTotalByteCount + mBytesMargin + (mColumn / 8)] += 0b10000000 >> (mColumn % 8);
                    }
                }
            }

            // Each chunk is sent as soon as it is built. A failed write throws out of the loop,
            // and the remaining chunks are not sent.
            _print(mData);
        }

        // The connection is closed after the last chunk. A flush or close failure is only printed
        // as a stack trace and is not raised.
        try {
            flushData();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawBarCode(String aText) throws PrinterException {
        drawBarCode(aText, new BarCodeStyle());
    }

    @Override
    public void drawBarCode(String aText, BarCodeStyle aBarCodeStyle) throws PrinterException {
        // The barcode becomes a bitmap and prints through the raster path, with the image style
        // sized to that bitmap.
        Bitmap mBitmapBarcode = Support.getBarcode(aText, aBarCodeStyle);

        ImageStyle mImageStyle = new ImageStyle();
        mImageStyle.setWidth(mBitmapBarcode.getWidth());
        mImageStyle.setHeight(mBitmapBarcode.getHeight());

        drawImage(mBitmapBarcode, mImageStyle);
    }

    @Override
    public ArrayList<String> getBarCodeTypes() {
        // A new list on each call, so callers may change it.
        return new ArrayList<>(Arrays.asList(
                "CODE_128",
                "",
                "QR_CODE"));
    }

    /**
     * Reports OK without contacting the printer.
     */
    @Override
    public PrinterStatus getStatus() throws PrinterException {
        // TODO - FEAT: validar impressora

        return PrinterStatus.OK;
    }

    @Override
    public String getModel() throws PrinterException {
        return printerModel;
    }

    @SuppressLint("MissingPermission")
    private void connect() throws PrinterException {
        if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
            // Uses the device found by an earlier isResourceAvailable call, and searches the
            // paired devices only when none is cached.
            if (mBluetoothDevice == null && !isResourceAvailable()) {
                throw new PrinterException("Bluetooth Error: no paired printer");
            }

            try {
                // A new socket is made on every reconnect. If creating it fails, mBluetoothSocket
                // is left null.
                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(BTMODULEUUID);
            } catch (IOException e) {
                mBluetoothSocket = null;
                throw new PrinterException("Bluetooth Error: " + e);
            }

            if (mBluetoothSocket != null) {
                try {
                    mBluetoothSocket.connect();
                    // mOutputStream is replaced on every connect, so _print writes to the stream
                    // of the socket it has just checked or opened.
                    mOutputStream = mBluetoothSocket.getOutputStream();
                    new BufferedInputStream(mBluetoothSocket.getInputStream());
                } catch (IOException e) {
                    try {
                        // A failed connect closes and nulls the socket, so a later job starts over
                        // instead of reusing it.
                        mBluetoothSocket.close();
                    } catch (IOException ignored) {
                    }
                    mBluetoothSocket = null;
                    throw new PrinterException("Bluetooth Error: " + e);
                }
            }
        }
    }
}
