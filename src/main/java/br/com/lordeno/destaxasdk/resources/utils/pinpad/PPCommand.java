/*
 * Holds a command's raw bytes together with the PPCommandRunner given for it.
 */
package br.com.lordeno.destaxasdk.resources.utils.pinpad;

public class PPCommand {
    public byte[] mComando;
    PPCommandRunner mProcessador;

    public PPCommand(byte[] aComando, PPCommandRunner aProcessador) {
        mComando = aComando;
        mProcessador = aProcessador;
    }
}
