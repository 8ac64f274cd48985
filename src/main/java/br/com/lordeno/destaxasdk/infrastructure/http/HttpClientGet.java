package br.com.lordeno.destaxasdk.infrastructure.http;

import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpRequest;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpResponse;

/**
 * Contract for GET calls. Implementations receive a request that carries no body (Void) and map
 * the response to the responseType class.
 */
public abstract class HttpClientGet {

    /**
     * Realiza uma requisicao para um endpoint. No que concerne os dados do cabecalho HTTP, caso
     * haja dado(s) segue o formato "chave -> valor". O mesmo formato se estende para os parametros
     * da requisicao. O retorno sera mapeado para uma classe especifica informada pelo parametro responseType.
     *
     * @param httpRequest httpRequest
     * @param responseType responseType
     * @param <T> T
     * @return retorno da requisicao
     */
    public abstract <T> HttpResponse<T> get(
            HttpRequest<Void> httpRequest, Class<T> responseType);

}
