// Stand-in for the licence server (the activation service), which always refuses: every request
// gets an HTTP error status and the error body {"error":{"message":...,"tag":...}}.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 that answers every request with 403, tag LICENCE_AVAILABLE and a
 * message naming the document (identifier) and subscription (subscription_code) it received, from
 * the query of a GET or the JSON body of a POST. It keeps every request it received for tests.
 */
public final class LicenceServer
{
    public static final int STATUS = 403;
    public static final String TAG = "LICENCE_AVAILABLE";

    /**
     * One request as received: method, path, decoded query (null when none) and body ("" when
     * none).
     */
    public static final class Request
    {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body)
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString()
        {
            return method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    private final int port;
    private final List<Request> received = new ArrayList<>();
    private HttpServer server;

    public LicenceServer()
    {
        this(0);
    }

    public LicenceServer(int port)
    {
        this.port = port;
    }

    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    /**
     * http://127.0.0.1:{port}, the value for the SDK's activation URL property.
     */
    public synchronized String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop()
    {
        if (server != null) server.stop(0);
        server = null;
    }

    public List<Request> requests()
    {
        synchronized (received)
        {
            return new ArrayList<>(received);
        }
    }

    private void refuse(HttpExchange exchange) throws IOException
    {
        String body = readAll(exchange.getRequestBody());
        String query = exchange.getRequestURI().getQuery();
        synchronized (received)
        {
            received.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body));
        }

        String document = queryValue(exchange.getRequestURI().getRawQuery(), "identifier");
        String subscription = queryValue(exchange.getRequestURI().getRawQuery(), "subscription_code");
        if (document == null) document = bodyValue(body, "identifier");
        if (subscription == null) subscription = bodyValue(body, "subscription_code");

        JsonObject error = new JsonObject();
        error.addProperty("message", String.format("Nenhuma licenca disponivel para a assinatura %s do documento %s",
                subscription == null ? "(nenhuma)" : subscription, document == null ? "(nenhum)" : document));
        error.addProperty("tag", TAG);
        JsonObject answer = new JsonObject();
        answer.add("error", error);

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(STATUS, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String queryValue(String rawQuery, String key) throws UnsupportedEncodingException
    {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (name.equals(key)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static String bodyValue(String body, String key)
    {
        try
        {
            JsonElement value = JsonParser.parseString(body).getAsJsonObject().get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
        catch (RuntimeException e)
        {
            // Not a JSON object: nothing to name.
            return null;
        }
    }
}
