package br.com.lordeno.destaxasdk;

/**
 * Interface para troca de mensagens entre a SDK e o software de integração
 */
public interface LordenoSDKPrinterListener
{
	/**
	 * Método utilizado para avisar ao integrador que ocorreu alguma situação de erro que não está
	 * vinculado a uma transação e portanto não será retornado pelos métodos do protocolo de
	 * transaçao. Este tipo de erro ocorre somente durante a fase de impressão.
	 * @param message do erro
	 */
	void onPrinterError(String message);
}
