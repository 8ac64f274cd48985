/*
 * Immutable carrier of one HTTP call, built only through its nested Builder. Each setter stores
 * its value and returns the builder, and build() copies the four fields into a new request. The
 * type parameter ties the body to the client call, so a GET uses Void and leaves the body null.
 */
package br.com.lordeno.destaxasdk.infrastructure.http.commons;

import java.util.Map;

/**
 * One HTTP call as the clients send it: the URL, the query parameters and headers (key -> value,
 * unencoded; either may be null) and the body of type T (Void for a GET).
 */
public class HttpRequest<T>
{
    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final T body;

    /**
     * Private: a request exists only through Builder.build().
     */
    private HttpRequest(Builder<T> builder)
    {
        this.url = builder.url;
        // The maps are kept by reference, not copied, so later changes to the caller's map show
        // through getParams and getHeaders.
        this.params = builder.params;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public String getUrl()
    {
        return url;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public T getBody()
    {
        return body;
    }

    public static class Builder<T>
    {
        private String url;
        private Map<String, String> params;
        private Map<String, String> headers;
        private T body;

        public Builder<T> url(String url)
        {
            this.url = url;
            return this;
        }

        public Builder<T> params(Map<String, String> params)
        {
            this.params = params;
            return this;
        }

        public Builder<T> headers(Map<String, String> headers)
        {
            this.headers = headers;
            return this;
        }

        public Builder<T> body(T body)
        {
            this.body = body;
            return this;
        }

        /**
         * Anything not set stays null. The builder can build again, and requests built from it
         * share the same map objects.
         */
        public HttpRequest<T> build()
        {
            return new HttpRequest<>(this);
        }
    }
}
