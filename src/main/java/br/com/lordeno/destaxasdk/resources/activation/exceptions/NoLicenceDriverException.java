/*
 * Unchecked exception whose only constructor sets a fixed message.
 */
package br.com.lordeno.destaxasdk.resources.activation.exceptions;

public class NoLicenceDriverException extends RuntimeException {

    public NoLicenceDriverException() {
        super("NENHUMA LICENCA DISPONIVEL PARA O TIPO DRIVER");
    }

}
