/*
 * Unchecked activation error that uses a fixed default message or one given by the caller.
 */
package br.com.lordeno.destaxasdk.resources.activation.exceptions;

public class ActivationGenericException extends RuntimeException {

    public ActivationGenericException() {
        super("OCORREU UM PROBLEMA NA ATIVACAO");
    }

    public ActivationGenericException(String message) {
        super(message);
    }

}
