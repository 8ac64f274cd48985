package br.com.lordeno.destaxasdk;

import java.util.List;

/**
 * Interface para troca de mensagens entre a SDK e o software de integração
 */
public interface LordenoSDKPinpadVirtualListener
{
	/**
	 * Método utilizado para solicitar ao software a exibição ou ocultação do pinpad virtual que
	 * deve ser exibido na tela do aparelho
	 *
	 * @param show se deve exibir o pinpad
	 */
	void onShowPinpad(boolean show);

	/**
	 * Método utilizado para informar ao software que mensagens devem ser exibidas no pinpad
	 *
	 * @param messages do pinpad
	 */
	void onDisplayPinpadMessage(List<String> messages);

	/**
	 * Método utilizado para solicitar ao software que troque o teclado do pinpad para modo digitação
	 */
	void onSetKeyboard();

	/**
	 * Método utilizado para solicitar ao software que seja fechado o pinpad quando um cartão por
	 * aproximação (contactless) for detectado
	 */
	void onNFCDetected();

	/**
	 * Método utilizado para informar ao software que o usuario realizou alguma interacao com o
	 * pinpad
	 */
	void onPinpadKeyClick();
}
