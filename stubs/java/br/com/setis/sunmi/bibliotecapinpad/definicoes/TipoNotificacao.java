// Stand-in for the P2 Pro's pinpad library (not ours): kind of a message the pinpad asks the host to show.
package br.com.setis.sunmi.bibliotecapinpad.definicoes;

public enum TipoNotificacao
{
    /** Text sent by a display command (CLO ...). */
    MENSAGEM,
    /** Text the pinpad shows on its own while it processes (card request, application chosen). */
    PROCESSAMENTO
}
