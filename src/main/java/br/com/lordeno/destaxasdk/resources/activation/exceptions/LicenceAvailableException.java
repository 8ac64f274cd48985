/*
 * Unchecked exception that takes the same default activation message as
 * ActivationGenericException, or a custom one.
 */
package br.com.lordeno.destaxasdk.resources.activation.exceptions;

public class LicenceAvailableException extends RuntimeException {

    public LicenceAvailableException() {
        super("OCORREU UM PROBLEMA NA ATIVACAO");
    }

    public LicenceAvailableException(String message) {
        super(message);
    }

}
