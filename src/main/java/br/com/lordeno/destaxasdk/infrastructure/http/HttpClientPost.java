package br.com.lordeno.destaxasdk.infrastructure.http;

import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpRequest;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpResponse;

/**
 * Contract for POST calls. The request body type P and the response type R are independent of each
 * other.
 */
public abstract class HttpClientPost {

    /**
     * Método genérico para requisições do tipo POST.
     *
     * Atenção: Estamos considerando que o retorno só ocorre quando o Status HTTP é 201.
     *
     * @param request request
     * @param responseType responseType
     * @param <P> P
     * @param <R> R
     * @return HttpResponse
     */
    public abstract <P, R> HttpResponse<R> post(
            HttpRequest<P> request, Class<R> responseType);

}
