/*
 * Prints to a paired Bluetooth printer by turning all output, text and barcodes included, into
 * monochrome raster images. Text is rendered to a Bitmap by ReceiptToImage and barcodes by
 * Support.getBarcode, then drawImage packs the pixels into chunks of at most 4096 bytes, each sent
 * through _print. _print opens the RFCOMM socket through connect when none is open, and connect
 * finds the printer with isResourceAvailable when no device is cached. Each image or blank-line
 * job ends in flushData, which closes the socket, so the next job reconnects while the cached
 * device is kept.
 */
package br.com.lordeno.destaxasdk.resources.gertec.tsg800;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import br.com.lordeno.destaxasdk.custom.ReceiptToImage;
import br.com.lordeno.destaxasdk.custom.Support;
import br.com.lordeno.destaxasdk.resources.exception.PrinterException;
import br.com.lordeno.destaxasdk.resources.interfaces.Printer;
import br.com.lordeno.destaxasdk.resources.utils.printer.BarCodeStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.ImageStyle;
import br.com.lordeno.destaxasdk.resources.utils.printer.TextStyle;

import com.google.zxing.BarcodeFormat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TSG800Printer extends Printer {

	/**
	 * Printable width in dots; drawImage centres narrower images within it and clips wider ones to
	 * it.
	 */
	private static final int kMAX_WIDTH = 384;
	private static final UUID BTMODULEUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private OutputStream mOutputStream;
	private BufferedInputStream mBufferedInputStream;
	private BluetoothSocket mBluetoothSocket;
	private BluetoothDevice mBluetoothDevice;

	public int getMaxWidth() {
		return kMAX_WIDTH;
	}

    @Override
    @SuppressLint("MissingPermission")
    public boolean isResourceAvailable() {
        // Cleared first so a failed scan drops any previously cached device, which makes connect
        // search again next time.
        mBluetoothDevice = null;

        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBTAdapter != null && mBTAdapter.isEnabled()) {
            Set<BluetoothDevice> mPairedDevices 	= mBTAdapter.getBondedDevices();

            for (BluetoothDevice device : mPairedDevices) {
                String mDeviceName = device.getName();

                if (mDeviceName == null)
                    continue;

                // Takes the first bonded device whose upper-cased name contains the marker, so any
                // letter case matches; devices with a null name are skipped.
                if (mDeviceName.toUpperCase().contains("BLUETOOTHPRINTER")) {
                    mBluetoothDevice = device;
                    break;
                }
            }
        }

        return mBluetoothDevice != null;
    }


    /**
     * Ends a job by pushing buffered bytes and closing the socket; mOutputStream keeps its old
     * reference, but _print sees the null socket and connect replaces the stream before the next
     * write.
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
	 * Sends raw bytes, connecting first if needed; a write failure closes and forgets the socket
	 * and surfaces as PrinterException, while the cached device is kept for the next attempt.
	 */
	private void _print(byte[] aBytes) throws PrinterException {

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

	public void print(String text) throws PrinterException {

		print(text, new TextStyle());
	}

	public void print(String aTexto, TextStyle textStyle) throws PrinterException {

		Bitmap bitmap = ReceiptToImage.convert(aTexto, textStyle.isFixedFont());

		ImageStyle imageStyle = new ImageStyle();
		imageStyle.setOffset(0);
		imageStyle.setWidth(bitmap.getWidth());
		imageStyle.setHeight(bitmap.getHeight());

		drawImage(bitmap, imageStyle);
	}

	public void printWithPagination(String aTexto, TextStyle aEstiloTexto) throws PrinterException {

		// String.split drops trailing empty strings, so blank lines at the very end of the text
		// are not printed.
		List<String> mLines = Arrays.asList(aTexto.split("\n"));

		List<List<String>> pages = ReceiptToImage.getPages(mLines, 30);

		// Each page is rendered and sent as its own image, and because drawImage closes the socket
		// when it finishes, every page opens a new connection.
		for (List<String> page : pages) {
			StringBuilder sb = new StringBuilder();

			for (String s : page) {
				sb.append(s).append("\n");
			}

			Bitmap bitmap = ReceiptToImage.convert(sb.toString(), aEstiloTexto.isFixedFont());

			ImageStyle imageStyle = new ImageStyle();
			imageStyle.setOffset(0);
			imageStyle.setWidth(bitmap.getWidth());
			imageStyle.setHeight(bitmap.getHeight());

			drawImage(bitmap, imageStyle);
		}
	}

	public void printBlankLine(int lines) throws PrinterException, IOException {
		int kBytesPerLine  = 1;
		byte[] mData   = new byte[lines * kBytesPerLine];

		for (int mLineCount = 0; mLineCount < lines; mLineCount++) {
			mData[mLineCount] = 0;
		}
		// The header announces a raster of 1 byte per row and `lines` rows, each count sent as low
		// byte then high byte; for 300 lines that is 44 and 1. The zero bytes sent next are those
		// rows, left blank.
		_print(new byte[] { 0x1D, 'v', '0', '0', (byte) (kBytesPerLine % 256), (byte) (kBytesPerLine / 256),
				(byte) (lines % 256), (byte) (lines / 256) });

		_print(mData);

		flushData();
	}

	public void advancePaper() throws PrinterException {
		try {
			// Feeds 100 blank rows; an IOException from closing the socket is only logged, while
			// PrinterException still propagates.
			printBlankLine(100);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void drawImage(Bitmap aBitmap) throws PrinterException {
		drawImage(aBitmap, new ImageStyle());
	}

	public void drawImage(Bitmap aBitmap, ImageStyle aImageStyle) throws PrinterException {
		int kMaxBufSize 		= 4096;

		int mWidth				= aBitmap.getWidth();
		int mHeight				= aBitmap.getHeight();

		// Wider bitmaps are clipped, so only their first 384 columns are read.
		if (mWidth > getMaxWidth())
			mWidth = getMaxWidth();

		// Margin and row size in bytes at 8 dots per byte; for width 200 the margin is
		// ((384-200)/2)/8 = 11 and the row is 11 + (200+7)/8 = 36 bytes.
		int mBytesMargin        = ((getMaxWidth() - mWidth) / 2) / 8;
		int mBytesPerLine	  = mBytesMargin + (mWidth + 7) / 8;

		byte[] header = new byte[] { 0x1B, 'L', 0x1D, 'v', '0', '0',
				(byte) (mBytesPerLine % 256), (byte) (mBytesPerLine / 256), 0, 0 };

		// Rows per chunk chosen so the header plus the data fit in 4096 bytes: with 36-byte rows
		// that is 4086/36 = 113 rows, so a 250-row image takes 3 chunks of 113, 113 and 24 rows.
		int mLinesPerStep = (kMaxBufSize - header.length) / mBytesPerLine;

		if (mLinesPerStep > mHeight)
			mLinesPerStep = mHeight;

		int mMaxNumberOfSteps	= mHeight / mLinesPerStep;

		if (mHeight % mLinesPerStep != 0)
			mMaxNumberOfSteps++;

		int mLineBitmap = 0;
		for (int mStepNumber = 0; mStepNumber < mMaxNumberOfSteps; mStepNumber++) {
			int nMaxLineCountStep;

			if (mStepNumber + 1 < mMaxNumberOfSteps) {
				nMaxLineCountStep = mLinesPerStep;
			} else {
				nMaxLineCountStep = mHeight - mLineBitmap;
			}

			byte[] mData	= new byte[header.length + mBytesPerLine * nMaxLineCountStep];

			for (int i = 0; i < header.length; i++) {
				mData[i] = header[i];
			}

			// The last two header bytes carry this chunk's row count, low byte then high byte.
			mData[header.length - 2] = (byte) (nMaxLineCountStep % 256);
			mData[header.length - 1] = (byte) (nMaxLineCountStep / 256);

			int mLineCount			= 0;
			int mTotalByteCount = header.length;

			while (mLineCount < nMaxLineCountStep) {
				// Zeroes the whole row, margin included, so only dark pixels set bits below.
				for (int mClearLineCount = 0; mClearLineCount < mBytesPerLine; mClearLineCount++) {
					mData[mTotalByteCount + mClearLineCount] = 0;
				}

				for (int mColumn = 0; mColumn < mWidth; mColumn++) {
					int pixel 		= aBitmap.getPixel(mColumn, mLineBitmap);
					int mAlpha 		= Color.alpha(pixel);
					int mRed 		= Color.red(pixel);
					int mGreen 		= Color.green(pixel);
					int mBlue 		= Color.blue(pixel);
					int luminance 	= 255;

					// Pixels with alpha of 127 or less count as white; the others are dark when
					// the average of red, green and blue is below 127.
					if (mAlpha > 127) {
						luminance = (mRed + mGreen + mBlue) / 3;
					}

					if (luminance < 127) {
						// Column c sets bit 128 >> (c % 8) in byte margin + c/8, with the leftmost
						// dot in the high bit; with margin 11, column 10 sets 32 in byte 12 of the
						// row.
						mData[mTotalByteCount + mBytesMargin + (mColumn / 8)] += (128 >> (mColumn % 8));
					}
				}

				mLineCount++;
				mTotalByteCount += mBytesPerLine;
				mLineBitmap++;
			}

			_print(mData);
		}

		try {
			// Closes the connection once the whole image is sent; a failure here is only logged,
			// not thrown.
			flushData();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void drawBarCode(String aText) throws PrinterException {
		drawBarCode(aText, new BarCodeStyle());
	}

	public void drawBarCode(String aText, BarCodeStyle aBarCodeStyle) throws PrinterException {

		// The type must be the name of a BarcodeFormat constant, like those returned by
		// getBarCodeTypes; any other string makes valueOf throw IllegalArgumentException.
		BarcodeFormat format = BarcodeFormat.valueOf(aBarCodeStyle.getBarCodeType());
		Bitmap mBitmapBarcode = Support.getBarcode(aText, aBarCodeStyle.getWidth(),
				aBarCodeStyle.getHeight(), format, aBarCodeStyle.getRotation());

		ImageStyle mImageStyle = new ImageStyle();
		mImageStyle.setWidth(mBitmapBarcode.getWidth());
		mImageStyle.setHeight(mBitmapBarcode.getHeight());

		drawImage(mBitmapBarcode, mImageStyle);
	}

	public ArrayList<String> getBarCodeTypes() {
		return new ArrayList<>(Arrays.asList("CODE_128", "ITF", "QR_CODE"));
	}

	public PrinterStatus getStatus() throws PrinterException {
		return PrinterStatus.ERROR;
	}

	public String getModel() throws PrinterException {
		return "TSG800 Printer";
	}

	@SuppressLint("MissingPermission")
    private void connect() throws PrinterException {

		// Repeats the caller's check, so connect does nothing while a connected socket exists.
		if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
			// A device is looked up only when none is cached; if none is found, the print fails.
			if (mBluetoothDevice == null ) {
				if (!isResourceAvailable()) {
					throw new PrinterException("Bluetooth Error: no paired printer");
				}
			}

			try {
				// A new socket is created for each connection because flushData and the error
				// paths null the old one.
				mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(BTMODULEUUID);
			} catch (IOException e) {
				mBluetoothSocket = null;
				throw new PrinterException("Bluetooth Error: " + e);
			}

			if (mBluetoothSocket != null) {
				try {
					// A failed connect closes and drops the half-open socket so the next call
					// starts fresh; the device stays cached, so no rescan happens.
					mBluetoothSocket.connect();

					mOutputStream 			= mBluetoothSocket.getOutputStream();
					mBufferedInputStream 	= new BufferedInputStream(mBluetoothSocket.getInputStream());

				} catch (IOException e) {
					try {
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
