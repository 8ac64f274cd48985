/*
 * Unchecked exception with a single constructor and a fixed activation-failure message.
 */
package br.com.lordeno.destaxasdk.resources.activation.exceptions;

public class NoSubscriptionException extends RuntimeException {

    public NoSubscriptionException() {
        super("OCORREU UM PROBLEMA NA ATIVACAO, NENHUMA ASSINATURA ENCONTRADA.");
    }

}
