package br.com.lordeno.destaxasdk;

/**
 * Interface para troca de mensagens entre a SDK e o software de integração
 */
public interface LordenoSDKDebugListener
{
    /**
     * Método chamado durante o processo de debug da SDK e utilizada para enviar ao software de
     * automação dados que não fazem parte do fluxo normal da transação e podem ser úteis em caso de
     * uma necessidade de diagnosticar problemas que possam estar ocorrendo durante o processo em
     * produção
     * @param message para enviar ao integrador
     */
    void onDebug(String message);
}
