// Stand-in for the P2 Pro's pinpad library (not ours): the host's callbacks for messages, PIN prompts, menus and contactless LEDs.
package br.com.setis.sunmi.bibliotecapinpad;

import br.com.setis.sunmi.bibliotecapinpad.definicoes.LedsContactless;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.Menu;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.setis.sunmi.bibliotecapinpad.definicoes.TipoNotificacao;

public interface InterfaceUsuarioPinpad
{
    void mensagemNotificacao(String aMensagem, TipoNotificacao aTipo);

    void notificacaoCapturaPin(NotificacaoCapturaPin aNotificacao);

    /** Blocks until the host reports the pick through the menu's callback. */
    void menu(Menu aMenu);

    void ledsProcessamentoContactless(LedsContactless aLeds);
}
