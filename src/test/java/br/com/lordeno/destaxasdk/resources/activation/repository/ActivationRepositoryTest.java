/*
 * Runs ActivationRepository against a local JDK HttpServer whose address is passed through the
 * URL_PROPERTY system property, so consult and confirm really go over HTTP. Each test starts a
 * server that answers every path with one status and body. It then checks the exact class of the
 * exception thrown and its message. tearDown stops the server and clears the property, and tests
 * that need several servers call it between them. The last test calls the default GET and POST
 * clients directly on success answers.
 */
package br.com.lordeno.destaxasdk.resources.activation.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import br.com.lordeno.destaxasdk.infrastructure.http.client.HttpClientGetDefault;
import br.com.lordeno.destaxasdk.infrastructure.http.client.HttpClientPostDefault;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpRequest;
import br.com.lordeno.destaxasdk.resources.activation.dto.ActivateRequest;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.ActivationGenericException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.LicenceAvailableException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.NoLicenceDriverException;
import br.com.lordeno.destaxasdk.resources.activation.exceptions.NoSubscriptionException;

/**
 * How the repository, over the default HTTP clients, turns each refusal into its exception.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationRepositoryTest
{
    private HttpServer server;
    /**
     * Created before serve() sets URL_PROPERTY, so these tests rely on the URL being read when
     * each request is made.
     */
    private final ActivationRepository repository =
            new ActivationRepository(new HttpClientGetDefault(), new HttpClientPostDefault());

    @After
    public void tearDown()
    {
        // Guarded for tests that never started a server.
        if (server != null) server.stop(0);
        // Cleared so that a later test never inherits the URL of a stopped server.
        System.clearProperty(ActivationRepository.URL_PROPERTY);
    }

    // A server answering every request with this status and body.
    private void serve(int status, String body) throws Exception
    {
        // Port 0 lets the system pick a free loopback port; the actual port is read back below to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, and it must be sent before
            // the body is written.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        System.setProperty(ActivationRepository.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static String error(String message, String tag)
    {
        // Gives, for example, {"error":{"message":"sem driver","tag":"NO_LICENCE_DRIVER"}}. The
        // values are pasted in unescaped, so they must contain no quotes.
        return "{\"error\":{\"message\":\"" + message + "\",\"tag\":\"" + tag + "\"}}";
    }

    private RuntimeException consultFailure()
    {
        try
        {
            // Any RuntimeException is caught and returned so the test can compare its exact class.
            // A normal return reaches the AssertionError below, which is an Error and so escapes
            // the catch.
            repository.consult("12.345.678/0001-95", "ASS-1");
        }
        catch (RuntimeException e)
        {
            return e;
        }
        throw new AssertionError("consult did not fail");
    }

    @Test
    public void eachRefusalTagGivesItsException() throws Exception
    {
        serve(404, error("sem assinatura", "NO_SUBSCRIPTION"));
        assertEquals(NoSubscriptionException.class, consultFailure().getClass());
        tearDown();

        serve(403, error("sem driver", "NO_LICENCE_DRIVER"));
        assertEquals(NoLicenceDriverException.class, consultFailure().getClass());
        tearDown();

        // Same 403 status as the case above but a different tag gives a different exception, so
        // the tag decides. The message is the server's, upper-cased.
        serve(403, error("licencas esgotadas", "LICENCE_AVAILABLE"));
        RuntimeException e = consultFailure();
        assertEquals(LicenceAvailableException.class, e.getClass());
        assertEquals("LICENCAS ESGOTADAS", e.getMessage());
        tearDown();

        // An unknown tag falls back to the generic exception, which still carries the server's
        // message upper-cased.
        serve(500, error("falha interna", "OTHER"));
        e = consultFailure();
        assertEquals(ActivationGenericException.class, e.getClass());
        assertEquals("FALHA INTERNA", e.getMessage());
    }

    @Test
    public void confirmRefusalIsMappedLikeTheConsult() throws Exception
    {
        // A status the consult cases don't use; the tag alone still selects
        // LicenceAvailableException.
        serve(409, error("ja ativado", "LICENCE_AVAILABLE"));
        try
        {
            repository.confirm(new ActivateRequest());
            fail("confirm accepted");
        }
        catch (LicenceAvailableException e)
        {
            assertEquals("JA ATIVADO", e.getMessage());
        }
    }

    @Test
    public void anUnreadableAnswerOrNoServerIsAGenericFailure() throws Exception
    {
        // A body that is not JSON must give the generic exception, not a parse error.
        serve(502, "<html>bad gateway</html>");
        assertEquals(ActivationGenericException.class, consultFailure().getClass());
        tearDown();

        int port;
        // The socket is bound only to learn a free port and is closed at once, so nothing listens
        // there when consult connects.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        System.setProperty(ActivationRepository.URL_PROPERTY, "http://127.0.0.1:" + port);
        RuntimeException e = consultFailure();
        assertEquals(ActivationGenericException.class, e.getClass());
        // With no answer at all, the exception keeps its default message instead of one from a
        // server.
        assertEquals(new ActivationGenericException().getMessage(), e.getMessage());
    }

    @Test
    public void theClientsReadTheBodyOfASuccessfulAnswer() throws Exception
    {
        String url = "http://127.0.0.1:";
        serve(200, "{\"ok\":\"get\"}");
        // A GET request carries no body, hence Void. The response body is parsed into the class
        // passed in, here JsonObject.
        HttpRequest<Void> get = new HttpRequest.Builder<Void>().url(url + server.getAddress().getPort() + "/").build();
        assertEquals("get", new HttpClientGetDefault().get(get, JsonObject.class).getBody().get("ok").getAsString());
        tearDown();

        serve(201, "{\"ok\":\"post\"}");
        // 201 also counts as success for the POST client, whose body here is the string "{}".
        HttpRequest<String> post = new HttpRequest.Builder<String>().url(url + server.getAddress().getPort() + "/").body("{}").build();
        assertEquals("post", new HttpClientPostDefault().post(post, JsonObject.class).getBody().get("ok").getAsString());
    }
}
