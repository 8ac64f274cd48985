/*
 * Immutable result of an HTTP call, assembled through the nested Builder that the clients fill
 * with the status and the mapped body.
 */
package br.com.lordeno.destaxasdk.infrastructure.http.commons;

/**
 * A successful HTTP reply: its status and its body mapped to T.
 */
public class HttpResponse<T>
{
    private final int httpStatus;
    private final T body;

    private HttpResponse(Builder<T> builder)
    {
        this.httpStatus = builder.httpStatus;
        this.body = builder.body;
    }

    public int getHttpStatus()
    {
        return httpStatus;
    }

    public T getBody()
    {
        return body;
    }

    public static class Builder<T>
    {
        /**
         * Stays 0 when httpStatus is never called, just as the body stays null.
         */
        private int httpStatus;
        private T body;

        public Builder<T> httpStatus(int httpStatus)
        {
            this.httpStatus = httpStatus;
            return this;
        }

        public Builder<T> body(T body)
        {
            this.body = body;
            return this;
        }

        public HttpResponse<T> build()
        {
            return new HttpResponse<>(this);
        }
    }
}
