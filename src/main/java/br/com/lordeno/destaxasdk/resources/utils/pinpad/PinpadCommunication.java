package br.com.lordeno.destaxasdk.resources.utils.pinpad;

import java.io.IOException;

/**
 * Byte-level pinpad link: sending with a flag, polling pending input and reading into a caller's
 * buffer, each able to throw IOException.
 */
public interface PinpadCommunication {
     void send(byte[] data, boolean canal) throws IOException;
     int available() throws IOException;
     int receive(byte[] d) throws IOException;
}
