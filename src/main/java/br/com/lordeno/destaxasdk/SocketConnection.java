/*
 * Opens a TLS client socket to a host and port, and reads from it on a separate thread into a
 * queue of byte chunks. The constructor picks one of two setups. Hosts accepted by isTrustedHost
 * get the default socket factory plus an explicit hostname check. Any other host gets a TLSv1.2
 * context that trusts only the certificate bundled as a raw resource. The expected order is:
 * construct, start run on its own thread, and write requests. The reader then polls
 * getPendingCount and takeBuffer, which share the buffers lock with run. Calling close makes the
 * blocked read fail, which ends run.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SocketConnection implements Runnable {

    /**
     * Assigned in either constructor branch. close checks it for null.
     */
    public SSLSocket socket = null;

    public final OutputStream output;
    public final BufferedInputStream input;

    /**
     * FIFO of chunks, one per successful read. Every access synchronizes on the list itself.
     */
    public final ArrayList<byte[]> buffers = new ArrayList<>();

    /**
     * Matches three fixed names exactly, or any host whose upper-case form contains "-TLS", e.g.
     * "abc-tls.example". A null host throws NullPointerException.
     */
    public static boolean isTrustedHost(String host) {
        return host.equals("app-prod.lordeno.cloud")     ||
               host.equals("app-prod-2.lordeno.cloud")   ||
               host.equals("app-partner.lordeno.cloud")  ||
               host.toUpperCase().contains("-TLS");
    }

    public SocketConnection (Context context, String host, int port) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        if (isTrustedHost(host)) {

            // This overload connects at once, so the options below apply to an already open
            // connection. The five-second timeout bounds reads during the handshake.
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
            socket.setKeepAlive(true);
            socket.setTrafficClass(0x08);           // IPTOS_THROUGHPUT
            socket.setTcpNoDelay(true);
            socket.setReuseAddress(true);
            // Linger enabled with zero seconds makes close reset the connection at once,
            // discarding unsent data.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(5000);
            socket.setUseClientMode(true);
            // The handshake is forced here so the session exists for the hostname check that
            // follows.
            socket.startHandshake();

            // The default verifier compares host with the names in the peer certificate. On a
            // mismatch the socket is closed and the exception leaves the constructor, so no object
            // is created.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host);
            }

            Log.d("Mobile SDK", String.format("Socket %s connected (TLS)", socket.isConnected() ? "is" : "IS NOT"));

        } else {

            // Trust only the CA bundled as a raw resource
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate becomes the only entry in a fresh in-memory key store, and that
            // store feeds the trust manager.
            InputStream iscert = new BufferedInputStream(context.getResources().openRawResource(R.raw.vspague));
            Certificate ca = cf.generateCertificate(iscert);
            iscert.close();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store. setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext sSLContext = SSLContext.getInstance("TLSv1.2");
            // No key managers are given, so no client certificate is presented.
            sSLContext.init(null, tmf.getTrustManagers(), null);

            // Created unconnected so that all options are in place before connect. Connect has no
            // timeout argument and blocks until it succeeds or fails. The handshake then happens
            // on first I/O.
            socket = (SSLSocket) sSLContext.getSocketFactory().createSocket();

            socket.setKeepAlive(true);
            socket.setTrafficClass(0x08);           // IPTOS_THROUGHPUT
            socket.setTcpNoDelay(true);
            socket.setReuseAddress(true);
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(5000);
            socket.setUseClientMode(true);

            InetSocketAddress socketAddress = new InetSocketAddress(host, port);

            socket.connect(socketAddress);

            Log.d("Mobile SDK", String.format("Socket %s connected (SSL)", socket.isConnected() ? "is" : "IS NOT"));

        }

        // The one-second read timeout makes run's read return regularly. Those timeouts are
        // ignored, and the loop reads again.
        socket.setSoTimeout(1000);

        output = socket.getOutputStream();
        input  = new BufferedInputStream(socket.getInputStream());

    }

    /**
     * Flushes on every call. IOException goes to the caller.
     */
    public final void write(final byte[] data) throws IOException {
        output.write(data);
        output.flush();
    }

    public final void checkConnection() {
        socket.isConnected();
    }

    /**
     * Closing makes a read blocked in run throw IOException, which ends the reader loop. Errors
     * from close are only printed.
     */
    public final void close() {
        if (socket != null && socket.isClosed() == false) {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void run() {

        // Chunk boundaries follow individual reads, not protocol messages. One message may span
        // several entries, and one entry may hold several messages.
        final byte []buffer = new byte[LordenoSDKConst.TAMANHO_BUFFER];

        int byteCount;

        Log.d("Mobile SDK", "SocketIO read started");

        while (true) {

            try {

                byteCount = input.read(buffer, 0, buffer.length);

                // A return of -1 means the peer closed the stream. The loop ends, and no more
                // chunks are added.
                if (byteCount < 0)
                    break;

                if (byteCount > 0) {
                    synchronized (buffers) {
                        // Copying is required because buffer is overwritten by the next read.
                        buffers.add(Arrays.copyOfRange(buffer, 0, byteCount));
                    }
                }

            } catch (SocketTimeoutException ex) {
            } catch (IOException ex) {
                Log.d("Mobile SDK", "SocketIO exception => " + ex.getMessage());
                break;
            }

        }

        Log.d("Mobile SDK", "SocketIO read terminated");

    }

    public final int getPendingCount() {
        int len;
        synchronized (buffers) {
            len = buffers.size();
        }
        return len;
    }

    /**
     * Removes the oldest chunk and returns its length. The caller must first see getPendingCount
     * above zero, because remove(0) on an empty list throws IndexOutOfBoundsException.
     * bufferTarget must hold at least TAMANHO_BUFFER bytes, or arraycopy can throw.
     */
    public final int takeBuffer(byte[] bufferTarget) {
        int bufferOut;
        synchronized (buffers) {
            byte[] bufferSource = buffers.remove(0);
            bufferOut = bufferSource.length;
            System.arraycopy(bufferSource, 0, bufferTarget, 0, bufferOut);
        }
        return bufferOut;
    }

}
