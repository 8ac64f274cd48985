/*
 * Builds the consult and confirm requests against a base URL read from a system property, sends
 * them through the injected GET and POST clients, and returns the mapped body. Any
 * RuntimeException from a client goes through toActivationException, which uses its tag to turn
 * the client's refusal into one of the four activation exceptions. A null response or body becomes
 * ActivationGenericException, so a refusal reaches the caller as one of those four exceptions.
 */
package br.com.lordeno.destaxasdk.resources.activation.repository;

import br.com.lordeno.destaxasdk.infrastructure.http.HttpClientGet;
import br.com.lordeno.destaxasdk.infrastructure.http.HttpClientPost;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpRequest;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpResponse;
import br.com.lordeno.destaxasdk.resources.activation.dto.ActivateConsultResponse;
import br.com.lordeno.destaxasdk.resources.activation.dto.ActivateRequest;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.ActivationGenericException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.LicenceAvailableException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.NoLicenceDriverException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.NoSubscriptionException;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the activation (licence) service. Every refusal comes out as one of the four activation
 * exceptions: the clients throw a RuntimeException whose message is the server's error.message
 * (upper-cased) and whose cause's message is its error.tag, and the tag picks the exception. An
 * HTTP status alone picks nothing: the clients pass on only the message and the tag.
 */
public class ActivationRepository
{
    /**
     * Java system property holding the base URL of the activation service, read on every call.
     */
    public static final String URL_PROPERTY = "br.com.lordeno.destaxasdk.activation.url";
    /**
     * Used when the property is unset; getBaseUrl trims it and drops trailing slashes before use.
     */
    public static final String DEFAULT_URL = "https://activation.payments.example";

    public static final String CONSULT_PATH = "/activation/consult";
    /**
     * Both paths are appended to a base with no trailing slash, so the joined URL has exactly one
     * slash before the path.
     */
    public static final String CONFIRM_PATH = "/activation/confirm";

    // error.tag values and the exception each one maps to; any other tag gives
    // ActivationGenericException with the server's message.
    public static final String TAG_NO_SUBSCRIPTION = "NO_SUBSCRIPTION";
    public static final String TAG_NO_LICENCE_DRIVER = "NO_LICENCE_DRIVER";
    public static final String TAG_LICENCE_AVAILABLE = "LICENCE_AVAILABLE";

    private final HttpClientGet httpClientGet;
    private final HttpClientPost httpClientPost;

    public ActivationRepository(HttpClientGet httpClientGet, HttpClientPost httpClientPost)
    {
        this.httpClientGet = httpClientGet;
        this.httpClientPost = httpClientPost;
    }

    /**
     * GET {base}/activation/consult?identifier=..&subscription_code=..: the company that owns the
     * subscription and the processing types it holds licences for.
     */
    public ActivateConsultResponse consult(String document, String subscriptionCode)
    {
        // A null document or subscription code is put in the map as is; how a null value is sent
        // depends on the GET client.
        Map<String, String> params = new HashMap<>();
        params.put("identifier", document);
        params.put("subscription_code", subscriptionCode);

        HttpRequest<Void> request = new HttpRequest.Builder<Void>()
                .url(getBaseUrl() + CONSULT_PATH)
                .params(params)
                .build();

        HttpResponse<ActivateConsultResponse> response;
        try
        {
            response = httpClientGet.get(request, ActivateConsultResponse.class);
        }
        catch (RuntimeException e)
        {
            // The client's exception is replaced rather than rethrown; toActivationException
            // chooses the new type.
            throw toActivationException(e);
        }
        // null: no answer (I/O failure) or a status the client does not take.
        if (response == null || response.getBody() == null) throw new ActivationGenericException();
        // The body is returned without checking its fields; ActivationService tests
        // getProcessing_types itself.
        return response.getBody();
    }

    /**
     * POST {base}/activation/confirm with the request as JSON; a 201 answer carries the terminal
     * data ("estabelecimento", "loja", "terminal").
     */
    public JsonObject confirm(ActivateRequest activateRequest)
    {
        // No query parameters: the request travels only as the POST body.
        HttpRequest<ActivateRequest> request = new HttpRequest.Builder<ActivateRequest>()
                .url(getBaseUrl() + CONFIRM_PATH)
                .body(activateRequest)
                .build();

        HttpResponse<JsonObject> response;
        try
        {
            response = httpClientPost.post(request, JsonObject.class);
        }
        catch (RuntimeException e)
        {
            throw toActivationException(e);
        }
        // Same rule as consult: no response or an empty body is a generic refusal. The JsonObject
        // is returned as received, and ActivationService reads its fields.
        if (response == null || response.getBody() == null) throw new ActivationGenericException();
        return response.getBody();
    }

    private static String getBaseUrl()
    {
        // Read on every call, so changing the property takes effect on the next request. For
        // example, a value with surrounding spaces and two trailing slashes, such as " base// ",
        // becomes "base".
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL).trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    // Only the clients' own refusal (a plain RuntimeException with the tag as its cause) carries a
    // server message; anything else (an unreadable error body, a missing field) is a generic
    // failure with the fixed message. The two exceptions with a fixed message keep the server's
    // refusal as their cause, so its message is still there to show.
    private static RuntimeException toActivationException(RuntimeException e)
    {
        // The exact-class test rejects every subclass of RuntimeException, so an exception that is
        // already mapped, or of any other kind, becomes a generic failure; so does a plain one
        // without a cause or a message.
        if (e.getClass() != RuntimeException.class || e.getCause() == null || e.getMessage() == null)
            return new ActivationGenericException();

        String tag = e.getCause().getMessage();
        // Example: a RuntimeException with message "NO PLAN" and a cause whose message is
        // "NO_SUBSCRIPTION" becomes a NoSubscriptionException whose cause is that
        // RuntimeException. initCause returns Throwable, hence the cast.
        if (TAG_NO_SUBSCRIPTION.equals(tag)) return (RuntimeException) new NoSubscriptionException().initCause(e);
        if (TAG_NO_LICENCE_DRIVER.equals(tag)) return (RuntimeException) new NoLicenceDriverException().initCause(e);
        // This one takes the server's message as its own, with no cause.
        if (TAG_LICENCE_AVAILABLE.equals(tag)) return new LicenceAvailableException(e.getMessage());
        // An unknown or null tag keeps the server's message in a generic exception.
        return new ActivationGenericException(e.getMessage());
    }
}
