/*
 * Holds the activation service's error body as Gson fills it: an outer object with one nested
 * ErrorDetail, with toString forms for logs.
 */
package br.com.lordeno.destaxasdk.resources.activation.dto;

/**
 * Error body of the activation service, read by Gson: {"error":{"message":"...","tag":"..."}}.
 * message is the text for the operator, tag names the kind of refusal.
 */
public class GenericErrorResponse
{
    /**
     * Null when the body has no error key; toString then prints {error=null}.
     */
    private ErrorDetail error;

    public ErrorDetail getError()
    {
        return error;
    }

    public void setError(ErrorDetail error)
    {
        this.error = error;
    }

    @Override
    public String toString()
    {
        return "{error=" + error + '}';
    }

    public static class ErrorDetail
    {
        /**
         * Either string stays null when its key is missing, and prints as null in toString.
         */
        private String message;
        private String tag;

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public String getTag()
        {
            return tag;
        }

        public void setTag(String tag)
        {
            this.tag = tag;
        }

        @Override
        public String toString()
        {
            return "{message='" + message + "', tag='" + tag + "'}";
        }
    }
}
