/*
 * Holds one client TLS connection to a payment host and splits it into a writer side and a
 * background reader. The constructor chooses trust by host name. Hosts from isTLS use the
 * platform's default trust store with host-name checking, and every other host uses a TLSv1.2
 * context that trusts only the certificate bundled as a raw resource. run is meant for its own
 * thread: it drains the socket into a list of byte chunks, and the caller polls available and read
 * and sends with writeAndFlush. finishIO closes the socket, which makes the pending read fail and
 * ends run.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.utils.SDKLogs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class LordenoSDKSocketIO implements Runnable {
    //region Socket vars
    private final SSLSocket                   mSocket;
    private final OutputStream                mOutputStream;
    private final BufferedInputStream         mBufferedInputStream;
    /**
     * Each entry is one raw chunk as it arrived from a single socket read, not a framed message.
     * Every access synchronizes on the list itself because run appends from another thread.
     */
    private final List<byte[]>                mBufferRecepcao = new ArrayList<byte[]>();
    //endregion

    public static boolean isTLS(String as_host_name) {
        // A null host counts as non-TLS and therefore takes the bundled-certificate path.
        if (as_host_name == null)
            return false;

        // The listed names must match exactly, case included, but the "-TLS" test upper-cases the
        // host first, so "api-tls.host" also qualifies.
        return as_host_name.equals("primary.gateway.example")
                || as_host_name.equals("secondary.gateway.example")
                || as_host_name.equals("tertiary.gateway.example")
                || as_host_name.equals("staging.gateway.example")
                || as_host_name.equals("partner.gateway.example")
                || as_host_name.toUpperCase().contains("-TLS");
    }

    LordenoSDKSocketIO(Context aContext, String as_host_name, int an_port) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // 15.5 s limits only the TCP connect; reads use the separate 120 s timeout set on the
        // socket.
        final int SO_TIMEOUT = 15500;

        if (isTLS(as_host_name)) {
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            mSocket = (SSLSocket) sslSocketFactory.createSocket();
            // Checks that the server's certificate names this host during the handshake.
            SSLParameters mSSLParameters = mSocket.getSSLParameters();
            mSSLParameters.setEndpointIdentificationAlgorithm("HTTPS");
            mSocket.setSSLParameters(mSSLParameters);
            mSocket.setKeepAlive(true);
            mSocket.setTrafficClass(8);
            mSocket.setTcpNoDelay(true);
            mSocket.setReuseAddress(true);
            // Linger on with zero seconds makes close reset the connection at once instead of
            // waiting for unsent data.
            mSocket.setSoLinger(true, 0);
            mSocket.setUseClientMode(true);
            // A read blocked for more than 120 s throws SocketTimeoutException, an IOException,
            // which stops the run loop.
            mSocket.setSoTimeout(120000);
            mSocket.connect(new InetSocketAddress(as_host_name, an_port), SO_TIMEOUT);
            // Handshaking here makes certificate or protocol failures throw from the constructor;
            // the other branch does not call it, so its handshake happens on the first read or
            // write.
            mSocket.startHandshake();

            SDKLogs.trace(String.format(Locale.getDefault(), "Socket %s connected (TLS) with timeout: %d", (mSocket.isConnected() ? "is" : "IS NOT"), SO_TIMEOUT));

        } else {
            // Confia apenas no certificado embarcado nos recursos do app
            CertificateFactory mCertificateFactory;
            Certificate mCertificate;
            mCertificateFactory = CertificateFactory.getInstance("X.509");
            InputStream mCaInputStream = new BufferedInputStream(aContext.getResources().openRawResource(R.raw.vspague));
            mCertificate = mCertificateFactory.generateCertificate(mCaInputStream);
            mCaInputStream.close();

            String mKeyStoreType = KeyStore.getDefaultType();
            KeyStore mKeyStore = KeyStore.getInstance(mKeyStoreType);
            // A KeyStore must be loaded before use, and loading with null creates an empty store
            // that then holds only the single "ca" entry.
            mKeyStore.load(null, null);
            mKeyStore.setCertificateEntry("ca", mCertificate);

            String mTMFAlgoritmo = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory mTrustManagerFactory = TrustManagerFactory.getInstance(mTMFAlgoritmo);
            mTrustManagerFactory.init(mKeyStore);

            SSLContext mSSLContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered; the null SecureRandom
            // selects the default source.
            mSSLContext.init(null, mTrustManagerFactory.getTrustManagers(), null);

            mSocket = (SSLSocket) mSSLContext.getSocketFactory().createSocket();
            mSocket.setKeepAlive(true);
            mSocket.setTrafficClass(8);
            mSocket.setTcpNoDelay(true);
            mSocket.setReuseAddress(true);
            mSocket.setSoLinger(true, 0);
            mSocket.setSoTimeout(120000);
            mSocket.setUseClientMode(true);
            mSocket.connect(new InetSocketAddress(as_host_name, an_port), SO_TIMEOUT);

            Log.d("Mobile SDK", String.format(Locale.getDefault(), "Socket %s connected (SSL) with timeout: %d", (mSocket.isConnected() ? "is" : "IS NOT"), SO_TIMEOUT));
        }

        // Criando o outputStream e o inputStream
        mOutputStream = mSocket.getOutputStream();
        // Streams are taken only after connect, since an unconnected socket cannot supply them.
        mBufferedInputStream = new BufferedInputStream(mSocket.getInputStream());
    }

    //region Write/Read methods
    protected void writeAndFlush(byte[] as_buffer_write) throws IOException {
        // Flushing after every write sends each message immediately.
        mOutputStream.write(as_buffer_write);
        mOutputStream.flush();
    }

    protected void finishIO() {
        // Se o socket não estiver nulo e não estiver fechado, fecha o socket
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e("Mobile SDK", String.format("Error closing socket, reason => %s", e.getMessage()), e);
            }
        }
    }

    public void run() {

        final byte[] mBufferSocket = new byte[LordenoSDKConst.TAMANHO_BUFFER];
        int mTamanhoLido;

        Log.d("Mobile SDK", "SocketIO read started");

        while (true) {
            try {
                // Reads up to TAMANHO_BUFFER bytes; it blocks until data, end of stream (-1) or an
                // IOException, and the last two both end the loop.
                mTamanhoLido = mBufferedInputStream.read(mBufferSocket, 0, mBufferSocket.length);
            }
            catch (IOException e) {
                Log.d("Mobile SDK", "SocketIO exception => " + e.getMessage());
                break;
            }

            if (mTamanhoLido < 0)
                break;

            if (mTamanhoLido > 0) {
                synchronized (mBufferRecepcao) {
                    // The copy is required because mBufferSocket is reused on the next read; a
                    // 10-byte read adds a new 10-byte array.
                    mBufferRecepcao.add(Arrays.copyOfRange(mBufferSocket, 0, mTamanhoLido));
                }
            }
        }

        Log.d("Mobile SDK", "SocketIO read terminated");
    }

    /**
     * Counts queued chunks, not bytes.
     */
    protected int available() {
        synchronized (mBufferRecepcao) {
            return mBufferRecepcao.size();
        }
    }

    /**
     * Takes the oldest chunk. available must be above zero first, or remove(0) throws
     * IndexOutOfBoundsException. as_buffer_read must hold the whole chunk, up to TAMANHO_BUFFER
     * bytes, or arraycopy throws. The return value is the chunk length.
     */
    protected int read(byte[] as_buffer_read) {
        int mTamanhoLido;
        byte[] b;

        synchronized (mBufferRecepcao) {
            b = mBufferRecepcao.remove(0);
            mTamanhoLido = b.length;
            System.arraycopy(b, 0, as_buffer_read, 0, mTamanhoLido);
        }
        return mTamanhoLido;
    }
    //endregion

}
